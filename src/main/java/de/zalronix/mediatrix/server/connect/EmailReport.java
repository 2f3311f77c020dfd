package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.MXProperties;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.server.ISEmailReport;
import de.zalronix.mediatrix.data.ColumnUpdateEntry;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;

/**
 * Der E-Mail Report hat die Tabelle <code>emailreport</code> zum Inhalt. Dort wird pro Teilprojekt und Tag ein Datensatz erzeugt, und die
 * relevanten Vorgänge dieses Tages gezählt, also z.B. Anzahl eskalierter Betreffs. <br />
 * Ein <code>UPDATE</code> betrifft nur die Zeile des Teilprojekts und Tages. Wenn Deadlocks auftreten, wird der <code>UPDATE</code>
 * wiederholt. <br />
 */
public class EmailReport extends ServerCommon implements ISEmailReport {

    /**
     * Static, so every EmailReport instance shares one record of rows already created.
     */
    private static final EmailReportRowInserter INSERTER = new EmailReportRowInserter();

    /**
     * Hole für eine Frage die zugehörige Teilprojekt ID
     *
     * @param con Datenbankanbindung
     * @param frageid ID der Frage
     * @return Teilprojekt ID der Frage, 0 falls die Frage nicht gefunden wurde
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    private int getSubprojectIdFromQuestion(Connection con, int frageid) throws SQLException {
        // The lock object comes from SyncFactory for this name, connection and question id.
        synchronized (SyncFactory.getSync().getSyncObject("getTeilprojektIDFromFrage", new Object[] { con, frageid})) {
            int teilprojektid = 0;
            Statement st = null;
            ResultSet rs = null;

            try {
                st = con.createStatement();
                // Safe to concatenate because frageid is an int.
                rs = st.executeQuery("SELECT teilprojektid FROM frage WHERE id = " + frageid);
                // Without a matching question the id stays 0.
                if (rs.next()) {
                    teilprojektid = rs.getInt("teilprojektid");
                }
            }
            finally {
                // The result set is closed before its statement.
                DbUtils.closeQuietly(rs);
                DbUtils.closeQuietly(st);
            }
            // Callers take 0 as "no subproject" and then count nothing.
            return teilprojektid;
        }
    }

    /**
     * Erhöht den Zähler <code>eingang</code> um 1.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    @Override
    public void incoming(Connection con, int teilprojektid) throws SQLException {
        update(con, teilprojektid, "eingang");
    }

    /**
     * Erhöht den Zähler <code>erledigt</code> um 1.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    @Override
    public void completed(Connection con, int teilprojektid) throws SQLException {
        update(con, teilprojektid, "erledigt");
    }

    /**
     * Erhöht den Zähler <code>neue_frage</code> um 1.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    public void new_question(Connection con, int teilprojektid) throws SQLException {
        update(con, teilprojektid, "neue_frage");
    }

    /**
     * Erhöht die Zähler <code>erledigt_markiert</code> und <code>erledigt</code> jeweils um 1.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    public void completed_marked(Connection con, int teilprojektid) throws SQLException {
        // Both columns go into one UPDATE, so they rise together or not at all.
        List<ColumnUpdateEntry> updateEntries = new ArrayList<ColumnUpdateEntry>();
        updateEntries.add(new ColumnUpdateEntry("erledigt_markiert"));
        updateEntries.add(new ColumnUpdateEntry("erledigt"));
        update(con, teilprojektid, updateEntries);
    }

    /**
     * Erhöht die Zähler <code>beantwortet</code> und <code>erledigt</code> jeweils um 1.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    public void answered(Connection con, int teilprojektid) throws SQLException {
        List<ColumnUpdateEntry> updateEntries = new ArrayList<ColumnUpdateEntry>();
        updateEntries.add(new ColumnUpdateEntry("beantwortet"));
        updateEntries.add(new ColumnUpdateEntry("erledigt"));
        update(con, teilprojektid, updateEntries);
    }

    /**
     * Erhöht den Zähler <code>wiedervorgelegt_teilprojekt</code> um 1.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    public void requeued_subproject(Connection con, int teilprojektid) throws SQLException {
        update(con, teilprojektid, "wiedervorgelegt_teilprojekt");
    }

    /**
     * Erhöht den Zähler <code>wiedervorgelegt_teilprojekt_sc</code> um 1.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    public void requeued_subproject_sc(Connection con, int teilprojektid) throws SQLException {
        update(con, teilprojektid, "wiedervorgelegt_teilprojekt_sc");
    }

    /**
     * Erhöht den Zähler <code>wiedervorgelegt_mitarbeiter</code> um 1.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    public void requeued_operator(Connection con, int teilprojektid) throws SQLException {
        update(con, teilprojektid, "wiedervorgelegt_mitarbeiter");
    }

    /**
     * Erhöht den Zähler <code>wiedervorgelegt_mitarbeiter_sc</code> um 1.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    public void requeued_operator_sc(Connection con, int teilprojektid) throws SQLException {
        update(con, teilprojektid, "wiedervorgelegt_mitarbeiter_sc");
    }

    /**
     * Erhöht den Zähler <code>weitergeleitet_auto</code> um 1.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    @Override
    public void forwarded_auto(Connection con, int teilprojektid) throws SQLException {
        update(con, teilprojektid, "weitergeleitet_auto");
    }

    /**
     * Erhöht den Zähler <code>weitergeleitet_teilprojekt</code> um 1.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    public void forwarded_subproject(Connection con, int teilprojektid) throws SQLException {
        update(con, teilprojektid, "weitergeleitet_teilprojekt");
    }

    /**
     * Erhöht den Zähler <code>weitergeleitet_adress</code> um 1.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    public void forwarded_address(Connection con, int teilprojektid) throws SQLException {
        update(con, teilprojektid, "weitergeleitet_adress");
    }

    /**
     * Erhöht den Zähler <code>weitergeleitet_kenntnisnahme</code> um 1.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    public void forwarded_information(Connection con, int teilprojektid) throws SQLException {
        update(con, teilprojektid, "weitergeleitet_kenntnisnahme");
    }

    /**
     * Erhöht den Zähler <code>externweitergeleitet_frage</code> um 1.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    public void externweitergeleitet_frage(Connection con, int teilprojektid) throws SQLException {
        update(con, teilprojektid, "externweitergeleitet_frage");
    }

    /**
     * Ermittelt das Teilprojekt der Frage und erhöht dort den Zähler <code>externweitergeleitet_antwort</code> um 1. Ohne Teilprojekt wird
     * nichts gezählt.
     *
     * @param con Datenbankanbindung
     * @param frageid ID der Frage
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    public void external_forwarded_answer_from_question(Connection con, int frageid) throws SQLException {
        // 0 means the question was not found; then no counter changes.
        int teilprojektid = getSubprojectIdFromQuestion(con, frageid);
        if (teilprojektid != 0) {
            external_forwarded_answer(con, teilprojektid);
        }
    }

    /**
     * Erhöht den Zähler <code>externweitergeleitet_antwort</code> um 1.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    public void external_forwarded_answer(Connection con, int teilprojektid) throws SQLException {
        update(con, teilprojektid, "externweitergeleitet_antwort");
    }

    /**
     * Ermittelt das Teilprojekt der Frage und erhöht dort den Zähler <code>zwischenbescheid</code> um 1. Ohne Teilprojekt wird nichts
     * gezählt.
     *
     * @param con Datenbankanbindung
     * @param frageid ID der Frage
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    public void intermediate_answer_from_question(Connection con, int frageid) throws SQLException {
        int teilprojektid = getSubprojectIdFromQuestion(con, frageid);
        if (teilprojektid != 0) {
            intermidiate_answer(con, teilprojektid);
        }
    }

    /**
     * Erhöht den Zähler <code>zwischenbescheid</code> um 1.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    public void intermidiate_answer(Connection con, int teilprojektid) throws SQLException {
        update(con, teilprojektid, "zwischenbescheid");
    }

    /**
     * Ermittelt das Teilprojekt der Frage und erhöht dort den Zähler <code>erneutversendet_antwort</code> um 1. Ohne Teilprojekt wird
     * nichts gezählt.
     *
     * @param con Datenbankanbindung
     * @param frageid ID der Frage
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    public void resent_answer_from_question(Connection con, int frageid) throws SQLException {
        int teilprojektid = getSubprojectIdFromQuestion(con, frageid);
        if (teilprojektid != 0) {
            resent_answer(con, teilprojektid);
        }
    }

    /**
     * Erhöht den Zähler <code>erneutversendet_antwort</code> um 1.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    public void resent_answer(Connection con, int teilprojektid) throws SQLException {
        update(con, teilprojektid, "erneutversendet_antwort");
    }

    /**
     * Erhöht den Zähler <code>rueckantwort</code> um 1.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    @Override
    public void reply(Connection con, int teilprojektid) throws SQLException {
        update(con, teilprojektid, "rueckantwort");
    }

    /**
     * Erhöht den Zähler <code>ueberwacht_frage</code> um 1.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    public void monitored_question(Connection con, int teilprojektid) throws SQLException {
        update(con, teilprojektid, "ueberwacht_frage");
    }

    /**
     * Ermittelt das Teilprojekt der Frage und erhöht dort den Zähler <code>ueberwacht_antwort</code> um 1. Ohne Teilprojekt wird nichts
     * gezählt.
     *
     * @param con Datenbankanbindung
     * @param frageid ID der Frage
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    public void monitored_answer_from_question(Connection con, int frageid) throws SQLException {
        int teilprojektid = getSubprojectIdFromQuestion(con, frageid);
        if (teilprojektid != 0) {
            monitored_answer(con, teilprojektid);
        }
    }

    /**
     * Erhöht den Zähler <code>ueberwacht_antwort</code> um 1.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    public void monitored_answer(Connection con, int teilprojektid) throws SQLException {
        update(con, teilprojektid, "ueberwacht_antwort");
    }

    /**
     * Erhöht den Zähler <code>eskaliert_1</code> um die Anzahl eskalierter Betreffs.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @param eskaliertebetreffs Anzahl eskalierter Betreffs
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    @Override
    public void escalated_1(Connection con, int teilprojektid, int eskaliertebetreffs) throws SQLException {
        // The count is added as given, so 0 leaves the column unchanged.
        update(con, teilprojektid, "eskaliert_1", eskaliertebetreffs);
    }

    /**
     * Erhöht den Zähler <code>eskaliert_2</code> um die Anzahl eskalierter Betreffs.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @param eskaliertebetreffs Anzahl eskalierter Betreffs
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    @Override
    public void escalated_2(Connection con, int teilprojektid, int eskaliertebetreffs) throws SQLException {
        update(con, teilprojektid, "eskaliert_2", eskaliertebetreffs);
    }

    /**
     * Erhöht den Zähler <code>eskaliert_3</code> um die Anzahl eskalierter Betreffs.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @param eskaliertebetreffs Anzahl eskalierter Betreffs
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    @Override
    public void escalated_3(Connection con, int teilprojektid, int eskaliertebetreffs) throws SQLException {
        update(con, teilprojektid, "eskaliert_3", eskaliertebetreffs);
    }

    /**
     * Ermittelt das Teilprojekt der Frage und erhöht dort den Zähler <code>geloescht</code> um 1. Ohne Teilprojekt wird nichts gezählt.
     *
     * @param con Datenbankanbindung
     * @param frageid ID der Frage
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    public void deleted_from_question(Connection con, int frageid) throws SQLException {
        int teilprojektid = getSubprojectIdFromQuestion(con, frageid);
        if (teilprojektid != 0) {
            deleted(con, teilprojektid);
        }
    }

    /**
     * Erhöht den Zähler <code>geloescht</code> um 1.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    public void deleted(Connection con, int teilprojektid) throws SQLException {
        update(con, teilprojektid, "geloescht");
    }

    /**
     * Erhöht eine Spalte für ein Teilprojekt um 1.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @param columnName Name der zu erhöhenden Spalte
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    private void update(Connection con, int teilprojektid, String columnName) throws SQLException {
        // A single event adds 1.
        update(con, teilprojektid, columnName, 1);
    }

    /**
     * Erhöht eine Spalte für ein Teilprojekt um <code>count</code>.
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @param columnName Name der zu erhöhenden Spalte
     * @param count Wert, um den die Spalte erhöht wird
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    private void update(Connection con, int teilprojektid, String columnName, int count) throws SQLException {
        ColumnUpdateEntry updateEntry = new ColumnUpdateEntry(columnName, count);
        // A one-element set is enough; its order cannot differ between building the SQL and
        // binding the values.
        update(con, teilprojektid, Collections.singleton(updateEntry));
    }

    /**
     * Legt den Report Eintrag des Teilprojekts für den Tagesbeginn aus <code>getDayStartTime()</code> an, falls er noch nicht existiert,
     * und erhöht danach jede übergebene Spalte um ihren Zählwert. Die Spalten müssen in der <code>emailreport</code> Tabelle deklariert
     * sein. <br />
     *
     * <p>
     * Während der Änderung wird auf <code>con</code> eine niedrigere Isolationsstufe gesetzt und danach die vorherige wiederhergestellt.
     * </p>
     *
     * @param con Datenbankanbindung
     * @param teilprojektid ID des Teilprojekts
     * @param updateEntries Liste über alle zu updatenden Spalten
     * @throws SQLException Probleme mit dem SQL Befehl
     */
    public void update(Connection con, int teilprojektid, Collection<ColumnUpdateEntry> updateEntries) throws SQLException {
        // The row is identified by subproject and day start, so all events of one subproject on
        // one day land in the same row.
        EmailReportRow emailReportRow = new EmailReportRow(teilprojektid, getDayStartTime());

        // Without auto-commit, the insert and the update run in one transaction that this method
        // commits or rolls back.
        boolean oldAutoCommit = con.getAutoCommit();
        con.setAutoCommit(false);
        // Work the caller left pending is committed first, so the isolation change and the later
        // rollback only touch this method's statements.
        if (!con.getAutoCommit()) {
            con.commit();
        }

        // Saved here and restored in finally, so the caller gets the connection back with its own
        // isolation.
        int oldIsolation = con.getTransactionIsolation();
        try {
            // Oracle: READ COMMITTED, sonst READ UNCOMMITTED
            int isolation = MXProperties.isOracle() ? Connection.TRANSACTION_READ_COMMITTED : Connection.TRANSACTION_READ_UNCOMMITTED;
            // A lower isolation keeps the counter increment from waiting longer on other
            // transactions' locks.
            con.setTransactionIsolation(isolation);

            // The row runs its statements through this connection only while it is set.
            emailReportRow.setConnection(con);
            // Skips the INSERT when this row was already created within the last hour of use.
            INSERTER.insertRowIfNotExists(emailReportRow);
            emailReportRow.updateExisting(updateEntries);
            // Committing here releases the row lock before the isolation is reset.
            if (!con.getAutoCommit()) {
                con.commit();
            }
        }
        finally {
            // Reached with open changes only when the insert or update threw, so a failed
            // increment leaves no half-done change.
            if (!con.getAutoCommit()) {
                // rollback any changes that might still be uncommitted
                con.rollback();
            }
            // Must run after the rollback, since some drivers refuse an isolation change inside an
            // open transaction.
            con.setTransactionIsolation(oldIsolation);
            con.setAutoCommit(oldAutoCommit);
            // The first row of a key stays in the inserter's cache as its key; clearing the
            // connection keeps the cache from holding it.
            emailReportRow.setConnection(null);
        }
    }

}
