/*
 * Signs several remote files in one request. Each entry of the request's data object maps a key to
 * a URL. The file at that URL is downloaded and Base64-encoded, and its CAdES signature is stored
 * under the same key in result.items.
 */
package kz.obmerex.nursign.helpers.signers;

import java.util.Base64;
import java.util.Iterator;

import kz.obmerex.nursign.SignDataItem;
import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.helpers.Signer;
import kz.obmerex.nursign.utils.HttpUtil;
import kz.obmerex.nursign.util.SignUtil;

import org.json.JSONObject;

public class MultiSignFile extends Signer {

    public MultiSignFile(JSONObject request) {
        super(request);
    }

    @Override
    public JSONObject sign(SignUtil signUtil) throws NURSignException {

        SignDataItem dataItem = this.getSignDataItem();
        JSONObject request = dataItem.getRequestJson().getJSONObject("data");
        Iterator<String> it = request.keys();

        JSONObject response = new JSONObject();
        JSONObject items = new JSONObject();
        JSONObject item = new JSONObject();

        // Certificate setup runs once before the loop; each iteration then only sets new data on
        // the same dataItem before signing.
        dataItem.setCertificateAndOther(signUtil);

        // An empty data object gives an empty items object.
        while(it.hasNext()) {
            String key = it.next();
            dataItem.setBase64dataToSign(this.downloadFile(request.optString(key)));
            item.put(key, signUtil.createCAdES(dataItem));
        }

        items.put("items", item);
        response.put("result", items);

        return response;
    }

    private byte[] downloadFile(String url) throws NURSignException {
        try {
            byte[] data2sign = HttpUtil.downloadRemoteFile(url);
            return Base64.getEncoder().encode(data2sign);
        } catch(NURSignException e) {
            throw e;
        } catch (Exception e) {
            throw new NURSignException(NURSignException.ExceptionTypes.OTHER, e);
        }
    }

}
