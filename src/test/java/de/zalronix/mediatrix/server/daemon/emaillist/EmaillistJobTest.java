/*
 * Two tests of mailing lists. The first writes a customer, an email, a frage row and a due
 * emailliste row straight into the database. It runs EmaillistJob once while a log4j appender on
 * the root logger collects logged throwables, then checks the messages and that emailliste,
 * emaillistefrage and vorgang show nothing of the run. The second builds an Emaillist in memory
 * and asks the server API's getCustomers for its recipients.
 */
package de.zalronix.mediatrix.server.daemon.emaillist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.Global;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.CustomerPreview;
import de.zalronix.mediatrix.data.Emaillist;
import de.zalronix.mediatrix.data.Keyword;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.server.daemon.DaemonFixture;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A due mailing list makes one new question per recipient; without a licence storing it is refused
 * with the code's message, everything of the run is rolled back and the list stays unsent.
 */
public class EmaillistJobTest {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void refusedRecipientMailLeavesTheListUnsent() throws Exception {
        String name = "emaillist" + System.nanoTime();
        Project project = DaemonFixture.project(name, "127.0.0.1:1");
        Subproject subproject = DaemonFixture.subproject(project, name, 0);
        int customer = ServerSequencer.GetId("kunde");
        int question = ServerSequencer.GetId("frage");
        int email = ServerSequencer.GetId("email");
        int list = ServerSequencer.GetId("emailliste");
        try (Connection con = TestUnit.connect()) {
            TestUnit.execute(con, "INSERT INTO kunde (id, name, email) VALUES (?, ?, ?)", customer, name, name + "@customer.example.org");
            TestUnit.execute(con, "INSERT INTO email (id, sender, subject, body) VALUES (?, ?, ?, 'Our news')", email,
                    name + "@example.org", "News " + name);
            TestUnit.execute(con, "INSERT INTO frage (id, emailid, teilprojektid, status, globalerstatus, whitekey)"
                    + " VALUES (?, ?, ?, 'neu', 'neu', 'registered')",
                    question, email, subproject.getId());
            // The statement column carries a WHERE clause on the inserted customer's id, and
            // zusendenam is set one second before now, so it is already past when the job runs.
            TestUnit.execute(con, "INSERT INTO emailliste (id, frageid, teilprojektid, zusendenam, sqlanwenden, statement)"
                    + " VALUES (?, ?, ?, ?, 1, ?)", list, question, subproject.getId(), System.currentTimeMillis() - 1000,
                    "WHERE kunde.id = " + customer);
        }
        // The job gets an Emaillist carrying only the list id; no other field is set here.
        Emaillist due = new Emaillist();
        due.setListId(list);

        final List<Throwable> logged = new ArrayList<Throwable>();
        // run() below is not wrapped in a catch, so a refusal thrown out of it would fail the
        // test; the check relies on the refusal being logged, and only events carrying a throwable
        // are kept.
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
        // The appender is removed in finally so it does not stay on the shared root logger for
        // later tests, even when run() throws.
        Logger.getRootLogger().addAppender(appender);
        try {
            new EmaillistJob(Global.DEFAULT_MANDANT_NAME, due).run();
        } finally {
            Logger.getRootLogger().removeAppender(appender);
        }

        boolean refused = false;
        for (Throwable t : logged) {
            // One logged throwable with exactly this message is enough, and the others are
            // ignored; the assertion prints the whole list when none matches.
            refused |= "License expired or invalid. Please check.".equals(t.getMessage());
        }
        assertTrue(String.valueOf(logged), refused);
        try (Connection con = TestUnit.connect()) {
            // The helper returns the first column of the first row, so for this query it yields
            // the gesendetam value itself, expected 0, not a row count.
            assertEquals(0, count(con, "SELECT gesendetam FROM emailliste WHERE id = ?", list));
            assertEquals(0, count(con, "SELECT COUNT(*) FROM emaillistefrage WHERE eid = ?", list));
            assertEquals(0, count(con, "SELECT COUNT(*) FROM vorgang WHERE kundenid = ?", customer));
        }
    }

    /** A list to a subproject and a keyword leaves out a customer of that subproject who refused advertising (werbung=0). */
    @Test
    public void subprojectAndKeywordListSkipsCustomerWithoutAdvertisingConsent() throws Exception {
        String name = "emaillist" + System.nanoTime();
        Subproject subproject = DaemonFixture.subproject(DaemonFixture.project(name, "127.0.0.1:1"), name, 0);
        int customer = ServerSequencer.GetId("kunde");
        int ccase = ServerSequencer.GetId("vorgang");
        Keyword keyword = new Keyword();
        keyword.setId(ServerSequencer.GetId("schlagwort"));
        try (Connection con = TestUnit.connect()) {
            // Besides werbung 0, the customer gets a vorgang with a frage in the subproject and
            // the keyword link, so they meet both the subproject and the keyword condition.
            TestUnit.execute(con, "INSERT INTO kunde (id, name, email, werbung) VALUES (?, ?, ?, 0)", customer, name, name + "@customer.example.org");
            TestUnit.execute(con, "INSERT INTO vorgang (id, kundenid, titel) VALUES (?, ?, 'Parcel')", ccase, customer);
            TestUnit.execute(con, "INSERT INTO frage (id, vorgangid, teilprojektid, status, globalerstatus) VALUES (?, ?, ?, 'neu', 'neu')",
                    ServerSequencer.GetId("frage"), ccase, subproject.getId());
            TestUnit.execute(con, "INSERT INTO schlagwortkunde (kundeid, schlagwortid) VALUES (?, ?)", customer, keyword.getId());

            Emaillist list = new Emaillist();
            list.setProjectId(subproject.getProjectId());
            list.setSubprojectId(subproject.getId());
            list.setToSubproject(true);
            list.setToProject(false);
            list.setKeywords(Collections.singletonList(keyword));
            // The text filters are set to empty strings rather than left null, alongside language
            // -1 and an "and" conjunction.
            list.setLanguage(-1);
            list.setFilterConjunction("and");
            list.setNameFilter("");
            list.setAddressFilter("");
            list.setSalutationFilter("");
            list.setPostcodeFilter("");
            list.setCityFilter("");
            List<Integer> recipients = new ArrayList<Integer>();
            // getCustomers runs on the test's own connection, the same one that inserted the rows
            // above.
            for (CustomerPreview recipient : API.getServerAPI().getEmaillistAPI().getCustomers(con, list)) {
                recipients.add(recipient.getId());
            }
            // Only this customer's absence is checked; other customers already in the database may
            // appear in the result.
            assertFalse(String.valueOf(recipients), recipients.contains(customer));
        }
    }

    /**
     * Reads the first column of the first row as a long; it serves both the COUNT(*) queries and
     * the plain gesendetam select.
     */
    private static long count(Connection con, String sql, int id) throws Exception {
        try (PreparedStatement st = con.prepareStatement(sql)) {
            st.setInt(1, id);
            ResultSet rs = st.executeQuery();
            rs.next();
            return rs.getLong(1);
        }
    }
}
