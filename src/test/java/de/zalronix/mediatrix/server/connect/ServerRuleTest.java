/*
 * Exercises business rules end to end against the pooled database: a rule's Java source is
 * compiled at run time, stored with an activation time and then applied through FilterEngine for
 * its project. One class-wide connection serves both tests. A second test checks that source with
 * a syntax error compiles to no class data.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerFilter;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.rule.Rule;
import de.zalronix.mediatrix.server.filter.FilterEngine;

import java.sql.Connection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Business rules: written as source, compiled at run time, stored, and invoked by the filter engine's hook. */
public class ServerRuleTest {

    /**
     * Taken once in unit() and returned in release(), so both tests work on the same connection.
     */
    private static IConnectionPool pool;
    private static Connection con;

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
        pool = DBConnectionPoolFactory.getPool();
        con = pool.getCon();
    }

    @AfterClass
    public static void release() {
        pool.releaseCon(con);
    }

    /**
     * Every rule built here is named UpperBody and typed as an IServerFilter; only the project and
     * the source text vary between tests.
     */
    private static Rule rule(int projectId, String code) {
        Rule rule = new Rule();
        rule.setProjectId(projectId);
        rule.setName("UpperBody");
        rule.setInterfaceName(IServerFilter.class.getName());
        rule.setCode(code);
        return rule;
    }

    @Test
    public void compiledRuleIsStoredAndRunsInTheFilterHook() throws Exception {
        ServerRule rules = (ServerRule) API.getServerAPI().getRuleAPI();
        // nanoTime modulo 100000000 lies between -99999999 and 99999999, so the id stays between
        // 700000001 and 899999999, which is always a positive int. For example, 1234567890123
        // gives 67890123 and then 867890123, a project that almost certainly holds no earlier
        // rules.
        int projectId = 800000000 + (int) (System.nanoTime() % 100000000);
        Rule compiled = rules.compile(rule(projectId, "package j4rules;\n"
                + "import java.sql.Connection;\n"
                + "import de.zalronix.mediatrix.data.Email;\n"
                + "import de.zalronix.mediatrix.data.Filter;\n"
                + "public class UpperBody implements de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerFilter {\n"
                + "  public String getBodyForCategorisation(Connection c, Email q, Filter f, String body) { return body.toUpperCase(); }\n"
                + "  public String getSubjectForCategorisation(Connection c, Email q, Filter f, String s) { return s; }\n"
                + "}\n"));
        assertFalse(compiled.getData().isEmpty());
        // The activation time is set before store; the hook check below expects the stored rule to
        // take effect at once.
        compiled.setActivatedAt(System.currentTimeMillis());
        rules.store(con, compiled);
        assertTrue(compiled.getId() > 0);

        Filter filter = new Filter();
        filter.setProjectId(projectId);
        // The filter carries only the project id and no mail is passed, yet the compiled rule
        // upper-cases the body, so "hello rule" comes back as "HELLO RULE".
        assertEquals("HELLO RULE", FilterEngine.getBodyForContex(con, null, filter, "hello rule"));
        // Exactly one name is expected, because the fresh project id has no other installed rules.
        assertEquals(1, rules.getAllInstalledNames(con, java.util.Arrays.<Object>asList(projectId)).size());
    }

    @Test
    public void sourceThatDoesNotCompileGivesNoClasses() throws Exception {
        ServerRule rules = (ServerRule) API.getServerAPI().getRuleAPI();
        // "int x = ;" is a syntax error, so compile returns the rule with empty data instead of
        // throwing.
        Rule broken = rules.compile(rule(1, "public class UpperBody { int x = ; }"));
        assertTrue(broken.getData().isEmpty());
    }
}
