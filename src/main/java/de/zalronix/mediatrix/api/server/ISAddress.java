package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.Address;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/** Server API of ServerAddress, as its callers use it. */
public interface ISAddress {

    List<Address> loadAddressBook(Connection con, int projectId) throws SQLException;
}
