package de.zalronix.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import de.zalronix.mediatrix.modules.tools.logger.Log;

/**
 * Where the settings files of the units lie: a unit home folder, or none (settings set in memory).
 */
public class ErpsCfg {

    private final String home;

    /** No settings files: the unit starts with empty settings. */
    public ErpsCfg() {
        this(null);
    }

    /** The settings files lie in this unit home folder. */
    public ErpsCfg(String home) {
        this.home = home;
    }

    /** Reads the unit's mediatrix.properties; empty settings if there is none. */
    Properties load(String unitName) {
        Properties properties = new Properties();
        if (home == null) {
            return properties;
        }
        File file = Global.getUnitConfigFile(home, unitName);
        if (!file.isFile()) {
            Log.logwarn("No settings for unit " + unitName + ": " + file.getAbsolutePath() + " is missing");
            return properties;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.exception("Reading " + file.getAbsolutePath() + " failed: ", e, false);
        }
        return properties;
    }
}
