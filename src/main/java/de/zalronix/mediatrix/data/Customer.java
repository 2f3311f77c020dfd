/*
 * Serializable customer with contact data, project assignment, lock and deletion data, and lists
 * of cases and keywords. Every setter compares the new value with the current one and sets the
 * changed flag only when they differ. Primitives are compared with != and strings and lists with
 * Objects.equals, so writing back an equal value leaves the flag alone. Nothing here clears the
 * flag except setChanged, and copy, which takes the source's value. normalizedPhone is a static
 * helper that reduces a phone number to digits for searching.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Customer with contact data, cases and keywords. */
public class Customer implements Serializable {
    private static final long serialVersionUID = 1L;

    private int advisor;
    private int archiveId;
    private int autoReplyCount;
    private long autoReplyTime;
    /**
     * Starts empty. getCases returns the live list, so adding or removing cases through it does
     * not set changed; only setCases does.
     */
    private List<Case> cases = new ArrayList<Case>();
    /**
     * String fields start as empty strings rather than null, so a new customer's text can be read
     * without null checks. The setters still accept null, and Objects.equals treats null and the
     * empty string as different values.
     */
    private String city = "";
    private String comment = "";
    private String companyName = "";
    private String country = "";
    private long createdAt;
    private String customerType = "";
    private int defaultCaseId;
    private int defaultSubprojectId;
    private long deletedAt;
    private String email = "";
    private String email2 = "";
    private String email3 = "";
    private String email4 = "";
    private int emailValid;
    private String externalId = "";
    private String fax = "";
    private String firstname = "";
    private String homepage = "";
    private int id;
    /**
     * As with cases, edits made through getKeywords bypass the changed flag.
     */
    private List<Keyword> keywords = new ArrayList<Keyword>();
    private int language;
    private long lockedAt;
    private int lockedBy;
    private String mobile = "";
    private String msisdn = "";
    private String name = "";
    private String position = "";
    private String postcode = "";
    private int priority;
    private String privatePhone = "";
    private int projectId;
    private String publicPhone = "";
    private String publicPhone_2 = "";
    private String salutation = "";
    private String street = "";
    private boolean advertising;
    private boolean autoAnswer;
    private boolean serviceCustomer;
    private String projectName = "";
    private String subprojectName = "";

    public int getAdvisor() {
        return advisor;
    }

    public void setAdvisor(int advisor) {
        // Primitive comparison. For example, setting advisor 3 to 3 leaves changed as it was,
        // while setting 3 to 4 sets it true. A setter never sets the flag back to false, so an
        // earlier change stays recorded.
        if (this.advisor != advisor) {
            changed = true;
        }
        this.advisor = advisor;
    }

    public int getArchiveId() {
        return archiveId;
    }

    public void setArchiveId(int archiveId) {
        if (this.archiveId != archiveId) {
            changed = true;
        }
        this.archiveId = archiveId;
    }

    public int getAutoReplyCount() {
        return autoReplyCount;
    }

    public void setAutoReplyCount(int autoReplyCount) {
        if (this.autoReplyCount != autoReplyCount) {
            changed = true;
        }
        this.autoReplyCount = autoReplyCount;
    }

    public long getAutoReplyTime() {
        return autoReplyTime;
    }

    public void setAutoReplyTime(long autoReplyTime) {
        if (this.autoReplyTime != autoReplyTime) {
            changed = true;
        }
        this.autoReplyTime = autoReplyTime;
    }

    public List<Case> getCases() {
        return cases;
    }

    public void setCases(List<Case> cases) {
        // Objects.equals on lists compares the lists element by element. Because Case does not
        // override equals, cases are compared by identity: a new list holding the same Case
        // objects does not set changed, yet it still replaces the old reference.
        if (!java.util.Objects.equals(this.cases, cases)) {
            changed = true;
        }
        this.cases = cases;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        // Objects.equals treats two nulls as equal and null against the empty string as a
        // difference, so setting a city of "" to null sets changed.
        if (!java.util.Objects.equals(this.city, city)) {
            changed = true;
        }
        this.city = city;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        if (!java.util.Objects.equals(this.comment, comment)) {
            changed = true;
        }
        this.comment = comment;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        if (!java.util.Objects.equals(this.companyName, companyName)) {
            changed = true;
        }
        this.companyName = companyName;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        if (!java.util.Objects.equals(this.country, country)) {
            changed = true;
        }
        this.country = country;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        if (this.createdAt != createdAt) {
            changed = true;
        }
        this.createdAt = createdAt;
    }

    public String getCustomerType() {
        return customerType;
    }

    public void setCustomerType(String customerType) {
        if (!java.util.Objects.equals(this.customerType, customerType)) {
            changed = true;
        }
        this.customerType = customerType;
    }

    public int getDefaultCaseId() {
        return defaultCaseId;
    }

    public void setDefaultCaseId(int defaultCaseId) {
        if (this.defaultCaseId != defaultCaseId) {
            changed = true;
        }
        this.defaultCaseId = defaultCaseId;
    }

    public int getDefaultSubprojectId() {
        return defaultSubprojectId;
    }

    public void setDefaultSubprojectId(int defaultSubprojectId) {
        if (this.defaultSubprojectId != defaultSubprojectId) {
            changed = true;
        }
        this.defaultSubprojectId = defaultSubprojectId;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(long deletedAt) {
        if (this.deletedAt != deletedAt) {
            changed = true;
        }
        this.deletedAt = deletedAt;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        if (!java.util.Objects.equals(this.email, email)) {
            changed = true;
        }
        this.email = email;
    }

    public String getEmail2() {
        return email2;
    }

    public void setEmail2(String email2) {
        if (!java.util.Objects.equals(this.email2, email2)) {
            changed = true;
        }
        this.email2 = email2;
    }

    public String getEmail3() {
        return email3;
    }

    public void setEmail3(String email3) {
        if (!java.util.Objects.equals(this.email3, email3)) {
            changed = true;
        }
        this.email3 = email3;
    }

    public String getEmail4() {
        return email4;
    }

    public void setEmail4(String email4) {
        if (!java.util.Objects.equals(this.email4, email4)) {
            changed = true;
        }
        this.email4 = email4;
    }

    public int getEmailValid() {
        return emailValid;
    }

    public void setEmailValid(int emailValid) {
        if (this.emailValid != emailValid) {
            changed = true;
        }
        this.emailValid = emailValid;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        if (!java.util.Objects.equals(this.externalId, externalId)) {
            changed = true;
        }
        this.externalId = externalId;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        if (!java.util.Objects.equals(this.fax, fax)) {
            changed = true;
        }
        this.fax = fax;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        if (!java.util.Objects.equals(this.firstname, firstname)) {
            changed = true;
        }
        this.firstname = firstname;
    }

    public String getHomepage() {
        return homepage;
    }

    public void setHomepage(String homepage) {
        if (!java.util.Objects.equals(this.homepage, homepage)) {
            changed = true;
        }
        this.homepage = homepage;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        if (this.id != id) {
            changed = true;
        }
        this.id = id;
    }

    public List<Keyword> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<Keyword> keywords) {
        // Same list rule as setCases: equal contents leave the flag unchanged, but the reference
        // is still replaced.
        if (!java.util.Objects.equals(this.keywords, keywords)) {
            changed = true;
        }
        this.keywords = keywords;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        if (this.language != language) {
            changed = true;
        }
        this.language = language;
    }

    public long getLockedAt() {
        return lockedAt;
    }

    public void setLockedAt(long lockedAt) {
        // The lock fields count as changes like any other field, so taking or releasing a lock
        // marks the customer as changed even when no contact data moved.
        if (this.lockedAt != lockedAt) {
            changed = true;
        }
        this.lockedAt = lockedAt;
    }

    public int getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(int lockedBy) {
        if (this.lockedBy != lockedBy) {
            changed = true;
        }
        this.lockedBy = lockedBy;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        if (!java.util.Objects.equals(this.mobile, mobile)) {
            changed = true;
        }
        this.mobile = mobile;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        if (!java.util.Objects.equals(this.msisdn, msisdn)) {
            changed = true;
        }
        this.msisdn = msisdn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (!java.util.Objects.equals(this.name, name)) {
            changed = true;
        }
        this.name = name;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        if (!java.util.Objects.equals(this.position, position)) {
            changed = true;
        }
        this.position = position;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        if (!java.util.Objects.equals(this.postcode, postcode)) {
            changed = true;
        }
        this.postcode = postcode;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        if (this.priority != priority) {
            changed = true;
        }
        this.priority = priority;
    }

    public String getPrivatePhone() {
        return privatePhone;
    }

    public void setPrivatePhone(String privatePhone) {
        if (!java.util.Objects.equals(this.privatePhone, privatePhone)) {
            changed = true;
        }
        this.privatePhone = privatePhone;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        if (this.projectId != projectId) {
            changed = true;
        }
        this.projectId = projectId;
    }

    public String getPublicPhone() {
        return publicPhone;
    }

    public void setPublicPhone(String publicPhone) {
        if (!java.util.Objects.equals(this.publicPhone, publicPhone)) {
            changed = true;
        }
        this.publicPhone = publicPhone;
    }

    public String getPublicPhone_2() {
        return publicPhone_2;
    }

    public void setPublicPhone_2(String publicPhone_2) {
        if (!java.util.Objects.equals(this.publicPhone_2, publicPhone_2)) {
            changed = true;
        }
        this.publicPhone_2 = publicPhone_2;
    }

    public String getSalutation() {
        return salutation;
    }

    public void setSalutation(String salutation) {
        if (!java.util.Objects.equals(this.salutation, salutation)) {
            changed = true;
        }
        this.salutation = salutation;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        if (!java.util.Objects.equals(this.street, street)) {
            changed = true;
        }
        this.street = street;
    }

    public boolean isAdvertising() {
        return advertising;
    }

    public void setAdvertising(boolean advertising) {
        if (this.advertising != advertising) {
            changed = true;
        }
        this.advertising = advertising;
    }

    public boolean isAutoAnswer() {
        return autoAnswer;
    }

    public void setAutoAnswer(boolean autoAnswer) {
        if (this.autoAnswer != autoAnswer) {
            changed = true;
        }
        this.autoAnswer = autoAnswer;
    }

    public boolean isServiceCustomer() {
        return serviceCustomer;
    }

    public void setServiceCustomer(boolean serviceCustomer) {
        if (this.serviceCustomer != serviceCustomer) {
            changed = true;
        }
        this.serviceCustomer = serviceCustomer;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        // The name fields are tracked like every other field, so filling projectName or
        // subprojectName with a different value also sets changed.
        if (!java.util.Objects.equals(this.projectName, projectName)) {
            changed = true;
        }
        this.projectName = projectName;
    }

    public String getSubprojectName() {
        return subprojectName;
    }

    public void setSubprojectName(String subprojectName) {
        if (!java.util.Objects.equals(this.subprojectName, subprojectName)) {
            changed = true;
        }
        this.subprojectName = subprojectName;
    }

    /**
     * Dirty flag that any setter sets when its value differs. It is not transient, so it is
     * serialized along with the data.
     */
    private boolean changed;

    public boolean isChanged() {
        return changed;
    }

    /**
     * The only method besides copy that can clear the flag. Calling setChanged(false) after a
     * series of setter calls starts tracking again from that point.
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void copy(Customer o) {
        // Assigns fields directly instead of through the setters, so no comparisons run and the
        // flag is not touched until the last step.
        id = o.id;
        projectId = o.projectId;
        salutation = o.salutation;
        firstname = o.firstname;
        name = o.name;
        companyName = o.companyName;
        position = o.position;
        street = o.street;
        postcode = o.postcode;
        city = o.city;
        country = o.country;
        email = o.email;
        email2 = o.email2;
        email3 = o.email3;
        email4 = o.email4;
        emailValid = o.emailValid;
        publicPhone = o.publicPhone;
        publicPhone_2 = o.publicPhone_2;
        privatePhone = o.privatePhone;
        mobile = o.mobile;
        fax = o.fax;
        homepage = o.homepage;
        msisdn = o.msisdn;
        externalId = o.externalId;
        comment = o.comment;
        customerType = o.customerType;
        language = o.language;
        priority = o.priority;
        advisor = o.advisor;
        advertising = o.advertising;
        autoAnswer = o.autoAnswer;
        serviceCustomer = o.serviceCustomer;
        autoReplyCount = o.autoReplyCount;
        autoReplyTime = o.autoReplyTime;
        defaultCaseId = o.defaultCaseId;
        defaultSubprojectId = o.defaultSubprojectId;
        createdAt = o.createdAt;
        lockedBy = o.lockedBy;
        lockedAt = o.lockedAt;
        deletedAt = o.deletedAt;
        archiveId = o.archiveId;
        projectName = o.projectName;
        subprojectName = o.subprojectName;
        // The keyword and case lists are copied into new ArrayLists, so list edits on either
        // customer do not affect the other. The Keyword and Case objects themselves are shared.
        keywords = new ArrayList<Keyword>(o.keywords);
        cases = new ArrayList<Case>(o.cases);
        // Taken over last from o. Since the direct assignments above never touch the flag, the
        // result reflects o's state, not whether this customer's data actually differed.
        changed = o.changed;
    }

    /** Phone number reduced to its digits (a leading + kept), for searching. */
    public static String normalizedPhone(String phone) {
        // A null input gives an empty string rather than an exception.
        if (phone == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < phone.length(); i++) {
            char ch = phone.charAt(i);
            // A plus sign is kept only while nothing has been appended yet, so only a leading one
            // survives, and any non-digit before it is skipped. For example, "+49 (0) 30-123"
            // becomes "+49030123", " (+1)" becomes "+1" and "0049+30" becomes "004930".
            // Character.isDigit also accepts non-ASCII digits, which are kept unchanged.
            if (Character.isDigit(ch) || (ch == '+' && sb.length() == 0)) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
