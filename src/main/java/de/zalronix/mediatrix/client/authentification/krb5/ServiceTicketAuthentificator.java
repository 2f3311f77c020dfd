/*
 * Accepts a client's Kerberos service ticket through GSS-API and returns the name of the client
 * principal. As a PrivilegedExceptionAction, run can execute under Subject.doAs with the Subject
 * logged in through createConfiguration. That configuration's Krb5LoginModule entry reads the
 * service principal's key from a keytab. The nested CallbackHandler rejects any callback, so all
 * credentials must come from that keytab.
 */
package de.zalronix.mediatrix.client.authentification.krb5;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

import de.zalronix.base.Global;

/**
 * Kerberos-Anmeldung: nimmt im Kontext des Service-Principals das Service-Ticket eines Clients an und liefert
 * den Namen des Client-Principals.
 */
public class ServiceTicketAuthentificator implements PrivilegedExceptionAction<String> {

    /** Der Service-Principal des Servers. */
    public static final String ServicePrincipal = Global.getProperty("authentication.serviceprincipal", "mediatrix");

    private final byte[] serviceTicket;

    public ServiceTicketAuthentificator(byte[] serviceTicket) {
        this.serviceTicket = serviceTicket;
    }

    /** @return der Client-Principal, z.B. "user@REALM" */
    public String run() throws Exception {
        // A null credential makes the context use the default acceptor credentials, which under
        // Subject.doAs come from the logged-in service Subject.
        GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
        try {
            // One accept call over the whole ticket; any reply token it returns is discarded.
            context.acceptSecContext(serviceTicket, 0, serviceTicket.length);
            return context.getSrcName().toString();
        } finally {
            // Disposing in finally releases the context's resources even when accepting the ticket
            // fails.
            context.dispose();
        }
    }

    /** Die Login-Konfiguration "ServicePrincipalLoginContext": Service-Principal aus der Keytab. */
    public static Configuration createConfiguration() {
        final Map<String, String> options = new HashMap<String, String>();
        options.put("principal", ServicePrincipal);
        options.put("useKeyTab", "true");
        options.put("keyTab", Global.getProperty("authentication.keytabfile", "keytab"));
        options.put("storeKey", "true");
        options.put("doNotPrompt", "true");
        options.put("refreshKrb5Config", "true");
        // Acceptor only: with isInitiator false, the login module fetches no ticket-granting
        // ticket, and storeKey keeps the keytab key in the Subject for accepting tickets.
        options.put("isInitiator", "false");
        return new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                // The requested name is ignored: every configuration name gets this single
                // required Krb5LoginModule entry.
                return new AppConfigurationEntry[] { new AppConfigurationEntry(
                        "com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
            }
        };
    }

    /** Fragt nichts ab: der Schluessel kommt aus der Keytab. */
    public static class CallbackHandler implements javax.security.auth.callback.CallbackHandler {

        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            // An empty array passes; otherwise the first callback is reported as unsupported, so
            // any login step that asks for input fails.
            if (callbacks.length > 0) {
                throw new UnsupportedCallbackException(callbacks[0], "Keytab required");
            }
        }
    }
}
