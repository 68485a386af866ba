/*
 * Shows a modal list of key names as buttons, plus a cancel button, and records which key the user
 * clicked. setKeys must be called before the dialog is shown, because each showing clears the
 * previous choice and rebuilds the buttons from that array. After the modal setVisible returns,
 * getSelectedKey gives the chosen name, or null if the user cancelled or closed the window.
 */
package kz.obmerex.nursign.gui;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import kz.obmerex.nursign.gui.components.TButton;
import kz.obmerex.nursign.gui.util.GUIUtilities;

public class SelectKeyDialog extends JDialog {
    private ResourceBundle bundle;
    private String selectedKey;
    private JPanel keysPanel;
    private String[] keys;

    public SelectKeyDialog(ResourceBundle bundle) {
        this.bundle = bundle;
        initComponents();
    }

    private void initComponents() {
        setAlwaysOnTop(true);
        setModal(true);
        setLocationRelativeTo(null);
        setFocusable(true);
        setTitle(bundle.getString("form.keyselect.title"));
        setResizable(false);
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        setBackground(GUIUtilities.FORM_COLOR);
        mainPanel.add(createKeyPanel());
        mainPanel.setBackground(GUIUtilities.FORM_COLOR);
        getContentPane().add(mainPanel);
        pack();
    }

    /**
     * The array is read again on every showing, so a new array takes effect the next time the
     * dialog opens.
     */
    public void setKeys(String[] keys) {
        this.keys = keys;
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            selectedKey = null;
            // The buttons are rebuilt here because the keys may have changed since the last
            // showing. removeAll in refreshKeysPanel stops the old buttons from piling up.
            refreshKeysPanel();
        }
        super.setVisible(b);
    }

    private JPanel createKeyPanel() {
        JPanel panel = new JPanel();
        panel.setBackground(GUIUtilities.FORM_COLOR);

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(new EmptyBorder(3, 3, 3, 3));

        panel.add(createSelectKeysPanel());
        panel.add(Box.createRigidArea(new Dimension(0, 5)));

        JButton cancelButton = new TButton(bundle.getString("button.cancel"));
        cancelButton.setMargin(new Insets(5, 5, 5, 0));
        // Cancel leaves selectedKey null, the same result as closing the window.
        cancelButton.addActionListener(e -> {
            selectedKey = null;
            setVisible(false);
        });

        panel.add(cancelButton);
        panel.add(Box.createRigidArea(new Dimension(0, 5)));
        return panel;
    }

    private void refreshKeysPanel() {
        keysPanel.removeAll();
        int size = keys.length;
        for (int i = 0; i < size; i++) {
            JButton button = new TButton(keys[i]);
            // The loop variable changes on each pass, so a separate final copy is needed for the
            // lambda to capture. Each button therefore selects its own index.
            final int finalI = i;
            button.addActionListener(e -> {
                selectedKey = keys[finalI];
                setVisible(false);
            });
            button.setFocusPainted(true);
            button.setMargin(new Insets(5, 3, 5, 3));
            button.setBorderPainted(true);
            keysPanel.add(button);
        }
        pack();
    }

    public String getSelectedKey() {
        return selectedKey;
    }

    private JPanel createSelectKeysPanel() {
        keysPanel = new JPanel();
        keysPanel.setBackground(GUIUtilities.FORM_COLOR);
        GridLayout gridLayout = new GridLayout(0, 1, 5, 3);
        keysPanel.setLayout(gridLayout);
        return keysPanel;
    }

}
