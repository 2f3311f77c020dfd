/*
 * Collects the ids of every row that one delete step touches, grouped by kind: cases, questions
 * and answers with their mail, attachment and meta information rows, e-mail lists and campaigns,
 * plus one customer id. The sets are created once and have no setters, so callers fill them
 * through the getters and the step reads them back.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/** Ids of all rows one delete step removes (one case or one customer). */
public class DeleteProcessData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * LinkedHashSet drops duplicate ids and iterates in first-insertion order, so adding the same
     * id from two paths leaves one entry and keeps a stable delete order.
     */
    private Set<Integer> caseIds = new LinkedHashSet<Integer>();
    private Set<Integer> questionIds = new LinkedHashSet<Integer>();
    private Set<Integer> questionEmailIds = new LinkedHashSet<Integer>();
    private Set<Integer> questionAttachmentIds = new LinkedHashSet<Integer>();
    private Set<Integer> questionMetainformationIds = new LinkedHashSet<Integer>();
    private Set<Integer> answerIds = new LinkedHashSet<Integer>();
    private Set<Integer> answerEmailIds = new LinkedHashSet<Integer>();
    private Set<Integer> answerAttachmentIds = new LinkedHashSet<Integer>();
    private Set<Integer> answerMetainformationIds = new LinkedHashSet<Integer>();
    private Set<Integer> emailListIds = new LinkedHashSet<Integer>();
    private Set<Integer> campaignIds = new LinkedHashSet<Integer>();
    /**
     * Defaults to 0 until setCustomerId runs; it is a single id, unlike the id sets above.
     */
    private int customerId;

    /**
     * Returns the live set, not a copy; the same holds for every set getter below.
     */
    public Set<Integer> getCaseIds() {
        return caseIds;
    }

    public Set<Integer> getQuestionIds() {
        return questionIds;
    }

    public Set<Integer> getQuestionEmailIds() {
        return questionEmailIds;
    }

    public Set<Integer> getQuestionAttachmentIds() {
        return questionAttachmentIds;
    }

    public Set<Integer> getQuestionMetainformationIds() {
        return questionMetainformationIds;
    }

    public Set<Integer> getAnswerIds() {
        return answerIds;
    }

    public Set<Integer> getAnswerEmailIds() {
        return answerEmailIds;
    }

    public Set<Integer> getAnswerAttachmentIds() {
        return answerAttachmentIds;
    }

    public Set<Integer> getAnswerMetainformationIds() {
        return answerMetainformationIds;
    }

    public Set<Integer> getEmailListIds() {
        return emailListIds;
    }

    public Set<Integer> getCampaignIds() {
        return campaignIds;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }
}
