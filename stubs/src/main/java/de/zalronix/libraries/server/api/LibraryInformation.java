/* Stand-in for the library management of the text-analysis engine (outside code): one stored library. */
package de.zalronix.libraries.server.api;

import java.io.Serializable;

/** Describes a stored library (jar): its identifier (path) and when it was added. */
public class LibraryInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String uniqueIdentifier;
    private final long addedtimestamp;

    public LibraryInformation(String uniqueIdentifier, long addedtimestamp) {
        this.uniqueIdentifier = uniqueIdentifier;
        this.addedtimestamp = addedtimestamp;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    /** Time the library was added, in milliseconds since 1970. */
    public long getAddedtimestamp() {
        return addedtimestamp;
    }
}
