/*
 * Puts the value to sign into the request under data2sign. For a local source this is the inline
 * data string. For any other source it is the path of a temporary file holding bytes downloaded
 * from upload_url. Downloads larger than the configured maximum are rejected.
 */
package kz.obmerex.nursign.helpers.prepares;

import java.io.File;
import java.io.FileOutputStream;

import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.helpers.Preparer;
import kz.obmerex.nursign.util.FileHelper;
import kz.obmerex.nursign.util.HttpUtil;
import kz.obmerex.nursign.util.PropertyUtil;
import kz.obmerex.nursign.util.SignUtil;

import org.json.JSONObject;

public class BinaryPreparer implements Preparer {
    @Override
    public JSONObject prepareDataSign(JSONObject data, SignUtil signUtil) throws NURSignException {

        String data2sign = null;
        String source = data.getString("source");

        byte[] binaryData = null;
        // Any source value other than "local" takes the download branch.
        if ("local".equals(source)) {
            data2sign = data.getString("data");
        } else {
            String uploadUrl = data.getString("upload_url");
            // With an empty upload_url, data2sign stays null, and org.json's put with a null value
            // removes the key instead of storing it.
            if (uploadUrl != null && !uploadUrl.isEmpty()) {

                File tmpFile = FileHelper.createFileName();

                try {
                    binaryData = HttpUtil.downloadRemoteFile(uploadUrl);

                    try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                        fos.write(binaryData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A NURSignException raised during the download is rethrown unchanged; any
                    // other failure, including a write error, is wrapped as OTHER.
                    if (e instanceof NURSignException) {
                        throw (NURSignException) e;
                    }
                    throw new NURSignException(NURSignException.ExceptionTypes.OTHER, e);
                }

                // The size is checked only after the bytes have been written to the temporary
                // file.
                if (binaryData.length > PropertyUtil.getMaxFileSize()) {
                    throw new NURSignException(NURSignException.ExceptionTypes.MAX_FILE_SIZE_EXCEEDED);
                }
                // Signing receives a file path here rather than the content itself.
                data2sign = tmpFile.getAbsolutePath();
            }
        }
        data.put("data2sign", data2sign);
        return data;
    }
}
