/*
 * Declares the server's Rule lookups. Each runs on a JDBC Connection that the caller passes in,
 * and each may throw SQLException and ClassNotFoundException, most of them IOException as well.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.rule.Rule;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/** Server API of ServerRule, as its callers use it. */
public interface ISRule {

    /**
     * The element types and order of this untyped list are not checked by the compiler, so they
     * must match what the implementation reads.
     */
    Rule getActiveRule(Connection con, List<Object> parameter) throws SQLException, IOException, ClassNotFoundException;

    Rule getActiveRule(Connection con, int projectId, String interfaceName) throws SQLException, IOException, ClassNotFoundException;

    List<String> getAllInstalledInterfaceNames(Connection con, List<Integer> parameter) throws SQLException, ClassNotFoundException;

    Rule getRule(Connection con, List<Object> parameter) throws SQLException, IOException, ClassNotFoundException;
}
