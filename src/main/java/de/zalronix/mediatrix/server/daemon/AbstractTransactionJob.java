package de.zalronix.mediatrix.server.daemon;

import de.zalronix.base.UnitDirectory;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A daemon job that works for one unit on one pooled connection without auto-commit: a failure is
 * logged and rolled back; the connection goes back to the pool in any case.
 */
public abstract class AbstractTransactionJob implements IDaemonJob {

    protected final String unit;

    protected AbstractTransactionJob(String unit) {
        this.unit = unit;
    }

    @Override
    public void run() {
        UnitDirectory.getInstance().getUnitInfo().setUnitName(unit);
        Connection con = DBConnectionPoolFactory.getPool().getCon();
        try {
            con.setAutoCommit(false);
            work(con);
        } catch (Throwable t) {
            Log.message(failure());
            Log.exceptionThrowable(t);
            try {
                con.rollback();
            } catch (SQLException e) {
                Log.exception(e);
            }
        } finally {
            DBConnectionPoolFactory.getPool().releaseCon(con);
        }
    }

    /** The job's work; it commits what it has done. */
    protected abstract void work(Connection con) throws Throwable;

    /** The line logged when the work fails. */
    protected abstract String failure();
}
