package de.zalronix.mediatrix.modules.askme.faq;

import java.io.Serializable;

/**
 * Eine gefundene Antwort mit ihrer Bewertung und der Frage, ueber die sie gefunden wurde.
 */
public class FAQResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final FAQAnswer answer;
    private final FAQQuestion question;
    private final int score;

    public FAQResult(FAQAnswer answer, FAQQuestion question, int score) {
        this.answer = answer;
        this.question = question;
        this.score = score;
    }

    public FAQAnswer getAnswer() {
        return answer;
    }

    public FAQQuestion getQuestion() {
        return question;
    }

    public int getScore() {
        return score;
    }
}
