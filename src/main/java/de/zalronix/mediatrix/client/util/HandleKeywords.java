package de.zalronix.mediatrix.client.util;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.client.dialog.objects.question.QuestionKeywords;
import de.zalronix.mediatrix.data.Keyword;
import de.zalronix.mediatrix.data.KeywordAction;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

/** Keywords of a question: the operator's automatic keywords, the project's keyword obligation and the keyword selection dialog. */
public final class HandleKeywords {

    private HandleKeywords() {
    }

    /**
     * Adds to the question the keywords the current operator has set up for the given action
     * (0 = complete, 2 = requeue, ...) in the question's project or subproject (0 = any).
     */
    public static void insertOperatorKeywords(Question question, int action) {
        Operator op = API.getClientAPI().getConnectionAPI().getCurrentOperator();
        if (op == null || op.getKeywordList() == null) {
            return;
        }
        List<Keyword> keywords = new ArrayList<Keyword>(question.getKeywords());
        for (KeywordAction ka : op.getKeywordList()) {
            if (ka.getAction() != action) {
                continue;
            }
            if (ka.getProjectId() != 0 && ka.getProjectId() != question.getProjectId()) {
                continue;
            }
            if (ka.getSubprojectId() != 0 && ka.getSubprojectId() != question.getSubprojectId()) {
                continue;
            }
            if (!contains(keywords, ka.getKeywordId())) {
                Keyword k = API.getClientAPI().getKeywordAPI().load(ka.getKeywordId());
                if (k != null) {
                    keywords.add(k);
                }
            }
        }
        question.setKeywords(keywords);
    }

    /**
     * True when the question's project obliges keywords and the question has none yet; with
     * evenIfSet also when it has some.
     */
    public static boolean isKeywordForce(Question question, boolean evenIfSet) {
        Project project = API.getClientAPI().getProjectAPI().load(question.getProjectId());
        if (project == null || !project.isKeywordObligation()) {
            return false;
        }
        return evenIfSet || question.getKeywords().isEmpty();
    }

    /**
     * Lets the operator pick the question's keywords in a modal dialog.
     *
     * @param force        at least one keyword must be picked
     * @param expandLevels levels of the keyword tree opened at first
     * @param preselected  keywords checked in addition to the question's (may be null)
     * @return false if the operator cancelled the dialog
     */
    public static boolean insertSelectedKeywords(Component parent, final Question question, final boolean force, int expandLevels,
            List<Keyword> preselected) {
        Question shown = new Question();
        List<Keyword> start = new ArrayList<Keyword>(question.getKeywords());
        if (preselected != null) {
            for (Keyword k : preselected) {
                if (!contains(start, k.getId())) {
                    start.add(k);
                }
            }
        }
        shown.setKeywords(start);

        Window owner = parent == null ? null : (parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent));
        final JDialog dialog = new JDialog(owner, "Schlagworte", JDialog.ModalityType.APPLICATION_MODAL);
        final QuestionKeywords panel = new QuestionKeywords(shown, new DefaultMutableTreeNode(), expandLevels);
        panel.initFromProjekt(API.getClientAPI().getProjectAPI().loadinfo(question.getProjectId()));
        panel.enableElements();
        final boolean[] ok = { false };
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Question check = new Question();
                panel.datenabgleich(check);
                if (force && check.getKeywords().isEmpty()) {
                    JOptionPane.showMessageDialog(dialog, "Bitte mindestens ein Schlagwort auswählen.", "Schlagworte",
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }
                panel.datenabgleich(question);
                ok[0] = true;
                dialog.dispose();
            }
        });
        JButton cancelButton = new JButton("Abbrechen");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(panel, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.setSize(new Dimension(400, 450));
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
        return ok[0];
    }

    /**
     * The keyword obligation can only be switched on for a project that has keywords: otherwise
     * the box is cleared and the user is told so.
     */
    public static void checkEnforceKeywordInProject(JCheckBox forceKeyword, boolean projectHasNoKeywords, String tabName) {
        if (forceKeyword.isSelected() && projectHasNoKeywords) {
            forceKeyword.setSelected(false);
            JOptionPane.showMessageDialog(forceKeyword, "Das Projekt hat keine Schlagworte; die Schlagwortpflicht wurde ausgeschaltet.",
                    tabName, JOptionPane.WARNING_MESSAGE);
        }
    }

    private static boolean contains(List<Keyword> keywords, int id) {
        for (Keyword k : keywords) {
            if (k.getId() == id) {
                return true;
            }
        }
        return false;
    }
}
