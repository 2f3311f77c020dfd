/*
 * Removes duplicate rows from several database tables in one unattended run. main turns its
 * arguments into a config folder, hands it to Global, sets up logging, takes a pooled connection
 * with auto-commit off and calls the cleanup steps in a fixed order on that one connection. Most
 * steps share one pattern: a GROUP BY ... HAVING COUNT(*) > 1 query fills a list of small holder
 * objects, every row of each group is deleted, and one merged row per group is inserted again.
 * clearHelpertables empties two tables outright, and duplicate categories are deleted row by row
 * instead. An exception is logged and rolled back, and the finally block commits and returns the
 * connection.
 */
package de.zalronix.mediatrix.migration;

import data.Category;
import data.Permission;

import de.zalronix.base.Global;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.modules.tools.logger.MediatrixLog;
import de.zalronix.mediatrix.util.Utils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

//Migrationsprozess zum Entfernen doppelter Einträge
//ohne userinteraktion
public class DeleteDouble {
	
	// migrationsprozess starten
	public static void main(String[] args) {			
		// Takes no arguments, which means the user's home folder, or exactly --config and a path.
		final String unitHomeValue;
		if (args.length == 2 && args[0].equals("--config"))
			unitHomeValue = args[1];
		else if (args.length == 0)
			unitHomeValue = System.getProperty("user.home");// default
		else
			throw new IllegalArgumentException("Parameters must be --config <path to mediatrix.properties>");

		// A relative path is resolved against the working directory here, so the isFile check and
		// the absolute path below refer to the same location.
		File unitHomeFile = new File(unitHomeValue).getAbsoluteFile();
		// A path to the properties file is reduced to its folder.
		if (unitHomeFile.isFile())
			unitHomeFile = unitHomeFile.getParentFile();
		final String unitHome = unitHomeFile.getAbsolutePath();
		// The folder is handed to Global before logging and the connection pool are set up below.
		Global.changePathToConfig(unitHome);

		Utils.loadLogProperties();
		Log.init("DeleteDouble");
		Logger logger = Logger.getLogger(MediatrixLog.class);
		logger.setLevel(Level.INFO); 

		IConnectionPool pool = DBConnectionPoolFactory.getPool();
		Connection con = null;
		try {
			con = pool.getCon();
			// Auto-commit is off. deleteCategories, deletePermissions and clearHelpertables have
			// no commit of their own, so clearPtmeLog's commit is the first to persist them. Each
			// later step commits its own work.
			con.setAutoCommit(false);

			// Steps run in this order. An exception skips the remaining steps and rolls back
			// whatever was not committed yet.
			deleteCategories(con);
			deletePermissions(con);
			clearHelpertables(con);
			clearPtmeLog(con);
			clearKeywordQuestion(con);
			clearKeywordCustomer(con);
			clearAutoReply(con);
			clearQuestionCase(con);

		} catch (Exception ex) {
			Log.exception(ex, true);
			if (con != null) {
				try {
					con.rollback();
				} catch (SQLException e) {
					Log.logerror(e);
				}
			}
		} finally {
			// If getCon threw, con is still null and both the commit and the release are skipped.
			if (con != null) {
				try {
					// Runs after success and after a rollback alike. After success the last step
					// has already committed, and after a rollback nothing is pending, so in either
					// case this commit has nothing left to write.
					con.commit();
				} catch (SQLException e) {
					Log.logerror(e);
				}
				pool.releaseCon(con);
			}
		}
	}
	
	//fragevorgang-entity frage-id und vorgang
	private static class QuestionCaseEntry {
		int     frageid;
		Number  vorgangid;
	}

	//fragevorgang anpassen
	private static void clearQuestionCase(final Connection con)
			throws SQLException {
		PreparedStatement stSelect = null;
		PreparedStatement stDelete = null;
		PreparedStatement stInsert = null;
		ResultSet rs = null;

		try {
			//einträge ohne frage löschen
  		      stDelete = con.prepareStatement("DELETE FROM fragevorgang WHERE (frageid=0 OR frageid IS NULL)");
		      stDelete.executeUpdate();
		      // Closed before stDelete is reassigned below, because the finally block only closes
		      // the statement the variable last points to.
		      stDelete.close();
		      
			//doppelte einträge fragevorgang
		      stSelect = con.prepareStatement("select frageid, MAX(vorgangid) AS vorgangid, count(*) from fragevorgang group by frageid having count(*) > 1");
		      // Rows with frageid 0 or NULL are already gone, so every group has a real frageid.
		      // Only the highest vorgangid survives: frageid 7 with vorgangid 3 and 5 gives the
		      // row (7, 5, 2), and after the delete and insert only (7, 5) remains.
		      rs = stSelect.executeQuery();
		      List<QuestionCaseEntry> list = new ArrayList<QuestionCaseEntry>();
		      while (rs.next())
		      {
			      QuestionCaseEntry are = new QuestionCaseEntry();
			      are.frageid = rs.getInt("frageid");
			      // Read as Number and written back with setObject, so the value keeps the
			      // column's own numeric type.
			      are.vorgangid = (Number) rs.getObject("vorgangid");
			      list.add(are);
		      }
		      
		      //löschen
		      stDelete = con.prepareStatement("DELETE FROM fragevorgang where frageid=?");
		      // Removes every row of the group, including the one whose values are reinserted
		      // below; the inserts start only after all deletes are done.
		      for (QuestionCaseEntry qce : list)
		      {
			      stDelete.setInt(1, qce.frageid);
			      stDelete.executeUpdate();
		      }
		      //wieder hinzufügen
		      
		      stInsert = con.prepareStatement("INSERT into fragevorgang (frageid, vorgangid) VALUES (?,?)");
		        for (QuestionCaseEntry qce : list)
		        {
		            stInsert.setInt(1, qce.frageid);
			      stInsert.setObject(2, qce.vorgangid);
		          	      stInsert.executeUpdate();
		        }
		        con.commit();
		} finally {
			DbUtils.closeQuietly(stSelect);
			DbUtils.closeQuietly(stDelete);
			DbUtils.closeQuietly(stInsert);
			DbUtils.closeQuietly(rs);
		}
	}

	//Autoreply-entity msgid ,kundeemail, emaildate und autoflag
	private static class AutoreplyEntry {
	      String msgid;
	      String kundeemail;
	      long  emaildate;
		      int   autoflag;
	}

	//autoreply anpassen
	private static void clearAutoReply(final Connection con)
			throws SQLException {
		PreparedStatement stSelect = null;
		PreparedStatement stDelete = null;
		PreparedStatement stInsert = null;
		ResultSet rs = null;

		try {
			//einträge ohne msgid löschen
		      stDelete = con.prepareStatement("DELETE FROM autoreply WHERE msgid=''");
		      // Only rows whose msgid is an empty string are removed; rows with a NULL msgid stay
		      // and, when there are several, form one group of their own below.
		      stDelete.executeUpdate();
		      stDelete.close();
		      
			//doppelte einträge
		      stSelect = con.prepareStatement("SELECT msgid, MAX(kundeemail) AS kundeemail, MAX(emaildate) AS emaildate, MAX(autoflag) AS autoflag, COUNT(*) FROM autoreply GROUP BY msgid HAVING COUNT(*) > 1");
		      // Each column takes its maximum on its own, so the merged row can mix values from
		      // different rows: (m1, a@x, 100, 0) and (m1, b@x, 90, 1) give (m1, b@x, 100, 1).
		      rs = stSelect.executeQuery();
		      List<AutoreplyEntry> list = new ArrayList<AutoreplyEntry>();
		      while (rs.next())
		      {
			      AutoreplyEntry are = new AutoreplyEntry();
		          are.msgid = rs.getString("msgid");
		          are.kundeemail = rs.getString("kundeemail");
		          // getLong and getInt return 0 for a NULL maximum, so such values are reinserted
		          // as 0.
		          are.emaildate = rs.getLong("emaildate");
		          are.autoflag = rs.getInt("autoflag");
			      list.add(are);
		      }
		      
		      //löschen
		      stDelete = con.prepareStatement("DELETE FROM autoreply where (msgid=? OR (msgid IS NULL AND ? IS NULL))");
		      // msgid is bound twice so that the second condition matches the NULL group, since
		      // msgid=? with a NULL value matches no row.
		      for (AutoreplyEntry are : list)
		      {
		          stDelete.setString(1, are.msgid);
		          stDelete.setString(2, are.msgid);
			      stDelete.executeUpdate();
		      }
		      //wieder hinzufügen
		      
		      stInsert = con.prepareStatement("INSERT into autoreply (msgid, kundeemail, emaildate, autoflag) VALUES (?,?,?,?)");
		        for (AutoreplyEntry are : list)
		        {
		            stInsert.setString(1, are.msgid);
		            stInsert.setString(2, are.kundeemail);
		            stInsert.setLong(3, are.emaildate);
			        stInsert.setInt(4, are.autoflag);
		          	      stInsert.executeUpdate();
		        }
		        con.commit();
		} finally {
			DbUtils.closeQuietly(stSelect);
			DbUtils.closeQuietly(stDelete);
			DbUtils.closeQuietly(stInsert);
			DbUtils.closeQuietly(rs);
		}
	}
	
	//für PtmeLog projectID stamp, txt
	private static class PtmeLogEntry {
		int     projectId;
		long    stamp;
		String  txt;
	}

	//ptme anpassen
	private static void clearPtmeLog(final Connection con)
			throws SQLException {
		PreparedStatement stSelect = null;
		PreparedStatement stDelete = null;
		PreparedStatement stInsert = null;
		ResultSet rs = null;

		try {
			// finde doppelte einträge in der PTMELog
			stSelect = con.prepareStatement("select projectid,stamp,txt, count(*) from ptmelog group by projectid,stamp,txt having count(*) > 1");
			// All three columns form the group key, so the rows of a group agree in them; three
			// rows (4, 1000, x) become one group and, after the delete and insert, one row.
			rs = stSelect.executeQuery();
			List<PtmeLogEntry> list = new ArrayList<PtmeLogEntry>();
			while (rs.next()) {
				PtmeLogEntry ple = new PtmeLogEntry();
				ple.projectId = rs.getInt("projectid");
				ple.stamp = rs.getLong("stamp");
				ple.txt = rs.getString("txt");
				list.add(ple);
			}

			// löschen
			stDelete = con
					.prepareStatement("DELETE FROM ptmelog where projectid=? AND stamp = ? AND (TXT = ? OR (TXT IS NULL AND ? IS NULL))");
			// txt is bound twice so that a NULL txt still matches through the IS NULL branch.
			for (PtmeLogEntry ple : list) {
				stDelete.setInt(1, ple.projectId);
				stDelete.setLong(2, ple.stamp);
				stDelete.setString(3, ple.txt);
				stDelete.setString(4, ple.txt);
				stDelete.executeUpdate();
			}

			// einmal wieder rein
			stInsert = con
					.prepareStatement("INSERT into ptmelog (projectid, stamp, txt) VALUES (?,?,?)");
			// Inserts one row per group, carrying the same three values that the group was keyed
			// on.
			for (PtmeLogEntry ple : list) {
				stInsert.setInt(1, ple.projectId);
				stInsert.setLong(2, ple.stamp);
				stInsert.setString(3, ple.txt);
				stInsert.executeUpdate();
			}
			con.commit();

		} finally {
			DbUtils.closeQuietly(stSelect);
			DbUtils.closeQuietly(stDelete);
			DbUtils.closeQuietly(stInsert);
			DbUtils.closeQuietly(rs);
		}
	}

	// Keywordquestion-entity schlagwortid, frageid, zcount, zbtime und zparameter
	private static class KeywordQuestionEntry {
		int     schlagwortid;
		int     frageid;
		int     zcount;
		long    zbtime;
		String  zparameter;
	}

	//keywordquestion-tabelle bereinigen
	private static void clearKeywordQuestion(final Connection con)
			throws SQLException {
		PreparedStatement stSelect = null;
		PreparedStatement stDelete = null;
		PreparedStatement stInsert = null;
		ResultSet rs = null;

		try {
			//Doppelte einträge für frage-Schlagwort
			stSelect = con.prepareStatement("select schlagwortid, frageid, sum(zcount) as zcount, max(zbtime) as zbtime , max(zparameter) AS zparameter, count(*) from schlagwortfrage group by schlagwortid,frageid having count(*) > 1");
			// Counts of a group are added up while zbtime and zparameter take their maxima: rows
			// (2, 9, 3, 50) and (2, 9, 4, 80) are replaced by (2, 9, 7, 80).
			rs = stSelect.executeQuery();
			List<KeywordQuestionEntry> list = new ArrayList<KeywordQuestionEntry>();
			while (rs.next())
			{
				KeywordQuestionEntry kwe = new KeywordQuestionEntry();
				kwe.schlagwortid = rs.getInt("schlagwortid");
				kwe.frageid = rs.getInt("frageid");
				kwe.zcount = rs.getInt("zcount");
				kwe.zbtime = rs.getLong("zbtime");
				kwe.zparameter = rs.getString("zparameter");
				list.add(kwe);
			}
			
			//löschen
			stDelete = con.prepareStatement("DELETE FROM schlagwortfrage WHERE frageid=? AND schlagwortid = ?");
			// Deletes all rows of the pair, so the merged row inserted next is the only one left
			// for it.
			for (KeywordQuestionEntry kwe : list)
			{
				stDelete.setInt(1, kwe.frageid);
				stDelete.setInt(2, kwe.schlagwortid);
			        stDelete.executeUpdate();
			}
			//einmal wieder rein
			 
			stInsert = con.prepareStatement("INSERT into schlagwortfrage (schlagwortid, frageid, zcount, zbtime, zparameter) VALUES (?,?,?,?,?)");
			for (KeywordQuestionEntry kwe : list)
			{
				stInsert.setInt(1, kwe.schlagwortid);
			        stInsert.setInt(2, kwe.frageid);
			        stInsert.setInt(3, kwe.zcount);
			        stInsert.setLong(4, kwe.zbtime);
			        stInsert.setString(5, kwe.zparameter);
			        stInsert.executeUpdate();
			}
			con.commit();

		} finally {
			DbUtils.closeQuietly(stSelect);
			DbUtils.closeQuietly(stDelete);
			DbUtils.closeQuietly(stInsert);
			DbUtils.closeQuietly(rs);
		}
	}

	//schlagwortkunde-entity schlagwortid und kundeid
	private static class KeywordCustomerEntry {
		int schlagwortid;
		int kundeid;
	}

	// schlagwortkunde bereinigen
	private static void clearKeywordCustomer(final Connection con)
			throws SQLException {
		PreparedStatement stSelect = null;
		PreparedStatement stDelete = null;
		PreparedStatement stInsert = null;
		ResultSet rs = null;

		try {
			//kundeid 0 löschen
			stDelete = con.prepareStatement("DELETE FROM schlagwortkunde WHERE kundeid=0");
			// Rows with kundeid 0 are removed before grouping, so they never reach the reinsert.
			stDelete.executeUpdate();
			stDelete.close();
			
			//doppelte einträge
			stSelect = con.prepareStatement("select schlagwortid,kundeid, count(*) from schlagwortkunde group by schlagwortid, kundeid having count(*) > 1");
			rs = stSelect.executeQuery();
			List<KeywordCustomerEntry> list = new ArrayList<KeywordCustomerEntry>();
			while (rs.next())
			{
				KeywordCustomerEntry kwe = new KeywordCustomerEntry();
			        kwe.schlagwortid = rs.getInt("schlagwortid");
			        kwe.kundeid = rs.getInt("kundeid");
			        list.add(kwe);
			}

			// löschen
			stDelete = con.prepareStatement("DELETE FROM schlagwortkunde WHERE kundeid=? AND schlagwortid = ?");
			// Only schlagwortid and kundeid are reinserted, so a pair found twice, say (3, 12),
			// ends up as a single row (3, 12).
			for (KeywordCustomerEntry kwe : list)
			{
          	stDelete.setInt(1, kwe.kundeid);
  	                stDelete.setInt(2, kwe.schlagwortid);
  	                stDelete.executeUpdate();
			}

			// einmal wieder rein
			stInsert = con.prepareStatement("INSERT into schlagwortkunde (schlagwortid, kundeid) VALUES (?,?)");
			for (KeywordCustomerEntry kwe : list)
			{
  	          stInsert.setInt(1, kwe.schlagwortid);
  	          stInsert.setInt(2, kwe.kundeid);
  	          stInsert.executeUpdate();
			}
			con.commit();

		} finally {
          	DbUtils.closeQuietly(stSelect);
  	        DbUtils.closeQuietly(stDelete);
  	        DbUtils.closeQuietly(stInsert);
  	        DbUtils.closeQuietly(rs);
		}
	}

	//singlemodus_selection und operator_selection bereinigen
	private static void clearHelpertables(final Connection con) throws SQLException {
	      // Both tables are emptied completely, with no condition. Each statement is closed in its
	      // own finally before the next is prepared, and a failure in the first delete skips the
	      // second.
	      PreparedStatement st = con.prepareStatement("DELETE FROM singlemodus_selection");
	      try {
	          st.executeUpdate();
	      	} finally {
	          st.close();
	      }
	      st = con.prepareStatement("DELETE FROM operator_selection");
	      try {
	          st.executeUpdate();
	      	} finally {
	          st.close();
	      }
	}

	//doppelte Kategorien entfernen
	private static void deleteCategories(final Connection con)
			throws SQLException {
		// getDoubleCategories returns only the surplus rows, and deleteDoubleCategories removes
		// one matching row per entry.
		List<Category> categories = getDoubleCategories(con);
		deleteDoubleCategories(con, categories);
	}

	/**
	 * For each t_id and k_id pair occurring more than once, loads all its rows. The first row of
	 * each equal kind is kept aside and every later equal row is returned as extra. Equality is
	 * Category.equals, through List.contains.
	 */
	private static List<Category> getDoubleCategories(final Connection con)
			throws SQLException {
		List<Category> result = new ArrayList<Category>();
		List<Category> resultDouble = new ArrayList<Category>();
		PreparedStatement st = null;
		PreparedStatement st1 = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		try {
			//alle doppelten einträge durch ein having
			st = con.prepareStatement("select t_id,k_id, count(*) as c from textbaustein_kategorie group by t_id,k_id having count(*)>1");
			rs = st.executeQuery();
			while (rs.next()) {
				// The statement and result set of the previous group are closed before new ones
				// are prepared for the next group.
				DbUtils.closeQuietly(rs1);
				DbUtils.closeQuietly(st1);
				st1 = con.prepareStatement("select * from textbaustein_kategorie where t_id=? and k_id=?");
				st1.setInt(1, rs.getInt("t_id"));
				st1.setInt(2, rs.getInt("k_id"));
				rs1 = st1.executeQuery();
				while (rs1.next()) {
					Category c = new Category();
					c.setT_id(rs1.getInt("t_id"));
					c.setK_id(rs1.getInt("k_id"));
					c.setTb_status(rs1.getInt("tb_status"));
					// result spans every group and only serves this check; it is not returned. If
					// three rows of a group compare equal, the first goes into result and the
					// other two into resultDouble.
					if (!result.contains(c)) {
						Log.loginfo("Mark entry for don't deleting : "
								+ c.toString());
						result.add(c);
					} else {
						resultDouble.add(c);
					}
				}
			}
		} finally {
			DbUtils.closeQuietly(rs1);
			DbUtils.closeQuietly(st1);
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(st);
		}

		return resultDouble;
	}
	
	//doppelte Kategorien aus einer Liste löschen
	private static void deleteDoubleCategories(final Connection con,
			final List<Category> categories) throws SQLException {
		PreparedStatement st = null;
		try {
			// LIMIT 1 makes each list entry remove a single row, so two surplus entries for the
			// same values remove two of the three rows and one copy stays.
			st = con.prepareStatement("delete from textbaustein_kategorie where t_id=? and k_id=? and tb_status=? LIMIT 1");
			for (Category category : categories) {
				st.setInt(1, category.getT_id());
				st.setInt(2, category.getK_id());
				st.setInt(3, category.getTb_status());
				st.addBatch();
				Log.loginfo("Mark entry for deleting: " + category.toString());
			}
			// All queued deletes are sent in one batch; with an empty list the batch holds
			// nothing.
			st.executeBatch();
		} finally {
			DbUtils.closeQuietly(st);
		}
	}

	//doppelte einträge aus permissions
	private static void deletePermissions(final Connection con)
			throws SQLException {
		// The delete must run before the insert; the other way round, the delete would also remove
		// the freshly inserted row. Example: two rows (5, read, 1) give one list entry, both rows
		// are deleted and one is inserted again.
		List<Permission> permissions = getDoublePermissions(con);
		deleteDoublePermission(con, permissions);
		insertPermissions(con, permissions);

	}
	
	//doppelte einträge aus permissions holen
	private static List<Permission> getDoublePermissions(final Connection con)
			throws SQLException {
		List<Permission> result = new ArrayList<Permission>();
		PreparedStatement st = null;
		ResultSet rs = null;

		try {
			// Only the three grouped columns are read, so any other column of a reinserted row
			// gets its table default.
			st = con.prepareStatement("select mitarbeiterid,bezeichnung,parameter,COUNT(*) as c from rechte group by mitarbeiterid,bezeichnung,parameter having COUNT(*)>1");
			rs = st.executeQuery();
			while (rs.next()) {
				Permission p = new Permission();
				p.setmID(rs.getInt("mitarbeiterid"));
				p.setName(rs.getString("bezeichnung"));
				p.setParameter(rs.getInt("parameter"));

				result.add(p);
			}
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(st);
		}

		return result;
	}
	
	//doppelte einträge aus permissions löschen
	private static void deleteDoublePermission(final Connection con,
			final List<Permission> permissions) throws SQLException {
		PreparedStatement st = null;

		try {
			st = con
					.prepareStatement("delete from rechte where mitarbeiterid=? and bezeichnung=? and parameter=?");
			// One batch entry per duplicate group, and each entry deletes every row of that group.
			for (Permission permission : permissions) {
				st.setInt(1, permission.getmID());
				st.setString(2, permission.getName());
				st.setInt(3, permission.getParameter());
				st.addBatch();
				Log.loginfo("Mark entry for deleting: " + permission.toString());
			}
			st.executeBatch();
		} finally {
			DbUtils.closeQuietly(st);
		}
	}
	
	//permissions wieder hinzufügen
	private static void insertPermissions(final Connection con,
			final List<Permission> permissions) throws SQLException {
		PreparedStatement st = null;

		try {
			st = con
					.prepareStatement("insert into rechte (mitarbeiterid,bezeichnung,parameter) values (?,?,?)");
			// One row per group is inserted, carrying only the three grouped columns.
			for (Permission permission : permissions) {

				st.setInt(1, permission.getmID());
				st.setString(2, permission.getName());
				st.setInt(3, permission.getParameter());
				st.addBatch();
				Log.loginfo("Mark entry for inserting: " + permission.toString());
			}
			st.executeBatch();
		} finally {
			DbUtils.closeQuietly(st);
		}
	}
}
