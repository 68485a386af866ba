/*
 * Signs several texts at once. Certificate setup fills the request's SignDataItem, signMultiText
 * turns it into the items, and the response nests them as result.items.
 */
package kz.obmerex.nursign.helpers.signers;

import kz.obmerex.nursign.SignDataItem;
import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.helpers.Signer;
import kz.obmerex.nursign.util.SignUtil;

import org.json.JSONObject;

public class MultiTextSigner extends Signer {

    public MultiTextSigner(JSONObject request) {
        super(request);
    }

    @Override
    public JSONObject sign(SignUtil signUtil) throws NURSignException {

        JSONObject responseJson = new JSONObject();
        JSONObject items = new JSONObject();
        SignDataItem dataItem = this.getSignDataItem();
        // Setup comes first so that signMultiText receives the certificate-prepared dataItem.
        dataItem.setCertificateAndOther(signUtil);
        items.put("items", signUtil.signMultiText(dataItem));
        responseJson.put("result", items);

        return responseJson;
    }

}
