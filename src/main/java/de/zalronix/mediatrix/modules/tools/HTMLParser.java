/*
 * Converts between HTML text and W3C DOM nodes, and finds DOM nodes by value. convertToDOM parses
 * the text with jsoup and copies the result node by node into a fragment owned by a new Xerces
 * document. searchNodesInDOMByValue walks any DOM tree depth-first. convertFromDom writes a tree
 * back to markup in either HTML or XML style for void elements. Only constants are held, so the
 * one shared instance keeps no state between calls.
 */
package de.zalronix.mediatrix.modules.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.xerces.dom.DocumentImpl;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.TextNode;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wandelt HTML-Text in ein DOM (Xerces) und zurueck, und sucht Knoten nach ihrem Wert.
 */
public final class HTMLParser {

    /**
     * The single shared instance; the private constructor prevents any other.
     */
    private static final HTMLParser INSTANCE = new HTMLParser();

    /**
     * Matched against the lowercased tag name in write, and only for elements without children.
     */
    private static final Set<String> VOID_ELEMENTS = new HashSet<String>(Arrays.asList("area", "base", "br", "col",
            "embed", "hr", "img", "input", "link", "meta", "param", "source", "track", "wbr"));

    private HTMLParser() {
    }

    public static HTMLParser getInstance() {
        return INSTANCE;
    }

    /**
     * Ein vollstaendiges Dokument (mit &lt;html&gt;) wird als html-Element uebernommen, ein
     * Fragment als Inhalt des body.
     */
    public DocumentFragment convertToDOM(String html) {
        // Every call creates its own owner document, so the returned nodes must be imported before
        // they can be added to another document's tree.
        Document doc = new DocumentImpl();
        DocumentFragment fragment = doc.createDocumentFragment();
        String text = html == null ? "" : html;
        // A plain case-insensitive substring test, so "<html" anywhere in the text, even inside a
        // comment, selects the full-document path.
        if (text.toLowerCase().contains("<html")) {
            org.jsoup.nodes.Document parsed = Jsoup.parse(text);
            // child(0) is the first element child of the jsoup document, the html element; a
            // doctype is not an element and so is not copied.
            fragment.appendChild(convert(doc, parsed.child(0)));
        } else {
            for (org.jsoup.nodes.Node child : Jsoup.parseBodyFragment(text).body().childNodes()) {
                Node node = convert(doc, child);
                // convert returns null for node types it does not map, such as a doctype; they are
                // skipped.
                if (node != null) {
                    fragment.appendChild(node);
                }
            }
        }
        return fragment;
    }

    /**
     * Recursively copies one jsoup node and its subtree into doc. Elements keep their tag name,
     * attributes and children; text, script or style data, and comments become DOM text or comment
     * nodes.
     */
    private Node convert(Document doc, org.jsoup.nodes.Node node) {
        if (node instanceof org.jsoup.nodes.Element) {
            org.jsoup.nodes.Element source = (org.jsoup.nodes.Element) node;
            Element element = doc.createElement(source.tagName());
            for (Attribute attribute : source.attributes()) {
                try {
                    element.setAttribute(attribute.getKey(), attribute.getValue());
                } catch (DOMException e) {
                    // attribute name that is no valid XML name: dropped
                }
            }
            for (org.jsoup.nodes.Node child : source.childNodes()) {
                Node converted = convert(doc, child);
                if (converted != null) {
                    element.appendChild(converted);
                }
            }
            return element;
        }
        if (node instanceof TextNode) {
            // getWholeText yields decoded text, so "&amp;amp;" in the source is stored as "&amp;"
            // and escaped again by write.
            return doc.createTextNode(((TextNode) node).getWholeText());
        }
        if (node instanceof DataNode) {
            // Script and style content becomes an ordinary text node; write later emits it
            // unescaped because its parent is script or style.
            return doc.createTextNode(((DataNode) node).getWholeData());
        }
        if (node instanceof Comment) {
            return doc.createComment(((Comment) node).getData());
        }
        return null;
    }

    /** @return alle Attribut- und Textknoten, deren Wert gleich value ist, in Dokumentreihenfolge */
    public List<Node> searchNodesInDOMByValue(Node root, String value) {
        List<Node> result = new ArrayList<Node>();
        search(root, value, result);
        return result;
    }

    /**
     * Depth-first: an element's own attributes are added before anything in its subtree, which
     * gives the document-order result. value must not be null, since value.equals is called on it.
     */
    private void search(Node node, String value, List<Node> result) {
        NamedNodeMap attributes = node.getAttributes();
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                if (value.equals(attributes.item(i).getNodeValue())) {
                    result.add(attributes.item(i));
                }
            }
        }
        // Exact match with no trimming: a text node " Name" does not match "Name". Comment nodes
        // are never matched.
        if (node.getNodeType() == Node.TEXT_NODE && value.equals(node.getNodeValue())) {
            result.add(node);
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            search(children.item(i), value, result);
        }
    }

    /**
     * @param method "html": leere Elemente wie &lt;br&gt; ohne Endtag; sonst XML-Schreibweise &lt;br/&gt;
     */
    public String convertFromDom(Node root, String method) {
        StringBuilder sb = new StringBuilder();
        // A null or other method gives XML style, e.g. "<br/>".
        boolean html = "html".equalsIgnoreCase(method);
        NodeList children = root.getChildNodes();
        // A fragment or document contributes no markup of its own; only its children are written.
        if (root.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE || root.getNodeType() == Node.DOCUMENT_NODE) {
            for (int i = 0; i < children.getLength(); i++) {
                write(children.item(i), html, false, sb);
            }
        } else {
            write(root, html, false, sb);
        }
        return sb.toString();
    }

    private void write(Node node, boolean html, boolean raw, StringBuilder sb) {
        switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
            String name = node.getNodeName();
            sb.append('<').append(name);
            NamedNodeMap attributes = node.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node a = attributes.item(i);
                sb.append(' ').append(a.getNodeName()).append("=\"").append(escape(a.getNodeValue(), true)).append('"');
            }
            NodeList children = node.getChildNodes();
            // An empty "br" is written as "<br>" in html mode and "<br/>" otherwise; a void
            // element that has children gets a full start and end tag.
            if (VOID_ELEMENTS.contains(name.toLowerCase()) && children.getLength() == 0) {
                sb.append(html ? ">" : "/>");
                return;
            }
            sb.append('>');
            // The raw flag reaches direct children only, and write uses it only for text nodes;
            // each nested element computes its own.
            boolean rawText = name.equalsIgnoreCase("script") || name.equalsIgnoreCase("style");
            for (int i = 0; i < children.getLength(); i++) {
                write(children.item(i), html, rawText, sb);
            }
            sb.append("</").append(name).append('>');
            break;
        case Node.TEXT_NODE:
            // In script or style, text such as "a < b" is kept as is; elsewhere it becomes "a &lt;
            // b".
            sb.append(raw ? node.getNodeValue() : escape(node.getNodeValue(), false));
            break;
        case Node.COMMENT_NODE:
            sb.append("<!--").append(node.getNodeValue()).append("-->");
            break;
        default:
            // Other node types, such as CDATA sections or processing instructions, are left out of
            // the output.
            break;
        }
    }

    /**
     * The double quote is escaped only in attribute values: with attribute true, a<"b becomes
     * a&lt;&quot;b; with false, a&lt;"b.
     */
    private static String escape(String s, boolean attribute) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append(attribute ? "&quot;" : "\"");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
