/*
 * Signs an XML document taken from the request's data string or downloaded from upload_url.
 * prepareData yields the text, setXml stores it in the SignDataItem, and the result of signXml is
 * returned under result.
 */
package kz.obmerex.nursign.helpers.signers;

import java.nio.charset.StandardCharsets;

import kz.obmerex.nursign.SignDataItem;
import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.helpers.Signer;
import kz.obmerex.nursign.utils.HttpUtil;
import kz.obmerex.nursign.util.SignUtil;

import org.json.JSONObject;

public class XmlSigner extends Signer {

    public XmlSigner(JSONObject request) {
        super(request);
    }

    @Override
    public JSONObject sign(SignUtil signUtil) throws NURSignException {
        JSONObject response = new JSONObject();
        SignDataItem dataItem = this.getSignDataItem();
        JSONObject request = dataItem.getRequestJson();
        dataItem.setXml(this.prepareData(request), signUtil);
        response.put("result", signUtil.signXml(dataItem));
        return response;
    }

    private String prepareData(JSONObject request) throws NURSignException {
        // определяем источник данных
        String source = request.optString("source", LOCAL);
        // Source defaults to "local"; any other value requires a non-empty upload_url, otherwise
        // NOT_VALID_URL is thrown.
        if(LOCAL.equals(source)) {
            return request.getString("data");
        }
        String url = request.optString("upload_url");
        if(!url.isEmpty()) {
            try {
                // нужно скачать файл и получить данныхе
                byte[] dataXml = HttpUtil.downloadRemoteFile(url);
                // Downloaded bytes are read as UTF-8 whatever encoding the document declares, and
                // no size limit is applied.
                return new String(dataXml, StandardCharsets.UTF_8);
            } catch(Exception e) {
                // Every failure here, including a NURSignException from the download, is rewrapped
                // as DOWNLOAD_FILE_EXCEPTION.
                throw new NURSignException(NURSignException.ExceptionTypes.DOWNLOAD_FILE_EXCEPTION, e);
            }
        } else {
            throw new NURSignException(NURSignException.ExceptionTypes.NOT_VALID_URL);
        }
    }

}
