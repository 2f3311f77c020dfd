/*
 * Serializable pair of a UUID and a string, both set once by the constructor and afterwards only
 * read, since no method changes them.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.util.UUID;

/** Einmaliger Schlüssel für die Anmeldung: UUID und gemeinsames Geheimnis. */
public class Nonce implements Serializable {
    private static final long serialVersionUID = 1L;
    private UUID uuid;
    private String psk;

    /**
     * Neither argument is checked, so a null is stored and later returned unchanged.
     */
    public Nonce(UUID uuid, String psk) {
        this.uuid = uuid;
        this.psk = psk;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getPsk() {
        return psk;
    }

}
