/*
 * Checks that storing the self-service aliases or stop words of a project replaces whatever that
 * project held before. Each call works on one project's set only. Another project id reads back
 * nothing, and an empty list clears the stop words.
 */
package de.zalronix.mediatrix.server.connect;

import static org.junit.Assert.assertEquals;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.SelfserviceAlias;
import de.zalronix.mediatrix.data.SelfserviceStopword;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Self-service aliases and stop words of a project replace the project's old ones. */
public class ServerSelfserviceAliasTest {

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
     * Builds an alias with language fixed at 1; the project id is not set here, and the test
     * expects loading to fill it in.
     */
    private static SelfserviceAlias alias(String word, String alias) {
        SelfserviceAlias a = new SelfserviceAlias();
        a.setWord(word);
        a.setAlias(alias);
        a.setLanguage(1);
        return a;
    }

    @Test
    public void aliasesAndStopwordsAreReplacedPerProject() throws Exception {
        // Lies between 400000001 and 599999999, away from the rule test's range, so the project
        // starts with no aliases or stop words.
        int project = 500000000 + (int) (System.nanoTime() % 100000000);
        ServerSelfserviceAlias aliases = (ServerSelfserviceAlias) API.getServerAPI().getSelfserviceAliasAPI();
        aliases.storeAliasesForProject(con, project, Arrays.asList(alias("car", "auto")));
        // The second store holds two aliases for the same word "bill"; both must survive, and the
        // earlier "car" alias must be gone.
        aliases.storeAliasesForProject(con, project, Arrays.asList(alias("bill", "invoice"), alias("bill", "receipt")));
        List<SelfserviceAlias> read = aliases.loadAliasesForProject(con, project);
        assertEquals(2, read.size());
        // Both remaining rows have the word "bill", so this check does not depend on the order of
        // rows.
        assertEquals("bill", read.get(0).getWord());
        assertEquals(project, read.get(0).getProjectId());
        // The neighbouring project id must stay empty, so loading is limited to one project.
        assertEquals(0, aliases.loadAliasesForProject(con, project + 1).size());

        ServerSelfserviceStopword stopwords = (ServerSelfserviceStopword) API.getServerAPI().getSelfserviceStopwordAPI();
        stopwords.storeStopwordsForProject(con, project, Arrays.asList(new SelfserviceStopword(1, "the"), new SelfserviceStopword(2, "der")));
        List<SelfserviceStopword> stops = stopwords.loadStopwordsForProject(con, project);
        assertEquals(2, stops.size());
        // Storing an empty list removes all of the project's stop words.
        stopwords.storeStopwordsForProject(con, project, Collections.<SelfserviceStopword>emptyList());
        assertEquals(0, stopwords.loadStopwordsForProject(con, project).size());
    }
}
