/*
 * A serializable bean for one tip: content, locale, an activation time, the last editor and lock
 * data. Two flags are derived on each call rather than stored: isActive reads activeAt and
 * isLocked reads lockedBy.
 */
package de.zalronix.mediatrix.modules.tips.data;

import java.io.Serializable;

/** Ein Tipp des Tages: Text je Sprache, Aktivierungsdatum und Bearbeitungssperre. */
public class Tip implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private String content;
    private String locale;
    private long activeAt;
    private String lastEditedBy;
    private String lockedBy;
    private long lockedAt;

    public Tip() {
    }

    public Tip(int id) {
        this.id = id;
    }

    /** Aktiv ab dem Zeitpunkt activeAt, 0 = nicht aktiv */
    public void setActive(long activeAt) {
        // The only setter for activeAt; passing 0 deactivates the tip.
        this.activeAt = activeAt;
    }

    public boolean isActive() {
        // Any nonzero activeAt counts as active, negative values included.
        return activeAt != 0;
    }

    public boolean isLocked() {
        // lockedAt plays no part here: a tip whose lockedBy is null or empty counts as unlocked
        // whatever lockedAt holds.
        return lockedBy != null && !lockedBy.isEmpty();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public long getActiveAt() {
        return activeAt;
    }

    public String getLastEditedBy() {
        return lastEditedBy;
    }

    public void setLastEditedBy(String lastEditedBy) {
        this.lastEditedBy = lastEditedBy;
    }

    public String getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(String lockedBy) {
        this.lockedBy = lockedBy;
    }

    public long getLockedAt() {
        return lockedAt;
    }

    public void setLockedAt(long lockedAt) {
        this.lockedAt = lockedAt;
    }

}
