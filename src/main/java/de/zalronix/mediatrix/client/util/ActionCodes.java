package de.zalronix.mediatrix.client.util;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IEditorContainer;
import de.zalronix.mediatrix.api.interfaces.textobjects.IActionCodes;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.client.dialog.objects.answer.CannotResolveMXTagsException;
import de.zalronix.mediatrix.client.dialog.objects.answer.MailParserClient;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Language;
import de.zalronix.mediatrix.data.MXTagTable;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.TextObject;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Action codes of the editors: inserting text modules (also by typing "#id#") and resolving the
 * MX tags (variables) of the question, case, customer and operator in the editor text.
 */
public final class ActionCodes {

    /** "#" + text module id, completed by the typed closing "#". */
    private static final Pattern SHORTCUT = Pattern.compile("#(\\d+)$");

    private ActionCodes() {
    }

    /**
     * Typing "#id#" in the editor replaces it by the e-mail text (or with selfService the
     * self-service text) of that text module, if the module's language is one of the given ones.
     */
    public static void insertTextObject(KeyEvent e, IActionCodes target, boolean selfService, Set<Language> languages) {
        if (e.getKeyChar() != '#') {
            return;
        }
        IEditorContainer editor = target.getEditorContainer();
        if (editor == null || editor.getEditorPane() == null) {
            return;
        }
        int caret = editor.getEditorPane().getCaretPosition();
        String before;
        try {
            before = editor.getEditorPane().getDocument().getText(0, caret);
        } catch (javax.swing.text.BadLocationException ex) {
            return;
        }
        Matcher m = SHORTCUT.matcher(before);
        if (!m.find()) {
            return;
        }
        ITextObject ito = API.getClientAPI().getTextObjectAPI().load(Integer.parseInt(m.group(1)));
        if (!(ito instanceof TextObject)) {
            return;
        }
        TextObject text = (TextObject) ito;
        if (languages != null && !languages.isEmpty() && !languages.contains(Language.valueOf(text.getLanguage()))) {
            return;
        }
        String content = selfService ? text.getSelfServiceLongDescription() : text.getLongDescription();
        if (content == null || !target.preInsertTextModule(text)) {
            return;
        }
        e.consume();
        try {
            editor.getEditorPane().getDocument().remove(m.start(), m.group().length());
        } catch (javax.swing.text.BadLocationException ex) {
            return;
        }
        editor.insert(content, m.start());
        target.postInsertTextModule(text);
    }

    /** Inserts the e-mail text of the text module at the caret, unless the target refuses it. */
    public static void insertTextObject(IActionCodes target, TextObject text) {
        IEditorContainer editor = target.getEditorContainer();
        if (editor == null || text.getLongDescription() == null || !target.preInsertTextModule(text)) {
            return;
        }
        editor.insert(text.getLongDescription(), editor.getCaretPosition());
        target.postInsertTextModule(text);
    }

    /** Replaces the MX tags in the editor text by the values of operator, question, case and customer. */
    public static void resolveVariables(IActionCodes target) {
        IEditorContainer editor = target.getEditorContainer();
        if (editor == null) {
            return;
        }
        Question question = target.getQuestion();
        MXTagTable table = new MXTagTable(Misc.getCustomerBasisBundle());
        table.initOperator(API.getClientAPI().getConnectionAPI().getCurrentOperator());
        table.initQuestion(question, false);
        Customer customer = target.getCustomer();
        if (question != null && question.getCaseId() != 0) {
            Case c = API.getClientAPI().getCaseAPI().load(question.getCaseId());
            table.initCase(c);
            if (customer == null && c != null) {
                customer = API.getClientAPI().getCustomerAPI().load(c.getCustomerId());
            }
        }
        table.initCustomer(customer);
        MailParserClient parser = new MailParserClient(question);
        parser.setMail(editor.getText());
        parser.setReplacements(table.getReplacementsTable());
        try {
            editor.setText(parser.getMail(target instanceof Component ? (Component) target : null, false));
        } catch (CannotResolveMXTagsException ex) {
            // known tags are replaced anyway; the rest stays for cutMX
            editor.setText(parser.getMail());
            Log.debug(ex.getMessage());
        }
    }
}
