/*
 * Shows the text categories as a tree and loads the text objects of the clicked category into the
 * owning panel's table. initTree builds one node per visible category, and reload refreshes the
 * per-node counts and the root label. Tree nodes hold a CheckNode as their user object, and each
 * CheckNode holds the category. Right-click or the context-menu key opens a popup with add, edit
 * and delete actions. Each action changes the tree model and the persistence layer, then asks the
 * parent panel to refresh the category tree.
 */
package de.zalronix.mediatrix.extension.textobjects.viewer;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextCategory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.client.dialog.Start;
import de.zalronix.mediatrix.client.util.Misc;
import de.zalronix.mediatrix.extension.textobjects.TextObjectTableModel;
import de.zalronix.mediatrix.extension.textobjects.viewer.dialog.TOPanel;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Registered on the tree itself as its mouse, selection and hierarchy listener, and also usable as
 * a table-model listener that repaints on table changes.
 */
public class CategoryTreePanel extends JPanel 
								implements TableModelListener, TreeSelectionListener, HierarchyListener , MouseListener, ActionListener {
	private static final long			serialVersionUID	= -2896576719493791311L;
	private final ResourceBundle	bundle						= MediatrixClientBundle.getBundle(
																												"de/zalronix/mediatrix/modules/textobjects/viewer/Viewer",
																												ERPSUtil.myClassLoader);

	private final JScrollPane			jScrollPane1			= new JScrollPane();

	private final BorderLayout		borderLayout1			= new BorderLayout();

	private final JTree						jTree1						= new JTree();
	/**
	 * Root node; its user object is a plain String label, not a CheckNode, which is how the code
	 * tells the root apart from category nodes.
	 */
	private final DefaultMutableTreeNode	top	= new DefaultMutableTreeNode(
																												bundle.getString("CategoryTreePanel.MX3"));

	private DefaultTreeModel					treeModel					= new DefaultTreeModel(top);
	private final boolean					topSelected				= true;
	private SelfServicePanel parent = null;

	private final DefaultMutableTreeNode						selectedNode								= null;

	/**
	 * Must be given the owning SelfServicePanel before jbInit runs, because the tree and node
	 * counts query it for data, permissions and persistence.
	 */
	public CategoryTreePanel(SelfServicePanel parent) {
		super();
		setMinimumSize(new Dimension(100, 200));
		this.parent = parent;
		jbInit();
		// A row height of 0 lets JTree size every row from its renderer, so the multi-part HTML
		// labels are not clipped to a fixed height.
		this.jTree1.setRowHeight(0);
		// Row 0 is the root, so the panel starts with the whole collection selected.
		jTree1.setSelectionRow(0);
	}

	private void jbInit() {
		jTree1.setModel(treeModel);
		DefaultTreeCellRenderer renderer = new SingleModusTreeRenderer();
		jTree1.setCellRenderer(renderer);
		jTree1.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		jTree1.addTreeSelectionListener(this);
		// Client property read by the Metal look and feel to draw angled connector lines between
		// nodes.
		jTree1.putClientProperty("JTree.lineStyle", "Angled");
		jTree1.addHierarchyListener(this);
		jScrollPane1.getViewport().setBackground(Color.white);
		jTree1.addMouseListener(this);
		jTree1.addKeyListener(new KeyAction());
		
		jScrollPane1.getViewport().add(jTree1);
		this.setLayout(borderLayout1);
		this.add(jScrollPane1, BorderLayout.CENTER);
	}
	/**
	 * Only acts when a node is selected and the tree is enabled or editing, so clicks on a
	 * disabled tree change nothing.
	 */
	private void mouse_clicked(MouseEvent e) {
		TreePath sPath = jTree1.getSelectionPath();

		if ((sPath != null) && (jTree1.isEditing() || jTree1.isEnabled())) {

			TextObjectTableModel tom = (TextObjectTableModel) parent.getTextObjectTable().getModel();
			List<ITextObject> data = getData();
			// The search panel sees the new list before the table model gets it, then the model is
			// told to redraw all rows, and reload(true) refreshes the count shown on the clicked
			// node.
			parent.getSearchPanel().checkSelection(data);
			tom.setData(data);
			tom.fireChangedAll();
			reload(true);

		}
	}
	/**
	 * Opens the same popup as a right-click when the key release is recognised as a context-menu
	 * key; no mouse location is available, so the popup targets the current selection.
	 */
	private class KeyAction extends KeyAdapter {
		public void keyReleased(KeyEvent e) {
			if (Misc.isContextMenu(e)) {
				createPopUps(e);
			}
		}
	}
	/**
	 * For a selected category node, its id is passed to the loader, and id 0 is mapped to -1 just
	 * like the root or any other non-category node. With nothing selected, the table's current
	 * rows are returned, or an empty Vector when the table has none.
	 */
	public List<ITextObject> getData() {
		TreePath sPath = jTree1.getSelectionPath();
		if ((sPath != null) && (sPath.getLastPathComponent() != null)) {
			DefaultMutableTreeNode dtn = (DefaultMutableTreeNode) sPath.getLastPathComponent();
			Object obj = dtn.getUserObject();
			List<ITextObject> data = null;
			if (obj instanceof CheckNode) {
				int id = ((CheckNode) obj).getCategory().getId();
				data = parent.getPersistence().getAllTextObjects(id == 0 ? -1 : id, "");
			}
			else {
				data = parent.getPersistence().getAllTextObjects(-1, "");
				
			}
			// Filter IS-Texte 
			HashMap<Integer,ITextObject> isTexte = new HashMap<Integer,ITextObject>();
			// The map returned by loadISTexte replaces the freshly built empty map and is keyed by
			// text object id.
			isTexte = parent.loadISTexte();
			
			// Kategorie ist egal, aber Projektzuordnung wird beachtet:
			Iterator<ITextObject> i = data.iterator();
			// Drops every loaded text whose id is in the IS map, so it is not listed twice. Also
			// drops texts tied to a project (id > 0) that the user may not view; texts with
			// project id 0 or below always stay.
			while (i.hasNext()) {
            	ITextObject iTextObject = i.next();
				if (isTexte.containsKey(iTextObject.getId()))
					i.remove();
				else
					if (iTextObject.getProjectId() > 0 && ! parent.canViewTextObject(iTextObject.getProjectId()))
						i.remove();
            }
			// Adds all IS texts back whatever category is selected, then sorts the whole list by
			// id ascending; for example ids 12, 3, 7 come out as 3, 7, 12.
			data.addAll(isTexte.values());
			// Sortieren:
			Collections.sort(data, new Comparator() {
				// Non-ITextObject pairs compare as equal, so they keep their relative order in the
				// stable sort.
				public int compare(Object o1, Object o2) {
					int res = 0;
					if (o1 instanceof ITextObject && o2 instanceof ITextObject)
						res = Integer.valueOf(((ITextObject) o1).getId()).compareTo(Integer.valueOf(((ITextObject) o2).getId()));
					return res;
				}

			});
			return data;
		}
		else {
			if (parent.getTextObjectTable().getData() != null)
				return parent.getTextObjectTable().getData();
			else
				return new Vector<ITextObject>();
		}
	}

	public DefaultMutableTreeNode getRoot() {
		return top;
	}

	public void enableElements() {
		jTree1.setEnabled(true);
	}

	public void disableElements() {
		jTree1.setEnabled(false);
	}

	/**
	 * Installs a fresh model around the same root, adds the visible categories under it, expands
	 * the root row and then runs a full count reload.
	 */
	public void initTree() {

		treeModel = new DefaultTreeModel(top);
		jTree1.setModel(treeModel);
		
		// The label word depends on the total: more than one text selects MX11, while 0 or 1
		// selects MX10.
		int anzahlTexte = parent.getNumberTextObjects(-1);
		String text = "";
		if (anzahlTexte > 1)
			text = bundle.getString("CategoryTreePanel.MX11");
		else
			text = bundle.getString("CategoryTreePanel.MX10");

		List<ITextCategory> tpo = parent.getPersistence().getAllCategories();
		
		// Filters a copy, so the list returned by persistence is not shrunk by the removals below.
		List<ITextCategory> ttpo = new ArrayList(tpo);

		top.setUserObject(bundle.getString("CategoryTreePanel.MX3") + "(" + anzahlTexte + " " + text + ")");
		Iterator iterator = ttpo.iterator();
			while (iterator.hasNext()) {
				ITextCategory cat =  (ITextCategory) iterator.next();
				// Categories with project id 0 are always shown; any other project id needs the
				// parent's view permission.
				if (cat.getProjectId() !=0 && !parent.canViewTextObject(cat.getProjectId())){
					iterator.remove();
				}
			}	
		for (ITextCategory iTextCategory : ttpo) {
			createOrdners(top, iTextCategory);
		}
		jTree1.expandRow(0);

		reload(false);
	}

	/**
	 * With clicked true, only the selected node, or the root when nothing is selected, gets a
	 * fresh search count and a nodeChanged notice. Otherwise reloadNods walks the rows and
	 * refreshes every count. Either way, the dialog panel's category tree is rebuilt and the view
	 * repainted.
	 */
	public void reload(boolean clicked) {
		int anzahlTexte = parent.getNumberTextObjects(-1);
		String text = "";
		if (anzahlTexte > 1)
			text = bundle.getString("CategoryTreePanel.MX11");
		else
			text = bundle.getString("CategoryTreePanel.MX10");
		top.setUserObject(bundle.getString("CategoryTreePanel.MX3") + "(" + anzahlTexte + " " + text + ")");
		DefaultMutableTreeNode selectionNode = null;
		if (clicked) {
			TreePath selectionPath = jTree1.getSelectionPath();
			if (selectionPath == null) {
				selectionNode = (DefaultMutableTreeNode) jTree1.getModel().getRoot();
			}
			else {
				selectionNode = (DefaultMutableTreeNode) selectionPath
						.getLastPathComponent();
			}
			Object userObject = selectionNode.getUserObject();
			if (userObject instanceof CheckNode) {
				((CheckNode) userObject).reloadNumbersearch();
				// Setting the same user object again and then calling nodeChanged makes the tree
				// re-measure and repaint the row with the new count.
				selectionNode.setUserObject(userObject);
			}
			 ((DefaultTreeModel)jTree1.getModel()).nodeChanged(selectionNode);
		}
		else {
		    reloadNods(selectionNode);
		     ((DefaultTreeModel)jTree1.getModel()).nodeChanged(selectionNode);
		}
		
		final TOPanel toPanel = parent.getTOPanel();
		if ((toPanel != null) && (toPanel.getCategoryPanel() != null)) {
			toPanel.getCategoryPanel().initTree();
		}
		updateView();
	}

	/**
	 * Called with null, it visits rows 0 to child-count of the root (for example 4 rows for a root
	 * with 3 children), selecting each row as it goes. It then recurses into every non-leaf,
	 * non-root node it reaches. A recursive call walks that node's children by index, and it still
	 * moves the tree selection on each step.
	 */
	private void reloadNods(DefaultMutableTreeNode selectionNode) {
		int childmax = 0;
		DefaultMutableTreeNode selectedNode = selectionNode;
		DefaultTreeModel model = (DefaultTreeModel)jTree1.getModel();
		model.setRoot(top);
		jTree1.setModel(model);
		if (selectionNode == null){
			// The +1 covers the root row itself, since row 0 is the root and its children start at
			// row 1.
			childmax = treeModel.getChildCount(jTree1.getModel().getRoot()); 
			childmax = childmax + 1;}
		else
			childmax = treeModel.getChildCount(selectedNode); 
		
		for (int i = 0; i < childmax; i++) {
			jTree1.setSelectionRow(i);
			TreePath selectionPath = jTree1.getSelectionPath();
			if (selectionPath == null) {
				selectedNode = (DefaultMutableTreeNode) jTree1.getModel().getRoot();
				
			}
			else 
				if (selectionNode == null){
					selectedNode = (DefaultMutableTreeNode) selectionPath
						.getLastPathComponent();}
				else
				 selectedNode = (DefaultMutableTreeNode) selectionNode.getChildAt(i);
			Object userObject = selectedNode.getUserObject();
			if (userObject instanceof CheckNode) {
				((CheckNode) userObject).reloadNumbersearch();

			}
			

			// Only the top-level call compares against the root; skipping the root prevents
			// endless recursion back into the whole tree.
			if (!selectedNode.isLeaf())
			{
				if (selectedNode != jTree1.getModel().getRoot())
					reloadNods(selectedNode);
			}
		}
		((DefaultTreeModel)jTree1.getModel()).nodeChanged(selectedNode);
		// Only the outermost call puts the selection back on the root, after the selection was
		// moved row by row during the walk.
		if (selectionNode == null)
			jTree1.setSelectionRow(0);
		
	}

	/**
	 * Adds a node for the category and then, depth first, nodes for its children. Children bound
	 * to a project the user may not view are skipped together with their whole subtree.
	 */
	private void createOrdners(DefaultMutableTreeNode parentnode, ITextCategory kat) {
		DefaultMutableTreeNode on = createDefaultMutableTreeNode(4,
				kat);
		parentnode.add(on);
		Iterator<ITextCategory> iterator = kat.getChildren().iterator();
		while (iterator.hasNext()) {
			ITextCategory category = iterator.next();
			if (category.getProjectId() != 0 && ! parent.canViewTextObject(category.getProjectId())){
			} else {
				createOrdners(on, category);
			}
		}
		
	}

	public void tableChanged(TableModelEvent tme) {
		updateView();
	}

	/**
	 * Repaints and revalidates the tree without changing the model, used after counts or table
	 * data change.
	 */
	public void updateView() {
		jTree1.repaint();
		jTree1.validate();
	}

	public boolean isTopSelected() {
		return topSelected;
	}

	public boolean isSelectedNodeNull() {
		return selectedNode == null;
	}

	public void deselect() {
		jTree1.setSelectionRow(-1);
	}

	public void valueChanged(TreeSelectionEvent tse) {
	}

	public void hierarchyChanged(HierarchyEvent e) {
	}

	void jTree1_mousePressed(MouseEvent e) {
	}

	/**
	 * Expands before selecting, so a selected path always has its children visible; a null path is
	 * ignored.
	 */
	public void setSelectionPath(TreePath path) {
		if (path == null) {
			return;
		}
		if (!jTree1.isExpanded(path)) {
			jTree1.expandPath(path);
		}
		if (!jTree1.isPathSelected(path)) {
			jTree1.setSelectionPath(path);
		}
	}

	public void clearSelectedNode() {
	}

	/**
	 * Row 0 is the root, so this selects the all-categories view.
	 */
	public void setSelectedTop() {
		jTree1.setSelectionRow(0);
		clearSelectedNode();
	}

	/**
	 * The typ argument is not used when the node is built. Every category gets priority 0 as a
	 * side effect of being added to the tree, and is wrapped in a CheckNode.
	 */
	private DefaultMutableTreeNode createDefaultMutableTreeNode(int typ,ITextCategory kat) {

		kat.setPriority(0);

		// FIXME mit typ zum Rendern arbeiten
		return new DefaultMutableTreeNode(new CheckNode(kat));
	}

	/**
	 * Draws a category row as HTML with the bold short description, the italic web title when the
	 * category is published and the title differs, and the text count in small type. The root row
	 * keeps its plain label.
	 */
	private class SingleModusTreeRenderer extends DefaultTreeCellRenderer {
		private static final long	serialVersionUID	= 1496523225732781137L;

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
				boolean expanded, boolean leaf, int row, boolean hasFocus) {
			String stringValue = tree.convertValueToText(value, sel, expanded, leaf, row,
					hasFocus);
			this.hasFocus = hasFocus;
			setText(stringValue);

			JLabel renderCompo = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded,
					leaf, row, hasFocus);

			// Tree nodes here are DefaultMutableTreeNode wrappers, and the cast assumes no other
			// node type reaches the renderer.
			if (((DefaultMutableTreeNode) value).getUserObject() instanceof CheckNode) {
				CheckNode cn = (CheckNode) ((DefaultMutableTreeNode) value).getUserObject();

				ITextCategory cat = cn.getCategory();
				
				renderCompo.setText("<html><body margin=0 padding=0 style='font-family:Arial;'><b>"
						+ cat.getShortDescription() + "</b> "
						+(!cat.getWebTitle().equals(cat.getShortDescription()) && cat.isPublished() ?
						"<i>" + cat.getWebTitle() + "</i>" : "")
						+ "<small>("
						+ cn.number + " Texte" + ")</small></body></html>"); // TODO Bundle
			}
			else
				renderCompo.setText(stringValue);
			
			// typ is fixed at 4, so every row not matched by the branch below gets the DIRECTORY
			// icon, leaf or not.
			int typ = 4;
			if (sel) {
				// Selected rows get a fixed red text colour from the hex constant instead of the
				// look-and-feel selection colour.
				this.setForeground(Color.decode("#EF4341"));
			}
			else {
				this.setForeground(getTextNonSelectionColor());
			}
			if (value == selectedNode)
			{
				if (leaf)
					this.setIcon(LayoutFactory.getLayout().getIcon("DIRECTORY_SUBPROJECT"));
				else
					this.setIcon(LayoutFactory.getLayout().getIcon("DIRECTORY_PROJECT"));
			}
			else {
				if (leaf) {
					switch (typ) {
						case 4:
							this.setIcon(LayoutFactory.getLayout().getIcon("DIRECTORY"));
							this.setLeafIcon(LayoutFactory.getLayout().getIcon("DIRECTORY"));
							break;
						default:
							break;
					}
				}
				else {
					switch (typ) {
						case 4:
							this.setIcon(LayoutFactory.getLayout().getIcon("DIRECTORY"));
							break;
						default:
							break;
					}
				}
			}

			// Mirrors the tree's enabled state, so rows look greyed out after disableElements.
			this.setEnabled(tree.isEnabled());

			this.setComponentOrientation(tree.getComponentOrientation());

			this.selected = sel;

			return this;
		}

	}

	public void mouseClicked(MouseEvent e) {
		mouse_clicked(e);
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	// Only a right-button release opens the popup; the left-button click path is handled in
	// mouseClicked.
	if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) > 0){
		createPopUps(e);
	}

	}

	public void actionPerformed(ActionEvent e) {
	}

	/**
	 * Targets the node under the mouse, else the current selection, else the root. Each menu entry
	 * is added only if the parent grants the matching permission for the category's project. The
	 * root counts as project 0 for the permission checks, and new categories created from the root
	 * get project -1.
	 */
	private void createPopUps(InputEvent e) {
		final JPopupMenu popup = new JPopupMenu();
		
		boolean root = false;
		TreePath path = null;
		if (e instanceof MouseEvent)
		    path =  jTree1.getPathForLocation(((MouseEvent)e).getX(), ((MouseEvent)e).getY());
		
		TreePath selectionPath = jTree1.getSelectionPath();
		DefaultMutableTreeNode selectionNode;
		if (path == null)
			path = selectionPath;

		if (path == null) {
			selectionNode = (DefaultMutableTreeNode) jTree1.getModel().getRoot();
		}

		else {
			selectionNode = (DefaultMutableTreeNode) path
					.getLastPathComponent();
			
			}
		if (selectionNode == null)
			return;
		Object uo = selectionNode.getUserObject();
		ITextCategory cat = null;
		// The root carries a String, so it fails both tests and sets root; any other node is cast
		// to CheckNode.
		if (uo instanceof CheckNode || ! selectionNode.isRoot())
			cat = ((CheckNode) selectionNode.getUserObject()).getCategory();
		else
			root = true;
		
		// Right-clicking an unselected node first selects it, because the edit and delete actions
		// work on the tree selection, not on the clicked path.
		if (path != null)
			setSelectionPath(path);
		int cat_projectid = cat!=null ?cat.getProjectId() : 0;
		int cnt = 0;
		if (parent.canCreateCategory(cat_projectid)) {
			final JMenuItem addItem = new JMenuItem(getAddAction(root ? -1 : cat_projectid));
			addItem.setText(bundle.getString("CategoryTreePanel.MX1"));
			popup.add(addItem);
			cnt++;
		}
		
		if (parent.canEditCategory(cat_projectid)) {
			final JMenuItem addItem = new JMenuItem(getEditAction(e));
			addItem.setText(bundle.getString("CategoryTreePanel.MX2"));
			// Editing and deleting are shown but disabled on the root.
			if (selectionNode.equals(top))
				addItem.setEnabled(false);
			popup.add(addItem);
			cnt++;
		}
		
		if (parent.canDeleteCategory(cat_projectid)) {
			final JMenuItem deleteItem = new JMenuItem(getDeleteAction());
			deleteItem.setText(bundle.getString("SelfService.DELETE"));
			if (selectionNode.equals(top))
				deleteItem.setEnabled(false);
			popup.add(deleteItem);
			cnt++;
		}
		
		// The popup is only shown if at least one permitted entry exists and the tree is usable.
		if (cnt > 0 && (jTree1.isEditing() || jTree1.isEnabled())) {
			Misc.showPopup(popup, e.getComponent(), e);
		}
	}

	public Action getDeleteAction() {
		return new DeleteAction();
	}

	private class DeleteAction extends AbstractAction {

		public DeleteAction() {
			putValue(Action.NAME, ( bundle.getString("SelfService.DELETE")));
		}

		/**
		 * The parent rebuilds the category tree after the node is removed, even when the user
		 * cancelled a confirmation.
		 */
		public void actionPerformed(ActionEvent e) {
			deleteNode();
			parent.refreshCategoryTree();
		}
	}

	/**
	 * Asks twice when the node has children: once for the delete and once more for the subtree.
	 * OK_OPTION and YES_OPTION share the value 0, so a Yes answer passes both checks. The root is
	 * never deleted.
	 */
	private  void deleteNode() {
		int confirm = JOptionPane.showConfirmDialog(this, bundle
				.getString("CategoryTreePanel.MX8"), bundle
				.getString("SelfService.DELETE"), JOptionPane.YES_NO_OPTION);
		if (confirm == JOptionPane.OK_OPTION) {
			TreePath selectionPath = jTree1.getSelectionPath();
			DefaultMutableTreeNode selectionNode;

			if (selectionPath == null) {
				selectionNode = (DefaultMutableTreeNode) jTree1.getModel().getRoot();
			}

			else {
				selectionNode = (DefaultMutableTreeNode) selectionPath
						.getLastPathComponent();
				
				}
			if (selectionNode == null)
				return;
			if (selectionNode.isRoot())
				return;

			
			if (!selectionNode.isLeaf() && selectionNode.getChildCount() > 0) {
				confirm = JOptionPane.showConfirmDialog(this, bundle
						.getString("CategoryTreePanel.MX4"), bundle
						.getString("SelfService.DELETE"), JOptionPane.YES_NO_OPTION);
				if (confirm != JOptionPane.OK_OPTION)
					return;
			}

			// The categories are removed from persistence before the node leaves the model, and
			// the whole subtree goes with it.
			deleteCategory(((CheckNode)selectionNode.getUserObject()).getCategory());
			((DefaultTreeModel) jTree1.getModel()).removeNodeFromParent(selectionNode);
		}
	}

	/**
	 * Deletes children before their parent, recursively, so a category is only removed after all
	 * its descendants. It works on a copy of the child list, so the loop does not depend on the
	 * category's own list while deletions run.
	 */
	private void deleteCategory(ITextCategory kat) {
		List<ITextCategory> children = new ArrayList<ITextCategory>(kat.getChildren());
		for (ITextCategory category : children) {
			deleteCategory(category);
		}
		parent.getPersistence().deleteCategory(kat);
	}

	/**
	 * Pushes a category's project id down to every descendant, then stores each category. A
	 * level's children are stored before that level itself is. An exception is logged and stops
	 * only the level it was raised in.
	 */
	private void propagateProjectChange(ITextCategory kat) {
		try {
		for (ITextCategory category : kat.getChildren()) {
			category.setProjectId(kat.getProjectId());
			propagateProjectChange(category);
		}
		parent.getPersistence().storeCategory(kat);
		} catch (Exception e) {
			Log.exception(e);
		}
	}

	public Action getEditAction(InputEvent e) {
		return new EditAction(e);
	}

	/**
	 * Keeps the input event from the popup, so editNode still knows the triggering event when the
	 * menu item fires later.
	 */
	private class EditAction extends AbstractAction {
		InputEvent e;

		public EditAction(InputEvent event) {
			this.e = event;
			putValue(Action.NAME, bundle.getString("CategoryTreePanel.MX9"));
		}

		public void actionPerformed(ActionEvent e) {
			editNode(this.e);
			parent.refreshCategoryTree();
		}
	}

	public TreePath getCurrentPath() {
		return jTree1.getSelectionPath();
	}

	/**
	 * Returns null for no selection or for the root, unlike getCategoryID, which falls back to 0.
	 */
	public ITextCategory getCurrentCategory() {
		TreePath sPath = jTree1.getSelectionPath();
		if ((sPath != null) && (sPath.getLastPathComponent() != null)) {
			DefaultMutableTreeNode dtn = (DefaultMutableTreeNode) sPath.getLastPathComponent();
			Object obj = dtn.getUserObject();
			if (obj instanceof CheckNode) {
				return ((CheckNode)obj).getCategory();
			}
		}		
		return null;
	}
	/**
	 * Without a selection the root is used, and since the root has no category the result is 0.
	 */
	public int getCategoryID() {
		DefaultMutableTreeNode selectionNode;
		TreePath selectionPath = jTree1.getSelectionPath();
		if (selectionPath == null) {
			selectionNode = (DefaultMutableTreeNode) jTree1.getModel().getRoot();
		}

		else {
			selectionNode = (DefaultMutableTreeNode) selectionPath
					.getLastPathComponent();
			
			}

    Object userObject = selectionNode.getUserObject();
    if (userObject instanceof CheckNode) {
        return ((CheckNode) userObject).getCategory().getId();
    }
		return 0;
	}
	private void editNode(InputEvent e) {

		DefaultMutableTreeNode selectionNode;
		TreePath selectionPath = jTree1.getSelectionPath();
		if (selectionPath == null) {
			selectionNode = (DefaultMutableTreeNode) jTree1.getModel().getRoot();
		}

		else {
			selectionNode = (DefaultMutableTreeNode) selectionPath
					.getLastPathComponent();
			
			}

		Object userObject = selectionNode.getUserObject();

		// Category nodes are edited in a modal CategoryDialog. Only an OK result pushes the
		// possibly changed project id to the subtree and stores it.
		if (userObject instanceof CheckNode) {
			ITextCategory cat = ((CheckNode)userObject).getCategory();
			CategoryDialog cd = new CategoryDialog(Start.getInstance(), true, parent);
			cd.setCategory(cat, parent.getPersistence().getAllProjects());
			cd.setVisible(true);

			if (cd.getReturnStatus() == CategoryDialog.RET_OK) {
				propagateProjectChange(cat);
			}
			return;
		}

		// Nodes without a category fall through to a plain name prompt with an empty initial
		// value.
		JOptionPane pane = new JOptionPane(bundle.getString("CategoryTreePanel.MX5"), JOptionPane.PLAIN_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION, null, null);
		pane.setWantsInput(true);
		if (userObject instanceof CheckNode) {
			pane.setInitialSelectionValue(((CheckNode)userObject).getCategory().getShortDescription());
			pane.setInputValue(((CheckNode)userObject).getCategory().getShortDescription());
		}
		else {
			pane.setInitialSelectionValue("");
			pane.setInputValue("");
		}
		JDialog dialog = pane.createDialog(jTree1, bundle.getString("CategoryTreePanel.MX2"));
		dialog.show();
		// The answer is trimmed, and a blank name ends the edit without changes.
		final String value = ((String) pane.getInputValue()).trim();
		if (value == null || value.equals(""))
			return;

		// Name schon vorhanden

		Enumeration en = selectionNode.getParent().children();
		// Rejects a name that any sibling (the node itself included) already uses, comparing short
		// descriptions exactly, so "News" and "news" count as different.
		while (en.hasMoreElements()) {
			DefaultMutableTreeNode d_node = (DefaultMutableTreeNode) en.nextElement();
			ITextCategory cat = ((CheckNode)d_node.getUserObject()).getCategory();

			if (cat.getShortDescription().equals(value)) {
				JOptionPane.showMessageDialog(this, bundle.getString("CategoryTreePanel.MX6"));
				return;
			}

		}

			if (userObject instanceof CheckNode) {
		((CheckNode)userObject).getCategory().setShortDescription(value);
		parent.getPersistence().storeCategory(((CheckNode)userObject).getCategory());
		  ((DefaultTreeModel)jTree1.getModel()).nodeChanged(selectionNode);
			}

	}

	public Action getAddAction(int p) {

		return new AddAction(p);

	}

	private class AddAction extends AbstractAction {

		int	pid	= -1;

		public AddAction(int pid) {
			this.pid = pid;

			putValue(Action.NAME, bundle.getString("CategoryTreePanel.MX1"));
		}

		public void actionPerformed(ActionEvent e) {
			addNode(pid);
			parent.refreshCategoryTree();
		}
	}

	/**
	 * Creates a child of the selected node, or of the root when nothing is selected. Only category
	 * nodes set the parent id; under the root it stays as getNewCategory left it. The project id
	 * comes from the popup.
	 */
	private void addNode(int pid) {
		DefaultMutableTreeNode selectionNode;
		TreePath selectionPath = jTree1.getSelectionPath();
		if (selectionPath == null) {
			selectionNode = (DefaultMutableTreeNode) jTree1.getModel().getRoot();
		}

		else {
			selectionNode = (DefaultMutableTreeNode) selectionPath
					.getLastPathComponent();
			
			}

		final Object userObject = selectionNode.getUserObject();
		ITextCategory catn = parent.getPersistence().getNewCategory();

		if (userObject instanceof CheckNode) {
			catn.setParentId(((CheckNode)userObject).getCategory().getId());
		}

		catn.setShortDescription("");
		catn.setProjectId(pid);
		final TreeNode nodeParent = selectionNode.getParent();
		// The selected node has no parent only when it is the root, which picks MX7 for the dialog
		// title instead of MX12.
		final String titleKey = nodeParent == null ? "CategoryTreePanel.MX7" : "CategoryTreePanel.MX12";
		final CategoryDialog cd = new CategoryDialog(Start.getInstance(), true,
				bundle.getString(titleKey), parent);
		cd.setCategory(catn, parent.getPersistence().getAllProjects());
		cd.setVisible(true);
		if (cd.getReturnStatus() != CategoryDialog.RET_OK) {
			return;
		}

		// A name already used by a direct child of the target node is rejected after the dialog
		// closes, and nothing is stored.
		Enumeration en = selectionNode.children();

		while (en.hasMoreElements()) {
			DefaultMutableTreeNode d_node = (DefaultMutableTreeNode) en.nextElement();
			ITextCategory cat = ((CheckNode)d_node.getUserObject()).getCategory();

			if (cat.getShortDescription().equals(catn.getShortDescription())) {
				JOptionPane.showMessageDialog(this, bundle.getString("CategoryTreePanel.MX6"));
				return;
			}
		}

		DefaultMutableTreeNode childNode = null;
		if (catn != null)
			childNode = new DefaultMutableTreeNode(new CheckNode(catn));

		// The node is appended as the last child and scrolled into view before the category is
		// stored.
		if (childNode != null) {
			((DefaultTreeModel) jTree1.getModel()).insertNodeInto(childNode, selectionNode,
					selectionNode.getChildCount());
			jTree1.scrollPathToVisible(new TreePath(childNode.getPath()));
			}

		parent.getPersistence().storeCategory(catn);

	}

	/**
	 * Holds a category as obj and caches its text count in number. Nodes built from a category
	 * fetch the search count at construction. reloadNumber and reloadNumbersearch refill the
	 * cached count from the parent's total or search count.
	 */
	class CheckNode extends DefaultMutableTreeNode {

		private static final long	serialVersionUID	= -7725291377086970007L;

		public final static int		SINGLE_SELECTION	= 0;

		public final static int		DIG_IN_SELECTION	= 4;

		protected int							selectionMode;

		protected boolean					isSelected;
		
		public Object obj;
		
		private int number = 0;

		public CheckNode() {
			this(null);
		}

		/**
		 * Chains to the three-argument constructor, so every category node allows children, starts
		 * unselected and uses DIG_IN_SELECTION mode.
		 */
		public CheckNode(Object userObject) {
			this(userObject, true, false);
			this.obj = userObject;
			number = CategoryTreePanel.this.parent.getNumbersearch(((ITextCategory) obj).getId());
		}

		public CheckNode(Object userObject, boolean allowsChildren, boolean isSelected) {
			super(userObject, allowsChildren);
			this.isSelected = isSelected;
			setSelectionMode(DIG_IN_SELECTION);
		}

		public void setSelectionMode(int mode) {
			selectionMode = mode;
		}
		public void setNumber(int n) {
        number = n;
		}
		public void reloadNumber() {
		number = CategoryTreePanel.this.parent.getNumberTextObjects(((ITextCategory) obj).getId());
		}

		public void reloadNumbersearch() {
			number = CategoryTreePanel.this.parent.getNumbersearch(((ITextCategory) obj).getId());
			}
		public int getSelectionMode() {
			return selectionMode;
		}

		/**
		 * Only in SINGLE_SELECTION mode does the flag cascade down through all CheckNode children.
		 * The default DIG_IN_SELECTION mode leaves children untouched.
		 */
		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
			if (selectionMode == SINGLE_SELECTION) {
				if (children != null) {
					Enumeration e = children.elements();
					while (e.hasMoreElements()) {
						CheckNode node = (CheckNode) e.nextElement();
						node.setSelected(isSelected);
					}
				}
			}
			}

		public boolean isSelected() {
			return isSelected;
		}

		/**
		 * Gives text such as "News (5)". The tree uses it through the wrapping node's default text
		 * conversion, which the renderer replaces with HTML for category rows.
		 */
		public String toString() {

			return (((ITextCategory) obj).getShortDescription()+" ("+ number+")");
		}
		
		public ITextCategory getCategory() {
      return (ITextCategory) obj;
  }
	}

}
