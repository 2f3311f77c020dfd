/*
 * Holds a MessageFormat pattern with its arguments and renders them for a given locale on request.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;

/** Message of the archive run, localised on demand. */
public class ArchiveMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String pattern;
    private final Object[] args;

    public ArchiveMessage(String pattern, Object... args) {
        this.pattern = pattern;
        this.args = args;
    }

    public String getLocalizedMessage(Locale locale) {
        // Builds a fresh MessageFormat on each call; for example, pattern "{0} files" with
        // argument 3 yields "3 files".
        return new MessageFormat(pattern, locale).format(args);
    }
}
