/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contexdesigner.servicecenter.controller;

import de.zalronix.contex.dbo.designer.Designer_documentpool;
import de.zalronix.contex.servicecenter.interfaces.IDesignerPoolController;
import de.zalronix.contex.servicecenter.interfaces.IDesignerPoolModel;

import java.awt.event.MouseEvent;

/** Controller of the document pool tab: acts on the rows of its model. */
public class DefaultDesignerPoolController implements IDesignerPoolController {

    private final IDesignerPoolModel model;

    public DefaultDesignerPoolController(IDesignerPoolModel model) {
        this.model = model;
    }

    public IDesignerPoolModel getModel() {
        return model;
    }

    public void lockDocument(Designer_documentpool pool) {
        model.lock(pool);
    }

    public void editDocument(MouseEvent event, Designer_documentpool pool) {
        model.unlock(pool);
    }

    /** Marks the row deleted at the given time; a time of 0 or less takes the mark away. */
    public void deleteDocumentContainer(long documentPoolId, long time) {
        Designer_documentpool pool = find(documentPoolId);
        if (pool != null) {
            pool.setDeletedTime(time > 0 ? time : 0);
        }
    }

    /** Marks the row deleted now. No process works on a row of the stand-in pool, so no force is needed. */
    public void deleteDocumentContainer(long documentPoolId, boolean forceAction) {
        deleteDocumentContainer(documentPoolId, System.currentTimeMillis());
    }

    public void undeleteFlag(long documentPoolId, long time) {
        Designer_documentpool pool = find(documentPoolId);
        if (pool != null) {
            pool.setDeletedTime(0);
        }
    }

    public void changePrio(long documentPoolId, int newPriority) {
        Designer_documentpool pool = find(documentPoolId);
        if (pool != null) {
            pool.setPriority(newPriority);
        }
    }

    private Designer_documentpool find(long documentPoolId) {
        for (Designer_documentpool pool : model.getPools()) {
            if (pool.getId() == documentPoolId) {
                return pool;
            }
        }
        return null;
    }
}
