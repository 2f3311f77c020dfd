/*
 * Connects the server's question, case and customer storage to remote text-analysis services: it
 * turns incoming text and document containers into stored questions, runs categorization,
 * extraction or process execution for filters, and keeps the project and subproject assignments to
 * analysis masters in the database. Incoming content goes through storeMail, store or
 * storeForException. These resolve project and subproject by id or name, attach keywords and form
 * types, create or enrich the customer, route the question through the filter engine, optionally
 * forward it externally and send a notification. Filter evaluation enters through
 * executeContexLogic, which sets the tenant and picks one of four modes. Engine handles are cached
 * in static maps keyed by unit name, and static lock objects serialize keyword creation and report
 * writing within one JVM.
 */
package de.zalronix.mediatrix.server.connect;

import com.sun.mail.handlers.message_rfc822;
import com.sun.mail.handlers.multipart_mixed;
import com.sun.mail.handlers.text_html;
import com.sun.mail.handlers.text_plain;
import com.sun.mail.handlers.text_xml;

import de.zalronix.base.ErpsCfg;
import de.zalronix.base.Global;
import de.zalronix.base.MXProperties;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.UnitInfo;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.contex.data.extag.ExtagTreeDescriptor;
import de.zalronix.contex.data.icat.Category;
import de.zalronix.contex.data.idig.DocumentMatch;
import de.zalronix.contex.data.mcat.MCatTreeDescriptor;
import de.zalronix.contex.dba.TransactionException;
import de.zalronix.contex.dbo.adminstration.Contex_master;
import de.zalronix.contex.dbo.adminstration.Contex_subcat;
import de.zalronix.contex.dbo.designer.Designer_processdata;
import de.zalronix.contex.dbo.designer.STATUS;
import de.zalronix.contex.dbo.idig.IDig_document;
import de.zalronix.contex.dbo.idig.IDig_namespaces;
import de.zalronix.contex.execution.ExecutionContextHolder;
import de.zalronix.contex.impl.designer.exflow.maps.ObjectParameter;
import de.zalronix.contex.impl.document.CDocumentContainer;
import de.zalronix.contex.impl.document.CDocumentFactory;
import de.zalronix.contex.impl.document.text.string.StringDocument;
import de.zalronix.contex.impl.idig.interfaces.IDigCDocument;
import de.zalronix.contex.impl.mcat.MCatFlowObject;
import de.zalronix.contex.interfaces.designer.IRemoteDesigner;
import de.zalronix.contex.interfaces.designer.ProcessResult;
import de.zalronix.contex.interfaces.document.CDocument;
import de.zalronix.contex.interfaces.document.service.DocumentPoolService;
import de.zalronix.contex.interfaces.extag.EngineInterface;
import de.zalronix.contex.interfaces.extag.TagMatch;
import de.zalronix.contex.interfaces.icat.ServerTextCategorizer;
import de.zalronix.contex.interfaces.idig.IDigIndexService;
import de.zalronix.contex.interfaces.idig.IDigQueryService;
import de.zalronix.contex.interfaces.management.IManagedServer;
import de.zalronix.contex.interfaces.match.IFuzzyMatcherEngine;
import de.zalronix.contex.interfaces.mcat.IMCategorizer;
import de.zalronix.contex.security.util.ContexSecurityTool;
import de.zalronix.contex.service.ContexServiceLocator;
import de.zalronix.contex.service.fuzzy.FuzzyMatcherClient;
import de.zalronix.contex.service.managed.ManagedServerClient;
import de.zalronix.license.client.LicenseHolder;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.MediatrixServerAPI;
import de.zalronix.mediatrix.api.factories.MetaInformationFactory;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerContexDemon;
import de.zalronix.mediatrix.api.interfaces.extensions.IMediatrixExtension;
import de.zalronix.mediatrix.api.server.ISContex;
import de.zalronix.mediatrix.api.server.ISProject;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.CategorizeSubcat;
import de.zalronix.mediatrix.data.ContexMaster;
import de.zalronix.mediatrix.data.ContexSearchRequest;
import de.zalronix.mediatrix.data.ContexSearchResult;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.CustomerDataMapping;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.ErpsData;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.FilterContexMode;
import de.zalronix.mediatrix.data.FilterResult;
import de.zalronix.mediatrix.data.Keyword;
import de.zalronix.mediatrix.data.KeywordCategory;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.metainformation.MetaInformationDesignerException;
import de.zalronix.mediatrix.data.metainformation.MetaInformationInt;
import de.zalronix.mediatrix.data.rule.Rule;
import de.zalronix.mediatrix.modules.businessrules.ExtensionDirectory;
import de.zalronix.mediatrix.modules.businessrules.tools.RuleHelper;
import de.zalronix.mediatrix.modules.businessrules.tools.ServerRuleInvoker;
import de.zalronix.mediatrix.modules.documentfactory.DocumentFactoryClient;
import de.zalronix.mediatrix.modules.events.AQMessage;
import de.zalronix.mediatrix.modules.language.LanguageDetector;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.daemon.receive.ReceiveUtil;
import de.zalronix.mediatrix.server.filter.FilterEngine;
import de.zalronix.mediatrix.server.util.ServerObjectsControlRules;
import de.zalronix.mediatrix.util.CustomerDataMappingHandler;
import de.zalronix.mediatrix.util.Utils;
import de.zalronix.rmicluster.IDigIndexServerClient;
import de.zalronix.scheduler.processorder.api.ProcessOrder;
import de.zalronix.scheduler.processorder.api.ProcessOrderService;
import de.zalronix.scheduler.processorder.api.ProcessOrderType;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.activation.DataContentHandler;
import javax.activation.DataContentHandlerFactory;
import javax.activation.DataHandler;

import org.apache.log4j.Logger;
import org.codehaus.plexus.util.StringUtils;

/**
 * Die Klasse ServerContex soll die Schnittstelle zu
 * den Java-Softwarekomponenten des Mediatrix-Servers
 * (inkl. der Mediatrix-Engines) vollstaendig kapseln.
 */

public class ServerContex implements ISContex {

    private static final String DEFAULT_SENDER_ADDRESS = "";

	protected static Logger log = Logger.getLogger(ServerContex.class);

	/**
	 * Values for the ref argument of the store methods. EXTERNAL_ID makes the customer id be
	 * looked up and saved as an external id. DEFAULT, or any other value, treats it as a customer
	 * key within the project, which is saved as the e-mail when a new customer is created.
	 */
	public static final int DEFAULT = 0;
	public static final int EXTERNAL_ID = 1;

	public static boolean debug = false;

	protected static Map<String, IDigQueryService> idigQueryMap = new HashMap<String, IDigQueryService>();
	protected static Map<String, IDigQueryService> idigMasterMap = new HashMap<String, IDigQueryService>();
	/**
	 * Engine handle caches keyed by the unit name from getCXUnitName. A cached handle is reused
	 * for every project of that unit, because the project name only sets the tenant when the
	 * handle is first created.
	 */
	protected static Map<String, ServerTextCategorizer> icatMap = new HashMap<String, ServerTextCategorizer>();
	protected static Map<String, IMCategorizer> mcatMap = Collections.synchronizedMap(new HashMap<String, IMCategorizer>());
	protected static Map<String, EngineInterface> extagMap = Collections.synchronizedMap(new HashMap<String, EngineInterface>());
	protected static Map<String, IRemoteDesigner> designerMap = Collections.synchronizedMap(new HashMap<String, IRemoteDesigner>());
	protected static Map<String, IFuzzyMatcherEngine> fuzzyMatcherMap = Collections.synchronizedMap(new HashMap<String, IFuzzyMatcherEngine>());


	/**
	 * JVM-wide lock shared by storeMail and storeDefault around keyword storage, incoming-report
	 * rows and completion records, so these writes from concurrent threads do not interleave.
	 */
	private static Object synchr = new Object();

	/**
	 * MIME type given to every image attachment that storeMail builds, whatever the file names
	 * are.
	 */
	private static String contenttype = "image/jpg";

	/**
	 * Three distinct String objects used only as monitors, one each for keyword creation,
	 * form-type keyword creation and form-type category creation. Each find-or-create sequence in
	 * setFormtypes and storeMail therefore runs one thread at a time within this JVM.
	 */
	private static String mySynchronizerDefault = new String("SyncheSchlagworte");
	private static String mySynchronizerFormtype = new String("SyncheFormtypes");
	private static String mySynchronizerCategory = new String("SyncheKotegorie");

	private static Object dataHandlerLock = new Object();

	/**
	 * Guarded by dataHandlerLock. It is set after the first constructor attempt whether or not the
	 * factory install succeeded, so later instances never retry it.
	 */
	private static boolean dataHandlerInitilized = false;


	/**
	 * Set by init and reset to false when the sequencer connection fails, so the next init call
	 * repeats the whole setup.
	 */
	private static boolean initialized = false;

	/**
	 * Registers the process-wide content handler factory of the activation framework, at most once
	 * per JVM. The framework accepts only one factory and throws an Error on a second call. That
	 * Error is caught and logged as harmless, and the flag is set in both cases.
	 */
	public ServerContex() {
		synchronized (dataHandlerLock) {
			if (!dataHandlerInitilized) {
				try {
					DataHandler.setDataContentHandlerFactory(new DataContentHandlerFactory() {

						public DataContentHandler createDataContentHandler(String mimeType) {
							// Maps the handled MIME types to their handler classes, ignoring case.
							// Every other type gets null.
							if(mimeType.equalsIgnoreCase("text/plain")) return new text_plain();
							else if(mimeType.equalsIgnoreCase("text/html")) return new text_html();
							else if(mimeType.equalsIgnoreCase("multipart/mixed")) return new multipart_mixed();
							else if(mimeType.equalsIgnoreCase("message/rfc822")) return new message_rfc822();
							else if(mimeType.equalsIgnoreCase("multipart/mixed")) return new multipart_mixed();
							else if(mimeType.equalsIgnoreCase("text/xml")) return new text_xml();
							return null;
						}
					});
				} catch (Error e) {
					Log.message("ServerContex catched Error: " + e.getMessage());
					Log.message("If the message was `DataContentHandlerFactory already defined\' You can ignore it.");
				}
				dataHandlerInitilized = true;
			}
		}
	}

	/**
	 * Builds one ContexMaster per master returned for the project, each with its id-to-name
	 * namespaces loaded. Any Throwable is caught and its stack trace written to the debug log,
	 * then the list built so far is returned. A failure part way through therefore yields a
	 * shorter list rather than an exception.
	 */
	public List<ContexMaster> loadContexMaster(Connection con, String projectName) throws SQLException {
		List<ContexMaster> res = new ArrayList<ContexMaster>();
		try {
			Log.message("$$> Read masters from Contex");
			List<Contex_master> masters = getMasterList(projectName);
			Iterator<Contex_master> i = masters.iterator();
			while (i.hasNext()) {
				Contex_master ccm = i.next();
				ContexMaster master = new ContexMaster();
				master.setId(ccm.getId());
				master.setName(ccm.getName());

				initNamespaces(master);

				res.add(master);
				Log.debug("CM(iDig): " + master.getName());
			}
			return res;
		} catch (Throwable t) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			Log.debug(sw.toString());
			pw.flush();
			return res;
		}
	}

	/**
	 * Configures the global tenant and database settings once per JVM, then opens the sequencer
	 * connection. The flag is set before initCon and cleared again on SQLException, so a failed
	 * attempt is repeated on the next call. Log properties and the logger are loaded on every
	 * first-time attempt, even when the sequencer fails. Server debug mode comes from the system
	 * property serverdebug, which defaults to "0".
	 */
	public void init(String dbappendix, String dbhost, String dbport, String dbname, String dbuser, String dbpassword) {
		if (!initialized) {
			String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
			Global.setUpMandant(unitName, new ErpsCfg());
			Global.disableERPSConfig();
			Global.setDbMaxMB("5");
			Global.setDbHost(dbhost);
			Global.setDbName(dbname);
			Global.setDbUser(dbuser);
			Global.setDbPort(dbport);
			Global.setPassword(dbpassword);
			Global.setDbAppendix(dbappendix);
			Global.enableServerDebug(System.getProperty("serverdebug", "0"));
			MXProperties.resetAppendix(dbappendix);
			initialized = true;
			try {
				ServerSequencer.initCon();
			} catch (SQLException e) {
				initialized = false;
				Log.exception(e);
			}
			Utils.loadLogProperties();
			Log.init("servercontex");
		}
	}

	/**
	 * Stores plain text as a question in several steps. It resolves project and subproject,
	 * matches or creates keywords, and finds or creates the customer with a default case. It then
	 * stores image attachments, creates a new case for the question, runs the filter engine,
	 * optionally forwards externally and writes report rows. The unit info registered for this
	 * thread is removed in finally whether storing succeeds or throws. Returns true, or propagates
	 * the exception.
	 */
	public boolean storeMail(Connection con, String unitName, String proname, String subproname, String bodytext, String customerId, int ref, String title, Hashtable keywords, List<String> imagenames, List<byte[]> imagebytes, int type, TagMatch tagmatch) throws SQLException, IOException, Exception {
		// Called only for its effect on the execution context; the returned tenant is not used.
		ExecutionContextHolder.get().getTenant();
		UnitDirectory unitDir = UnitDirectory.getInstance();
		try {
			Customer kunde = null;
			ISProject sp = API.getServerAPI().getProjectAPI();
			Log.debug("WF> Projekt: " + proname + "WF> Teilprojekt: " + subproname);
			Project pro = getProject(con, proname);
			if (pro == null) {
                            throw new Exception("Pro  isn't initialized.");
			}
                        Log.debug("WF> Projekt geladen: " + pro.getName());
			Subproject tpro = getSubproject(con, proname, subproname, pro);
			Log.debug("WF> Teilprojekt geladen: " + (tpro == null ? " NULL" : tpro.getName()));
			if (tpro == null) {
				throw new Exception("Subpro isn't initialized.");
			}
			List<Keyword> schlagworteListe = new ArrayList<Keyword>();

			// A project keyword matches a value when its string form, cut after the first '/',
			// equals the value ignoring case and surrounding spaces. For example, "Topic/Billing"
			// matches " billing ". The project is reloaded for every key, so keywords created in
			// earlier iterations are found.
			if (keywords != null && !keywords.isEmpty()) {
				Enumeration names = keywords.keys();
				while (names.hasMoreElements()) {
					String name = (String) names.nextElement();
					boolean isAdd = false;
					pro = sp.load(con, proname);
					for (Keyword schlagwort : pro.getKeywords()) {
						String sn = schlagwort.toString();
						sn = sn.substring(sn.indexOf('/') + 1, sn.length());
						if (sn.trim().equalsIgnoreCase(((String) keywords.get(name)).trim())) {
							schlagworteListe.add(schlagwort);
							isAdd = true;
							break;
						}
					}
					if (!isAdd) {
						// Find-or-create under a lock. The project is reloaded inside the lock and
						// searched for the exact "[ROOT]"+value name, so two threads asking for
						// the same new keyword end up with one stored keyword. When the connection
						// is not in auto-commit mode, the commit makes the new keyword visible to
						// other connections before the lock is released.
						synchronized (mySynchronizerDefault) {
							Keyword newSchlagwort = new Keyword();
							pro.getKeywordCategory();
							newSchlagwort.setName("[ROOT]" + ((String) keywords.get(name)).trim());
							newSchlagwort.setAutom(true);
							newSchlagwort.setProjectId(pro.getId());
							pro = sp.load(con, proname);
							boolean found = false;
							for (Keyword keyword : pro.getKeywords()) {
								if (keyword.getName().equals(newSchlagwort.getName())) {
									newSchlagwort = keyword;
									found = true;
									break;
								}
							}
							if (!found) {
								API.getServerAPI().getKeywordAPI().storeKeyword(con, newSchlagwort);
								if (!con.getAutoCommit())
									con.commit();
								pro = sp.load(con, proname);
							}
							schlagworteListe.add(newSchlagwort);
						}
					}
				}
			}

			// With EXTERNAL_ID, the customer id is looked up as an external id. Any other value
			// treats it as a customer key within the project.
			if (ref == EXTERNAL_ID) {
				Log.debug("WF> Externe ID zum Laden: " + customerId);
				kunde = API.getServerAPI().getCustomerAPI().loadExtID(con, customerId);
			} else {
				Log.debug("WF> getKunde(): " + customerId);
				kunde = API.getServerAPI().getCustomerAPI().getCustomer(con, customerId, pro.getId());
			}
			// A missing customer is created with the id in the external-id or e-mail field,
			// depending on ref. It is stored to obtain an id and gets a service-center default
			// case before the question refers to it.
			if (kunde == null) {
				Log.debug("Kunde ist noch NULL");
				kunde = new Customer();

				if (ref == EXTERNAL_ID) {
					Log.debug("Setze externe ID");
					kunde.setExternalId(customerId);
				} else {
					kunde.setEmail(customerId);
				}
				API.getServerAPI().getCustomerAPI().store(con, kunde, true);
				Case standardVorgang = new Case();
				standardVorgang.createServiceCenter(kunde.getId());
				API.getServerAPI().getCaseAPI().store(con, standardVorgang);
				kunde.setDefaultCaseId(standardVorgang.getId());
			}
			kunde.setProjectId(pro.getId());
			API.getServerAPI().getCustomerAPI().store(con, kunde, true);
			// The question is stored once here, before the attachments, so getEmailId has the
			// stored question's value when each attachment reads it.
			Question fr = new Question();
			fr.setSubject(title);
			API.getServerAPI().getQuestionAPI().store(con, fr, true);
			fr.setKeywords(schlagworteListe);
			// Names and byte arrays are paired by position: the n-th name gets the n-th entry of
			// imagebytes. imagebytes must therefore hold at least as many entries as imagenames,
			// or get throws IndexOutOfBoundsException.
			if (imagenames != null && !imagenames.isEmpty()) {
				Vector attv = new Vector();
				int attcounter = 0;
				Iterator iterator = imagenames.iterator();
				while (iterator.hasNext()) {
					String name = (String) iterator.next();
					Attachment imageatt = new Attachment();
					imageatt.setFilename(name);
					imageatt.setBuffer(imagebytes.get(attcounter));
					imageatt.setEmailId(fr.getEmailId());
					imageatt.setContentType(contenttype);
					attv.add(imageatt);
					attcounter++;
				}
				fr.setAttachments(attv);
				API.getServerAPI().getEmailAPI().storeAttachments(con, fr);
			}

			if (tagmatch != null) {
				MetaInformationInt metaTagmatch = MetaInformationFactory.createMetaInformation("tagmatch");
				metaTagmatch.setContent(tagmatch);
				fr.setMetaInformation(metaTagmatch);
			}

			Case v = new Case();
			v.setTitle(title);
			v.setCustomerId(kunde.getId());
			API.getServerAPI().getCaseAPI().store(con, v);
			fr.setCaseId(v.getId());
			fr.setEmailDate(System.currentTimeMillis());
			fr.setType(type);
			fr.setSubprojectId(tpro.getId());
			fr.setBody(bodytext);
			fr.setMessageId("email@contexdesigner");

			// When the customer has no e-mail, the sender falls back to the configured default
			// sender address.
			if (kunde.getEmail() != null && kunde.getEmail().length() > 0) {
				fr.setFrom(kunde.getEmail());
			} else {
				fr.setFrom(getDefaultSenderAddress());
			}
			// Filtering may move the question to another subproject. The subproject is reloaded
			// from the question after storing, so forwarding uses the subproject the filter chose.
			Filter filter = doFilter(con, pro, tpro, fr);
			fr.setAccountName("Externe Mailinbox");
			API.getServerAPI().getQuestionAPI().store(con, fr, true);

			Subproject filterTeilprojekt = API.getServerAPI().getSubprojectAPI().load(con, fr.getSubprojectId());

			externalForwarding(con, pro, filterTeilprojekt, fr);
			// Keyword rows are written under the shared lock. The second block stores keywords
			// again, writes the incoming report and, when forwarding or filtering set the status
			// to "erledigt", writes the completion record.
			synchronized (synchr) {
				API.getServerAPI().getQuestionAPI().storeKeywords(con, fr);
			}
			fr.setAccountName("Externe Mailinbox");
			API.getServerAPI().getQuestionAPI().store(con, fr, true);
			synchronized (synchr) {
				API.getServerAPI().getQuestionAPI().storeKeywords(con, fr);
				storeReportMailIncoming(con, fr, filter);
				if (fr.getStatus().equals("erledigt")) {
					API.getServerAPI().getQuestionAPI().storeMailComplete(con, fr, "06-FILTER", true);
				}
			}

			// The injection notification is sent only after all storing steps have returned
			// without an exception.
			new AQMessage().documentInjectedByCX(pro.getId(), fr.getId());

			return true;
		} finally {
			unitDir.removeUnitInfo();
		}
	}

	/**
	 * Stores a document container as a new question in states "in Bearbeitung" and "neu" through
	 * storeDefault. The injection notification is sent when the project resolves by id or name.
	 * Returns false when storeDefault returns 0, which happens when the active server rule rejects
	 * the question or fails; the question is already stored at that point. Unit info is removed on
	 * both the normal and the exception path.
	 */
	public boolean store(Connection con, String unitName, String proname, String subproname, String title, String body, TagMatch tagMatch, String docType, String kundenID, int ref, byte[] xml, Hashtable<String, String> keywords, String brackets, String header, CDocumentContainer<CDocument> imgDokContainer) throws Exception {
		ExecutionContextHolder.get().getTenant();
		UnitDirectory unitDir = UnitDirectory.getInstance();
		int frageId;
		try {
			frageId = storeDefault(con, unitName, proname, subproname, title, body, tagMatch, docType, kundenID, ref, xml, keywords, brackets, header, imgDokContainer, "in Bearbeitung", "neu", Collections.EMPTY_LIST);
			ProjectInfo pro = getProjectInfo(con, proname);
			if (pro != null) {
				new AQMessage().documentInjectedByCX(pro.getId(), frageId);
			}
		} catch (Throwable e) {
			unitDir.removeUnitInfo();
			throw e;
		}
		boolean stored = frageId != 0;
		unitDir.removeUnitInfo();
		return stored;	
	}

	/**
	 * Stores a document whose processing failed as a question in global state "manuelle
	 * Nachbearbeitung", with the local state set to exceptionType. Process context goes into a
	 * "designerexception" meta information: cluster handler, profile, init parameter, document
	 * pool id, process id and order id. storeDefault copies its process id and pool id into extra1
	 * and extra2, which the deleteBy, hold and getEmailIdBy methods later look up.
	 */
	public int storeForException(Connection con, String unitName, String projectName, String subprojectName, String title, String body, TagMatch tagMatch, String customerId, int stateId, byte[] xml, Hashtable<String, String> keywords, String bracket, String tempHeader, CDocumentContainer<CDocument> imgCDokument, String clusterHandler, String profileId, Long orderId, String initParameter, String exceptionType) throws Exception {
		UnitDirectory unitDir = UnitDirectory.getInstance();
		try {
			MetaInformationInt metaInformation = MetaInformationFactory.createMetaInformation("designerexception");
			MetaInformationDesignerException.Infos info = (MetaInformationDesignerException.Infos) metaInformation.getContent();
			info.setClusterImplementor(clusterHandler);
			info.setProfilName(profileId);

			info.setParameter(initParameter);
			// Each id is read from the container's meta information first and from its notes as
			// fallback. A missing id leaves the field unset and is sent as an empty string in the
			// notification.
			Object docpoolIdInfo = imgCDokument.getMetainformation("docpoolid");
			if (docpoolIdInfo == null) {
				docpoolIdInfo = imgCDokument.getNote("docpoolid");
			}
			if (docpoolIdInfo != null) {
				info.setDocumentPoolId(docpoolIdInfo.toString());
			}

			Object processIdInfo = imgCDokument.getMetainformation("processid");
			if (processIdInfo == null) {
				processIdInfo = imgCDokument.getNote("processid");
			}
			if (processIdInfo != null) {
				info.setProcessId(processIdInfo.toString());
			}

			if (orderId != null) {
				info.setProcessOrderId(orderId);
			}

			int questionId = storeDefault(con, unitName, projectName, subprojectName, title, body, tagMatch, "Dokument", customerId, stateId, xml, keywords, bracket, tempHeader, imgCDokument, "manuelle Nachbearbeitung", exceptionType, Collections.singletonList(metaInformation));
			ProjectInfo pro = getProjectInfo(con, projectName);
			if (pro != null) {
				new AQMessage().documentInjectedIntoVS(pro.getId(), questionId, docpoolIdInfo != null ? docpoolIdInfo.toString() : "", orderId != null ? String.valueOf(orderId) : "");
			}
			return questionId;
		} finally {
			unitDir.removeUnitInfo();
		}
	}

	/**
	 * Core storing path shared by store and storeForException, and its order matters. Project and
	 * subproject must resolve, or IllegalArgumentException is thrown. Keywords and form types are
	 * created before the question, and the customer is stored before cases refer to it. The
	 * question is stored before its case and filter steps, and the active server rule runs last.
	 * Returns the question id, or 0 when the rule returns false or anything in the rule step
	 * throws, even though the question has been stored.
	 */
	private int storeDefault(Connection con, String unitName, String proname, String subproname, String title, String body, TagMatch tagMatch, String docType, String customerId, int ref, byte[] xml, Hashtable<String, String> keywords, String brackets, String header, CDocumentContainer<CDocument> imgDokContainer, String globalState, String localState, List<MetaInformationInt> metaInformation) throws Exception {
		try {
			// If the driver rejects this level, the error is ignored and the connection keeps its current level.
			con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			Log.debug("Transaction-Isolation: " + con.getTransactionIsolation());
		} catch (SQLException e) {
		}

		ServerObjectsControlRules.init(con);

		Customer customer = null;
		Log.debug("WF> Projekt: " + proname + "WF> Teilprojekt: " + subproname);
		Project pro = getProject(con, proname);
		if (pro == null) {
			throw new IllegalArgumentException("Project  isn't initialized. - Check the Project name/id");
		}
		Log.debug("WF> Projekt geladen: " + (pro == null ? " NULL" : pro.getName()));
		Subproject tpro = getSubproject(con, proname, subproname, pro);
		Log.debug("WF> Teilprojekt geladen: " + (tpro == null ? " NULL" : tpro.getName()));
		if (tpro == null) {
			throw new IllegalArgumentException("Subproject isn't initialized. - Check the Subproject name/id");
		}
		List<Keyword> schlagworteListe = new ArrayList<Keyword>();
		Map<String, Integer> formTypes = new TreeMap<String, Integer>();
		// Walks the container once. It collects text for language detection and records, for each
		// form type, the page where its document starts, counting from 0. With documents of 2, 3
		// and 1 pages typed A, B, A, the map ends as A=5, B=2, because a later document with the
		// same form type overwrites the earlier start page.
		int startPage = 0;
		String langDetectString = "";
		for (CDocument cdoc : imgDokContainer) {
			if (cdoc.getContentAsString() != null) {
				langDetectString += cdoc.getContentAsString() + " ";
			}
			if (cdoc.getFormtype() != null && cdoc.getFormtype().length() > 0) {
				formTypes.put(cdoc.getFormtype(), startPage);
			}
			startPage += cdoc.getPageCount();
		}
		pro = setFormtypes(con, proname, keywords, formTypes, pro, schlagworteListe);
		// An empty customer id skips the lookup, so a new customer is always created in that case.
		if (customerId.length() > 0) {
			if (ref == EXTERNAL_ID) {
				Log.debug("WF> Externe ID zum Laden: " + customerId);
				customer = API.getServerAPI().getCustomerAPI().loadExtID(con, customerId);
			} else {
				Log.debug("WF> getKunde(): " + customerId);
				customer = API.getServerAPI().getCustomerAPI().getCustomer(con, customerId, pro.getId());
			}
		}
		if (customer == null) {
			customer = new Customer();
			if (ref == EXTERNAL_ID) {
				customer.setExternalId(customerId);
			} else {
				customer.setEmail(customerId);
			}
			API.getServerAPI().getCustomerAPI().store(con, customer, true);

			Case standardVorgang = new Case();
			standardVorgang.createServiceCenter(customer.getId());
			API.getServerAPI().getCaseAPI().store(con, standardVorgang);
			customer.setDefaultCaseId(standardVorgang.getId());
		}
		List<TagMatch> tags = imgDokContainer.getTags();

		// enrichCustomer overwrites the external id with customerId and the e-mail with the
		// default sender address before applying the project's data mapping to the container tags.
		// An e-mail set above from customerId therefore survives only if the mapping sets it
		// again.
		CustomerDataMapping mapping = API.getServerAPI().getProjectAPI().loadCustomerDataMapping(con, pro.getId());
		customer = enrichCustomer(mapping, tags, customerId, customer);

		customer.setProjectId(pro.getId());
		API.getServerAPI().getCustomerAPI().store(con, customer, true);

		Question fr = new Question();

		fr.setLanguage(LanguageDetector.detectLanguage(langDetectString));
		fr.setSubject(title);
		MetaInformationInt metaTagmatch = MetaInformationFactory.createMetaInformation("DocumentContainer");
		metaTagmatch.setContent(imgDokContainer);
		fr.setMetaInformation(metaTagmatch);
		// Type 7 marks a document question. externalForwarding checks it to turn the container's
		// documents into attachments.
		fr.setType(7);
		API.getServerAPI().getQuestionAPI().store(con, fr, true);
		fr.setKeywords(schlagworteListe);
		if (xml != null) {
			metaTagmatch = MetaInformationFactory.createMetaInformation("original.xml");
			metaTagmatch.setBinaryContent(xml);
			fr.setMetaInformation(metaTagmatch);
		}

		for (MetaInformationInt metaInfo : metaInformation) {
			fr.setMetaInformation(metaInfo);
		}

		Case v = new Case();
		// The case title is taken from the first document of the container.
		v.setTitle(imgDokContainer.getDocument(0).getTitle());
		v.setCustomerId(customer.getId());
		API.getServerAPI().getCaseAPI().store(con, v);
		fr.setCaseId(v.getId());
		fr.setEmailDate(System.currentTimeMillis());
		fr.setType(7);
		fr.setTypeClass(docType);
		fr.setEnvelope(brackets);
		fr.setSubprojectId(tpro.getId());
		fr.setBody(body);
		fr.setHeaders(header);
		fr.setMessageId("document@contexdesigner");
		fr.setIncomingSubproject(tpro.getId());
		fr.setGlobalStatus(globalState);
		fr.setStatus(localState);
		fr.setSize(0);
		fr.setFrom(customer.getEmail());
		fr.setUnit(unitName);

		// The priority note is mapped in bands of 20 and clamped to 1..5. For example, 45 gives
		// (44/20)+1 = 3, 100 gives (99/20)+1 = 5, and 101 gives 6, which is clamped to 5. A note
		// of 0 gives (-1/20)+1 = 1, since integer division truncates toward zero. Without an
		// Integer note the question keeps its default priority.
		int priority = 1;
		Object note = imgDokContainer.getNote("priority");
		if (note != null && note instanceof Integer) {
			priority = ((Integer) note).intValue();
			priority = ((priority - 1) / 20) + 1;
			if (priority < 1)
				priority = 1;
			if (priority > 5)
				priority = 5;
			fr.setPriority(priority);
		}

		// Only storeForException supplies this meta information. Its process id and document pool
		// id become extra1 and extra2 for the later lookups by process or pool id.
		MetaInformationInt metaInfo = fr.getMetaInformation("designerexception");
		String processId = "";
		String documentPoolId = "";
		if (metaInfo != null) {
			MetaInformationDesignerException.Infos designerException = (MetaInformationDesignerException.Infos) metaInfo.getContent();
			processId = designerException.getProcessId();
			fr.setExtra1(processId);
			documentPoolId = designerException.getDocumentPoolId();
			fr.setExtra2(documentPoolId);
		}
		// Tag matches of the request are appended to the header text as X- header lines, so the
		// filter engine below sees them together with the given header.
		String tagToHeader = getTagMatchForHeader(tagMatch);

		if (header == null) {
			header = "";
		}
		header += tagToHeader;
		fr.setHeaders(header);
		Filter filter = doFilter(con, pro, tpro, fr);
		// The filter may overwrite the local status, so for exception documents the requested
		// exceptionType is restored afterwards.
		if (globalState.equals("manuelle Nachbearbeitung")) {
			fr.setStatus(localState);
		}

		fr.setAccountName("Externe Mailinbox");
		// Registered extensions get the question before its final store; their failures are only
		// logged.
		storeInExtension(con, fr);
		API.getServerAPI().getQuestionAPI().store(con, fr, true);

		Subproject filterTeilprojekt = API.getServerAPI().getSubprojectAPI().load(con, fr.getSubprojectId());
		externalForwarding(con, pro, filterTeilprojekt, fr);
		// Unlike storeMail, this path also counts the incoming mail in the e-mail report for the
		// subproject the filter finally chose.
		synchronized (synchr) {
			API.getServerAPI().getQuestionAPI().storeKeywords(con, fr);
			MediatrixServerAPI.getServerAPI().getEmailReport().incoming(con, fr.getSubprojectId());
			storeReportMailIncoming(con, fr, filter);
			if (fr.getStatus().equals("erledigt")) {
				API.getServerAPI().getQuestionAPI().storeMailComplete(con, fr, "06-FILTER", true);
			}
		}
		Log.message("Check");
		// hier wird in der ServerContexDemon das rule_add ausgeführt
		try {
			Log.message("Rule started store");
			Log.debug("Rule started store");
			HashMap<String, String> formTypesMap = new HashMap<String, String>();

			// The rule lookup key is the project id plus the long name of the server demon
			// interface. Without an active rule, the question is accepted as stored.
			List<Object> parameter = new ArrayList<Object>();
			parameter.add(new Integer(pro.getId()));
			parameter.add(RuleHelper.getLongName(IServerContexDemon.class));
			Log.debug("proid: " + pro.getId() + "_" + RuleHelper.getLongName(IServerContexDemon.class));

			try {
				Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, parameter);
				if (rule != null) {
					try {
						String doctype = "";
						// The rule gets a map from document title to form type, so documents with
						// equal titles keep only the last form type.
						for (CDocument cdoc : imgDokContainer) {
							formTypesMap.put(cdoc.getTitle(), cdoc.getFormtype());
						}
						boolean result = ServerRuleInvoker.ServerContexDemon_add(rule, con, fr, "", formTypesMap);

						if (result == false) {
							return 0;
						}
					} catch (Throwable ex1) {
						Log.exceptionThrowable(ex1);
						return 0;
					}
				}
			} catch (Exception ex) {
				Log.exception(ex, true);
				return 0;
			}
		} catch (Exception e) {
			Log.exception(e);
			return 0;
		}

		return fr.getId();
	}

	/**
	 * Resolves the subproject in two steps. A numeric subproname is loaded by id and returned only
	 * when it belongs to the given project; otherwise the lookup falls through to a name search. A
	 * non-numeric name leaves the id at 0 and the parse error is ignored. A failure after a
	 * positive id was parsed is logged and rethrown. A numeric proname is likewise turned into the
	 * project name before the name search within project.getId().
	 */
	private static Subproject getSubproject(Connection con, String proname, String subproname, Project project) throws Exception {
		// hier wird versucht sowohl eine Teilprojekt-Id als auch einen
		// Teilprojektnamen a suchen:
		// 1. es wird geparset, ob eine ID angegeben wurde
		// 2. es wird nach dem teilprojekt-Name gesucht

		int subprojectId = 0;
		try {
			subprojectId = Integer.parseInt(subproname);
			Subproject subproject = API.getServerAPI().getSubprojectAPI().load(con, subprojectId);
			if (subproject != null && project.getId() == subproject.getProjectId()) { return subproject; }

		} catch (Exception e) {
			if (subprojectId > 0) {
				Log.exception(e);
				throw e;
			} else {
				// uninteresting
			}
		}

		// es ist kein Teilprojekt mit Id
		// wir suchen nach dem Namen
		int projectId = 0;
		try {
			projectId = Integer.parseInt(proname);
			Project ptemp = API.getServerAPI().getProjectAPI().load(con, projectId);
			proname = ptemp.getName();
		} catch (Exception e) {
			if (projectId > 0) {
				Log.exception(e);
				throw e;
			} else {
				// uninteresting
			}
		}

		return API.getServerAPI().getSubprojectAPI().load(con, subproname, proname, true, project.getId());

	}

	/**
	 * A numeric proname is treated as a project id and anything else as a name: "42" loads project
	 * 42 and "Support" loads by name. If a positive id parsed but loading throws, the exception is
	 * rethrown rather than retried by name. For ids of 0 or less, a failed load falls back to the
	 * name.
	 */
	private static Project getProject(Connection con, String proname) throws Exception {
		// hier wird versucht sowohl eine Projekt-Id als auch einen
		// Projektnamen a suchen:
		// 1. es wird geparset, ob eine ID angegeben wurde
		// 2. es wird nach dem Projekt-Name gesucht
		int projectId = 0;
		try {
			projectId = Integer.parseInt(proname);
			return API.getServerAPI().getProjectAPI().load(con, projectId);
		} catch (Exception e) {
			if (projectId > 0) {
				Log.exception(e);
				throw e;
			} else {
				return API.getServerAPI().getProjectAPI().load(con, proname);
			}
		}
	}

	/**
	 * Same id-or-name resolution as getProject, but it returns the lighter ProjectInfo and looks
	 * names up with a direct query.
	 */
	private static ProjectInfo getProjectInfo(Connection con, String proname) throws Exception {
		// hier wird versucht sowohl eine Projekt-Id als auch einen
		// Projektnamen a suchen:
		// 1. es wird geparset, ob eine ID angegeben wurde
		// 2. es wird nach dem Projekt-Name gesucht
		int projectId = 0;
		try {
			projectId = Integer.parseInt(proname);
			return API.getServerAPI().getProjectAPI().loadinfo(con, projectId);
		} catch (Exception e) {
			if (projectId > 0) {
				Log.exception(e);
				throw e;
			} else {
				return loadProjectInfoByName(con, proname);
			}
		}
	}

	/**
	 * Loads the first project with exactly this name that is not marked deleted (geloeschtam = 0)
	 * and decodes name and e-mail with UTFCodec. Returns null when no row matches. Result set and
	 * statement are also closed in finally, so they are released when the query throws.
	 */
	private static ProjectInfo loadProjectInfoByName(Connection con, String proname) throws java.sql.SQLException {
		PreparedStatement loadProject = null;
		ResultSet rs = null;
		ProjectInfo pi = null;    
		try {
			loadProject = con.prepareStatement("SELECT id, name, gesperrtvon , gesperrtam, emailadresse FROM projekt WHERE name = ? and projekt.geloeschtam =0");
			loadProject.setString(1, proname);
			rs = loadProject.executeQuery();
			if (rs.next()) {
				pi = new ProjectInfo();
				pi.setId(rs.getInt("id"));
				pi.setName(UTFCodec.decode(rs.getString("name")));
				pi.setLockedBy(rs.getInt("gesperrtvon"));
				pi.setLockedAt(rs.getLong("gesperrtam"));
				pi.setEmailAddress(UTFCodec.decode(rs.getString("emailadresse")));
			}
			rs.close();
			loadProject.close();
			return pi;
		} catch (java.sql.SQLException ex) {
			throw ex;
		} finally {
			if (rs != null)
				rs.close();
			if (loadProject != null)
				loadProject.close();
		}
	}

	/**
	 * Runs for every customer passed in, null or not; a null argument gets a fresh Customer.
	 * External id and e-mail are overwritten first. CustomerDataMappingHandler then applies the
	 * mapping from the tags and returns the customer the caller keeps.
	 */
	private Customer enrichCustomer(CustomerDataMapping mapping, List<TagMatch> tags, String externalid, Customer customer) {
		Log.debug("Customer is NULL, creating a new one");
		if (customer == null) {
			customer = new Customer();
		}
		Log.debug("Setting external ID: " + externalid);
		customer.setExternalId(externalid);

		String sender = getDefaultSenderAddress();
		customer.setEmail(sender);

		customer = CustomerDataMappingHandler.INSTANCE.map(customer, mapping, tags);
		return customer;
	}

	/**
	 * Looks up the default sender address in this order: the system property spelled "adress",
	 * then the one spelled "address". It then tries the global property "defaultsenderaddress" and
	 * finally "defaultsenderadress", each global lookup defaulting to an empty string.
	 */
	private String getDefaultSenderAddress() {
		String senderAddress = System.getProperty("de.zalronix.defaultsenderadress"); //$NON-NLS-1$
		if (senderAddress == null) {
			senderAddress = System.getProperty("de.zalronix.defaultsenderaddress");
		}
		if (senderAddress == null) {
			senderAddress = Global.getProperty("defaultsenderaddress",""); //$NON-NLS-1$
			if (senderAddress.equals("")) {
				senderAddress = Global.getProperty("defaultsenderadress","");
			}

		}
		return senderAddress;
	}

	/**
	 * Resolves keyword values and form types to project keywords, appends them to keywordsList and
	 * returns the project as last reloaded. Keyword values follow the same match-or-create rule as
	 * in storeMail. The project is reloaded before every search, so keywords committed by other
	 * threads are found.
	 */
	public Project setFormtypes(Connection con, String proname, Hashtable keywords, Map<String, Integer> formTypes, Project pro, List<Keyword> keywordsList) throws SQLException {
		ISProject sp = API.getServerAPI().getProjectAPI();
		if (keywords != null && !keywords.isEmpty()) {
			Enumeration names = keywords.keys();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				boolean isAdd = false;
				pro = sp.load(con, proname);
				for (Keyword schlagwort : pro.getKeywords()) {
					String sn = schlagwort.toString();
					sn = sn.substring(sn.indexOf('/') + 1, sn.length());
					if (sn.trim().equalsIgnoreCase(((String) keywords.get(name)).trim())) {
						keywordsList.add(schlagwort);
						isAdd = true;
						break;
					}
				}
				if (!isAdd) {
					synchronized (mySynchronizerDefault) {
						Keyword newSchlagwort = new Keyword();
						pro.getKeywordCategory();
						newSchlagwort.setName("[ROOT]" + ((String) keywords.get(name)).trim());
						newSchlagwort.setAutom(true);
						newSchlagwort.setProjectId(pro.getId());
						pro = sp.load(con, proname);
						boolean found = false;
						for (Keyword keyword : pro.getKeywords()) {
							if (keyword.getName().equals(newSchlagwort.getName())) {
								newSchlagwort = keyword;
								found = true;
								break;
							}
						}
						if (!found) {
							API.getServerAPI().getKeywordAPI().storeKeyword(con, newSchlagwort);
							if (!con.getAutoCommit())
								con.commit();
							pro = sp.load(con, proname);
						}
						keywordsList.add(newSchlagwort);
					}
				}
			}
		}

		// Form types need a keyword category named "FormType", which is created once under its
		// lock if missing. Each form type then maps to the keyword whose string form is
		// "FormType/"+name, compared ignoring case, or to a new "[ROOT, FormType]"+name keyword
		// under that category. When creating, a keyword with the same parent and name found after
		// reloading is reused, so concurrent callers do not store duplicates.
		if (formTypes != null && !formTypes.isEmpty()) {
			boolean isKategorie = false;
			int schlagwortkategorieid = 0;
			synchronized (mySynchronizerCategory) {
				pro = sp.load(con, proname);
				Iterator kategorieIterator = pro.getKeywordCategory().iterator();
				while (kategorieIterator.hasNext()) {
					Object schlagwortkotegorie = kategorieIterator.next();
					if (schlagwortkotegorie instanceof KeywordCategory && ((KeywordCategory) schlagwortkotegorie).getName().equals("FormType")) {
						schlagwortkategorieid = ((KeywordCategory) schlagwortkotegorie).getId();
						isKategorie = true;
						break;
					}
				}
				if (!isKategorie) {
					KeywordCategory schlagwortkotegorie = new KeywordCategory();
					schlagwortkotegorie.setProjectId(pro.getId());
					schlagwortkotegorie.setName("FormType");
					API.getServerAPI().getKeywordAPI().storeKeywordCategory(con, schlagwortkotegorie);
					if (!con.getAutoCommit())
						con.commit();
					schlagwortkategorieid = schlagwortkotegorie.getId();
				}
			}
			for (String name : formTypes.keySet()) {
				boolean isAdd = false;
				pro = sp.load(con, proname);
				for (Keyword schlagwort : pro.getKeywords()) {
					String sn = schlagwort.toString();
					if (sn.trim().equalsIgnoreCase("FormType/" + name)) {
						// The start page becomes the keyword parameter only when it is above 0,
						// and zCount is the start page plus 1. A form type starting at page 3
						// (counting from 0) therefore gets parameter "3" and zCount 4, while one
						// starting at page 0 gets no parameter and zCount 1.
						if (formTypes.get(name) > 0) {
							schlagwort.setParameter(Integer.toString(formTypes.get(name)));
						}
						schlagwort.setZCount(formTypes.get(name) + 1);
						keywordsList.add(schlagwort);
						isAdd = true;
						break;
					}
				}
				if (!isAdd) {
					synchronized (mySynchronizerFormtype) {
						Keyword newSchlagwort = new Keyword();
						newSchlagwort.setName("[ROOT, FormType]" + name.trim());
						newSchlagwort.setAutom(true);
						newSchlagwort.setProjectId(pro.getId());
						newSchlagwort.setParentId(schlagwortkategorieid);
						pro = sp.load(con, proname);
						boolean found = false;
						for (Keyword object : pro.getKeywords()) {
							if (object.getParentId() == newSchlagwort.getParentId() && object.getName().equals(newSchlagwort.getName())) {
								newSchlagwort = object;
								found = true;
								break;
							}
						}
						if (!found) {
							API.getServerAPI().getKeywordAPI().storeKeyword(con, newSchlagwort);
							if (!con.getAutoCommit())
								con.commit();
							pro = sp.load(con, proname);
						}
						if (formTypes.get(name) > 0) {
							newSchlagwort.setParameter("" + formTypes.get(name));
						}
						newSchlagwort.setZCount(formTypes.get(name) + 1);
						keywordsList.add(newSchlagwort);
					}
				}
			}
		}
		return pro;
	}

	/**
	 * Passes the data to every extension registered for the current unit, calling store with the
	 * fixed arguments 1 and 2. Any Throwable from looking up the extensions is also logged, so
	 * callers never fail here.
	 */
	static void storeInExtension(Connection con, ErpsData data) {
		try {
			String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
			Set<IMediatrixExtension> extensions = ExtensionDirectory.INSTANCE.getAndRegisterExtensionRulesByUnit(unitName, false);
			for (IMediatrixExtension iMediatrixExtension : extensions) {
				try {
					// A failing extension is logged and skipped, so the others still run and the
					// question (or category) is stored regardless.
					iMediatrixExtension.store(con, data, 1, 2);
				} catch (Exception e) {
					Log.exception(e);
				}
			}
		} catch (Throwable t) {
			Log.exceptionThrowable(t);
		}
	}

	/**
	 * Renders one "X-FormType:name=startpage" line per entry. For example, {Invoice=0, Order=4}
	 * gives "X-FormType:Invoice=0\nX-FormType:Order=4\n". A null or empty map gives an empty
	 * string.
	 */
	public String getFormTypeKeywordForHeader(Map<String, Integer> formTypes) {
		String tagToHeader = "";
		if (formTypes != null && !formTypes.isEmpty()) {
			Set<String> names = formTypes.keySet();
			for (String name : names) {
				tagToHeader += "X-FormType:" + name + "=" + formTypes.get(name) + "\n";
			}
		}
		return tagToHeader;
	}

	/**
	 * Renders the children of a tag match as header lines and recurses into grouping children. A
	 * metatag gives "X-type:caption=value", using the identifier when the caption is empty. A
	 * metatag of type "formtype" also gets an extra "X-Tagmatch:formtype=value" line first. Other
	 * non-grouping tags give "X-Tagmatch:identifier=value". Duplicates by equals are skipped only
	 * among siblings of one level.
	 */
	public String getTagMatchForHeader(TagMatch tagmatch) {
		StringBuffer tagToHeader = new StringBuffer();
		if (tagmatch != null) {
			Iterator<TagMatch> it = tagmatch.children();
			List<TagMatch> list = new ArrayList<TagMatch>();
			while (it.hasNext()) {
				TagMatch tm = it.next();
				if (!list.contains(tm)) {
					list.add(tm);
					String caption = tm.getCaption() != null && tm.getCaption().length() > 0 ? tm.getCaption() : tm.getIdentifier();
					if (tm.isMetatag() && tm.getType().equals("formtype")) {
						tagToHeader.append("X-Tagmatch:").append(tm.getType()).append("=").append(tm.getTagValue()).append('\n');
					}
					if (tm.isMetatag()) {
						tagToHeader.append("X-").append(tm.getType()).append(':').append(caption).append('=').append(tm.getTagValue()).append('\n');
					} else if (!tm.isGrouping()) {
						tagToHeader.append("X-Tagmatch:").append(tm.getIdentifier()).append("=").append(tm.getTagValue()).append("\n");
					} else {
						tagToHeader.append(getTagMatchForHeader(tm));
					}
				}
			}
		}
		return tagToHeader.toString();
	}

	/**
	 * Runs a process for a filter. The question body is wrapped in a single string document that
	 * the active rule can pre-process. The filter's sub master is executed with the container
	 * under "mediatrixdocument", and the rule post-processes the returned parameters. The
	 * "mediatrixresult" parameter decides the handling: a Category array or a single Category goes
	 * to handleCategories, and an ArrayList is treated as tag matches. Any other or missing result
	 * returns null.
	 */
	public List<FilterResult> process(Connection con, Filter filter, Question question, Project project) throws Throwable {
		Vector parameter = new Vector();
		parameter.add(new Integer(project.getId()));
		parameter.add(RuleHelper.getLongName(IServerContexDemon.class));
		Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, parameter);
		Hashtable hm = new Hashtable();
		CDocumentContainer<CDocument> container = new CDocumentContainer<CDocument>();
		StringDocument stringDocument = CDocumentFactory.createStringDocument(question, question.getBody());
		container.addDocument(stringDocument);

		ServerRuleInvoker.preProcess(rule, con, container, filter, question, project);
		hm.put("mediatrixdocument", container);
		ProcessResult processResult = getDesigner(project.getName()).execute(filter.getSubMaster(), project.getName(), hm);
		ServerRuleInvoker.postProcess(rule, con, processResult.getParameter(), filter, question, project);

		Object result = processResult.getParameter().getParameter("mediatrixresult");
		if (result != null) {
			ObjectParameter op = (ObjectParameter) result;
			Object obj = op.getAsObject();
			if (obj != null) {
				if (obj instanceof Category[]) {
					return handleCategories(con, (Category[]) op.getAsObject(), filter, question, project);
				} else if( obj instanceof de.zalronix.contex.data.icat.Category ) {
					Category[] array = new Category[1];
					array[0] = (Category)op.getAsObject();
					return handleCategories(con, array, filter, question, project);
				} else if (obj instanceof ArrayList) {
					return handleTagMatches(filter, question, (ArrayList) op.getAsObject(), project);
				}
			} else {
				Log.debug("obj == null" + filter.getName());
			}
		}
		return null;
	}

	/**
	 * Extracts tag matches from "subject \nbody" with the extraction engine, wrapped by the rule's
	 * pre and post hooks, then hands them to handleTagMatches.
	 */
	public List<FilterResult> extraction(Connection con, long master, Filter filter, Question question, Project project) throws Throwable {
		Vector<Object> parameter = new Vector<Object>();
		parameter.add(new Integer(project.getId()));
		parameter.add(RuleHelper.getLongName(IServerContexDemon.class));
		Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, parameter);
		String st = question.getSubject() + " \n" + question.getBody();
		StringDocument doc = CDocumentFactory.createStringDocument(question, st);

		ServerRuleInvoker.preExtraction(rule, con, doc, master, filter, question, project);

		ArrayList<TagMatch> tagmatches = getExtag(project.getName()).analyzeDocument(master, filter.getSubMaster(), doc);
		ServerRuleInvoker.postExtraction(rule, con, tagmatches, master, filter, question, project);
		// scope of the tagmatches can be page or document based
		return handleTagMatches(filter, question, tagmatches, project);
	}

	/**
	 * With nocat 0 or 4, the matches are only added to the e-mail as headers. Otherwise they are
	 * stored in the "DocumentContainer" meta information, created when missing. A match on page n
	 * greater than 0 goes to the page at index n-1, and page 0 or less goes to the page-0 tag
	 * list. The project's default receiver, when present, becomes the single result with relevance
	 * 1.0.
	 */
	private List<FilterResult> handleTagMatches(Filter filter, Email email, ArrayList<TagMatch> tagmatches, Project project) throws Exception {
		List<FilterResult> res = new ArrayList<FilterResult>();
		if (tagmatches != null && !tagmatches.isEmpty()) {
			if (filter.getNocat() == 0 || filter.getNocat() == 4) {
				for (TagMatch tm : tagmatches) {
					FilterEngine.addHeader(email, "X-Contex-TagMatch: Submaster: " + filter.getSubMaster() + " Identifier: " + tm.getIdentifier() + " Value: " + tm.getTagValue());
				}
			} else {
				MetaInformationInt metaInformation = email.getMetaInformation("DocumentContainer");
				if (metaInformation == null) {
					metaInformation = MetaInformationFactory.createMetaInformation("DocumentContainer");
				}
				CDocumentContainer<CDocument> cdc = (CDocumentContainer<CDocument>) metaInformation.getContent();
				if (cdc == null) {
					cdc = DocumentFactoryClient.getService().createDocument(email);
				}
				for (TagMatch tm : tagmatches) {
					if (tm.getPage() > 0) {
						cdc.getPage(tm.getPage() - 1).getTags().add(tm);
					} else {
						cdc.getPage0Tags().add(tm);
					}
				}
				metaInformation.setContent(cdc);
				email.setMetaInformation(metaInformation);
			}
		}
		Subproject returnDefaultReceiver = FilterEngine.returnDefaultReceiver(project);
		if (returnDefaultReceiver != null) {
			res.add(new FilterResult(returnDefaultReceiver.getId(), 1.0));
		}
		return res;
	}

	/**
	 * Replaces the tags of the e-mail's document container with the given matches, creating a
	 * container when the e-mail has none. The container is then set as new "DocumentContainer"
	 * meta information. Failures are only logged.
	 */
	public void addTagMatchDocument(Email email, ArrayList<TagMatch> tagmatches) {
		try {
			CDocumentContainer<CDocument> container = email.getDocumentContainer();
			if (container == null) {
				container = DocumentFactoryClient.getService().createDocument(email);
			}
			container.setTags(tagmatches);
			MetaInformationInt meta = MetaInformationFactory.createMetaInformation("DocumentContainer");
			meta.setContent(container);
			email.setMetaInformation(meta);
		} catch (Exception e) {
			Log.exception(e);
		}
	}

	/**
	 * Entry point for filter evaluation. Mode 1 categorizes, 2 extracts, 3 runs a process and 4
	 * runs multi-categorization; 0 and other modes do nothing. Any mode above 0 runs with the
	 * general function-group license, and mode 3 also runs with only the process license. Returns
	 * null when unlicensed, when the master is not found (-1), or when the mode fails, since
	 * errors are logged rather than thrown.
	 */
	@Override
	public List<FilterResult> executeContexLogic(Connection con, Filter filter, Question question, Project project) {
		List<FilterResult> res = null;
		try {
			boolean hasContexLicense = filter.getContexMode() > 0 && LicenseHolder.getInstance().hasFunctionGroup("MEDIATRIX_CONTEX");
			boolean hasProcessLicense = filter.getContexMode() == 3 && LicenseHolder.getInstance().hasFunctionGroup("MEDIATRIX_CONTEX_PROCESSES");

			if (hasProcessLicense || hasContexLicense) {
				// System authentication is cleared in the inner finally, so it is held only while
				// the mode runs.
				ContexSecurityTool.authenticateAsSystemUser();
				try {
					UnitInfo unitInfo = UnitDirectory.getInstance().getUnitInfo();

					String cxUnitName = unitInfo.getCXUnitName();

					String mxUnitName = unitInfo.getMXUnitName();
					String cxProjectName = unitInfo.getCxProjectName();

					String masterName;

					// The master is the project's own name when the analysis unit equals the unit
					// or no analysis project name is configured; otherwise it is that configured
					// name.
					if (cxUnitName.equals(mxUnitName) || (StringUtils.isBlank(cxProjectName))) {
						masterName = project.getName();
					} else {
						masterName = cxProjectName;
					}
					ExecutionContextHolder.get().setTenant(cxUnitName, masterName);

					long master = new ManagedServerClient().getIdForMasterName(masterName);
					if (master == -1) {
						Log.message("No contex master found: " + masterName);
						return null;
					}

					try {
						switch (filter.getContexMode()) {
							case 1:
								res = categorize(con, master, filter, question, project);
								break;
							case 2:
								res = extraction(con, master, filter, question, project);
								break;
							case 3:
								res = process(con, filter, question, project);
								break;
							case 4:
								res = mcategorize(con, master, filter, question, project);
								break;
							case 0:
							default:
						}
					} catch (Throwable e) {
						Log.exceptionThrowable(e);
					}
				} finally {
					ContexSecurityTool.clearAuthentication();
				}
			} else {
				Log.message("executeContexLogic: Functionality not licensed. Please contact your sales person.");
			}
		} catch (Exception e) {
			Log.exception(e);
			Log.exception(e);
		}
		return res;
	}

	/**
	 * Multi-categorizes "subject\nbody", with the rule's pre and post hooks around the engine
	 * call. The same flow object is passed to both hooks and to the engine, so they share its
	 * state.
	 */
	public List<FilterResult> mcategorize(Connection con, long master, Filter filter, Question question, Project project) throws Throwable {
		Vector parameter = new Vector();
		parameter.add(new Integer(project.getId()));
		parameter.add(RuleHelper.getLongName(IServerContexDemon.class));
		Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, parameter);

		String body = question.getSubject() + '\n' + question.getBody();

		CDocument doc = CDocumentFactory.createStringDocument(question, body);

		MCatFlowObject flow = new MCatFlowObject(1L, true);

		ServerRuleInvoker.preMcategorize(rule, con, doc, flow, master, filter, question, project);
		Category[] cats = getMcat(project.getName()).categorize(master, filter.getSubMaster(), doc, flow);
		ServerRuleInvoker.postMcategorize(rule, con, cats, flow, master, filter, question, project);
		return handleCategories(con, cats, filter, question, project);
	}

	/**
	 * The filter engine may replace title and body before they are joined as "title\nbody". A null
	 * engine result becomes an empty array. Each engine category becomes a non-default Category
	 * with its name as path and its probability as relevance. The post hook may then alter the
	 * array before it is mapped to subprojects.
	 */
	private List<FilterResult> categorize(Connection con, long master, Filter filter, Question question, Project project) throws Throwable {
		Vector<Object> parameter = new Vector<Object>();
		parameter.add(new Integer(project.getId()));
		parameter.add(RuleHelper.getLongName(IServerContexDemon.class));
		Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, parameter);

		String body = question.getBody();
		String title = question.getSubject();

		title = FilterEngine.getTitleForContex(con, question, filter, title);
		body = FilterEngine.getBodyForContex(con, question, filter, body);

		Log.debug("Titel:" + title);
		Log.debug("Body: " + body);

		body = title + '\n' + body;

		CDocument doc = CDocumentFactory.createStringDocument(question, body);

		ServerRuleInvoker.preCategorize(rule, con, doc, master, filter, question, project);

		de.zalronix.lingua.categorizer.Category[] tmpcats = getIcat(project.getName()).reliableCategorize(master, filter.getSubMaster(), doc);
		if (tmpcats == null) {
			tmpcats = new de.zalronix.lingua.categorizer.Category[0];
		}

		Category[] cats = new Category[tmpcats.length];

		for (int i = 0; i < tmpcats.length; i++) {
			cats[i] = new Category();
			cats[i].setDefault(false);
			cats[i].setPath(tmpcats[i].getName());
			cats[i].setRelevance(tmpcats[i].getProbability());
		}
		ServerRuleInvoker.postCategorize(rule, con, cats, master, filter, question, project);

		return handleCategories(con, cats, filter, question, project);
	}

	/**
	 * With nocat 0 or 4, categories are only logged as headers and the default receiver is the
	 * result. Otherwise the first five categories are mapped to subprojects. The path minus a
	 * leading "/" is looked up as a subproject name; failing that, the part before the first "_"
	 * is taken as a subproject id. For "/17_Billing" with no subproject named "17_Billing", the
	 * result is subproject 17 with category name "Billing".
	 */
	private List<FilterResult> handleCategories(Connection con, Category[] cats, Filter filter, Email email, Project project) throws SQLException {

		List<FilterResult> res = new ArrayList<FilterResult>();
		if (filter.getNocat() == 0 || filter.getNocat() == 4) {
			for (Category cat : cats) {
				FilterEngine.addHeader(email, "X-Contex-Category: Submaster: " + filter.getSubMaster() + " Path: " + cat.getPath() + " Relevance: " + FilterEngine.formatRelevance(cat.getRelevance()));
			}
			Subproject returnDefaultReceiver = FilterEngine.returnDefaultReceiver(project);
			if (returnDefaultReceiver != null) {
				res.add(new FilterResult(returnDefaultReceiver.getId(), 1.0));
			}
		} else {
			if (cats != null) {
				for (int i = 0; i < cats.length && i < 5; i++) {
					double rel = cats[i].getRelevance();
					// id der gefundenen empfaengertEP
					int tpid = -1;
					// Kategorie, so wie sie vom Contex kommt
					String cat = cats[i].getPath();
					if (cat.startsWith("/")) {
						cat = cat.substring(1);
					}
					// A category that cannot be mapped, by name or by id prefix, ends the loop,
					// and the results collected so far are returned.
					Subproject subp = API.getServerAPI().getSubprojectAPI().loadByName(con, cat);
					boolean tpnameMatches = false;
					if (subp == null) {
						// bad case
						if (cats[i].getPath().indexOf("_") < 0) {
							Log.message("Category can not be mapped to subproject: " + cat);
							return res;
						} else {
							try {
								tpid = new Integer(cat.substring(0, cat.indexOf("_"))).intValue();
								Subproject subproject = API.getServerAPI().getSubprojectAPI().load(con, tpid);
								if (subproject == null) {
									Log.message("No subproject for Id" + tpid + "(category was: " + cat + ")");
									return res;
								}
							} catch (NumberFormatException ex) {
								Log.message("Categorie contains invalid Subproject identifier: " + cat);
								return res;
							}
						}
					} else {
						tpid = subp.getId();
						tpnameMatches = true;
					}
					FilterResult fr = new FilterResult(tpid, rel);
					if (tpnameMatches) {
						fr.setCatName(cat);
					}
					else if (cat.indexOf("_") >= 0) {
						fr.setCatName(cat.substring(cat.indexOf("_") + 1));
					}
					res.add(fr);
				}
			}
		}
		return res;
	}

	/**
	 * Lists the masters visible to the analysis unit with the tenant set to projectName, under
	 * system authentication that is cleared afterwards.
	 */
	public List<Contex_master> getMasterList(String projectName) throws Exception {
		ContexSecurityTool.authenticateAsSystemUser();
		try {
			String unitName = UnitDirectory.getInstance().getUnitInfo().getCXUnitName();
			ExecutionContextHolder.get().setTenant(unitName, projectName);
			return new ManagedServerClient().getMasterList();
		} finally {
			ContexSecurityTool.clearAuthentication();
		}
	}

	/** Funktion bezieht einen IDig Interface-Handle zurueck */
	public IDigIndexService getIdigQueryServer(String projectName) {
		String unitName = UnitDirectory.getInstance().getUnitInfo().getCXUnitName();
		ExecutionContextHolder.get().setTenant(unitName, projectName);
		// A fresh client is created on every call; only the tenant set just before ties it to the
		// project. getIdigMasterServer returns the same kind of handle.
		return new IDigIndexServerClient();
	}

	/** Funktion bezieht einen IDig Interface-Handle zurueck */
	public IDigIndexService getIdigMasterServer(String projectName) {
		return getIdigQueryServer(projectName);
	}

	/** Funktion bezieht einen FuzzyMatcher Interface-Handle zurueck */

	public IFuzzyMatcherEngine getFuzzyMatcher(String projectName) throws TransactionException {
		// Cached per analysis unit. The tenant is set only when the client is first created for
		// that unit.
		String unitName = UnitDirectory.getInstance().getUnitInfo().getCXUnitName();
		IFuzzyMatcherEngine fuzzyMatcher = fuzzyMatcherMap.get(unitName);
		if (fuzzyMatcher == null) {
			ExecutionContextHolder.get().setTenant(unitName, projectName);
			fuzzyMatcher = new FuzzyMatcherClient();
			fuzzyMatcherMap.put(unitName, fuzzyMatcher);
		}
		return fuzzyMatcher;
	}

	public ServerTextCategorizer getIcat(String projectName) throws TransactionException {
		String unitName = UnitDirectory.getInstance().getUnitInfo().getCXUnitName();
		// Lookup and creation both happen under the map's lock, so at most one categorizer is
		// created per unit.
		synchronized (icatMap) {
			ServerTextCategorizer serverTextCategorizer = icatMap.get(unitName);
			if (serverTextCategorizer == null) {
				ExecutionContextHolder.get().setTenant(unitName, projectName);
				serverTextCategorizer = (ServerTextCategorizer) ContexServiceLocator.getInstance().getService(ServerTextCategorizer.class);
				icatMap.put(unitName, serverTextCategorizer);
			}
			return serverTextCategorizer;
		}
	}

	/**
	 * Same per-unit cache as the other engine getters; later calls for other projects of the unit
	 * reuse the handle.
	 */
	public IMCategorizer getMcat(String projectName) throws TransactionException {
		String unitName = UnitDirectory.getInstance().getUnitInfo().getCXUnitName();
		IMCategorizer imCategorizer = mcatMap.get(unitName);
		if (imCategorizer == null) {
			ExecutionContextHolder.get().setTenant(unitName, projectName);
			imCategorizer = (IMCategorizer) ContexServiceLocator.getInstance().getService(IMCategorizer.class);
			mcatMap.put(unitName, imCategorizer);
		}

		return imCategorizer;
	}

	/** Funktion bezieht einen ExTag Interface-Handle zurueck */

	public EngineInterface getExtag(String projectName) throws TransactionException {
		String unitName = UnitDirectory.getInstance().getUnitInfo().getCXUnitName();
		EngineInterface engineInterface = extagMap.get(unitName);
		if (engineInterface == null) {
			ExecutionContextHolder.get().setTenant(unitName, projectName);
			engineInterface = (EngineInterface) ContexServiceLocator.getInstance().getService(EngineInterface.class);
			extagMap.put(unitName, engineInterface);
		}
		return engineInterface;
	}

	public IRemoteDesigner getDesigner(String projectName) throws TransactionException {
		String unitName = UnitDirectory.getInstance().getUnitInfo().getCXUnitName();
		IRemoteDesigner iRemoteDesigner = designerMap.get(unitName);
		if (iRemoteDesigner == null) {
			ExecutionContextHolder.get().setTenant(unitName, projectName);
			iRemoteDesigner = (IRemoteDesigner) ContexServiceLocator.getInstance().getService(IRemoteDesigner.class);
			designerMap.put(unitName, iRemoteDesigner);
		}
		return iRemoteDesigner;
	}

	/**
	 * Loads all masters for the project and returns the one with the matching id, or null when
	 * none matches.
	 */
	public ContexMaster getContexMaster(Connection con, long contexMaster, String projectName) {
		try {
			List<ContexMaster> loadContexMaster = loadContexMaster(con, projectName);
			Iterator<ContexMaster> i = loadContexMaster.iterator();
			while (i.hasNext()) {
				ContexMaster object = i.next();
				if (object.getId() == contexMaster)
					return object;
			}
		} catch (SQLException e) {
			Log.exception(e);
		}
		return null;
	}

	/**
	 * Resolves the master id through getIdForMasterName, which may use the configured analysis
	 * project name. It then lists that master's sub categories with the tenant set to projectName.
	 * Errors are logged and give an empty list.
	 */
	public List<Contex_subcat> getAllSubcats(Connection con, String projectName) throws SQLException {
		List<Contex_subcat> res = new ArrayList<Contex_subcat>();
		ContexSecurityTool.authenticateAsSystemUser();
		try {
			long cid = getIdForMasterName(projectName);
			String unitName = UnitDirectory.getInstance().getUnitInfo().getCXUnitName();
			ExecutionContextHolder.get().setTenant(unitName, projectName);
			return new ManagedServerClient().getSubcatList(cid);
		} catch (Exception e) {
			Log.exception(e);
		} finally {
			ContexSecurityTool.clearAuthentication();
		}
		return res;
	}

	/**
	 * Uses the unit's configured analysis project name when it is set, otherwise the given name,
	 * for both the tenant and the master lookup. executeContexLogic treats a result of -1 as "no
	 * master found".
	 */
	private static long getIdForMasterName(String projectName) throws Exception {
		Log.debug("getIdForMasterName: " + projectName);
		UnitInfo unitInfo = UnitDirectory.getInstance().getUnitInfo();
		String unitName = unitInfo.getCXUnitName();
		String cxProjectName = unitInfo.getCxProjectName();
		long cid;
		if (StringUtils.isNotEmpty(cxProjectName)) {
			Log.debug("cxProjectName is: " + cxProjectName);
			ExecutionContextHolder.get().setTenant(unitName, cxProjectName);
			cid = new ManagedServerClient().getIdForMasterName(cxProjectName);
		} else {
			Log.debug("No cxProjectName is set, using MX-Project:" + projectName);
			ExecutionContextHolder.get().setTenant(unitName, projectName);
			cid = new ManagedServerClient().getIdForMasterName(projectName);
		}
		Log.debug("Contex id = " + cid + " für " + projectName);
		return cid;
	}

	public List<Contex_subcat> getAllExtagTrees(Connection con, String projectName) throws SQLException {
		return getAllSubcats(con, projectName);
	}

	/**
	 * Reads the project's master and sub-category assignments from contexprojekt; returns an empty
	 * list when there are none.
	 */
	@Override
	public List<Contex_subcat> getAssignedContexMasters(Connection con, int id) throws SQLException {
		List<Contex_subcat> ret = new ArrayList<Contex_subcat>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			log.debug("getAssignedContexMasters: Projekt " + id);
			ps = con.prepareStatement("SELECT cp.contexmaster,cp.contexsubcat, cp.name FROM contexprojekt cp  WHERE cp.projektid = ?"); 
			ps.setInt(1, id);
			rs = ps.executeQuery();
			while (rs.next()) {
				Contex_subcat cm = new Contex_subcat();
				cm.setId(rs.getLong("contexsubcat"));
				cm.setName(rs.getString("name"));
				cm.setMaster(rs.getLong("contexmaster"));
				ret.add(cm);
				Log.getLogger().debug("Master: " + cm.getId() + ": " + cm.getName());
			}
		} finally {
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
		}
		return ret;

	}

	/**
	 * Replaces all assignments of the project by deleting its rows and then batch-inserting one
	 * row per list entry; an empty list just clears them. The method is synchronized on this
	 * instance and does not commit, leaving that to the caller's transaction.
	 */
	public synchronized boolean storeMasters(Connection con, List<Contex_subcat> list, int projectId) throws SQLException {
		Statement st = null;
		PreparedStatement ps = null;
		try {
			st = con.createStatement();
			st.executeUpdate("DELETE FROM contexprojekt WHERE projektid = " + projectId);
			ps = con.prepareStatement("INSERT INTO contexprojekt (contexsubcat,contexmaster, projektid,name) VALUES (?, ?, ?, ?)");
			Iterator<Contex_subcat> i = list.iterator();
			while (i.hasNext()) {
				Contex_subcat cs = i.next();
				log.debug("Store: " + cs.getId());
				ps.setLong(1, cs.getId());
				ps.setLong(2, cs.getMaster());
				ps.setInt(3, projectId);
				ps.setString(4, cs.getName());
				ps.addBatch();
			}
			ps.executeBatch();
			ps.close();
			ps = null;
		} finally {
			if (st != null)
				st.close();
			if (ps != null)
				ps.close();
		}
		return true;
	}

	/**
	 * Replaces the subproject's rows in contexteilprojekt. Usagetype 0 rows hold the learn
	 * settings (cat, sicher, dunkel), and usagetype 1 rows hold the search assignments. A null or
	 * empty list inserts nothing for its type. Nothing is committed here.
	 */
	public boolean storeSubprojectMapping(Connection con, Subproject subproject) throws SQLException {
		PreparedStatement ps = null;
		PreparedStatement p2 = null;
		PreparedStatement p3 = null;
		try {
			ps = con.prepareStatement("delete from contexteilprojekt where teilprojektid = ?");
			ps.setInt(1, subproject.getId());
			ps.executeUpdate();
			ps.close();
			ps = null;
			// Learn
			p2 = con.prepareStatement("insert into contexteilprojekt (teilprojektid, contexmaster,contexsubcat,usagetype, cat, sicher, dunkel, name) values (?, ?, ?, 0, ?, ?, ?, ?)");
			List<CategorizeSubcat> v = subproject.getContexLearn();
			Iterator it = null;
			if (v != null && v.size() > 0) {
				it = subproject.getContexLearn().iterator();
				while (it.hasNext()) {
					CategorizeSubcat cm = (CategorizeSubcat) it.next();

					p2.setInt(1, subproject.getId());
					p2.setLong(2, cm.getMaster());
					p2.setLong(3, cm.getId());
					p2.setInt(4, cm.getCat());
					p2.setInt(5, cm.getSafe());
					p2.setInt(6, cm.getDark());
					p2.setString(7, cm.getName());
					p2.addBatch();
					Log.debug("Store learn " + cm.getName());
				}
				p2.executeBatch();
			}
			p2.close();
			p2 = null;
			p3 = con.prepareStatement("insert into contexteilprojekt (teilprojektid, contexmaster,contexsubcat,usagetype) values (?, ?, ?, 1)");
			List<Contex_subcat> vv = subproject.getContexSearch();
			if (vv != null && vv.size() > 0) {
				it = subproject.getContexSearch().iterator();
				while (it.hasNext()) {
					Contex_subcat cm = (Contex_subcat) it.next();

					p3.setInt(1, subproject.getId());
					p3.setLong(2, cm.getMaster());
					p3.setLong(3, cm.getId());
					p3.addBatch();
					Log.debug("Store search " + cm.getName());
				}
				p3.executeBatch();
			}
			p3.close();
			p3 = null;
		} finally {
			if (ps != null)
				ps.close();
			if (p2 != null)
				p2.close();
			if (p3 != null)
				p3.close();
		}
		return true;
	}

	/**
	 * Search assignments (usagetype 1) for a subproject, with the name taken from the joined
	 * master table.
	 */
	public List<Contex_subcat> getAssignedContexSearches(Connection con, int subprojectId) throws SQLException {
		List<Contex_subcat> ret = new ArrayList<Contex_subcat>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement("SELECT cp.contexmaster,cp.contexsubcat, cm.name FROM contexteilprojekt cp INNER JOIN contex_master cm ON cp.contexmaster = cm.id WHERE cp.teilprojektid = ? AND cp.usagetype = 1");
			ps.setInt(1, subprojectId);
			rs = ps.executeQuery();
			while (rs.next()) {
				Contex_subcat cm = new Contex_subcat();
				cm.setMaster(rs.getLong("contexmaster"));
				cm.setName(rs.getString("name"));
				cm.setId(rs.getLong("contexsubcat"));
				ret.add(cm);
			}
		} finally {
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
		}
		return ret;
	}

	/**
	 * Collects the masters relevant to an operator. It loads the operator's responsible
	 * subprojects and sets the tenant from the first one's project. For each subproject, it keeps
	 * the master whose name equals the subproject's project name, ignoring case. Each project name
	 * is added only once, with namespaces loaded. No responsibilities give an empty list; a
	 * TransactionException is logged and the list so far is returned.
	 */
	public List<ContexMaster> getAssignedContexSearches(Connection con, Operator m) throws SQLException, RemoteException {
		List<ContexMaster> contexmasters = new ArrayList<ContexMaster>();
		ContexSecurityTool.authenticateAsSystemUser();
		try {
            HashMap<String, String> masterMap = new HashMap<String, String>();
            try {
                API.getServerAPI().getOperatorAPI().loadResponsibilities(con, m);
                List<Subproject> res = m.getResponsibilities();
                if (res == null || res.isEmpty()) {
                    return contexmasters;
                }
                Subproject subproject = res.get(0);
                String projectName = API.getServerAPI().getProjectAPI().getProjectName(con, subproject.getProjectId());
                String unitName = UnitDirectory.getInstance().getUnitInfo().getCXUnitName();
                ExecutionContextHolder.get().setTenant(unitName, projectName);
                
                List<Contex_master> masters = new ManagedServerClient().getMasterList();

                if (res != null) {
                    Iterator<Subproject> it = res.iterator();
                    while (it.hasNext()) {
                        Subproject sp = it.next();
                        String pname = API.getServerAPI().getProjectAPI().getProjectName(con, sp.getProjectId());
                        for (Contex_master cm : masters) {
                            if (pname != null && pname.equalsIgnoreCase(cm.getName())) {
                                if (!masterMap.containsKey(pname)) {
                                    ContexMaster master = new ContexMaster();
                                    master.setName(pname);
                                    masterMap.put(pname, pname);
                                    master.setProjectId(sp.getProjectId());
                                    master.setLoadTime(System.currentTimeMillis());
                                    master.setId(cm.getId());
                                    initNamespaces(master);
                                    contexmasters.add(master);
                                }
                            }
                        }
                    }
                }
            } catch (TransactionException e) {
                Log.exception(e);
            }
            return contexmasters;
        } finally {
		    ContexSecurityTool.clearAuthentication();
		}
	}

	/**
	 * Adds every namespace found for the master's id; a null list adds none.
	 */
	private void initNamespaces(ContexMaster master) throws TransactionException {
        ContexSecurityTool.authenticateAsSystemUser();
		try {
            List<IDig_namespaces> namespaces = new ManagedServerClient().getIDigNamespaceList(master.getId());
			if (namespaces != null) {
				for (IDig_namespaces namespace : namespaces) {
					master.addNamespace(namespace.getId(), namespace.getName());
				}
			}
		} finally {
			ContexSecurityTool.clearAuthentication();
		}
	}

	/**
	 * Learn assignments (usagetype 0) with their cat, safe and dark settings, each wrapped in a
	 * CategorizeSubcat.
	 */
	public List<CategorizeSubcat> getAssignedContexSubCat(Connection con, int subprojectId) throws SQLException {
		List<CategorizeSubcat> ret = new ArrayList<CategorizeSubcat>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement("SELECT cp.contexmaster, cp.name, cp.cat, cp.sicher, cp.dunkel, cp.contexsubcat FROM contexteilprojekt cp WHERE cp.teilprojektid = ? AND cp.usagetype = 0");
			ps.setInt(1, subprojectId);
			rs = ps.executeQuery();
			while (rs.next()) {
				Contex_subcat cm = new Contex_subcat();
				cm.setMaster(rs.getLong("contexmaster"));
				cm.setName(rs.getString("name"));
				cm.setId(rs.getLong("contexsubcat"));
				CategorizeSubcat ccm = new CategorizeSubcat(cm);
				ccm.setCat(rs.getInt("cat"));
				ccm.setSafe(rs.getInt("sicher"));
				ccm.setDark(rs.getInt("dunkel"));
				ret.add(ccm);
			}
		} finally {
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
		}
		return ret;
	}

	/**
	 * Builds the query text: a non-blank search type becomes a keyword clause. Search type "a"
	 * with query "b" gives "keywords:(a) &&  (b)", and a blank search type gives " (b)". A pooled
	 * connection is held only to resolve the project name. Results are deduplicated by URI, first
	 * match wins. The last query argument is the negation of isLinguistic, and errors give an
	 * empty list.
	 */
	public List<ContexSearchResult> searchContex(ContexSearchRequest data) {
		String queryField = data.getQuerytype();
		try {
			String st = data.getSearchtype();
			if (st.trim().length() > 0) {
				st = "keywords:(" + st + ") && ";
			}
			String searchtext = st + " (" + data.getQuery() + ")";
													
			IConnectionPool pool = DBConnectionPoolFactory.getPool();
			Connection con = pool.getCon();
			String projectName;
			try {
				projectName = API.getServerAPI().getProjectAPI().loadinfo(con, data.getMaster().getProjectId()).getName();
			} finally {
				pool.releaseCon(con);
			}

			List<DocumentMatch> dml = getIdigQueryServer(projectName).query(
				data.getMaster().getId(), data.getNamespace(), searchtext, queryField,
				data.getMaxresults(), data.isPages(), !data.isLinguistic());
			
			List<ContexSearchResult> result = new ArrayList<ContexSearchResult>();
			Set<String> urlsFound = new TreeSet<String>();
			if (dml != null) {
				Iterator<DocumentMatch> it = dml.iterator();
				while (it.hasNext()) {
					DocumentMatch dm = it.next();
					if (!urlsFound.contains(dm.getUri())) {
						ContexSearchResult csr = new ContexSearchResult();
						csr.setKeywords(dm.getKeywords());
						csr.setPages(dm.getPages());
						csr.setQuestion(dm.getQuestion());
						csr.setScore(dm.getScore());
						csr.setSource(dm.getSource());
						csr.setSummary(dm.getSummary().getSummary());
                        // The match summary is replaced by the stored document summary when
                        // retrieve returns an IDig_document.
                        IDigCDocument document = getIdigQueryServer(projectName).retrieve(data.getMaster().getId(), data.getNamespace(), dm.getUniqueid());
						if(document!=null && document instanceof IDig_document) {
							csr.setSummary(((IDig_document) document).getDocumentSummary());
						}
						
						csr.setTitle(dm.getTitle());
						csr.setToken(dm.getToken());
						csr.setUri(dm.getUri());
						csr.setUniqueid(dm.getUniqueid());
						result.add(csr);
						urlsFound.add(dm.getUri());
					}
				}
			}
			return result;
		} catch (RemoteException e) {
			Log.exception(e);
			idigQueryMap = null;
		} catch (Throwable e) {
			Log.exceptionThrowable(e);
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Renames the master remotely only when its stored name differs from the given one, with the
	 * tenant set to the new name. Errors are logged, and the argument is returned unchanged.
	 */
	public ContexMaster storeMaster(Connection con, ContexMaster master) throws SQLException {
		try {
			String unitName = UnitDirectory.getInstance().getUnitInfo().getCXUnitName();
			String oldName = new ManagedServerClient().getMasterNameForId(master.getId());
			if (oldName != null && !oldName.equals(master.getName())) {
				ExecutionContextHolder.get().setTenant(unitName, master.getName());
				new ManagedServerClient().renameMaster(master.getId(), master.getName());
			}
		} catch (Exception e) {
			Log.exception(e);
		}
		return master;
	}

	/**
	 * Resolves the master id by name, then looks it up in the master list. Returns null on any
	 * failure or when no master has that id.
	 */
	public ContexMaster getContexMasterByName(Connection con, String contexMasterName) {
		ContexSecurityTool.authenticateAsSystemUser();
		ContexMaster cm = null;
		try {
			long cid = getIdForMasterName(contexMasterName);
			return getContexMaster(con, cid, contexMasterName);
		} catch (Exception e) {
			Log.exception(e);
		} finally {
			ContexSecurityTool.clearAuthentication();
		}
		return cm;
	}

	/**
	 * Loads the question and sends the pushed-back notification with the pool id and process order
	 * id from its exception meta information (empty strings without it). Returns the question's
	 * document container.
	 */
	public CDocumentContainer<CDocument> loadFromException(Connection con, int questionId) throws Exception {
		Question frage = API.getServerAPI().getQuestionAPI().load(con, questionId, true);
		MetaInformationInt metaInfo = frage.getMetaInformation("designerexception");
		String processOrderId = "";
		String documentId="";
		if (metaInfo != null) {
			MetaInformationDesignerException.Infos designerException = (MetaInformationDesignerException.Infos) metaInfo.getContent();
			processOrderId = designerException.getProcessOrderId() + "";
			documentId= designerException.getDocumentPoolId();
		}
		
		new AQMessage().documentPushedBackFromVS(frage.getProjectId(), frage.getId(),documentId, processOrderId);
		return frage.getDocumentContainer();
	}

	/**
	 * Leitet die Anfrage an die externe Stelle des Teilprojekts weiter,
	 * falls dort eine externe Adresse eingetragen ist. <br>
	 * 
	 * @param con -
	 *            Datenbank-Connection
	 * @param project -
	 *            das Projekt
	 * @param subproject -
	 *            das Teilprojekt
	 * @param question -
	 *            die aktuelle Frage
	 */
	private void externalForwarding(Connection con, Project project, Subproject subproject, Question question) throws Exception {
		// Pruefe, ob die Email direkt weitergeleitet werden soll
		boolean externeStelle = false;
		// A subproject whose external e-mail is non-blank after trimming enables forwarding.
		externeStelle = !subproject.getExternalEmail().trim().equals("");
		externalForwarding(con, project, subproject, question, externeStelle, false);		
	}

	/**
	 * Forwards only when the subproject has an external address and the project allows external
	 * forwarding. An external address that belongs to the project itself raises an exception. With
	 * external reply enabled, the question is marked "extern-weitergeleitet" and logged,
	 * escalation timing starts, the mail is sent, and a copy with reset ids is stored as a new
	 * record. Without external reply, the question is closed as "erledigt" and sent as is.
	 */
	private void externalForwarding(Connection con, Project project, Subproject subproject, Question question, boolean external, boolean reportCompleted) throws Exception {
		if (external && project.isExternalForwarding()) {
			String oldTo = question.getTo();
			boolean reserviertFLAG;
			List<Attachment> attachmentList = new ArrayList<Attachment>();
			// Type 7 questions come from storeDefault. Each container document's payload becomes
			// an attachment named after the document title.
			if (question.getType() == 7) {
				MetaInformationInt metaInformation = question.getMetaInformation("DocumentContainer");
				CDocumentContainer<CDocument> dcoContainer = (CDocumentContainer<CDocument>) metaInformation.getContent();
				for (CDocument cDocument : dcoContainer) {
					Attachment at = new Attachment();
					at.setBuffer(cDocument.getPayload());
					at.setFilename(cDocument.getTitle());
					attachmentList.add(at);
				}
			}
			reserviertFLAG = false;
			String logmsgid = "MessageId:" + question.getMessageId() + " ";
			if (ReceiveUtil.checkMyAddress(con, logmsgid, project, subproject.getExternalEmail())) throw new Exception("Weiterleiten an externe Stelle gescheitert");
			if (ReceiveUtil.checkgetWeitergeleitetAnProjekt(con, subproject.getExternalEmail())) reserviertFLAG = true;
			question.setForwardedTo(subproject.getExternalEmail());
			MediatrixServerAPI.getServerAPI().getEmailReport().forwarded_auto(con, question.getSubprojectId());
			if (subproject.isExternalReply()) {
				question.setReserved(reserviertFLAG);
				question.setStatus("extern-weitergeleitet");
				API.getServerAPI().getQuestionAPI().store(con, question, true);
				API.getServerAPI().getQuestionAPI().writeLog(con, 2, question.getId(), 0, 11, subproject.getExternalEmail(), false);
				ReceiveUtil.fakeReportTeilprojektExternStelle(con, logmsgid, question.getId());
				int frageid = 0;
				// Escalation starts on the original question when there is one, otherwise on this
				// question. The in-memory start time is updated only in the second case.
				if (question.getOrginal() != 0)
					frageid = question.getOrginal();
				else
					frageid = question.getId();
				API.getServerAPI().getQuestionAPI().setEscalationStart(con, frageid, System.currentTimeMillis());
				if (frageid == question.getId())
					question.setEscalationStart(System.currentTimeMillis());
				Question fakeFrage = new Question();
				fakeFrage.copy(question);
				for (MetaInformationInt meta : fakeFrage.getMetaInformationList()) {
					meta.setId(0);
				}
				fakeFrage.setId(0);
				fakeFrage.setEmailId(0);
				fakeFrage.setCC("");
				fakeFrage.setBCC("");
				int oldAtSize = fakeFrage.getAttachments().size();
				question.getAttachments().addAll(attachmentList);
				StringBuffer exBuffer = ReceiveUtil.sendDirectly(con, question, 0, false, false, true, false, false);
				question.setTo(oldTo);
				if (exBuffer.length() != 0) { throw new Exception("Konnte Email nicht versenden. An: " + subproject.getExternalEmail()); }
				fakeFrage.setMessageId(question.getMessageId());
				// The added document attachments are removed again down to the original count
				// after sending, so the question keeps only its own attachments in memory.
				while (question.getAttachments().size() > oldAtSize) {
					question.getAttachments().remove(oldAtSize);
				}
				API.getServerAPI().getQuestionAPI().store(con, fakeFrage, true);
				// /Eintrag im AutercplyLog machen
				try {
					API.getServerAPI().getAutoReplyAPI().store(con, question.getMessageId(), subproject.getExternalEmail(), false);
				} catch (Exception e) {
					Log.logwarn(e.getMessage());
				}
			} else
			{
				question.setStatus("erledigt");
				API.getServerAPI().getQuestionAPI().store(con, question, true);
				// reportCompleted lets a caller that already counted the completion skip the
				// report; the four-argument overload always passes false.
				if (!reportCompleted) {
					MediatrixServerAPI.getServerAPI().getEmailReport().completed(con, question.getSubprojectId());
				}
				ReceiveUtil.fakeReportTeilprojektExternStelle(con, logmsgid, question.getId());
				StringBuffer exBuffer = ReceiveUtil.sendDirectly(con, question, 0, false, false, true, false, false);
				question.setTo(oldTo);
				if (exBuffer.length() > 0) { throw new Exception("Konnte Email nicht versenden. An: " + subproject.getExternalEmail()); }
			}

		}
	}

	/** Statistik */
	private void storeReportMailIncoming(Connection con, Question question, Filter filter) throws SQLException {
		// Writes the incoming-mail statistics row with an empty Account and the current time
		// rather than the mail date.
		long emaildate = System.currentTimeMillis();
		Account konto = new Account();
		API.getServerAPI().getQuestionAPI().storeMailInput(con, question, konto, filter, emaildate);
	}

	/**
	 * Lets the filter engine route the question and, when a working end is set, stores working end
	 * and idle time. When no filter matched, shown by the name "__DEFAULT_FILTER__", the question
	 * stays on the requested subproject as both its current and incoming subproject.
	 */
	private Filter doFilter(Connection con, Project projekt, Subproject subproject, Question question) throws SQLException {
		Filter filter = FilterEngine.doFilter(con, question, projekt, true);

		if (question.getWorkingEnd() > 0) {
			API.getServerAPI().getQuestionAPI().updateQuestion(con, question.getId(), "bearbeitungsende", question.getWorkingEnd());
			API.getServerAPI().getQuestionAPI().updateQuestion(con, question.getId(), "liegezeit", question.getIdlePeriodTime());
		}
		if (filter.getName().equals("__DEFAULT_FILTER__")) /*
																 * kein Filter
																 * ermittelt?
																 */
		{
			question.setSubprojectId(subproject.getId());
			question.setIncomingSubproject(subproject.getId());
		}
		return filter;
	}

	/**
	 * Marks questions whose extra2 holds this pool id as deleted, using its own pooled connection.
	 * It commits on success and rolls back on any exception; failures are only logged.
	 */
	public void deleteByDocumentPoolId(long documentId) {
		IConnectionPool pool = DBConnectionPoolFactory.getPool();
		Connection con = pool.getCon();
		try {
			con.setAutoCommit(false);
			API.getServerAPI().getQuestionAPI().setDeletedByExtra2(con, documentId);
			con.commit();
		} catch (Exception e) {
			try {
				con.rollback();
			} catch (SQLException e1) {
				Log.exception(e1);
			}
			Log.exception(e);
		} finally {
			pool.releaseCon(con);
		}
	}

	/**
	 * Same transaction pattern keyed on extra1 (the process id). Returns the API result, or false
	 * after a rollback.
	 */
	public boolean deleteByProcessId(long processId) {
		IConnectionPool pool = DBConnectionPoolFactory.getPool();
		Connection con = pool.getCon();
		try {
			con.setAutoCommit(false);
			boolean holded = API.getServerAPI().getQuestionAPI().setDeletedByExtra1(con, processId);
			con.commit();
			return holded;
		} catch (Exception e) {
			try {
				con.rollback();
			} catch (SQLException e1) {
				Log.exception(e1);
			}
			Log.exception(e);
			return false;
		} finally {
			pool.releaseCon(con);
		}
	}

	@Override
	public void setUserNameInDocPool(String docpoolId, String loginname) throws Exception {
		ContexSecurityTool.authenticateAsSystemUser();
		try {
			// A blank pool id is ignored, and a non-numeric one makes parseLong throw
			// NumberFormatException. Authentication is cleared in finally either way.
			if (docpoolId.trim().length() > 0) {
				DocumentPoolService documentPoolService = (DocumentPoolService) ContexServiceLocator.getServiceBean(DocumentPoolService.class);
				documentPoolService.setUser(Long.parseLong(docpoolId), loginname);
			}
		} finally {
			ContexSecurityTool.clearAuthentication();
		}
	}

	/**
	 * Returns the question id stored with this process id in extra1, or 0 after any failure.
	 */
	public int getEmailIdByProcessId(long processId) {
		IConnectionPool pool = DBConnectionPoolFactory.getPool();
		Connection con = pool.getCon();
		try {
			con.setAutoCommit(false);
			int emailId = API.getServerAPI().getQuestionAPI().getEmailIdByExtra1(con, processId);
			con.commit();
			return emailId;
		} catch (Exception e) {
			try {
				con.rollback();
			} catch (SQLException e1) {
				Log.exception(e1);
			}
			Log.exception(e);
		} finally {
			pool.releaseCon(con);
		}
		return 0;
	}

	/**
	 * Sets the hold flag on questions whose extra1 holds the process id. Returns the API result,
	 * or false after a rollback.
	 */
	public boolean holdByProcessId(long processId) {
		IConnectionPool pool = DBConnectionPoolFactory.getPool();
		Connection con = pool.getCon();
		try {
			con.setAutoCommit(false);
			boolean holded = API.getServerAPI().getQuestionAPI().setHoldByExtra1(con, processId);
			con.commit();
			return holded;
		} catch (Exception e) {
			try {
				con.rollback();
			} catch (SQLException e1) {
				Log.exception(e1);
			}
			Log.exception(e);
			return false;
		} finally {
			pool.releaseCon(con);
		}
	}

	public boolean unholdByProcessId(long processId) {
		IConnectionPool pool = DBConnectionPoolFactory.getPool();
		Connection con = pool.getCon();
		try {
			con.setAutoCommit(false);
			boolean cleared = API.getServerAPI().getQuestionAPI().clearHoldByExtra1(con, processId);
			// When nothing was cleared, the transaction is rolled back and false is returned, so
			// no partial change is committed.
			if (!cleared) {
				con.rollback();
				return false;
			}
			con.commit();
			return true;
		} catch (Exception e) {
			try {
				con.rollback();
			} catch (SQLException e1) {
				Log.exception(e1);
			}
			Log.exception(e);
			return false;
		} finally {
			pool.releaseCon(con);
		}
	}

	/**
	 * Marks the pool document as error and skips an empty id. The id is not trimmed here, so it
	 * must consist of digits only.
	 */
	public void setErrorByDocumentId(String documentPoolId) throws Exception {
		ContexSecurityTool.authenticateAsSystemUser();
		try {
			if (documentPoolId.length() > 0) {
				long docId = Long.parseLong(documentPoolId);
				DocumentPoolService documentPoolService = (DocumentPoolService) ContexServiceLocator.getServiceBean(DocumentPoolService.class);
				documentPoolService.setStatus(docId, STATUS.ERROR, true);
			}
		} finally {
			ContexSecurityTool.clearAuthentication();
		}
	}

	/**
	 * Sets the comment on the pool entry under system authentication and returns the service's
	 * result.
	 */
	public boolean setCommentInDocPool(long id, String comment) throws Exception {
		ContexSecurityTool.authenticateAsSystemUser();
		try {
			DocumentPoolService documentPoolService = (DocumentPoolService) ContexServiceLocator.getServiceBean(DocumentPoolService.class);
			return documentPoolService.setComment(id, comment);
		} finally {
			ContexSecurityTool.clearAuthentication();
		}
	}

	/**
	 * Lists the selectable instances for a filter mode, using the same type numbers as
	 * executeContexLogic. Type 1 gives sub categories, 2 extraction trees, 3 processes and 4
	 * multi-categorization trees; other types give an empty list. Master selection follows the
	 * same rule as executeContexLogic. Errors are logged and give the list built so far.
	 */
	public List<FilterContexMode> loadContexModeInstances(String name, int type) {
		List<FilterContexMode> res = new ArrayList<FilterContexMode>();
		ContexSecurityTool.authenticateAsSystemUser();
		try {
			UnitInfo unitInfo = UnitDirectory.getInstance().getUnitInfo();
			String cxUnitName = unitInfo.getCXUnitName();
			String mxUnitName = unitInfo.getMXUnitName();
			String cxProjectName = unitInfo.getCxProjectName();
			String masterName;
			if (cxUnitName.equals(mxUnitName) || (StringUtils.isBlank(cxProjectName))) {
				masterName = name;
			} else {
				masterName = cxProjectName;
			}
			Log.debug("LoadContexModeInstances uses master "+masterName+" in unit: " + cxUnitName);
			try {
				long master = getIdForMasterName(masterName);
				ExecutionContextHolder.get().setTenant(cxUnitName, masterName);
				IManagedServer managedServer = new ManagedServerClient();
				List<Contex_subcat> list = null;
				List<Designer_processdata> processes = null;
				List<ExtagTreeDescriptor> extagtree = null;
				List<MCatTreeDescriptor> mcattree = null;
				switch (type) {
					case 1:
						list = managedServer.getSubcatList(master);
						for (Contex_subcat subcat : list) {
							FilterContexMode cm = new FilterContexMode();
							cm.setId(subcat.getId());
							cm.setName(subcat.getName());
							cm.setContexMasterId(subcat.getMaster());
							res.add(cm);
						}
						break;
					case 2:
						extagtree = managedServer.getExtagTrees(master);
						for (ExtagTreeDescriptor tree : extagtree) {
							FilterContexMode cm = new FilterContexMode();
							cm.setId(tree.getId());
							cm.setName(tree.getTitle());
							res.add(cm);
						}
						break;
					case 3:
						processes = managedServer.getContexProcesses(master);
						for (Designer_processdata process : processes) {
							Log.debug("Found Contex-process: "+process.getProcessName());
							FilterContexMode cm = new FilterContexMode();
							cm.setId(process.getId());
							cm.setName(process.getProcessName());
							res.add(cm);
						}
						break;
					case 4:
						mcattree = managedServer.getMCatTrees(master);
						for (MCatTreeDescriptor tree : mcattree) {
							FilterContexMode cm = new FilterContexMode();
							cm.setId(tree.getId());
							cm.setName(tree.getTitle());
							res.add(cm);
						}
						break;
					default:
				}

			} catch (Exception e) {
				Log.exception(e);
			}
		} finally {
			ContexSecurityTool.clearAuthentication();
		}

		return res;
	}

	/**
	 * With an order id, the existing process order is resumed. Without one, a new RESUME order for
	 * the unit, project and profile is created after the tenant is set. Returns false when the
	 * service fails; authentication is cleared in finally.
	 */
	public boolean resumeProcess(String profileName, Long processorderId, String unitName, String projectName) {
		ContexSecurityTool.authenticateAsSystemUser();
		try {
			try {

				ProcessOrderService processOrderService = (ProcessOrderService) ContexServiceLocator.getInstance().getService(ProcessOrderService.class);
				if (processorderId != null) {
					processOrderService.resumeProcessOrder(processorderId);
				} else {
					ExecutionContextHolder.get().setTenant(unitName, projectName);
					ProcessOrder processOrder = new ProcessOrder();
					processOrder.setUnit(unitName);
					processOrder.setMaster(projectName);
					processOrder.setType(ProcessOrderType.RESUME);
					processOrder.setProcessName(profileName);
					processOrderService.createProcessOrder(processOrder);
				}
				return true;
			} catch (Exception e) {
				Log.exception("Sending message to queue failed: ", e, false);
				return false;
			}
		} finally {
			ContexSecurityTool.clearAuthentication();
		}
	}

}
