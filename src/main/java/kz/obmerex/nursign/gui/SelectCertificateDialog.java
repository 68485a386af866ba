/*
 * Shows a modal list from which the user picks a signing certificate, or chooses to load one from
 * a file or from a hardware token. Each time it is shown, the dialog clears the previous choice,
 * rebuilds the certificate buttons from CertContainer and rebuilds the token buttons from the list
 * given to setTokenList. The result defaults to CANCEL. A certificate button sets OK together with
 * the chosen certificate, while the file-system button and the token buttons set OTHER together
 * with a token name. A right-click menu on each certificate button deletes that certificate and
 * rebuilds the list in place.
 */
package kz.obmerex.nursign.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

import kz.obmerex.nursign.cert.CertContainer;
import kz.obmerex.nursign.cert.CertificateDetail;
import kz.obmerex.nursign.gui.components.TButton;
import kz.obmerex.nursign.gui.util.GUIUtilities;
import kz.obmerex.nursign.osgi.BundleLog;
import kz.obmerex.nursign.util.SignUtil;

public class SelectCertificateDialog extends JDialog {
    private ResourceBundle bundle;

    private JButton selectFromFileSystemButton;
    private JPanel certPanel;
    private JPanel tokenButtonPanel;
    private CertificateDetail selectedCertificate = null;
    /**
     * This is read by the caller through getStatus after the modal setVisible returns.
     */
    private ResultStatus result;
    private List<String> tokens;
    /**
     * Maps token store names to the labels shown on the token buttons, with texts taken from the
     * resource bundle.
     */
    private Map<String, String> buttons = new HashMap<String, String>();
    private String selectedToken;

    public enum ResultStatus {
        OK,
        CANCEL,
        OTHER
    }

    /**
     * This must be called before the first setVisible(true), because refreshTokenPanel iterates
     * this list. Each name is also logged.
     */
    public void setTokenList(List<String> tokens) {
        this.tokens = tokens;
        for (String t : tokens) {
            BundleLog.LOG.info(t);
        }
    }

    public SelectCertificateDialog(ResourceBundle bundle) {
        this.bundle = bundle;

        setAlwaysOnTop(true);
        setModal(true);
        setLocationRelativeTo(null);
        setFocusable(true);
        setTitle(bundle.getString("form.certselect.title"));
        setResizable(false);
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        initButtons();
        initComponents();
        pack();
    }

    private void initButtons() {
        // The bundle must contain all six keys, or getString throws MissingResourceException while
        // the dialog is being built.
        this.buttons.put("AKKaztokenStore", this.bundle.getString("AKKaztokenStore"));
        this.buttons.put("AKKZIDCardStore", this.bundle.getString("AKKZIDCardStore"));
        this.buttons.put("AKEToken72KStore", this.bundle.getString("AKEToken72KStore"));
        this.buttons.put("AKJaCartaStore", this.bundle.getString("AKJaCartaStore"));
        this.buttons.put("AKEToken5110Store", this.bundle.getString("AKEToken5110Store"));
        this.buttons.put("AKAKEYStore", this.bundle.getString("AKAKEYStore"));
    }

    @Override
    public void setVisible(boolean b) {
        // The selections are reset and both panels rebuilt before showing. CANCEL is the status
        // that remains if the window is simply closed.
        if (b) {
            selectedToken = null;
            selectedCertificate = null;
            refreshListButtons();
            refreshTokenPanel();
            result = ResultStatus.CANCEL;
        }
        super.setVisible(b);
    }

    public String getSelectedToken() {
        return selectedToken;
    }

    public ResultStatus getStatus() {
        return result;
    }

    private void initComponents() {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        setBackground(GUIUtilities.FORM_COLOR);
        mainPanel.add(createCertificateListPanel());
        getContentPane().add(mainPanel);
    }

    private void refreshTokenPanel() {
        // removeAll runs before rebuilding so that repeated showings do not stack duplicate
        // buttons.
        tokenButtonPanel.removeAll();
        for (String sToken : tokens) {
            // A token name that is not one of the six mapped keys gets a null label from the map.
            TButton button = new TButton(this.buttons.get(sToken));
            button.setBackground(GUIUtilities.BUTTON_COLOR);
            button.setMargin(new Insets(5, 5, 5, 0));
            // A token choice reports OTHER and the token name, and leaves selectedCertificate
            // null.
            button.addActionListener(e -> {
                result = ResultStatus.OTHER;
                selectedToken = sToken;
                setVisible(false);
            });
            tokenButtonPanel.add(button);
        }
        pack();
    }

    private JPanel createCertificateListPanel() {
        JPanel panel = new JPanel();
        panel.setBackground(GUIUtilities.FORM_COLOR);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(new EmptyBorder(3, 3, 3, 3));

        certPanel = createPanel();

        panel.add(certPanel);
        panel.add(Box.createRigidArea(new Dimension(0, 5)));

        selectFromFileSystemButton = new TButton(bundle.getString("button.choose_certificate"));
        selectFromFileSystemButton.setMargin(new Insets(5, 5, 5, 5));
        // Loading from a file is reported the same way as a token, as OTHER, with the PKCS12
        // constant as the token name.
        selectFromFileSystemButton.addActionListener(e -> {
            result = ResultStatus.OTHER;
            selectedToken = SignUtil.PKCS12;
            setVisible(false);
        });

        JPanel selectFromFileSystemPanel = new JPanel();
        selectFromFileSystemPanel.setBackground(GUIUtilities.FORM_COLOR);
        GridLayout gridLayout = new GridLayout(0, 1, 5, 3);
        selectFromFileSystemPanel.setLayout(gridLayout);
        selectFromFileSystemPanel.add(selectFromFileSystemButton);

        panel.add(selectFromFileSystemPanel);

        tokenButtonPanel = createPanel();

        panel.add(tokenButtonPanel);
        panel.add(Box.createRigidArea(new Dimension(0, 5)));
        return panel;
    }

    private JPanel createPanel() {
        JPanel panel = new JPanel();
        panel.setBackground(GUIUtilities.FORM_COLOR);
        GridLayout gridLayout = new GridLayout(0, 1, 5, 3);
        panel.setLayout(gridLayout);
        return panel;
    }

    private void refreshListButtons() {
        certPanel.removeAll();
        List<CertificateDetail> certificateList = CertContainer.getCertificateList();
        for (final CertificateDetail certificate : certificateList) {
            Color color;
            // The button colour is chosen by the certificate type code: A, S and SA each have
            // their own colour, and any other code gets the default.
            switch (certificate.getType()) {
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
            }
            // The label is an HTML fragment: the certificate text, then a line break and the
            // storage name from the bundle in small italics.
            JButton button = new TButton(certificate.toButtonText() + "<br/><i style='font:50%'>" +
                    bundle.getString(certificate.getStorageName()) + "</i>", color);
            JMenuItem menuItem = new JMenuItem(bundle.getString("popupmenu.delete_certificate"));
            // The certificate is deleted and the whole list rebuilt while the dialog stays open.
            // pack then resizes it to the remaining buttons.
            menuItem.addActionListener(e -> {
                CertContainer.deleteCertificate(certificate);
                refreshListButtons();
            });

            JPopupMenu popupMenu = new JPopupMenu();
            popupMenu.add(menuItem);

            MouseListener mouseListener = new PopupListener(popupMenu);
            button.addMouseListener(mouseListener);
            button.setFocusPainted(true);
            button.setMargin(new Insets(5, 3, 5, 3));
            button.setBorderPainted(true);
            button.setToolTipText(certificate.getDescription());
            // A left click chooses the certificate, reports OK and closes the dialog.
            button.addActionListener(e -> {
                selectedCertificate = certificate;
                result = ResultStatus.OK;
                setVisible(false);
            });
            certPanel.add(button);
        }
        pack();
    }

    public CertificateDetail getSelectedCertificate() {
        return selectedCertificate;
    }

    /**
     * Shows the delete menu for one certificate button.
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
            // The trigger is checked on both press and release because platforms differ on which
            // of the two mouse events is the popup trigger.
            if (e.isPopupTrigger()) {
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
}
