package de.zalronix.mediatrix.data.search;

import java.io.Serializable;

/** Eine externe Datenbank aus den Einstellungen: Kürzel (Appendix) und Port. */
public class DatabaseConfiguration implements Serializable, Comparable<DatabaseConfiguration> {
    private static final long serialVersionUID = 1L;
    private String dbAppendix;
    private String port;

    public DatabaseConfiguration(String dbAppendix, String port) {
        this.dbAppendix = dbAppendix;
        this.port = port;
    }

    /** Sorted by the appendix. */
    public int compareTo(DatabaseConfiguration other) {
        return dbAppendix.compareTo(other.dbAppendix);
    }
}
