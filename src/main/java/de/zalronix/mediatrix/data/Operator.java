/*
 * Operator profile that adds login data, password rules, routing settings and sets of owned
 * projects and subprojects to Profile. Permission checks read the permission set inherited from
 * Profile, while ownership comes from the two owner sets filled through the add methods.
 * toOperatorInfo and toOperatorShort copy a subset of the fields into lighter objects.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Ein Mitarbeiter: das Profil mit Anmeldedaten, Passwortregeln und Routing. */
public class Operator extends Profile {
    private static final long serialVersionUID = 1L;
    private long changedAt;
    private String password;
    private String email;
    private String login;
    private boolean active;
    private String role;
    private boolean external;
    private boolean monitored;
    private long maxMonitorDuration;
    private boolean constraint;
    private long pwExpireDate;
    private long pwValidDuration;
    private int pwSafe;
    private int pwStatus;
    private int autologin;
    private String userId;
    private int routingModel;
    private boolean routing;
    private int requeueCanceling;
    /**
     * Starts empty and may be replaced whole by setRoutingmodelList; the getter returns the stored
     * BitSet itself.
     */
    private BitSet routingmodelList = new BitSet();
    private String sessionId;
    /**
     * A LinkedHashSet by default, so ids stay unique and keep insertion order. setProfileIDs
     * replaces it with whatever collection the caller passes, and addProfileId then adds to that
     * collection.
     */
    private Collection<Integer> profileIDs = new LinkedHashSet<Integer>();
    /**
     * HashSets, so adding the same id twice has no effect. isProjectAdmin checks membership in
     * these two sets.
     */
    private Set<Integer> ownerProjectIds = new HashSet<Integer>();
    private Set<Integer> ownerSubprojectIds = new HashSet<Integer>();

    public void setProfileIDs(Collection<Integer> profileIDs) {
        this.profileIDs = profileIDs;
    }

    public void addProfileId(Integer profileId) {
        profileIDs.add(profileId);
    }

    public void addOwnerProjectIds(Integer projectId) {
        ownerProjectIds.add(projectId);
    }

    public void addOwnerSubprojectIds(Integer subprojectId) {
        ownerSubprojectIds.add(subprojectId);
    }

    public boolean hasPermission(Permission permission) {
        // Tests membership in the full permission set from Profile, so whether a match is found
        // depends on how Permission defines equality.
        return getPermission().getAllPermissions().contains(permission);
    }

    /**
     * Returns true at the first permission whose term equals any of the given terms. An empty
     * array or an empty permission set gives false, and terms must not contain null.
     */
    public boolean hasAnyPermission(String[] terms) {
        for (Permission p : getPermission().getAllPermissions()) {
            for (String term : terms) {
                if (term.equals(p.getTerm())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isAdmin() {
        return hasAnyPermission(new String[] { "administrator" });
    }

    /** Projektadministrator für das Projekt der Frage (per Recht oder als Inhaber des Projekts/Teilprojekts) */
    public boolean isProjectAdmin(Question question) {
        if (question == null) {
            return false;
        }
        // Checks three independent grounds in order: a projektadministrator permission for the
        // question's project, ownership of that project, or ownership of its subproject. Example:
        // owning only subproject 7 grants project-admin rights for every question in subproject 7.
        return hasPermission(new Permission("projektadministrator", true, question.getProjectId()))
                || ownerProjectIds.contains(question.getProjectId())
                || ownerSubprojectIds.contains(question.getSubprojectId());
    }

    /**
     * Converts each subproject the operator is responsible for into a SubprojectInfo, in the same
     * order; no responsibilities give an empty list.
     */
    public List<SubprojectInfo> getIResponsibilities() {
        List<SubprojectInfo> result = new ArrayList<SubprojectInfo>();
        for (Subproject subproject : getResponsibilities()) {
            result.add(subproject.toSubprojectInfo());
        }
        return result;
    }

    /** Zuständig für ein Teilprojekt dieses Projekts? */
    public boolean isResponsibleInProject(int projectId) {
        // Linear scan that returns true as soon as one responsible subproject belongs to
        // projectId.
        for (Subproject subproject : getResponsibilities()) {
            if (subproject.getProjectId() == projectId) {
                return true;
            }
        }
        return false;
    }

    /** Weiterleiten an das Teilprojekt: ohne Einschränkung immer, sonst nur an eigene Zuständigkeiten */
    public boolean isForwardAllowed(SubprojectInfo subproject) {
        // Unconstrained operators skip the check, so subproject may be null only in that case.
        if (!constraint) {
            return true;
        }
        // Subprojects are matched by id alone.
        for (Subproject s : getResponsibilities()) {
            if (s.getId() == subproject.getId()) {
                return true;
            }
        }
        return false;
    }

    public OperatorInfo toOperatorInfo() {
        OperatorInfo info = new OperatorInfo();
        info.setId(getId());
        info.setLockedBy(getLockedBy());
        info.setLockedAt(getLockedAt());
        // The operator's name serves as the string representation in the info object.
        info.setStringRepresentations(getName());
        info.setActive(active);
        info.setDeletedAt(getDeletedAt());
        info.setExtern(external);
        info.setInvisibleInReports(isInvisibleInReports());
        return info;
    }

    public OperatorShort toOperatorShort() {
        OperatorShort os = new OperatorShort();
        os.setId(getId());
        os.setName(getName());
        os.setEmail(email);
        os.setActive(active);
        os.setExternal(external);
        os.setLanguages(getLanguages());
        // The document types come from the profile's inbound document types.
        os.setDocTypes(getInboundDocTypes());
        return os;
    }

    public void setChangedAt(long changedAt) {
        this.changedAt = changedAt;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public boolean isMonitored() {
        return monitored;
    }

    public void setMonitored(boolean monitored) {
        this.monitored = monitored;
    }

    public long getMaxMonitorDuration() {
        return maxMonitorDuration;
    }

    public void setMaxMonitorDuration(long maxMonitorDuration) {
        this.maxMonitorDuration = maxMonitorDuration;
    }

    public boolean isConstraint() {
        return constraint;
    }

    public void setConstraint(boolean constraint) {
        this.constraint = constraint;
    }

    public long getPwExpireDate() {
        return pwExpireDate;
    }

    public void setPwExpireDate(long pwExpireDate) {
        this.pwExpireDate = pwExpireDate;
    }

    public long getPwValidDuration() {
        return pwValidDuration;
    }

    public void setPwValidDuration(long pwValidDuration) {
        this.pwValidDuration = pwValidDuration;
    }

    public int getPwSafe() {
        return pwSafe;
    }

    public void setPwSafe(int pwSafe) {
        this.pwSafe = pwSafe;
    }

    public void setPwStatus(int pwStatus) {
        this.pwStatus = pwStatus;
    }

    public int getAutologin() {
        return autologin;
    }

    public void setAutologin(int autologin) {
        this.autologin = autologin;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getRoutingModel() {
        return routingModel;
    }

    public void setRoutingModel(int routingModel) {
        this.routingModel = routingModel;
    }

    public boolean isRouting() {
        return routing;
    }

    public void setRouting(boolean routing) {
        this.routing = routing;
    }

    public int getRequeueCanceling() {
        return requeueCanceling;
    }

    public void setRequeueCanceling(int requeueCanceling) {
        this.requeueCanceling = requeueCanceling;
    }

    public BitSet getRoutingmodelList() {
        return routingmodelList;
    }

    public void setRoutingmodelList(BitSet routingmodelList) {
        this.routingmodelList = routingmodelList;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Collection<Integer> getProfileIDs() {
        return profileIDs;
    }

}
