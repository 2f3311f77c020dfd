/*
 * Serializable record of one e-mail list campaign: an id, a send date, sent and answer counts, a
 * name and the CampaignEvent counters recorded for it. Setters fill every field, but only the id
 * and the event list can be read back.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Campaign of an e-mail list with its events. */
public class Campaign implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private int answerCount;
    private long date;
    /**
     * Starts as an empty mutable list, so events can be added through getEvents at once. setEvents
     * replaces the list reference itself without copying it.
     */
    private List<CampaignEvent> events = new ArrayList<CampaignEvent>();
    private int sentCount;
    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setAnswerCount(int answerCount) {
        this.answerCount = answerCount;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public List<CampaignEvent> getEvents() {
        return events;
    }

    public void setEvents(List<CampaignEvent> events) {
        this.events = events;
    }

    public void setSentCount(int sentCount) {
        this.sentCount = sentCount;
    }

    public void setName(String name) {
        this.name = name;
    }
}
