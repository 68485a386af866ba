/*
 * Signs a single text as CAdES. The request's data string is UTF-8 encoded, then Base64 encoded,
 * and stored in the SignDataItem that createCAdES signs.
 */
package kz.obmerex.nursign.helpers.signers;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

import kz.obmerex.nursign.SignDataItem;
import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.helpers.Signer;
import kz.obmerex.nursign.util.SignUtil;

import org.json.JSONObject;

public class TextSigner extends Signer {

    public TextSigner(JSONObject request) {
        super(request);
    }

    @Override
    public JSONObject sign(SignUtil signUtil) throws NURSignException {
        JSONObject response = new JSONObject();
        SignDataItem dataItem = this.getSignDataItem();
        try {
            JSONObject request = dataItem.getRequestJson();
            // A missing data field gives an empty string, so an empty text is signed instead of an
            // error being raised. For example, "ab" becomes the bytes 61 62 and then YWI=.
            byte[] utf8String = request.optString("data").getBytes("UTF-8");
            byte[] data2sign = Base64.getEncoder().encode(utf8String);
            dataItem.setBase64dataToSign(data2sign, signUtil);
            response.put("result", signUtil.createCAdES(dataItem));
        } catch (UnsupportedEncodingException e) {
            throw new NURSignException(NURSignException.ExceptionTypes.SIGN_PLAIN_DATA_FAILED);
        }
    return response;
    }

}
