package de.zalronix.mediatrix.extension.textobjects.viewer.dialog;

import javax.swing.tree.DefaultMutableTreeNode;

/** Tree node with a check mark. */
public class CheckNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;

	/** Selection mode: 0 = single node (the mode of these trees), 4 = dig in (with the descendants). */
	private final int selectionMode = 0;
	private boolean selected;

	public CheckNode(Object userObject) {
		super(userObject, true);
	}

	public int getSelectionMode() {
		return selectionMode;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
