package de.zalronix.mediatrix.data;

import de.zalronix.mediatrix.api.interfaces.IErpsData;
import java.io.Serializable;

/** Base of the data objects handed to the server extensions. */
public class ErpsData implements IErpsData, Serializable {
    private static final long serialVersionUID = 1L;
}
