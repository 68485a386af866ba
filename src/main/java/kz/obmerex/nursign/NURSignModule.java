/*
 * Serves as the module's request entry point: process takes a JSON message and a JSON origin,
 * rejects hosts that ConnectionUtil does not accept, and then dispatches on the request's type
 * field. The parameters type opens a settings dialog, version answers directly, and each signing
 * type builds a Signer that SignProcessor turns into the response JSON. Error replies carry
 * errorCode and errorMessage, while the parameters and version replies set errorCode to NONE.
 */
package kz.obmerex.nursign;

import java.io.UnsupportedEncodingException;

import kz.obmerex.nursign.cert.CertContainer;
import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.gui.GUIFabric;
import kz.obmerex.nursign.gui.ParametersDialog;
import kz.obmerex.nursign.helpers.SignProcessor;
import kz.obmerex.nursign.helpers.Signer;
import kz.obmerex.nursign.helpers.signers.BinarySigner;
import kz.obmerex.nursign.helpers.signers.FileSigner;
import kz.obmerex.nursign.helpers.signers.MultiSignFile;
import kz.obmerex.nursign.helpers.signers.MultiSignHash;
import kz.obmerex.nursign.helpers.signers.MultiTextSigner;
import kz.obmerex.nursign.helpers.signers.TextSigner;
import kz.obmerex.nursign.helpers.signers.XmlSigner;
import kz.obmerex.nursign.osgi.BundleLog;
import kz.obmerex.nursign.utils.ConnectionUtil;
import kz.obmerex.nursign.utils.PropertyUtil;
import kz.gov.pki.osgi.layer.api.ModuleService;

import org.json.JSONObject;

public class NURSignModule implements ModuleService {

    private static final String version = "1.0.0";
    
    private ModuleService signService;

    /**
     * Initialises PropertyUtil before CertContainer, because CertContainer.init reads the
     * cert_pass property through PropertyUtil; ConnectionUtil is ready before any origin check in
     * process.
     */
    public NURSignModule() {
        System.setProperty("file.encoding", "UTF-8");
        PropertyUtil.init();
        CertContainer.init();
        ConnectionUtil.init();
    }

    public void setSignService(ModuleService signService) {
        this.signService = signService;
    }

    /**
     * The origin argument is itself a JSON object whose origin field holds the host; signing
     * failures come back as JSON errors, but exceptions other than NURSignException, such as
     * malformed JSON, propagate to the caller.
     */
    @Override
    public String process(String message, String origin) {
        log("Message " + message);
        log("Message from " + origin);
        //Проверка на хост
        JSONObject jOrigin = new JSONObject(origin);
        // From here on origin holds only the host string.
        origin = jOrigin.getString("origin");
        if (!ConnectionUtil.checkUrl(origin)) {
            JSONObject errorJson = new JSONObject();
            errorJson.put("errorCode", NURSignException.ExceptionTypes.NOT_VALID_URL.getCode());
            errorJson.put("errorMessage", "Доступ с хоста " + origin + " запрещен.");
            return errorJson.toString();
        }

        String utf8String = null;
        try {
            // Encodes the message to UTF-8 bytes and decodes it back; if the charset is
            // unavailable the message is used as received.
            utf8String = new String(message.getBytes("UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log("!!@!!@!!@!" + e.getMessage());
            log("???? " + e.fillInStackTrace());
            utf8String = message;
        }
        JSONObject
                requestJSON = new JSONObject(utf8String);
        // Replaces any origin the caller put in the message with the host that passed the check,
        // so signers see the checked value.
        requestJSON.put("origin", origin);
        String type = requestJSON.optString("type");
        log("type : " + type);

        // If showing the dialog throws, the error is only logged and control falls through to the
        // switch, where parameters matches no case and yields a TYPE_NOT_SUPPORTED error.
        if ("parameters".equals(type)) {
            try {
                ParametersDialog dialog = GUIFabric.getParametersDialog();
                dialog.setVisible(true);
                if (dialog.isParamsSaved()) {
                }
                JSONObject response = new JSONObject();
                response.put("result", "OK");
                response.put("errorCode", "NONE");
                return response.toString();
            } catch (Exception e) {
                log(e.getMessage());
            }
        }
        JSONObject responseJSON = null;
        try {
            Signer signer   = null;

             // optString returns an empty string for a missing type, so such requests reach
             // default and are reported as TYPE_NOT_SUPPORTED.
             switch(type){
                    case "text":
                        signer = new TextSigner(requestJSON);
                        break;
                    case "xml":
                        signer = new XmlSigner(requestJSON);
                        break;
                    case "binary":
                        signer = new BinarySigner(requestJSON);
                        break;
                    case "file":
                        signer = new FileSigner(requestJSON);
                        break;
                    case "multitext":
                        signer = new MultiTextSigner(requestJSON);
                        break;
                    case "sign_hashs":
                        signer = new MultiSignHash(requestJSON);
                        break;
                    case "sign_urls":
                        signer = new MultiSignFile(requestJSON);
                        break;
                    case "version":
                        JSONObject vers = new JSONObject();
                        vers.put("version", version);
                        responseJSON = new JSONObject();
                        responseJSON.put("result", vers);
                        responseJSON.put("errorCode", "NONE");
                        return responseJSON.toString();
                    default:
                        throw new NURSignException(NURSignException.ExceptionTypes.TYPE_NOT_SUPPORTED);
                 }
           
            // Any NURSignException from a signer constructor or from processSign lands in the
            // catch below and becomes an error reply.
            SignProcessor signProcessor = new SignProcessor(signer);
            responseJSON = signProcessor.processSign();
        } catch (NURSignException e) {
            responseJSON = new JSONObject();
            log("!!!!" + e.getMessage() + e.getExceptionType().getCode());

            responseJSON.put("errorCode", e.getExceptionType().getCode());
            responseJSON.put("errorMessage", e.getMessage());

            // A dialog appears only when the request sets showMessage to true; its text is the
            // resource bundle entry keyed by the exception type's enum name, and a failure there
            // is logged without changing the reply.
            if (requestJSON.optBoolean("showMessage", false)) {
                try {
                    String messageError = GUIFabric.getResourceBundle().getString(e.getExceptionType().name());
                    GUIFabric.showErrorMessage(messageError);
                } catch (Exception ee) {
                    log("!!@!!@!!@!" + ee.getMessage());
                    log("???? " + ee.fillInStackTrace());
                }
            }

        }

        return responseJSON.toString();
    }

    private void log(String value) {
        BundleLog.LOG.info(value);
    }
}
