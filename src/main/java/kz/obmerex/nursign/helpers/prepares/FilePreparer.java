/*
 * Checks the file whose path SignUtil holds and records that path under both file_path and
 * data2sign. It fails when the file is missing or exceeds the configured maximum size.
 */
package kz.obmerex.nursign.helpers.prepares;

import java.io.File;

import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.helpers.Preparer;
import kz.obmerex.nursign.util.PropertyUtil;
import kz.obmerex.nursign.util.SignUtil;

import org.json.JSONObject;

public class FilePreparer implements Preparer {
    @Override
    public JSONObject prepareDataSign(JSONObject data, SignUtil signUtil) throws NURSignException {
        // The path comes from signUtil, not from the request JSON, which is only written to.
        String fileName = signUtil.getFilePath();
        File file = new File(fileName);
        if (!file.exists()) {
            throw new NURSignException (NURSignException.ExceptionTypes.FILE_NOT_FOUND);
        }
        // A file exactly at the maximum passes; only strictly larger files print diagnostics and
        // are rejected.
        if (file.length() > PropertyUtil.getMaxFileSize()) {
            System.out.println("file name = " + fileName);
            System.out.println("file size = " + file.length());
            System.out.println("allowable size = " + PropertyUtil.getMaxFileSize());
            throw new NURSignException (NURSignException.ExceptionTypes.MAX_FILE_SIZE_EXCEEDED);
        }
        data.put("file_path", fileName);
        data.put("data2sign", fileName);
        return data;
    }
}
