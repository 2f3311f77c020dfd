/*
 * Holds one operator login session as a serializable bean: the row id, the session key, the
 * operator id, the start, end and last-activity times, and the remote address. endtime and lasthit
 * have setters but no getters here, so outside code can write them but not read them through this
 * class.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Eine Anmeldesitzung eines Mitarbeiters (Tabelle sessions). */
public class Sessions implements Serializable {
    /**
     * A fixed serialization version, so serialized sessions stay readable only while the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 1L;
    private int id;
    private String sessionid;
    private int operatorId;
    private long starttime;
    private long endtime;
    private long lasthit;
    private String remoteAddr;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public int getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public long getStarttime() {
        return starttime;
    }

    public void setStarttime(long starttime) {
        this.starttime = starttime;
    }

    public void setEndtime(long endtime) {
        this.endtime = endtime;
    }

    public void setLasthit(long lasthit) {
        this.lasthit = lasthit;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

}
