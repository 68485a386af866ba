/*
 * Holds one signing request's state: the request JSON, the data bytes or XML to sign, and the
 * certificate and password chosen for it. Setting data or XML together with a SignUtil runs
 * certificate selection at once, using either the configured default certificate or the selection
 * and password dialogs until the user picks one or cancels. The chosen certificate is recorded in
 * CertContainer's remembered list.
 */
package kz.obmerex.nursign;

import kz.obmerex.nursign.cert.CertContainer;
import kz.obmerex.nursign.cert.CertificateDetail;
import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.gui.GUIFabric;
import kz.obmerex.nursign.gui.SelectCertificateDialog;
import kz.obmerex.nursign.osgi.BundleLog;
import kz.obmerex.nursign.util.SignUtil;

import org.json.JSONObject;

public class SignDataItem {
    private JSONObject requestJson;
    private CertificateDetail certificateDetail;
    private String password;
    private byte[] base64dataToSign;
    private String xml;

    public JSONObject getRequestJson() {
        return requestJson;
    }

    public void setRequestJson(JSONObject requestJson) {
        this.requestJson = requestJson;
    }

    public CertificateDetail getCertificateDetail() {
        return certificateDetail;
    }

    /**
     * Besides storing the detail, adds it to CertContainer's remembered list, which may drop older
     * entries to stay within the configured count.
     */
    public void setCertificateDetail(CertificateDetail certificateDetail) {
        this.certificateDetail = certificateDetail;
        CertContainer.saveCertInFileList(certificateDetail);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public byte[] getBase64dataToSign() {
        return base64dataToSign;
    }

    public void setBase64dataToSign(byte[] base64dataToSign, SignUtil signUtil) throws NURSignException {
        this.base64dataToSign = base64dataToSign;
        setCertificateAndOther(signUtil);
    }

    /**
     * Stores the data only; unlike the two-argument overload it does not select a certificate or
     * password.
     */
    public void setBase64dataToSign(byte[] base64dataToSign) {
        this.base64dataToSign = base64dataToSign;
    }


    public String getXml() {
        return xml;
    }

    public void setXml(String xml, SignUtil signUtil) throws NURSignException {
        this.xml = xml;
        setCertificateAndOther(signUtil);
    }

    /**
     * On success both password and certificateDetail are set, otherwise CANCEL is thrown; a
     * default certificate comes with the default password, and any path that ends without a
     * password prompts for one.
     */
    public void setCertificateAndOther(SignUtil signUtil) throws NURSignException {
        CertificateDetail certificateDetail = CertContainer.getDefaultCert();
        String password = null;
        if (certificateDetail == null) {
            SelectCertificateDialog dialog = GUIFabric.getSelectCertificateDialog();
            dialog.setTokenList(signUtil.getActiveTokens());
            Boolean flag;
            // Loops only when the OTHER path builds no certificate from the token, so the dialog
            // is shown again and the password entered for that attempt is discarded.
            do {
                flag = false;
                dialog.setVisible(true);
                SelectCertificateDialog.ResultStatus resultStatus = dialog.getStatus();
                switch (resultStatus) {
                    // OK leaves password null, so the prompt after the loop supplies it.
                    case OK:
                        certificateDetail = dialog.getSelectedCertificate();
                        break;
                    case OTHER:
                        String tokenName = dialog.getSelectedToken();
                        BundleLog.LOG.debug("token name = " + tokenName);
                        try {
                            String container = signUtil.getContainer(tokenName);
                            BundleLog.LOG.debug("contaner = " + container);
                            password = CertContainer.getPassword();
                            certificateDetail = signUtil.createCertificateDetail(tokenName, container, password);
                            if (certificateDetail == null) {
                                flag = true;
                                password = null;
                            }
                        } catch (NURSignException e) {
                            // Cancelling the password prompt or token access ends the loop with
                            // certificateDetail still null, which then becomes CANCEL; other error
                            // types propagate at once.
                            if (e.getExceptionType().equals(NURSignException.ExceptionTypes.CANCEL)) {
                                flag = false;
                            } else {
                                throw e;
                            }
                        }
                        break;
                    case CANCEL:
                        certificateDetail = null;
                        break;
                }
            } while (flag);

        } else {
            // The default password comes from the cert_pass property and may be null, in which
            // case the user is prompted next.
            password = CertContainer.getDefaultPass();
        }
        if (certificateDetail == null) {
            throw new NURSignException(NURSignException.ExceptionTypes.CANCEL);
        }
        if (password == null) {
            password = CertContainer.getPassword();
        }
        // Both fields are set only after a password exists, so a cancelled prompt leaves the
        // remembered list unchanged.
        setPassword(password);
        setCertificateDetail(certificateDetail);
    }
}
