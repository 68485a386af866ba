/*
 * A transparent panel that holds one or two TButtons for the bottom of a form, with click handlers
 * attached through the two add methods.
 */
package kz.obmerex.nursign.gui.components;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("serial")
public class BottomButtonPanel extends JPanel {
	private JButton firstButton;
	private JButton secondButton;
	
	/**
	 * The leading glue pushes both buttons to the right edge, with a 10-pixel gap between them.
	 */
	public BottomButtonPanel(String button1Text, String button2Text) {
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		this.setBorder(new EmptyBorder(10, 10, 10, 10));
		this.setOpaque(false);
		this.add(Box.createHorizontalGlue());
		
		firstButton = new TButton(button1Text);
		secondButton = new TButton(button2Text);
		this.add(firstButton);
		this.add(Box.createRigidArea(new Dimension(10,0)));
		this.add(secondButton);
	}

	/**
	 * This form keeps JPanel's default layout, border and opacity and leaves secondButton null, so
	 * only addFirstButtonActionListener applies to it.
	 */
	public BottomButtonPanel(String button1Text) {
		firstButton = new TButton(button1Text);
		this.add(firstButton);
	}

	public void addFirstButtonActionListener(ActionListener listener) {
		firstButton.addActionListener(listener);
	}

	public void addSecondButtonActionListener(ActionListener listener) {
		secondButton.addActionListener(listener);
	}	
	
}
