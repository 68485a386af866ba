/*
 * A modal dialog that lets the user pick one object from a list, either by clicking a button
 * labelled with its toString(), or by clicking Cancel to pick nothing. Callers pass the list with
 * setValues, may set a title with setDialogTitle, and then call setVisible(true). That override
 * clears the previous choice and rebuilds one button per value before the blocking show. A value
 * button stores its value and hides the dialog, and the caller then reads getSelectedValue, which
 * is null after Cancel or a frame close.
 */
package kz.obmerex.nursign.gui;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import kz.obmerex.nursign.gui.components.TButton;
import kz.obmerex.nursign.gui.util.GUIUtilities;

public class SelectContainerDialog extends JDialog {
	private ResourceBundle bundle;
	private Object selectedValue;
	private JPanel containersPanel;
	private List<? extends Object> valueList;

	public SelectContainerDialog(ResourceBundle resourceBundle) {
		this.bundle = resourceBundle;
		initComponents();
	}

	/**
	 * The argument is a bundle key, not the text that is displayed.
	 */
	public void setDialogTitle(String title) {
		this.setTitle(bundle.getString(title));
	}

  private void initComponents() {
    setAlwaysOnTop(true);
    setModal(true);
    setLocationRelativeTo(null);
    setFocusable(true);
    setResizable(false);
    setDefaultCloseOperation(HIDE_ON_CLOSE);
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
    setBackground(GUIUtilities.FORM_COLOR);
    mainPanel.add(createContainersPanel());
    mainPanel.setBackground(GUIUtilities.FORM_COLOR);
    this.getContentPane().add(mainPanel);
    pack();
  }

  /**
   * This must be called before the first setVisible(true), because refreshContainersPanel iterates
   * this list.
   */
  public void setValues(List<? extends Object> values) {
    valueList = values;
  }
  
  /**
   * Resetting before the rebuild ensures that Cancel or a window close reports null rather than
   * the pick from an earlier showing.
   */
  public void setVisible(boolean b) {
    if(b) {
      selectedValue = null;
      refreshContainersPanel();
    }
    super.setVisible(b);
  }
  
  private void refreshContainersPanel()	{
    // Removing the old buttons stops repeated showings from stacking up duplicate buttons.
    containersPanel.removeAll();
    for(Object value: valueList) {
      JButton button = new TButton(value.toString());
      button.addActionListener(e->{
        selectedValue = value;
        setVisible(false);
      });
      button.setFocusPainted(true);
      button.setMargin(new Insets(5, 3, 5, 3));
      button.setBorderPainted(true);
      containersPanel.add(button);
    }
    // Packing again resizes the dialog to the current number of value buttons.
    pack();
  }

  public Object getSelectedValue() {
    return selectedValue;
  }

  private JPanel createContainersPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.setBorder(new EmptyBorder(3, 3, 3, 3));
    panel.setBackground(GUIUtilities.FORM_COLOR);
    panel.add(createSelectContainerPanel());
    panel.add(Box.createRigidArea(new Dimension(0, 1)));
    JButton cancelButton = new TButton(bundle.getString("button.cancel"));
    cancelButton.setMargin(new Insets(5, 5, 5, 0));
    cancelButton.addActionListener(e->{
      selectedValue = null;
      setVisible(false);
    });
    panel.add(cancelButton);
    panel.add(Box.createRigidArea(new Dimension(0, 5)));
    return	panel;
  }

  private JPanel createSelectContainerPanel() {
    containersPanel = new JPanel();
    containersPanel.setBackground(GUIUtilities.FORM_COLOR);
    // Zero rows with one column makes the grid grow by one row per button; for example, three
    // values give a 3x1 grid with 3-pixel vertical gaps.
    containersPanel.setLayout(new GridLayout(0, 1, 5 , 3));
    return containersPanel;
  }
}
