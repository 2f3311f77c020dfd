package de.zalronix.mediatrix.api.interfaces.popup;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/** A selection of cases, e.g. from a search or a list, that the server resolves to case ids. */
public interface ISelection {

    List<Integer> getCases(Connection con) throws SQLException;
}
