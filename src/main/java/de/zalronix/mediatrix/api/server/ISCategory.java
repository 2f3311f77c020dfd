package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.api.interfaces.textobjects.ITextCategory;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/** Server API of ServerCategory, as its callers use it. */
public interface ISCategory {

    List<ITextCategory> getCategoryList(Connection c) throws SQLException;

    ITextCategory store(Connection c, ITextCategory k) throws SQLException;
}
