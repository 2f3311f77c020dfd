/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.dbo.identification;

import java.io.Serializable;

/** A category of a master, identified by its path, with the document descriptor stored for it. */
public class CategoryElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private long subcat;
    private String path;
    private DocumentDescriptor descriptor;

    public CategoryElement() {
    }

    public CategoryElement(long subcat, String path, DocumentDescriptor descriptor) {
        this.subcat = subcat;
        this.path = path;
        this.descriptor = descriptor;
    }

    public String getPath() {
        return path;
    }
}
