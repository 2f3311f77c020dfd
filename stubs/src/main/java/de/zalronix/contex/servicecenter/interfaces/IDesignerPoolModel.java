/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.servicecenter.interfaces;

import de.zalronix.contex.dbo.designer.Designer_documentpool;
import de.zalronix.contex.impl.document.CDocumentContainer;
import de.zalronix.contex.interfaces.document.CDocument;

import java.io.Serializable;
import java.util.List;

/** The rows of the document pool and the row opened last. */
public interface IDesignerPoolModel {

    /** Outcome of locking a row for viewing: already() when someone else holds the lock. */
    class LockResult implements Serializable {

        private static final long serialVersionUID = 1L;

        private final boolean already;

        public LockResult(boolean already) {
            this.already = already;
        }

        public boolean already() {
            return already;
        }
    }

    List<Designer_documentpool> getPools();

    /** The row locked last, or null. */
    Designer_documentpool getFullDocPool();

    /** The documents of the row locked last, or null. */
    CDocumentContainer<CDocument> getContainer();

    /** The outcome of the last lock, or null. */
    LockResult getLockResult();

    /** Locks the row for viewing and makes it the row opened last. */
    void lock(Designer_documentpool pool);

    /** Releases the lock on the row. */
    void unlock(Designer_documentpool pool);
}
