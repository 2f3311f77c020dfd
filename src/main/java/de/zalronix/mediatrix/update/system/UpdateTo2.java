/*
 * Command-line update that, depending on flags, creates missing text history entries and rewrites
 * the ERPS service center data, all on one non-autocommit connection. main parses the arguments,
 * runs the selected steps in order and commits once, so a failure in either step rolls back both.
 */
package de.zalronix.mediatrix.update.system;

import de.zalronix.base.Global;
import de.zalronix.base.dbpooling.DBConnection;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.data.ServiceCenter;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class UpdateTo2 {

	/**
	 * Initialisiert die DB Verbindung
	 * @return Connection
	 * @throws Exception
	 */
	private Connection initDB() throws Exception {
		DBConnection c = new DBConnection();
		Connection con = c.getConnection();
		// Autocommit is off so that main can commit or roll back all steps together.
		con.setAutoCommit(false);
		return con;
	}
	
	
	/**
	 * Passe Textobjecte an
	 * @param con
	 * @throws Exception
	 */
	private void update_textobjects(Connection con) throws Exception {
		//	1. Finde fehlende Textobjekte im History
		List<Integer> missing_tbids = new ArrayList<Integer>();
		PreparedStatement prst = null;
		Statement st = null;
		ResultSet rs = null;

		try {
			st = con.createStatement();
			rs = st.executeQuery("select id from textbaustein where geloeschtam = 0");
			while (rs.next()) missing_tbids.add(rs.getInt("id"));

			// Removing every tbid already logged leaves only undeleted text objects without any
			// history row; new Integer(...) selects remove(Object), whereas an int argument would
			// call remove(int index).
			rs = st.executeQuery("select distinct tbid from history_tb_log");
			while (rs.next()) missing_tbids.remove(new Integer(rs.getInt("tbid")));

			//	2. Erzeuge neue History Texteinträge
			prst = con.prepareStatement("insert into history_tb_log (id, tbid,  aktiv, langb, service_langb, gueltigvon, gueltigbis, freigabedatum, selfservicekurzbez, emailtext, selfservice, sprache) values ( ?, ?, ?, ?, ? ,?, ?, ?, ?, ? ,? ,?)");

			for (Integer tbid : missing_tbids) {
				ITextObject to = API.getServerAPI().getTextObjectAPI().loadDirty(con, tbid);
				int pos = 1;
				// Each inserted row takes a fresh id from ServerSequencer for the history_tb_log
				// table.
				int id = ServerSequencer.GetId("history_tb_log");
				prst.setInt(pos++, id);
				prst.setInt(pos++, tbid);
				prst.setInt(pos++, 1);	//aktiv
				prst.setString(pos++, to.getLongDescription());	//bezeichnung
				prst.setString(pos++, to.getSelfServiceLongDescription());
				prst.setLong(pos++, System.currentTimeMillis());	//gueltigvon
				// The 1000L literal keeps the product in long arithmetic: 1000*60*60*24*30*12 =
				// 31,104,000,000 ms, about 360 days, which would overflow an int.
				prst.setLong(pos++, System.currentTimeMillis()+1000L*60*60*24*30*12);	//gueltigbis
				prst.setLong(pos++, System.currentTimeMillis());	//freigabedatum
				prst.setString(pos++, to.getSelfServiceShortDescription());	//kurztext
				prst.setInt(pos++, 1);	//emailtext		
				prst.setInt(pos++, 0);	//selfservice deaktiviert
				prst.setInt(pos++, to.getLanguage());	//sprache

				prst.execute();
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (rs != null) rs.close();
			if (st != null) st.close();
			if (prst != null) prst.close();
		}
	}
	
	
		
	public static void main(String[] args) {
		boolean updateto = false;
		boolean erpsdb = false;

		for(int i = 0; i < args.length ; i++) {
			String param = args[i];
			if (param.equalsIgnoreCase("-config")) {
				// -config consumes the next argument as the config path; if it is the last
				// argument, args[i+1] throws ArrayIndexOutOfBoundsException before any update
				// runs.
				Global.changePathToConfig(args[i+1]);
				i++;
			}
			else if (param.equalsIgnoreCase("-mandant")) {
				throw new IllegalArgumentException("Autsch, Not implemented!");
			}
			else if (param.equalsIgnoreCase("-update.erpscfg")) {
				erpsdb = true;
			}
			else if (param.equalsIgnoreCase("-update.textobject")) {
				updateto = true;
			}
		}

		UpdateTo2 update = new UpdateTo2();
		Connection con = null;
		try {
			con = update.initDB();
			
			// Without -update.textobject or -update.erpscfg nothing is changed, and the commit
			// below has nothing to write.
			if (updateto) update.update_textobjects(con);
			if (erpsdb) update.writeErpsDataToDB(con);

			con.commit();
		}
		catch (Exception e) {
			try { 
				if (con != null) con.rollback(); 
			}
			catch (SQLException ex) {
				Log.exception(ex);
			}
			Log.exception(e);
		}
	}


	private void writeErpsDataToDB(Connection con) throws SQLException {
		ServiceCenter sc = API.getServerAPI().getServiceCenterAPI().load(con);
		// The loaded service center is stored back through the same connection, so the write
		// becomes part of main's single commit.
		API.getServerAPI().getServiceCenterAPI().store(con, sc, false);
	}	
}
