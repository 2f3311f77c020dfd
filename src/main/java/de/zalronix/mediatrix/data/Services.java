package de.zalronix.mediatrix.data;

import java.util.HashMap;
import java.util.Map;

/** Die Dienste des Servers, die wie Mitarbeiter im Log stehen: Mitarbeiter-Id und Name. */
public class Services {

    private static final Map<Integer, String> SERVICES = new HashMap<Integer, String>();

    static {
        SERVICES.put(1, "E-Mail-Überwachung");
        SERVICES.put(2, "E-Mail-Dämon");
        SERVICES.put(4, "Reservierungsprüfung");
        SERVICES.put(5, "Eskalation");
    }

    private Services() {
    }

    public static Map<Integer, String> getServices() {
        return SERVICES;
    }
}
