package de.zalronix.mediatrix.data.base;

import java.io.Serializable;

/** Eine Sperre auf ein Objekt: Objekttyp (z.B. 4 = Frage, 5 = Antwort) und Id. */
public class Lock implements Serializable {
    private static final long serialVersionUID = 1L;
    private int type;
    private int id;
    private boolean lock;
    private boolean external_Status_Changed;
    private boolean external_forwarding_temp_flag;
    private boolean noReportUpdate;

    /** lock: true, wenn gesperrt werden soll, false zum Freigeben */
    public Lock(int type, int id, boolean lock) {
        this.type = type;
        this.id = id;
        this.lock = lock;
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public boolean isExternal_Status_Changed() {
        return external_Status_Changed;
    }

    public boolean isExternal_forwarding_temp_flag() {
        return external_forwarding_temp_flag;
    }

    public boolean isNoReportUpdate() {
        return noReportUpdate;
    }

}
