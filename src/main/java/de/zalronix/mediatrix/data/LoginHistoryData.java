/*
 * Groups one operator's login times by client address, keeping addresses in the order they were
 * first added.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Login times of one operator, per client address. */
public class LoginHistoryData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final Map<String, List<Long>> ipLogs = new LinkedHashMap<String, List<Long>>();

    public LoginHistoryData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Null for an address never added.
     */
    public List<Long> getIpLogList(String ip) {
        return ipLogs.get(ip);
    }

    /**
     * Stores the caller's list itself. A second call for the same address replaces the list but
     * keeps the address in its original position.
     */
    public void addIpList(String ip, List<Long> times) {
        ipLogs.put(ip, times);
    }
}
