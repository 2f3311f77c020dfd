/*
 * Shows text categories as a single-selection Swing tree under a localized root node. When a node
 * is selected and the mouse clicks or enters the tree, it loads that node's text objects and hands
 * them to the dialog's right-hand side. initTree must run to fill the tree, and it rebuilds the
 * tree from persistence each time it is called. Categories, sub-categories and text objects tied
 * to a project are dropped unless canViewTextObject allows them. Data comes from the parent
 * panel's persistence when a parent is given, and from this tree's own ClientTOPersistence
 * otherwise.
 */
package de.zalronix.mediatrix.extension.textobjects.viewer;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextCategory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.client.connect.ClientTOPersistence;
import de.zalronix.mediatrix.extension.textobjects.viewer.dialog.TextObjectsDialog;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class CategoryTree extends JTree implements MouseListener {

  private final ResourceBundle bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/textobjects.viewer/dialog/Dialog", ERPSUtil.myClassLoader);

  SelfServicePanel parent;

  /**
   * The root holds a String rather than an ITextCategory, so selecting it takes the else branch in
   * setData and getData and loads with id -1.
   */
  DefaultMutableTreeNode top = new DefaultMutableTreeNode(bundle.getString("CategoryTree.MX1"));

  private final DefaultTreeModel treeModel = new DefaultTreeModel(top);

  private final TextObjectsDialog dialog;

  /**
   * Always used for permission checks, but for loading data only when parent is null.
   */
  ClientTOPersistence cp = new ClientTOPersistence();

  public CategoryTree(SelfServicePanel parent, TextObjectsDialog dialog) {
    this.parent = parent;
    this.dialog = dialog;
    this.setModel(treeModel);
    // Single selection means getSelectionPath names the one node whose objects are shown.
    this.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

  }

  public void initTree() {
    // Clearing first keeps repeated calls from stacking duplicate nodes.
    top.removeAllChildren();
    List<ITextCategory> categories;
    if (parent == null) {
      categories = cp.getAllCategories();
    } else {
      categories = (parent.getPersistence()).getAllCategories();
    }
    for (ITextCategory iTextCategory : categories) {
      // Project id 0 skips the check, while any other id (negative ones too) needs permission. A
      // hidden category also hides its whole subtree, because createOrdners is never reached for
      // it.
      if (iTextCategory.getProjectId() != 0 && !canViewTextObject(iTextCategory.getProjectId())) {
        continue;
      }
      createOrdners(top, iTextCategory);
    }
    // Nodes were added straight to the node objects, which sends no model events, so reload is
    // needed for the view to see them.
    treeModel.reload();
    this.repaint();
    this.validate();
    // Row 0 is the root, and expanding it shows the top-level categories.
    this.expandRow(0);
  }

  /**
   * Adds a node for kat under parentnode, then recurses depth-first into its visible children in
   * getChildren order.
   */
  private void createOrdners(DefaultMutableTreeNode parentnode, ITextCategory kat) {
    DefaultMutableTreeNode on = createDefaultMutableTreeNode(4, kat);
    parentnode.add(on);
    for (ITextCategory categorie : kat.getChildren()) {
      if (categorie.getProjectId() != 0 && !canViewTextObject(categorie.getProjectId())) {
        continue;
      }
      createOrdners(on, categorie);
    }
  }

  private DefaultMutableTreeNode createDefaultMutableTreeNode(int typ, ITextCategory kat) {
    return new DefaultMutableTreeNode(kat);
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    mouse_clicked(e);
  }

  /**
   * The event itself is ignored; the method acts only while a node is selected.
   */
  private void mouse_clicked(MouseEvent e) {
    TreePath sPath = getSelectionPath();
    if (sPath != null) {
      setData();
    }
  }

  private void setData() {
    TreePath sPath = getSelectionPath();
    if (sPath != null && sPath.getLastPathComponent() != null) {
      DefaultMutableTreeNode dtn = (DefaultMutableTreeNode) sPath.getLastPathComponent();
      Object obj = dtn.getUserObject();
      List<ITextObject> data;
      if (obj instanceof ITextCategory) {
        int id = ((ITextCategory) obj).getId();
        if (parent == null) {
          // A category id of 0 is sent as -1, the same as for the root node; for example, id 7
          // stays 7 and id 0 becomes -1.
          data = cp.getAllTextObjects(id == 0 ? -1 : id, "");
        } else {
          data = parent.getPersistence().getAllTextObjects(id == 0 ? -1 : id, "");
        }
      } else {
        if (parent == null) {
          data = cp.getAllTextObjects(-1, "");
        } else {
          data = parent.getPersistence().getAllTextObjects(-1, "");
        }
      }
      for (Iterator it = data.iterator(); it.hasNext(); ) {
        ITextObject t = (ITextObject) it.next();
        // Unlike categories, only positive project ids are checked here, so objects with 0 or a
        // negative id always pass.
        if (t.getProjectId() > 0 && !canViewTextObject(t.getProjectId())) {
          // Removing through the iterator needs a modifiable list from persistence, and the
          // filtered list itself is what gets passed on.
          it.remove();
        }
      }
      dialog.setRightComponent(data);


    }
  }

  /**
   * Does the same lookup and filtering as setData but returns the list instead of showing it. With
   * no selection it returns an immutable empty list.
   */
  public List<ITextObject> getData() {
    TreePath sPath = getSelectionPath();
    if (sPath != null && sPath.getLastPathComponent() != null) {
      DefaultMutableTreeNode dtn = (DefaultMutableTreeNode) sPath.getLastPathComponent();
      Object obj = dtn.getUserObject();
      List<ITextObject> data;
      if (obj instanceof ITextCategory) {
        int id = ((ITextCategory) obj).getId();
        if (parent == null) {
          data = cp.getAllTextObjects(id == 0 ? -1 : id, "");
        } else {
          data = parent.getPersistence().getAllTextObjects(id == 0 ? -1 : id, "");
        }
      } else {
        if (parent == null) {
          data = cp.getAllTextObjects(-1, "");
        } else {
          data = parent.getPersistence().getAllTextObjects(-1, "");
        }
      }
      for (Iterator it = data.iterator(); it.hasNext(); ) {
        ITextObject t = (ITextObject) it.next();
        if (t.getProjectId() > 0 && !canViewTextObject(t.getProjectId())) {
          it.remove();
        }
      }
      return data;
    }
    return Collections.emptyList();
  }

  @Override
  public void mouseEntered(MouseEvent e) {
    // Entering the tree while a node is selected reloads the right side just as a click does.
    mouse_clicked(e);
  }

  @Override
  public void mouseExited(MouseEvent e) {
  }

  @Override
  public void mousePressed(MouseEvent e) {
  }

  @Override
  public void mouseReleased(MouseEvent e) {
  }

  /**
   * Any one of three rights is enough: the view right for this project, the view right for project
   * 0, or administrator for project 0. The checks run left to right and stop at the first that
   * passes.
   */
  public boolean canViewTextObject(int projectId) {
    return cp.hasPermission("text_ansehen", true, projectId) || cp.hasPermission("text_ansehen", true, 0)
           || cp.hasPermission("administrator", true, 0);
  }
}
