/*
 * Result of a login check: a denial period, a password expiry time and an optional password state,
 * each filled in by the checker.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Answer to a login: denied for some seconds, or the password state. */
public class LoginPermission implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum PWSTATE {
        OUTOFDATE, CHANGEPW
    }

    /**
     * Kept as given; this class never compares it with the current time.
     */
    private long expireDate;
    private int deniedTime;
    private PWSTATE pwState;

    public long getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(long expireDate) {
        this.expireDate = expireDate;
    }

    public int getDeniedTime() {
        return deniedTime;
    }

    public void setDeniedTime(int deniedTime) {
        this.deniedTime = deniedTime;
    }

    public PWSTATE getPwState() {
        return pwState;
    }

    public void setPwState(PWSTATE pwState) {
        this.pwState = pwState;
    }

    /**
     * Any positive deniedTime denies the login; 0, the default, or a negative value allows it.
     */
    public boolean isLoginDenied() {
        return deniedTime > 0;
    }
}
