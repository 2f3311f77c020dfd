package de.zalronix.mediatrix.api.interfaces;

import java.sql.Connection;

/** A pool of database connections of the current unit. */
public interface IConnectionPool {

    /** @return a connection; a failure to connect is thrown unchecked */
    Connection getCon();

    void releaseCon(Connection con);
}
