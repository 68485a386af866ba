/*
 * A modal, always-on-top dialog that shows one text message above a single close button. The
 * constructor builds a white content pane with a titled message panel in the centre and the button
 * row at the bottom. showMessage then swaps a fresh label into that panel, packs the dialog,
 * centres it on the screen and shows it. setMessageType only changes the window title and is meant
 * to be called before showMessage. Closing by the button or the window frame only hides the
 * dialog, so the same instance can be shown again.
 */
package kz.obmerex.nursign.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import kz.obmerex.nursign.gui.util.GUITools;

public class MessageDialog extends JDialog {

  public static final int ERROR_MESSAGE = 0;
  public static final int WARNING = 1;
  public static final int INFORMATION = 2;
  
  private JLabel messageText;
  private ResourceBundle bundle;
  private JPanel panel = new JPanel();
  
  public MessageDialog(ResourceBundle bundle) {
    this.bundle = bundle;
    setAlwaysOnTop(true);
    setModal(true);
    setLocationRelativeTo(null);
    setFocusable(true);
    setResizable(false);
    setDefaultCloseOperation(HIDE_ON_CLOSE);
    Container container = getContentPane();
    container.setBackground(Color.WHITE);
    container.setLayout(new BorderLayout());
    
    // The border title always uses the "joption.pane.title" text, whatever title setMessageType
    // later puts on the window.
    panel.setBorder(GUITools.createTitleBorder(bundle.getString("joption.pane.title")));
    panel.setBackground(Color.WHITE);
    container.add(panel, BorderLayout.CENTER);
    container.add(createButtonPanel(), BorderLayout.SOUTH);
    // The panel stays empty until showMessage adds a label, so setting its layout after it is
    // placed in the container has no visible effect before then.
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
  }

  private JPanel createButtonPanel() {
      JPanel buttonPanel = BoxLayoutUtil.createHorizontalPanel();
      buttonPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
      buttonPanel.add(Box.createHorizontalGlue());
      JButton closeButton = new JButton(bundle.getString("form.button.close_button"));
      buttonPanel.add(closeButton);
      // Hiding rather than disposing keeps the components, so a later showMessage can reuse this
      // dialog.
      closeButton.addActionListener(e->setVisible(false));
      
      return buttonPanel;
  }
  
  /**
   * Only ERROR_MESSAGE maps to the "joption.pane.title" key; WARNING, INFORMATION and any other
   * value, for example 5, all get the "joption.pane.attention" title.
   */
  public void setMessageType(int messageType) {
    String title = null;
    switch (messageType) {
    case(ERROR_MESSAGE):
      title = bundle.getString("joption.pane.title"); 
      break;
    case(WARNING):
      title = bundle.getString("joption.pane.attention"); 
      break;
    case(INFORMATION):
      title = bundle.getString("joption.pane.attention"); 
      break;
    default:
      title = bundle.getString("joption.pane.attention"); 
      break;
    }
    setTitle(title);
  }
  
  /**
   * Each call removes the previous label, so only the latest message is shown; because the dialog
   * is modal, setVisible(true) blocks the caller until the dialog is hidden.
   */
  public void showMessage(String message) {
    messageText = new JLabel(message);
    panel.removeAll();
    panel.add(messageText);
    pack();
    setFrameToScreenCenter();
    setVisible(true);
  }
  
  /**
   * Example: on a 1920x1080 screen, a packed 300x100 dialog is placed at x = 960 - 150 = 810 and y
   * = 540 - 50 = 490.
   */
  private void setFrameToScreenCenter() {
    Dimension d = getToolkit().getScreenSize();
    // The size goes with the location: the packed dialog is already displayable here.
    setBounds((d.width / 2) - (getWidth() / 2), (d.height / 2) - (getHeight() / 2), getWidth(), getHeight());
  }
  
  
}
