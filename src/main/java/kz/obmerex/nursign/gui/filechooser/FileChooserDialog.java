package kz.obmerex.nursign.gui.filechooser;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import kz.obmerex.nursign.gui.util.GUITools;

/**
 * Shows a modal open-file dialog in its constructor. getSelectedFilePath() then gives the chosen
 * absolute path, or null when it was cancelled.
 */
public class FileChooserDialog {

    private String selectedFilePath;

    public FileChooserDialog(JFrame frame, FileChooser.FileType fileType, String curDir, String title) {
        FileChooser chooser = new FileChooser(fileType, curDir);
        chooser.setDialogTitle(title);
        if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
            selectedFilePath = chooser.getSelectedFile().getAbsolutePath();
        }
        frame.dispose();
    }

    /**
     * fileExt is the name of a FileChooser.FileType, "P12" or "ALL".
     */
    public FileChooserDialog(JFrame frame, String fileExt, String curDir) {
        this(frame, FileChooser.FileType.valueOf(fileExt), curDir,
                GUITools.getResourceBundle().getString("P12".equals(fileExt)
                        ? "form.main_dialog.select_certificate" : "dialog.choose_file.title"));
    }

    public String getSelectedFilePath() {
        return selectedFilePath;
    }
}
