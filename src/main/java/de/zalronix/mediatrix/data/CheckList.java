/*
 * Serializable check-list entry of a subproject that also carries its per-question state: whether
 * it is checked, and the comment, date and user of that check. compareTo orders entries by
 * position, so sorting a list of them gives position order. copy takes over every field of another
 * entry, including editable and user, which have setters only.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Check list entry of a subproject, and its state on a question. */
public class CheckList implements Serializable, Comparable<CheckList> {
    private static final long serialVersionUID = 1L;

    private String comment;
    private long date;
    private String group;
    private int id;
    private String name;
    /**
     * Sort key for compareTo. Equal positions compare as 0, so a stable sort such as
     * Collections.sort keeps those entries in their input order.
     */
    private int position;
    private int subprojectId;
    private int userId;
    private boolean active;
    private boolean checked;
    private boolean commentActive;
    private boolean grouping;
    private boolean oblig;

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getSubprojectId() {
        return subprojectId;
    }

    public void setSubprojectId(int subprojectId) {
        this.subprojectId = subprojectId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isCommentActive() {
        return commentActive;
    }

    public void setCommentActive(boolean commentActive) {
        this.commentActive = commentActive;
    }

    public boolean isGrouping() {
        return grouping;
    }

    public void setGrouping(boolean grouping) {
        this.grouping = grouping;
    }

    public boolean isOblig() {
        return oblig;
    }

    public void setOblig(boolean oblig) {
        this.oblig = oblig;
    }

    private boolean editable;
    private String user;

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void copy(CheckList o) {
        // Field-by-field copy that reads o's private fields directly, which works because o is a
        // CheckList too. Strings are shared references.
        id = o.id;
        subprojectId = o.subprojectId;
        position = o.position;
        name = o.name;
        oblig = o.oblig;
        active = o.active;
        commentActive = o.commentActive;
        group = o.group;
        grouping = o.grouping;
        comment = o.comment;
        checked = o.checked;
        date = o.date;
        user = o.user;
        userId = o.userId;
        editable = o.editable;
    }

    @Override
    public int compareTo(CheckList o) {
        // Uses explicit comparison rather than subtraction, so extreme values such as
        // Integer.MIN_VALUE against 1 cannot overflow. For example, position 2 against 5 gives -1,
        // and 5 against 5 gives 0.
        return position < o.position ? -1 : (position == o.position ? 0 : 1);
    }
}
