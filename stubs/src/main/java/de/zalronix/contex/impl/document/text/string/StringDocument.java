/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.impl.document.text.string;

import de.zalronix.contex.interfaces.document.CDocument;

import java.nio.charset.StandardCharsets;

/** A document made of a plain text: one page, the text is its payload (UTF-8). */
public class StringDocument implements CDocument {

    private static final long serialVersionUID = 1L;

    private final String title;
    private final String content;
    private String formtype;
    private String uri;

    public StringDocument(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContentAsString() {
        return content;
    }

    public byte[] getPayload() {
        return content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8);
    }

    public int getPageCount() {
        return 1;
    }

    public String getFormtype() {
        return formtype;
    }

    public void setFormtype(String formtype) {
        this.formtype = formtype;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
