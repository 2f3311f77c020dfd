/*
 * Declares rule hooks for entering and sending in the monitor step, each given the Email, the
 * Operator and the Subproject together with the caller's Connection. Three of the four return a
 * HashMap<String, Object>, while postMonitorSend returns void, so it passes nothing back to the
 * caller.
 */
package de.zalronix.mediatrix.api.interfaces.businessrules.server;

import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Subproject;
import java.sql.Connection;
import java.util.HashMap;
import de.zalronix.mediatrix.api.interfaces.businessrules.client.BRAnnotation;

/** Rules around the monitor (four-eyes) step of an answer. */
@BRAnnotation(displayName = "Monitor", isServer = true)
public interface IServerMonitor {

    HashMap<String, Object> preMonitorEnter(Connection con, Email email, Operator operator, Subproject subproject) throws Exception;

    HashMap<String, Object> postMonitorEnter(Connection con, Email email, Operator operator, Subproject subproject) throws Exception;

    HashMap<String, Object> preMonitorSend(Connection con, Email email, Operator operator, Subproject subproject) throws Exception;

    void postMonitorSend(Connection con, Email email, Operator operator, Subproject subproject) throws Exception;
}
