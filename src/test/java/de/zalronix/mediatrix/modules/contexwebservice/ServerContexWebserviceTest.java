package de.zalronix.mediatrix.modules.contexwebservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.server.servlet.WebApp;

import java.net.URL;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web service over SOAP (Axis client) from the web app: every process call first checks the licence, which
 * grants nothing, so it is answered by that refusal; the login check before it answers from the unit's database.
 */
public class ServerContexWebserviceTest {

    private static WebApp webApp;

    @BeforeClass
    public static void start() throws Exception {
        webApp = WebApp.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        webApp.stop();
    }

    private static Object call(String method, Object... args) throws Exception {
        Call call = (Call) new Service().createCall();
        call.setTargetEndpointAddress(new URL(webApp.base + "/services/ServerContexWebservice"));
        call.setOperationName(method);
        return call.invoke(args);
    }

    @Test
    public void processCallIsRefusedWithoutLicence() throws Exception {
        try {
            call("getEmailIdByProcessId", "default", "admin", "admin", "default", 4711L);
            fail("the licence check let the call through");
        } catch (AxisFault e) {
            assertTrue(e.getFaultString(), e.getFaultString().contains("Not a valid license"));
        }
    }

    /** Authentication is on by default; the service reads the unit's settings from the home folder (user.home). */
    @Test
    public void loginIsCheckedAgainstTheDatabase() throws Exception {
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", TestUnit.home().getPath());
        try {
            assertEquals(Boolean.TRUE, call("authentificateUser", "default", "admin", "admin"));
            assertEquals(Boolean.FALSE, call("authentificateUser", "default", "admin", "wrong"));
            assertEquals(Boolean.FALSE, call("authentificateUser", "default", "nobody", "admin"));
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }
}
