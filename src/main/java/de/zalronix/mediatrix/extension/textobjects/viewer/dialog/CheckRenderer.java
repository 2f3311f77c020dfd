/*
 * Renders each JTree row as a panel with a check box on the left and the node text beside it. One
 * panel is reused for every row, so each call sets check state, visibility, text and colours anew
 * and returns the panel itself.
 */
package de.zalronix.mediatrix.extension.textobjects.viewer.dialog;

import de.zalronix.mediatrix.api.interfaces.textobjects.ITextCategory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

/** Draws a CheckNode as a check box and its label; a category shows its priority after the name. */
public class CheckRenderer extends JPanel implements TreeCellRenderer {

	private static final long serialVersionUID = 1L;

	private final JCheckBox check = new JCheckBox();
	private final JLabel label = new JLabel();

	public CheckRenderer() {
		super(new BorderLayout(2, 0));
		// Non-opaque children let the panel's background, set per row, show through.
		check.setOpaque(false);
		label.setOpaque(false);
		add(check, BorderLayout.WEST);
		add(label, BorderLayout.CENTER);
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		String text = tree.convertValueToText(value, isSelected, expanded, leaf, row, hasFocus);
		boolean checked = false;
		// For values that are not CheckNodes, the first row is taken as the root.
		boolean root = row == 0;
		if (value instanceof CheckNode) {
			CheckNode node = (CheckNode) value;
			checked = node.isSelected();
			root = node.isRoot();
			Object uo = node.getUserObject();
			if (uo instanceof ITextCategory) {
				ITextCategory cat = (ITextCategory) uo;
				// A category shows its short description and, if its priority is nonzero, the
				// priority in brackets: priority 3 gives "Name (3)", while priority 0 gives just
				// "Name".
				text = cat.getShortDescription() + (cat.getPriority() != 0 ? " (" + cat.getPriority() + ")" : "");
			}
		}
		check.setSelected(checked);
		// The root row shows no check box.
		check.setVisible(!root);
		check.setEnabled(tree.isEnabled());
		label.setText(text);
		label.setEnabled(tree.isEnabled());
		label.setForeground(isSelected ? UIManager.getColor("Tree.selectionForeground") : Color.black);
		setBackground(isSelected ? UIManager.getColor("Tree.selectionBackground") : Color.white);
		setOpaque(true);
		return this;
	}
}
