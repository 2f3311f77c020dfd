package de.zalronix.mediatrix.server.demon;

import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.commons.dbutils.DbUtils;

public class EmailDemonUtils {

	// HELPER

	/**
	 * Gibt alle Fragen Frei, die seit min Zeit gesperrt sind
	 * 
	 * @param con
	 * @param min
	 *            Anzahl Minuten, die gesperrte Questions im gesperrten Zustand sind
	 */
	public static void clearLocks(Connection con, int min) {
		PreparedStatement ps = null;
		try {
			ps = con
					.prepareStatement("update frage set gesperrtvon=0, gesperrtam=0 where gesperrtvon = ? and gesperrtam <= ?  ");
			// Only rows with gesperrtvon 2 are released.
			ps.setInt(1, 2);
			// Cutoff example: min 120 gives now minus 7,200,000 ms. min 0 releases every such lock
			// up to now.
			ps.setLong(2, System.currentTimeMillis()
					- (new Integer(min * 1000 * 60).longValue()));
			ps.executeUpdate();

			// Commits only when auto-commit is off. Errors are logged, not thrown.
			if (!con.getAutoCommit()) {
				con.commit();
			}
		} catch (Exception e) {
			Log.exception(e);
		} finally {
			DbUtils.closeQuietly(ps);
		}
	}

	/**
	 * Gibt alle gesperrten Fragen frei
	 * 
	 * @param con
	 */
	public static void clearLocks(Connection con) {
		clearLocks(con, 0);
	}
}
