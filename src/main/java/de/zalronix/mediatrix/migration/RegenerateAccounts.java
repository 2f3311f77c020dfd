/*
 * Recreates missing konto rows from account names that are used in emails. The command-line
 * arguments choose the configuration directory. One connection with auto-commit off then runs four
 * steps in order. First it collects the distinct trimmed account names per project from email rows
 * reached through frage and teilprojekt. Next it collects the names already in konto per project,
 * then removes the second set from the first, and finally inserts what is left with new sequencer
 * ids. The two maps are the state passed between these steps.
 */
package de.zalronix.mediatrix.migration;

import de.zalronix.base.Global;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.modules.tools.logger.MediatrixLog;
import de.zalronix.mediatrix.util.Utils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.dbutils.DbUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RegenerateAccounts {


	/**
	 * Maps a project id to the trimmed account names found in linked email rows; after
	 * updateFromEmailSet it holds only the names still missing from konto for that project.
	 */
	private final HashMap<Integer, Set<String>> fromEmailMap = new HashMap<>();
	/**
	 * Maps a project id to the account names already present in konto; it is used only to subtract
	 * from fromEmailMap.
	 */
	private final HashMap<Integer, Set<String>> accountMap = new HashMap<>();


	/**
	 * All work runs from the constructor, so creating an instance performs the whole migration.
	 */
	private RegenerateAccounts(String[] args){
		init(args);
	}

	private void init(String[] args){

		String unitHomeValue;
		// Accepts exactly "--config <path>" or no arguments at all; anything else throws before
		// the database is touched.
		if (args.length == 2 && args[0].equals("--config")){
			unitHomeValue = args[1];
		}else if (args.length == 0)
		{
			unitHomeValue = System.getProperty("user.home");
		}else{
			throw new IllegalArgumentException("Parameters must be --config <path to mediatrix.properties>");
		}

		File unitHomeFile = new File(unitHomeValue).getAbsoluteFile();
		// get the home directory of mediatrix
		if(unitHomeFile.isFile()){
			unitHomeFile = unitHomeFile.getParentFile();
		}
		String unitHome = unitHomeFile.getAbsolutePath();
		Global.changePathToConfig(unitHome);

		Utils.loadLogProperties();
		Log.init("RegenerateAccounts");
		Logger logger = Logger.getLogger(MediatrixLog.class);

		logger.setLevel(Level.INFO);

		IConnectionPool pool = DBConnectionPoolFactory.getPool();
		Connection con = null;


		// Order matters: both maps must be filled before updateFromEmailSet subtracts one from the
		// other, and the subtraction must come before the inserts, or names already in konto would
		// be inserted again.
		try {
			con = pool.getCon();
			con.setAutoCommit(false);
			// get distinct kontoname from email table;
			getAccountNamesFromEmailTable(con);
			// get map from account table

			getAccountNamesFromAccounts(con);

			// remove accounts with same name
			updateFromEmailSet();
			// insert the remaining account names into the account table
			updateAccountTable(con);


		}catch (Exception ex) {
			// An exception rolls back any inserts made so far; the finally block below still calls
			// commit and returns the connection to the pool in every case.
			if (con != null) {
				try {
					con.rollback();
				} catch (SQLException e) {
					Log.exception(e);
				}
			}
			Log.exception(ex, true);
		}finally {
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
	 * Inserts one konto row per remaining (project, name) pair and takes each id from
	 * ServerSequencer. Both name and kontoname get the account name, and geloeschtam gets the same
	 * fixed value in every row. Example: fromEmailMap {7=[Support]} yields a single insert with
	 * projekt 7 and name "Support".
	 */
	private void updateAccountTable(Connection con)throws SQLException{
		Set<Map.Entry<Integer, Set<String>>> hashSet = fromEmailMap.entrySet();
		String insertSQL = "INSERT INTO konto (id,projekt,name,kontoname,geloeschtam) VALUES (?,?,?,?,?)";
		for(Map.Entry<Integer, Set<String>> e : hashSet){
			int proId = e.getKey().intValue();
			Set<String> set = e.getValue();
			for(String accountName : set){

				int maxId = ServerSequencer.GetId("konto");

				// A new statement is prepared for each row and closed in finally even when
				// executeUpdate throws; that exception reaches init, which rolls back.
				PreparedStatement stmt = con.prepareStatement(insertSQL);
				try {
					stmt.setInt(1, maxId);
					stmt.setInt(2, proId);
					stmt.setString(3, accountName);
					stmt.setString(4, accountName);
					stmt.setLong(5, 20150402);
					stmt.executeUpdate();
				} finally {
					stmt.close();
				}

			}
		}
	}

	/**
	 * Removes from each project's email names those already in konto for the same project, using
	 * exact string equality on trimmed names. Example: email {7=[Sales, Support]} and konto
	 * {7=[Sales]} leave {7=[Support]}. Projects with no konto rows keep all their names.
	 */
	private void updateFromEmailSet(){
		for(int proId : fromEmailMap.keySet()){
			Set<String> accountSet = accountMap.get(proId);
			if(accountSet != null){
				Set<String> fromEMAILSet = fromEmailMap.get(proId);
				fromEMAILSet.removeAll(accountSet);
			}
		}
	}

	public static void main(String[] args){

		new RegenerateAccounts(args);

	}

	/**
	 * Adds the name to the project's set and creates the set on first use. The HashSet cast holds
	 * because this method creates every set in both maps, and duplicate names collapse into one
	 * entry.
	 */
	private static void putIntoMap(AccountInfo accountInfo, HashMap<Integer, Set<String>> map) {

		int proId = accountInfo.getProId();
		String accountName = accountInfo.getAccountName();

		HashSet<String> hashSet = (HashSet<String>)map.get(proId);

		if(hashSet == null){
			hashSet = new HashSet<>();
			map.put(proId,hashSet);
		}

		hashSet.add(accountName);
	}

	private void getAccountNamesFromEmailTable(Connection con) throws SQLException
	{
		String sql = "SELECT DISTINCT email.kontoname AS accountname, teilprojekt.projektid as projectid FROM email INNER JOIN frage ON frage.emailid=email.id INNER JOIN teilprojekt ON frage.teilprojektid=teilprojekt.id";

		prepareMaps(con, sql, fromEmailMap);
	}
	/**
	 * Reads rows whose columns are aliased accountname and projectid. Null or blank names are
	 * skipped and the rest are stored trimmed, so "Sales " and "Sales" count as one name. A SQL
	 * NULL project id reads as 0 through JDBC getInt.
	 */
	private void prepareMaps(Connection con, String sqlStatement, HashMap<Integer, Set<String>> map)
			throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;

		AccountInfo accInfo = null;
		try {
			stmt = con.prepareStatement(sqlStatement);

			rs = stmt.executeQuery();
			while (rs.next()) {
				String accountName = rs.getString("accountname");
				if (accountName != null && !(accountName = accountName.trim()).isEmpty()) {
					int proId = rs.getInt("projectid");
					accInfo = new AccountInfo();

					accInfo.setProId(proId);
					accInfo.setAccountName(accountName);

					putIntoMap(accInfo, map);
				}
			}
		}finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(stmt);
		}
	}

	private void getAccountNamesFromAccounts(Connection con) throws SQLException {
		String sql = "SELECT projekt AS projectid, kontoname AS accountname FROM konto";
		prepareMaps(con, sql, accountMap);
	}
	/**
	 * A short-lived pair that carries one row's project id and trimmed name into putIntoMap.
	 */
	private class AccountInfo{
		private int proId;
		private String accountName;

		public int getProId() {
			return proId;
		}
		public void setProId(int proId) {
			this.proId = proId;
		}
		public String getAccountName() {
			return accountName;
		}
		public void setAccountName(String accountName) {
			this.accountName = accountName;
		}

	}

}
