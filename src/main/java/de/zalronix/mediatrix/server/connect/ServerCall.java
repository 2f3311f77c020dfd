/*
 * Writes and reads incoming-call rows of the eingehendeanrufe table through a JDBC connection the
 * caller supplies. insertCall draws a fresh id from ServerSequencer and stores it in the Call
 * before binding all twelve columns, updateCall rewrites the same columns keyed by id, and delete
 * only stamps geloeschtam with the current time. Both read methods require geloeschtam = 0, so a
 * call hidden by delete no longer appears in loadCall or loadCallsFromCustomer. Text columns pass
 * through UTFCodec.encode before binding, and rows become Call objects through createCall.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.MXProperties;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.server.ISCall;
import de.zalronix.mediatrix.data.Call;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ServerCall extends ServerCommon implements ISCall {

    /**
     * The sequencer id overwrites any id already on the Call and is set before the insert runs, so
     * the caller's object keeps the new id even if the insert fails. SQLExceptions are logged and
     * rethrown, while any other exception is only logged and the method returns normally.
     */
    public void insertCall( Connection c, Call call ) throws SQLException {
        PreparedStatement ps = null;
        try {
            String sinsertAnruf = "insert into eingehendeanrufe (id, mitarbeiterid, mitarbeitertelefon, kundeid, kundetelefon, datum, dauer, status, gesperrtvon, gesperrtam, geloeschtam, notiz ) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            int newId = ServerSequencer.GetId("eingehendeanrufe");
            call.setId(newId);
            ps = c.prepareStatement(sinsertAnruf);
            ps.setInt(1, call.getId());
            ps.setInt(2, call.getOperatorId());
            ps.setString(3, UTFCodec.encode(call.getOperatorPhone()));
            ps.setInt(4, call.getCustomerId());
            ps.setString(5, UTFCodec.encode(call.getCustomerPhone()));
            ps.setLong(6, call.getDatum());
            ps.setInt(7, call.getDuration());
            ps.setInt(8, call.getStatus());
            ps.setInt(9, call.getLockedBy());
            ps.setLong(10, call.getLockedAt());
            ps.setLong(11, call.getDeletedAt());
            ps.setString(12, UTFCodec.encode(call.getAnnotation()));
            ps.executeUpdate();
            ps.close();
        } catch (SQLException ex) {
            Log.message("SQLException " + ex);
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
        } finally {
            // Closing again after the close in the try block has no effect under JDBC; this branch
            // matters on the paths where an exception skipped that earlier close.
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * Binds the same values as insertCall shifted one position forward, with the id moved to
     * parameter 12 for the where clause. An id with no matching row updates nothing and raises no
     * error; exception handling matches insertCall.
     */
    public void updateCall( Connection c, Call call ) throws SQLException {
        PreparedStatement ps = null;
        try {
            String supdateAnruf = "update eingehendeanrufe set mitarbeiterid = ?, mitarbeitertelefon=? , kundeid=?, kundetelefon=?, datum=?, dauer=?, status=?, gesperrtvon=?, gesperrtam=?, geloeschtam=?, notiz=? where id=? ";
            ps = c.prepareStatement(supdateAnruf);
            ps.setInt(1, call.getOperatorId());
            ps.setString(2, UTFCodec.encode(call.getOperatorPhone()));
            ps.setInt(3, call.getCustomerId());
            ps.setString(4, UTFCodec.encode(call.getCustomerPhone()));
            ps.setLong(5, call.getDatum());
            ps.setInt(6, call.getDuration());
            ps.setInt(7, call.getStatus());
            ps.setInt(8, call.getLockedBy());
            ps.setLong(9, call.getLockedAt());
            ps.setLong(10, call.getDeletedAt());
            ps.setString(11, UTFCodec.encode(call.getAnnotation()));
            ps.setInt(12, call.getId());
            ps.executeUpdate();
            ps.close();
        } catch (SQLException ex) {
            Log.message("SQLException " + ex);
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * Returns the customer's non-deleted calls in ascending datum order, or an empty list when
     * none match. Nothing is caught, so a failure in the query or in createCall reaches the caller
     * after both resources are closed.
     */
    public List<Call> loadCallsFromCustomer( Connection c, int kid ) throws   SQLException {
        List<Call> result = new ArrayList<Call>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sSql = "SELECT * FROM eingehendeanrufe where kundeid=?  and geloeschtam =0 order by datum";
            ps = c.prepareStatement(MXProperties.limitSettings(sSql));
            ps.setInt(1, kid);
            rs = ps.executeQuery();
            while (rs.next()) {
                result.add(createCall(c, rs));
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        return result;
    }

    /**
     * Serializes on the object SyncFactory returns for the key "delete" together with the
     * connection, call id and this instance. The result is true whenever the statement runs, even
     * if no row has that id, because the update count is not checked; false follows only a non-SQL
     * exception, which is logged.
     */
    public boolean delete( Connection c, int an ) throws  SQLException {
        synchronized (SyncFactory.getSync().getSyncObject("delete", new Object[]{c, an, this})) {
            PreparedStatement ps = null;

            try {
                String supdateAnruf = "update eingehendeanrufe set geloeschtam = ? where id=? ";
                ps = c.prepareStatement(supdateAnruf);
                // Any nonzero millisecond timestamp hides the row, since both read queries test
                // for exactly 0.
                ps.setLong(1, System.currentTimeMillis()); // CALL DELETED
                ps.setInt(2, an);
                ps.executeUpdate();
                ps.close();
                return true;

            } catch (SQLException ex) {
                throw ex;
            } catch (Exception ex) {
                Log.exception(ex, true);
                return false;
            } finally {
                if (ps != null) {
                    ps.close();
                }
            }
        }
    }

    /**
     * Returns a new empty Call when no undeleted row has the id, so callers check its contents
     * rather than test for null; null comes back only after a non-SQL exception, which is logged.
     */
    public Call loadCall( Connection c, int callId ) throws  SQLException {
        Call anruf = new Call();
        PreparedStatement ps = null;
        try {
            String sql = "select * from eingehendeanrufe where id=?  and geloeschtam =0";
            ps = c.prepareStatement(sql);
            ps.setInt(1, callId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                anruf = createCall(c, rs);
            }
            rs.close();
            ps.close();
            return anruf;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return null;
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }
}
