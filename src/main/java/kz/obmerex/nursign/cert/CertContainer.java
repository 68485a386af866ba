/*
 * Keeps process-wide certificate state in static fields: the remembered certificate list, the
 * default password read from the cert_pass property, and passwords keyed by serial number. init
 * must run before the other list methods, since they use certificatesFile, which init creates. It
 * also shows the password dialog and turns a dismissed or empty entry into a CANCEL error.
 */
package kz.obmerex.nursign.cert;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.gui.GUIFabric;
import kz.obmerex.nursign.gui.PasswordDialog;
import kz.obmerex.nursign.osgi.BundleLog;
import kz.obmerex.nursign.utils.PropertyUtil;

public class CertContainer {
    private static File file;
    private static final String FILE_NAME = "certlocation1.clf";
    private static CertificatesFile certificatesFile;
    private static String defaultPass;
    private static Map<String, String> passwords = new HashMap<>();
    private static CertificateDetail defaultCert;
 

    public static void init() {
        GUIFabric.init();
        log("INIT certContainer ");
        defaultPass = PropertyUtil.get("cert_pass");
        certificatesFile = new CertificatesFile();
    }

    public static List<CertificateDetail> getCertificateList() {
        return certificatesFile.getCertificateDetailList();
    }

    /**
     * Returns the first remembered certificate only when PropertyUtil.useFirstCertificate is
     * enabled and the list is non-empty, caching it in defaultCert; otherwise null, which sends
     * SignDataItem into the selection dialog.
     */
    public static CertificateDetail getDefaultCert() {
        if (PropertyUtil.useFirstCertificate()) {
            if (certificatesFile.getCertificateDetailList().size() > 0) {
                defaultCert = certificatesFile.getCertificateDetailList().get(0);
                if (defaultCert != null) {
                    return defaultCert;
                }
            }
        }
        return null;
    }

    public static String getDefaultPass() {
        return defaultPass;
    }

    /**
     * Drops any password stored under the certificate's serial number before removing it from the
     * list.
     */
    public static void deleteCertificate(CertificateDetail certificate) {
        passwords.remove(certificate.getSerialNumber());
        certificatesFile.deleteCertificateDetail(certificate);
    }

    public static void saveCertInFileList(CertificateDetail certificateDetail) {
        certificatesFile.addCertificateDetail(certificateDetail);
    }

    /**
     * Dismissing the dialog and submitting an empty entry both throw CANCEL, so callers never
     * receive a null or empty password.
     */
    public static String getPassword() throws NURSignException {
        String password = null;
        PasswordDialog dialog = GUIFabric.getPasswordDialog();
        dialog.setVisible(true);
        if (dialog.isOk()) {
            password = dialog.getPassword();
        }

        if ((password == null) || (password.isEmpty())) {
            throw new NURSignException(NURSignException.ExceptionTypes.CANCEL);
        }
        return password;
    }

    private static void log(String message) {
        BundleLog.LOG.info(message);
    }

}
