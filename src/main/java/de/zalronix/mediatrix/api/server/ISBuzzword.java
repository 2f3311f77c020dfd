package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.Buzzword;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/** Server API of ServerBuzzword, as its callers use it. */
public interface ISBuzzword {

    List<Buzzword> searchBuzzword(Connection con, String searchPattern, List<Integer> listOfSubprojectIds, boolean exactSearch) throws SQLException;
}
