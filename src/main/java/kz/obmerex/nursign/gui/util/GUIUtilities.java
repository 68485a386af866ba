/*
 * Holds the shared colours for forms and buttons, and a file-picking helper that turns a cancelled
 * chooser into an exception instead of a null path.
 */
package kz.obmerex.nursign.gui.util;

import java.awt.Color;

import javax.swing.JFrame;

import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.gui.filechooser.FileChooser;
import kz.obmerex.nursign.gui.filechooser.FileChooserDialog;

public class GUIUtilities {

    public static final Color FORM_COLOR = Color.WHITE;
    public static final Color BUTTON_COLOR = new Color(230, 236, 245);
    public static final Color AUTHENTICATE = new Color(214, 234, 248);
    public static final Color SIGNATURE = new Color(213, 245, 227);
    public static final Color AUTH_AND_SIGN = new Color(252, 243, 207);
    public static final Color DEF = new Color(235, 235, 235);

    /**
     * Lets the user pick any file. Returns its path; a cancelled chooser throws CANCEL.
     */
    public static String chooseFile(String curDir) throws NURSignException {
        // The new JFrame serves only as the dialog's owner; FileChooserDialog disposes it once the
        // dialog returns, so no stray window remains.
        FileChooserDialog dialog = new FileChooserDialog(new JFrame(), FileChooser.FileType.ALL, curDir,
                GUITools.getResourceBundle().getString("dialog.choose_file.title"));
        String path = dialog.getSelectedFilePath();
        // A null path means the chooser was closed without approval, whether through Cancel or the
        // window's close button.
        if (path == null) {
            throw new NURSignException(NURSignException.ExceptionTypes.CANCEL);
        }
        return path;
    }
}
