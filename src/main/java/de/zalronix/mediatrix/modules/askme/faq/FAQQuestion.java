/*
 * Serializable record of one question wording: a fixed id and answer id, editable text, and the
 * weight and hit count as read from the database.
 */
package de.zalronix.mediatrix.modules.askme.faq;

import java.io.Serializable;

/**
 * Eine Frage (Formulierung) zu einer FAQ-Antwort mit Gewicht und Trefferzahl (Tabelle faqquestion).
 */
public class FAQQuestion implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;
    private final int answerID;
    private String question;
    /**
     * In FAQFactory scoring, a weight below 1 counts as 1.
     */
    private int weight;
    private int hits;

    public FAQQuestion(int id, int answerID, String question, int weight, int hits) {
        this.id = id;
        this.answerID = answerID;
        this.question = question;
        this.weight = weight;
        this.hits = hits;
    }

    public int getId() {
        return id;
    }

    public int getAnswerID() {
        return answerID;
    }

    public String getQuestion() {
        return question;
    }

    /**
     * Changes only this object; FAQFactory.storeQuestion writes it and rebuilds its keys.
     */
    public void setQuestion(String question) {
        this.question = question;
    }

    public int getWeight() {
        return weight;
    }
}
