/*
 * Client side of the phone contact module. Each method either builds a request and sends it
 * through the connection API's exchange call under a fixed pair of operation names, or delegates
 * to the customer, question and case APIs. Lookups by external id, phone, case, company, country
 * and position wrap the search value together with the project id in a Customer or
 * PhoneContactSearchCustomer template, and the reply is cast to the expected type. The
 * configuration is fetched per project and stored back whole, and log entries are written to a
 * question's protocol.
 */
package de.zalronix.mediatrix.modules.cti.api.client.impl;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObjectInfo;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.modules.cti.PhoneContactConfig;
import de.zalronix.mediatrix.modules.cti.PhoneContactSearchCustomer;
import de.zalronix.mediatrix.modules.cti.api.client.interfaces.IClientPhoneContact;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClientPhoneContact implements IClientPhoneContact {

	public List<Customer> loadCustomerFromExtId(ProjectInfo projekt,String extid) {
		Customer templ = new Customer();
		templ.setExternalId(extid);
		templ.setProjectId(projekt.getId());
		// The reply is cast without a check; the template carries only the external id and the
		// project id.
		return (List<Customer>)API.getClientAPI().getConnectionAPI().exchange("tko_getKundeFromExtId", "tko_getKundeFromExtId", 0, templ);

	}

	public void writeLog(Question frg, int aktion, String log) {		
		API.getClientAPI().getQuestionAPI().protocolLog(frg, log, aktion);
	}

	public List<Customer> loadCustomerFromPhone(ProjectInfo projekt,String nummer) {
		Customer templ = new Customer();
		// The number is placed in the mobile field of the template only.
		templ.setMobile(nummer);
		templ.setProjectId(projekt.getId());
		return (List<Customer>)API.getClientAPI().getConnectionAPI().exchange("tko_getKundeFromTelefon", "tko_getKundeFromTelefon", 0, templ);
	}

	public List<Customer> loadCustomerFromEmail(ProjectInfo projekt,String email) {
		List<Customer> kunden = new ArrayList<Customer>();
		
		
		// Loads matching customers across all projects; the loop below narrows them to the given
		// project.
		List<Customer> v = API.getClientAPI().getCustomerAPI().loadCustomerByEmail(email);
		
		// A null from the customer API is passed on as null, while a search with no match in this
		// project yields an empty list, so callers see two different empty cases.
		if (v == null)
			return null;
		
		Iterator<Customer> it = v.iterator();
		while (it.hasNext()){
			Customer k = it.next();
			
			if (k.getProjectId() == projekt.getId())
				kunden.add(k);				
		}		
		
		return kunden;
	}

	public List<ITextObjectInfo> getFormsInfo(ProjectInfo project) {
		// Uses the same first operation name as getForms; the second name selects form infos here
		// instead of full text objects.
		return (List<ITextObjectInfo>)API.getClientAPI().getConnectionAPI().exchange("tko_getForms", "tko_loadFormsInfo", 0, project.getId());
	}

	public List<ITextObject> getForms(ProjectInfo projekt) {
		return (List<ITextObject>)API.getClientAPI().getConnectionAPI().exchange("tko_getForms", "tko_loadForms", 0, projekt.getId());
	}

	public Customer loadCustomerFromTicket(ProjectInfo projekt, int id) {
		// Loads the question with the given id and flag true, then resolves its customer through
		// the customer API.
		return API.getClientAPI().getCustomerAPI().loadCustomerFromQuestion(API.getClientAPI().getQuestionAPI().load(id,true));
	}

	public boolean deleteCallCase(int id) {
		// Loads the case first because delete takes the case object, and returns delete's result.
		return API.getClientAPI().getCaseAPI().delete(API.getClientAPI().getCaseAPI().load(id));
	}

	@SuppressWarnings("unchecked")
	public Customer loadCustomerFromCase(ProjectInfo projekt, int nr) {
		PhoneContactSearchCustomer templ = new PhoneContactSearchCustomer();
		templ.suchfeld = PhoneContactSearchCustomer.Search.FRAGEID;
		templ.suchid = nr;
		templ.projektid = projekt.getId();
		// Any reply that is not a Customer, including null, makes the method return null.
		Object ret = API.getClientAPI().getConnectionAPI().exchange("tko_getKundeFromCaseId", "tko_getKundeFromCaseId", 0, templ);
		
		if (ret instanceof Customer){
			return (Customer)ret;
		} else {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public List<Customer> loadCustomerFromCompany(ProjectInfo projekt, String nr) {
		PhoneContactSearchCustomer templ = new PhoneContactSearchCustomer();
		templ.suchfeld = PhoneContactSearchCustomer.Search.FRAGEID;
		templ.suchtext = nr;
		templ.projektid = projekt.getId();
		Object ret = API.getClientAPI().getConnectionAPI().exchange("tko_getKundeFromFirma", "tko_getKundeFromFirma", 0, templ);
		
		// Only the reply's type is checked; the element type of the list is not checked.
		if (ret instanceof List){
			return (List)ret;
		} else {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public List<Customer> loadCustomerFromCountry(ProjectInfo projekt, String nr) {
		PhoneContactSearchCustomer templ = new PhoneContactSearchCustomer();
		templ.suchfeld = PhoneContactSearchCustomer.Search.FRAGEID;
		templ.suchtext = nr;
		templ.projektid = projekt.getId();
		Object ret = API.getClientAPI().getConnectionAPI().exchange("tko_getKundeFromLand", "tko_getKundeFromLand", 0, templ);
		
		// The reply is cast directly, so a null reply is returned as null.
		return (List<Customer>)ret;
	}
	
	public PhoneContactConfig getConfig(ProjectInfo projekt){
		// Fetches the configuration for one project id under tko_initProjekt.
		return (PhoneContactConfig) API.getClientAPI().getConnectionAPI().exchange("tko_initProjekt", "tko_initProjekt", 0, projekt.getId());
		
	}

	public void updateTelefonConfig(PhoneContactConfig config) {
		// Same effect as storePhoneContactConfig, which it calls.
		storePhoneContactConfig(config);
		
	}

	@SuppressWarnings("unchecked")
	public List<Customer> findCustomerAND(String vorname, String name,String email, String nummer, int id, String plz, String ort,String extid) {
		// The array order (vorname, name, email, nummer, plz, ort, id, extid) differs from the
		// parameter order, so reordering either one changes which value lands in which slot of the
		// request. id is boxed to Integer to fit the Object array.
		Object ret = API.getClientAPI().getConnectionAPI().exchange("tko_sucheKundeAND", "tko_sucheKundeAnd", 0,new Object[]{vorname,name,email,nummer,plz,ort,new Integer(id),extid});
		return (List<Customer>)ret;
	}

	@SuppressWarnings("unchecked")
	public List<Customer> loadCustomerFromPosition(ProjectInfo projekt,String trim) {
		PhoneContactSearchCustomer templ = new PhoneContactSearchCustomer();
		templ.suchfeld = PhoneContactSearchCustomer.Search.POSITION;
		templ.suchtext = trim;
		templ.projektid = projekt.getId();
		Object ret = API.getClientAPI().getConnectionAPI().exchange("tko_getKundeFromPosition", "tko_getKundeFromPosition", 0, templ);
		
		return (List<Customer>)ret;
	}
	
	public void storePhoneContactConfig(PhoneContactConfig config) {
		// Sends the whole config object and ignores the reply.
		API.getClientAPI().getConnectionAPI().exchange("tko_storeConfig", "tko_storeConfig", 0, config);
	}
	
	public void storeTextIds(Map<Integer, Set<Integer>> textIds) {
		// Sends the entire map in one exchange and ignores the reply.
		API.getClientAPI().getConnectionAPI().exchange("tko_storeTextIds", "tko_storeTextIds", 0, textIds);
	}

	/**
	 * Like the three-argument overload, it passes log before action to protocolLog, and it also
	 * adds the explicit time.
	 */
	public void writeLog(Question question, int action, String log, long time) {
		API.getClientAPI().getQuestionAPI().protocolLog(question, log, action,time);
	}
}
