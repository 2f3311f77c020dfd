package de.zalronix.mediatrix.api.interfaces;

import de.zalronix.mediatrix.data.PermissionProfile;

import javax.swing.JMenuItem;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/** A menu entry that a client extension adds to the main menu, with the permissions it needs. */
public interface IMenuExtension {

    String getName();

    boolean isVisible();

    JMenuItem getMenuItem();

    /** Adds the extension's permissions below the given node of a permission profile tree. */
    void initPermissionsNode(DefaultMutableTreeNode node, PermissionProfile profile);

    void changePermission(TreePath path, String permissionName);
}
