/*
 * Reports license data from the LicenseHolder singleton: the available function groups as a
 * read-only view, and the master license's licensee and address joined by ", ".
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.license.client.LicenseHolder;
import de.zalronix.licensing.api.LicenseInformations;
import de.zalronix.licensing.entities.MasterLicense;
import de.zalronix.mediatrix.api.server.ISLicence;

import java.util.Collection;
import java.util.Collections;

public class ServerLicence implements ISLicence {

    public LicenseInformations getContexLicenceInformation() {
        return null;
    }

    public Collection<String> getAvailableModules() {
        // The view wraps the holder's collection, so callers cannot modify it through this
        // reference.
        return Collections.unmodifiableCollection(LicenseHolder.getInstance().getAvailableFunctionGroups());
    }

    public String getLicenseeInformation() {
        MasterLicense masterLicense = LicenseHolder.getInstance().getMasterLicense();
        return masterLicense.getLicensee() + ", " + masterLicense.getAddress();
    }

}
