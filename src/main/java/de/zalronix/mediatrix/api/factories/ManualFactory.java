package de.zalronix.mediatrix.api.factories;

import de.zalronix.mediatrix.api.interfaces.IManual;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.modules.tools.manual.ManualJavaHelp;

import javax.swing.JComponent;

/** Gives the client's online manual, created on first use. */
public final class ManualFactory {

    private static IManual manual;

    private ManualFactory() {
    }

    /** @return the manual; without a loadable help set, a manual that stays inactive */
    public static synchronized IManual getManual() {
        if (manual == null) {
            try {
                manual = new ManualJavaHelp();
            } catch (Exception e) {
                Log.exception(e);
                manual = new NoManual();
            }
        }
        return manual;
    }

    /** The manual when the help set cannot be loaded: it cannot be switched on. */
    private static final class NoManual implements IManual {

        public void initialize(JComponent comp) {
        }

        public boolean isActive() {
            return false;
        }

        public void setActive(boolean active) {
        }
    }
}
