package de.zalronix.mediatrix.client.dialog.objects.answer;

import de.zalronix.mediatrix.MailParser;
import de.zalronix.mediatrix.data.Question;

import java.awt.Component;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * Resolves the MX tags of a text on the client. Tags without a value are asked from the operator,
 * or reported by a CannotResolveMXTagsException.
 */
public class MailParserClient extends MailParser {

    private static final Pattern MX_TAG = Pattern.compile("<MX:([^>]*)>");

    private final Question question;

    /** @param question the question the text belongs to (named when asking for values) */
    public MailParserClient(Question question) {
        this.question = question;
    }

    /**
     * @param parent parent of the input dialogs
     * @param ask    ask the operator for the value of each unknown tag; otherwise throw
     * @return the text with all tags replaced
     */
    public String getMail(Component parent, boolean ask) throws CannotResolveMXTagsException {
        String text = getMail();
        List<String> unresolved = new ArrayList<String>();
        Matcher m = MX_TAG.matcher(text);
        while (m.find()) {
            if (!unresolved.contains(m.group())) {
                unresolved.add(m.group());
            }
        }
        if (unresolved.isEmpty()) {
            return text;
        }
        if (!ask) {
            throw new CannotResolveMXTagsException(unresolved);
        }
        Map<String, String> values = new LinkedHashMap<String, String>();
        String title = question != null && question.getId() > 0 ? "MX-Tags (Frage " + question.getId() + ")" : "MX-Tags";
        for (String tag : unresolved) {
            String value = JOptionPane.showInputDialog(parent, "Wert für " + tag, title, JOptionPane.QUESTION_MESSAGE);
            if (value == null) {
                throw new CannotResolveMXTagsException(unresolved);
            }
            values.put(tag, value);
        }
        // one pass, so a typed value is put in as it is
        StringBuffer result = new StringBuffer();
        m.reset();
        while (m.find()) {
            m.appendReplacement(result, Matcher.quoteReplacement(values.get(m.group())));
        }
        m.appendTail(result);
        return result.toString();
    }
}
