/*
 * Serializable carrier for one login attempt. It is built with a UUID and a shared string that
 * stay fixed, then filled by setters with the client address, login, authentication type and,
 * depending on that type, an encryption result, a service ticket, a further byte array and a
 * public signature key. Any field that is not set stays null, and autologin stays false.
 */
package de.zalronix.mediatrix.data;

import de.zalronix.mediatrix.util.security.CipherGenerator;
import java.io.Serializable;
import java.security.PublicKey;
import java.util.UUID;

/** Login request of a client: login, nonce and the encrypted client key. */
public class LoginObject implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The two authentication types a request can carry; which payload fields each one uses is
     * decided outside this class.
     */
    public enum AuthentificationType {
        CRA, KRB5
    }

    private String clientIpAddress;
    private String login;
    private AuthentificationType authenticationType;
    private CipherGenerator.EncryptionResult encrytedResult;
    private byte[] serviceTicket;
    private byte[] anotherSecret;
    private PublicKey publicSignatureKey;

    /**
     * Final and set only in the constructor; this is the same UUID-and-string pair that Nonce
     * carries.
     */
    private final UUID uuid;
    private final String psk;

    public LoginObject(UUID uuid, String psk) {
        this.uuid = uuid;
        this.psk = psk;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getPsk() {
        return psk;
    }

    public String getClientIpAddress() {
        return clientIpAddress;
    }

    public void setClientIpAddress(String clientIpAddress) {
        this.clientIpAddress = clientIpAddress;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public AuthentificationType getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(AuthentificationType authenticationType) {
        this.authenticationType = authenticationType;
    }

    public CipherGenerator.EncryptionResult getEncrytedResult() {
        return encrytedResult;
    }

    public void setEncrytedResult(CipherGenerator.EncryptionResult encrytedResult) {
        this.encrytedResult = encrytedResult;
    }

    /**
     * Returns the stored array itself, so a caller's changes reach this object; getAnotherSecret
     * behaves the same way.
     */
    public byte[] getServiceTicket() {
        return serviceTicket;
    }

    public void setServiceTicket(byte[] serviceTicket) {
        this.serviceTicket = serviceTicket;
    }

    public byte[] getAnotherSecret() {
        return anotherSecret;
    }

    public void setAnotherSecret(byte[] anotherSecret) {
        this.anotherSecret = anotherSecret;
    }

    public PublicKey getPublicSignatureKey() {
        return publicSignatureKey;
    }

    public void setPublicSignatureKey(PublicKey publicSignatureKey) {
        this.publicSignatureKey = publicSignatureKey;
    }

    private boolean autologin;

    public boolean isAutologin() {
        return autologin;
    }

    public void setAutoLogin(boolean autologin) {
        this.autologin = autologin;
    }
}
