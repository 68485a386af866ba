package kz.obmerex.nursign.gui;

import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import kz.obmerex.nursign.gui.components.BottomButtonPanel;
import kz.obmerex.nursign.gui.util.GUITools;

/**
 * Class for generating GUI objects for signing purposes including dialogs
 *
 */
public class GUIFabric {

    /**
     * Each dialog is created lazily on first request with the resource bundle current at that
     * moment. Later calls return the same instance.
     */
    private static MessageDialog messageDialog;
    private static DownLoadDialog downLoadDialog;
    private static SelectContainerDialog containerDialog;
    private static SelectCertificateDialog selectCertificateDialog;
    private static ParametersDialog parametersDialog;

    /**
     * Drops the dialogs made so far, so the next requests build them with the current bundle.
     */
    public static void init() {
        messageDialog = null;
        downLoadDialog = null;
        containerDialog = null;
        selectCertificateDialog = null;
        parametersDialog = null;
    }

    public static ResourceBundle getResourceBundle() {
        return GUITools.getResourceBundle();
    }

    /**
     * Creates a password dialog for a container that has no name to show
     *
     * @return
     */
    public static PasswordDialog getPasswordDialog() {
        return new PasswordDialog(null, "");
    }

    public static SelectCertificateDialog getSelectCertificateDialog() {
        if (selectCertificateDialog == null) {
            selectCertificateDialog = new SelectCertificateDialog(GUITools.getResourceBundle());
        }
        return selectCertificateDialog;
    }

    public static ParametersDialog getParametersDialog() {
        if (parametersDialog == null) {
            parametersDialog = new ParametersDialog(GUITools.getResourceBundle());
        }
        return parametersDialog;
    }

    /**
     * Shows message in the error dialog
     */
    public static void showErrorMessage(String message) {
        showErrorMessage().showMessage(message);
    }

    public static BottomButtonPanel createSaveBottomButtonPanel() {
        ResourceBundle bundle = GUITools.getResourceBundle();
        return new BottomButtonPanel(bundle.getString("button.save"), bundle.getString("button.cancel"));
    }

    /**
     * Creates Message dialog which shows information messages
     * 
     * @return
     */
    public static MessageDialog getMessageDialog() {
        if (messageDialog == null) {
            messageDialog = new MessageDialog(GUITools.getResourceBundle());
        }
        return messageDialog;
    }

    /**
     * Creates Message dialog and sets message type as ERROR_MESSAGE
     * 
     * @return
     */
    public static MessageDialog showErrorMessage() {
        // The type is set on the shared instance that getMessageDialog() also returns.
        MessageDialog messageDialog = GUIFabric.getMessageDialog();
        messageDialog.setMessageType(JOptionPane.ERROR_MESSAGE);
        return messageDialog;
    }

    /**
     * Creates dialog which shows file downloading time indicator
     * 
     * @return
     */
    public static DownLoadDialog getDownLoadDialog() {
        if (downLoadDialog == null) {
            downLoadDialog = new DownLoadDialog(GUITools.getResourceBundle());
        }
        return downLoadDialog;
    }

    /**
     * Creates dialog which handles all certificates stored in the storage
     * 
     * @return
     */
    public static SelectContainerDialog getSelectContainerDialog() {
        if (containerDialog == null) {
            containerDialog = new SelectContainerDialog(GUITools.getResourceBundle());
        }
        return containerDialog;
    }
}
