/*
 * Stores and reads appointments in the table termin and its link tables termin_kunde,
 * termin_mitarbeiter and termin_entryid over a caller-supplied JDBC Connection. Each write method
 * runs inside a synchronized block on an object that SyncFactory returns for the operation name
 * and its arguments, and most of them skip read-only appointments without raising an error.
 * insertAppointment draws the new id and writes it into the appointment, and storeCustomerIds and
 * storeOperatorIds key their link rows by appointment.getId(), so they must run after the insert.
 * Deletion only stamps geloeschtam, and every select filters on geloeschtam = 0. The list loaders
 * build each appointment with createAppointment and then attach its customer and operator ids
 * through loadCustomerIDs and loadOperatorIDs.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.MXProperties;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.server.ISAppointment;
import de.zalronix.mediatrix.modules.terminverwaltung.model.MXAppointment;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ServerAppointment extends ServerCommon implements ISAppointment {

    @Override
    public void insertAppointment(Connection con, MXAppointment appointment) throws SQLException {
        // The lock object comes from SyncFactory and is chosen by the name "insertTermin" plus the
        // connection and appointment, so only callers that receive the same object are serialized.
        synchronized (SyncFactory.getSync().getSyncObject("insertTermin", new Object[]{con, appointment})) {
            // A read-only appointment is skipped: no row is written, no id is assigned and no
            // exception is thrown, so only the log shows that the call did nothing.
            if (appointment.isReadOnly()) {
                Log.message("insertTermin isReadOnly TRUE");
                return;
            }
            PreparedStatement ps = null;
            try {
                String sql = "insert into termin " +
                        "(id, parentid, mitarbeiterid, projektid, teilprojektid, systemtermin," +
                        " status, erstelltam, startpunkt, dauer, gesperrtvon, gesperrtam, geloeschtam," +
                        " notiz, typ, alarmzeit, titel  " +
                        ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                // The id is drawn from the sequencer and stored in the passed object before the
                // statement runs, so the appointment keeps this new id even if the insert fails
                // afterwards.
                int newId = ServerSequencer.GetId("termin");
                appointment.setId(newId);
                ps = con.prepareStatement(sql);
                ps.setInt(1, appointment.getId());
                ps.setInt(2, appointment.getParentId());
                ps.setInt(3, appointment.getMitarbeiterId());
                ps.setInt(4, appointment.getProjektId());
                ps.setInt(5, appointment.getTeilprojektId());
                ps.setInt(6, appointment.isSystemTermin() ? 1 : 0);
                ps.setInt(7, appointment.getStatus());
                // Dates are stored as epoch milliseconds in numeric columns. A null getErstelltAm
                // or getStart ends in the generic catch below, so nothing is inserted and the
                // failure reaches the caller as an SQLException.
                ps.setLong(8, appointment.getErstelltAm().getTime());
                ps.setLong(9, appointment.getStart().getTime());
                ps.setInt(10, appointment.getDauer());
                ps.setInt(11, appointment.getGesperrtVon());
                ps.setLong(12, appointment.getGesperrtAm());
                ps.setLong(13, appointment.getGeloeschtAm());
                // Text and title are written in UTFCodec-encoded form, and updateAppointment
                // applies the same encoding, so both write paths store these columns in the same
                // form.
                ps.setString(14, UTFCodec.encode(appointment.getText()));
                ps.setInt(15, appointment.getTerminTyp());
                ps.setInt(16, appointment.getAlarmZeit());
                ps.setString(17, UTFCodec.encode(appointment.getTitel()));

                ps.executeUpdate();
                // The statement is closed here and again in finally; under JDBC, closing an
                // already closed Statement has no effect.
                ps.close();
            } catch (SQLException ex) {
                Log.message("SQLException " + ex);
                throw ex;
            } catch (Exception ex) {
                Log.exception(ex, true);
                throw new SQLException(ex);
            } finally {
                if (ps != null) {
                    ps.close();
                }
            }
        }
    }

    @Override
    public void updateAppointment(Connection con, MXAppointment appointment) throws SQLException {
        synchronized (SyncFactory.getSync().getSyncObject("updateTermin", new Object[]{con, appointment})) {
            if (appointment.isReadOnly()) {
                Log.message("updateTermin isReadOnly TRUE");
                return;
            }
            PreparedStatement ps = null;
            try {
                // The column list matches insertAppointment except that id is absent; it moves to
                // the last placeholder as the WHERE key, which shifts every other index down by
                // one.
                String sql = "update termin set parentid = ?, mitarbeiterid=? , projektid=?, teilprojektid=?," +
                        " systemtermin=?, status=?, erstelltam=?, startpunkt=?, dauer=?, gesperrtvon=?, gesperrtam=? ," +
                        " geloeschtam=?, notiz=?, typ=?, alarmzeit=?, titel=? where id=? ";
                ps = con.prepareStatement(sql);
                ps.setInt(1, appointment.getParentId());
                ps.setInt(2, appointment.getMitarbeiterId());
                ps.setInt(3, appointment.getProjektId());
                ps.setInt(4, appointment.getTeilprojektId());
                ps.setInt(5, appointment.isSystemTermin() ? 1 : 0);
                ps.setInt(6, appointment.getStatus());
                ps.setLong(7, appointment.getErstelltAm().getTime());
                ps.setLong(8, appointment.getStart().getTime());
                ps.setInt(9, appointment.getDauer());
                ps.setInt(10, appointment.getGesperrtVon());
                ps.setLong(11, appointment.getGesperrtAm());
                ps.setLong(12, appointment.getGeloeschtAm());

                ps.setString(13, UTFCodec.encode(appointment.getText()));
                ps.setInt(14, appointment.getTerminTyp());
                ps.setInt(15, appointment.getAlarmZeit());
                ps.setString(16, UTFCodec.encode(appointment.getTitel()));
                // If no row has this id, executeUpdate changes zero rows and no error is raised.
                ps.setInt(17, appointment.getId());
                ps.executeUpdate();
                ps.close();
            } catch (SQLException ex) {
                Log.message("SQLException " + ex);
                throw ex;
            } catch (Exception ex) {
                Log.exception(ex, true);
                throw new SQLException(ex);
            } finally {
                if (ps != null) {
                    ps.close();
                }
            }
        }
    }

    @Override
    public void storeCustomerIds(Connection con, MXAppointment appointment) throws SQLException {
        synchronized (SyncFactory.getSync().getSyncObject("storeKundenIDs", new Object[]{con, appointment})) {
            if (appointment.isReadOnly()) {
                Log.message("storeKundenIDs isReadOnly TRUE");
                return;
            }
            try {
                // Customer links are replaced: all existing rows for the appointment are deleted
                // and then the current list is inserted. Both steps run on the caller's connection
                // without a transaction of their own, so whether they commit together depends on
                // its commit mode.
                String sql = "delete from termin_kunde where terminid=? ";
                PreparedStatement ps = con.prepareStatement(sql);
                ps.setInt(1, appointment.getId());
                ps.executeUpdate();
                ps.close();

                sql = "insert into termin_kunde (terminid, kundeid)values(?, ?) ";
                ps = con.prepareStatement(sql);
                // One prepared statement is reused for every id. Duplicate ids in the list are
                // inserted as duplicate rows unless a table constraint rejects them. If
                // getKundenIDs returns null, the delete has already run, and the resulting
                // exception reaches the generic catch below.
                for (Integer item : appointment.getKundenIDs()) {
                    ps.setInt(1, appointment.getId());
                    ps.setInt(2, item);
                    ps.executeUpdate();
                }

                ps.close();
            } catch (SQLException ex) {
                Log.message("SQLException " + ex);
                throw ex;
            } catch (Exception ex) {
                // Unlike insert and update, a non-SQL exception is only logged here and the method
                // returns normally, so the caller sees success.
                Log.exception(ex, true);
            }
        }
    }

    @Override
    public void deleteAllExternalAppointmentFromOperator(Connection con, int operatorId) throws SQLException {
        synchronized (SyncFactory.getSync().getSyncObject("deleteAllExternTerminFromMitarbeiter", new Object[]{con, operatorId})) {
            try {
                // Removes every external entry mapping of the operator, whatever appointment each
                // one belongs to.
                String sql = "delete from termin_entryid where mitarbeiterid=? ";
                PreparedStatement ps = con.prepareStatement(sql);

                ps.setInt(1, operatorId);
                ps.executeUpdate();
                ps.close();

            } catch (SQLException ex) {
                Log.message("SQLException " + ex);
                throw ex;
            } catch (Exception ex) {
                Log.exception(ex, true);
            }
        }
    }

    @Override
    public void storeExternalAppointment(Connection con, int id, int operatorId, String entryID) throws SQLException {
        synchronized (SyncFactory.getSync().getSyncObject("storeExternTermin", new Object[]{con, id, operatorId, entryID})) {
            try {
                // Adds one mapping of appointment id and operator to an external entry id. There
                // is no read-only check and no test for an existing mapping.
                String sql = "insert into termin_entryid (terminid, mitarbeiterid, entryid) values (?, ?, ?) ";
                PreparedStatement ps = con.prepareStatement(sql);

                ps.setInt(1, id);       // id
                ps.setInt(2, operatorId);       // operatorId
                ps.setString(3, entryID);
                ps.executeUpdate();
                ps.close();
            } catch (SQLException ex) {
                Log.message("SQLException " + ex);
                throw ex;
            } catch (Exception ex) {
                Log.exception(ex, true);
            }
        }
    }

    @Override
    public void storeOperatorIds(Connection con, MXAppointment appointment) throws SQLException {
        synchronized (SyncFactory.getSync().getSyncObject("storeMitarbeiterIDs", new Object[]{con, appointment})) {
            if (appointment.isReadOnly()) {
                Log.message("storeMitarbeiterIDs isReadOnly TRUE");
                return;
            }
            try {
                // Same replace pattern as storeCustomerIds, applied to operator links.
                String sql = "delete from termin_mitarbeiter where terminid=? ";
                PreparedStatement ps = con.prepareStatement(sql);
                ps.setInt(1, appointment.getId());
                ps.executeUpdate();
                ps.close();

                sql = "insert into termin_mitarbeiter (terminid, mitarbeiterid)values(?, ?) ";
                // Unlike storeCustomerIds, a fresh statement is prepared and closed for each
                // operator id.
                for (Integer item : appointment.getMitarbeiterIDs()) {
                    ps = con.prepareStatement(sql);
                    ps.setInt(1, appointment.getId());
                    ps.setInt(2, item);
                    ps.executeUpdate();
                    ps.close();
                }
            } catch (SQLException ex) {
                Log.message("SQLException " + ex);
                throw ex;
            } catch (Exception ex) {
                Log.exception(ex, true);
            }
        }
    }

    /**
     * Termin auf geloescht setzen
     *
     * @param con
     * @param id
     * @return true, false bei einem Fehler ausserhalb der Datenbank
     */
    @Override
    public boolean delete(Connection con, int id) throws SQLException {
        // The lock key also includes this instance. The method has no read-only check.
        synchronized (SyncFactory.getSync().getSyncObject("delete", new Object[]{con, id, this})) {
            PreparedStatement ps = null;
            try {
                // Soft delete: the termin row stays and geloeschtam is set to the current epoch
                // milliseconds, which hides it from every select here because they require
                // geloeschtam = 0. The link rows are removed for good.
                String sql = "update termin set geloeschtam = ? where id=? ";
                ps = con.prepareStatement(sql);
                ps.setLong(1, System.currentTimeMillis());
                ps.setInt(2, id);
                ps.executeUpdate();
                ps.close();

                sql = "delete from termin_kunde where terminid=? ";
                ps = con.prepareStatement(sql);
                ps.setInt(1, id);
                ps.executeUpdate();
                ps.close();
                sql = "delete from termin_mitarbeiter where terminid=? ";
                ps = con.prepareStatement(sql);
                ps.setInt(1, id);
                ps.executeUpdate();
                ps.close();

            } catch (SQLException ex) {
                // Database errors are rethrown without logging. false is returned only for other
                // exceptions, and true is returned even when no row matched the id.
                throw ex;
            } catch (Exception ex) {
                Log.exception(ex, true);
                return false;
            } finally {
                if (ps != null) {
                    ps.close();
                }
            }
            return true;
        }
    }


    @Override
    public MXAppointment loadAppointment(Connection con, int id) throws SQLException {
        // If no non-deleted row matches, this empty MXAppointment is returned rather than null;
        // null comes back only after a non-SQL exception. This loader does not attach customer or
        // operator ids.
        MXAppointment termin = new MXAppointment();
        PreparedStatement ps = null;
        try {
            String sql = "select * from termin where id=? and geloeschtam =0";
            ps = con.prepareStatement(sql);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                termin = createAppointment(con, rs);
            }
            rs.close();
            ps.close();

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
        return termin;
    }

    /**
     * Liest die mit einem Termin verkn&uuml;pften Kunden-Id's aus.
     *
     * @param con           DB Verbindung
     * @param appointmentId Id des Termins
     * @return Liste aller verbundenen Kunden-Id's
     */
    @Override
    public List<Integer> loadCustomerIDs(Connection con, int appointmentId) throws SQLException {
        // The TreeSet drops duplicates and sorts ascending; for example, rows 7, 3, 7 give the
        // list [3, 7].
        Set<Integer> kundeIDs = new TreeSet<Integer>();
        PreparedStatement ps = null;
        try {
            String sql = "select kundeid from termin_kunde where terminid=?";
            ps = con.prepareStatement(sql);

            ps.setInt(1, appointmentId);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Integer id = new Integer(rs.getInt(1));
                if (!kundeIDs.contains(id)) {
                    kundeIDs.add(id);
                }
            }

            rs.close();
            ps.close();
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            // On a non-SQL failure, the ids collected so far are returned instead of an error.
            return new ArrayList<Integer>(kundeIDs);
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
        return new ArrayList<Integer>(kundeIDs);
    }


    /**
     * Liest alle mit einem Termin verkn&uuml;pften Mitarbeiter-Ids aus.
     *
     * @param con           aktuelle DB Verbindung als <code>Connection</code>
     * @param appointmentID Id des Termins
     * @return Liste der verkn&uuml;pften Mitarbeiter IDs
     */
    @Override
    public List<Integer> loadOperatorIDs(Connection con, int appointmentID) throws SQLException {
        Set<Integer> mitarbeiterIDs;
        mitarbeiterIDs = new TreeSet<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "select mitarbeiterid from termin_mitarbeiter where terminid=?";
            ps = con.prepareStatement(sql);

            ps.setInt(1, appointmentID);
            rs = ps.executeQuery();

            while (rs.next()) {
                Integer id = new Integer(rs.getInt(1));
                if (!mitarbeiterIDs.contains(id)) {
                    mitarbeiterIDs.add(id);
                }
            }
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.exception(ex, true);
            return new ArrayList<Integer>(mitarbeiterIDs);
        } finally {
            // The result set is closed in finally here, so it is released even when reading fails
            // part way.
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        return new ArrayList<Integer>(mitarbeiterIDs);
    }

    @Override
    public List<MXAppointment> loadAppointmentsFromCustomer(Connection con, int kundeID) throws SQLException {
        List<MXAppointment> result = new ArrayList<MXAppointment>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Joins the two tables on the unqualified id and terminid columns and orders by start
            // time. Only appointments that are not deleted are returned.
            String sql = "SELECT termin.* " +
                    "FROM termin, termin_kunde " +
                    "where kundeid=?  " +
                    "and id=terminid " +
                    "and geloeschtam =0 " +
                    "order by startpunkt";

            ps = con.prepareStatement(MXProperties.limitSettings(sql));
            ps.setInt(1, kundeID);

            rs = ps.executeQuery();
            while (rs.next()) {
                MXAppointment termin = createAppointment(con, rs);
                result.add(termin);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        // fuege die verknuepften Kunden und Mitarbeiter hinzu
        for (MXAppointment termin : result) {
            termin.setKundenIDs(loadCustomerIDs(con, termin.getId()));
            termin.setMitarbeiterIDs(loadOperatorIDs(con, termin.getId()));
        }
        return result;
    }


    /**
     * Laden der Termine in einem festen Zeitraum aus.
     *
     * @param con        -   DB Verbindung
     * @param start      -   Startstempel
     * @param end        -   Endstempel
     * @param operatorId -   Id des Mitarbeiters
     * @return - Liste aller Termine des Mitarbeiters im Datumsbereich
     */
    @Override
    public List<MXAppointment> loadAppointmentsFromOperator(Connection con, long start, long end, int operatorId) throws SQLException {
        List<MXAppointment> result = new ArrayList<MXAppointment>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Both bounds are strict. With start=1000 and end=2000, an appointment whose
            // startpunkt is exactly 1000 or 2000 is not returned.
            String sql = "SELECT termin.* FROM termin " +
                    "where startpunkt > ? AND startpunkt < ? " +
                    "and mitarbeiterid=? " +
                    "and geloeschtam =0 " +
                    "order by startpunkt";

            ps = con.prepareStatement(MXProperties.limitSettings(sql));
            ps.setLong(1, start);
            ps.setLong(2, end);
            ps.setInt(3, operatorId);

            rs = ps.executeQuery();
            while (rs.next()) {
                result.add(createAppointment(con, rs));
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        // fuege die verknuepften Kunden und Mitarbeiter hinzu
        for (MXAppointment termin : result) {
            termin.setKundenIDs(loadCustomerIDs(con, termin.getId()));
            termin.setMitarbeiterIDs(loadOperatorIDs(con, termin.getId()));
        }

        // Adds the appointments to which the operator is only linked through termin_mitarbeiter.
        // removeAll uses MXAppointment.equals to drop the ones already present. They are appended
        // after the owned ones, so the combined list is sorted by start only within each part.
        List<MXAppointment> others = loadAppointmentWithOperator(con, start, end, operatorId);
        others.removeAll(result);
        result.addAll(others);
        return result;
    }



    /**
     * Laden aller Termine aus der Termin-Mitarbeiter Table, deren Mitarbeiter-Id mit operatorId &uuml;bereinstimmt.
     * @param con
     * @param start
     * @param end
     * @param operatorId Id des Mitarbeiters, der mit den Terminen verkn&uuml;pft ist
     * @return Liste der verkn&uuml;pften Termine im Datumsbereich
     */
    @Override
    public List<MXAppointment> loadAppointmentWithOperator(Connection con, long start, long end, int operatorId) throws SQLException {
        List<MXAppointment> result = new ArrayList<MXAppointment>();
        String sql = "SELECT termin.* FROM termin," +
                " termin_mitarbeiter " +
                "where termin.id = termin_mitarbeiter.terminid " +
                "AND startpunkt > ? AND startpunkt < ? " +
                "and termin_mitarbeiter.mitarbeiterid=? " +
                "and geloeschtam =0 " +
                "order by startpunkt";
        // The statement is prepared before the try, so a failure here leaves nothing to close.
        PreparedStatement ps = con.prepareStatement(MXProperties.limitSettings(sql));
        try {
            ps.setLong(1, start);
            ps.setLong(2, end);
            ps.setInt(3, operatorId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(createAppointment(con, rs));
            }
            rs.close();
        } finally {
            ps.close();
        }

        for (MXAppointment termin : result) {
            termin.setKundenIDs(loadCustomerIDs(con, termin.getId()));
            termin.setMitarbeiterIDs(loadOperatorIDs(con, termin.getId()));
        }
        return result;
    }

    @Override
    public Hashtable<Integer, String> loadExternalAppointmentEntryID(Connection con, List<Object> param) throws SQLException {
        Hashtable<Integer, String> result = new Hashtable<Integer, String>();
        // Index 0 must hold an Integer. Any other type fails with a ClassCastException, which is
        // not caught here, before a query runs.
        int mitarbeiterID = (Integer) param.get(0);

        try {
            String sql = "SELECT terminid, entryid FROM termin_entryid where mitarbeiterid=? ";
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setInt(1, mitarbeiterID);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // The map is keyed by appointment id, so if one appointment has several entry ids
                // for this operator, the last row read wins.
                result.put(new Integer(rs.getInt("terminid")), rs.getString("entryid"));
            }
            rs.close();
            ps.close();
            return result;
        } catch (SQLException ex) {
            Log.message("SQLException loadExternTerminEntryID " + ex);
            throw ex;
        }
    }

    /**
     * sucht eintr&auml;ge im Datumsbereich
     *
     * @param con
     * @param param - Startstempel (Long), Endstempel (Long), Mitarbeiter-Id (Integer)
     * @return
     */
    @Override
    public List<MXAppointment> loadAppointmentFromStartEnd(Connection con, List<Object> param) throws SQLException {
        List<MXAppointment> appointments = new ArrayList<MXAppointment>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // The parameter list must hold a Long start, a Long end and an Integer operator id, in
            // that order. A wrong type fails the cast and propagates through the finally.
            long start = (Long) param.get(0);
            long end = (Long) param.get(1);
            int mitarbieterid = (Integer) param.get(2);

            // The first query takes appointments in the range that have status 2, are system
            // appointments, or belong to the operator, using the same strict bounds as the other
            // range queries.
            String sql = "SELECT * FROM termin where startpunkt > ? AND startpunkt < ? and geloeschtam =0 and (status=2 or systemtermin=1 or mitarbeiterid=?) " +
                    "order by startpunkt";

            ps = con.prepareStatement(MXProperties.limitSettings(sql));

            ps.setLong(1, start);
            ps.setLong(2, end);
            ps.setInt(3, mitarbieterid);

            rs = ps.executeQuery();

            while (rs.next()) {
                MXAppointment termin = createAppointment(con, rs);
                // contains relies on MXAppointment.equals and scans the whole list, so each new
                // row costs time proportional to the list size.
                if (!appointments.contains(termin)) {
                    appointments.add(termin);
                }
            }
            rs.close();
            ps.close();

            // The second query adds appointments to which the operator is linked through
            // termin_mitarbeiter. Ones already found by the first query are skipped, and new ones
            // are appended after them, so the final order is not fully sorted by start.
            sql = "SELECT termin.* FROM " +
                    "termin, termin_mitarbeiter " +
                    "where  startpunkt > ? AND startpunkt < ? " +
                    "and  termin_mitarbeiter.mitarbeiterid=?  " +
                    "and id=terminid " +
                    "and geloeschtam =0 " +
                    "order by startpunkt";

            ps = con.prepareStatement(MXProperties.limitSettings(sql));

            ps.setLong(1, start);
            ps.setLong(2, end);
            ps.setInt(3, mitarbieterid);

            rs = ps.executeQuery();

            while (rs.next()) {
                MXAppointment termin = createAppointment(con, rs);
                if (!appointments.contains(termin)) {
                    appointments.add(termin);
                }
            }

            rs.close();
            ps.close();

        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        // fuege die verknuepften Kunden und Mitarbeiter hinzu
        for (MXAppointment termin : appointments) {
            termin.setKundenIDs(loadCustomerIDs(con, termin.getId()));
            termin.setMitarbeiterIDs(loadOperatorIDs(con, termin.getId()));
        }

        return appointments;
    }
}
