/*
 * Reports the outcome of one lock attempt: whether it succeeded and, in lockedBy and lockedAt, who
 * holds the lock and since when.
 */
package de.zalronix.mediatrix.data.base;

import java.io.Serializable;

/** Ergebnis eines Sperrversuchs: erfolgreich oder von wem und seit wann gesperrt. */
public class LockResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private int objectId;
    private int lockedBy;
    private long lockedAt;
    /**
     * Starts false, so a result on which setOK is never called reads as a failed attempt.
     */
    private boolean oK;

    public boolean isOK() {
        return oK;
    }

    public void setOK(boolean oK) {
        this.oK = oK;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    public int getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(int lockedBy) {
        this.lockedBy = lockedBy;
    }

    public long getLockedAt() {
        return lockedAt;
    }

    public void setLockedAt(long lockedAt) {
        this.lockedAt = lockedAt;
    }

}
