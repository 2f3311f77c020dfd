/*
 * Holds the full configuration of one subproject: mailbox addresses and passwords, sender and
 * reply settings, three max ages, working-hour escalation times, holidays, operators per
 * escalation level, check lists, view filters, folders and the quittance questions.
 * SingleMode.setEscalationTime reads isWorkTime and getEscalationWeekTimes from it.
 * toSubprojectInfo copies a subset into a SubprojectInfo, and SubprojectInfo.toSubproject rebuilds
 * a Subproject from that same subset, so the other fields do not survive a round trip. The
 * collection getters return the stored lists themselves, so changes made through them alter this
 * object.
 */
package de.zalronix.mediatrix.data;

import de.zalronix.contex.dbo.adminstration.Contex_subcat;
import de.zalronix.mediatrix.api.interfaces.IViewFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Ein Teilprojekt (Tabelle teilprojekt) mit Postfach, Eskalation, Quittungen und Zuständigen. */
public class Subproject implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private int archiveId;
    private int projectId;
    private String name;
    /**
     * The lock owner and lock time are copied to and from SubprojectInfo along with the id and
     * name.
     */
    private int lockedBy;
    private long lockedAt;
    private long changedAt;
    private int changedBy;
    private boolean changed;
    private long deletedAt;
    private String emailIn;
    private String emailOut;
    /**
     * Mailbox passwords are stored as given. getPasswordOut can return null, while
     * getPasswordOutPlain turns null into an empty string.
     */
    private String passwordIn;
    private String passwordOut;
    private boolean defaultAdvertisingFlag;
    private String defaultCustomerName;
    private String defaultCase;
    private boolean defaultSubproject;
    private String externalEmail;
    private boolean externalReply;
    private String replyAddress;
    private float serviceLevel;
    /**
     * When a max age is passed to SingleMode.setEscalationTime, it counts in minutes, and 0 or
     * less, or Integer.MAX_VALUE, turns escalation off.
     */
    private int maxAge;
    private int maxAge2;
    private int maxAge3;
    private boolean defaultReceiver;
    private boolean monitored;
    private long maxMonitoringDuration;
    private boolean template;
    private boolean notAllowedToComplete;
    private boolean constraint;
    private boolean notPtme;
    /**
     * SingleMode.setEscalationTime counts only working time when this flag is set and
     * escalationWeekTimes is not null; without both, it counts wall-clock minutes.
     */
    private boolean workTime;
    private boolean autoNotice;
    private String senderName;
    private boolean sign;
    private int externalAge;
    private boolean waitForReply;
    private int externalForwardType;
    private boolean noticeName;
    private boolean noticeEmail;
    private boolean keywordObligation;
    private String bcc;
    private String classId;
    private String className;
    private boolean useReply;
    private boolean withoutReplyWithSubproject;
    private String senderAnswerAddress;
    private boolean useSenderAddress;
    private int priority;
    private String uRLConnector;
    private int links;
    private int relevance;
    private int defaultTextObject;
    private boolean mXTagsResolve;
    private boolean automaticaction;
    private String contexViewer;
    private boolean spam;
    private boolean checkListActive;
    private int keepOwnerTime;
    private boolean reproccesingDiactivate;
    private boolean ruleBasedEscalation;
    private boolean ignoreCC_Ext;
    private int replyToAddressValue;
    private boolean userOverride;
    private int percent;
    /**
     * Created together with the object and has no setter here, so callers change this instance in
     * place.
     */
    private AutoReplyConfiguration autoReplyConfiguration = new AutoReplyConfiguration();
    /**
     * Starts as an empty OperationalTime. setEscalationWeekTimes still accepts null, and
     * SingleMode.setEscalationTime then falls back to wall-clock minutes.
     */
    private OperationalTime escalationWeekTimes = new OperationalTime();
    /**
     * The holiday list and the operator, escalation, check-list, tag-view and view-filter lists
     * start empty, so the add methods work on a fresh object.
     */
    private List<Date> holidays = new ArrayList<Date>();
    private List<Operator> operator = new ArrayList<Operator>();
    private List<Operator> escalationPersonLevel1 = new ArrayList<Operator>();
    private List<Operator> escalationPersonLevel2 = new ArrayList<Operator>();
    private List<Operator> escalationPersonLevel3 = new ArrayList<Operator>();
    private List<CheckList> checkList = new ArrayList<CheckList>();
    /**
     * Starts null, unlike the lists above, and stays null until setEmailLists is called.
     */
    private List<Emaillist> emailLists;
    private List<ExTagViewList> exTagViewList = new ArrayList<ExTagViewList>();
    private List<IViewFilter> viewFilterList = new ArrayList<IViewFilter>();
    /**
     * Starts null. toSubprojectInfo hands over this same reference rather than a copy.
     */
    private List<Folder> folder;
    private List<CategorizeSubcat> contexLearn;
    private List<Contex_subcat> contexSearch;
    /**
     * Both quittance questions may be null; only the alternative one has a presence check.
     */
    private Question quittance;
    private Question alternativeQuittance;
    private String projectName;

    /**
     * Leaves id 0 and every scalar field at its default, while the collection fields that have
     * initialisers are still created.
     */
    public Subproject() {
    }

    /**
     * SubprojectInfo.toSubproject uses this constructor to start from the id before it copies the
     * other summary fields.
     */
    public Subproject(int id) {
        this.id = id;
    }

    /**
     * Replaces the list reference, so a null argument makes getCheckList return null.
     */
    public void setChecklist(List<CheckList> checkList) {
        this.checkList = checkList;
    }

    /**
     * Appends without a duplicate check. It needs a non-null list, so after setOperator(null) it
     * throws NullPointerException.
     */
    public void addOperator(Operator op) {
        operator.add(op);
    }

    /**
     * Uses the same append rule for escalation level 1; levels 2 and 3 below each have their own
     * list.
     */
    public void addEscalationPersonLevel1(Operator op) {
        escalationPersonLevel1.add(op);
    }

    public void addEscalationPersonLevel2(Operator op) {
        escalationPersonLevel2.add(op);
    }

    public void addEscalationPersonLevel3(Operator op) {
        escalationPersonLevel3.add(op);
    }

    /**
     * True as soon as any alternative quittance object is set, whatever its content.
     */
    public boolean isAlternativeQuittanceFilled() {
        return alternativeQuittance != null;
    }

    /**
     * Reads useReply without an is prefix; the matching setter is setUseReply.
     */
    public boolean useReply() {
        return useReply;
    }

    public boolean useSenderAddress() {
        return useSenderAddress;
    }

    /**
     * Returns the same flag as useSenderAddress, so both names always agree.
     */
    public boolean useAbsenderAddress() {
        return useSenderAddress;
    }

    public String getURLConnector() {
        return uRLConnector;
    }

    public void setURLConnector(String uRLConnector) {
        this.uRLConnector = uRLConnector;
    }

    public boolean isMXTagsResolve() {
        return mXTagsResolve;
    }

    public void setMXTagsResolve(boolean mXTagsResolve) {
        this.mXTagsResolve = mXTagsResolve;
    }

    /**
     * The reader name differs from the spelling of the field and setter, but all of them refer to
     * reproccesingDiactivate.
     */
    public boolean isReprocessingDeactivated() {
        return reproccesingDiactivate;
    }

    public void setReproccesingDiactivate(boolean reproccesingDiactivate) {
        this.reproccesingDiactivate = reproccesingDiactivate;
    }

    public boolean isIgnoreCC_Ext() {
        return ignoreCC_Ext;
    }

    public void setIgnoreCC_Ext(boolean ignoreCC_Ext) {
        this.ignoreCC_Ext = ignoreCC_Ext;
    }

    /** Klartext-Kennwort für den Postausgang (leer, wenn keines gesetzt ist) */
    public String getPasswordOutPlain() {
        // Any non-null value is returned unchanged, so an empty stored password also yields an
        // empty string.
        return passwordOut == null ? "" : passwordOut;
    }

    /**
     * Copies id, project id, name, lock state, external e-mail and reply settings, maxAge and the
     * template, completion, work-time, keyword, spam and rule-based escalation flags. projectName,
     * maxAge2, maxAge3, the escalation times and all operator lists are not carried over.
     */
    public SubprojectInfo toSubprojectInfo() {
        SubprojectInfo info = new SubprojectInfo();
        info.setId(id);
        info.setProjectId(projectId);
        info.setName(name);
        info.setLockedBy(lockedBy);
        info.setLockedAt(lockedAt);
        info.setExternalEmail(externalEmail);
        info.setExternalReply(externalReply);
        info.setReplyAddress(replyAddress);
        info.setMaxAge(maxAge);
        info.setTemplate(template);
        info.setNotAllowedToComplete(notAllowedToComplete);
        info.setWorkTime(workTime);
        info.setKeywordObligation(keywordObligation);
        info.setSpam(spam);
        info.setRuleBasedEscalation(ruleBasedEscalation);
        // Shares the folder list by reference, so later changes to it show in both objects.
        info.setFolder(folder);
        return info;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getArchiveId() {
        return archiveId;
    }

    public void setArchiveId(int archiveId) {
        this.archiveId = archiveId;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(int lockedBy) {
        this.lockedBy = lockedBy;
    }

    public long getLockedAt() {
        return lockedAt;
    }

    public void setLockedAt(long lockedAt) {
        this.lockedAt = lockedAt;
    }

    public long getChangedAt() {
        return changedAt;
    }

    public void setChangedAt(long changedAt) {
        this.changedAt = changedAt;
    }

    public void setChangedBy(int changedBy) {
        this.changedBy = changedBy;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public String getEmailIn() {
        return emailIn;
    }

    public void setEmailIn(String emailIn) {
        this.emailIn = emailIn;
    }

    public String getEmailOut() {
        return emailOut;
    }

    public void setEmailOut(String emailOut) {
        this.emailOut = emailOut;
    }

    public String getPasswordIn() {
        return passwordIn;
    }

    public void setPasswordIn(String passwordIn) {
        this.passwordIn = passwordIn;
    }

    public String getPasswordOut() {
        return passwordOut;
    }

    public void setPasswordOut(String passwordOut) {
        this.passwordOut = passwordOut;
    }

    public boolean getDefaultAdvertisingFlag() {
        return defaultAdvertisingFlag;
    }

    public void setDefaultAdvertisingFlag(boolean defaultAdvertisingFlag) {
        this.defaultAdvertisingFlag = defaultAdvertisingFlag;
    }

    public String getDefaultCustomerName() {
        return defaultCustomerName;
    }

    public void setDefaultCustomerName(String defaultCustomerName) {
        this.defaultCustomerName = defaultCustomerName;
    }

    public String getDefaultCase() {
        return defaultCase;
    }

    public void setDefaultCase(String defaultCase) {
        this.defaultCase = defaultCase;
    }

    public boolean getDefaultSubproject() {
        return defaultSubproject;
    }

    public void setDefaultSubproject(boolean defaultSubproject) {
        this.defaultSubproject = defaultSubproject;
    }

    public String getExternalEmail() {
        return externalEmail;
    }

    public void setExternalEmail(String externalEmail) {
        this.externalEmail = externalEmail;
    }

    public boolean isExternalReply() {
        return externalReply;
    }

    public void setExternalReply(boolean externalReply) {
        this.externalReply = externalReply;
    }

    public String getReplyAddress() {
        return replyAddress;
    }

    public void setReplyAddress(String replyAddress) {
        this.replyAddress = replyAddress;
    }

    public float getServiceLevel() {
        return serviceLevel;
    }

    public void setServiceLevel(float serviceLevel) {
        this.serviceLevel = serviceLevel;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public int getMaxAge2() {
        return maxAge2;
    }

    public void setMaxAge2(int maxAge2) {
        this.maxAge2 = maxAge2;
    }

    public int getMaxAge3() {
        return maxAge3;
    }

    public void setMaxAge3(int maxAge3) {
        this.maxAge3 = maxAge3;
    }

    public boolean isDefaultReceiver() {
        return defaultReceiver;
    }

    public void setDefaultReceiver(boolean defaultReceiver) {
        this.defaultReceiver = defaultReceiver;
    }

    public boolean isMonitored() {
        return monitored;
    }

    public void setMonitored(boolean monitored) {
        this.monitored = monitored;
    }

    public long getMaxMonitoringDuration() {
        return maxMonitoringDuration;
    }

    public void setMaxMonitoringDuration(long maxMonitoringDuration) {
        this.maxMonitoringDuration = maxMonitoringDuration;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    public boolean isNotAllowedToComplete() {
        return notAllowedToComplete;
    }

    public void setNotAllowedToComplete(boolean notAllowedToComplete) {
        this.notAllowedToComplete = notAllowedToComplete;
    }

    public boolean isConstraint() {
        return constraint;
    }

    public void setConstraint(boolean constraint) {
        this.constraint = constraint;
    }

    public boolean isNotPtme() {
        return notPtme;
    }

    public void setNotPtme(boolean notPtme) {
        this.notPtme = notPtme;
    }

    public boolean isWorkTime() {
        return workTime;
    }

    public void setWorkTime(boolean workTime) {
        this.workTime = workTime;
    }

    public boolean isAutoNotice() {
        return autoNotice;
    }

    public void setAutoNotice(boolean autoNotice) {
        this.autoNotice = autoNotice;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public boolean isSign() {
        return sign;
    }

    public void setSign(boolean sign) {
        this.sign = sign;
    }

    public int getExternalAge() {
        return externalAge;
    }

    public void setExternalAge(int externalAge) {
        this.externalAge = externalAge;
    }

    public boolean isWaitForReply() {
        return waitForReply;
    }

    public void setWaitForReply(boolean waitForReply) {
        this.waitForReply = waitForReply;
    }

    public int getExternalForwardType() {
        return externalForwardType;
    }

    public void setExternalForwardType(int externalForwardType) {
        this.externalForwardType = externalForwardType;
    }

    public boolean isNoticeName() {
        return noticeName;
    }

    public void setNoticeName(boolean noticeName) {
        this.noticeName = noticeName;
    }

    public boolean isNoticeEmail() {
        return noticeEmail;
    }

    public void setNoticeEmail(boolean noticeEmail) {
        this.noticeEmail = noticeEmail;
    }

    public boolean isKeywordObligation() {
        return keywordObligation;
    }

    public void setKeywordObligation(boolean keywordObligation) {
        this.keywordObligation = keywordObligation;
    }

    public String getBcc() {
        return bcc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setUseReply(boolean useReply) {
        this.useReply = useReply;
    }

    public boolean isWithoutReplyWithSubproject() {
        return withoutReplyWithSubproject;
    }

    public void setWithoutReplyWithSubproject(boolean withoutReplyWithSubproject) {
        this.withoutReplyWithSubproject = withoutReplyWithSubproject;
    }

    public String getSenderAnswerAddress() {
        return senderAnswerAddress;
    }

    public void setSenderAnswerAddress(String senderAnswerAddress) {
        this.senderAnswerAddress = senderAnswerAddress;
    }

    public void setUseSenderAddress(boolean useSenderAddress) {
        this.useSenderAddress = useSenderAddress;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getLinks() {
        return links;
    }

    public void setLinks(int links) {
        this.links = links;
    }

    public int getRelevance() {
        return relevance;
    }

    public void setRelevance(int relevance) {
        this.relevance = relevance;
    }

    public int getDefaultTextObject() {
        return defaultTextObject;
    }

    public void setDefaultTextObject(int defaultTextObject) {
        this.defaultTextObject = defaultTextObject;
    }

    public boolean isAutomaticaction() {
        return automaticaction;
    }

    public void setAutomaticaction(boolean automaticaction) {
        this.automaticaction = automaticaction;
    }

    public String getContexViewer() {
        return contexViewer;
    }

    public void setContexViewer(String contexViewer) {
        this.contexViewer = contexViewer;
    }

    public boolean isSpam() {
        return spam;
    }

    public void setSpam(boolean spam) {
        this.spam = spam;
    }

    public boolean isCheckListActive() {
        return checkListActive;
    }

    public void setCheckListActive(boolean checkListActive) {
        this.checkListActive = checkListActive;
    }

    public int getKeepOwnerTime() {
        return keepOwnerTime;
    }

    public void setKeepOwnerTime(int keepOwnerTime) {
        this.keepOwnerTime = keepOwnerTime;
    }

    public boolean isRuleBasedEscalation() {
        return ruleBasedEscalation;
    }

    public void setRuleBasedEscalation(boolean ruleBasedEscalation) {
        this.ruleBasedEscalation = ruleBasedEscalation;
    }

    public int getReplyToAddressValue() {
        return replyToAddressValue;
    }

    public void setReplyToAddressValue(int replyToAddressValue) {
        this.replyToAddressValue = replyToAddressValue;
    }

    public boolean isUserOverride() {
        return userOverride;
    }

    public void setUserOverride(boolean userOverride) {
        this.userOverride = userOverride;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public AutoReplyConfiguration getAutoReplyConfiguration() {
        return autoReplyConfiguration;
    }

    public OperationalTime getEscalationWeekTimes() {
        return escalationWeekTimes;
    }

    /**
     * Accepts null; see the fallback noted at the field.
     */
    public void setEscalationWeekTimes(OperationalTime escalationWeekTimes) {
        this.escalationWeekTimes = escalationWeekTimes;
    }

    public List<Date> getHolidays() {
        return holidays;
    }

    public void setHolidays(List<Date> holidays) {
        this.holidays = holidays;
    }

    /**
     * Returns the live list that addOperator also appends to, so edits through either path affect
     * the same data.
     */
    public List<Operator> getOperator() {
        return operator;
    }

    /**
     * Replaces the list, and operators added earlier go with the old list.
     */
    public void setOperator(List<Operator> operator) {
        this.operator = operator;
    }

    /**
     * Like the other escalation getters, returns the stored list directly and not a copy.
     */
    public List<Operator> getEscalationPersonLevel1() {
        return escalationPersonLevel1;
    }

    public void setEscalationPersonLevel1(List<Operator> escalationPersonLevel1) {
        this.escalationPersonLevel1 = escalationPersonLevel1;
    }

    public List<Operator> getEscalationPersonLevel2() {
        return escalationPersonLevel2;
    }

    public void setEscalationPersonLevel2(List<Operator> escalationPersonLevel2) {
        this.escalationPersonLevel2 = escalationPersonLevel2;
    }

    public List<Operator> getEscalationPersonLevel3() {
        return escalationPersonLevel3;
    }

    public void setEscalationPersonLevel3(List<Operator> escalationPersonLevel3) {
        this.escalationPersonLevel3 = escalationPersonLevel3;
    }

    public List<CheckList> getCheckList() {
        return checkList;
    }

    public void setEmailLists(List<Emaillist> emailLists) {
        this.emailLists = emailLists;
    }

    public List<ExTagViewList> getExTagViewList() {
        return exTagViewList;
    }

    public void setExTagViewList(List<ExTagViewList> exTagViewList) {
        this.exTagViewList = exTagViewList;
    }

    public List<IViewFilter> getViewFilterList() {
        return viewFilterList;
    }

    public void setViewFilterList(List<IViewFilter> viewFilterList) {
        this.viewFilterList = viewFilterList;
    }

    /**
     * Stores the reference as given; toSubprojectInfo passes it on unchanged.
     */
    public void setFolder(List<Folder> folder) {
        this.folder = folder;
    }

    public List<CategorizeSubcat> getContexLearn() {
        return contexLearn;
    }

    public List<Contex_subcat> getContexSearch() {
        return contexSearch;
    }

    public Question getQuittance() {
        return quittance;
    }

    public void setQuittance(Question quittance) {
        this.quittance = quittance;
    }

    public Question getAlternativeQuittance() {
        return alternativeQuittance;
    }

    public void setAlternativeQuittance(Question alternativeQuittance) {
        this.alternativeQuittance = alternativeQuittance;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

}
