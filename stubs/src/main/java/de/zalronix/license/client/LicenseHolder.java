/* Stand-in for the licence library (outside code): it holds no licence, so no function group, no token. */
package de.zalronix.license.client;

import de.zalronix.licensing.entities.MasterLicense;

import java.util.Collection;
import java.util.Collections;

/** Holds the licence of the running program. This stand-in holds none: every check fails. */
public final class LicenseHolder {

    private static final LicenseHolder INSTANCE = new LicenseHolder();

    /** No licensee, no address: there is no master licence. */
    private final MasterLicense masterLicense = new MasterLicense("", "");

    private LicenseHolder() {
    }

    public static LicenseHolder getInstance() {
        return INSTANCE;
    }

    /** No function group is licensed. */
    public boolean hasFunctionGroup(String functionGroup) {
        return false;
    }

    /** No function group is licensed. */
    public Collection<String> getAvailableFunctionGroups() {
        return Collections.emptyList();
    }

    /** The master licence carries no licence data. */
    public MasterLicense getMasterLicense() {
        return masterLicense;
    }

    /** No token is available. */
    public boolean checkAvailibilityOfToken(String token) {
        return false;
    }

    /** No token is selected. */
    public String getSelectedToken() {
        return null;
    }
}
