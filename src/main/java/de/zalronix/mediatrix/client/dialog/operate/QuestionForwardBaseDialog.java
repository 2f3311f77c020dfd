/*
 * Collects where a question goes next, in a modal dialog: a subproject from the same project as
 * the starting one, an optional operator of that subproject, and an optional comment. The
 * constructor loads the subproject list from the server, then loads the operators of the selected
 * subproject, and each later subproject selection reloads them. Subclasses add their own rows
 * through addField in their constructors, before the dialog is shown. getResult packs and shows
 * the dialog on its first call and blocks until OK or Abbrechen disposes it; after that, the
 * getters read the chosen values.
 */
package de.zalronix.mediatrix.client.dialog.operate;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.SubprojectInfo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Base of the dialogs that pass a question on: target subproject (of the question's project),
 * operator it is reserved for (or nobody) and an optional comment. The result is OK or CANCEL.
 */
public abstract class QuestionForwardBaseDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    public static final int OK = 0;
    public static final int CANCEL = 1;

    /** Entry "nobody" of the operator list. */
    private static final String NOBODY = "-";

    protected final JComboBox subprojects = new JComboBox();
    protected final JComboBox operators = new JComboBox();
    private final JCheckBox commentCheck = new JCheckBox("Kommentar");
    private final JTextArea comment = new JTextArea(4, 30);
    protected final JPanel fields = new JPanel(new GridBagLayout());
    private int fieldRows;
    /**
     * Stays CANCEL unless OK is pressed, so closing the window with its frame button also reports
     * CANCEL.
     */
    private int result = CANCEL;
    /**
     * Lets getResult show the dialog only once; later calls return the stored result without
     * showing the disposed dialog again.
     */
    private boolean shown;

    protected QuestionForwardBaseDialog(Window owner, String title, int subprojectId) {
        // Application-modal, so setVisible in getResult does not return until one of the buttons
        // disposes the dialog.
        super(owner, title, ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        SubprojectInfo current = API.getClientAPI().getSubprojectAPI().loadinfo(subprojectId);
        // If the starting subproject cannot be loaded, the subproject list stays empty, the
        // operator list holds only NOBODY, and getSubprojectId returns 0.
        if (current != null) {
            List<SubprojectInfo> all = API.getClientAPI().getSubprojectAPI().loadSubprojectInfo(current.getProjectId());
            for (SubprojectInfo info : all) {
                subprojects.addItem(info);
            }
            subprojects.setSelectedItem(current);
        }
        // The listener is attached only after the list is filled and preselected, so filling
        // triggers no loads; the explicit call below loads the operators once for the initial
        // selection.
        subprojects.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // A selection change also fires DESELECTED for the old item, so handling only
                // SELECTED loads the operators once per change.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    loadOperators();
                }
            }
        });
        loadOperators();

        comment.setLineWrap(true);
        comment.setWrapStyleWord(true);
        // Starts disabled and afterwards follows the check box; isComment ignores the text
        // whenever the box is off.
        comment.setEnabled(false);
        commentCheck.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                comment.setEnabled(commentCheck.isSelected());
            }
        });

        addField("Teilprojekt", subprojects);
        addField("Mitarbeiter", operators);
        // The check box itself serves as the label of the comment row.
        addField(commentCheck, new JScrollPane(comment));

        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                result = OK;
                dispose();
            }
        });
        JButton cancel = new JButton("Abbrechen");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                result = CANCEL;
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    /** Operators of the chosen subproject, after the entry "nobody". */
    private void loadOperators() {
        // Clearing first keeps operators of two subprojects from mixing; NOBODY goes in at index 0
        // and is therefore the default selection.
        operators.removeAllItems();
        operators.addItem(NOBODY);
        Object sel = subprojects.getSelectedItem();
        if (sel instanceof SubprojectInfo) {
            Subproject sp = API.getClientAPI().getSubprojectAPI().load(((SubprojectInfo) sel).getId());
            // Operators are listed only when the subproject loads, loadOperator reports success
            // and the list is not null; otherwise NOBODY is the only choice.
            if (sp != null && API.getClientAPI().getSubprojectAPI().loadOperator(sp) && sp.getOperator() != null) {
                for (Operator op : sp.getOperator()) {
                    operators.addItem(new OperatorItem(op));
                }
            }
        }
    }

    protected void addField(String label, JComponent field) {
        addField(new JLabel(label), field);
    }

    private void addField(JComponent label, JComponent field) {
        GridBagConstraints gbc = new GridBagConstraints();
        // Each call takes the next grid row, so rows appear in call order, and rows added by
        // subclasses come after the comment row.
        gbc.gridy = fieldRows++;
        gbc.insets = new Insets(3, 5, 3, 5);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        fields.add(label, gbc);
        // The label keeps column 0 at its natural width, while the field in column 1 takes all
        // extra horizontal space.
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        fields.add(field, gbc);
    }

    /** Shows the dialog (once) and returns OK or CANCEL. */
    public int getResult() {
        if (!shown) {
            shown = true;
            pack();
            setLocationRelativeTo(getOwner());
            setVisible(true);
        }
        return result;
    }

    public void enableTPChange(boolean enable) {
        subprojects.setEnabled(enable);
    }

    public void enableMAChange(boolean enable) {
        operators.setEnabled(enable);
    }

    /** The chosen subproject, 0 if none. */
    public int getSubprojectId() {
        Object sel = subprojects.getSelectedItem();
        return sel instanceof SubprojectInfo ? ((SubprojectInfo) sel).getId() : 0;
    }

    /** The operator the question is reserved for, 0 for nobody. */
    public int getOperatorId() {
        Object sel = operators.getSelectedItem();
        // Anything other than an OperatorItem, such as NOBODY or an empty list, yields 0.
        return sel instanceof OperatorItem ? ((OperatorItem) sel).operator.getId() : 0;
    }

    public boolean isComment() {
        // Text made only of blanks counts as no comment: "  " gives false even with the box
        // checked, while getComment still returns the raw text.
        return commentCheck.isSelected() && !comment.getText().trim().isEmpty();
    }

    public String getComment() {
        return comment.getText();
    }

    /** An operator in the list, shown by name. */
    private static final class OperatorItem {
        private final Operator operator;

        OperatorItem(Operator operator) {
            this.operator = operator;
        }

        public String toString() {
            // The combo box shows this text for each operator entry.
            return operator.getName();
        }
    }
}
