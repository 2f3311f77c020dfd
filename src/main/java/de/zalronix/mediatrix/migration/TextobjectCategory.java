/*
 * Migrates the textbaustein_kategorie table in two steps on one connection with auto-commit off.
 * checkColumn adds an integer version column and rebuilds the primary key over t_id, tb_status,
 * k_id and version. setVersionForCategory then copies each category row once per nonzero version
 * found in history_tb_log, and removes the version-0 row for statuses 2 and 3. checkEntry guards
 * each insert so an existing key is not added twice, and TextobjectCategoryEntry carries one row's
 * key values to it. The column step must run first, because the later queries name the version
 * column; the DDL is chosen per database (MySQL, SQL Server or Oracle).
 */
package de.zalronix.mediatrix.migration;

import de.zalronix.base.Global;
import de.zalronix.base.MXProperties;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.modules.tools.logger.MediatrixLog;
import de.zalronix.mediatrix.util.Utils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbutils.DbUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class migrates the table textbaustein_kategorie. That table gets a new
 * Column "version".
 * 
 */
public class TextobjectCategory {

	/**
	 * Determines if the table has to be changed. In that case, the column
	 * version is added and the primary key is extended by it.
	 * 
	 * @param con
	 * @throws SQLException
	 */
	private static void checkColumn(Connection con) throws SQLException {
		Log.message("Creating new column for table `textbaustein_kategorie'");
		// Only the metadata of this query is used, to count the table's columns; no rows are read.
		PreparedStatement st = con.prepareStatement("SELECT * FROM textbaustein_kategorie");

		ResultSet rs = st.executeQuery();
		ResultSetMetaData metaData = rs.getMetaData();
		int colCount = metaData.getColumnCount();
		Statement alterStatement;
		Statement alterStatement1;
		Statement alterStatement2;
		// A count of four means the version column already exists, so a rerun skips the DDL. The
		// three-column table (t_id, tb_status, k_id) gives 3 and is altered; any count other than
		// 4 triggers the change.
		if (colCount != 4) {

			alterStatement = con.createStatement();
			alterStatement1 = con.createStatement();
			alterStatement2 = con.createStatement();

			// The column must exist before the new key can name it, and the old key must be
			// dropped before another primary key can be added, so the three statements run in this
			// order for each database. If none of the three checks matches, the statements are
			// created and closed without running.
			if (MXProperties.isMySql()) {
				alterStatement.executeUpdate("ALTER TABLE textbaustein_kategorie ADD version INT(10) NOT NULL DEFAULT 0");
				alterStatement1.executeUpdate("ALTER TABLE textbaustein_kategorie DROP PRIMARY KEY");
				alterStatement2.executeUpdate("ALTER TABLE textbaustein_kategorie ADD PRIMARY KEY (t_id, tb_status, k_id, version)");
			} else if (MXProperties.isMssql()) {
				alterStatement.executeUpdate("ALTER TABLE textbaustein_kategorie ADD version INT NOT NULL DEFAULT 0");
				// SQL Server drops the key by constraint name, so this relies on the key being
				// named PK_textbaustein_kategorie.
				alterStatement1.executeUpdate("ALTER TABLE textbaustein_kategorie DROP CONSTRAINT PK_textbaustein_kategorie");
				alterStatement2.executeUpdate("ALTER TABLE textbaustein_kategorie ADD CONSTRAINT PK_textbaustein_kategorie PRIMARY KEY (t_id, tb_status, k_id, version)");
			} else if (MXProperties.isOracle()) {
				alterStatement.executeUpdate("ALTER TABLE textbaustein_kategorie ADD version NUMBER(10,0) DEFAULT 0 NOT NULL");
				alterStatement1.executeUpdate("ALTER TABLE textbaustein_kategorie DROP PRIMARY KEY");
				alterStatement2.executeUpdate("ALTER TABLE textbaustein_kategorie ADD CONSTRAINT textbaustein_kategorie_PK PRIMARY KEY (t_id, tb_status, k_id, version)");
			}

			alterStatement.close();
			alterStatement1.close();
			alterStatement2.close();

			// The explicit commit is needed because main turns auto-commit off.
			con.commit();
		}

		rs.close();
		st.close();
	}

	/**
	 * Check every id column in the table textbaustein. These id values are
	 * checked against the table history_tb_log and will insert all existing
	 * versions in the table textbaustein_kategorie with their id column. This
	 * values came for the history table and are all existing. For status 2
	 * and 3 the old entries will be deleted.
	 * 
	 * The new primary key looks like: t_id, tb_status, k_id, version and every
	 * entry have to be unique!
	 * 
	 * @param con
	 * @throws SQLException
	 */
	private static void setVersionForCategory(Connection con) throws SQLException {
		PreparedStatement stSelectId = null;
		PreparedStatement stSelectVersion = null;
		PreparedStatement stSelectEntry = null;
		PreparedStatement stDelete = null;
		PreparedStatement stInsert = null;
		ResultSet rsSelectId = null;
		ResultSet rsSelectVersion = null;
		ResultSet rsSelectEntry = null;

		try {
			// Five statements are prepared once and reused with new parameters for every row, and
			// all are closed in the finally block.
			stSelectId = con.prepareStatement("SELECT id FROM textbaustein");
			stSelectEntry = con.prepareStatement("SELECT * FROM textbaustein_kategorie WHERE t_id = ?");
			// The version list depends only on tb_id, so every category row of one text object
			// receives the same set of versions.
			stSelectVersion = con.prepareStatement("SELECT version FROM history_tb_log WHERE tbid = ? AND version != 0");
			stInsert = con.prepareStatement("INSERT INTO textbaustein_kategorie (t_id, tb_status, k_id, version) VALUES (?, ?, ?, ?)");
			if (MXProperties.isMySql()) {
				// MySQL and SQL Server remove at most one matching version-0 row; the remaining
				// branch removes every match.
				stDelete = con.prepareStatement("DELETE FROM textbaustein_kategorie WHERE t_id = ? AND tb_status = ? AND k_id = ? AND version = 0 LIMIT 1");
			} else if (MXProperties.isMssql()) {
				stDelete = con.prepareStatement("DELETE TOP(1) FROM textbaustein_kategorie WHERE t_id = ? AND tb_status = ? AND k_id = ? AND version = 0");
			} else {
				stDelete = con.prepareStatement("DELETE FROM textbaustein_kategorie WHERE t_id = ? AND tb_status = ? AND k_id = ? AND version = 0");
			}

			rsSelectId = stSelectId.executeQuery();

			while (rsSelectId.next()) {
				int tb_id = rsSelectId.getInt("id");
				stSelectEntry.setInt(1, tb_id);
				rsSelectEntry = stSelectEntry.executeQuery();
				while (rsSelectEntry.next()) {
					int k_id = rsSelectEntry.getInt("k_id");
					int tb_status = rsSelectEntry.getInt("tb_status");

					stSelectVersion.setInt(1, tb_id);
					rsSelectVersion = stSelectVersion.executeQuery();
					boolean hasVersionedCopy = false;
					while (rsSelectVersion.next()) {
						hasVersionedCopy = true;
						// Example: text object 7 has rows (status 1, k_id 4) and (status 3, k_id
						// 5), and history versions 1 and 2. It gains (7,2,4,1), (7,2,4,2),
						// (7,3,5,1) and (7,3,5,2). Only (7,3,5,0) is then deleted, since status 1
						// is neither 2 nor 3.
						TextobjectCategoryEntry tCEntry = new TextobjectCategoryEntry(tb_id, rsSelectEntry.getInt("tb_status"), rsSelectEntry.getInt("k_id"), rsSelectVersion.getInt("version"));
						// insert only if that entry is not existing yet
						if (checkEntry(con, tCEntry)) {
							stInsert.setInt(1, tb_id);
							// Status 3 is kept and every other status, including 1, is written as
							// 2, matching the status that checkEntry searches for.
							if (tb_status == 3) {
								stInsert.setInt(2, 3);
							} else {
								stInsert.setInt(2, 2);
							}
							stInsert.setInt(3, tCEntry.getK_id());
							stInsert.setInt(4, tCEntry.getVersion());
							stInsert.executeUpdate();
							// Each insert is committed on its own, so a later exception leaves the
							// rows already written in place.
							con.commit();
						}
					}
					// The version-0 row is kept when history has no nonzero version for the text
					// object, so such objects keep their only row.
					if (hasVersionedCopy && (tb_status == 2 || tb_status == 3)) {
						stDelete.setInt(1, tb_id);
						stDelete.setInt(2, tb_status);
						stDelete.setInt(3, k_id);
						stDelete.executeUpdate();
						con.commit();
					}
				}
			}
		} finally {
			DbUtils.closeQuietly(stSelectId);
			DbUtils.closeQuietly(stSelectVersion);
			DbUtils.closeQuietly(stSelectEntry);
			DbUtils.closeQuietly(stDelete);
			DbUtils.closeQuietly(stInsert);
			DbUtils.closeQuietly(rsSelectId);
			DbUtils.closeQuietly(rsSelectVersion);
			DbUtils.closeQuietly(rsSelectEntry);
		}
	}

	/**
	 * If that entry already exist return false
	 * 
	 * @param con
	 * @param tCEntry
	 * @return
	 * @throws SQLException
	 */
	private static boolean checkEntry(Connection con, TextobjectCategoryEntry tCEntry) throws SQLException {
		PreparedStatement st = null;

		// Returns true when no row with this full key exists, meaning the caller may insert. The
		// status is mapped 3 to 3 and anything else to 2, exactly as the insert does, so the check
		// looks for the row that would be written.
		st = con.prepareStatement("SELECT * FROM textbaustein_kategorie WHERE t_id = ? AND tb_status = ? AND k_id = ? AND version= ?");
		ResultSet rs = null;

		try {
			st.setInt(1, tCEntry.getTb_id());
			st.setInt(2, tCEntry.getTb_status() == 3 ? 3 : 2);
			st.setInt(3, tCEntry.getK_id());
			st.setInt(4, tCEntry.getVersion());
			rs = st.executeQuery();
			if (rs.next()) {
				return false;
			}
		} finally {
			if (rs != null)
				rs.close();
			st.close();
		}
		return true;
	}

	/**
	 * Mainmethod to activate the actual migration.
	 * 
	 * @param args
	 */
	public static void main(String args[]) {
		String unitHomeValue;
		// Accepts either no arguments, which uses the user's home directory, or exactly --config
		// followed by a path; any other form throws.
		if (args.length == 2 && args[0].equals("--config")) {
			unitHomeValue = args[1];
		} else if (args.length == 0) {
			unitHomeValue = System.getProperty("user.home");
		} else {
			throw new IllegalArgumentException("Paramaters must be --config <path to mediatrix.properties>");
		}

		File unitHomeFile = new File(unitHomeValue).getAbsoluteFile();
		// A path to the properties file itself is reduced to its directory, e.g.
		// /opt/mx/mediatrix.properties becomes /opt/mx.
		if (unitHomeFile.isFile())
			unitHomeFile = unitHomeFile.getParentFile();
		String unitHome = unitHomeFile.getAbsolutePath();

		Global.changePathToConfig(unitHome);
		Utils.loadLogProperties();
		Log.init("TextobjectCategory");
		Logger logger = Logger.getLogger(MediatrixLog.class);
		logger.setLevel(Level.INFO);

		IConnectionPool pool = DBConnectionPoolFactory.getPool();
		Connection con = null;
		try {
			con = pool.getCon();
			// Auto-commit is off so each step decides where it commits; the finally block commits
			// any remaining work before the connection goes back to the pool.
			con.setAutoCommit(false);
			checkColumn(con);
			setVersionForCategory(con);

		} catch (Exception ex) {
			// An exception from either step is logged here and stops the migration, while rows
			// already committed stay.
			Log.exception(ex, true);
		} finally {
			if (con != null) {
				try {
					con.commit();
				} catch (SQLException e) {
					Log.logerror(e);
				}
				pool.releaseCon(con);
			}
		}
	}

	/**
	 * Objectrepresentation of the table textbaustein_kategorie.
	 * 
	 */
	static class TextobjectCategoryEntry {
		/**
		 * These are the key values of one row, fixed at construction; the constructor is private
		 * but still reachable from the enclosing class.
		 */
		final int tb_id;
		final int tb_status;
		final int k_id;
		final int version;

		private TextobjectCategoryEntry(final int tb_id, final int tb_status, final int k_id, final int version) {
			this.tb_id = tb_id;
			this.tb_status = tb_status;
			this.k_id = k_id;
			this.version = version;
		}

		public int getTb_id() {
			return tb_id;
		}

		public int getTb_status() {
			return tb_status;
		}

		public int getK_id() {
			return k_id;
		}

		public int getVersion() {
			return version;
		}

	}
}
