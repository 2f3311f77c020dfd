/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.interfaces.document;

import java.io.Serializable;

/** A document handed to the engine: its raw payload, its text and what is known about it. */
public interface CDocument extends Serializable {

    String getTitle();

    /** The document's text, or null when it has none. */
    String getContentAsString();

    byte[] getPayload();

    int getPageCount();

    String getFormtype();

    void setFormtype(String formtype);

    String getUri();

    void setUri(String uri);
}
