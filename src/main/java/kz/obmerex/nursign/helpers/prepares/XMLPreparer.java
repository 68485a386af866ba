/*
 * Places the XML text to sign under data2sign. When source is local the text comes inline from
 * data; otherwise it is downloaded from upload_url and decoded in memory. No temporary file is
 * written and no size limit is applied.
 */
package kz.obmerex.nursign.helpers.prepares;

import java.nio.charset.StandardCharsets;

import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.helpers.Preparer;
import kz.obmerex.nursign.utils.HttpUtil;
import kz.obmerex.nursign.util.SignUtil;

import org.json.JSONObject;

public class XMLPreparer implements Preparer {
    @Override
    public JSONObject prepareDataSign(JSONObject data, SignUtil signUtil) throws NURSignException {

        String data2sign =  null;
        String source = data.getString("source");

        if ("local".equals(source)) {
            data2sign = data.getString("data");
        } else {
            String uploadUrl = data.getString("upload_url");
            // An empty upload_url leaves data2sign null, so the put at the end removes the key.
            if (uploadUrl != null && !uploadUrl.isEmpty()) {
                try {
                    byte[] binaryData = HttpUtil.downloadRemoteFile(uploadUrl);
                    // The bytes are always decoded as UTF-8, whatever encoding the XML itself
                    // declares.
                    data2sign = new String(binaryData, StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A NURSignException is passed through as is; any other download error is
                    // wrapped as OTHER.
                    if (e instanceof NURSignException) {
                        throw (NURSignException) e;
                    }
                    throw new NURSignException(NURSignException.ExceptionTypes.OTHER, e);
                }
            }
        }
        data.put("data2sign", data2sign);
        return data;
    }
}
