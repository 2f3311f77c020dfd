/* Stand-in for the licensing library (outside code): the licence information handed to clients. */
package de.zalronix.licensing.api;

import java.io.Serializable;

/** Licence information of the text-analysis engine. */
public class LicenseInformations implements Serializable {

    private static final long serialVersionUID = 1L;
}
