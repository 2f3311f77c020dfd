/*
 * Serializable record of one answer row with a fixed id, project and subproject; FAQFactory builds
 * it from new sequence ids or from faqanswer rows and writes back only its text.
 */
package de.zalronix.mediatrix.modules.askme.faq;

import java.io.Serializable;

/**
 * Eine FAQ-Antwort eines Teilprojekts (Tabelle faqanswer).
 */
public class FAQAnswer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;
    private final int projectId;
    private final int subprojectId;
    private String answer;

    public FAQAnswer(int id, int projectId, int subprojectId, String answer) {
        this.id = id;
        this.projectId = projectId;
        this.subprojectId = subprojectId;
        this.answer = answer;
    }

    public int getId() {
        return id;
    }

    public String getAnswer() {
        return answer;
    }
}
