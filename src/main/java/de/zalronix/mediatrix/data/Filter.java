/*
 * Holds one filter rule as plain fields (conjunction strings, numeric type and target settings,
 * four DetailsFilter lists and a Keyword list) together with a few checks on them. matches() tests
 * only the account, isAssigning() reads subprojectId and subMaster, and copy() takes over the
 * whole state of another Filter. The database Connection is kept out of serialization. In this
 * class needsConnection() always returns false, so setCon() is never required before matches()
 * here.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/** Filter rule that assigns incoming questions to subprojects. */
public class Filter implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Keyword of a filter action, with the uuid of its stored row. */
    public static class KeywordAdapter extends Keyword {
        private static final long serialVersionUID = 1L;
        /**
         * Reads 0 until set, and stays 0 when built from a plain Keyword.
         */
        private long uuid;

        /**
         * Takes every Keyword field through copy(), which does not know about uuid. The uuid is
         * carried over only when the source is itself a KeywordAdapter. A null argument fails
         * inside copy() with a NullPointerException.
         */
        public KeywordAdapter(Keyword keyword) {
            copy(keyword);
            if (keyword instanceof KeywordAdapter) {
                uuid = ((KeywordAdapter) keyword).uuid;
            }
        }

        public long getUuid() {
            return uuid;
        }

        public void setUuid(long uuid) {
            this.uuid = uuid;
        }
    }

    /** Set before matches() when needsConnection() says so; for filters that query the database. */
    protected transient Connection con;
    /**
     * Starts empty. getKeywords() hands out this live list, so entries added through it are not
     * wrapped the way setKeywords() wraps them.
     */
    private List<Keyword> keywords = new ArrayList<Keyword>();

    private int account;
    private String contentConjunction;
    private int contexMode;
    private String detailConjunction;
    private int filterType;
    private String headerConjunction;
    private int id;
    private String keywordConjunction;
    private int language;
    private String name;
    private int nocat;
    private int projectId;
    private int rank;
    private String sender;
    private String status;
    private int subMaster;
    private String targetAddress;
    private int targetLanguage;
    private String titleConjunction;
    private int type;
    private int typeOff;
    private int folder;
    private int priority;
    private int subprojectId;
    /**
     * All four DetailsFilter lists start empty. Their setters keep the caller's list itself, and
     * their getters return the live list, not a copy.
     */
    private List<DetailsFilter> content = new ArrayList<DetailsFilter>();
    private List<DetailsFilter> header = new ArrayList<DetailsFilter>();
    /**
     * keyword holds DetailsFilter entries and is distinct from keywords, which holds Keyword
     * objects; each has its own getter and setter.
     */
    private List<DetailsFilter> keyword = new ArrayList<DetailsFilter>();
    private List<DetailsFilter> title = new ArrayList<DetailsFilter>();

    public int getAccount() {
        return account;
    }

    public void setAccount(int account) {
        this.account = account;
    }

    public String getContentConjunction() {
        return contentConjunction;
    }

    public void setContentConjunction(String contentConjunction) {
        this.contentConjunction = contentConjunction;
    }

    public int getContexMode() {
        return contexMode;
    }

    public void setContexMode(int contexMode) {
        this.contexMode = contexMode;
    }

    public String getDetailConjunction() {
        return detailConjunction;
    }

    public void setDetailConjunction(String detailConjunction) {
        this.detailConjunction = detailConjunction;
    }

    public int getFilterType() {
        return filterType;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    public String getHeaderConjunction() {
        return headerConjunction;
    }

    public void setHeaderConjunction(String headerConjunction) {
        this.headerConjunction = headerConjunction;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKeywordConjunction() {
        return keywordConjunction;
    }

    public void setKeywordConjunction(String keywordConjunction) {
        this.keywordConjunction = keywordConjunction;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNocat() {
        return nocat;
    }

    public void setNocat(int nocat) {
        this.nocat = nocat;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getSubMaster() {
        return subMaster;
    }

    public void setSubMaster(int subMaster) {
        this.subMaster = subMaster;
    }

    public String getTargetAddress() {
        return targetAddress;
    }

    public void setTargetAddress(String targetAddress) {
        this.targetAddress = targetAddress;
    }

    public int getTargetLanguage() {
        return targetLanguage;
    }

    public void setTargetLanguage(int targetLanguage) {
        this.targetLanguage = targetLanguage;
    }

    public String getTitleConjunction() {
        return titleConjunction;
    }

    public void setTitleConjunction(String titleConjunction) {
        this.titleConjunction = titleConjunction;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTypeOff() {
        return typeOff;
    }

    public void setTypeOff(int typeOff) {
        this.typeOff = typeOff;
    }

    public int getFolder() {
        return folder;
    }

    public void setFolder(int folder) {
        this.folder = folder;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getSubprojectId() {
        return subprojectId;
    }

    public void setSubprojectId(int subprojectId) {
        this.subprojectId = subprojectId;
    }

    public List<DetailsFilter> getContent() {
        return content;
    }

    public void setContent(List<DetailsFilter> content) {
        this.content = content;
    }

    public List<DetailsFilter> getHeader() {
        return header;
    }

    public void setHeader(List<DetailsFilter> header) {
        this.header = header;
    }

    public List<DetailsFilter> getKeyword() {
        return keyword;
    }

    public void setKeyword(List<DetailsFilter> keyword) {
        this.keyword = keyword;
    }

    public List<DetailsFilter> getTitle() {
        return title;
    }

    public void setTitle(List<DetailsFilter> title) {
        this.title = title;
    }

    public List<Keyword> getKeywords() {
        return keywords;
    }

    /** Wraps every keyword into a KeywordAdapter, as storing requires. */
    public void setKeywords(List<Keyword> list) {
        // Always builds a fresh list, so the caller's list is never kept and null yields an empty
        // list. For example, [k1, adapterA] becomes [new KeywordAdapter(k1), adapterA], where
        // adapterA is the same object as before.
        keywords = new ArrayList<Keyword>();
        if (list != null) {
            for (Keyword k : list) {
                keywords.add(k instanceof KeywordAdapter ? k : new KeywordAdapter(k));
            }
        }
    }

    public void setCon(Connection con) {
        this.con = con;
    }

    /** Whether matches() needs a database connection. */
    public boolean needsConnection() {
        return false;
    }

    /** Basic check; the sender, terms and text analysis are checked by the filter engine. */
    public boolean matches(Question frage, Account konto) {
        // Account 0 fits every question, even when konto is null. Any other value needs a non-null
        // konto with the same id: account 7 matches only konto id 7. frage is not read here.
        return account == 0 || (konto != null && konto.getId() == account);
    }

    /** A matching assigning filter ends the filter run. */
    public boolean isAssigning() {
        // True when either id is positive. For example, subprojectId 0 with subMaster 3 is
        // assigning, while 0 or negative values in both are not.
        return subprojectId > 0 || subMaster > 0;
    }

    /**
     * Overwrites every field of this Filter, including id and con; o must not be null.
     */
    public void copy(Filter o) {
        con = o.con;
        account = o.account;
        contentConjunction = o.contentConjunction;
        contexMode = o.contexMode;
        detailConjunction = o.detailConjunction;
        filterType = o.filterType;
        headerConjunction = o.headerConjunction;
        id = o.id;
        keywordConjunction = o.keywordConjunction;
        language = o.language;
        name = o.name;
        nocat = o.nocat;
        projectId = o.projectId;
        rank = o.rank;
        sender = o.sender;
        status = o.status;
        subMaster = o.subMaster;
        targetAddress = o.targetAddress;
        targetLanguage = o.targetLanguage;
        titleConjunction = o.titleConjunction;
        type = o.type;
        typeOff = o.typeOff;
        folder = o.folder;
        priority = o.priority;
        subprojectId = o.subprojectId;
        // Each list is copied into a new ArrayList, so later adds or removes on either filter do
        // not affect the other. The Keyword and DetailsFilter elements themselves stay shared.
        keywords = new ArrayList<Keyword>(o.keywords);
        content = new ArrayList<DetailsFilter>(o.content);
        header = new ArrayList<DetailsFilter>(o.header);
        keyword = new ArrayList<DetailsFilter>(o.keyword);
        title = new ArrayList<DetailsFilter>(o.title);
    }
}
