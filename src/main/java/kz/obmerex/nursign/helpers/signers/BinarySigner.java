/*
 * Signs binary data as CAdES. The data comes either from the request's data string or from a file
 * downloaded from upload_url, and MD5 and SHA256 hashes of it can be added on request. prepareData
 * supplies the bytes, which are stored in the SignDataItem before createCAdES and getHash are
 * called on it.
 */
package kz.obmerex.nursign.helpers.signers;

import java.util.Base64;

import kz.obmerex.nursign.SignDataItem;
import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.helpers.Signer;
import kz.obmerex.nursign.utils.HttpUtil;
import kz.obmerex.nursign.utils.PropertyUtil;
import kz.obmerex.nursign.util.SignUtil;

import org.json.JSONObject;

public class BinarySigner extends Signer {

    public BinarySigner(JSONObject request) {
        super(request);
    }

    @Override
    public JSONObject sign(SignUtil signUtil) throws NURSignException {
        JSONObject responseJson = new JSONObject();
        SignDataItem dataItem = this.getSignDataItem();
        JSONObject requestJson = dataItem.getRequestJson();
        dataItem.setBase64dataToSign(this.prepareData(requestJson), signUtil);
        responseJson.put("result", signUtil.createCAdES(dataItem));
        String needHash = requestJson.optString("need_hash");
        // Any non-empty need_hash, even "false", turns hashing on; only a missing or empty value
        // leaves out the hash object.
        if(!needHash.isEmpty()) {
            String md5 = signUtil.getHash(dataItem, "MD5");
            String sha256 = signUtil.getHash(dataItem, "SHA256");
            JSONObject hash = new JSONObject();
            hash.put("md5", md5);
            hash.put("sha256", sha256);
            responseJson.put("hash", hash);
        }

        return responseJson;
    }

    private byte[] prepareData(JSONObject request) throws NURSignException {
        // определяем источник данных
        String source = request.optString("source", LOCAL);
        if(LOCAL.equals(source)) {
            // Any source other than "local" requires upload_url. The local data string's bytes are
            // passed on unchanged, using the platform default charset.
            return request.getString("data").getBytes();
        }
        String url = request.optString("upload_url");
        if(!url.isEmpty()) {
            try {
                // нужно скачать файл и получить данные
                byte[] data2sign = HttpUtil.downloadRemoteFile(url);
                // The limit applies to the raw download before Base64 encoding, which would grow
                // it by about a third.
                if(data2sign.length>PropertyUtil.getMaxFileSize()){
                    throw new NURSignException(NURSignException.ExceptionTypes.MAX_FILE_SIZE_EXCEEDED);
                }
                return Base64.getEncoder().encode(data2sign);
            } catch(Exception e) {
                // The size error is rethrown as it is, so it is not folded into OTHER along with
                // network failures.
                if(e instanceof NURSignException) {
                    throw (NURSignException)e;
                }
                throw new NURSignException(NURSignException.ExceptionTypes.OTHER, e);
            }
        } else {
            throw new NURSignException(NURSignException.ExceptionTypes.NOT_VALID_URL);
        }
    }

}
