/*
 * Feeds one gzipped MIME mail into emailscheduling for a newly created pop3 account. It then runs
 * DistributionJob on that row's id with an empty channel vector and a UnitModel. While the job
 * runs, a temporary root appender collects every logged throwable. Exactly one VerifyError with a
 * fixed message is expected, and the row must stay in emailscheduling without reaching
 * emailscheduling_log or the email table. The appender is removed in finally, so later tests do
 * not add to this list.
 */
package de.zalronix.mediatrix.server.daemon.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.Global;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputChannel;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.server.daemon.DaemonFixture;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A fetched mail is distributed through the receive logic of the legacy daemon, whose construction
 * checks the licence: without one the job stops there, and the row stays in emailscheduling for a
 * later try instead of moving to emailscheduling_log.
 */
public class DistributionJobTest {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void refusedDistributionKeepsTheRow() throws Exception {
        Account account = DaemonFixture.account("distribution" + System.nanoTime(), "pop3", "127.0.0.1:1");
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
        mail.setFrom(new InternetAddress("customer@example.org"));
        // The nanosecond suffix lets the final check look for an email row from this run only.
        String subject = "Parcel " + System.nanoTime();
        mail.setSubject(subject);
        mail.setText("Where is my parcel?");
        mail.saveChanges();
        // emaildata holds the mail as gzip-compressed bytes; zip.close() writes the gzip trailer
        // before toByteArray() is read.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream zip = new GZIPOutputStream(bytes);
        mail.writeTo(zip);
        zip.close();
        int id = ServerSequencer.GetId("emailscheduling");
        try (Connection con = TestUnit.connect(); PreparedStatement st = con.prepareStatement(
                "INSERT INTO emailscheduling (id, accountid, projectid, emaildata, receivedate) VALUES (?, ?, ?, ?, ?)")) {
            st.setInt(1, id);
            st.setInt(2, account.getId());
            st.setInt(3, account.getProjectId());
            st.setBytes(4, bytes.toByteArray());
            st.setLong(5, System.currentTimeMillis());
            st.executeUpdate();
        }

        // A final list so that the anonymous appender can add to it; only events that carry a
        // throwable are kept.
        final List<Throwable> logged = new ArrayList<Throwable>();
        // A log4j appender: append collects the throwables, and close and requiresLayout fill out
        // what AppenderSkeleton requires.
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                if (event.getThrowableInformation() != null) {
                    logged.add(event.getThrowableInformation().getThrowable());
                }
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        // Attached to the root logger, so errors logged through any logger reach the list.
        Logger.getRootLogger().addAppender(appender);
        try {
            // The job gets the default mandant and the scheduling id; run() is called directly, so
            // it ends before the asserts.
            new DistributionJob(new Vector<IInputChannel>(), Global.DEFAULT_MANDANT_NAME, id, new UnitModel()).run();
        } finally {
            Logger.getRootLogger().removeAppender(appender);
        }

        // Exactly one throwable in all: a VerifyError carrying this message.
        assertEquals(1, logged.size());
        assertTrue(logged.get(0) instanceof VerifyError);
        assertEquals("Checksum of Socket-Connection does not match current timestamp", logged.get(0).getMessage());

        try (Connection con = TestUnit.connect()) {
            // The row remains, and there is neither a log row nor an email with this subject.
            assertEquals(1, count(con, "SELECT COUNT(*) FROM emailscheduling WHERE id = ?", id));
            assertEquals(0, count(con, "SELECT COUNT(*) FROM emailscheduling_log WHERE id = ?", id));
            assertEquals(0, count(con, "SELECT COUNT(*) FROM email WHERE subject = ?", subject));
        }
    }

    /**
     * setObject binds the value, so the same helper counts by an int id or by a string subject.
     */
    private static int count(Connection con, String sql, Object value) throws Exception {
        try (PreparedStatement st = con.prepareStatement(sql)) {
            st.setObject(1, value);
            ResultSet rs = st.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
    }
}
