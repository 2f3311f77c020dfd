/*
 * Declares the client-side contract for phone-contact operations: project-scoped customer lookups,
 * form retrieval, call-case deletion, log writing and configuration storage, each a separate call
 * with no ordering the interface imposes.
 */
package de.zalronix.mediatrix.modules.cti.api.client.interfaces;

import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObjectInfo;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.modules.cti.PhoneContactConfig;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Client-Schnittstelle für Telefonkontakte (CTI).
 */
public interface IClientPhoneContact {

    public List<Customer> loadCustomerFromExtId(ProjectInfo projectInfo, String extId);

    public List<Customer> loadCustomerFromPhone(ProjectInfo projectInfo, String phone);

    public List<Customer> loadCustomerFromEmail(ProjectInfo projectInfo, String email);

    public List<ITextObjectInfo> getFormsInfo(ProjectInfo projectInfo);

    public List<ITextObject> getForms(ProjectInfo projectInfo);

    /**
     * Returns a single Customer for an int key, unlike the list-returning lookups.
     */
    public Customer loadCustomerFromTicket(ProjectInfo projectInfo, int askid);

    public boolean deleteCallCase(int caseId);

    public Customer loadCustomerFromCase(ProjectInfo projectInfo, int caseId);

    public List<Customer> loadCustomerFromCompany(ProjectInfo projectInfo, String companyName);

    public List<Customer> loadCustomerFromCountry(ProjectInfo projectInfo, String country);

    public PhoneContactConfig getConfig(ProjectInfo projectInfo);

    /**
     * Takes no ProjectInfo, unlike the other lookups; customerId is a primitive int, so callers
     * cannot pass null for it.
     */
    public List<Customer> findCustomerAND(String lastName, String firstName, String company, String email, int customerId, String street, String city, String postal);

    public List<Customer> loadCustomerFromPosition(ProjectInfo projectInfo, String position);

    public void writeLog(Question question, int bearbstatusId, String notizText);

    /**
     * Same as the three-argument overload plus a long anrufdauerMillisekunden value.
     */
    public void writeLog(Question question, int bearbstatusId, String notizText, long anrufdauerMillisekunden);

    /**
     * Deprecated, but still a member that every implementation must provide.
     */
    @Deprecated
    public void updateTelefonConfig(PhoneContactConfig cfg);

    public void storePhoneContactConfig(PhoneContactConfig cfg);
    
    /**
     * Values are Sets, so duplicate ids under one key collapse to one entry.
     */
    public void storeTextIds(Map<Integer,Set<Integer>> ids);
}
