/*
 * Rewrites the contex master assignments of projects and subprojects. The current master value is
 * first saved as the subcategory, then each row's master is replaced by the id that
 * ManagedServerClient returns for the owning project's name. It runs once from main on a pooled
 * connection and exits the JVM only when the update finished without an exception.
 */
package de.zalronix.mediatrix.update.system;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.contex.dba.TransactionException;
import de.zalronix.contex.service.managed.ManagedServerClient;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class UpdateContexSubcats {
	public static void main(String[] args) {
		UpdateContexSubcats update = new UpdateContexSubcats();
		Connection con = null;
		try {
	        IConnectionPool pool = DBConnectionPoolFactory.getPool();
			con = pool.getCon();
			update.updateSubcats(con);
	        pool.releaseCon(con);
	        System.exit(0);
		} catch (Exception e) {
			Log.exception(e);
		}
	}

	public void updateSubcats(Connection con) throws SQLException, RemoteException, TransactionException {
		ResultSet rs = null;
		PreparedStatement ps = null;
		// These two copies must run before the loops below overwrite contexmaster, otherwise the
		// old master value would be lost instead of kept in contexsubcat.
		ps = con.prepareStatement("update contexprojekt set contexsubcat=contexmaster");
		ps.executeUpdate();
		if (ps != null) ps.close();

		ps = con.prepareStatement("update contexteilprojekt set contexsubcat=contexmaster");
		ps.executeUpdate();
		if (ps != null) ps.close();

		ps = con.prepareStatement("select ct.teilprojektid, p.name from contexteilprojekt ct INNER JOIN teilprojekt t ON t.id=ct.teilprojektid INNER JOIN projekt p ON p.id=t.projektid");
		rs = ps.executeQuery();
		while (rs.next()) {
			PreparedStatement ups = con.prepareStatement("UPDATE contexteilprojekt SET contexmaster=? WHERE teilprojektid=?");
			// A subproject gets the master id looked up by the name of its parent project, reached
			// through teilprojekt.projektid, and a new client is created for every row.
			ups.setLong(1,new ManagedServerClient().getIdForMasterName(rs.getString("name")));
			ups.setObject(2, rs.getObject("teilprojektid"));
			ups.executeUpdate();
			ups.close();
		}
		if (rs != null) rs.close();
		if (ps != null) ps.close();

		ps = con.prepareStatement("select cp.projektid, p.name from contexprojekt cp  INNER JOIN projekt p ON p.id=cp.projektid");
		rs = ps.executeQuery();
		while (rs.next()) {
			PreparedStatement ups = con.prepareStatement("UPDATE contexprojekt SET contexmaster=? WHERE projektid=?");
			ups.setLong(1,new ManagedServerClient().getIdForMasterName(rs.getString("name")));
			ups.setObject(2, rs.getObject("projektid"));
			ups.executeUpdate();
			ups.close();
		}
		if (rs != null) rs.close();
		if (ps != null) ps.close();
	}
}
