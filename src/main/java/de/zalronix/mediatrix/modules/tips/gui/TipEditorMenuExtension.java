/*
 * Supplies a menu entry that opens the tip editor, labelled from the Tips resource bundle and
 * shown only to an operator holding the tip_edit permission. A click does nothing while the main
 * menu is disabled, no operator is logged in, or the client is modal. Otherwise it clears the
 * client repository and fills the split screen with the stored empty left panel and a new
 * TipEditor. The permission-tree hooks do nothing.
 */
package de.zalronix.mediatrix.modules.tips.gui;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IMenuExtension;
import de.zalronix.mediatrix.client.dialog.Start;
import de.zalronix.mediatrix.client.dialog.util.split.SplitScreenLeerLinks;
import de.zalronix.mediatrix.client.util.Repository;
import de.zalronix.mediatrix.data.PermissionProfile;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JMenuItem;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class TipEditorMenuExtension implements IMenuExtension, ActionListener {
	/**
	 * Permission name isVisible checks; passed as a one-element array, so "any" means holding
	 * exactly this permission.
	 */
	public static final String TIP_EDIT="tip_edit";

    ResourceBundle bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/tips/Tips", ERPSUtil.myClassLoader);
    /**
     * One item per extension, returned by every getMenuItem call.
     */
    private final JMenuItem menuItem = new JMenuItem();

    @Override
    public String getName() {
        return bundle.getString("Tips.TX9");
    }

    @Override
    public boolean isVisible() {
        return API.getClientAPI().getConnectionAPI().getCurrentOperator().hasAnyPermission(new String[]{TIP_EDIT});
    }

    @Override
    public JMenuItem getMenuItem(){
        // The bundle is fetched again on each call before the label is read.
        bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/tips/Tips", ERPSUtil.myClassLoader);

        menuItem.setName(bundle.getString("Tips.TX9")); // NOI18N
        menuItem.setText(bundle.getString("Tips.TX9")); // NOI18N

        // Routes clicks on the item to actionPerformed below.
        menuItem.addActionListener(this);

        return menuItem;
    }

    @Override
    public void initPermissionsNode(DefaultMutableTreeNode nodePermissionProfile, PermissionProfile profile) {
    }

    @Override
    public void changePermission(TreePath path, String permissionName) {

    }


    @Override
    public void actionPerformed(ActionEvent e) {
        if(Start.getInstance().getMainMenu().isMenuDisabled() || API.getClientAPI().getConnectionAPI().getCurrentOperator() == null)
            return;
        
        if (!Start.getInstance().getModal()) {
            Start.getInstance().clearRepository();
            (Start.getInstance().getSplitScreen()).setLeftComponent(
                    (SplitScreenLeerLinks) Repository.getObject("SplitScreenLeerLinks"));
            Start.getInstance().getSplitScreen().setRightComponent(
                    new TipEditor());
         }
    }
}
