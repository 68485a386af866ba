/*
 * Entry point for module requests. process parses the JSON request, copies the caller's origin
 * into it and dispatches on its type field to the matching Signer method. Signer results are
 * returned as JSON strings. Exceptions are turned into a localised message, shown in an error
 * dialog and returned with errorCode 500. A version request is answered directly without using the
 * signer.
 */
package kz.obmerex.nursign.services;

import java.io.UnsupportedEncodingException;

import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.gui.GUIFabric;
import kz.obmerex.nursign.gui.MessageDialog;
import kz.obmerex.nursign.gui.util.GUITools;
import kz.obmerex.nursign.osgi.BundleLog;
import kz.obmerex.nursign.utils.ConnectionUtil;
import kz.obmerex.nursign.utils.PropertyUtil;
import kz.gov.pki.osgi.layer.api.ModuleService;
import kz.gov.pki.provider.exception.ProviderUtilException;

import org.json.JSONObject;

public class NurSignService implements ModuleService {

  private static final String TYPE = "type";
  private static final String TEXT = "text";
  private static final String XML = "xml";
  private static final String BINARY = "binary";
  private static final String FILE = "file";
  private static final String VERSION = "version";
  static final String ORIGIN = "origin";
  private static final String MULTITEXT = "multitext";
  private final static String version = "1.0.0";
  private Signer signer;

  /**
   * The property and connection helpers are initialised once here, before any request reaches
   * process.
   */
  public NurSignService() {
    signer = new Signer();
    PropertyUtil.init();
    ConnectionUtil.init();
  }

  @Override
  public String process(String jsonString, String origin) {
    log("getRequesr: ");
    log(jsonString);
    // The origin argument is itself a JSON object. Its origin field replaces the raw string and is
    // stored into the request, where signFile later reads it.
    JSONObject jOrigin = new JSONObject(origin);
    origin = jOrigin.getString(ORIGIN);
    String utf8String = null;
    try {
      utf8String = new String(jsonString.getBytes("UTF-8"), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      log("!!@!!@!!@!", e);
      utf8String = jsonString;
    }
    final JSONObject requestJSON = new JSONObject(utf8String);
    requestJSON.put(ORIGIN, origin);
    // optString yields an empty string when type is missing, and that value falls through to the
    // default branch.
    String type = requestJSON.optString(TYPE);
    log(new StringBuilder().append(ORIGIN).append(" = ").
            append(origin).append(" and ").append(TYPE).append(" = ").append(type).toString());
    JSONObject responseMessage = null;
    String errorMessage = null;
    try {
      switch (type) {
        case TEXT:
          responseMessage = signer.signText(requestJSON);
          break;
        case BINARY:
          responseMessage = signer.signBinary(requestJSON);
          break;
        case XML:
          responseMessage = signer.signXml(requestJSON);
          break;
        case FILE:
          responseMessage = signer.signFile(requestJSON);
          break;
        case MULTITEXT:
          responseMessage = signer.signMultiText(requestJSON);
          break;
        case VERSION:
          final JSONObject vers = new JSONObject();
          vers.put(VERSION, version);
          final JSONObject responseJSON = new JSONObject();
          responseJSON.put("result", vers);
          responseJSON.put(Signer.ERROR_CODE, "NONE");
          // Returns early, so version replies bypass the error handling and logging below.
          return responseJSON.toString();
        default:
          // Unknown types get errorCode 500 with no errorMessage.
          responseMessage = new JSONObject();
          responseMessage.put(Signer.ERROR_CODE, "500");
          break;
      }
    } catch (NURSignException exception) {
      // The exception type's name serves as the resource bundle key for the user-facing text.
      errorMessage = GUITools.getResourceBundle().getString(exception.getExceptionTypes().name());
      MessageDialog messageDialog = GUIFabric.showErrorMessage();
      messageDialog.showMessage(errorMessage);

    } catch (ProviderUtilException e) {
      errorMessage = e.getMessage();
      MessageDialog messageDialog=GUIFabric.showErrorMessage();
      messageDialog.showMessage(errorMessage);

    } catch (Exception e) {
      // Any other failure, including JSON errors from missing request fields, is reported with the
      // generic signing-failure text.
      BundleLog.LOG.error("Sign text error", e);
      errorMessage = GUITools.getResourceBundle().getString(NURSignException.ExceptionTypes.SIGN_PLAIN_DATA_FAILED.name());
      MessageDialog messageDialog=GUIFabric.showErrorMessage();
      messageDialog.showMessage(errorMessage);
    }
    // Only a non-empty message replaces the signer's response with an error object.
    if (errorMessage != null && !errorMessage.isEmpty()) {
      responseMessage = new JSONObject();
      responseMessage.put(Signer.ERROR_CODE, "500");
      responseMessage.put(Signer.ERROR_MESSAGE, errorMessage);
      log("ERROR: " + errorMessage);
    } else {
      log("Signed SUCCESSFUL!");
    }

    // When no key was chosen, the signer returns an empty object, which reaches the caller as {}.
    if (responseMessage != null) {
      return responseMessage.toString();
    }
    return null;
  }


  private void log(final String value) {
    BundleLog.LOG.info(value);
  }

  private void log(final String value, final Throwable e) {
    BundleLog.LOG.error(value, e);
  }
}
