/*
 * Bundles an operator profile: identity, lock and deletion state, security level and project, a
 * PermissionProfile, subproject responsibilities with percentages, view filters, keyword actions,
 * and language and document type ids. Collections are created empty with the object, except
 * filterResponsibilities, so the add methods work on a fresh instance. Getters return the stored
 * objects themselves and setters keep the caller's reference, so profile and caller share them.
 */
package de.zalronix.mediatrix.data;

import de.zalronix.mediatrix.api.interfaces.IViewFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Ein Mitarbeiterprofil (Tabelle mitarbeiter): Rechte, Zuständigkeiten, Sprachen und Dokumenttypen. */
public class Profile implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private String name;
    private int lockedBy;
    private long lockedAt;
    private long deletedAt;
    private int permissionProfileId;
    private int securityLevel;
    private int securityProjectId;
    private boolean invisibleInReports;
    /**
     * Replaced wholesale by setPermissionProfile; addPermission then adds to whichever
     * PermissionProfile is current, which rejects an equal duplicate. After setting null,
     * addPermission throws NullPointerException.
     */
    private PermissionProfile permission = new PermissionProfile();
    /**
     * addResponsibility appends without a duplicate check, so the same Subproject added twice
     * appears twice; after setResponsibilities(null) it throws NullPointerException.
     */
    private List<Subproject> responsibilities = new ArrayList<Subproject>();
    private List<ResponsibilityPercent> responsibilityPercent = new ArrayList<ResponsibilityPercent>();
    /**
     * getFilterResponsibilities returns null until setFilterResponsibilities runs, so callers
     * iterating it must check for null first.
     */
    private List<IViewFilter> filterResponsibilities;
    private List<KeywordAction> keywordList = new ArrayList<KeywordAction>();
    /**
     * Language ids in insertion order; duplicates are not filtered out.
     */
    private List<Integer> languages = new ArrayList<Integer>();
    /**
     * Inbound and outbound document type ids are kept in two separate collections, both empty at
     * the start.
     */
    private Collection<Integer> inboundDocTypes = new ArrayList<Integer>();
    private Collection<Integer> outboundDocTypes = new ArrayList<Integer>();

    /**
     * The passed profile is stored by reference, so later changes to it show through getPermission
     * and addPermission.
     */
    public void setPermissionProfile(PermissionProfile permission) {
        this.permission = permission;
    }

    public void addPermission(Permission p) {
        permission.add(p);
    }

    /**
     * Replaces the list by reference; a later addResponsibility then appends to the caller's list.
     */
    public void setResponsibilities(List<Subproject> responsibilities) {
        this.responsibilities = responsibilities;
    }

    public void addResponsibility(Subproject subproject) {
        responsibilities.add(subproject);
    }

    public void setResponsibilityPercent(List<ResponsibilityPercent> responsibilityPercent) {
        this.responsibilityPercent = responsibilityPercent;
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

    public long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public int getPermissionProfileId() {
        return permissionProfileId;
    }

    public void setPermissionProfileId(int permissionProfileId) {
        this.permissionProfileId = permissionProfileId;
    }

    public int getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(int securityLevel) {
        this.securityLevel = securityLevel;
    }

    public int getSecurityProjectId() {
        return securityProjectId;
    }

    public void setSecurityProjectId(int securityProjectId) {
        this.securityProjectId = securityProjectId;
    }

    public boolean isInvisibleInReports() {
        return invisibleInReports;
    }

    public void setInvisibleInReports(boolean invisibleInReports) {
        this.invisibleInReports = invisibleInReports;
    }

    /**
     * Returns the live PermissionProfile, so adds made through it also pass its duplicate check
     * and show up here.
     */
    public PermissionProfile getPermission() {
        return permission;
    }

    public List<Subproject> getResponsibilities() {
        return responsibilities;
    }

    public List<ResponsibilityPercent> getResponsibilityPercent() {
        return responsibilityPercent;
    }

    public List<IViewFilter> getFilterResponsibilities() {
        return filterResponsibilities;
    }

    public void setFilterResponsibilities(List<IViewFilter> filterResponsibilities) {
        this.filterResponsibilities = filterResponsibilities;
    }

    public List<KeywordAction> getKeywordList() {
        return keywordList;
    }

    public void setKeywordList(List<KeywordAction> keywordList) {
        this.keywordList = keywordList;
    }

    public List<Integer> getLanguages() {
        return languages;
    }

    public void setLanguages(List<Integer> languages) {
        this.languages = languages;
    }

    public Collection<Integer> getInboundDocTypes() {
        return inboundDocTypes;
    }

    public void setInboundDocTypes(Collection<Integer> inboundDocTypes) {
        this.inboundDocTypes = inboundDocTypes;
    }

    public Collection<Integer> getOutboundDocTypes() {
        return outboundDocTypes;
    }

    public void setOutboundDocTypes(Collection<Integer> outboundDocTypes) {
        this.outboundDocTypes = outboundDocTypes;
    }

}
