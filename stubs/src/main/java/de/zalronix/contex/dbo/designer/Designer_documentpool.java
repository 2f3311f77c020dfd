/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.dbo.designer;

import de.zalronix.contex.impl.document.CDocumentContainer;
import de.zalronix.contex.interfaces.document.CDocument;

import java.io.Serializable;

/** A row of the designer's document pool: a document container waiting for its process. */
public class Designer_documentpool implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final CDocumentContainer<CDocument> container;
    private String parameter;
    private int priority;
    private long deletedTime;

    public Designer_documentpool(long id, CDocumentContainer<CDocument> container, String parameter, int priority) {
        this.id = id;
        this.container = container;
        this.parameter = parameter;
        this.priority = priority;
    }

    public long getId() {
        return id;
    }

    public CDocumentContainer<CDocument> getContainer() {
        return container;
    }

    /** The process parameters the document is to run with. */
    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /** When the row was marked deleted, 0 if it is not. */
    public long getDeletedTime() {
        return deletedTime;
    }

    public void setDeletedTime(long deletedTime) {
        this.deletedTime = deletedTime;
    }
}
