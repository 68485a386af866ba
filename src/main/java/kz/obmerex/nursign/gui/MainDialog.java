/*
 * A modal chooser for the signing key. The top panel has one button per loaded key entry and the
 * lower panel one button per token slot or PKCS12 file. The constructor shows the dialog at once,
 * and each showing resets the sign flag and rebuilds both panels from the list and set passed in.
 * Picking a loaded entry, or opening a storage through a token button and choosing an entry, marks
 * that entry current in ServiceSource, sets sign and hides the dialog; callers then read isSign
 * and getPassword. The password typed when opening a storage is kept, so getPassword can return it
 * without asking again.
 */
package kz.obmerex.nursign.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import kz.obmerex.nursign.common.ServiceSource;
import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.gui.components.TButton;
import kz.obmerex.nursign.gui.filechooser.FileChooser;
import kz.obmerex.nursign.gui.filechooser.FileChooserDialog;
import kz.obmerex.nursign.gui.util.GUITools;
import kz.obmerex.nursign.gui.util.GUIUtilities;
import kz.obmerex.nursign.model.KeyEntry;
import kz.obmerex.nursign.model.TokenDetail;
import kz.obmerex.nursign.osgi.BundleLog;
import kz.gov.pki.kalkan.Storage;

public class MainDialog extends JDialog {

    private static final int WIDTH = 375;
    private static final int HEIGHT = 220;

    private final ResourceBundle resourceBundle;
    private JPanel keyEntriesPanel;
    private JPanel tokensPanel;

    /**
     * Null until a storage is opened through a token button; set only once an entry from that
     * storage has been chosen.
     */
    private String password = null;
    private final List<TokenDetail> tokenDetailList;
    /**
     * The set is read on every refill and not copied, so changes made to it elsewhere appear the
     * next time the panel is filled.
     */
    private Set<KeyEntry> keyEntries;

    /**
     * Reset to false each time the dialog is shown, so it reports only a choice made during the
     * latest showing.
     */
    private boolean sign = false;

    public MainDialog(final ResourceBundle resourceBundle, final List<TokenDetail> tokenDetailList, final Set<KeyEntry> keyEntries) {
        this.resourceBundle = resourceBundle;
        this.tokenDetailList = tokenDetailList;
        this.keyEntries = keyEntries;
        setAlwaysOnTop(true);
        setModal(true);
        setFocusable(true);
        setTitle(resourceBundle.getString("form.main_dialog.title"));
        setResizable(false);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setBackground(Color.white);
        initComponents();
        BundleLog.LOG.debug("CREATED DIALOG");
        // Because the dialog is modal, this call blocks the constructing thread until the dialog
        // is hidden or disposed.
        setVisible(true);

    }

    private void initComponents() {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        setBackground(GUIUtilities.FORM_COLOR);
        mainPanel.add(createMainPanel());
        getContentPane().add(mainPanel);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing through the window frame leaves sign false, as reset when the dialog was
                // shown, so the caller sees that no key was chosen.
                setVisible(false);
                dispose();
            }
        });
        this.pack();
    }

    private JPanel createMainPanel() {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(new EmptyBorder(3, 3, 3, 3));
        keyEntriesPanel = createPanel();
        tokensPanel = createPanel();
        mainPanel.add(keyEntriesPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        mainPanel.add(tokensPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 5)));

        return mainPanel;
    }

    private JPanel createPanel() {
        JPanel panel = new JPanel();
        panel.setBackground(GUIUtilities.FORM_COLOR);
        // Zero rows and one column let the grid add one row for each button.
        GridLayout gridLayout = new GridLayout(0, 1, 5, 3);
        panel.setLayout(gridLayout);
        return panel;
    }

    private void fillContentPanel() {
        fillKeyEntriesPanel();
        fillTokensPanel();
    }

    public boolean isSign() {
        return sign;
    }

    public char[] getPassword() {
        // A stored password takes priority. Otherwise the user is prompted, which requires
        // ServiceSource to have a current entry to name in the prompt.
        if (password != null && !password.isEmpty())
            return password.toCharArray();
        PasswordDialog passDialog = new PasswordDialog(this, resourceBundle, ServiceSource.getSelectedKeyEntry().toString());
        passDialog.setVisible(true);
        if (passDialog.isOk()) {
            String pass = passDialog.getPassword();
            if (pass != null && !pass.isEmpty())
                return pass.toCharArray();
        }
        // Null means the prompt was cancelled or left empty.
        return null;
    }

    private void fillKeyEntriesPanel() {
        // Cleared first because this runs on every showing and again after each delete.
        keyEntriesPanel.removeAll();
        Color color;
        for (final KeyEntry keyEntry : keyEntries) {
            // The certificate type code picks the button colour; any code other than A, S or SA
            // gets the default colour.
            switch (keyEntry.getCertType()) {
                case "A":
                    color = GUIUtilities.AUTHENTICATE;
                    break;
                case "S":
                    color = GUIUtilities.SIGNATURE;
                    break;
                case "SA":
                    color = GUIUtilities.AUTH_AND_SIGN;
                    break;
                default:
                    color = GUIUtilities.DEF;
                    break;
            }
            // The button text is HTML: the entry's own text, then a smaller italic line with its
            // type description and the localized storage name.
            JButton keyEntryButton = new TButton(keyEntry.toButtonText() + "<br/><i style='font:50%'>" + keyEntry.getTypeDescription() + " - "
                    + resourceBundle.getString(keyEntry.getStorage().getName()) + "</i>", color);
            JMenuItem menuItem = new JMenuItem(resourceBundle.getString("popupmenu.delete_certificate"));

            menuItem.addActionListener((e) -> {
                // Deleting removes the entry from the shared store and redraws only the entry
                // panel; the token panel stays as it is until the next showing.
                ServiceSource.removeKeyEntry(keyEntry);
                fillKeyEntriesPanel();
            });
            final JPopupMenu popupMenu = new JPopupMenu();
            popupMenu.add(menuItem);
            MouseListener mouseListener = new PopupListener(popupMenu);
            keyEntryButton.addMouseListener(mouseListener);

            keyEntryButton.setFocusPainted(true);
            keyEntryButton.setMargin(new Insets(5, 3, 5, 3));
            keyEntryButton.setBorderPainted(true);
            keyEntryButton.setToolTipText(keyEntry.getTooltip());
            keyEntryButton.addActionListener((e) -> {
                // Selecting a loaded entry asks for no password here, so getPassword later returns
                // a stored one or prompts.
                ServiceSource.setCurrentKeyEntry(keyEntry);
                sign = true;
                setVisible(false);
            });
            keyEntriesPanel.add(keyEntryButton);
        }
        // Repacks so the dialog grows or shrinks with the number of buttons.
        pack();
    }

    private void fillTokensPanel() {
        tokensPanel.removeAll();
        for (final TokenDetail tokenDetail : tokenDetailList) {
            TButton tokenButton = new TButton(tokenDetail.toString());
            tokenButton.setBackground(GUIUtilities.BUTTON_COLOR);
            tokenButton.setMargin(new Insets(5, 5, 5, 0));
            tokenButton.addActionListener((al) -> {
                showChooseTokenDialog(tokenDetail);
            });
            tokensPanel.add(tokenButton);
        }
        pack();
    }

    private void showChooseTokenDialog(TokenDetail tokenDetail) {
        List<KeyEntry> entries;
        // For the PKCS12 item the user picks a file each time and its path replaces the entry
        // name; if the chooser yields null, the password step below is skipped.
        if (tokenDetail.getStorage() == Storage.PKCS12) {
            FileChooserDialog fileChooserDialog = new FileChooserDialog(new JFrame(), FileChooser.FileType.P12, "",
                    resourceBundle.getString("form.main_dialog.select_certificate"));
            String path = fileChooserDialog.getSelectedFilePath();
            tokenDetail.setEntryName(path);
        }
        if (tokenDetail.getEntryName() != null) {
            PasswordDialog passDialog = new PasswordDialog(this, resourceBundle, tokenDetail.getName());
            passDialog.setVisible(true);
            if (passDialog.isOk()) {
                String passString = passDialog.getPassword();
                try {
                    // Opening the storage also adds its entries to ServiceSource and may already
                    // mark one current; the choice made below overrides that.
                    entries = ServiceSource.parseTokenStorage(tokenDetail, passString.toCharArray());
                    if (entries.size() > 0) {
                        KeyEntry selected = null;
                        // With several entries the user picks one in the shared container dialog.
                        // A null choice leaves this dialog open with sign unset.
                        if (entries.size() > 1) {
                            SelectContainerDialog dialog = GUIFabric.getSelectContainerDialog();
                            dialog.setDialogTitle("dialog.choose_container.title");
                            dialog.setValues(entries);
                            dialog.setVisible(true);
                            selected = (KeyEntry) dialog.getSelectedValue();
                        } else {
                            selected = entries.get(0);
                        }
                        if (selected != null) {
                            ServiceSource.setCurrentKeyEntry(selected);
                            // Saved only after an entry has been chosen, so a later getPassword
                            // returns this value without prompting.
                            password = passString;
                            sign = true;
                            setVisible(false);
                        }
                    }

                } catch (NURSignException e) {
                    MessageDialog messageDialog = GUIFabric.showErrorMessage();
                    // The exception type's enum name, such as WRONG_PASSWORD, is used as the
                    // resource key for the localized message.
                    messageDialog.showMessage(GUITools.getResourceBundle().getString(e.getExceptionTypes().name()));

                }
            }
        }
    }

    private void setFrameToScreenCenter() {
        // Centres the dialog using its current size; for example, a 1920x1080 screen and a 375x220
        // dialog give x 773 and y 430.
        Dimension d = this.getToolkit().getScreenSize();
        // The size goes with the location: the packed dialog is already displayable here.
        this.setBounds(d.width / 2 - this.getWidth() / 2, d.height / 2 - this.getHeight() / 2,
                this.getWidth(), this.getHeight());
    }

    @Override
    public void setVisible(boolean b) {
        // The panels are refilled before centring because filling repacks the dialog and changes
        // the size that the centring uses.
        if (b) {
            sign = false;
            fillContentPanel();
            setFrameToScreenCenter();
        }
        super.setVisible(b);
    }

    /**
     * Opens the delete menu on the platform's popup trigger; both press and release are checked
     * because platforms differ in which of the two events carries it.
     */
    class PopupListener extends MouseAdapter {
        private JPopupMenu popupMenu;

        public PopupListener(JPopupMenu popupMenu) {
            this.popupMenu = popupMenu;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            showPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            showPopup(e);
        }

        private void showPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
}
