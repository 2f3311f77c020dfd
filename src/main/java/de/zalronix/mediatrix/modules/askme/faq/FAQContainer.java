/*
 * Immutable bundle of an answer, a question text and a weight, the same three values that
 * FAQFactory.createQuestion takes besides the connection.
 */
package de.zalronix.mediatrix.modules.askme.faq;

import java.io.Serializable;

/**
 * Daten fuer eine neue Frage: Antwort, Fragetext und Gewicht.
 */
public class FAQContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final FAQAnswer answer;
    private final String question;
    private final int weight;

    /**
     * Values are stored as given, including null.
     */
    public FAQContainer(FAQAnswer answer, String question, int weight) {
        this.answer = answer;
        this.question = question;
        this.weight = weight;
    }

    public FAQAnswer getAnswer() {
        return answer;
    }

    public String getQuestion() {
        return question;
    }

    public int getWeight() {
        return weight;
    }
}
