/*
 * Base class for the signing strategies. It wraps the request JSON in a new SignDataItem, which
 * each subclass's sign reads and fills.
 */
package kz.obmerex.nursign.helpers;

import kz.obmerex.nursign.SignDataItem;
import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.util.SignUtil;

import org.json.JSONObject;

public abstract class Signer {

    /**
     * "local" is the default value of the request's source field in the binary and XML signers.
     */
    public static String LOCAL = "local";
    public static String TRUE = "true";

    private SignDataItem signDataItem;

    public Signer(JSONObject request) {
        this.signDataItem = new SignDataItem();
        this.signDataItem.setRequestJson(request);
    }

    abstract public JSONObject sign(SignUtil signUtil) throws NURSignException;

    public SignDataItem getSignDataItem() {
        return signDataItem;
    }

}
