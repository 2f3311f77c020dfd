/*
 * Inserts and reads rows of the workflow table through a caller-supplied connection, with
 * arguments passed positionally in an Object list. storeWorkflow writes one row from six values.
 * loadWorkflow gathers the names and ids of all rows matching a wtype and mid, plus one
 * projektname. A list of the wrong size makes store do nothing and load return null.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.mediatrix.api.server.ISWorkflow;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ServerWorkflow extends ServerCommon implements ISWorkflow {


    /**
     * Order is wtype Integer, projektName, pTypName and name String, id Long, mid Integer. A wrong
     * type or a null number fails on the cast or unboxing and is logged, then rethrown wrapped in
     * an SQLException.
     */
    @SuppressWarnings("unchecked")
    public void storeWorkflow(Connection con, List<Object> param) throws SQLException {
        if (param == null || param.size() != 6) {
            return;
        }
        Integer wtype = (Integer) param.get(0);
        String projektName = (String) param.get(1);
        String pTypName = (String) param.get(2);
        String name = (String) param.get(3);
        Long id = (Long) param.get(4);
        Integer mid = (Integer) param.get(5);

        PreparedStatement ps = null;

        try {
            String sql = "insert into workflow (wtype, projektName, pTypName, name, id, mid) values (?, ?, ?, ?, ?, ?)";
            ps = con.prepareStatement(sql);

            ps.setInt(1, wtype);
            ps.setString(2, projektName);
            ps.setString(3, pTypName);
            ps.setString(4, name);
            ps.setLong(5, id.longValue());
            ps.setInt(6, mid);

            ps.executeUpdate();
            // Closing again in finally is harmless, since JDBC treats close on a closed statement
            // as a no-op.
            ps.close();

        } catch (SQLException ex) {
            Log.message("SQLException " + ex);
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            throw new SQLException(ex);
        }
		finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * Expects [wtype, mid] as Integers. The returned table holds projektname, plus names and ids
     * as parallel lists in database row order.
     */
    @SuppressWarnings("unchecked")
    public Hashtable loadWorkflow(Connection con, List<Object> param) throws SQLException {
        if (param == null || param.size() != 2) {
            return null;
        }
        Hashtable<String, Object> table = new Hashtable<String, Object>();

		Integer wtype = (Integer) param.get(0);
        Integer mid = (Integer) param.get(1);
        
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String sql = "SELECT name, id, projektname FROM workflow WHERE wtype=? and mid=? ";

            ps = con.prepareStatement(sql);
			ps.setInt(1, wtype);
			ps.setLong(2, mid);

            rs = ps.executeQuery();
			String projektname = "";
            List<Long> ids = new ArrayList<Long>();
            List<String> names = new ArrayList<String>();
            while (rs.next()) {
                String name = rs.getString("name");
                names.add(name);
                Long id = new Long(rs.getLong("id"));
                ids.add(id);
				// Takes the first non-blank projektname. For example, rows with "", null, "A", "B"
				// give "A".
				if(projektname == null || projektname.trim().length() ==0){
					projektname = rs.getString("projektname");
				}
            }
			// Hashtable rejects null values, so a null is turned into an empty string before put.
			if(projektname == null){
				projektname ="";
			}
			table.put("projektname", projektname);
            table.put("names", names);
            table.put("ids", ids);

            rs.close();
            ps.close();

        } catch (SQLException ex) {
            Log.message("SQLException " + ex);
            throw ex;
        } catch (Exception ex) {
            // A non-SQL failure is only logged. The table is still returned and may lack all three
            // keys.
            Log.exception(ex, true);
        }
		finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }

        return table;
    }

}
