package de.zalronix.mediatrix.client.util;

import de.zalronix.mediatrix.api.interfaces.IConfigPage;

/** Settings tab of a licensed module: it can only be edited while the module is licensed. */
public abstract class AbstractLicenseConfigPage extends IConfigPage {

    private static final long serialVersionUID = 1L;

    private final String module;

    protected AbstractLicenseConfigPage(String module) {
        this.module = module;
    }

    /** Edit mode: the page's own enabling with a licence, otherwise the view mode. */
    public void enableElements() {
        if (ClientLicensePanel.isLicensed(module)) {
            enableElementsValidLicense();
        } else {
            disableElements();
        }
    }

    /** Enables the elements of the page; called only with a valid licence. */
    public abstract void enableElementsValidLicense();
}
