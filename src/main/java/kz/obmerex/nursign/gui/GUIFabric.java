package kz.obmerex.nursign.gui;

import javax.swing.JOptionPane;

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
