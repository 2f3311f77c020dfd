/*
 * Declares MetaInformationInt persistence: loading one entry by id, loading a list by email id,
 * and storing one entry with success reported as a boolean.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.metainformation.MetaInformationInt;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/** Server API of ServerMetaInformation, as its callers use it. */
public interface ISMetaInformation {

    MetaInformationInt load(Connection con, int id) throws SQLException;

    List<MetaInformationInt> loadByEmailId(Connection con, int emailid) throws SQLException;

    boolean store(Connection con, MetaInformationInt metainfo) throws SQLException;
}
