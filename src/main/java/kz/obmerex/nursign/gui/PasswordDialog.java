/*
 * A modal, always-on-top dialog that asks for a password, with the given token name shown above
 * the field and OK and Cancel buttons below it. Both constructors go through init, which sets the
 * window properties, centres the window using its fixed 375x145 size and builds the components.
 * The caller shows the dialog, which blocks until OK, Cancel, Enter or Escape hides and disposes
 * it, and then reads isOk and getPassword. okPressed is the only result flag, and closing through
 * the window frame leaves it unchanged.
 */
package kz.obmerex.nursign.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;

import kz.obmerex.nursign.gui.util.GUITools;

@SuppressWarnings("serial")
public class PasswordDialog extends JDialog {
	private ResourceBundle bundle;
	private String tokenName;
	private JPasswordField passwordField;
	private JLabel tokenNameLabel;
	private JButton okButton;
	private JButton cancelButton;
	private boolean okPressed = false;
	private static final int WIDTH = 375;
	private static final int HEIGHT = 145;

	/**
	 * This constructor takes its texts from GUITools.getResourceBundle(), while the Dialog-owner
	 * constructor uses the bundle passed in.
	 */
	public PasswordDialog(Frame frame, String tokenName) {
		super(frame);
		init(GUITools.getResourceBundle(), tokenName);
	}

	public PasswordDialog(Dialog owner, ResourceBundle bundle, String tokenName) {
		super(owner);
		init(bundle, tokenName);
	}

	private void init(ResourceBundle bundle, String tokenName) {
		this.bundle = bundle;
		this.tokenName = tokenName;
		setAlwaysOnTop(true);
		setModal(true);
		setFocusable(true);
		setTitle(bundle.getString("form.main_dialog.enter_password"));
		setResizable(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(new Dimension(WIDTH, HEIGHT));
		// A fixed preferred size means the pack() in initComponents keeps the window at 375x145
		// instead of sizing it to its contents.
		setPreferredSize(new Dimension(WIDTH, HEIGHT));
		setBackground(Color.white);
		// Centring has to follow setSize, because it reads getWidth and getHeight, and it runs
		// before initComponents builds the components.
		setFrameToScreenCenter();
		initComponents();
	}

  private void initComponents() {
    final Container mainContainer = getContentPane();
    mainContainer.setBackground(Color.WHITE);
    mainContainer.setLayout(new BorderLayout());

    JPanel centralPanel = GUITools.createPanelWithBorder();
    centralPanel.setLayout(new BoxLayout(centralPanel, BoxLayout.Y_AXIS));
    
    JPanel labelPanel = new JPanel();
    tokenNameLabel = new JLabel(tokenName);
    labelPanel.add(tokenNameLabel);
    centralPanel.add(labelPanel);
    
    passwordField = new JPasswordField();
    passwordField.setFocusable(true);
    // Enter acts as OK. Escape first clears the field and then acts as Cancel, so getPassword
    // returns an empty string after Escape.
    passwordField.addKeyListener(new KeyAdapter() {
    	public void keyPressed(KeyEvent e) {
    		if(e.getKeyCode() == KeyEvent.VK_ENTER){
    			okButtonActionPerformed(); 
    		}  		
    		if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
    			passwordField.setText("");
    			cancelButtonActionPerformed(); 
    		}
    	}
    });
    centralPanel.add(GUITools.createPasswordPanel(passwordField));
    centralPanel.add(Box.createVerticalGlue());
    
    mainContainer.add(centralPanel, BorderLayout.CENTER);

    JPanel buttonPanel = GUITools.createPanelWithBorder();
    buttonPanel.setLayout(new BorderLayout());
    JPanel westButtonPanel = new JPanel();
    westButtonPanel.setLayout(new GridLayout(1, 2, 5, 0));
    westButtonPanel.setBorder(new EmptyBorder(5, 3, 3, 3));
    okButton = new JButton(bundle.getString("form.ok_button"));
    okButton.addActionListener(e->okButtonActionPerformed());
    cancelButton = new JButton(bundle.getString("form.cancel_button"));
    cancelButton.addActionListener(e->cancelButtonActionPerformed());
    westButtonPanel.add(okButton);
    westButtonPanel.add(cancelButton);
    buttonPanel.add(westButtonPanel, BorderLayout.WEST);
    mainContainer.add(buttonPanel, BorderLayout.SOUTH);

    pack();
    passwordField.requestFocus();
  }

  /**
   * The flag is set before hiding, because the modal caller resumes as soon as the dialog is
   * hidden and then reads isOk.
   */
  private void okButtonActionPerformed() {
    okPressed = true;
    this.setVisible(false);
    dispose();
  }

  private void cancelButtonActionPerformed() {
    okPressed = false;
    this.setVisible(false);
    dispose();
  }
  
  public boolean isOk() {
  	return okPressed;
  }
  
  /**
   * A Cancel click leaves the typed text in the field; only Escape clears it.
   */
  public String getPassword() {
  	return new String(passwordField.getPassword());
  }
  
  /**
   * Example: on a 1920x1080 screen, x = 960 - 375/2 = 960 - 187 = 773 and y = 540 - 145/2 = 540 -
   * 72 = 468.
   */
  private void setFrameToScreenCenter() {
    Dimension d = getToolkit().getScreenSize();
    setLocation((d.width / 2) - (getWidth() / 2), (d.height / 2) - (getHeight() / 2));
	}
}
