/*
 * Declares server operations on text modules: creating one from a ResultSet, listing them by
 * subproject id or by a parameter list, loading them short or dirty by id, setting categories, and
 * storing. All of them take a JDBC connection from the caller.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/** Server API of ServerTextObject, as its callers use it. */
public interface ISTextObject {

    ITextObject createTextObject(Connection con, ResultSet rs, boolean fullLoad) throws SQLException;

    List<ITextObject> getTextObjects(Connection con, int subprojectId) throws SQLException;

    /**
     * The client's text-module persistence sends a six-element list under this method name:
     * category id, filter text, a flag, two integers and another flag.
     */
    List<ITextObject> getTextObjects(Connection con, List<Object> param) throws SQLException;

    ITextObject loadCategory(Connection con, ITextObject to) throws SQLException;

    ITextObject loadCategory(Connection con, ITextObject to, int status) throws SQLException;

    ITextObject loadDirty(Connection con, int id) throws SQLException;

    ITextObject loadShort(Connection con, int id) throws SQLException;

    void setCategoryInTextObject(Connection con, ITextObject tb, int status) throws SQLException;

    ITextObject store(Connection con, ITextObject tb) throws SQLException;
}
