/*
 * Shows an answer's To, CC, BCC and subject as a two-column grid of labelled text fields, filled
 * from the answer on construction; commit copies the edited values back.
 */
package de.zalronix.mediatrix.client.dialog.objects.answer;

import de.zalronix.mediatrix.data.Answer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Header fields of an answer: recipients and subject. */
public class AnswerHeader extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JTextField to = new JTextField();
    private final JTextField cc = new JTextField();
    private final JTextField bcc = new JTextField();
    private final JTextField subject = new JTextField();
    private int rows;

    public AnswerHeader(Answer answer) {
        super(new GridBagLayout());
        row("An", to);
        row("CC", cc);
        row("BCC", bcc);
        row("Betreff", subject);
        to.setText(answer.getTo());
        cc.setText(answer.getCC());
        bcc.setText(answer.getBCC());
        subject.setText(answer.getSubject());
    }

    private void row(String label, JTextField field) {
        GridBagConstraints gbc = new GridBagConstraints();
        // rows counts the rows added so far, so each call puts its label and field on the next
        // grid row; the label lands in the first column and the field, taking all extra width, in
        // column 1.
        gbc.gridy = rows++;
        gbc.insets = new Insets(2, 4, 2, 4);
        gbc.anchor = GridBagConstraints.WEST;
        add(new JLabel(label), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(field, gbc);
    }

    /** Writes the fields into the answer. */
    public void commit(Answer answer) {
        // Recipient fields are trimmed; the subject is kept as typed.
        answer.setTo(to.getText().trim());
        answer.setCC(cc.getText().trim());
        answer.setBCC(bcc.getText().trim());
        answer.setSubject(subject.getText());
    }
}
