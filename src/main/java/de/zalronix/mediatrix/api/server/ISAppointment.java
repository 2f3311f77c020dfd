/*
 * Declares the appointment operations a caller runs against a JDBC Connection it passes in:
 * inserting and updating an MXAppointment, storing its customer and operator id links and external
 * entry ids, deleting by id, and loading appointments by id, customer, operator or time range.
 * Each method takes the Connection as its first argument and declares SQLException.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.modules.terminverwaltung.model.MXAppointment;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

/** Server API of ServerAppointment, as its callers use it. */
public interface ISAppointment {

    void insertAppointment(Connection con, MXAppointment appointment) throws SQLException;

    void updateAppointment(Connection con, MXAppointment appointment) throws SQLException;

    void storeCustomerIds(Connection con, MXAppointment appointment) throws SQLException;

    void deleteAllExternalAppointmentFromOperator(Connection con, int operatorId) throws SQLException;

    void storeExternalAppointment(Connection con, int id, int operatorId, String entryID) throws SQLException;

    void storeOperatorIds(Connection con, MXAppointment appointment) throws SQLException;

    boolean delete(Connection con, int id) throws SQLException;

    MXAppointment loadAppointment(Connection con, int id) throws SQLException;

    List<Integer> loadCustomerIDs(Connection con, int appointmentId) throws SQLException;

    List<Integer> loadOperatorIDs(Connection con, int appointmentID) throws SQLException;

    List<MXAppointment> loadAppointmentsFromCustomer(Connection con, int kundeID) throws SQLException;

    /**
     * Takes the range as two long values plus an operator id, the same parameter list as
     * loadAppointmentWithOperator, so only the method name tells the two apart at a call site.
     */
    List<MXAppointment> loadAppointmentsFromOperator(Connection con, long start, long end, int operatorId) throws SQLException;

    List<MXAppointment> loadAppointmentWithOperator(Connection con, long start, long end, int operatorId) throws SQLException;

    /**
     * The parameters arrive as an untyped List<Object>, so their count and order are not checked
     * by the compiler. The returned Hashtable cannot hold null keys or values.
     */
    Hashtable<Integer, String> loadExternalAppointmentEntryID(Connection con, List<Object> param) throws SQLException;

    List<MXAppointment> loadAppointmentFromStartEnd(Connection con, List<Object> param) throws SQLException;
}
