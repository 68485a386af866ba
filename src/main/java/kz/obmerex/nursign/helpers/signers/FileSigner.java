/*
 * Signs a local file and reports it to the backend. The file comes from a testFileName property or
 * from a file chooser. Its MD5 and SHA256 hashes are checked against the origin's check-by-hash
 * endpoint. The upload call then receives the signature and token and, when the server already
 * knows the file, also its hashes and name. The upload reply, the file path and the signature are
 * merged into the result.
 */
package kz.obmerex.nursign.helpers.signers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kz.obmerex.nursign.SignDataItem;
import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.helpers.Signer;
import kz.obmerex.nursign.osgi.BundleLog;
import kz.obmerex.nursign.utils.HttpUtil;
import kz.obmerex.nursign.utils.PropertyUtil;
import kz.obmerex.nursign.util.SignUtil;

import org.json.JSONObject;

public class FileSigner extends Signer {

    private static final String CHECK_BY_HASH_URL = "/ru/files/check_by_hash/";

    public FileSigner(JSONObject request) {
        super(request);
    }

    @Override
    public JSONObject sign(SignUtil signUtil) throws NURSignException {
        SignDataItem dataItem = this.getSignDataItem();
        JSONObject requestJson = dataItem.getRequestJson();

        JSONObject responseJson = new JSONObject();
        File signFile = this.getFilePath(signUtil);

        dataItem.setBase64dataToSign(signUtil.getBase64FromFile(signFile.getPath()), signUtil);

        // подсчитываем хеши, проверяем, имеется ли такой файл на сервере в бекэнде
        String md5 = signUtil.getHash(dataItem, "MD5");
        String sha256 = signUtil.getHash(dataItem, "SHA256");
        // Hashes and signature are computed before the try, so their exceptions propagate without
        // being wrapped.
        String signature = signUtil.createCAdES(dataItem);
        StringBuilder sb = new StringBuilder();
        // For example, hashes a1 and b2 give the query md5=a1&sha256=b2.
        sb.append("md5=").append(md5).append("&sha256=").append(sha256);
        try{
            // The path is appended directly to origin. A missing origin, token or url_upload makes
            // getString throw, and the catch below reports that as OTHER.
            String origin = requestJson.getString("origin").concat(CHECK_BY_HASH_URL);
            System.out.println("ORIGIN = " + origin);
            boolean haveFile = HttpUtil.checkFileExists(origin, sb.toString());

            // если есть, то возвращаем, что нужно отправить на сервер,
            // если нет то нужно отправить файл и данные по хешу

            Map<String, String> params = new HashMap<>();
            params.put("token", requestJson.getString("token"));
            String urlUpload = requestJson.getString("url_upload");
            params.put("signature", signature);

            // When the server reports the file, md5, sha256 and file_name are added to the token
            // and signature that are sent in every case.
            if(!haveFile){
                BundleLog.LOG.info("file " + signFile.getPath() + " not exists on server");
            } else {
                BundleLog.LOG.info("file " + signFile.getPath() + "  exists on server");
                params.put("md5", md5);
                params.put("sha256", sha256);
                params.put("file_name", signFile.getName());
            }
            String result = HttpUtil.uploadFile(urlUpload, params, signFile, haveFile);
            JSONObject resultJson = new JSONObject(result);
            JSONObject data = new JSONObject();
            Set<String> keys = resultJson.keySet();
            for(String k : keys){
                data.put(k, resultJson.get(k));
            }
            // These two keys are written after the copied ones, so they override any same-named
            // keys in the server reply.
            data.put("filePath", signFile.getPath());
            data.put("signature", signature);

            responseJson.put("result", data);


        } catch (Exception e) {
            if(e instanceof NURSignException) {
                throw (NURSignException)e;
            }
            throw new NURSignException(NURSignException.ExceptionTypes.OTHER, e);
        }
        return responseJson;
    }



    /**
     * Возвращает файл для подписи. Файл либо выбираем либо в случае TEST получается из properties.
     * В случае превышения макс. размера файла выбрасывает исключение
     * @return файл для подписи
     */
    private File getFilePath(SignUtil signUtil) throws NURSignException {
        String fileName;
        String propFilename = PropertyUtil.get("testFileName");
        // A non-empty testFileName property bypasses the file chooser entirely.
        if (propFilename!=null && !propFilename.isEmpty()) {
            fileName = propFilename;
        } else {
            fileName = signUtil.chooseFile("ALL", "");
        }
        File file = new File(fileName);
        // File.length returns 0 for a missing file, so only an existing file over the limit fails
        // here.
        if (file.length() > PropertyUtil.getMaxFileSize()) {
            throw new NURSignException(NURSignException.ExceptionTypes.MAX_FILE_SIZE_EXCEEDED);
        }
        return file;
    }

}
