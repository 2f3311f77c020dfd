package de.zalronix.mediatrix.api.client;

import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObjectInfo;
import de.zalronix.mediatrix.data.Document;
import de.zalronix.mediatrix.data.Subproject;
import java.util.List;

/** Client API: Text modules as the client reads and locks them. */
public interface ICTextObject {

    ITextObject load(int textObjectId);

    /** Reloads the text module's contents from the server into the given object. */
    void refresh(ITextObject textObject);

    boolean setLock(ITextObject textObject);

    boolean releaseLock(ITextObject textObject);

    List<ITextObjectInfo> loadProjectTextObjectInfos(int projectId);

    List<Document> loadHistoryAttachments(int textObjectId, int version, int projectId);

    List<ITextObject> loadTextObjectsFromSubproject(Subproject subproject);
}
