/*
 * Serializable carrier for the values needed to try a mailbox login (server, port, protocol,
 * mailbox name, login and password) plus the id of the account they belong to; it only stores
 * them.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Connection data of a mailbox account to be tested. */
public class AccountTestData implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String login;
    private String messageBox;
    private String password;
    /**
     * The port is kept as text, so callers must convert and validate it before connecting; an
     * empty or non-numeric value is not rejected here.
     */
    private String port;
    private String protocol;
    private String server;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getMessageBox() {
        return messageBox;
    }

    public void setMessageBox(String messageBox) {
        this.messageBox = messageBox;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }
}
