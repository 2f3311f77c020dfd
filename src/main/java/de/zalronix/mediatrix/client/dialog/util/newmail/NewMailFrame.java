package de.zalronix.mediatrix.client.dialog.util.newmail;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.SubprojectInfo;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Window for a new outgoing message: the subproject it is sent from (one of the operator's), the
 * recipient, subject and text. The message is kept as a completed question with its answer.
 */
public class NewMailFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    private final Question question = new Question();
    private final JComboBox target = new JComboBox();
    private final JTextField to = new JTextField(40);
    private final JTextField subject = new JTextField(40);
    private final JTextArea body = new JTextArea(15, 40);
    private int rows;

    public NewMailFrame() {
        super("Neue Nachricht");
        Operator op = API.getClientAPI().getConnectionAPI().getCurrentOperator();
        if (op != null && op.getIResponsibilities() != null) {
            for (SubprojectInfo info : op.getIResponsibilities()) {
                target.addItem(info);
            }
        }
        JPanel fields = new JPanel(new GridBagLayout());
        row(fields, "Teilprojekt", target);
        row(fields, "An", to);
        row(fields, "Betreff", subject);
        body.setLineWrap(true);
        body.setWrapStyleWord(true);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fields, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(body), BorderLayout.CENTER);
        pack();
    }

    private void row(JPanel panel, String label, JComponent field) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = rows++;
        gbc.insets = new Insets(2, 4, 2, 4);
        gbc.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(label), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(field, gbc);
    }

    /** What is chosen as sender (a SubprojectInfo), or null. */
    public Object getSelected() {
        return target.getSelectedItem();
    }

    /** The message is sent from this subproject. */
    public void setSubproject(SubprojectInfo subproject) {
        question.setProjectId(subproject.getProjectId());
        question.setSubprojectId(subproject.getId());
    }

    /** The new message (filled from the window by sendEmail). */
    public Question getQuestion() {
        return question;
    }

    /**
     * Stores the message as completed question and sends it as its answer, with the question's
     * sender and type. Closes the window when it was sent.
     */
    public boolean sendEmail() {
        question.setTo(to.getText().trim());
        question.setSubject(subject.getText());
        question.setBody(body.getText());
        question.setContentType("text/plain");
        question.setEmailDate(System.currentTimeMillis());
        question.setStatus("erledigt");
        question.setOperatorId(API.getClientAPI().getConnectionAPI().getCurrentOperator().getId());
        if (!API.getClientAPI().getQuestionAPI().store(question)) {
            return false;
        }
        Answer answer = new Answer();
        answer.copy(question);
        answer.setId(0);
        answer.setQuestionId(question.getId());
        boolean sent = API.getClientAPI().getAnswerAPI().send(answer);
        if (sent) {
            dispose();
        }
        return sent;
    }
}
