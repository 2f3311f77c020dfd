package de.zalronix.mediatrix.server.connect;

/**
 * Ein Routing-Modell findet keine wartende Frage fuer den Bearbeiter.
 */
public class NoQuestionsWaitingException extends Exception {

    private static final long serialVersionUID = 1L;
}
