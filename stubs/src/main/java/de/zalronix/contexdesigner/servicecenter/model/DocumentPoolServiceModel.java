/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contexdesigner.servicecenter.model;

import de.zalronix.contex.dbo.designer.Designer_documentpool;
import de.zalronix.contex.impl.document.CDocumentContainer;
import de.zalronix.contex.interfaces.document.CDocument;
import de.zalronix.contex.servicecenter.interfaces.IDesignerPoolModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rows of the engine's document pool as the service center shows them. No document enters
 * the stand-in engine's pool, so the list starts empty.
 */
public class DocumentPoolServiceModel implements IDesignerPoolModel {

    private final List<Designer_documentpool> pools = new ArrayList<Designer_documentpool>();
    private final Set<Long> locked = new HashSet<Long>();
    private Designer_documentpool fullDocPool;
    private LockResult lockResult;

    public List<Designer_documentpool> getPools() {
        return pools;
    }

    public Designer_documentpool getFullDocPool() {
        return fullDocPool;
    }

    public CDocumentContainer<CDocument> getContainer() {
        return fullDocPool == null ? null : fullDocPool.getContainer();
    }

    public LockResult getLockResult() {
        return lockResult;
    }

    public synchronized void lock(Designer_documentpool pool) {
        lockResult = new LockResult(!locked.add(pool.getId()));
        fullDocPool = pool;
    }

    public synchronized void unlock(Designer_documentpool pool) {
        locked.remove(pool.getId());
    }
}
