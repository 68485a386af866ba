/*
 * Copies the nested data object into data2sign, so both keys refer to the same JSONObject.
 * getJSONObject throws JSONException when data is missing or not an object.
 */
package kz.obmerex.nursign.helpers.prepares;

import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.helpers.Preparer;
import kz.obmerex.nursign.util.SignUtil;

import org.json.JSONObject;

public class JsonPreparer implements Preparer {
    @Override
    public JSONObject prepareDataSign(JSONObject data, SignUtil signUtil) throws NURSignException {
        JSONObject sign_data = data.getJSONObject("data");
        data.put("data2sign", sign_data);

        return data;
    }
}
