package de.zalronix.mediatrix.api.client;

import de.zalronix.mediatrix.data.Folder;
import java.util.List;

/** Client API: Folders of a subproject. */
public interface ICFolder {

    List<Folder> loadFolderFromSubproject(int subprojectId);
}
