/* Stand-in for the utils library (outside code): takes the body out of an HTML document. */
package de.zalronix.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Converts HTML texts. */
public final class HTMLConverter {

    private static final Pattern BODY = Pattern.compile("<body(\\s[^>]*)?>(.*?)(</body\\s*>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private HTMLConverter() {
    }

    /** The content of the body element, trimmed; a text without body element, trimmed; null as "". */
    public static String getBodyContent(String html) {
        if (html == null) {
            return "";
        }
        Matcher matcher = BODY.matcher(html);
        return (matcher.find() ? matcher.group(2) : html).trim();
    }
}
