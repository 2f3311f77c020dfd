package de.zalronix.mediatrix.client.dialog.operate;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.SocialChannelFactory;
import de.zalronix.mediatrix.api.interfaces.channel.social.ICSocialChannel;
import de.zalronix.mediatrix.client.dialog.Start;
import de.zalronix.mediatrix.client.dialog.objects.answer.AnswerEmail;
import de.zalronix.mediatrix.client.util.Misc;
import de.zalronix.mediatrix.client.util.Repository;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.modules.openoffice.OpenOffice;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * The page on which an operator answers a question: the question above, the answer below, and
 * the buttons "speichern", "senden", "brief" (the office letter) and "abbrechen". While it is open
 * the question is locked and is the current work ("dieFrage", operator mode "OperatorModus"). A
 * question of a social channel's type is shown and sent through that channel.
 */
public class QuestionAnswer extends JPanel {

    private static final long serialVersionUID = 1L;

    private final Question question;
    private final AnswerEmail answerEmail;
    private final boolean prefetchMode;
    private final ICSocialChannel channel;
    private final Map<String, AbstractButton> buttons = new LinkedHashMap<String, AbstractButton>();

    /**
     * @param prefetchMode the question was handed out by the queue (prefetch); a failed send then
     *                     puts it into the exception queue
     */
    public QuestionAnswer(Question question, boolean prefetchMode) {
        super(new BorderLayout());
        this.question = question;
        this.prefetchMode = prefetchMode;
        API.getClientAPI().getQuestionAPI().setLock(question);

        Answer answer = new Answer();
        answer.setQuestionId(question.getId());
        answer.setProjectId(question.getProjectId());
        answer.setType(question.getType());
        answer.setOperatorId(API.getClientAPI().getConnectionAPI().getCurrentOperator().getId());
        answer.setTo(question.getFrom());
        answer.setSubject("RE: " + (question.getSubject() == null ? "" : question.getSubject()));
        answerEmail = new AnswerEmail(question, answer);
        channel = SocialChannelFactory.getCInstance(question.getType());
        if (channel != null) {
            channel.preView(answerEmail.getAnswerHeader());
            channel.preView(answerEmail);
        }

        JEditorPane questionView = new JEditorPane(question.getContentType() != null && question.getContentType().toLowerCase().contains("html")
                ? "text/html" : "text/plain", question.getBody() == null ? "" : question.getBody());
        questionView.setEditable(false);
        Misc.addHyperLinkListener(questionView);
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(questionView), answerEmail);
        split.setResizeWeight(0.4);
        add(split, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        addButton(buttonPanel, "speichern", "Speichern", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    API.getClientAPI().getQuestionAPI().store(QuestionAnswer.this.question);
                } catch (RuntimeException ex) {
                    Log.exception(ex);
                    Misc.showErrorDialog(QuestionAnswer.this, ex.getMessage(), "Speichern");
                }
            }
        });
        addButton(buttonPanel, "senden", "Senden", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                send();
            }
        });
        addButton(buttonPanel, "brief", "Brief", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new OpenOffice((JFrame) SwingUtilities.getWindowAncestor(QuestionAnswer.this), QuestionAnswer.this.question, answerEmail);
            }
        });
        addButton(buttonPanel, "abbrechen", "Abbrechen", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jb_cancel_proxy(true);
            }
        });
        add(buttonPanel, BorderLayout.SOUTH);

        Repository.putObject("dieFrage", question);
        Repository.putObject("OperatorModus", this);
    }

    private void addButton(JPanel panel, String name, String text, ActionListener action) {
        JButton b = new JButton(text);
        b.setName(name);
        b.addActionListener(action);
        buttons.put(name, b);
        panel.add(b);
    }

    /** The button with the name ("speichern", "senden", "abbrechen"), or null. */
    public AbstractButton getButton(String name) {
        return buttons.get(name);
    }

    public Question getQuestion() {
        return question;
    }

    /** The answer as written so far. */
    public Answer getAnswer() {
        return answerEmail.getAnswer();
    }

    public boolean isPrefetchMode() {
        return prefetchMode;
    }

    /**
     * Sends the answer (through the channel of the question's type, if any) and marks the question
     * done; a failure in prefetch mode puts the question into the exception queue.
     */
    private void send() {
        boolean sent;
        try {
            sent = channel != null ? channel.publish(this) : API.getClientAPI().getAnswerAPI().send(getAnswer());
        } catch (Exception ex) {
            Log.exception(ex);
            sent = false;
        }
        if (sent) {
            API.getClientAPI().getQuestionAPI().markCompleted(question);
            close();
        } else if (prefetchMode) {
            if (channel == null) {
                WaitQueue.addToExceptionQueue(question, question.getStatus(), question.getGlobalStatus());
            }
            close();
        } else {
            Misc.showErrorDialog(this, "Die Antwort konnte nicht gesendet werden.", "Senden");
        }
    }

    /**
     * Gives up the answer: the question is unlocked and the page left. With ask the operator
     * confirms first.
     */
    public void jb_cancel_proxy(boolean ask) {
        if (ask && Misc.ConfirmDialog(this, "Antwort verwerfen?") != 1) {
            return;
        }
        close();
    }

    private void close() {
        API.getClientAPI().getQuestionAPI().releaseLock(question);
        Container parent = getParent();
        if (parent != null) {
            parent.remove(this);
            parent.repaint();
        }
        Repository.removeObject("OperatorModus");
        Repository.removeObject("dieFrage");
        if (Start.getInstance() != null) {
            Start.getInstance().clearRepository();
        }
    }
}
