/*
 * Holds one social-network account of a subproject. It stores ids, a position, a display name,
 * login data, a consumer key and secret, a token pair, an active flag and incoming and outgoing
 * strings. All text fields start as empty strings, so a new account returns empty values rather
 * than null. Setters store what they get without checks.
 */
package de.zalronix.mediatrix.data.channel.social;

import java.io.Serializable;

/** Ein Konto eines sozialen Netzwerks (Facebook, Twitter) an einem Teilprojekt; ein neues hat leere Texte. */
public class SocialAccount implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private int projectid;
    private int subprojectid;
    /**
     * The order value is stored as given, with no range or uniqueness check here.
     */
    private int position;
    private String name = "";
    private String login = "";
    /**
     * Secret values are held as plain strings and belong to the serialized form, since no field is
     * marked transient.
     */
    private String password = "";
    private String consumerkey = "";
    private String consumersecret = "";
    private String token = "";
    private String tokenSecret = "";
    /**
     * Starts false, so a new account stays inactive until setActive(true) is called.
     */
    private boolean active;
    private String incoming = "";
    private String outgoing = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setProjectid(int projectid) {
        this.projectid = projectid;
    }

    public void setSubprojectid(int subprojectid) {
        this.subprojectid = subprojectid;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // There is no null guard: passing null here, or to any other text setter, makes the getter
        // return null, unlike a new account.
        this.name = name;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getConsumerkey() {
        return consumerkey;
    }

    public void setConsumerkey(String consumerkey) {
        this.consumerkey = consumerkey;
    }

    public String getConsumersecret() {
        return consumersecret;
    }

    public void setConsumersecret(String consumersecret) {
        this.consumersecret = consumersecret;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getIncoming() {
        return incoming;
    }

    public void setIncoming(String incoming) {
        this.incoming = incoming;
    }

    public String getOutgoing() {
        return outgoing;
    }

    public void setOutgoing(String outgoing) {
        this.outgoing = outgoing;
    }

}
