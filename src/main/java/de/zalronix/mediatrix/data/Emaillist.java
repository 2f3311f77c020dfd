/*
 * Extends Question with the settings of a mailing: text filters joined by a conjunction string, an
 * SQL statement, two send times, target and scheduling flags, a status, domain counts, answer and
 * sent counts, and flags for SQL and template use. Every member only stores or returns a value; no
 * method here builds, checks or runs the filters. Strings read null, times and counts 0 and flags
 * false until set.
 */
package de.zalronix.mediatrix.data;

import java.util.Vector;

/** E-mail list (mailing) sent to the customers a filter selects. */
public class Emaillist extends Question {
    private static final long serialVersionUID = 1L;

    private String addressFilter;
    private String cityFilter;
    private String filterConjunction;
    private int listId;
    private String nameFilter;
    private String postcodeFilter;
    private String sqlStatement;
    private String salutationFilter;
    private long sentAt;
    private long toSentAt;
    private boolean attachEmail;
    private boolean scheduled;
    private boolean toProject;
    private boolean toSubproject;
    private String listStatus;
    /**
     * Starts as an empty Vector, so an Emaillist that was never given domains holds an empty
     * collection rather than null.
     */
    private Vector<DomainCount> domains = new Vector<DomainCount>();
    private int answerCount;
    private int sentCount;

    public String getAddressFilter() {
        return addressFilter;
    }

    public void setAddressFilter(String addressFilter) {
        this.addressFilter = addressFilter;
    }

    public String getCityFilter() {
        return cityFilter;
    }

    public void setCityFilter(String cityFilter) {
        this.cityFilter = cityFilter;
    }

    public String getFilterConjunction() {
        return filterConjunction;
    }

    public void setFilterConjunction(String filterConjunction) {
        this.filterConjunction = filterConjunction;
    }

    public int getListId() {
        return listId;
    }

    public void setListId(int listId) {
        this.listId = listId;
    }

    public String getNameFilter() {
        return nameFilter;
    }

    public void setNameFilter(String nameFilter) {
        this.nameFilter = nameFilter;
    }

    public String getPostcodeFilter() {
        return postcodeFilter;
    }

    public void setPostcodeFilter(String postcodeFilter) {
        this.postcodeFilter = postcodeFilter;
    }

    /**
     * Because the name starts with two capitals, JavaBeans introspection reports the property as
     * SQLStatement rather than sqlStatement, and the setter pairs with it under that name.
     */
    public String getSQLStatement() {
        return sqlStatement;
    }

    public void setSQLStatement(String sqlStatement) {
        this.sqlStatement = sqlStatement;
    }

    public String getSalutationFilter() {
        return salutationFilter;
    }

    public void setSalutationFilter(String salutationFilter) {
        this.salutationFilter = salutationFilter;
    }

    public long getSentAt() {
        return sentAt;
    }

    public void setSentAt(long sentAt) {
        this.sentAt = sentAt;
    }

    public long getToSentAt() {
        return toSentAt;
    }

    public void setToSentAt(long toSentAt) {
        this.toSentAt = toSentAt;
    }

    public boolean isAttachEmail() {
        return attachEmail;
    }

    public void setAttachEmail(boolean attachEmail) {
        this.attachEmail = attachEmail;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public boolean isToProject() {
        return toProject;
    }

    public void setToProject(boolean toProject) {
        this.toProject = toProject;
    }

    public boolean isToSubproject() {
        return toSubproject;
    }

    public void setToSubproject(boolean toSubproject) {
        this.toSubproject = toSubproject;
    }

    public String getListStatus() {
        return listStatus;
    }

    public void setListStatus(String listStatus) {
        this.listStatus = listStatus;
    }

    /**
     * Keeps the caller's Vector itself, not a copy, so later changes the caller makes to it show
     * here; passing null replaces the empty default with null.
     */
    public void setDomains(Vector<DomainCount> domains) {
        this.domains = domains;
    }

    public void setAnswerCount(int answerCount) {
        this.answerCount = answerCount;
    }

    public void setSentCount(int sentCount) {
        this.sentCount = sentCount;
    }

    private boolean useSQL;
    private boolean useTemplate;

    /**
     * Named useSQL() rather than isUseSQL(), so tools that look only for get or is readers will
     * not pair it with setUseSQL; useTemplate() below follows the same pattern.
     */
    public boolean useSQL() {
        return useSQL;
    }

    public void setUseSQL(boolean useSQL) {
        this.useSQL = useSQL;
    }

    public boolean useTemplate() {
        return useTemplate;
    }

    public void setUseTemplate(boolean useTemplate) {
        this.useTemplate = useTemplate;
    }
}
