/*
 * Gathers Swing helpers that share the message bundle: getResourceBundle picks the language from
 * the settings, and the panel builders use it for their labels or apply fixed borders and margins.
 */
package kz.obmerex.nursign.gui.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.Border;

import kz.obmerex.nursign.utils.PropertyUtil;

public class GUITools {

    private static final String BUNDLE_NAME = "kz.obmerex.nursign.messages";
    private static final String DEFAULT_LANG = "ru";

    /**
     * The bundle of the language in the "lang" setting: ru (the default, also when unset), kz or
     * en. The JVM's own locale is not consulted.
     */
    public static ResourceBundle getResourceBundle() {
        String lang = PropertyUtil.get("lang");
        // A blank setting such as "  " counts as unset, and the value is trimmed before use, so "
        // kz " selects kz.
        if (lang == null || lang.trim().isEmpty()) {
            lang = DEFAULT_LANG;
        }
        // Loading through this class's own class loader finds the properties packaged next to it.
        // A language with no file of its own ends at the base messages file if one exists, else
        // getBundle throws MissingResourceException.
        return ResourceBundle.getBundle(BUNDLE_NAME, new Locale(lang.trim()), GUITools.class.getClassLoader(),
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }

    public static Border createTitleBorder(String title) {
        return BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.GRAY), title);
    }

    public static JPanel createPanelWithBorder() {
        JPanel panel = new JPanel();
        // Adds an empty 5-pixel margin on each side.
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        return panel;
    }

    public static JPanel createPasswordPanel(JPasswordField passwordField) {
        JPanel panel = new JPanel(new BorderLayout(5, 0));
        panel.add(new JLabel(getResourceBundle().getString("form.password_label")), BorderLayout.WEST);
        panel.add(passwordField, BorderLayout.CENTER);
        // one text line high, also inside a vertical BoxLayout
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, panel.getPreferredSize().height));
        return panel;
    }
}
