package de.zalronix.mediatrix.data.base;

/** Die Session ist dem Server nicht (mehr) bekannt. */
public class MXSessionClosedException extends MXException {
    private static final long serialVersionUID = 1L;

    public MXSessionClosedException() {
        super("session closed");
    }
}
