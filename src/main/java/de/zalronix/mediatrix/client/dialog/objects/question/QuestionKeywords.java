/*
 * Shows a project's keyword tree with a check box per keyword and keeps the checked keywords in a
 * map keyed by id. The constructor checks the question's keywords, initFromProjekt fills and opens
 * the tree, enableElements lets clicks toggle keywords, and datenabgleich writes the checked set
 * back into a question. The renderer reads the same map, so a toggle needs only a repaint.
 */
package de.zalronix.mediatrix.client.dialog.objects.question;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.AbstractKeywordCategory;
import de.zalronix.mediatrix.data.Keyword;
import de.zalronix.mediatrix.data.KeywordCategory;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.Question;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Keyword tab of a question: the keyword tree of the question's project, every keyword with a
 * check box; the checked keywords are the question's keywords.
 */
public class QuestionKeywords extends JPanel {

    private static final long serialVersionUID = 1L;

    private final DefaultMutableTreeNode root;
    private final JTree tree;
    private final int expandLevels;
    /** Checked keywords by id, in the order they were checked. */
    private final Map<Integer, Keyword> checkedKeywords = new LinkedHashMap<Integer, Keyword>();

    /**
     * @param question     whose keywords are shown checked
     * @param root         root node the project's keyword tree is hung under
     * @param expandLevels how many levels of the tree are opened at first
     */
    public QuestionKeywords(Question question, DefaultMutableTreeNode root, int expandLevels) {
        super(new BorderLayout());
        this.root = root;
        this.expandLevels = expandLevels;
        tree = new JTree(new DefaultTreeModel(root));
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new KeywordRenderer());
        // Starts read-only; the click handler and the check boxes both follow the tree's enabled
        // state until enableElements is called.
        tree.setEnabled(false);
        tree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (!tree.isEnabled()) {
                    return;
                }
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (path == null) {
                    return;
                }
                Object uo = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
                if (uo instanceof Keyword) {
                    Keyword k = (Keyword) uo;
                    // remove returns null only when the id was not checked, so one click toggles:
                    // checked ids are removed, unchecked ones added at the end of the order.
                    if (checkedKeywords.remove(k.getId()) == null) {
                        checkedKeywords.put(k.getId(), k);
                    }
                    tree.repaint();
                }
            }
        });
        add(new JScrollPane(tree), BorderLayout.CENTER);
        refreshPanel(question);
    }

    /** Builds the tree from the keyword tree of the project. */
    public void initFromProjekt(ProjectInfo projectInfo) {
        // The caller's root is emptied and refilled, so the tree shows only this project; a null
        // project or one without categories leaves it empty.
        root.removeAllChildren();
        if (projectInfo != null) {
            Project project = API.getClientAPI().getProjectAPI().load(projectInfo.getId());
            if (project != null && project.getKeywordCategory() != null) {
                addNodes(root, project.getKeywordCategory());
            }
        }
        ((DefaultTreeModel) tree.getModel()).reload();
        for (int level = 0; level < expandLevels; level++) {
            // Rows are walked from the bottom because expanding a row inserts its children below
            // it, leaving the indices of rows still to visit unchanged. The hidden root counts in
            // the path, so top-level nodes have path count 2: with expandLevels 2, pass 0 opens
            // top-level nodes and pass 1 their newly visible children.
            for (int row = tree.getRowCount() - 1; row >= 0; row--) {
                if (tree.getPathForRow(row).getPathCount() == level + 2) {
                    tree.expandRow(row);
                }
            }
        }
    }

    private void addNodes(DefaultMutableTreeNode parent, List<AbstractKeywordCategory> items) {
        for (AbstractKeywordCategory item : items) {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(item);
            parent.add(node);
            // Only categories with a child list recurse; each item becomes a node whose user
            // object is the item itself.
            if (item instanceof KeywordCategory && ((KeywordCategory) item).getChildren() != null) {
                addNodes(node, ((KeywordCategory) item).getChildren());
            }
        }
    }

    /** Shows the keywords of the question checked. */
    public void refreshPanel(Question question) {
        // Checks are matched by id, not object identity, so keywords loaded with the question mark
        // the nodes built from the project.
        checkedKeywords.clear();
        if (question != null && question.getKeywords() != null) {
            for (Keyword k : question.getKeywords()) {
                checkedKeywords.put(k.getId(), k);
            }
        }
        tree.repaint();
    }

    public void enableElements() {
        tree.setEnabled(true);
    }

    /** Writes the checked keywords into the question. */
    public void datenabgleich(Question question) {
        // A new list, so later toggles don't change the list handed to the question.
        question.setKeywords(new ArrayList<Keyword>(checkedKeywords.values()));
    }

    /** Keywords get a check box, categories a folder icon. */
    private class KeywordRenderer extends DefaultTreeCellRenderer {
        private static final long serialVersionUID = 1L;
        private final JCheckBox check = new JCheckBox();

        public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            Object uo = ((DefaultMutableTreeNode) value).getUserObject();
            if (uo instanceof Keyword) {
                Keyword k = (Keyword) uo;
                check.setText(k.getName());
                // One check box is reused for every keyword cell and reset from the map and tree
                // state on each call.
                check.setSelected(checkedKeywords.containsKey(k.getId()));
                check.setEnabled(t.isEnabled());
                check.setOpaque(false);
                return check;
            }
            // leaf is passed as false so categories always get a folder icon, even when empty.
            return super.getTreeCellRendererComponent(t, value, sel, expanded, false, row, hasFocus);
        }
    }
}
