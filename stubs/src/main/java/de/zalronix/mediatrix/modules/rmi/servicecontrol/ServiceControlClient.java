package de.zalronix.mediatrix.modules.rmi.servicecontrol;

import de.zalronix.mediatrix.modules.tools.logger.Log;

/**
 * Stand-in for the client of the service-control daemon (a watchdog on other machines that the
 * daemons ping over RMI): no such daemon is part of this installation, so a ping reaches nobody.
 */
public class ServiceControlClient {

    private final String service;

    /**
     * @param service Name, unter dem der Dienst bei der Dienststeuerung bekannt ist (z.B. "ityxemail")
     */
    public ServiceControlClient(String service) {
        this.service = service;
    }

    /** Lebenszeichen des Dienstes mit einer (ggf. leeren) Statusmeldung; ohne Dienststeuerung nur protokolliert. */
    public void ping(String status) {
        Log.debug("ServiceControl nicht erreichbar, Ping von " + service + " (" + status + ") entfaellt");
    }
}
