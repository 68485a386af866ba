/*
 * Moves files between this module and the page's server over HttpURLConnection. downloadRemoteFile
 * streams the whole body into memory under a progress dialog, checkFileExists asks the server for
 * a JSON yes or no, and uploadFile writes a multipart body by hand. The check and the upload wrap
 * every failure except NURSignException in their own error type, while the download passes IO and
 * TLS errors straight to its caller. Each method disconnects its connection in a finally block.
 */
package kz.obmerex.nursign.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;

import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.gui.DownLoadDialog;
import kz.obmerex.nursign.gui.GUIFabric;

import org.json.JSONObject;

/**
 * Downloads from and uploads to the page's server. Every connection is opened by
 * ConnectionUtil.getUrlConnection, so the allowed hosts, proxy and auth settings apply.
 */
public class HttpUtil {

    /**
     * Form field name that the file part is sent under.
     */
    private static final String FILE_PART = "file";

    /**
     * Reads the whole remote file. DownLoadDialog shows the progress when the download takes more
     * than two seconds; its Cancel ends the download with CANCEL.
     */
    public static byte[] downloadRemoteFile(String url) throws NURSignException, IOException,
            NoSuchAlgorithmException, KeyManagementException {
        HttpURLConnection connection = ConnectionUtil.getUrlConnection(new URL(url));
        DownLoadDialog dialog = GUIFabric.getDownLoadDialog();
        // getInputStream sends the request and throws on an error status such as 404; the finally
        // block below still hides the dialog.
        try (InputStream in = connection.getInputStream()) {
            // getContentLength is -1 when the server sends no length, for example a chunked reply,
            // and the dialog receives that value unchanged.
            dialog.startDownload(connection.getContentLength());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Cancel is checked once per read, so it takes effect only when the next block
                // arrives; a stalled read is not interrupted by it.
                if (dialog.getStatus() == DownLoadDialog.STATUS.CANCELED) {
                    throw new NURSignException(NURSignException.ExceptionTypes.CANCEL);
                }
                out.write(buffer, 0, read);
                // Passes the running total rather than the block size, for example 8192 and then
                // 16384 when two reads fill the buffer.
                dialog.next(out.size());
            }
            return out.toByteArray();
        } finally {
            // Runs on success, cancel and failure alike, so the dialog closes however the loop
            // ends.
            dialog.setFinish(true);
            dialog.hideDialog();
            connection.disconnect();
        }
    }

    /**
     * Asks the page's server whether it holds a file with the hashes in query ("md5=..&sha256=..").
     * The server answers {"exists": true|false}.
     */
    public static boolean checkFileExists(String url, String query) throws NURSignException {
        try {
            // query is appended as given, so the caller must pass it already URL-encoded.
            HttpURLConnection connection = ConnectionUtil.getUrlConnection(new URL(url + "?" + query));
            try (InputStream in = connection.getInputStream()) {
                // optBoolean gives false when the key is missing or cannot be read as a boolean,
                // so such a reply counts as absent. A body that is not a JSON object throws, and
                // that becomes CHECK_FILE_EXIST_ERROR.
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optBoolean("exists");
            } finally {
                connection.disconnect();
            }
        } catch (NURSignException e) {
            throw e;
        } catch (Exception e) {
            throw new NURSignException(NURSignException.ExceptionTypes.CHECK_FILE_EXIST_ERROR, e);
        }
    }

    /**
     * Posts params as multipart/form-data, with the file as part "file" only when the server does
     * not hold it yet. Returns the server's answer.
     */
    public static String uploadFile(String url, Map<String, String> params, File file, boolean haveFile)
            throws NURSignException {
        // A random boundary makes it unlikely to occur inside the file bytes. Dropping the UUID's
        // dashes leaves 32 hex digits after the prefix.
        String boundary = "----NURSign" + UUID.randomUUID().toString().replace("-", "");
        try {
            HttpURLConnection connection = ConnectionUtil.getUrlConnection(new URL(url));
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = connection.getOutputStream()) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // Each field becomes one part: the boundary line, the header, a blank line,
                    // the value and a CRLF.
                    writeText(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                            + "\"\r\n\r\n" + param.getValue() + "\r\n");
                }
                // When haveFile is true, only the fields are sent and the file is left out of the
                // body.
                if (!haveFile) {
                    writeText(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + FILE_PART
                            + "\"; filename=\"" + file.getName()
                            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                    // The whole file is read into memory before it is written to the request.
                    out.write(Files.readAllBytes(file.toPath()));
                    writeText(out, "\r\n");
                }
                // The boundary with two trailing dashes ends the multipart body.
                writeText(out, "--" + boundary + "--\r\n");
            }
            // On an error status getInputStream throws, and that failure becomes
            // UPLOAD_FILE_EXCEPTION below.
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (NURSignException e) {
            throw e;
        } catch (Exception e) {
            throw new NURSignException(NURSignException.ExceptionTypes.UPLOAD_FILE_EXCEPTION, e);
        }
    }

    /**
     * Every text part is encoded as UTF-8, so non-ASCII file names and values are sent as UTF-8
     * bytes.
     */
    private static void writeText(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
