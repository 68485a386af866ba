/*
 * Performs the signing operations requested through NurSignService. Each public method first
 * gathers the bytes or text to sign. It then asks getSigningEntity for a key, which opens dialogs
 * where the user picks a key and enters a password. Finally it builds a CAdES CMS or an XML
 * signature with the KalkanCrypt provider. Text and multi-text signatures also get a CAdES-T
 * timestamp. When no key is chosen, each method returns an empty JSON object instead of a result.
 */
package kz.obmerex.nursign.services;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;

import kz.obmerex.nursign.common.ServiceSource;
import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.gui.MainDialog;
import kz.obmerex.nursign.gui.PasswordDialog;
import kz.obmerex.nursign.gui.filechooser.FileChooser;
import kz.obmerex.nursign.gui.filechooser.FileChooserDialog;
import kz.obmerex.nursign.gui.util.GUITools;
import kz.obmerex.nursign.gui.util.GUIUtilities;
import kz.obmerex.nursign.model.KeyEntry;
import kz.obmerex.nursign.model.TokenDetail;
import kz.obmerex.nursign.osgi.BundleLog;
import kz.obmerex.nursign.osgi.BundleProvider;
import kz.obmerex.nursign.utils.HttpUtil;
import kz.obmerex.nursign.utils.NurSignUtil;
import kz.obmerex.nursign.utils.PropertyUtil;
import kz.obmerex.nursign.utils.SignUtil;
import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.CMSUtil;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.gov.pki.provider.utils.XMLUtil;
import kz.gov.pki.provider.utils.model.SigningEntity;
import kz.gov.pki.provider.utils.model.TSAProfile;

import org.json.JSONObject;

public class Signer {
  private static final String SOURCE = "source";
  private static final String LOCAL = "local";
  private static final String DATA = "data";
  private static final String UPLOAD_URL = "upload_url";
  private static final String NEED_HASH = "need_hash";
  private static final String CHECK_BY_HASH_URL = "/ru/files/check_by_hash/";
  private static final String MD5 = "MD5";
  private static final String SHA256 = "SHA256";
  private static final String TOKEN = "token";
  private static final String URL_UPLOAD = "url_upload";
  private static final String SIGNATURE = "signature";
  private static final String FILE_NAME = "file_name";
  private static final String FILE_PATH = "filePath";
  final static String ERROR_MESSAGE = "errorMessage";
  final static String ERROR_CODE = "errorCode";
  private static final String RESULT = "result";
  private static final String NONE = "NONE";
  private static final String HASH = "hash";
  private static final String ITEMS = "items";

  /**
   * Signs the UTF-8 bytes of data; a missing data field means an empty string is signed. The
   * result is the Base64-encoded CMS.
   */
  public JSONObject signText(final JSONObject obj) throws NURSignException, ProviderUtilException, IOException {
    final String utf8String = obj.optString(DATA);
    SigningEntity signingEntity = getSigningEntity();
    final JSONObject responseMessage = new JSONObject();


    if (signingEntity != null) {
      CMSSignedData cms = CMSUtil.createCAdES(signingEntity, utf8String.getBytes(StandardCharsets.UTF_8), false, false, BundleProvider.KALKANCRYPT.getProvider());
      // Timestamping runs outside getSigningEntity, so its exceptions are not mapped there and
      // propagate from this method unchanged.
      cms = CMSUtil.applyCAdEST(cms, signingEntity, new TSAProfile(), BundleProvider.KALKANCRYPT.getProvider());
      responseMessage.put(ERROR_CODE, NONE);
      responseMessage.put(RESULT, Base64.getEncoder().encodeToString(cms.getEncoded()));
    }
    return responseMessage;
  }

  public JSONObject signBinary(final JSONObject obj) throws NURSignException, ProviderUtilException, IOException {
    // The default source is local, which takes data from the request; any other source downloads
    // upload_url. Both paths leave Base64 text in data, which is decoded before signing, so local
    // data must already be Base64.
    final String source = obj.optString(SOURCE, LOCAL);
    byte[] data;
    if (LOCAL.equals(source)) {
      data = obj.optString(DATA).getBytes(StandardCharsets.UTF_8);
    } else {
      final String url = obj.optString(UPLOAD_URL);
      if (url.isEmpty()) {
        throw new NURSignException(NURSignException.ExceptionTypes.NOT_VALID_URL);
      }
      try {
        final byte[] data2sign = HttpUtil.downloadRemoteFile(url);
        // A download larger than the configured maximum is rejected before it is encoded.
        if (data2sign.length > PropertyUtil.getMaxFileSize()) {
          throw new NURSignException(NURSignException.ExceptionTypes.MAX_FILE_SIZE_EXCEEDED);
        }
        data = Base64.getEncoder().encode(data2sign);
      } catch (Exception e) {
        // The size-limit error is rethrown as is, while every other download failure becomes
        // OTHER.
        if (e instanceof NURSignException) {
          throw (NURSignException)e;
        } else {
          throw new NURSignException(NURSignException.ExceptionTypes.OTHER, e);
        }
      }
    }

    final SigningEntity entity = getSigningEntity();
    final JSONObject responseMessage = new JSONObject();
    if (entity != null) {
      final CMSSignedData cms = CMSUtil.createCAdES(entity,
              Base64.getDecoder().decode(data), false, false, BundleProvider.KALKANCRYPT.getProvider());
      responseMessage.put(ERROR_CODE, NONE);
      responseMessage.put(RESULT, Base64.getEncoder().encodeToString(cms.getEncoded()));
      // Any non-empty need_hash value adds MD5 and SHA256 digests. They are computed over the
      // Base64 text, not the decoded bytes.
      if (!obj.optString(NEED_HASH).isEmpty()) {
        final String md5 = SignUtil.getHash(data, MD5);
        final String sha256 = SignUtil.getHash(data, SHA256);
        final JSONObject hash = new JSONObject();
        hash.put(MD5, md5);
        hash.put(SHA256, sha256);
        responseMessage.put(HASH, hash);
      }
    }
    return responseMessage;
  }

  /**
   * Unlike signBinary, this uses getString, so a missing data or upload_url field throws a
   * JSONException. Downloaded bytes are read as UTF-8 text.
   */
  public JSONObject signXml(final JSONObject obj) throws Exception {
    final String source = obj.optString(SOURCE, LOCAL);
    String xmlData;
    if (LOCAL.equals(source)) {
      xmlData = obj.getString(DATA);
    } else {
      final String url = obj.getString(UPLOAD_URL);
      if (url.isEmpty()) {
        throw new NURSignException(NURSignException.ExceptionTypes.NOT_VALID_URL);
      }
      try {
        final byte[] dataXml = HttpUtil.downloadRemoteFile(url);
        xmlData = new String(dataXml, StandardCharsets.UTF_8);
      } catch (Exception e) {
        // Every download error maps to DOWNLOAD_FILE_EXCEPTION.
        throw new NURSignException(NURSignException.ExceptionTypes.DOWNLOAD_FILE_EXCEPTION, e);
      }
    }

    final SigningEntity signingEntity = getSigningEntity();
    final JSONObject response = new JSONObject();

    if (signingEntity != null) {

      BundleLog.LOG.info("signingEntity is not null");

      // No timestamp is applied to XML signatures.
      final String signedXml = XMLUtil.createXmlSignature(signingEntity, xmlData, BundleProvider.KALKANCRYPT.getProvider());
      response.put(ERROR_CODE, NONE);
      response.put(RESULT, signedXml);
    } else {
      BundleLog.LOG.error("signingEntity is NULL", null);
    }



    return response;
  }

  /**
   * Signs a local file and uploads it, with its signature, to url_upload. The file comes from the
   * testFileName property when that is set, and otherwise from a chooser dialog. The request must
   * carry origin, token and url_upload.
   */
  public JSONObject signFile(final JSONObject obj) throws NURSignException, IOException, ProviderUtilException, NoSuchAlgorithmException, KeyManagementException {
    final String propFilename = PropertyUtil.get("testFileName");
    String fileName;
    if (propFilename != null && !propFilename.isEmpty()) {
      fileName = propFilename;
    } else {
      fileName = GUIUtilities.chooseFile("");
    }
    final File file = new File(fileName);
    // File.length returns 0 for a missing file, so only an existing file can exceed the limit.
    if (file.length() > PropertyUtil.getMaxFileSize()) {
      throw new NURSignException(NURSignException.ExceptionTypes.MAX_FILE_SIZE_EXCEEDED);
    }
    // The result is Base64-decoded below before signing, so this helper must return Base64 text.
    final byte[] data = NurSignUtil.getBase64FromFile(file.getPath());
    final JSONObject responseMessage = new JSONObject();
    final SigningEntity signingEntity = getSigningEntity();
    if (signingEntity != null) {
      final CMSSignedData cms = CMSUtil.createCAdES(signingEntity,
              Base64.getDecoder().decode(data), false, false, BundleProvider.KALKANCRYPT.getProvider());
      final String signature = Base64.getEncoder().encodeToString(cms.getEncoded());
      responseMessage.put(ERROR_CODE, NONE);
      responseMessage.put(RESULT, signature);
      // The digests are taken over the Base64 text and sent as a query of the form
      // md5=<md5>&sha256=<sha256>.
      final String md5 = SignUtil.getHash(data, MD5);
      final String sha256 = SignUtil.getHash(data, SHA256);
      final StringBuilder sb = new StringBuilder();
      sb.append("md5=").append(md5).append("&sha256=").append(sha256);
      // The check URL is the request origin followed by /ru/files/check_by_hash/.
      final String origin = obj.getString(NurSignService.ORIGIN).concat(CHECK_BY_HASH_URL);
      final boolean haveFile = HttpUtil.checkFileExists(origin, sb.toString());

      final Map<String, String> params = new HashMap<>();
      params.put(TOKEN, obj.getString(TOKEN));
      final String urlUpload = obj.getString(URL_UPLOAD);
      params.put(SIGNATURE, signature);
      // When the server already has the file, the digests and file name are added to the
      // parameters, and haveFile is also passed on to uploadFile.
      if (!haveFile) {
        BundleLog.LOG.info("file " + file.getPath() + " not exists on server");
      } else {
        BundleLog.LOG.info("file " + file.getPath() + "  exists on server");
        params.put(MD5, md5);
        params.put(SHA256, sha256);
        params.put(FILE_NAME, file.getName());
      }
      final String result = HttpUtil.uploadFile(urlUpload, params, file, haveFile);
      // The upload reply must be a JSON object. Its keys are copied and then extended with the
      // local path and the signature.
      final JSONObject resultJson = new JSONObject(result);
      final JSONObject dataRes = new JSONObject();
      final Set<String> keys = resultJson.keySet();
      for (String k : keys) {
        dataRes.put(k, resultJson.get(k));
      }
      dataRes.put(FILE_PATH, file.getPath());
      dataRes.put(SIGNATURE, signature);
      // This replaces the bare signature that was put under result above.
      responseMessage.put(RESULT, dataRes);
    }
    return responseMessage;
  }

  /**
   * data must be a JSON object. Each value is signed and timestamped separately, and the signature
   * is returned under the same key. For example, {"a":"x","b":"y"} gives result
   * {"items":{"a":"<cms of x>","b":"<cms of y>"}}.
   */
  public JSONObject signMultiText(final JSONObject obj) throws NURSignException, ProviderUtilException, IOException {
    final JSONObject dataArray = obj.getJSONObject(DATA);
    Iterator<String> it = dataArray.keys();
    SigningEntity signingEntity = getSigningEntity();
    JSONObject responseItems = new JSONObject();
    final JSONObject responseMessage = new JSONObject();
    // Keys are only iterated once a signing entity exists; without one, the response stays empty.
    if (signingEntity != null) {
      while (it.hasNext()) {
        String key = it.next();
        CMSSignedData cms = CMSUtil.createCAdES(signingEntity, dataArray.optString(key).getBytes(StandardCharsets.UTF_8), false, false, BundleProvider.KALKANCRYPT.getProvider());
        cms = CMSUtil.applyCAdEST(cms, signingEntity, new TSAProfile(), BundleProvider.KALKANCRYPT.getProvider());
        responseItems.put(key, Base64.getEncoder().encodeToString(cms.getEncoded()));
      }
      final JSONObject items = new JSONObject();
      items.put(ITEMS, responseItems);
      responseMessage.put(ERROR_CODE, NONE);
      responseMessage.put(RESULT, items);
    }
    return responseMessage;

  }

  /**
   * Lets the user choose a key and opens its key store with the entered password. Returns null
   * when no key is chosen. Provider errors with the wrong-password or timestamp codes map to
   * matching NURSignException types, and every other failure maps to SIGN_PLAIN_DATA_FAILED.
   */
  private SigningEntity getSigningEntity() throws NURSignException {
    try {
      List<TokenDetail> tokens = ServiceSource.getTokens();
      Set<KeyEntry> entries = ServiceSource.getKeyEntries();
      KeyEntry keyEntry = null;
      char
              [] password = {};
      // With no key entries and exactly one token, a PKCS12 file is picked and opened directly
      // instead of showing the main dialog. A single token of any other storage type leaves
      // keyEntry null, so the method returns null.
      if (entries.size() == 0 && tokens.size() == 1) {
        TokenDetail tokenDetail = tokens.get(0);
        if (tokenDetail.getStorage() == Storage.PKCS12) {
          FileChooserDialog fileChooserDialog = new FileChooserDialog(new JFrame(), FileChooser.FileType.P12, "", GUITools.getResourceBundle().getString("form.main_dialog.select_certificate"));
          String path = fileChooserDialog.getSelectedFilePath();
          // The chosen path becomes the token's entry name, which getContainer later passes to the
          // key store loader. A null path skips the password prompt.
          tokenDetail.setEntryName(path);
          if (tokenDetail.getEntryName() != null) {
            Frame owner = new Frame();
            PasswordDialog passDialog = new PasswordDialog(owner, tokenDetail.getName());
            passDialog.setVisible(true);
            owner.dispose();
            if (passDialog.isOk()) {
              password = passDialog.getPassword().toCharArray();
              keyEntry = ServiceSource.getPKCS12KeyEntry(tokenDetail, password);
            }
          }
        }
      } else {
        // Otherwise the main dialog lists all tokens and entries. The password comes from the
        // dialog, while the selected entry is read from ServiceSource.
        MainDialog md = new MainDialog(GUITools.getResourceBundle(), tokens, entries);
        if (md.isSign()) {
          password = md.getPassword();
          keyEntry = ServiceSource.getSelectedKeyEntry();
        }
      }

      SigningEntity signingEntity = null;
      if (keyEntry != null) {
        // The key store is opened from the entry's storage and container, using the same password
        // that unlocks the private key.
        final KeyStore ks = KeyStoreUtil.getKeyStore(keyEntry.getStorage(), keyEntry.getContainer(),
                    password, BundleProvider.KALKANCRYPT.getProvider());
        signingEntity = KeyStoreUtil.getSigningEntity(ks, keyEntry.getKeyId(), password);
      }
      return signingEntity;


    } catch (ProviderUtilException e) {
      // Provider codes other than these two fall through to the generic failure thrown at the end.
      if (e.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)) {
        throw new NURSignException(NURSignException.ExceptionTypes.WRONG_PASSWORD);
      } else if (e.getCode().equals(ProviderUtilExceptionCode.TIMESTAMP_CREATION_FAILURE)) {
        throw new NURSignException(NURSignException.ExceptionTypes.TIMESTAMP_CREATION_FAILURE);
      }
    } catch (NURSignException e) {
      throw e;
    } catch (Exception e) {
      throw new NURSignException(NURSignException.ExceptionTypes.SIGN_PLAIN_DATA_FAILED);
    }
    throw new NURSignException(NURSignException.ExceptionTypes.SIGN_PLAIN_DATA_FAILED);
  }

}
