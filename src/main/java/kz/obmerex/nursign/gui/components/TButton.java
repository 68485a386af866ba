/*
 * A JButton painted as a flat, opaque block in its background colour, with a gray line border that
 * appears only while the mouse is over it. The two borders are shared static instances, and a
 * mouse listener added in initComponents swaps between them. Every constructor calls
 * initComponents.
 */
package kz.obmerex.nursign.gui.components;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import kz.obmerex.nursign.gui.util.GUIUtilities;

@SuppressWarnings("serial")
public class TButton extends JButton {
	/**
	 * The 1-pixel line plus the 2/3 padding gives insets of 3 top and bottom and 4 left and right,
	 * the same as emptyBorder, so the text does not shift on hover.
	 */
	private static Border border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY, 1), BorderFactory.createEmptyBorder(2, 3, 2, 3));
	private static Border emptyBorder = new EmptyBorder(3, 4, 3, 4);

	/**
	 * Unlike the text constructor, this one keeps the default background instead of BUTTON_COLOR.
	 */
	public TButton() {
		super();
		this.initComponents();
	}

	public TButton(String text) {
		super(text);
		this.setBackground(GUIUtilities.BUTTON_COLOR);
		this.initComponents();
	}

	public TButton(String text, Color color) {
		super(text);
		this.setBackground(color);
		this.initComponents();
	}

	private void initComponents() {
		// With content-area filling turned off and the button opaque, the component paints its
		// background as a plain rectangle instead of the look-and-feel button face.
		this.setContentAreaFilled(false);
		this.setOpaque(true);
		this.setBorder(emptyBorder);
		this.setMargin(new Insets(2, 2, 2, 2));
		// Show the line border only while the mouse is over the button
		this.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				TButton.this.setBorder(border);
			}

			public void mouseExited(MouseEvent e) {
				TButton.this.setBorder(emptyBorder);
			}
		});
	}
}
