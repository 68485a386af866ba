/*
 * Signs several hashes at once. After certificate setup on the request's SignDataItem,
 * signMultiHash produces the items, which are returned as result.items.
 */
package kz.obmerex.nursign.helpers.signers;

import kz.obmerex.nursign.SignDataItem;
import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.helpers.Signer;
import kz.obmerex.nursign.util.SignUtil;

import org.json.JSONObject;

public class MultiSignHash extends Signer {

    public MultiSignHash(JSONObject request) {
        super(request);
    }

    @Override
    public JSONObject sign(SignUtil signUtil) throws NURSignException {
        SignDataItem dataItem = this.getSignDataItem();
        // Setup must come before signMultiHash, which receives the prepared dataItem.
        dataItem.setCertificateAndOther(signUtil);
        JSONObject items = new JSONObject();
        items.put("items", signUtil.signMultiHash(dataItem));
        JSONObject responseJson = new JSONObject();
        responseJson.put("result", items);
        return responseJson;
    }

}
