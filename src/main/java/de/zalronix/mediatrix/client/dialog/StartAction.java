package de.zalronix.mediatrix.client.dialog;

import javax.swing.AbstractAction;

/**
 * Basis der Aktionen des Hauptfensters. Eine Aktion, die die laufende Arbeit unterbricht, ruft vorher
 * preArbeitunterbrechen() und danach postArbeitunterbrechen(); es gibt immer nur eine Unterbrechung.
 */
public abstract class StartAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private static boolean unterbrochen;

    /** @return false, wenn die Arbeit schon unterbrochen ist; sonst gilt sie ab jetzt als unterbrochen */
    public static synchronized boolean preArbeitunterbrechen() {
        if (unterbrochen) {
            return false;
        }
        unterbrochen = true;
        return true;
    }

    /** Beendet die Unterbrechung. */
    public static synchronized void postArbeitunterbrechen() {
        unterbrochen = false;
    }
}
