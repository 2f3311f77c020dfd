/*
 * Shows the categories a text object can belong to as a checkbox tree, lets the user tick
 * categories and give a category a priority from 1 to 10 through a right-click menu, and writes
 * the ticked category ids back into a text object. The constructor builds the tree through
 * initTree. initTree filters the categories from the owning SelfServicePanel's persistence by
 * project and edit rights, loads the stored priorities into the shared map prios, and pre-ticks
 * the object's current categories. Clicks go through NodeSelectionListener: a left click toggles a
 * checkbox, and a right click opens a popup whose actions set or clear the priority of the
 * selected node. match collects the ticked ids, and getCategories collects the categories whose
 * priority is non-zero.
 */
package de.zalronix.mediatrix.extension.textobjects.viewer.dialog;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextCategory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.client.dialog.Start;
import de.zalronix.mediatrix.client.util.Misc;
import de.zalronix.mediatrix.extension.textobjects.interfaces.ITOInternalPanel;
import de.zalronix.mediatrix.extension.textobjects.viewer.SelfServicePanel;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class TOCategoryExtendedPanel extends javax.swing.JPanel implements ITOInternalPanel {

	private static final long serialVersionUID = -3838249707975873055L;
	/**
	 * Supplies every user-visible text of the panel. It is declared before top, so it is already
	 * initialised when top's initialiser reads the root label from it.
	 */
	private final ResourceBundle bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/textobjects/viewer/dialog/Dialog", ERPSUtil.myClassLoader);

	// classvars
	private JTree tree = null;

	/**
	 * The text object being edited. Its project id drives the category filter, its id selects the
	 * stored priorities, and its category ids decide which nodes start ticked.
	 */
	private ITextObject itObj = null;
	// Customized tree node with checkbox
	private final CheckNode top = new CheckNode(bundle.getString("CategoryExtendedPanel.MX1")); //$NON-NLS-1$
	/**
	 * Result of the modal priority dialog: 0 means it was cancelled or closed, and 1 to 10 is the
	 * chosen priority.
	 */
	private int prioritaet = 0;
	/**
	 * Maps category id to stored priority for itObj. initTree fills it before any node is built,
	 * because createDefaultMutableTreeNode dereferences it.
	 */
	private Map<Integer, Integer> prios = null;

	/**
	 * Provides the persistence layer and the email and self-service edit-right checks used for
	 * filtering.
	 */
	private final SelfServicePanel parent;

	/**
	 * Constructs a TOCategoryExtendedPanel object.
	 * 
	 * @param textobject
	 *            the text object whose categories are shown
	 * @param parent the panel
	 */
	public TOCategoryExtendedPanel(ITextObject textobject, SelfServicePanel parent) {
		this.itObj = textobject;
		this.parent = parent;

		// Set layout manager and model for the JTree
		this.setLayout(new BorderLayout());
		// The tree starts with top as its root, and initTree then installs a fresh
		// DefaultTreeModel on the same root.
		this.tree = new JTree(this.top);
		// init tree
		initTree();

		tree.setEditable(false);
		final CheckRenderer checkRenderer = new CheckRenderer();
		checkRenderer.setBackground(Color.white);
		tree.setCellRenderer(checkRenderer);
		tree.getSelectionModel()
				.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.putClientProperty("JTree.lineStyle", "Angled"); //$NON-NLS-1$ //$NON-NLS-2$
		tree.addMouseListener(new NodeSelectionListener(tree));

		// Add tree to this panel
		final JScrollPane sp = new JScrollPane(this.tree);
		add(sp, BorderLayout.CENTER);

		initNames();
	}

	/**
	 * Sets the component names
	 */
	private void initNames() {
		this.setName("textobjectcategory"); //$NON-NLS-1$
		this.tree.setName("textobject_categorytree"); //$NON-NLS-1$
	}

	/**
	 * Method for initTree
	 */
	public void initTree() {
		// Clearing the root first lets initTree be called again to rebuild the tree without
		// duplicating nodes.
		this.top.removeAllChildren();
		// reset model
		tree.setModel(new DefaultTreeModel(top));

		List<ITextCategory> catso = this.parent.getPersistence().getAllCategories();

		// Filtering works on a copy, so iterator.remove never alters the list returned by
		// persistence.
		final List<ITextCategory> cats = new ArrayList<ITextCategory>(catso);

		final Iterator<ITextCategory> iterator = cats.iterator();
		while (iterator.hasNext()) {
			final ITextCategory cat = iterator.next();
			// Categories with a project id of 0 or less are kept for every object. A project
			// category is kept only if it is in the object's project and the user holds the email
			// or the self-service edit right there. For example, for an object in project 7, a
			// project 3 category is always dropped, and a project 7 category is dropped when both
			// rights are missing.
			if (cat.getProjectId() > 0) {
				if (cat.getProjectId() == this.itObj.getProjectId()) {
					if ((!this.parent.canEmailEditTextObject(cat.getProjectId())) && (!this.parent.canSelfServiceEditTextObject(cat.getProjectId()))) {
						iterator.remove();
						continue;
					}

				} else {
					iterator.remove();
					continue;
				}
			}
			// Each kept list entry starts at priority 0, so only priorities stored for this object
			// show up once createDefaultMutableTreeNode applies prios.
			cat.setPriority(0);
		}

		// Must run before createOrdners, since node creation looks up every category id in this
		// map.
		this.prios = this.parent.getPersistence().getPriority(this.itObj.getId());

		for (ITextCategory iTextCategory : cats) {
			// Each kept category becomes a subtree under the root. Its children come from
			// getChildren and are added without the project filter.
			createOrdners(this.top, iTextCategory);
		}

		this.tree.repaint();
		this.tree.validate();
		// Expanding row 0, the root, makes the first level of categories visible.
		tree.expandRow(0);

		// Pre-ticking only runs when the object already has categories. initDescendants also
		// expands the ancestors of each ticked node.
		if (this.itObj.getCategoryIds().size() > 0) {
			initDescendants(this.top);
		}
		this.tree.repaint();

	}

	/**
	 * Builds nodes depth first, adding a node to its parent before recursing into the category's
	 * children.
	 */
	private void createOrdners(DefaultMutableTreeNode parentnode, ITextCategory kat) {
		DefaultMutableTreeNode on = createDefaultMutableTreeNode(4, kat);
		parentnode.add(on);

		for (ITextCategory child : kat.getChildren()) {
			createOrdners(on, child);
		}
	}

	@Override
	public void match(ITextObject o) {
		((DefaultTreeModel) this.tree.getModel()).reload();
		// Reloads the model, then collects the ticked ids in tree order and replaces the object's
		// category ids with them. The result is an empty list when nothing is ticked.
		List<Integer> categories = this.storeDescendants(this.top, new ArrayList<Integer>());
		o.setCategoryIds(categories);

	}

	public List<Integer> storeDescendants(CheckNode node, List<Integer> v) {
		// The root is skipped because its user object is the label string, not a category. Ids are
		// appended to v in pre-order, and the same list is returned.
		if (!node.isRoot() && node.isSelected()) {
			v.add(new Integer(((ITextCategory) node.getUserObject()).getId()));
		}

		final Enumeration<?> children = node.children();
		if (children != null) {
			while (children.hasMoreElements()) {
				storeDescendants((CheckNode) children.nextElement(), v);
			}
		}
		return v;
	}

	public List<ITextCategory> getCategories() {
		List<ITextCategory> cats = new ArrayList<ITextCategory>();
		return getCats(this.top, cats);
	}

	public List<ITextCategory> getCats(CheckNode node, List<ITextCategory> v) {
		// Selection is by priority alone, so a category with a priority is returned even if it is
		// unticked.
		if (!node.isRoot() && ((ITextCategory) node.getUserObject()).getPriority() != 0) {
			v.add((ITextCategory) node.getUserObject());
		}

		final Enumeration<?> children = node.children();
		if (children != null) {
			while (children.hasMoreElements()) {
				getCats((CheckNode) children.nextElement(), v);
			}
		}
		return v;
	}

	/**
	 * Ticks this node if its id is in the object's category ids and returns true if this node or
	 * any descendant was ticked. For each child whose subtree holds a tick, it expands the path
	 * ending at this node. For example, with ids [12] and node 12 under node 5, node 5 expands
	 * itself on the way up and the root expands itself, so 12 becomes visible.
	 */
	public boolean initDescendants(CheckNode node) {
		boolean found = false;
		boolean found2 = false;

		if (!node.isRoot()) {
			for (Integer cat : this.itObj.getCategoryIds()) {
				if ((((ITextCategory) node.getUserObject()).getId() == cat.intValue())) {
					node.setSelected(true);
					found = true;
					break;
				}
			}
		}

		final Enumeration<?> children = node.children();
		if (children != null) {
			while (children.hasMoreElements()) {
				final CheckNode cn = (CheckNode) children.nextElement();
				found2 = initDescendants(cn);

				if (found2) {
					found = true;
				}

				// expand children of not expanded parent
				if (found2) {
					final TreePath tp = new TreePath(cn.getPath());
					tree.expandPath(tp.getParentPath());
				}
			}
		}
		return (found || found2);
	}

	/**
	 * Method for reload
	 * 
	 * @param to
	 */
	@Override
	public void reload(ITextObject to) {
	}

	/**
	 * Method for refresh
	 */
	@Override
	public void refresh() {
	}

	/**
	 * Method for createDefaultMutableTreeNode
	 * 
	 * @param typ
	 * @param kat
	 * 
	 * @return
	 */
	private DefaultMutableTreeNode createDefaultMutableTreeNode(int typ, ITextCategory kat) {
		// Set/Check priorities

		if (prios.get(new Integer(kat.getId())) != null) {
			// A stored priority replaces the 0 set in initTree, and categories without an entry
			// keep their current priority.
			kat.setPriority(prios.get(new Integer(kat.getId())).intValue());
		}
		return new CheckNode(kat);
	}

	
	/**
	 * Enables the tree and this panel
	 */
	public void enableElements() {
		this.tree.setEnabled(true);
		this.setEnabled(true);
	}

	/**
	 * Disables the tree and this panel
	 */
	public void disableElements() {
		// Because the click listener checks isEnabled, disabling the tree also stops ticking and
		// the priority menu.
		this.tree.setEnabled(false);
		this.setEnabled(false);
	}

	
	class NodeSelectionListener extends MouseAdapter {
		JTree tree;

		NodeSelectionListener(JTree tree) {
			this.tree = tree;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			final int x = e.getX();
			final int y = e.getY();
			// getRowForLocation returns -1 off any row. getPathForRow then yields null, and the
			// click is ignored.
			final int row = tree.getRowForLocation(x, y);
			final TreePath path = tree.getPathForRow(row);

			if ((path == null) || !(path.getLastPathComponent() instanceof CheckNode)) {
				return;
			}
			// The tree is set non-editable in the constructor, so in practice only its enabled
			// state decides whether clicks act.
			if (!(tree.isEditable() || tree.isEnabled())) {
				return;
			}

			// A popup trigger or a button-3 click opens the priority menu instead of toggling the
			// checkbox.
			if (e.isPopupTrigger() || (e.getModifiers() & InputEvent.BUTTON3_MASK) > 0) {
				createPopUps(e);
			} else {
				final CheckNode node = (CheckNode) path.getLastPathComponent();
				boolean isSelected = !(node.isSelected());
				// Row 0 is the root, which is always unticked, so the root can never end up
				// selected.
				if (row != 0) {
					node.setSelected(isSelected);
				} else {
					node.setSelected(false);
				}

				((DefaultTreeModel) this.tree.getModel()).nodeChanged(node);
				// dig-in selection mode
				if (node.getSelectionMode() == 4) {
					if (isSelected) {
						tree.expandPath(path);
					} else {
						tree.collapsePath(path);
					}
				}
				tree.repaint();
				tree.revalidate();
			}
		}
	}

	/**
	 * Method for setSelectionPath
	 * 
	 * @param path
	 */
	public void setSelectionPath(TreePath path) {
		if (path == null) {
			return;
		}

		// Expands the path and selects it only when needed, avoiding redundant tree events.
		if (!this.tree.isExpanded(path)) {
			this.tree.expandPath(path);
		}

		if (!this.tree.isPathSelected(path)) {
			tree.setSelectionPath(path);
		}
	}

	/**
	 * Method for createPopUps
	 * 
	 * @param e
	 */
	private void createPopUps(MouseEvent e) {
		final JPopupMenu popup = new JPopupMenu();

		// The right-clicked row becomes the selection so that the menu actions apply to it. A
		// click on empty space keeps the previous selection.
		TreePath path = this.tree.getPathForLocation(e.getX(), e.getY());
		if (path != null) {
			this.setSelectionPath(path);
		}

		JMenuItem addItem = new JMenuItem(getPrioAction());
		addItem.setText(bundle.getString("CategoryExtendedPanel.MX2")); //$NON-NLS-1$
		popup.add(addItem);

		DefaultMutableTreeNode selectionNode = null;
		TreePath selectionPath = this.tree.getSelectionPath();

		// With no selection the root is used. Its user object is a string, so no clear entry is
		// offered.
		if (selectionPath == null) {
			selectionNode = (DefaultMutableTreeNode) this.tree.getModel()
					.getRoot();
		} else {
			selectionNode = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
		}

		final Object userObject = selectionNode.getUserObject();
		if (userObject instanceof ITextCategory) {
			int prio = ((ITextCategory) userObject).getPriority();
			// Clearing is offered only when the category already has a priority.
			if (prio != 0) {
				JMenuItem addItemL = new JMenuItem(getClearAction());
				addItemL.setText(bundle.getString("CategoryExtendedPanel.MX3")); //$NON-NLS-1$
				popup.add(addItemL);

			}
		}

		Misc.showPopup(popup, e.getComponent(), e);
	}

	public Action getClearAction() {
		return new ClearAction();
	}

	/**
	 * Resets the priority of the selected category
	 */
	private class ClearAction extends AbstractAction {

		private static final long serialVersionUID = -1275143290936493778L;

		/**
		 * Constructs a ClearAction object.
		 */
		public ClearAction() {
			super();
			this.putValue(Action.NAME, bundle.getString("CategoryExtendedPanel.MX4")); //$NON-NLS-1$
		}

		/**
		 * Method for actionPerformed
		 * 
		 * @param e
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Any failure while clearing is logged and not passed on to Swing.
			try {
				setClear();
			} catch (final Exception ex) {
				Log.exception(ex);
			}
		}
	}
	

	/**
	 * Priority 0 means no priority, so the cleared category drops out of getCategories.
	 */
	private void setClear() {

		DefaultMutableTreeNode selectionNode = null;
		TreePath selectionPath = this.tree.getSelectionPath();

		if (selectionPath == null) {
			selectionNode = (DefaultMutableTreeNode) this.tree.getModel()
					.getRoot();
		} else {
			selectionNode = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
		}

		Object userObject = selectionNode.getUserObject();
		if (userObject instanceof ITextCategory) {

			((ITextCategory) userObject).setPriority(0);
			// The same object is set back, and nodeChanged then makes the renderer redraw the
			// node.
			selectionNode.setUserObject(userObject);
			((DefaultTreeModel) this.tree.getModel())
					.nodeChanged(selectionNode);
		}
		this.tree.repaint();

	
	}

	public Action getPrioAction() {
		return new PrioAction();
	}

	/**
	 * Sets the priority of the selected category
	 */
	private class PrioAction extends AbstractAction {

		private static final long serialVersionUID = 1905152318137649324L;

		/**
		 * Constructs a PrioAction object.
		 */
		public PrioAction() {
			super();
			this.putValue(Action.NAME, bundle.getString("CategoryExtendedPanel.MX5")); //$NON-NLS-1$
		}

		/**
		 * Method for actionPerformed
		 * 
		 * @param e
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			setPrio();
		}
	}

	/**
	 * Method for setPrio
	 */
	private void setPrio() {

		// create ComboBox Panel
		final String[] listData = new String[10];
		// The entries are the priorities 1 to 10. The OK button maps index i to i + 1, so the
		// fifth entry, "5", gives priority 5.
		listData[0] = "1"; //$NON-NLS-1$
		listData[1] = "2"; //$NON-NLS-1$
		listData[2] = "3"; //$NON-NLS-1$
		listData[3] = "4"; //$NON-NLS-1$
		listData[4] = "5"; //$NON-NLS-1$
		listData[5] = "6"; //$NON-NLS-1$
		listData[6] = "7"; //$NON-NLS-1$
		listData[7] = "8"; //$NON-NLS-1$
		listData[8] = "9"; //$NON-NLS-1$
		listData[9] = "10"; //$NON-NLS-1$

		final JComboBox combobox = new JComboBox(listData);
		combobox.setSelectedItem(new Integer(1));

		// The dialog is modal and owned by the Start window, so setVisible below blocks until a
		// button or the window close disposes it.
		final JDialog jd = new JDialog(Start.getInstance(), true);
		jd.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		jd.setSize(new Dimension(200, 100));

		jd.setTitle(bundle.getString("CategoryExtendedPanel.MX8")); //$NON-NLS-1$
		jd.setLayout(new BorderLayout());
		jd.add(combobox, BorderLayout.NORTH);

		JButton okB = new JButton(bundle.getString("CategoryExtendedPanel.MX6")); //$NON-NLS-1$
		JButton cancelB = new JButton(bundle.getString("CategoryExtendedPanel.MX7")); //$NON-NLS-1$

		cancelB.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				prioritaet = 0;
				jd.dispose();

			}
		});

		okB.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				prioritaet = combobox.getSelectedIndex() + 1;
				jd.dispose();
			}
		});

		final JPanel p = new JPanel(new FlowLayout());
		p.add(okB);
		p.add(cancelB);

		jd.add(p, BorderLayout.SOUTH);
		// Places the dialog at the tree's offset within this panel, which must be showing on
		// screen.
		positionToMouse(jd, this, this.tree.getX(), this.tree.getY());
		// closing the dialog without a button counts as cancel
		prioritaet = 0;
		// Code after this line runs only once the modal dialog has been disposed, when prioritaet
		// holds the user's choice.
		jd.setVisible(true);

		DefaultMutableTreeNode selectionNode = null;
		final TreePath selectionPath = this.tree.getSelectionPath();
		if (selectionPath == null) {
			selectionNode = (DefaultMutableTreeNode) this.tree.getModel()
					.getRoot();
		} else {
			selectionNode = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
		}
		final Object userObject = selectionNode.getUserObject();

		if (userObject instanceof ITextCategory) {
			// Cancel and closing the window both leave 0, so the priority stays unchanged.
			if (prioritaet != 0) {
				int prio = prioritaet;
				((ITextCategory) userObject).setPriority(prio);
				selectionNode.setUserObject(userObject);
				((DefaultTreeModel) this.tree.getModel())
						.nodeChanged(selectionNode);
			}
		}
		this.tree.repaint();
	}

	/**
	 * Method for positionToMouse
	 * 
	 * @param c
	 * @param p
	 * @param x
	 * @param y
	 */
	public void positionToMouse(Component c, JPanel p, int x, int y) {

		// getLocationOnScreen throws IllegalComponentStateException if the panel is not showing.
		Point pt = p.getLocationOnScreen();
		// get dimension of popup
		Dimension sizePopup = c.getPreferredSize();
		Dimension sizeScreen = Toolkit.getDefaultToolkit().getScreenSize();

		if (null != sizePopup && null != sizeScreen) {
			// right margin
			if (pt.x + x + sizePopup.width > sizeScreen.width) {
				x -= sizePopup.width;
				y -= sizePopup.height;

			} else if (pt.y + y + sizePopup.height > sizeScreen.height) {
				y -= sizePopup.height;
			}
			// If the shifts pushed the dialog above the screen, it is placed 5 pixels below the
			// top edge.
			if (pt.y + y < 0) {
				y = -pt.y + 5;
			}
		}

		c.setLocation(pt.x + x, pt.y + y);
	}
}
