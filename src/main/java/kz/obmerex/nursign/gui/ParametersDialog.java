/*
 * Lets the user view and edit the program's stored settings in a modal dialog: certificate count,
 * proxy host and port, proxy login, password and NTLM flag, a hidden expert section with allowed
 * addresses and maximum file size, and the interface language. Every time the dialog is shown,
 * setValues reloads all fields from PropertyUtil, so edits from a session that was not saved are
 * thrown away. The proxy, authentication and expert-mode check boxes each call a helper that
 * switches the matching fields between editable and read-only, or shows and hides the expert
 * panel. The save button runs saveParameters, which writes the fields back into PropertyUtil's
 * properties and calls saveProperty; after that the dialog hides and the caller can read
 * isParamsSaved.
 */
package kz.obmerex.nursign.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import kz.obmerex.nursign.gui.components.BottomButtonPanel;
import kz.obmerex.nursign.utils.PropertyUtil;

public class ParametersDialog extends JDialog {
    private ResourceBundle bundle;

    private JTextField certCountTextField;
    private JCheckBox useProxy;
    private JTextField httpTextField;
    private JTextField portProxyTextField;

    private JCheckBox useAuth;
    private JTextField userLoginTextField;
    private JPasswordField userPasswordField;
    private JCheckBox useNtlm;

    private JCheckBox expertMode;
    private JPanel expertModePanel;

    private JTextArea originTextArea;
    private JTextField fileSizeTextField;
    private JComboBox<String> lang;

    /**
     * Flag values written for the use_proxy, use_auth and use_ntlm properties.
     */
    private final static String YES = "Y";
    private final static String NO = "N";

    /**
     * Only the two bottom-button handlers write this, so it reflects the last button pressed.
     */
    private Boolean isSaved = false;

    public ParametersDialog(ResourceBundle bundle) {
        this.bundle = bundle;
        init();
    }

    private void init() {
        // Because the dialog is modal, setVisible(true) blocks the caller until the dialog is
        // hidden; only then does isParamsSaved hold a result.
        setModal(true);
        setAlwaysOnTop(true);
        setTitle(bundle.getString("dialog.parameters.title"));
        setResizable(false);
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        initComponents();
    }

    @Override
    public void setVisible(boolean b) {
        // The fields are filled before super.setVisible, which blocks for a modal dialog, so the
        // user always starts from the stored values.
        if (b) {
            setValues();
        }
        super.setVisible(b);
    }

    private void setValues() {
        certCountTextField.setText(String.valueOf(PropertyUtil.getCertCount()));
        Boolean cUseProxy = PropertyUtil.useProxy();
        useProxy.setSelected(cUseProxy);
        // setSelected fires the item listener only when the state actually changes, so this
        // explicit call makes sure the fields are refreshed even if the box was already in the
        // stored state.
        setUseProxy(cUseProxy);
        Boolean cUseAuth = PropertyUtil.useAuth();
        useAuth.setSelected(cUseAuth);
        setUseAuth(cUseAuth);
        // The expert section always starts collapsed. The explicit call after setSelected hides it
        // even when the box was already unticked and no item event fires.
        expertMode.setSelected(false);
        setExpertModePanelVisible(false);
        originTextArea.setText(PropertyUtil.getAllowAddresses());
        fileSizeTextField.setText(PropertyUtil.get("max_file_size"));
        // The combo box is not editable, so a stored value other than kz, ru or en is ignored and
        // the previous selection stays.
        lang.setSelectedItem(PropertyUtil.get("lang"));
    }

    private void setExpertModePanelVisible(Boolean visible) {
        expertModePanel.setVisible(visible);
        // pack recomputes the dialog size, so the window grows or shrinks with the expert panel.
        pack();
    }

    /**
     * Ticking the box reloads the stored login, password and NTLM flag, and unticking clears the
     * fields and the NTLM box. Because saveParameters skips blank login and password, the stored
     * credentials survive an unticked save. Unticking and then re-ticking brings back the stored
     * values, not whatever was typed.
     */
    private void setUseAuth(Boolean useAuth) {
        userLoginTextField.setEditable(useAuth);
        userPasswordField.setEditable(useAuth);
        useNtlm.setEnabled(useAuth);
        if (useAuth) {
            userLoginTextField.setText(PropertyUtil.getAuthLogin());
            userPasswordField.setText(PropertyUtil.getAuthPassword());
            useNtlm.setSelected(PropertyUtil.useNTLM());
        } else {
            userLoginTextField.setText(null);
            userPasswordField.setText(null);
            useNtlm.setSelected(useAuth);
        }
    }

    /**
     * This follows the same pattern as setUseAuth. When the box is unticked the fields are
     * cleared, and saveParameters then leaves the stored host and port unchanged because it skips
     * empty text.
     */
    private void setUseProxy(Boolean useProxy) {
        httpTextField.setEditable(useProxy);
        portProxyTextField.setEditable(useProxy);
        if (useProxy) {
            this.httpTextField.setText(PropertyUtil.getProxyHost());
            this.portProxyTextField.setText(PropertyUtil.getProxyPort());
        } else {
            this.httpTextField.setText(null);
            this.portProxyTextField.setText(null);
        }
    }


    /**
     * Each of these three handlers is wired to the item listener of its check box in
     * createMainPanel.
     */
    private void itemUseProxyChanged() {
        setUseProxy(useProxy.isSelected());
    }

    private void itemUseAuthChanged() {
        setUseAuth(useAuth.isSelected());
    }

    private void itemExpertModeChanged() {
        this.setExpertModePanelVisible(expertMode.isSelected());
    }

    public Boolean isParamsSaved() {
        return isSaved;
    }


    /**
     * The flags are always written. Host, port, login and password are written only when
     * non-empty, so clearing a field keeps its old stored value. The expert fields, certificate
     * count and language are always written. Nothing is checked for format except the certificate
     * count.
     */
    private void saveParameters() {
        Properties properties = PropertyUtil.getProperties();

        String sUseProxy = NO;
        if (useProxy.isSelected()) {
            sUseProxy = YES;
        }
        properties.setProperty("use_proxy", sUseProxy);
        String sHttpHost = httpTextField.getText();

        // getText on a JTextField returns an empty string rather than null for an empty field, so
        // the isEmpty test is what actually skips blank input.
        if (sHttpHost != null && !sHttpHost.isEmpty()) {
            properties.setProperty("proxy_host", sHttpHost);
        }

        String sHttpPort = portProxyTextField.getText();
        if (sHttpPort != null && !sHttpPort.isEmpty()) {
            properties.setProperty("proxy_port", sHttpPort);
        }

        String sUseAuth = NO;
        if (useAuth.isSelected()) {
            sUseAuth = YES;
        }
        properties.setProperty("use_auth", sUseAuth);

        String sUserLogin = userLoginTextField.getText();
        if (sUserLogin != null && !sUserLogin.isEmpty()) {
            properties.setProperty("auth_login", sUserLogin);
        }

        // getPassword returns a char array, which is turned into a String here so it can be stored
        // as a property.
        String sUserPassword = new String(userPasswordField.getPassword());
        if (sUserPassword != null && !sUserPassword.isEmpty()) {
            properties.setProperty("auth_pass", sUserPassword);
        }

        String sUseNTLM = NO;
        if (useNtlm.isSelected()) {
            sUseNTLM = YES;
        }
        properties.setProperty("use_ntlm", sUseNTLM);

        // These are written even while the expert panel is hidden. They were loaded in setValues,
        // so they keep their stored values unless the user edited them.
        String allowAdresses = originTextArea.getText();
        properties.setProperty("allow_adresses", allowAdresses);

        String fileSize = fileSizeTextField.getText();
        properties.setProperty("max_file_size", fileSize);

        // Text that does not parse as an integer falls back to 5. For example, "abc" saves as 5
        // and " 3" with a space also saves as 5, since Integer.valueOf does not trim.
        int certCount = 5;
        try {
            certCount = Integer.valueOf(certCountTextField.getText());
        } catch (NumberFormatException e) {
            certCount = 5;
        }
        // The upper limit is 7, so an entry of 12 is saved as 7 while 4 is saved unchanged.
        if (certCount > 7) {
            certCount = 7;
        }
        properties.setProperty("cert_count", String.valueOf(certCount));
        properties.setProperty("lang", (String) lang.getSelectedItem());

        // Called last, so all of the setProperty calls above are in place before the save.
        PropertyUtil.saveProperty();
    }

    private void initComponents() {
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        // The form sits at the top of the BorderLayout and the save/cancel buttons sit at the
        // bottom. pack then sizes the dialog around both.
        contentPane.add(createMainPanel(), BorderLayout.NORTH);
        contentPane.add(createButtonPanel(), BorderLayout.SOUTH);
        pack();
    }

    private JPanel createButtonPanel() {
        BottomButtonPanel buttonPanel = GUIFabric.createSaveBottomButtonPanel();
        // The first button is the save button. saveParameters runs before isSaved is set and the
        // dialog hides, so when the modal setVisible call returns the settings are already
        // written.
        buttonPanel.addFirstButtonActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveParameters();
                isSaved = true;
                setVisible(false);
            }
        });
        // The second button hides the dialog without saving. Any edits are discarded the next time
        // setValues runs.
        buttonPanel.addSecondButtonActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                isSaved = false;
                setVisible(false);
            }
        });
        return buttonPanel;
    }

    /**
     * The grid is four columns wide. Row 0 holds the address label and row 1 holds the address
     * text area, both across all columns. Row 2 holds the file-size label over two columns, then
     * the size field and the unit label in the last two.
     */
    private JPanel createExpertModePanel() {
        expertModePanel = new JPanel();
        expertModePanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.PAGE_START;
        c.insets = new Insets(5, 5, 5, 5);

        JLabel originLabel = new JLabel(bundle.getString("dialog.label.originLabel"));
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 4;
        expertModePanel.add(originLabel, c);

        // The text area is 7 rows by 40 columns, with wrapping so long address lists stay inside
        // the fixed dialog width.
        originTextArea = new JTextArea(7, 40);
        originTextArea.setLineWrap(true);
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 4;
        expertModePanel.add(originTextArea, c);

        JLabel fileSizeLabel = new JLabel(bundle.getString("dialog.label.maxFileSize"));
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 2;
        expertModePanel.add(fileSizeLabel, c);

        fileSizeTextField = new JTextField(4);
        c.gridx = 2;
        c.gridy = 2;
        c.gridwidth = 1;
        expertModePanel.add(fileSizeTextField, c);

        JLabel mbLabel = new JLabel("Mb");
        c.gridx = 3;
        c.gridy = 2;
        expertModePanel.add(mbLabel, c);

        return expertModePanel;
    }

    /**
     * Rows run from gridy 1 to 11 over up to four columns. Labels are right-aligned in column 0
     * and their fields start at column 1, while check boxes span the full width.
     */
    private JPanel createMainPanel() {
        JPanel mainPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;

        JLabel certCountLabel = new JLabel(bundle.getString("dialog.label.certCount"));
        certCountLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        c.insets = new Insets(0, 5, 0, 5);
        c.gridwidth = 2;
        c.gridx = 0;
        c.gridy = 1;
        mainPanel.add(certCountLabel, c);

        certCountTextField = new JTextField(4);
        certCountTextField.setHorizontalAlignment(JTextField.LEFT);
        c.gridwidth = 1;
        c.gridx = 2;
        c.gridy = 1;
        mainPanel.add(certCountTextField, c);

        useProxy = new JCheckBox();
        useProxy.setText(bundle.getString("dialog.checkbox.useProxy"));
        useProxy.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                itemUseProxyChanged();
            }
        });
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 3;
        mainPanel.add(useProxy, c);

        JLabel httpProxyLabel = new JLabel(bundle.getString("dialog.label.httpLabel"));
        httpProxyLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 1;
        mainPanel.add(httpProxyLabel, c);

        httpTextField = new JTextField(20);
        c.gridx = 1;
        c.gridy = 3;
        c.gridwidth = 2;
        mainPanel.add(httpTextField, c);

        JLabel portProxyLabel = new JLabel(bundle.getString("dialog.label.httpPortLabel"));
        portProxyLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        c.gridx = 0;
        c.gridy = 4;
        c.gridwidth = 1;
        mainPanel.add(portProxyLabel, c);

        portProxyTextField = new JTextField(8);
        c.gridx = 1;
        c.gridy = 4;
        mainPanel.add(portProxyTextField, c);

        useAuth = new JCheckBox(bundle.getString("dialog.checkBox.auth"));
        useAuth.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                itemUseAuthChanged();
            }
        });
        // A top inset of 5 separates each check box from the group above it; the next label
        // switches back to zero top inset.
        c.insets = new Insets(5, 5, 0, 5);
        c.gridx = 0;
        c.gridy = 5;
        c.gridwidth = 3;
        mainPanel.add(useAuth, c);

        JLabel userLoginLabel = new JLabel(bundle.getString("dialog.label.userLogin"));
        userLoginLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        c.insets = new Insets(0, 5, 0, 5);
        c.gridx = 0;
        c.gridy = 6;
        c.gridwidth = 1;
        mainPanel.add(userLoginLabel, c);

        userLoginTextField = new JTextField(20);
        c.gridx = 1;
        c.gridy = 6;
        c.gridwidth = 2;
        mainPanel.add(userLoginTextField, c);

        JLabel userPasswordLabel = new JLabel(bundle.getString("dialog.label.userPassword"));
        userPasswordLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        c.gridx = 0;
        c.gridy = 7;
        c.gridwidth = 1;
        mainPanel.add(userPasswordLabel, c);

        userPasswordField = new JPasswordField(20);
        c.gridx = 1;
        c.gridy = 7;
        c.gridwidth = 2;
        mainPanel.add(userPasswordField, c);

        useNtlm = new JCheckBox(bundle.getString("dialog.checkBox.useNTLM"));
        c.gridx = 0;
        c.gridy = 8;
        c.gridwidth = 3;
        mainPanel.add(useNtlm, c);

        expertMode = new JCheckBox(bundle.getString("dialog.checkBox.expertMode"));
        expertMode.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                itemExpertModeChanged();
            }
        });
        c.insets = new Insets(5, 5, 0, 5);
        c.gridx = 0;
        c.gridy = 9;
        c.gridwidth = 4;
        mainPanel.add(expertMode, c);

        c.insets = new Insets(0, 0, 0, 0);
        c.gridx = 0;
        c.gridy = 10;
        c.gridwidth = 4;
        // The expert panel spans all four columns on row 10 with no insets. When it is hidden,
        // GridBagLayout gives it no space, so the language row moves up.
        mainPanel.add(createExpertModePanel(), c);

        JLabel langLabel = new JLabel(bundle.getString("dialog.label.lang"));
        langLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        langLabel.setVerticalAlignment(SwingConstants.CENTER);
        c.insets = new Insets(3, 3, 3, 3);
        c.gridx = 0;
        c.gridy = 11;
        c.gridwidth = 1;
        mainPanel.add(langLabel, c);

        // These three items are the only values the lang property can take when saved from this
        // dialog.
        lang = new JComboBox<String>();
        lang.addItem("kz");
        lang.addItem("ru");
        lang.addItem("en");
        c.gridx = 1;
        c.gridy = 11;
        c.gridwidth = 1;
        mainPanel.add(lang, c);

        return mainPanel;
    }
}
