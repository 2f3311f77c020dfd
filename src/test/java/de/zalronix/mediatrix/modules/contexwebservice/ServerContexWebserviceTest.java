package de.zalronix.mediatrix.modules.contexwebservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.rmi.RemoteException;

import org.junit.Test;

/** Every call of the web service first checks the licence; the licence grants nothing, so each call is refused. */
public class ServerContexWebserviceTest {

    @Test
    public void callsAreRefusedWithoutLicence() throws Exception {
        ServerContexWebservice service = new ServerContexWebservice();
        try {
            service.getEmailIdByProcessId("mediatrix", "admin", "admin", "contex", 4711L);
            fail("the licence check let the call through");
        } catch (RemoteException e) {
            assertEquals("Not a valid license", e.getMessage());
        }
    }
}
