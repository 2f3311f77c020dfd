package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.Account;
import java.sql.Connection;
import java.sql.SQLException;

/** Server API of ServerAccount, as its callers use it. */
public interface ISAccount {

    boolean delete(Connection con, Account account) throws SQLException;

    Account load(Connection con, int id) throws SQLException;

    boolean store(Connection con, Account account) throws SQLException;
}
