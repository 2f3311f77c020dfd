package de.zalronix.mediatrix.modules.htmltmpl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.zalronix.mediatrix.data.HTMLTemplate;

/**
 * Fuellt eine Mail-Vorlage: &lt;MBODY&gt; wird durch den Text, &lt;MSUBJECT&gt; durch den Betreff
 * ersetzt (Gross-/Kleinschreibung egal). Das Ergebnis wird der Code der Vorlage, den
 * getReplacedHTMLCode() dann liefert.
 */
public class TemplateMaker {

    private static final Pattern BODY = Pattern.compile("<MBODY>", Pattern.CASE_INSENSITIVE);
    private static final Pattern SUBJECT = Pattern.compile("<MSUBJECT>", Pattern.CASE_INSENSITIVE);

    public void buildMail(HTMLTemplate template, String templateText, String subject, String body) {
        String result = BODY.matcher(templateText).replaceAll(Matcher.quoteReplacement(body == null ? "" : body));
        result = SUBJECT.matcher(result).replaceAll(Matcher.quoteReplacement(subject == null ? "" : subject));
        template.setHTMLCode(result);
    }
}
