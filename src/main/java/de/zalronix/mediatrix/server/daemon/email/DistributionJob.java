package de.zalronix.mediatrix.server.daemon.email;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.demon.IDemonMessage;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputChannel;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.server.daemon.AbstractTransactionJob;
import de.zalronix.mediatrix.server.demon.EmailDemon;
import de.zalronix.mediatrix.server.demon.ReceiveThread;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.dbutils.DbUtils;

/**
 * Verteilt eine von EMailFetcherJob in emailscheduling abgelegte Mail: entpackt sie, laesst sie
 * von der Empfangslogik des ReceiveThread als Frage speichern, filtern und routen und verschiebt
 * die Zeile danach nach emailscheduling_log. Schlaegt das fehl, bleibt die Zeile fuer einen
 * neuen Versuch (beim naechsten Start des Daemons) stehen.
 */
public class DistributionJob extends AbstractTransactionJob {

    /** Je Unit ein EmailDemon, dessen Fehlermeldungen an das UnitModel gehen */
    private static final Map<String, EmailDemon> PARENTS = new ConcurrentHashMap<String, EmailDemon>();

    private final Vector<IInputChannel> inputChannels;
    private final int id;
    private final UnitModel unitModel;

    public DistributionJob(Vector<IInputChannel> inputChannels, String unit, int id, UnitModel unitModel) {
        super(unit);
        this.inputChannels = inputChannels;
        this.id = id;
        this.unitModel = unitModel;
    }

    @Override
    protected String failure() {
        return "DistributionJob: emailscheduling " + id + " of unit " + unit + " not distributed";
    }

    @Override
    protected void work(Connection con) throws Throwable {
        int accountId;
        int projectId;
        byte[] data;
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = con.prepareStatement("SELECT accountid, projectid, emaildata FROM emailscheduling WHERE id = ?");
            st.setInt(1, id);
            rs = st.executeQuery();
            if (!rs.next()) {
                // schon verteilt
                return;
            }
            accountId = rs.getInt("accountid");
            projectId = rs.getInt("projectid");
            data = rs.getBytes("emaildata");
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);
        }

        Account account = API.getServerAPI().getAccountAPI().load(con, accountId);
        Project project = API.getServerAPI().getProjectAPI().load(con, projectId, true);
        if (project.getSubprojects().isEmpty()) {
            EmailDemon.getStandardReceiver(con, project);
            project.setSubprojects(API.getServerAPI().getProjectAPI().loadSubprojects(con, project.getId(), true));
        }

        // EMailFetcherJob speichert den vollstaendigen Nachrichtenstrom gzip-komprimiert
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()),
                new GZIPInputStream(new ByteArrayInputStream(data)));

        ReceiveThread receiver = new ReceiveThread(project, account, Collections.<String>emptySet(), parent(), false);
        receiver.setCon(con);
        for (IInputChannel channel : inputChannels) {
            receiver.addInputChannel(channel);
        }
        // Die Nachricht liegt in keinem Ordner mehr: EMailFetcherJob hat sie auf dem Server geloescht.
        receiver.getMessageBody(message, null);

        st = null;
        try {
            st = con.prepareStatement("INSERT INTO emailscheduling_log (id, accountid, projectid, emaildata, receivedate) "
                    + "SELECT id, accountid, projectid, emaildata, receivedate FROM emailscheduling WHERE id = ?");
            st.setInt(1, id);
            st.executeUpdate();
            st.close();
            st = con.prepareStatement("DELETE FROM emailscheduling WHERE id = ?");
            st.setInt(1, id);
            st.executeUpdate();
        } finally {
            DbUtils.closeQuietly(st);
        }
        if (!con.getAutoCommit()) {
            con.commit();
        }
    }

    /** Der EmailDemon der Unit fuer die Empfangslogik; seine Fehlermeldungen gehen an das UnitModel. */
    private EmailDemon parent() {
        synchronized (PARENTS) {
            EmailDemon parent = PARENTS.get(unit);
            if (parent == null) {
                parent = new UnitEmailDemon(unit, unitModel);
                PARENTS.put(unit, parent);
            }
            return parent;
        }
    }

    /** EmailDemon ohne eigene Schleife, der Fehlermeldungen im UnitModel sammelt */
    private static class UnitEmailDemon extends EmailDemon {
        private final String unitName;
        private final UnitModel unitModel;

        UnitEmailDemon(String unitName, UnitModel unitModel) {
            super(0, false, false);
            this.unitName = unitName;
            this.unitModel = unitModel;
        }

        @Override
        public void addErrorListe(IDemonMessage value) {
            unitModel.addErrorMessage(unitName, value);
        }
    }
}
