package de.zalronix.mediatrix.server.demon;

import de.zalronix.base.Global;
import de.zalronix.base.MediatrixServerBundle;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerEmailDemon;
import de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerMultiChannel;
import de.zalronix.mediatrix.api.interfaces.demon.IDemonMessage;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputChannel;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputProcessor;
import de.zalronix.mediatrix.api.server.ISCustomer;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.rule.Rule;
import de.zalronix.mediatrix.modules.businessrules.tools.RuleHelper;
import de.zalronix.mediatrix.modules.businessrules.tools.ServerRuleInvoker;
import de.zalronix.mediatrix.modules.language.LanguageDetector;
import de.zalronix.mediatrix.modules.ptme.client.PTMEClient;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.filter.FilterEngine;
import de.zalronix.utils.HTMLDetection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.mail.Message;

/**
 * Receives incoming mail for one account and project, finds or creates the customer and case, and
 * chooses a filter through rules, PTME or the filter engine.
 */
public class ReceiveThread extends Thread implements EmailDemonThread, IInputProcessor {

	private final Account account;
	private final Project project;
	protected Connection con;

	protected Vector<IInputChannel> inputChannels = new Vector<IInputChannel>();
	
	private final ResourceBundle bundle = MediatrixServerBundle.getBundle("de/zalronix/mediatrix/server/demon/Demon");
	private final IDemonMessage demonMessageObject;
	private final String checkparameter = Global.getProperty("checkparameter", ".");
	/**
	 * When set, must hold exactly five strings: sender, subject, reply path, first name, name. An
	 * entry equal to checkparameter means "keep the original value".
	 */
	private Vector<Object> ruleParameter = null;
	private String logmsgid = "";

	
	/**
	 * The first input channel that applies and returns a non-null case wins. Later channels are
	 * not asked.
	 */
	private Case createNewVorgang(Email newQuestion, Customer newKunde, Message header) throws SQLException {
		Log.debug("createNewVorgang(Frage newQuestion, Kunde newKunde) Start");
		
		// Wir bekommen den Kunden, aber noch keinen Vorgang
		// Check the input channels if one wants to handle this vorgang
		for (Iterator<IInputChannel> it = inputChannels.iterator(); it.hasNext(); ) {
			IInputChannel ic = it.next();
			if (ic.appliesTo(newQuestion, header)) {
				Case v = ic.findCase(con, newQuestion, newKunde, header);
				if (v != null) {
					return v;
				}
			}
		}
		
		// Does not work, create new Vorgang
		Case newVorgang = new Case();
		String title = "";
		// Kein Subject? generische Version nehmen
		title = newQuestion.getSubject();
		// A subject of only whitespace counts as missing and gets the generic bundle title.
		if (title.trim().equals("")) {
			title = bundle.getString("emailDemon.TX128");
		}
		if (bruleInitilized()) {
			try {
				String subject = (String) this.ruleParameter.get(1);
				newVorgang.setTitle(subject.equals(checkparameter) ? title : subject);
			} catch (Exception ex) {
				Log.exception(ex, true);
				Log.message("Fehler beim Vorgang (RULE)");
				newVorgang.setTitle(title);
			}
		} else {
			newVorgang.setTitle(title);
		}

		newVorgang.setCustomerId(newKunde.getId());

		newVorgang.setLockedAt(System.currentTimeMillis());
		newVorgang.setLockedBy(2);//SERVER
		Log.message("Case lock: " + newVorgang.getId());
		API.getServerAPI().getCaseAPI().store(con, newVorgang);

		Log.debug("createNewVorgang(Frage newQuestion, Kunde newKunde) End");
		return newVorgang;
	}

	/**
	 * Rule overrides are used only when all five entries are present. A shorter or longer vector
	 * disables them entirely.
	 */
	private boolean bruleInitilized() {
		return (this.ruleParameter != null && this.ruleParameter.size() == 5);
	}

	/**
	 * With suche set, the channel rule is asked first. Only if it finds nothing, or a customer
	 * with id 0, is the customer looked up by external id or sender. If still nothing is found,
	 * tempNewKunde becomes the new customer.
	 */
	private Customer createNewKunde(Customer tempNewKunde, IEmail newEmail, Map fax, boolean suche, Message header) throws SQLException {
		Log.debug("createNewKunde(Kunde tempNewKunde, Email newEmail) Start");
		Customer newKunde = null;

		if (tempNewKunde == null) {
			tempNewKunde = new Customer();
		}

		String externalId = extractExternalIdFromQuestion(newEmail);

		if (suche) {
			newKunde = findKundeForChannel(con, tempNewKunde, newEmail, project, header);
			if (newKunde == null || newKunde.getId() == 0) {
				//Kunde nicht gefunden, versuch über regeln pro Konto?
				if (bruleInitilized()) {
					String tempFrom = newEmail.getFrom();
					String tempReply = newEmail.getReturnPath();
					String tempSubject = newEmail.getSubject();
					try {
						String absender = (String) this.ruleParameter.get(0);
						String subject = (String) this.ruleParameter.get(1);
						String reply = (String) this.ruleParameter.get(2);

						newEmail.setFrom((absender.equals(checkparameter) ? ReceiveThread.clearQP(tempFrom) : ReceiveThread.clearQP(absender)));
						newEmail.setReturnPath(reply.equals(checkparameter) ? ReceiveThread.clearQP(tempReply) : ReceiveThread.clearQP(reply));
						newEmail.setSubject(subject.equals(checkparameter) ? tempSubject : subject);
					} catch (Exception ex) {
						Log.exception(ex, true);
						Log.message("Fehler beim Kunden (RULE)");
						newEmail.setFrom(ReceiveThread.clearQP(tempFrom));
						newEmail.setReturnPath(ReceiveThread.clearQP(tempReply));
						newEmail.setSubject(tempSubject);
					}
				}

				// A null result here means no existing customer, and a new one is created below.
				newKunde = loadCustomerByEmailOrExternalId(externalId, newEmail.getFrom());
			}
		}

		if (newKunde == null) {
			// Wenn der Kunde nicht behandelt wurde...
			newKunde = tempNewKunde;
			newKunde.setProjectId(project.getId());
			if (externalId != null && externalId.length() > 0) {
				newKunde.setExternalId(externalId);
			}
			//Nun legen wir den Kunden an:
			if (newEmail instanceof Question) {
				newKunde.setLanguage(((Question) newEmail).getLanguage());

			} else if (fax != null && fax.containsKey("language")) {
				newKunde.setLanguage(((Integer) fax.get("language")).intValue());

			} else {
				String body = newEmail.getBody();
				body = HTMLDetection.clearHTML(body);

				newKunde.setLanguage(LanguageDetector.detectLanguage(newEmail.getSubject() + " " + body));
			}

			if (bruleInitilized()) {
				// Kunden patchen
				String tempAbsenderAdresse = newKunde.getEmail();
				String tempVorname = newKunde.getFirstname();
				String tempName = newKunde.getName();
				String vorname = (String) this.ruleParameter.get(3);
				String name = (String) this.ruleParameter.get(4);

				// The rule values are also copied onto tempNewKunde, because the caller may hold
				// that object.
				try {
					String absender = (String) this.ruleParameter.get(0);
					newKunde.setEmail(absender.equals(checkparameter) ? tempAbsenderAdresse : absender);
					tempNewKunde.setEmail(absender.equals(checkparameter) ? tempAbsenderAdresse : absender);

					newKunde.setFirstname(vorname.equals(checkparameter) ? tempVorname : vorname);
					tempNewKunde.setFirstname(vorname.equals(checkparameter) ? tempVorname : vorname);

					newKunde.setName(name.equals(checkparameter) ? tempName : name);
					tempNewKunde.setName(name.equals(checkparameter) ? tempName : name);

					newKunde.setEmail(absender.equals(checkparameter) ? tempAbsenderAdresse : absender);
					tempNewKunde.setEmail(absender.equals(checkparameter) ? tempAbsenderAdresse : absender);

					API.getServerAPI().getCustomerAPI().store(con, newKunde, true);
				} catch (Exception ex) {
					Log.exception(logmsgid, ex, true);
					Log.message(logmsgid + "Fehler beim Kunden (RULE)");
					newKunde.setFirstname(tempVorname);
					newKunde.setName(tempName);
					newKunde.setEmail(tempAbsenderAdresse);
					tempNewKunde.setEmail(tempAbsenderAdresse);
					// Der Kunde muss trotzdem angelegt/gespeichert werden!
					API.getServerAPI().getCustomerAPI().store(con, newKunde, true);
				}
			} else {
				// Kunde anlegen
				API.getServerAPI().getCustomerAPI().store(con, newKunde, true);
			}

			// Vorgang für den Neukunden erstellen
			Case standardVorgang = new Case();
			standardVorgang.createServiceCenter(newKunde.getId());
			API.getServerAPI().getCaseAPI().store(con, standardVorgang);

			// Stored again so the default case id and the server lock are saved together.
			newKunde.setDefaultCaseId(standardVorgang.getId());
			newKunde.setLockedAt(System.currentTimeMillis());
			newKunde.setLockedBy(2);//SERVER
			Log.message("SperreKunde: " + newKunde.getId());
			API.getServerAPI().getCustomerAPI().store(con, newKunde, true);
		} else {
			// Leere Vor- und Nachnamen ergänzen
			boolean changed = false;
			if (newKunde.getFirstname().trim().length() == 0 && tempNewKunde.getFirstname().trim().length() > 0) {
				newKunde.setFirstname(tempNewKunde.getFirstname());
				changed = true;
			}
			if (newKunde.getName().trim().length() == 0 && tempNewKunde.getName().trim().length() > 0) {
				newKunde.setName(tempNewKunde.getName());
				changed = true;
			}
			if (externalId != null && externalId.length() > 0) {
				newKunde.setExternalId(externalId);
			}
			if (changed) {
				API.getServerAPI().getCustomerAPI().store(con, newKunde, true);
			}
		}

		//Falls die Regeln (Brule) gesetzt sind, nun entsprechend modifizieren
		if (bruleInitilized()) {
			// Kunden patchen
			String vorname = (String) this.ruleParameter.get(3);
			String name = (String) this.ruleParameter.get(4);

			//Nur wenn Vorname oder Name belegt ist
			if (!(vorname.equals(checkparameter) && name.equals(checkparameter))) {
				if (newKunde.getFirstname().length() == 0 && newKunde.getName().length() == 0) {
					newKunde.setFirstname(vorname.equals(checkparameter) ? newKunde.getFirstname() : vorname);
					newKunde.setName(name.equals(checkparameter) ? newKunde.getName() : name);
				}
			}
			if (externalId != null && externalId.length() > 0) {
				newKunde.setExternalId(externalId);
			}
			// With rules active the customer is always stored again here, which also saves an
			// external id that the branch above did not store.
			API.getServerAPI().getCustomerAPI().store(con, newKunde, true);
		}

		Log.debug("createNewKunde(Kunde tempNewKunde, Email newEmail) End");
		return newKunde;
	}
	
	private Customer loadCustomerByEmailOrExternalId(String externalId, String emailAddress) throws SQLException {
		Customer newKunde;
		ISCustomer customerAPI = API.getServerAPI().getCustomerAPI();
		// A non-empty external id takes priority. The sender address is searched only within this
		// project.
		if (externalId != null && externalId.length() > 0) {
			newKunde = customerAPI.loadExtID(con, externalId);
		} else {
			newKunde = customerAPI.getCustomer(con, emailAddress, project.getId());
		}
		return newKunde;
	}
	
	/**
	 * Returns null when no rule is active or the rule fails. Callers treat null or empty as "no
	 * external id".
	 */
	private String extractExternalIdFromQuestion(IEmail newEmail) {
		// externen Kunden Fremdschlüssel einlesen
		try {
			List<Object> parameter = new LinkedList<Object>();
			parameter.add(new Integer(account.getProjectId()));
			parameter.add(RuleHelper.getLongName(IServerEmailDemon.class));
			Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, parameter);
			try {
				return ServerRuleInvoker.ServerEmailDemon_getExternalId(rule, con, newEmail);
			} catch (Throwable ex) {
				Log.exceptionThrowable(ex);
				return null;
			}
		} catch (Exception ex) {
			Log.exception(logmsgid, ex, true);
			return null;
		}
	}

	private Customer findKundeForChannel(Connection con2, Customer tempNewKunde, IEmail newEmail, Project projekt, Message msg) {
		try {
			Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, account.getProjectId(), RuleHelper.getLongName(IServerMultiChannel.class));
			try {
				return ServerRuleInvoker.ServerMultiChannel_findKundeForChannel(rule, con, tempNewKunde, (Email)newEmail, projekt);
			} catch (Throwable ex) {
				Log.exceptionThrowable(ex);
				return null;
			}
		} catch (Exception ex) {
			Log.exception(logmsgid, ex, true);
			return null;
		}
	}

	/**
	 * Does nothing when oldKunde is null. The reply goes back into the subproject of the question
	 * it answers.
	 */
	private void createServiceCenterReply(IEmail newEmail, Question frageZurId, Customer oldKunde) throws SQLException {
		Log.debug("createServiceCenterReply(Email newEmail, Frage frageZurId, Kunde oldKunde) Start");
		if (oldKunde != null) {

			// holen der ursprünglichen Vorgangsnummer
			Question newFrage;
			newFrage = new Question();
			newFrage.copy(newEmail);
			newFrage.setStatus("neu");
			newFrage.setSubprojectId(frageZurId.getSubprojectId());// Wieder in den ursprünglichen Eingang
			newFrage.setIncomingSubproject(frageZurId.getSubprojectId());// Wieder in den ursprünglichen Eingang
			int vorgangid = API.getServerAPI().getQuestionAPI().getCaseToQuestion(con, frageZurId.getId());

			// -1 means the original question has no case, so a new case is created for the reply.
			if (vorgangid == -1) {
				System.out.println("ReceiveThread.createServiceCenterReply()");

				// sicherheitshalber automatischen Vorgang
				Case frageVorgang = new Case();
				// Kein Subject? generische Version nehmen
				String title = frageZurId.getSubject();
				if (title.trim().equals("")) {
					title = bundle.getString("emailDemon.TX131");
				}
				frageVorgang.setTitle(title);
				frageVorgang.setCustomerId(oldKunde.getId());
				frageVorgang.addQuestion(newFrage);

				// The question is stored before the case to get an id, then stored again once the
				// case id is known.
				API.getServerAPI().getQuestionAPI().store(con, newFrage, true);
				API.getServerAPI().getQuestionAPI().storeAttachments(con, newFrage);
				API.getServerAPI().getCaseAPI().store(con, frageVorgang);
				newFrage.setCaseId(frageVorgang.getId());
				API.getServerAPI().getQuestionAPI().store(con, newFrage, true);
				API.getServerAPI().getQuestionAPI().storeQuestionCase(con, frageZurId, frageVorgang);

			} else {
				Case extVorgang = API.getServerAPI().getCaseAPI().load(con, vorgangid);
				int newvorgangID = vorgangid;
				// A case whose deletedAt is non-zero is treated as gone, and a new case is
				// created.
				if (extVorgang != null && extVorgang.getDeletedAt() == 0) {
					extVorgang.addQuestion(newFrage);
					newFrage.setCaseId(newvorgangID);
					API.getServerAPI().getCaseAPI().store(con, extVorgang);
					API.getServerAPI().getQuestionAPI().storeQuestionCase(con, frageZurId, extVorgang);
				} else {
					// Problem: Vorgang gelöscht, neuen anlegen...
					Case frageVorgang = new Case();
					// Kein Subject? generische Version nehmen
					String title = frageZurId.getSubject();
					if (title.trim().equals("")) {
						title = bundle.getString("emailDemon.TX133");
					}
					frageVorgang.setTitle(title);
					frageVorgang.setCustomerId(oldKunde.getId());
					frageVorgang.addQuestion(newFrage);
					API.getServerAPI().getQuestionAPI().storeQuestionCase(con, frageZurId, frageVorgang);
					API.getServerAPI().getCaseAPI().store(con, frageVorgang);
					newFrage.setCaseId(frageVorgang.getId());
					API.getServerAPI().getQuestionAPI().store(con, newFrage, true);
				}

				//Jetzt die Rules ansprechen...
				try {
					Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, account.getProjectId(), RuleHelper.getLongName(IServerEmailDemon.class));
					try {
						ServerRuleInvoker.ServerEmailDemon_foundServiceCenterReply(rule, con, newFrage, oldKunde, null);
					} catch (Throwable ex) {
						Log.exceptionThrowable(ex);
					}
				} catch (Exception ex) {
					Log.exception(ex, true);
				}

				API.getServerAPI().getQuestionAPI().store(con, newFrage, true);
				API.getServerAPI().getQuestionAPI().storeAttachments(con, newFrage);
			}
		}
		Log.debug("createServiceCenterReply(Email newEmail, Frage frageZurId, Kunde oldKunde) End");
	}

	public static Filter frageFiltern(Connection con, Question question, Project project, Account account, boolean filterLog, EmailDemon parent) throws SQLException {

		Log.debug("frageFiltern (Frage question) START");
		// Wichtig: ProjektID in der Frage setzen
		question.setProjectId(project.getId());
		//Wenn eine TPID gesetzt ist, dann einfach diese übernehmen
		if (question.getSubprojectId() != 0) {

			if (filterLog) {
				Log.message("FILTER: PTME hat bereits TeilprojektID!");
			}

			Log.debug("frageFiltern (Frage question) return 1");

			// Übernahme der Reply-To: Info
			if (Global.isDefaultReplyTo()) {
				return ReceiveThread.fakeFilter(con,
						account, question, question.getSubprojectId(), question.getPriority(),
						project);
			} else {
				Log.message("Reply-To wird wie neue Anfrage gerouted");
				question.setSubprojectId(0);
			}

		}

		// Subprojects are reloaded so the rules and the filter engine see the current set.
		project.setSubprojects(API.getServerAPI().getProjectAPI().loadSubprojects(con, project.getId(), true));
		// the prefrageFiltern method already returns a Filter object if something has been found
		Filter returnedFilter = preFrageFiltern(con, question, project, account);
		// A rule result returns early without the store below. Only the filter-engine path stores
		// the question here.
		if (returnedFilter != null) {
			return returnedFilter;
		}

		returnedFilter = FilterEngine.doFilter(con, question, project, account, parent);
		
		// Ankommende eMail vermerken
		API.getServerAPI().getQuestionAPI().store(con, question);

		return returnedFilter;
	}

	/**
	 * Returns null on any failure, including a Throwable from the rule, so the caller falls back
	 * to the filter engine.
	 */
	private static Filter preFrageFiltern(Connection con, Question question, Project projekt, Account konto) {
		try {
			// Regelsystem einsetzen
			Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, konto.getProjectId(), RuleHelper.getLongName(IServerEmailDemon.class));
			List filterparam;
			try {
				filterparam = ServerRuleInvoker.ServerEmailDemon_preFrageFiltern(rule, con, question, projekt, konto, null);

				if (filterparam != null && filterparam.size() > 0) {

					// Element 0 is the filter. An optional Boolean in element 1 decides whether
					// foundFilter may adjust it.
					Filter result = (Filter) filterparam.get(0);
					boolean useFoundFilter = true;

					// gefundenen Filter bestätigen lassen
					if (filterparam.size() > 1) {
						useFoundFilter = ((Boolean) filterparam.get(1)).booleanValue();
					}

					if (useFoundFilter) {

						Vector foundFilterResult = ServerRuleInvoker.ServerEmailDemon_foundFilter(rule, con, result, question);
						// Werte nur übernehmen, wenn alle vier geliefert wurden
						if (foundFilterResult != null && foundFilterResult.size() == 4) {
							result.setSubprojectId(((Integer) foundFilterResult.get(0)).intValue());
							result.setFolder(((Integer) foundFilterResult.get(1)).intValue());
							result.setStatus((String) foundFilterResult.get(2));
							result.setPriority(((Integer) foundFilterResult.get(3)).intValue());
						}
					}

					return result;
				}
			} catch (Throwable ex) {
				Log.exceptionThrowable(ex);
			}

		} catch (Throwable ex1) {
			Log.exceptionThrowable(ex1);
		}
		return null;
	}

	/**
	 * Returns the first default receiver in list order, or null when there is none.
	 */
	private static Subproject getDefaultTP(Project projekt) {
		List<Subproject> v = projekt.getSubprojects();
		for (Subproject item : v) {
			if (item.isDefaultReceiver()) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Returns null when there is no PTME client, PTME returns a negative id, or an exception
	 * occurs.
	 */
	public Filter frageFilterPTME(Connection con, Email question, Project projekt, EmailDemon parent) throws SQLException {

		Log.debug("frageFilterPTME(Frage question) START");

		String body = question.getBody();
		String title = question.getSubject();
		//Hier muss der Standardempfänger gefunden werden
		Subproject standardReceiver = EmailDemon.getStandardReceiver(con, projekt);
		int std = standardReceiver != null ? standardReceiver.getId() : 0;

		try {

			PTMEClient client = PTMEClient.getClient("emaildemon");
			if (client == null) {
				Log.debug("frageFilterPTME(Frage question) return 1");
				return null;
			}

			//PTME gibt als Teilprojekt einen negativen Wert zurück, wenn nichts gefunden wurde
			int result = (int) client.categorizeEmail(projekt.getId(), question.getEmailId(), title, body);
			if (result >= 0) {

				boolean found = false;
				for (Subproject tp : projekt.getSubprojects()) {
					if (tp.getId() == result) {
						found = true;
						break;
					}
				}

				// An id outside this project's subprojects falls back to the standard receiver, or
				// 0 if there is none.
				if (!found) {
					//Fehlerausgabe
					String fehler = "FEHLER IN PTME!!!!\n" +
									"Es wurde versucht eine eMail einem nicht existenten Teilprojekt zuzuordnen\n" +
									"Das aktuelle Projekt ist: " + projekt.getName() + " (" + projekt.getId() + ")\n" +
									"Die Id des gefundenen Teilprojekts ist: " + result + "\n" +
									"Die eMail wurde dem Standardempfänger zugeordnet!";
					demonMessageObject.appendErrorMessage(fehler);
					Log.debug(fehler);
					Log.message(fehler);
					// Fallback auf den Standardempfänger
					result = std;
				}

				Filter f = new Filter();
				f.setName("PTME");
				f.setSubprojectId(result);
				f.setStatus("neu");


				Log.debug("frageFilterPTME(Frage question) return 2");
				return f;
			}
		} catch (Exception e) {
			Log.exception(e, true);
		   	Log.message("frageFilterPTME(Frage question) Exception");
		}
		Log.debug("frageFilterPTME(Frage question) end");
		return null;
	}

	/**
	 * Writes nothing for a question without a positive id. SQL errors are only logged.
	 */
	private static void writeFrageLog(Connection con, Question question, int aktionAccount, String name) {
		try {
			if (question.getId() > 0) {
				API.getServerAPI().getCommonAPI().writeLog(con, 2, question.getId(), 0, aktionAccount, name, false);
			}
		} catch (SQLException e) {
			Log.exception(e);
		}
	}

	private final static Filter fakeFilter(Connection con, Account konto,
			Question question, int tpId, int prioritaet, Project project) {
		// ghost filter
		Log.debug("fakeFilter(int tpId, int prioritaet) Start");
		Filter fake = new Filter();
		fake.setName("__REPLY_TO_EMAIL__");
		fake.setSubprojectId(tpId);
		fake.setPriority(prioritaet);
		fake.setStatus("neu");
		Log.debug("fakeFilter(int tpId, int prioritaet) End");

		// Kontoname im Logbuch vermerken
		if (konto != null) {
			writeFrageLog(con, question, 20, konto.getName());
		}

		writeFrageLog(con, question, 18, "__REPLY_TO_EMAIL__");

		// Regeln auch auf Reply-To-Fragen anwenden
		Filter resultFilter = ReceiveThread.preFrageFiltern(con, question, project, konto);
		if (resultFilter != null) {
			fake.setSubprojectId(resultFilter.getSubprojectId());
			fake.setFolder(resultFilter.getFolder());
			fake.setStatus(resultFilter.getStatus());
			fake.setPriority(resultFilter.getPriority());
		}

		return fake;
	}
}
