/* Stand-in for the utils library (outside code): tells HTML from plain text and turns HTML into plain text. */
package de.zalronix.utils;

import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/** Detects HTML markup in a text and converts HTML to plain text with its line structure. */
public final class HTMLDetection {

    /** An opening or closing tag of a common HTML element, or a doctype. */
    private static final Pattern HTML_TAG = Pattern.compile(
            "<!doctype\\s+html|</?(html|head|body|meta|style|title|p|br|div|span|font|b|i|u|s|strong|em|a|img|hr"
                    + "|table|thead|tbody|tr|td|th|ul|ol|li|dl|dt|dd|h[1-6]|pre|blockquote|center|sub|sup|small|big|code)"
                    + "(\\s[^>]*)?/?\\s*>",
            Pattern.CASE_INSENSITIVE);

    /** Elements that stand on lines of their own. */
    private static final Pattern BLOCK = Pattern.compile(
            "p|div|li|tr|table|ul|ol|dl|dt|dd|h[1-6]|pre|blockquote|center|hr|title");

    private HTMLDetection() {
    }

    public static boolean isHTML(String text) {
        return text != null && HTML_TAG.matcher(text).find();
    }

    /** The plain text of an HTML text; a text without markup is returned as it is, null as "". */
    public static String clearHTML(String text) {
        if (text == null) {
            return "";
        }
        if (!isHTML(text)) {
            return text;
        }
        Document document = Jsoup.parse(text);
        document.select("head, script, style").remove();
        final StringBuilder sb = new StringBuilder();
        NodeTraversor.traverse(new NodeVisitor() {
            public void head(Node node, int depth) {
                if (node instanceof TextNode) {
                    sb.append(((TextNode) node).text());
                } else if (node instanceof Element) {
                    String tag = ((Element) node).tagName();
                    if ("br".equals(tag)) {
                        sb.append('\n');
                    } else if (BLOCK.matcher(tag).matches()) {
                        newLine(sb);
                    } else if (("td".equals(tag) || "th".equals(tag)) && sb.length() > 0
                            && sb.charAt(sb.length() - 1) != '\n') {
                        sb.append('\t');
                    }
                }
            }

            public void tail(Node node, int depth) {
                if (node instanceof Element && BLOCK.matcher(((Element) node).tagName()).matches()) {
                    newLine(sb);
                }
            }
        }, document.body());
        // no blanks at line ends, at most one empty line in a row
        return sb.toString().replaceAll("[ \\t\\u00a0]+\n", "\n").replaceAll("\n{3,}", "\n\n").trim();
    }

    private static void newLine(StringBuilder sb) {
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
            sb.append('\n');
        }
    }
}
