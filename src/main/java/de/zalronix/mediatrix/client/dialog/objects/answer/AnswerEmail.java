package de.zalronix.mediatrix.client.dialog.objects.answer;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.EditorFactory;
import de.zalronix.mediatrix.api.interfaces.IEditorContainer;
import de.zalronix.mediatrix.api.interfaces.textobjects.IActionCodes;
import de.zalronix.mediatrix.client.util.ActionCodes;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.TextObject;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

/**
 * The answer e-mail being written to a question: header fields and the editor for the text, in
 * which typing "#id#" inserts that text module.
 */
public class AnswerEmail extends JPanel implements IActionCodes {

    private static final long serialVersionUID = 1L;

    private final Question question;
    private final Answer answer;
    private final AnswerHeader header;
    private final IEditorContainer editor;
    private Customer customer;
    private boolean customerLoaded;

    public AnswerEmail(Question question, Answer answer) {
        super(new BorderLayout());
        this.question = question;
        this.answer = answer;
        header = new AnswerHeader(answer);
        editor = EditorFactory.getEditorContainer(API.getClientAPI().getProjectAPI().load(question.getProjectId()));
        editor.setText(answer.getBody() == null ? "" : answer.getBody());
        editor.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                ActionCodes.insertTextObject(e, AnswerEmail.this, false, null);
            }
        });
        add(header, BorderLayout.NORTH);
        add(editor.getMainPanel(), BorderLayout.CENTER);
    }

    /** The answer with the header fields and the editor text written into it. */
    public Answer getAnswer() {
        header.commit(answer);
        answer.setBody(editor.getText());
        answer.setContentType(editor.isHtml() ? "text/html" : "text/plain");
        return answer;
    }

    public AnswerHeader getAnswerHeader() {
        return header;
    }

    public IEditorContainer getEditorContainer() {
        return editor;
    }

    public Question getQuestion() {
        return question;
    }

    /** The customer of the question (loaded once). */
    public Customer getCustomer() {
        if (!customerLoaded) {
            customer = API.getClientAPI().getCustomerAPI().loadCustomerFromQuestion(question);
            customerLoaded = true;
        }
        return customer;
    }

    /** Only text modules of the question's project (or of no project) may be inserted. */
    public boolean preInsertTextModule(TextObject text) {
        return text.getProjectId() == 0 || text.getProjectId() == question.getProjectId();
    }

    /** The operator goes on writing after the inserted text. */
    public void postInsertTextModule(TextObject text) {
        editor.requestFocus();
    }
}
