package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.mediatrix.api.server.ISAnnotationPing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This is the server side implementation of {@link ISAnnotationPing}.
 * 
 * For an operator it collects the ids found by the expiry time query and
 * by the requeue time query, each with its customer id.
 */
public class ServerAnnotationPing extends Connect implements ISAnnotationPing {
	
	
	MXString sRequeueTime, sExpireTime;
	
	
	public ServerAnnotationPing() {
		MXProperties p = MXProperties.loadForClass(ServerAnnotationPing.class);
		sRequeueTime = p.get("wiedervorlagezeit"); //$NON-NLS-1$
		sExpireTime = p.get("ablauffrist"); //$NON-NLS-1$
	}

	/**
	 * Creates an instance without loading the statements.
	 */
	private ServerAnnotationPing(boolean b) {}


	/**
	 * Returns two maps under the keys "ablauffrist" and "wiedervorlagezeit", each mapping id to
	 * kundenid in query order. Both queries take the operator id and the current time in
	 * milliseconds. If the first query fails, the exception propagates and no partial result is
	 * returned.
	 */
	public Hashtable<String, Map<Integer, Integer>> ping(Connection con, int operatorId) throws SQLException {
		Hashtable<String, Map<Integer, Integer>> result = new Hashtable<String, Map<Integer, Integer>>();
		Map<Integer, Integer> ablauffristids = new LinkedHashMap<Integer, Integer>();
		Map<Integer, Integer> wiedervorlagezeitids = new LinkedHashMap<Integer, Integer>();
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			// Abfragen nach ablauffrist
			st = con.prepareStatement(sExpireTime.toString());
			st.setInt(1, operatorId);
			// Each query reads the clock on its own, so the two may compare against slightly
			// different times.
			st.setLong(2, System.currentTimeMillis());			
			rs = st.executeQuery();
			while (rs.next()) {
				int id = rs.getInt("id"); //$NON-NLS-1$
				int kundenid = rs.getInt("kundenid"); //$NON-NLS-1$
				ablauffristids.put(new Integer(id), new Integer(kundenid));
			}
			rs.close();
			st.close();
			result.put("ablauffrist", ablauffristids); //$NON-NLS-1$
			// Abfrage nach der Wiedervorlagezeit, bereits enthaltene ids der ablauffrist ausschliessen
			st = con.prepareStatement(sRequeueTime.toString());
			st.setInt(1, operatorId);
			st.setLong(2, System.currentTimeMillis());
			rs = st.executeQuery();
			while (rs.next()) {
				int id = rs.getInt("id"); //$NON-NLS-1$
				int kundenid = rs.getInt("kundenid"); //$NON-NLS-1$
				if (!ablauffristids.containsKey(new Integer(id))) {
					wiedervorlagezeitids.put(new Integer(id), new Integer(kundenid));
				}
			}
			rs.close();
			st.close();
			result.put("wiedervorlagezeit", wiedervorlagezeitids); //$NON-NLS-1$
		}
		finally {
			// On success rs and st are already closed; this catches a failure mid-query. Closing
			// closed JDBC objects has no effect.
			if (rs != null) {
				rs.close();
			}
			if (st != null) {
				st.close();
			}
		}
		return result;
	}
}
