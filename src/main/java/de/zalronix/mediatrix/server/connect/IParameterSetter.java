package de.zalronix.mediatrix.server.connect;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Setzt einen Wert als Parameter eines PreparedStatement.
 */
public interface IParameterSetter {

    void set(PreparedStatement ps, int index) throws SQLException;
}
