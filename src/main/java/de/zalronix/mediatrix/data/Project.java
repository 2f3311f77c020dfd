/*
 * Holds the full configuration of one project: identity, lock and change stamps, mail server and
 * sender settings, auto-reply and SLA limits, document pool categorizer settings, and the attached
 * accounts, filters, keyword tree, view filters, subprojects and external subcategories. Besides
 * plain accessors it derives a few values: the reply-to address from replyToAddressValue, a flat
 * keyword list from the category tree, a non-null outgoing password, and a slim ProjectInfo. copy
 * overwrites every field from another instance and shares its lists, and customers is filled
 * lazily by addCustomer.
 */
package de.zalronix.mediatrix.data;

import de.zalronix.contex.dbo.adminstration.Contex_subcat;
import de.zalronix.mediatrix.api.interfaces.IViewFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Ein Projekt (Tabelle projekt) mit Mail-Einstellungen, Konten, Filtern und Schlagworten. */
public class Project implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private int archiveId;
    private String name;
    /**
     * lockedBy and lockedAt are carried over by toProjectInfo along with id, name and
     * emailAddress.
     */
    private int lockedBy;
    private long lockedAt;
    private long changedAt;
    private int changedBy;
    private long deletedAt;
    private String directoryAttach;
    private boolean caseVisibleDefault;
    /**
     * Default reply-to address in getReplyToAddress, and the address handed on to ProjectInfo.
     */
    private String emailAddress;
    private String supportName;
    private boolean supportPublic;
    private String emailServerIn;
    private String protocolIn;
    private String emailServerOut;
    private String protocolOut;
    private int autoFilter;
    private int subprojectTemplate;
    private String alias;
    private int ownerId;
    private boolean cite;
    private String senderName;
    private boolean keywordObligation;
    private String bcc;
    private String eflowp1;
    private String eflowp2;
    private String eflowp3;
    private int notification;
    /**
     * Becomes the reply-to address only when replyToAddressValue is 1 and this value is non-null
     * and not blank.
     */
    private String emailSenderAddress;
    /**
     * Plain int kept apart from useCancel; the two are set and read independently.
     */
    private int cancel;
    private boolean useCancel;
    private boolean tagsResolve;
    private String uRLConnector;
    private boolean viewComments;
    private String emailOut;
    /**
     * Returned as stored by getPasswordOut, possibly null; getPasswordOutPlain turns null into an
     * empty string.
     */
    private String passwordOut;
    private boolean externalForwarding;
    private boolean hTMLeMailSend;
    private boolean loadOpenedCases;
    private String contexViewer;
    private boolean mIPreview;
    private boolean favorites;
    /**
     * Read through getAutoReplayMaxCount and written through setAutoReplyMaxCount.
     */
    private int autoReplyMaxCount;
    private int autoReplyMaxTime;
    /**
     * Starts at NONE, so getCategorizerType is non-null until a caller sets null explicitly.
     */
    private ExternalCategorizerType categorizerType = ExternalCategorizerType.NONE;
    /**
     * The three document pool strings start as empty strings, so their getters return non-null
     * text on a new project.
     */
    private String docPoolMaster = "";
    private int docPoolPrio;
    private String docPoolParameterOut = "";
    private String docPoolParameterIn = "";
    private long slaTime;
    private String licenseToken;
    /**
     * Only the value 1 changes getReplyToAddress; 0 and any other value select emailAddress.
     */
    private int replyToAddressValue;
    private boolean userOverride;
    private ProjectArchiveSetting archiveSettings;
    /**
     * accounts, filter and keywordCategory start null, while viewFilterList, subprojects and
     * contexSubcats start as empty lists, so only the latter three can be iterated safely on a
     * fresh project.
     */
    private List<Account> accounts;
    private List<Filter> filter;
    /**
     * Top level of the keyword tree: entries are Keyword leaves or KeywordCategory nodes whose
     * children may nest further; getKeywords flattens it.
     */
    private List<AbstractKeywordCategory> keywordCategory;
    private List<IViewFilter> viewFilterList = new ArrayList<IViewFilter>();
    private List<Subproject> subprojects = new ArrayList<Subproject>();
    private List<Contex_subcat> contexSubcats = new ArrayList<Contex_subcat>();

    /** Art der externen Kategorisierung */
    public enum ExternalCategorizerType {
        /**
         * NONE is the default of categorizerType; DOCUMENTPOOL is the only other constant.
         */
        NONE, DOCUMENTPOOL
    }

    /** Kunden des Projekts, nur nach loadCustomers gefüllt */
    public List<Customer> customers;

    public Project() {
    }

    /**
     * Sets only the id; every other field keeps its default, including the NONE categorizer and
     * the empty document pool strings.
     */
    public Project(int id) {
        this.id = id;
    }

    public void addCustomer(Customer customer) {
        // Creates the list on first use: the first call on a new project turns null into a
        // one-element list, and later calls append without a duplicate check.
        if (customers == null) {
            customers = new ArrayList<Customer>();
        }
        customers.add(customer);
    }

    public boolean useCancel() {
        return useCancel;
    }

    public int getAutoReplayMaxCount() {
        return autoReplyMaxCount;
    }

    public String getURLConnector() {
        return uRLConnector;
    }

    public void setURLConnector(String uRLConnector) {
        this.uRLConnector = uRLConnector;
    }

    public boolean isHTMLeMailSend() {
        return hTMLeMailSend;
    }

    public void setHTMLeMailSend(boolean hTMLeMailSend) {
        this.hTMLeMailSend = hTMLeMailSend;
    }

    public boolean isMIPreview() {
        return mIPreview;
    }

    public void setMIPreview(boolean mIPreview) {
        this.mIPreview = mIPreview;
    }

    /** Klartext-Kennwort für den Postausgang (leer, wenn keines gesetzt ist) */
    public String getPasswordOutPlain() {
        // null becomes an empty string, and any other value, including a blank one, is returned
        // unchanged.
        return passwordOut == null ? "" : passwordOut;
    }

    /** Antwortadresse: 1 = Absenderadresse, sonst die Projektadresse */
    public String getReplyToAddress() {
        // Value 1 with a non-blank sender address returns the sender address; value 1 with a null
        // or blank sender, such as only spaces, falls back to emailAddress, as does any value
        // other than 1. The result is null when that fallback emailAddress is null.
        if (replyToAddressValue == 1 && emailSenderAddress != null && !emailSenderAddress.trim().isEmpty()) {
            return emailSenderAddress;
        }
        return emailAddress;
    }

    /** Alle Schlagworte aus dem Schlagwortbaum des Projekts */
    public List<Keyword> getKeywords() {
        // A new list is built on each call and is empty when no tree is set, so changing it does
        // not alter the tree. Order follows a depth-first walk of the tree.
        List<Keyword> result = new ArrayList<Keyword>();
        if (keywordCategory != null) {
            collectKeywords(keywordCategory, result);
        }
        return result;
    }

    /**
     * Leaves are appended as they are met and categories recurse into non-null children; entries
     * that are neither type, including null entries, are skipped. For [K1, C(K2, C(K3)), K4] the
     * result is K1, K2, K3, K4, and recursion depth equals nesting depth.
     */
    private static void collectKeywords(List<? extends AbstractKeywordCategory> list, List<Keyword> result) {
        for (AbstractKeywordCategory item : list) {
            if (item instanceof Keyword) {
                result.add((Keyword) item);
            } else if (item instanceof KeywordCategory && ((KeywordCategory) item).getChildren() != null) {
                collectKeywords(((KeywordCategory) item).getChildren(), result);
            }
        }
    }

    /**
     * Builds a new ProjectInfo holding only id, name, lock holder, lock time and email address;
     * mail server, account and keyword data are left out.
     */
    public ProjectInfo toProjectInfo() {
        ProjectInfo info = new ProjectInfo();
        info.setId(id);
        info.setName(name);
        info.setLockedBy(lockedBy);
        info.setLockedAt(lockedAt);
        info.setEmailAddress(emailAddress);
        return info;
    }

    /** Übernimmt alle Werte von other */
    public void copy(Project other) {
        // Overwrites every field with the value from other, which must not be null. Lists and
        // objects such as accounts, subprojects, archiveSettings and customers are assigned by
        // reference, so afterwards both projects share them and a change through one shows in the
        // other. A field added to the class needs a line here, or copy keeps this project's old
        // value for it.
        this.id = other.id;
        this.archiveId = other.archiveId;
        this.name = other.name;
        this.lockedBy = other.lockedBy;
        this.lockedAt = other.lockedAt;
        this.changedAt = other.changedAt;
        this.changedBy = other.changedBy;
        this.deletedAt = other.deletedAt;
        this.directoryAttach = other.directoryAttach;
        this.caseVisibleDefault = other.caseVisibleDefault;
        this.emailAddress = other.emailAddress;
        this.supportName = other.supportName;
        this.supportPublic = other.supportPublic;
        this.emailServerIn = other.emailServerIn;
        this.protocolIn = other.protocolIn;
        this.emailServerOut = other.emailServerOut;
        this.protocolOut = other.protocolOut;
        this.autoFilter = other.autoFilter;
        this.subprojectTemplate = other.subprojectTemplate;
        this.alias = other.alias;
        this.ownerId = other.ownerId;
        this.cite = other.cite;
        this.senderName = other.senderName;
        this.keywordObligation = other.keywordObligation;
        this.bcc = other.bcc;
        this.eflowp1 = other.eflowp1;
        this.eflowp2 = other.eflowp2;
        this.eflowp3 = other.eflowp3;
        this.notification = other.notification;
        this.emailSenderAddress = other.emailSenderAddress;
        this.cancel = other.cancel;
        this.useCancel = other.useCancel;
        this.tagsResolve = other.tagsResolve;
        this.uRLConnector = other.uRLConnector;
        this.viewComments = other.viewComments;
        this.emailOut = other.emailOut;
        this.passwordOut = other.passwordOut;
        this.externalForwarding = other.externalForwarding;
        this.hTMLeMailSend = other.hTMLeMailSend;
        this.loadOpenedCases = other.loadOpenedCases;
        this.contexViewer = other.contexViewer;
        this.mIPreview = other.mIPreview;
        this.favorites = other.favorites;
        this.autoReplyMaxCount = other.autoReplyMaxCount;
        this.autoReplyMaxTime = other.autoReplyMaxTime;
        this.categorizerType = other.categorizerType;
        this.docPoolMaster = other.docPoolMaster;
        this.docPoolPrio = other.docPoolPrio;
        this.docPoolParameterOut = other.docPoolParameterOut;
        this.docPoolParameterIn = other.docPoolParameterIn;
        this.slaTime = other.slaTime;
        this.licenseToken = other.licenseToken;
        this.replyToAddressValue = other.replyToAddressValue;
        this.userOverride = other.userOverride;
        this.archiveSettings = other.archiveSettings;
        this.accounts = other.accounts;
        this.filter = other.filter;
        this.keywordCategory = other.keywordCategory;
        this.viewFilterList = other.viewFilterList;
        this.subprojects = other.subprojects;
        this.contexSubcats = other.contexSubcats;
        this.customers = other.customers;
    }

    /**
     * 0 after the no-arg constructor, unless setId or copy runs.
     */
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

    /**
     * changedBy has only this setter; copy carries it over as well.
     */
    public void setChangedBy(int changedBy) {
        this.changedBy = changedBy;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public String getDirectoryAttach() {
        return directoryAttach;
    }

    public void setDirectoryAttach(String directoryAttach) {
        this.directoryAttach = directoryAttach;
    }

    /**
     * Unlike most boolean accessors here, this one, like getSupportPublic, uses the get prefix.
     */
    public boolean getCaseVisibleDefault() {
        return caseVisibleDefault;
    }

    public void setCaseVisibleDefault(boolean caseVisibleDefault) {
        this.caseVisibleDefault = caseVisibleDefault;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * Also changes the fallback of getReplyToAddress and what toProjectInfo passes on.
     */
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getSupportName() {
        return supportName;
    }

    public void setSupportName(String supportName) {
        this.supportName = supportName;
    }

    public boolean getSupportPublic() {
        return supportPublic;
    }

    public void setSupportPublic(boolean supportPublic) {
        this.supportPublic = supportPublic;
    }

    public String getEmailServerIn() {
        return emailServerIn;
    }

    public void setEmailServerIn(String emailServerIn) {
        this.emailServerIn = emailServerIn;
    }

    public String getProtocolIn() {
        return protocolIn;
    }

    public void setProtocolIn(String protocolIn) {
        this.protocolIn = protocolIn;
    }

    public String getEmailServerOut() {
        return emailServerOut;
    }

    public void setEmailServerOut(String emailServerOut) {
        this.emailServerOut = emailServerOut;
    }

    public String getProtocolOut() {
        return protocolOut;
    }

    public void setProtocolOut(String protocolOut) {
        this.protocolOut = protocolOut;
    }

    public int getAutoFilter() {
        return autoFilter;
    }

    public void setAutoFilter(int autoFilter) {
        this.autoFilter = autoFilter;
    }

    public int getSubprojectTemplate() {
        return subprojectTemplate;
    }

    public void setSubprojectTemplate(int subprojectTemplate) {
        this.subprojectTemplate = subprojectTemplate;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public boolean isCite() {
        return cite;
    }

    public void setCite(boolean cite) {
        this.cite = cite;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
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

    public String getEflowp1() {
        return eflowp1;
    }

    public void setEflowp1(String eflowp1) {
        this.eflowp1 = eflowp1;
    }

    public String getEflowp2() {
        return eflowp2;
    }

    public void setEflowp2(String eflowp2) {
        this.eflowp2 = eflowp2;
    }

    public String getEflowp3() {
        return eflowp3;
    }

    public void setEflowp3(String eflowp3) {
        this.eflowp3 = eflowp3;
    }

    public int getNotification() {
        return notification;
    }

    public void setNotification(int notification) {
        this.notification = notification;
    }

    public String getEmailSenderAddress() {
        return emailSenderAddress;
    }

    /**
     * Has effect on getReplyToAddress only while replyToAddressValue is 1.
     */
    public void setEmailSenderAddress(String emailSenderAddress) {
        this.emailSenderAddress = emailSenderAddress;
    }

    public int getCancel() {
        return cancel;
    }

    public void setCancel(int cancel) {
        this.cancel = cancel;
    }

    /**
     * Read back through useCancel(), not through a getter with a get or is prefix.
     */
    public void setUseCancel(boolean useCancel) {
        this.useCancel = useCancel;
    }

    public boolean isTagsResolve() {
        return tagsResolve;
    }

    public void setTagsResolve(boolean tagsResolve) {
        this.tagsResolve = tagsResolve;
    }

    public boolean isViewComments() {
        return viewComments;
    }

    public void setViewComments(boolean viewComments) {
        this.viewComments = viewComments;
    }

    public String getEmailOut() {
        return emailOut;
    }

    public void setEmailOut(String emailOut) {
        this.emailOut = emailOut;
    }

    /**
     * May return null; use getPasswordOutPlain where an empty string is needed instead.
     */
    public String getPasswordOut() {
        return passwordOut;
    }

    /**
     * null is allowed; getPasswordOutPlain then yields an empty string.
     */
    public void setPasswordOut(String passwordOut) {
        this.passwordOut = passwordOut;
    }

    public boolean isExternalForwarding() {
        return externalForwarding;
    }

    public void setExternalForwarding(boolean externalForwarding) {
        this.externalForwarding = externalForwarding;
    }

    public boolean isLoadOpenedCases() {
        return loadOpenedCases;
    }

    public void setLoadOpenedCases(boolean loadOpenedCases) {
        this.loadOpenedCases = loadOpenedCases;
    }

    public String getContexViewer() {
        return contexViewer;
    }

    public void setContexViewer(String contexViewer) {
        this.contexViewer = contexViewer;
    }

    public boolean isFavorites() {
        return favorites;
    }

    public void setFavorites(boolean favorites) {
        this.favorites = favorites;
    }

    public void setAutoReplyMaxCount(int autoReplyMaxCount) {
        this.autoReplyMaxCount = autoReplyMaxCount;
    }

    public int getAutoReplyMaxTime() {
        return autoReplyMaxTime;
    }

    public void setAutoReplyMaxTime(int autoReplyMaxTime) {
        this.autoReplyMaxTime = autoReplyMaxTime;
    }

    public ExternalCategorizerType getCategorizerType() {
        return categorizerType;
    }

    /**
     * Passing null replaces the NONE default, after which getCategorizerType returns null.
     */
    public void setCategorizerType(ExternalCategorizerType categorizerType) {
        this.categorizerType = categorizerType;
    }

    public String getDocPoolMaster() {
        return docPoolMaster;
    }

    /**
     * Accepts null, which replaces the empty-string default; the same holds for the two document
     * pool parameter setters below.
     */
    public void setDocPoolMaster(String docPoolMaster) {
        this.docPoolMaster = docPoolMaster;
    }

    public int getDocPoolPrio() {
        return docPoolPrio;
    }

    public void setDocPoolPrio(int docPoolPrio) {
        this.docPoolPrio = docPoolPrio;
    }

    public String getDocPoolParameterOut() {
        return docPoolParameterOut;
    }

    public void setDocPoolParameterOut(String docPoolParameterOut) {
        this.docPoolParameterOut = docPoolParameterOut;
    }

    public String getDocPoolParameterIn() {
        return docPoolParameterIn;
    }

    public void setDocPoolParameterIn(String docPoolParameterIn) {
        this.docPoolParameterIn = docPoolParameterIn;
    }

    public long getSlaTime() {
        return slaTime;
    }

    public void setSlaTime(long slaTime) {
        this.slaTime = slaTime;
    }

    public String getLicenseToken() {
        return licenseToken;
    }

    public void setLicenseToken(String licenseToken) {
        this.licenseToken = licenseToken;
    }

    public int getReplyToAddressValue() {
        return replyToAddressValue;
    }

    /**
     * Setting 1 makes getReplyToAddress prefer emailSenderAddress whenever it is not blank.
     */
    public void setReplyToAddressValue(int replyToAddressValue) {
        this.replyToAddressValue = replyToAddressValue;
    }

    public boolean isUserOverride() {
        return userOverride;
    }

    public void setUserOverride(boolean userOverride) {
        this.userOverride = userOverride;
    }

    public ProjectArchiveSetting getArchiveSettings() {
        return archiveSettings;
    }

    /**
     * Stored by reference and shared with any project that copies from this one.
     */
    public void setArchiveSettings(ProjectArchiveSetting archiveSettings) {
        this.archiveSettings = archiveSettings;
    }

    /**
     * Returns null on a new project, since accounts has no initial list; getFilter and
     * getKeywordCategory behave the same way.
     */
    public List<Account> getAccounts() {
        return accounts;
    }

    public void setAccounts(List<Account> accounts) {
        this.accounts = accounts;
    }

    public List<Filter> getFilter() {
        return filter;
    }

    /**
     * Stores the caller's list, so later changes by the caller show through getFilter.
     */
    public void setFilter(List<Filter> filter) {
        this.filter = filter;
    }

    public List<AbstractKeywordCategory> getKeywordCategory() {
        return keywordCategory;
    }

    /**
     * getKeywords walks this tree on every call, so a new tree shows up in the next result.
     */
    public void setKeywordCategory(List<AbstractKeywordCategory> keywordCategory) {
        this.keywordCategory = keywordCategory;
    }

    /**
     * Returns the live list; edits through it change this project and any project that copied it.
     */
    public List<IViewFilter> getViewFilterList() {
        return viewFilterList;
    }

    public void setViewFilterList(List<IViewFilter> viewFilterList) {
        this.viewFilterList = viewFilterList;
    }

    public List<Subproject> getSubprojects() {
        return subprojects;
    }

    /**
     * Replaces the list by reference; a project copied earlier may still hold the previous list.
     */
    public void setSubprojects(List<Subproject> subprojects) {
        this.subprojects = subprojects;
    }

    public List<Contex_subcat> getContexSubcats() {
        return contexSubcats;
    }

    /**
     * Stored by reference without a null check, so a null here makes getContexSubcats return null.
     */
    public void setContexSubcats(List<Contex_subcat> contexSubcats) {
        this.contexSubcats = contexSubcats;
    }

}
