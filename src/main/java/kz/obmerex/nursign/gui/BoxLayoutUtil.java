/*
 * Builds a JPanel laid out left to right, with the BoxLayout bound to that same panel as BoxLayout
 * requires.
 */
package kz.obmerex.nursign.gui;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class BoxLayoutUtil {

    public static JPanel createHorizontalPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        return panel;
    }
}
