/*
 * Checks that FilterEngine.doFilter routes mail by a stored account filter. The test builds a
 * project with two subprojects through DaemonFixture and stores one filter for the first account
 * through ServerFilter. It then calls doFilter twice on the same pooled connection, each time with
 * a freshly loaded project and a new question: once for the filtered account, which must land in
 * the routed subproject, and once for an unrelated account, which must land in the standard one.
 */
package de.zalronix.mediatrix.server.filter;

import static org.junit.Assert.assertEquals;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.server.connect.ServerFilter;
import de.zalronix.mediatrix.server.daemon.DaemonFixture;

import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;

/** Incoming mail is routed by the project's filters: an account filter sends its account's mail to its subproject, other mail goes to the default receiver. */
public class FilterEngineTest {

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Test
    public void accountFilterRoutesAndOthersGoToTheDefaultReceiver() throws Exception {
        // The nanoTime suffix keeps fixture names distinct between runs against the same database.
        String name = "filter" + System.nanoTime();
        Account filtered = DaemonFixture.account(name, "pop3", "127.0.0.1:1");
        Project project = new Project(filtered.getProjectId());
        Subproject standard = DaemonFixture.subproject(project, name + "-default", 0);
        Subproject routed = DaemonFixture.subproject(project, name + "-routed", 0);
        Account other = new Account();
        // This account is never stored; its id only has to differ from the filtered account's id,
        // so the account filter cannot match it.
        other.setId(filtered.getId() + 100000);
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            Filter filter = new Filter();
            filter.setName(name);
            filter.setProjectId(project.getId());
            filter.setAccount(filtered.getId());
            filter.setSubprojectId(routed.getId());
            filter.setStatus(" ");
            new ServerFilter().store(con, filter);

            // The project is reloaded for each call, so the engine sees the filter stored just
            // above and both subprojects.
            Filter chosen = FilterEngine.doFilter(con, question(), load(con, project), filtered, null, false);
            assertEquals(routed.getId(), chosen.getSubprojectId());
            chosen = FilterEngine.doFilter(con, question(), load(con, project), other, null, false);
            assertEquals(standard.getId(), chosen.getSubprojectId());
        } finally {
            // Released in finally, so a failed assertion does not keep the connection out of the
            // pool.
            pool.releaseCon(con);
        }
    }

    private static Project load(Connection con, Project project) throws Exception {
        Project loaded = API.getServerAPI().getProjectAPI().load(con, project.getId());
        // Subprojects are loaded and set explicitly, so doFilter has the routing targets on the
        // project object it receives.
        loaded.setSubprojects(API.getServerAPI().getProjectAPI().loadSubprojects(con, project.getId()));
        return loaded;
    }

    /** A question already stored (its id given), as the receive logic hands it to the filters */
    private static Question question() throws Exception {
        Question question = new Question();
        // Only id, sender and subject are set; the id is drawn from the same sequence a stored
        // question would use.
        question.setId(ServerSequencer.GetId("frage"));
        question.setFrom("customer@example.org");
        question.setSubject("Parcel");
        return question;
    }
}
