/*
 * Holds one planned report's type name and its Properties configuration. It reads the output
 * settings from that configuration with fixed defaults. A missing configuration reads as email and
 * file off, no recipients and -1 for both sender ids.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.util.Properties;

/**
 * Der Inhalt eines geplanten Reports (Tabelle reportelement): die Report-Art (className) und ihre
 * Konfiguration. Die Ausgabe steht in der Konfiguration: "email" und "file" (true/false), "emailto"
 * (Empfänger, mit ; getrennt),
 * "emailfromsubprojectid" und "emailfromprojectid" (-1 = keines).
 */
public class ReportElement implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String className;
    private Properties configuration;

    public void setId(int id) {
        this.id = id;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public Properties getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Properties configuration) {
        this.configuration = configuration;
    }

    public boolean isEmailEnabled() {
        // Boolean.parseBoolean is true only for "true" in any case; a missing key or any other
        // text counts as false.
        return configuration != null && Boolean.parseBoolean(configuration.getProperty("email", "false"));
    }

    public boolean isFileEnabled() {
        return configuration != null && Boolean.parseBoolean(configuration.getProperty("file", "false"));
    }

    public String getEmailTo() {
        // Returns the raw recipient text without splitting it.
        return configuration == null ? "" : configuration.getProperty("emailto", "");
    }

    public int getEmailFromSubprojectId() {
        return intProperty("emailfromsubprojectid");
    }

    public int getEmailFromProjectId() {
        return intProperty("emailfromprojectid");
    }

    private int intProperty(String key) {
        if (configuration == null) {
            return -1;
        }
        try {
            // Spaces are trimmed, so " 12 " gives 12; a missing key falls back to "-1", and text
            // that is not a number such as "abc" also gives -1.
            return Integer.parseInt(configuration.getProperty(key, "-1").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
