/*
 * Sets up a JFileChooser that picks files only, starting in curDir, or in the platform default
 * folder when curDir is null or empty. The P12 type also removes the accept-all filter, so only
 * .p12 and .pfx names are offered.
 */
package kz.obmerex.nursign.gui.filechooser;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Open-file chooser: P12 shows key store files (.p12, .pfx), ALL every file.
 */
@SuppressWarnings("serial")
public class FileChooser extends JFileChooser {

    public enum FileType {
        P12, ALL
    }

    public FileChooser(FileType fileType, String curDir) {
        super(curDir == null || curDir.isEmpty() ? null : curDir);
        setFileSelectionMode(FILES_ONLY);
        if (fileType == FileType.P12) {
            setAcceptAllFileFilterUsed(false);
            setFileFilter(new FileNameExtensionFilter("PKCS#12 (*.p12, *.pfx)", "p12", "pfx"));
        }
    }
}
