package de.zalronix.mediatrix.api.client;

import de.zalronix.mediatrix.data.Operator;

/** Client API: The client's connection to the server: the RPC call, the logged-in operator, server URL and unit. */
public interface ICConnection {

    /** Sends a command to the server and returns its answer. */
    Object exchange(String label, String command, int flag, Object param);

    Operator getCurrentOperator();

    void setCurrentOperator(Operator operator);

    void setServletURL(String url);

    void setMandant(String mandant);

    String getMandant();
}
