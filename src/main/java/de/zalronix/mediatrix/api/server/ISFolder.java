/*
 * Declares loading a Folder by id, two folder listings for a subproject id, and removing folders
 * from subprojects given a list of folder ids.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.Folder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/** Server API of ServerFolder, as its callers use it. */
public interface ISFolder {

    void deleteFolderFromSubprojects(Connection con, List<Integer> listOfFolderIds) throws SQLException;

    /**
     * Has the same parameters and return type as getFolderFromSubproject, so only the
     * implementation separates the two.
     */
    List <Folder> getAllFolderForSubproject(Connection con, int id) throws SQLException;

    List<Folder> getFolderFromSubproject(Connection con, int id) throws SQLException;

    Folder load(Connection con, int id) throws SQLException;
}
