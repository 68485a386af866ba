/*
 * Declares a step that turns request JSON and a SignUtil into JSON prepared for signing.
 */
package kz.obmerex.nursign.helpers;

import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.util.SignUtil;

import org.json.JSONObject;

public interface Preparer {

    public JSONObject prepareDataSign (JSONObject data, SignUtil signUtil) throws NURSignException;
}
