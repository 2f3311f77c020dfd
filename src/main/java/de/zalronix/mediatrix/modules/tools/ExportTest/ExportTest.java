/*
 * Reads one project's data from two databases and checks, field by field, that the second holds
 * the same content as the first. main opens a pooled connection as the first side and a JDBC
 * connection to a MySQL or SQL Server database as the second, then runs holeAusDatenbank once per
 * connection. Each run walks subprojects, customers, cases, FAQ entries, buzzwords, rules, text
 * objects, operators, profiles and templates through the server API and appends them to the DB1 or
 * DB2 lists of the shared instance. vergleiche then compares each pair of lists, mostly through
 * the reflective compareTwoObject, and logs one result message per category. Both loads must
 * finish before vergleiche runs, because it only reads the lists they fill.
 */
package de.zalronix.mediatrix.modules.tools.ExportTest;

import de.zalronix.base.dbpooling.DBConnection;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextDocument;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.data.Address;
import de.zalronix.mediatrix.data.Buzzword;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Folder;
import de.zalronix.mediatrix.data.HTMLTemplate;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.OperatorLogRecord;
import de.zalronix.mediatrix.data.Profile;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.TextObject;
import de.zalronix.mediatrix.data.rule.Rule;
import de.zalronix.mediatrix.modules.askme.faq.FAQAnswer;
import de.zalronix.mediatrix.modules.askme.faq.FAQQuestion;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ExportTest {

	// Verbindungen zu den beiden Datenbanken
	private static Connection con1;
	/**
	 * Set by start only when typ is "mssql" or "mysql"; for any other typ it keeps its previous
	 * value, which is null on first use.
	 */
	private static Connection con2;

	/**
	 * Filled by holeAusDatenbank when its db argument is "DB1". Entries are appended, so a second
	 * load into the same side adds to the list instead of replacing it.
	 */
	private final List<Address> adressbuchDB1 = new Vector<Address>();
	/**
	 * Holds a new empty Project until a DB1 load replaces it with the loaded project.
	 */
	private Project projektDB1 = new Project();
	private final List<Question> quittanceQuestionsAlDB1 = new Vector<Question>();	// alle quittanceQuestions aus DB1 zum nachher vergleichen
	private final List<FAQQuestion> faqQuestionsAllDB1 = new Vector<FAQQuestion>();
	List<FAQAnswer> faqAnswersAllDB1 = new Vector<FAQAnswer>();
	private final List<ITextObject> textbausteineAllDB1 = new Vector<ITextObject>();
	private final List<OperatorLogRecord> logsAllDB1 = new Vector<OperatorLogRecord>();
	private final List<Rule> rulesAllDB1 = new Vector<Rule>();
	private final List<Buzzword> buzzwordsAllDB1 = new Vector<Buzzword>();
	private final List<Profile> profileAllDB1 = new Vector<Profile>();
	private final List<HTMLTemplate> templateAllDB1 = new Vector<HTMLTemplate>();
	private final List<Operator> operatorsAllDB1 = new Vector<Operator>();
	
	/**
	 * Filled when db is anything other than "DB1". vergleiche compares each of these with the DB1
	 * list of the same kind, position by position wherever compareTwoObject is used.
	 */
	private final List<Address> adressbuchDB2 = new Vector<Address>();
	private Project projektDB2 = new Project();
	private final List<Question> quittanceQuestionsAlDB2 = new Vector<Question>();
	private final List<FAQQuestion> faqQuestionsAllDB2 = new Vector<FAQQuestion>();
	List<FAQAnswer> faqAnswersAllDB2 = new Vector<FAQAnswer>();
	private final List<ITextObject> textbausteineAllDB2 = new Vector<ITextObject>();
	private final List<OperatorLogRecord> logsAllDB2 = new Vector<OperatorLogRecord>();
	private final List<Rule> rulesAllDB2 = new Vector<Rule>();
	private final List<Buzzword> buzzwordsAllDB2 = new Vector<Buzzword>();
	private final List<Profile> profileAllDB2 = new Vector<Profile>();
	private final List<HTMLTemplate> templateAllDB2 = new Vector<HTMLTemplate>();
	private final List<Operator> operatorsAllDB2 = new Vector<Operator>();

	/**
	 * The single shared instance that main drives. holeAusDatenbank calls loadCases through ex and
	 * vergleiche reads every list through ex, so they work on the same data only when invoked on
	 * ex itself, as main does.
	 */
	static ExportTest ex = new ExportTest();
	
	/**
	 * Opens both connections. It must run before holeAusDatenbank, which receives con1 and con2
	 * from main.
	 */
	private void start(String typ, String dBAdress, String dBPort, String dbname, String benutzer, String password) throws java.sql.SQLException, Exception {
		// DB Pool Verbindung öffnen
		DBConnection dbcon = new DBConnection();
		// This pool connection becomes the DB1 side in main, whatever arguments start receives.
		con1 = dbcon.getConnection();
		
		// Treiber laden
		Class.forName("com.mysql.jdbc.Driver");
		// Only the MySQL driver is loaded, whatever typ is. It must be on the classpath, or
		// ClassNotFoundException ends start.

		// Verbindung zur Datenbank2-SQL-Server aufbauen
		if (typ.equals("mssql")){
			con2 = DriverManager.getConnection("jdbc:sqlserver://"+dBAdress+":"+dBPort+";database="+dbname, benutzer, password);
		}
	
		// Verbindung zur Datenbank2-MySQL aufbauen
		if (typ.equals("mysql")){
			con2 = DriverManager.getConnection("jdbc:mysql://"+dBAdress+":"+dBPort+"/"+dbname,benutzer,password);
		}
	}

	/**
	 * Closes the pool connection taken in start. An SQLException here is logged rather than
	 * rethrown, so main ends normally.
	 */
	private void Death(){
		try {
			con1.close();
		} catch (SQLException e) {
			Log.exception(e);
		}
	}
	
	/**
	 * Loads the customer's cases once per subproject id and hands each result to setCases. It then
	 * returns a new list copied from the customer's cases after the last call. With an empty id
	 * list no load runs, and the copy holds whatever cases the customer already had. Each id goes
	 * to the API as its decimal string, so 7 becomes "7".
	 */
	@SuppressWarnings("unchecked")
	private List<Case> loadCases(Connection con, Customer kunde, List<Integer> teilprojektIds) throws SQLException {
		List<Case> vorgaenge = new Vector<Case>();
	
		for (int i = 0; i < teilprojektIds.size(); i++) {
			kunde.setCases(API.getServerAPI().getCustomerAPI().loadCases(con, kunde.getId(), teilprojektIds.get(i).toString(), false, false, true));  //Vorgänge des Kunden holen			
		}

		// Because this is a copy, structural changes to the returned list do not reach the
		// customer's own list until holeAusDatenbank sets it back.
		vorgaenge.addAll(kunde.getCases());
		return vorgaenge;
	}
	
	/**
	 * Loads the project named projectName over con. Each kind of data goes to the DB1 lists when
	 * db equals "DB1", and to the DB2 lists otherwise. The subproject ids gathered in the first
	 * loop drive the later case, buzzword, text object, operator and template steps, so that loop
	 * has to run first. Lists keep the order the API returns, which matters because
	 * compareTwoObject matches list entries by position.
	 */
	private void holeAusDatenbank(String projectName, Connection con, String db) throws java.sql.SQLException, IOException, ClassNotFoundException {	
		// A shared argument list for the rule lookups and the text object query. It is cleared
		// before each use so every call sees only the values meant for it.
		List<Object> dummyParameter = new ArrayList<Object>();
		Project projekt = API.getServerAPI().getProjectAPI().load(con, projectName);
		if (db.equals("DB1")){
			adressbuchDB1.addAll(API.getServerAPI().getAddressAPI().loadAddressBook(con, projekt.getId())); 	//Adressbucheinträge holen
		} else {
			adressbuchDB2.addAll(API.getServerAPI().getAddressAPI().loadAddressBook(con, projekt.getId()));
			
		}
		
		List<Integer> tpros = new Vector<Integer>();
		List<FAQQuestion> faqQuestions = new Vector<FAQQuestion>();
		List<FAQAnswer> faqAnswers = new Vector<FAQAnswer>();
		List<Question> Quittances = new Vector<Question>();
		
		projekt.setSubprojects(API.getServerAPI().getProjectAPI().loadSubprojects(con, projekt.getId()));  //Teilprojekte laden
		// With no subprojects, tpros stays empty. No FAQ entries, quittance questions, operators
		// or templates are then collected, and no subproject text objects are added.
		if (projekt.getSubprojects() != null) {
			for (Subproject tpro: projekt.getSubprojects()) {
				
				// ========== GETALLFOLDERFORTEILPROJEKT ==========
				List<Folder> allOrdnerForTeilprojekt = API.getServerAPI().getFolderAPI().getAllFolderForSubproject(con, tpro.getId());
				tpro.setFolder(allOrdnerForTeilprojekt);

				
				//=================Eskalatoren fuer Teilprojekt holen=========================
				List<Operator> ergebnis = new ArrayList<Operator>();
				// Each level call fills the subproject's escalation list in place. The permissions
				// of every operator in that list are loaded, and the same list is set back. Levels
				// 2 and 3 repeat this pattern.
				API.getServerAPI().getSubprojectAPI().loadEscalationPersonLevel1(con, tpro);
				ergebnis = tpro.getEscalationPersonLevel1();
				for(Operator m : ergebnis) {
					API.getServerAPI().getOperatorAPI().loadPermissions(con, m);
				}
				tpro.setEscalationPersonLevel1(ergebnis);
				ergebnis = new ArrayList<Operator>();
				API.getServerAPI().getSubprojectAPI().loadEscalationPersonLevel2(con, tpro);
				ergebnis = tpro.getEscalationPersonLevel2();
				for(Operator m : ergebnis) {
					API.getServerAPI().getOperatorAPI().loadPermissions(con, m);
				}
				tpro.setEscalationPersonLevel2(ergebnis);
				ergebnis = new ArrayList<Operator>();
				API.getServerAPI().getSubprojectAPI().loadEscalationPersonLevel3(con, tpro);
				ergebnis = tpro.getEscalationPersonLevel3();
				for(Operator m : ergebnis) {
					API.getServerAPI().getOperatorAPI().loadPermissions(con, m);
				}
				tpro.setEscalationPersonLevel3(ergebnis);
				//=================Eskalatoren fuer Teilprojekt holen=========================
				
				FAQQuestion[] faqBestQuestion = API.getServerAPI().getFAQEngineAPI().getBestQuestions(con, ""+projekt.getId()+"|" + tpro.getId());
				
				// The best-questions key above joins the project and subproject ids with a bar, so
				// project 5 and subproject 7 give "5|7". faqAnswers2 holds only this subproject's
				// answers, while faqAnswers collects answers across all subprojects.
				List<FAQAnswer> faqAnswers2 = new Vector<FAQAnswer>();
				for(int i = 0 ; i < faqBestQuestion.length; i++) {
					FAQAnswer faqAnswer = API.getServerAPI().getFAQEngineAPI().getAnswer(con, faqBestQuestion[i].getAnswerID());
					faqAnswers.add(faqAnswer);
					faqAnswers2.add(faqAnswer);
				}
				
				// All questions of every answer are collected, so faqQuestions can hold more
				// questions than the best questions that led to those answers.
				for(FAQAnswer answer : faqAnswers2) {
					FAQQuestion[] faqQuestion = API.getServerAPI().getFAQEngineAPI().getQuestions(con,answer);
					for(int i = 0 ; i < faqQuestion.length; i++) {
						faqQuestions.add(faqQuestion[i]);
					}
				}
				faqAnswers2.clear();
				
				// Quittanzfrage eines Teilprojektes
				Quittances.add(API.getServerAPI().getQuestionAPI().load(con, tpro.getAutoReplyConfiguration().getQuittanceMail(), false));
								
				// tpros keeps subproject order, and the later case, text object, operator and
				// template steps read it.
				tpros.add(new Integer(tpro.getId()));																			
			}
		}
		// The per-subproject FAQ and quittance results are stored here in subproject order.
		if (db.equals("DB1")){
			quittanceQuestionsAlDB1.addAll(Quittances);
			faqQuestionsAllDB1.addAll(faqQuestions);
			faqAnswersAllDB1.addAll(faqAnswers);
		} else {
			quittanceQuestionsAlDB2.addAll(Quittances);
			faqQuestionsAllDB2.addAll(faqQuestions);
			faqAnswersAllDB2.addAll(faqAnswers);
		}

		// Vorgänge holen
		int kundenId = API.getServerAPI().getCustomerAPI().getFirstCustomerByProject(con, projekt.getId());
		List<Customer> customers = new Vector<Customer>();
		List<OperatorLogRecord> logs = new Vector<OperatorLogRecord>();
		// Customers are walked as a chain, each next id fetched from the current one. An id of 0
		// ends the walk, including at once when getFirstCustomerByProject returns 0.
		while (kundenId != 0) {
			Customer kunde = API.getServerAPI().getCustomerAPI().load(con, kundenId);
			// Goes through ex, so the cases come from ex.loadCases whichever instance runs this
			// method.
			List<Case> Vorgaenge = ex.loadCases(con, kunde, tpros); //laedt eigene Vorgaenge aus Teilprojekt
			Iterator it = Vorgaenge.iterator();
			while (it.hasNext()) {
				Case vorgang = (Case) it.next();
				// Questions are loaded per case, and then the log records and answers of each
				// question. Logs from all customers end up in one flat list.
				vorgang.setQuestions(API.getServerAPI().getCaseAPI().loadQuestion(con, vorgang.getId()));
				for (Question frage : vorgang.getQuestions()) {
					logs.addAll(API.getServerAPI().getQuestionAPI().loadQuestionLog(con, frage.getId()));
					frage.setAnswers(API.getServerAPI().getQuestionAPI().loadAnswers(con, frage.getId(), false));
				}
			}
			// Sets the case list, now carrying questions and answers, back on the customer.
			kunde.setCases(Vorgaenge);
			customers.add(kunde);
			kundenId = API.getServerAPI().getCustomerAPI().getNextCustomerByProject(con, projekt.getId(), kundenId);
		}
		// Assigned directly to the public field, replacing any customers the project held before.
		projekt.customers = customers;
		if (db.equals("DB1")){
			logsAllDB1.addAll(logs);
		} else {
			logsAllDB2.addAll(logs);
		}

		//Buzzwords für Projekt und Teilprojekte
		List<Integer> EmptySubIds = Collections.emptyList();
		// Buzzwords from a search with no subproject ids come first, followed by those for the
		// project's subprojects. Both searches pass null as the second argument.
		List<Buzzword> allBuzzwords = API.getServerAPI().getBuzzwordAPI().searchBuzzword(con, null, EmptySubIds, false);
		allBuzzwords.addAll(API.getServerAPI().getBuzzwordAPI().searchBuzzword(con, null, tpros, false));
		if (db.equals("DB1")){
			buzzwordsAllDB1.addAll(allBuzzwords);
		} else {
			buzzwordsAllDB2.addAll(allBuzzwords);
		}

		//Rules für das Projekt
		List<Integer> parameter = new ArrayList<Integer>();
		List<Rule> Rules = new Vector<Rule>();
		parameter.add(new Integer(projekt.getId()));
		// The installed interface names are looked up for the project id alone.
		List<String> interfaceNames = API.getServerAPI().getRuleAPI().getAllInstalledInterfaceNames(con, parameter);
		for(String iname : interfaceNames) {
			// Cleared on each pass, so getRule always receives exactly the project id followed by
			// the interface name.
			dummyParameter.clear();
			dummyParameter.add(new Integer(projekt.getId()));	// das Projekt
			dummyParameter.add(iname); //String: Interface Name
			Rules.add(API.getServerAPI().getRuleAPI().getRule(con, dummyParameter)); //Projektregel laden
		}	
		if (db.equals("DB1")){
			rulesAllDB1.addAll(Rules);
		} else {
			rulesAllDB2.addAll(Rules);
		}

		// Cleared after the rule loop so the text object query gets only the six values added
		// next, in this order.
		dummyParameter.clear(); //leeren
		
		// ======================= Textbausteine holen + Dokumente =======================//
     	dummyParameter.add(new Integer(-1)); //Integer: Categoryid
		dummyParameter.add(null); //String: Shortdescription
		dummyParameter.add(Boolean.valueOf(true)); //Boolean: aktuell eingeloggtes Projekt
		dummyParameter.add(new Integer(-1)); //Integer: Subprojectid
		dummyParameter.add(new Integer(-1)); //Integer: Operatorid
		dummyParameter.add(Boolean.valueOf(false)); //Boolean: isEmailText
		
		// HOLE TEXTOBJECTS
		List<ITextObject> textobjects = API.getServerAPI().getTextObjectAPI().getTextObjects(con, dummyParameter);
				
		// Entfernt alle Projekt Textbausteine die keine E-Mail Bausteine sind
		Iterator<ITextObject> it = textobjects.iterator();
		// Category and documents are loaded for each project text object before the email check,
		// so entries that are later removed have been loaded too. it.remove deletes the entry
		// without breaking the iteration.
		while ( it.hasNext() )
		{
			ITextObject o = it.next();
			API.getServerAPI().getTextObjectAPI().loadCategory(con, o);
			o.setDocuments(API.getServerAPI().getDocumentAPI().loadDocuments(con, -30, o.getId(), false, 0));

			if (!o.isEmailText())
				it.remove();
		}
		
		// Holt nun die Teilprojekt Textbausteine dazu
		for (Integer teilId : tpros) {
			// Subproject text objects come from the overload that takes the subproject id. Their
			// documents are loaded through a cast to TextObject, which throws ClassCastException
			// for any other implementation.
			List<ITextObject> teilProjektbausteineVector = API.getServerAPI().getTextObjectAPI().getTextObjects(con, teilId);
			
			Iterator it1 = teilProjektbausteineVector.iterator();
			while (it1.hasNext()) {
				ITextObject o = (ITextObject) it1.next();
				API.getServerAPI().getTextObjectAPI().loadCategory(con, o);
				((TextObject)o).setDocuments(API.getServerAPI().getDocumentAPI().loadDocuments(con, -30, o.getId(), false, 0));
			}
			
			// fuege alle Teilprojektbausteine zu der Gesamtliste hinzu
			if(teilProjektbausteineVector != null && teilProjektbausteineVector.size() > 0){
				// contains uses equals, so a text object equal to one already present, from the
				// project or an earlier subproject, is added only once.
				for (ITextObject tb : teilProjektbausteineVector) {
					if (!textobjects.contains(tb))
						textobjects.add(tb);
				}
			}
		}

		List<ITextObject> textBausteineList = new Vector<ITextObject>();
		//Dokumenten-Buffer für Textbausteine laden
		for(ITextObject tb : textobjects) {
			// Only entries whose project id is -1 or appears in tpros pass. For example, with
			// tpros [7, 9], ids -1 and 7 are kept, and 3 is skipped without loading its document
			// buffers.
			if(-1 != tb.getProjectId() && !tpros.contains(tb.getProjectId()))
				continue;
			List<ITextDocument> documents = tb.getDocuments();
			for(ITextDocument document : documents) {
				// The content of each document is loaded and stored on it, so the kept text
				// objects carry their bytes into the comparison.
				byte[] buffer = API.getServerAPI().getDocumentAPI().loadDocumentBuffer(con, -30, tb.getId(),document);
				document.setBuffer(buffer);
			}
			textBausteineList.add(tb);
		}

		if (db.equals("DB1")){
			textbausteineAllDB1.addAll(textBausteineList);
		} else {
			textbausteineAllDB2.addAll(textBausteineList);
		}

		// ========== Mitarbeiter für Teilprojekte ============//
		List<Operator> operatorList = new Vector<Operator>();
		// Every operator is reloaded by id before its responsibilities are read. The raw iterator
		// is why the casts are needed.
		Iterator iterator = API.getServerAPI().getOperatorAPI().getAllOperators(con).iterator();
		while(iterator.hasNext()) {
			Operator ma = (Operator)iterator.next();
			ma = (Operator) API.getServerAPI().getOperatorAPI().load(con, ma.getId());
			API.getServerAPI().getOperatorAPI().loadResponsibilities(con, ma);
			API.getServerAPI().getOperatorAPI().loadResponsibilitiesPercent(con, ma);
			API.getServerAPI().getOperatorAPI().loadResponsibilitiesShort(con, ma);
			API.getServerAPI().getOperatorAPI().loadFilterResponsibilities(con, ma);

			// Ist einer der Teilprojekt-Zustaendigkeiten des Mitarbeiters im Projekt?
			boolean zugehoerig = false;
			// An operator is kept when any of its subproject responsibilities has an id in tpros.
			// For example, responsibilities 3 and 9 with tpros [7, 9] keep it.
			List<Subproject> zustaendigkeiten = ma.getResponsibilities();
			for (Subproject tp : zustaendigkeiten) {
				if (tpros.contains(tp.getId()))
					zugehoerig = true;
			}
			// Nein? Dann next.
			if (!zugehoerig)
				continue;

			operatorList.add(ma);
		}	
		if (db.equals("DB1")){
			operatorsAllDB1.addAll(operatorList);
		} else {
			operatorsAllDB2.addAll(operatorList);
		}

		// Every profile this search returns is kept, each with its responsibilities loaded;
		// nothing filters them by project.
		List<Profile> profileList = API.getServerAPI().getProfileAPI().findProfile(con,"*",""); //Profil holen
		for(Profile profil : profileList){
			API.getServerAPI().getProfileAPI().loadFilterResponsibilities(con, profil);
			API.getServerAPI().getProfileAPI().loadResponsibilities(con, profil);
			API.getServerAPI().getProfileAPI().loadResponsibilitiesPercent(con, profil);
		}
		if (db.equals("DB1")){
			profileAllDB1.addAll(profileList);
		} else {
			profileAllDB2.addAll(profileList);
		}
		
		//========== LOADHTMLTEMPLATES
		List<HTMLTemplate> templates = new Vector<HTMLTemplate>();
		// Loads one template per subproject id in tpros order, so the list length equals the
		// number of subprojects.
		for (Integer tpId : tpros)
			templates.add(API.getServerAPI().getHTMLTemplateAPI().loadFromSubproject(con, tpId));
		if (db.equals("DB1")){
			templateAllDB1.addAll(templates);
			// The project, with its subprojects and customers set above, becomes this side's
			// project only after every earlier step has succeeded.
			projektDB1 = projekt;
		} else {
			templateAllDB2.addAll(templates);
			projektDB2 = projekt;
		}
	}
	
	/**
	 * Runs eleven checks in a fixed order and logs one message per check. A failed check does not
	 * stop the later ones, but a reflection exception ends the method.
	 */
	private void vergleiche() throws IllegalArgumentException, IllegalAccessException{
		boolean result = false;
		
		// Project
	    if (ex.compareTwoObject(ex.projektDB1, ex.projektDB2)){
	    	Log.message("Project "+ex.projektDB1.getName()+" wurde richtig importiert");
	    } else Log.message("Project "+ex.projektDB1.getName()+" wurde falsch importiert");

	    //Buzzword
	    if (ex.compareTwoObject(ex.buzzwordsAllDB1, ex.buzzwordsAllDB2)){
    		Log.message("Buzzwords von "+ex.projektDB1.getName()+" wurden richtig importiert");
	    } else Log.message("Buzzwords von "+ex.projektDB1.getName()+" wurden falsch importiert");

	    //Operator
	    if (ex.compareTwoObject(ex.operatorsAllDB1, ex.operatorsAllDB2)){
    		Log.message("Mitarbeiter von "+ex.projektDB1.getName()+" wurden richtig importiert");
	    } else Log.message("Mitarbeiter von "+projektDB1.getName()+" wurden falsch importiert");

	    //Textbausteine
		if (ex.textbausteineAllDB1 == null ^ ex.textbausteineAllDB2 == null){
			Log.message("Textbausteine von "+ex.projektDB1.getName()+" wurden falsch importiert");
		} else if (ex.textbausteineAllDB1.size() != ex.textbausteineAllDB2.size()){
			Log.message("Textbausteine von "+ex.projektDB1.getName()+"  wurden falsch importiert");
		} else if (ex.textbausteineAllDB1.size() == 0 && ex.textbausteineAllDB2.size() == 0){
			Log.message("Textbausteine von "+ex.projektDB1.getName()+"  wurden richtig importiert");
		} else { //ungleich Null
		    // With equal, non-zero sizes, success needs every DB1 entry to have an entry with the
		    // same short description anywhere in DB2.
		    result = true;
		    // For example, DB1 short descriptions [A, B] against DB2 [A, A] fail because B is
		    // missing. DB1 [A, A] against DB2 [A, B] pass, since matches need not be distinct.
		    // Order does not matter here, and a null short description in DB1 throws
		    // NullPointerException.
		    for (ITextObject b1 : ex.textbausteineAllDB1) {
			    boolean gefunden = false;
			    for (ITextObject b2 : ex.textbausteineAllDB2) {
					if (b1.getShortDescription().equals(b2.getShortDescription())){
						gefunden = true;
					}
			    }
			    result = result && gefunden;
		    }
		    if (result){
		    	Log.message("Textbausteine von "+ex.projektDB1.getName()+" wurden richtig importiert");
			} else Log.message("Textbausteine von "+ex.projektDB1.getName()+" wurden falsch importiert");
		}
		
		//Profile
		if (ex.compareTwoObject(ex.profileAllDB1, ex.profileAllDB2)){
    		Log.message("Profile von "+ex.projektDB1.getName()+" wurden richtig importiert");
		} else Log.message("Profile von "+projektDB1.getName()+" wurden falsch importiert");
		
		//adressbuch
		if (ex.compareTwoObject(ex.adressbuchDB1, ex.adressbuchDB2)){
    		Log.message("Adressbuch von "+ex.projektDB1.getName()+" wurde richtig importiert");
		} else Log.message("Adressbuch von "+projektDB1.getName()+" wurde falsch importiert");
		
		//faqQuestions
		if (ex.compareTwoObject(ex.faqQuestionsAllDB1, ex.faqQuestionsAllDB2)){
    		Log.message("FAQ Fragen von "+ex.projektDB1.getName()+" wurden richtig importiert");
		} else Log.message("FAQ Fragen von "+projektDB1.getName()+" wurden falsch importiert");

		//faqAnswers
		if (ex.compareTwoObject(ex.faqAnswersAllDB1, ex.faqAnswersAllDB2)){
    		Log.message("FAQ Antworten von "+ex.projektDB1.getName()+" wurden richtig importiert");
		} else Log.message("FAQ Antworten von "+projektDB1.getName()+" wurden falsch importiert");
		
		//templates
		if (ex.compareTwoObject(ex.templateAllDB1, ex.templateAllDB2)){
    		Log.message("Templates von "+ex.projektDB1.getName()+" wurden richtig importiert");
		} else Log.message("Templates von "+projektDB1.getName()+" wurden falsch importiert");
		
		//quittanceQuestions
		if (ex.compareTwoObject(ex.quittanceQuestionsAlDB1, ex.quittanceQuestionsAlDB2)){
    		Log.message("quittanceQuestions von "+ex.projektDB1.getName()+" wurden richtig importiert");
		} else Log.message("quittanceQuestions von "+projektDB1.getName()+" wurden falsch importiert");
				
		//rulesAll
		if (ex.compareTwoObject(ex.rulesAllDB1, ex.rulesAllDB2)){
    		Log.message("Rules von "+ex.projektDB1.getName()+" wurden richtig importiert");
		} else Log.message("Rules von "+projektDB1.getName()+" wurden falsch importiert");
				
	}
	
	/**
	 * Connection settings come from the system properties exporttest.host, .port, .db, .user and
	 * .password, each with a default, and the type is fixed to "mysql". The steps must run in this
	 * order: connect, load DB1 from the pool connection, load DB2, compare, close.
	 */
	public static void main(String[] args) throws java.sql.SQLException, Exception {

		ex.start("mysql", System.getProperty("exporttest.host", "db-host.example"), System.getProperty("exporttest.port", "3306"), System.getProperty("exporttest.db", "test"), System.getProperty("exporttest.user", "root"), System.getProperty("exporttest.password", "<password>"));
		// Both sides load a project named "Test".
		ex.holeAusDatenbank("Test",con1,"DB1");
		ex.holeAusDatenbank("Test",con2,"DB2");
		ex.vergleiche();
		ex.Death();
	}

	/**
	 * Compares the fields declared by o1's own class. Inherited fields are not inspected. o2 must
	 * be an instance of that class, or field.get throws IllegalArgumentException. Two lists are
	 * compared element by element, in order; a null is equal only to null.
	 */
	@SuppressWarnings("unchecked")
	private <T> boolean compareTwoObject(T o1, T o2)throws IllegalArgumentException, IllegalAccessException{

		// Two nulls count as equal, and a single null makes the pair differ.
		if (o1 == null || o2 == null) {
			return o1 == o2;
		}
		// When o1 is a List, o2 is cast to List as well, so a non-list o2 throws
		// ClassCastException. Lists of different length differ. Otherwise entries are compared in
		// order, so [a, b] against [b, a] fails unless a and b compare equal.
		if (o1 instanceof List) {
			List list1 = (List) o1;
			List list2 = (List) o2;
			if (list1.size() != list2.size()) {
				return false;
			}
			for (int i = 0; i < list1.size(); i++) {
				if (!compareTwoObject(list1.get(i), list2.get(i))) return false;
			}
			return true;
		}

		// Get the Class object 
		Class<? extends Object> clazz1 = o1.getClass(); 

		// Get array of Field objects 
		Field[] fields = clazz1.getDeclaredFields(); 

		for(Field field : fields) { 
			
			// A field is skipped when its name contains "id", "Id", "ID", "quittanceMail" or
			// "incomingSubproject" anywhere. Fields named hidden or subprojectIds are therefore
			// skipped too.
			if (field.getName().indexOf("id") != -1 || field.getName().indexOf("Id") != -1 || field.getName().indexOf("ID") != -1 || field.getName().indexOf("quittanceMail") != -1 || field.getName().indexOf("incomingSubproject") != -1){
				continue;}

			// The field's declared type picks the comparison. Fields of any other type than int,
			// String, Long, Boolean or List are not compared and never cause a mismatch. A
			// primitive boolean field does not match Boolean.class either.
			Class<?> declaringClass = field.getType(); 

			int int1;
			int int2;
			String string1;
			String string2;
			Long long1;
			Long long2;
			boolean boolean1;
			boolean boolean2;
			List list1;
			List list2;
			Object listObject1;
			Object listObject2;
			
			// Lets field.get read private fields.
			field.setAccessible(true);

			if(declaringClass.equals(int.class)) { 
				// The int values arrive boxed and are unboxed for the comparison.
				int1 = (Integer)field.get(o1); 
				int2 = (Integer)field.get(o2); 

				if(int1 != int2) { 
					return false; 
				}		
			}

			if(declaringClass.equals(java.lang.String.class)) { 
				string1 = (String)field.get(o1); 
				string2 = (String)field.get(o2); 

				// A null String in o1 matches anything in o2, while a non-null one must be equal.
				// For example, null against "x" passes, but "x" against null fails.
				if(string1 != null && !string1.equals(string2)) { 
					return false; 
				} 
			} 

			if(declaringClass.equals(java.lang.Long.class)) { 
				long1 = (Long)field.get(o1); 
				long2 = (Long)field.get(o2); 

				// A null Long in o1 throws NullPointerException, while a null in o2 simply fails
				// against a non-null o1.
				if(!long1.equals(long2)) { 
					return false; 
				} 
			}

			if(declaringClass.equals(java.lang.Boolean.class)) { 
				// Both values are unboxed, so a null Boolean on either side throws
				// NullPointerException.
				boolean1 = (Boolean)field.get(o1); 
				boolean2 = (Boolean)field.get(o2); 

				if(boolean1 != boolean2) { 
					return false; 
				} 
			}

			// Only fields declared exactly as java.util.List match; a field declared as Vector or
			// ArrayList is skipped.
			if(declaringClass.equals(java.util.List.class)) { 
				list1 = (List)field.get(o1); 
				list2 = (List)field.get(o2); 

				// Two null lists pass and one null list fails. Otherwise the sizes are compared,
				// then the entries by position, recursing into compareTwoObject.
				if(list1 != null || list2 != null){
					if(list1 == null ^ list2 == null) { 
						return false; 
					} else if(list1.size() != list2.size()){
						return false;
					} else {
						for (int i=0;i<list1.size();i++){
							listObject1 = list1.get(i);
							listObject2 = list2.get(i);
							boolean compareTwoObject = compareTwoObject(listObject1, listObject2);
							if (!compareTwoObject) return false;
						}
					}
				}		
			}
		}
		// Reached when no compared field differed, which includes a class with no declared fields.
		return true;
	}
}
