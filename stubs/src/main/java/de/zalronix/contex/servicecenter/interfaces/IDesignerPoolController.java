/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.servicecenter.interfaces;

import de.zalronix.contex.dbo.designer.Designer_documentpool;

import java.awt.event.MouseEvent;

/** Controller of the document pool tab. */
public interface IDesignerPoolController {

    IDesignerPoolModel getModel();

    void lockDocument(Designer_documentpool pool);

    /** Takes over the edit made in the document viewer and releases the row. */
    void editDocument(MouseEvent event, Designer_documentpool pool);
}
