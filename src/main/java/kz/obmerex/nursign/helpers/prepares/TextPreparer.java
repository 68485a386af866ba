/*
 * Copies the data field into data2sign as a string. optString converts non-string values to text
 * and returns an empty string when the key is absent.
 */
package kz.obmerex.nursign.helpers.prepares;

import kz.obmerex.nursign.helpers.Preparer;
import kz.obmerex.nursign.util.SignUtil;

import org.json.JSONObject;

public class TextPreparer implements Preparer {
    @Override
    public JSONObject prepareDataSign(JSONObject data, SignUtil signUtil) {
        String sign_data = data.optString("data");
        data.put("data2sign", sign_data);
        return data;
    }
}
