package de.zalronix.mediatrix.client.util;

import de.zalronix.mediatrix.client.connect.ClientLicenseHolder;

import java.awt.Component;
import java.awt.Container;
import java.util.Collection;

import javax.swing.JPanel;

/**
 * Panel of a licensed module: without a licence for the module its contents are locked (all
 * components disabled) when the panel is shown.
 */
public class ClientLicensePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final String module;
    private final boolean lockWithoutLicense;

    /**
     * @param module             licence module, e.g. "MEDIATRIX_CHANNEL_TELEPHONE"
     * @param lockWithoutLicense lock the panel when the module is not licensed
     */
    public ClientLicensePanel(String module, boolean lockWithoutLicense) {
        this.module = module;
        this.lockWithoutLicense = lockWithoutLicense;
    }

    public void addNotify() {
        super.addNotify();
        if (lockWithoutLicense && !isLicensed(module)) {
            setEnabledDeep(this, false);
        }
    }

    static boolean isLicensed(String module) {
        Collection<String> modules = ClientLicenseHolder.getAvailableModules();
        return modules != null && modules.contains(module);
    }

    private static void setEnabledDeep(Component c, boolean enabled) {
        c.setEnabled(enabled);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                setEnabledDeep(child, enabled);
            }
        }
    }
}
