/* Stand-in for the licensing library (outside code): the master licence entity. */
package de.zalronix.licensing.entities;

import java.io.Serializable;

/** The master licence: who holds it and where. */
public class MasterLicense implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String licensee;
    private final String address;

    public MasterLicense(String licensee, String address) {
        this.licensee = licensee;
        this.address = address;
    }

    public String getLicensee() {
        return licensee;
    }

    public String getAddress() {
        return address;
    }
}
