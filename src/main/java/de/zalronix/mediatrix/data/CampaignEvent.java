/*
 * Serializable counter for one kind of campaign event. The three string constants give the event
 * kinds VIEW, CLICK and NOAD, name holds the kind, count holds how often it occurred, and two free
 * string parameters qualify it.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Counted event of a campaign (view, click, no more ads). */
public class CampaignEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String VIEW = "VIEW";
    public static final String CLICK = "CLICK";
    public static final String NOAD = "NOAD";

    private long count;
    private String name;
    private String parameter1;
    private String parameter2;

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParameter1() {
        return parameter1;
    }

    public void setParameter1(String parameter1) {
        this.parameter1 = parameter1;
    }

    public void setParameter2(String parameter2) {
        this.parameter2 = parameter2;
    }
}
