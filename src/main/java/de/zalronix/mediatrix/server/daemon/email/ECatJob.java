/*
 * Imports emails that an external categorizer has classified, then sends auto-replies and external
 * forwards for them. execute takes a pooled connection into the shared field con and calls
 * importFromExternalCategorizer. That method locks each question on a separate auto-commit
 * connection and assigns its subproject, either from the categorizer's class id or through
 * frageFiltern, the rule hooks and FilterEngine. It then copies the categorizer properties into
 * headers and tag matches, stores the question and unlocks it. For each imported question, execute
 * runs sendAutoreply and sendExternal, flushes the counters gathered in reports through
 * updateEmailReport and commits. The methods that touch the database use con, so they rely on
 * execute having set it first.
 */
package de.zalronix.mediatrix.server.daemon.email;

import de.zalronix.base.Global;
import de.zalronix.base.MediatrixServerBundle;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.contex.impl.document.CDocumentContainer;
import de.zalronix.contex.impl.document.CDocumentFactory;
import de.zalronix.contex.interfaces.document.CDocument;
import de.zalronix.contex.interfaces.extag.TagMatch;
import de.zalronix.mediatrix.MailParser;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.DemonMessageFactory;
import de.zalronix.mediatrix.api.factories.MetaInformationFactory;
import de.zalronix.mediatrix.api.interfaces.IFilterProcessListener;
import de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerEmailDemon;
import de.zalronix.mediatrix.api.interfaces.demon.IDemonMessage;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.BlacklistData;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.Folder;
import de.zalronix.mediatrix.data.MXTagTable;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.metainformation.MetaInformationInt;
import de.zalronix.mediatrix.data.rule.Rule;
import de.zalronix.mediatrix.modules.businessrules.tools.RuleHelper;
import de.zalronix.mediatrix.modules.businessrules.tools.ServerRuleInvoker;
import de.zalronix.mediatrix.modules.documentfactory.DocumentFactoryClient;
import de.zalronix.mediatrix.modules.events.AQMessage;
import de.zalronix.mediatrix.modules.tools.eflow.ExternalCategorizer;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.daemon.receive.ReceiveUtil;
import de.zalronix.mediatrix.server.filter.FilterEngine;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.apache.activemq.util.ByteArrayInputStream;
import org.apache.commons.dbutils.DbUtils;

public class ECatJob extends AbstractEmailJob implements IFilterProcessListener {

    private final List<IDemonMessage> errorListe = Collections.synchronizedList(new java.util.ArrayList<IDemonMessage>());
    private final ResourceBundle bundle = MediatrixServerBundle.getBundle("de/zalronix/mediatrix/server/demon/Demon");
    /**
     * Shared connection used by nearly every method; execute takes it from the pool before the
     * import and releases it at the end, so methods called outside execute find it null.
     */
    private Connection con = null;
    /**
     * Receives the error messages built by errorOccured and createDemonMessageObject, filed under
     * this job's unit.
     */
    private final UnitModel unitModel;
    /**
     * Appended to the log text written after a successful auto-reply.
     */
    private final String AUTOREPLY_SENT = "_AUTOREPLY_SENT_";
    /**
     * Bundle texts used as the key prefix of demon messages for failed forwards and failed
     * auto-replies.
     */
    final String FORWARDE_EXTERNAL_RESPONSE = bundle.getString("emailDemon.TX4");
    final String FORWARD_EXTERNAL = bundle.getString("emailDemon.TX5");
    final String AUTOREPLY = bundle.getString("emailDemon.TX3");
    /**
     * The project's auto-reply count setting is an index into this array, not a count: setting 2
     * gives a limit of 10 replies per day, and setting 0 gives 0, meaning no count limit.
     */
    private final int[] countA = {0, 5, 10, 15, 20, 25, 30};
    /**
     * The project's auto-reply time setting is an index into this array of minutes: setting 6
     * gives 15 minutes, which checkProjektAutoReply turns into 15*60*1000 = 900000 ms; index 0
     * means no time limit.
     */
    private final int[] timeA = {0, 1, 2, 3, 4, 5, 15, 30, 60, 120};
    /**
     * Per-question report counters, keyed 1 to 4 as listed on updateEmailReport and valued with a
     * subproject id; filled while one question is handled and emptied by updateEmailReport.
     */
    private final Map<Integer, Integer> reports = new HashMap<Integer, Integer>();
    private final String logmsgid = "";

    public ECatJob(String unit, Project project, UnitModel unitModel) {
        super(unit, project);
        this.unitModel = unitModel;
    }

    /**
     * Catches any exception from execute and logs it, so nothing propagates to whatever thread
     * calls run.
     */
    @Override
    public void run() {
        try {
            this.execute();
        } catch (final Exception e) {
            Log.exception(e);
        }
    }

    /**
     * Sets the unit name for this thread, takes the shared connection, imports and then
     * post-processes each question, and releases the connection even when the loop fails.
     */
    private void execute() {
        UnitDirectory.getInstance().getUnitInfo().setUnitName(getUnit());
        Log.message("ProjectECatEmailJob runs with unit: " + getUnit());
        Log.message("ProjectECatEmailJob runs with project " + getProject());
        con = DBConnectionPoolFactory.getPool().getCon();
        // The import runs before the try block, so its questions are already stored and unlocked
        // when auto-reply and forwarding start.
        List<Question> importedQuestions = this.importFromExternalCategorizer();
        try {
            Question frage;
            // Caches customers by sender address for this run, so several mails from one sender
            // cause a single customer lookup.
            final HashMap<String, Customer> hmCustomer = new HashMap<String, Customer>();
            // The try wraps the whole loop, so an exception on one question stops the remaining
            // ones; the connection is still released afterwards.
            for (Iterator<Question> iter = importedQuestions.iterator(); iter.hasNext();) {
                frage = iter.next();
                // Records the question as incoming for its subproject; updateEmailReport sends the
                // count after forwarding has added its own entries.
                reports.put(3, frage.getSubprojectId());
                Customer customer = hmCustomer.get(frage.getFrom());
                if (customer == null) {
                    customer = API.getServerAPI().getCustomerAPI().getCustomer(con, frage.getFrom(), getProject().getId());
                    hmCustomer.put(frage.getFrom(), customer);
                }
                // The subproject is reloaded for every question, so quittance mails cached on it
                // by initQuittances last only for that question.
                Subproject tpro = API.getServerAPI().getSubprojectAPI().load(con, frage.getSubprojectId(), true);
                this.sendAutoreply(frage, customer, tpro);
                // The last argument holds every References header of the question; the "erledigt"
                // flag tells sendExternal whether the question was already completed, so the
                // completed count is not reported twice.
                this.sendExternal(tpro, frage, frage.getStatus().equals("erledigt"), customer, frage.getAllHeader("References"));
                this.updateEmailReport();
                // Commits per question only when the connection is in manual-commit mode, so
                // earlier questions stay stored if a later one fails.
                if (!con.getAutoCommit()) {
                    con.commit();
                }
            }
        } catch (final Exception e) {
            Log.exception(e);
        }

        DBConnectionPoolFactory.getPool().releaseCon(con);

    }

    /**
     * Returns true when the database row of the subproject has a changedat value newer than the
     * one on the given object, that is, when the cached subproject is stale; no matching row gives
     * false.
     */
    private boolean subprojectChanged(Subproject subPro) throws SQLException {
        boolean result = false;
        final PreparedStatement stmt = con.prepareStatement("SELECT id FROM teilprojekt WHERE id = ? AND changedat > ?");
        stmt.setInt(1, subPro.getId());
        stmt.setLong(2, subPro.getChangedAt());
        final ResultSet rs = stmt.executeQuery();
        if (rs.next()) {
            result = true;
        }
        // The result set is closed quietly, but DbUtils.close on the statement can throw
        // SQLException to the caller.
        DbUtils.closeQuietly(rs);
        DbUtils.close(stmt);
        return result;
    }

    /**
     * <b>Purpose:</b><br>
     * Aufbereiten und filtern von Fragen aus dem E-Kat<br>
     */
    public List<Question> importFromExternalCategorizer() {

        // Returned as is on every exit path, so a failure part-way through still hands execute the
        // questions added so far.
        List<Question> importedQuestion = new ArrayList<Question>();
        // A rule hook can veto the whole import; a failing hook counts as permission (see
        // preImportExternalClassificator).
        final boolean startImport = this.preImportExternalClassificator();
        if (!startImport) {
            return importedQuestion;
        }
        Connection lockConnection = null;
        try {
            // Maps each non-blank trimmed class id to its subproject id; the set adds the empty id
            // so the categorizer also returns mails without a class.
            final Map<String, Integer> classId2ID = new HashMap<String, Integer>();
            final Set<String> classIDs = new HashSet<String>();
            classIDs.add("");
            final List<Subproject> teilprojekts = getProject().getSubprojects();
            for (final Subproject teilprojekt : teilprojekts) {
                String classid = "";
                if (teilprojekt.getClassId() != null) {
                    classid = teilprojekt.getClassId().trim();
                }
                if (!classid.isEmpty()) {
                    classIDs.add(classid);
                    classId2ID.put(classid, teilprojekt.getId());
                }
            }

            final ExternalCategorizer categorizer = new ExternalCategorizer();
            // Returns one Properties object per email id with the categorizer's values, such as
            // ClassId, DocumentId and customer fields, and optionally a Long under "docpoolid".
            final Map<Integer, Properties> table = categorizer.workTwo(getProject(), classIDs);
            // A second connection in auto-commit mode writes the locks and unlocks, so they take
            // effect at once and independently of the transaction on con.
            lockConnection = DBConnectionPoolFactory.getPool().getCon();
            lockConnection.setAutoCommit(true);
            for (final Map.Entry<Integer, Properties> entry : table.entrySet()) {
                final Integer emailID = entry.getKey();
                final Properties classProperties = entry.getValue();
                // Missing "docpoolid" gives 0; the key is removed so it does not end up in the
                // headers or tag matches built from the remaining properties.
                final long docPoolId = classProperties.containsKey("docpoolid") ? ((Long) classProperties.get("docpoolid")).longValue() : 0;
                classProperties.remove("docpoolid");
                // The question is read through con, while its lock goes through lockConnection;
                // email ids without a question are skipped.
                final Question frage = API.getServerAPI().getQuestionAPI().loadFromEmailid(con, emailID, false);
                Log.message("E-Kat-Import von Email: " + emailID);
                if (frage != null) {
                    /*
                     * frage sperren
                     */
                    final long currentTimeMillis = System.currentTimeMillis();
                    // Locks the question with the current time and locker id 2, both in the
                    // database and on the loaded object, so the later store keeps the lock fields
                    // consistent.
                    API.getServerAPI().getQuestionAPI().updateQuestion(lockConnection, frage.getId(), "gesperrtam", currentTimeMillis);
                    API.getServerAPI().getQuestionAPI().updateQuestion(lockConnection, frage.getId(), "gesperrtvon", 2);

                    frage.setLockedAt(currentTimeMillis);
                    frage.setLockedBy(2);

                    // Every value defaults to the empty string, so later blank checks cover both
                    // missing and empty properties.
                    final String classid = classProperties.getProperty("ClassId", "");
                    final String externeid = classProperties.getProperty("ExterneId", "");
                    final String documentid = classProperties.getProperty("DocumentId", "");
                    final String kontaktid = classProperties.getProperty("KontaktId", "");
                    final String msisdn = classProperties.getProperty("MSISDN", "");
                    final String anrede = classProperties.getProperty("Anrede", "");
                    final String vorname = classProperties.getProperty("Vorname", "");
                    final String name = classProperties.getProperty("Name", "");
                    final String kundentyp = classProperties.getProperty("Kundentyp", "");

                    // The class id selects the subproject; an unknown or blank class id gives
                    // null, as do subprojects whose class id was blank.
                    final Integer tpID = classId2ID.get(classid);
                    boolean needsFilter = false;
                    // TP erhalten
                    if ((tpID != null) && (tpID.intValue() > 0)) {
                        frage.setSubprojectId(tpID.intValue());
                    } else {
                        // Without a usable class id, the current subproject id is made
                        // non-negative and the question is marked for filtering below.
                        frage.setSubprojectId(Math.abs(frage.getSubprojectId()));
                        needsFilter = true;
                    }

                    frage.setDocId(documentid);
                    frage.setContactId(kontaktid);
                    frage.setStatus("neu");

                    String header = frage.getHeaders();
                    // Appends one "X-Tagmatch:key=value" line per property, so the categorizer
                    // result is also visible in the stored headers.
                    header = header + getHeadersfromProperties(classProperties);
                    frage.setHeaders(header);
                    /*
                     * Classprops as Tagmatches
                     */
                    addPropertiesAsTagmatches(frage, classProperties);

                    /*
                     * falls kein TP gesetzt wurde, Frage filtern
                     */
                    if (needsFilter) {
                        // Runs the filter path with the subproject cleared, so a filter can set
                        // subproject, status and folder; with no filter match the question keeps
                        // the id from above.
                        filterAfterExternalClassificator(frage);
                    }

                    /*
                     * Vorgang speichern und Kundendaten aktualisieren
                     */
                    final Case vorgang = API.getServerAPI().getCaseAPI().load(con, frage.getCaseId());
                    Customer kunde = null;
                    if (vorgang != null) {
                        API.getServerAPI().getCaseAPI().store(con, vorgang);
                        kunde = API.getServerAPI().getCustomerAPI().load(con, vorgang.getCustomerId());

                        if (kunde != null) {
                            // Each customer field is overwritten only with a non-blank categorizer
                            // value, so empty properties never wipe existing data.
                            if ((msisdn != null) && (msisdn.trim().length() > 0)) {
                                kunde.setMsisdn(msisdn);
                            }
                            if ((anrede != null) && (anrede.trim().length() > 0)) {
                                kunde.setSalutation(anrede);
                            }
                            if ((vorname != null) && (vorname.trim().length() > 0)) {
                                kunde.setFirstname(vorname);
                            }
                            if ((name != null) && (name.trim().length() > 0)) {
                                kunde.setName(name);
                            }
                            if ((kundentyp != null) && (kundentyp.trim().length() > 0)) {
                                kunde.setCustomerType(kundentyp);
                            }
                            if ((externeid != null) && (externeid.trim().length() > 0)) {
                                kunde.setExternalId(externeid);
                            }
                            API.getServerAPI().getCustomerAPI().store(con, kunde, true);
                        }
                    }
                    API.getServerAPI().getQuestionAPI().store(con, frage, true);
                    API.getServerAPI().getQuestionAPI().writeLog(con, 2, frage.getId(), 0, 32, "", false);

                    // Publishes an event for the imported question; the document-pool master is
                    // passed only when the project uses the DOCUMENTPOOL categorizer type,
                    // otherwise an empty string.
                    new AQMessage().questionFromExtCat(getProject().getId(), frage.getId(), getProject().getCategorizerType().equals(Project.ExternalCategorizerType.DOCUMENTPOOL) ? getProject()
                            .getDocPoolMaster() : "", "", "" + docPoolId);
                    importedQuestion.add(frage);
                }
            }
            // One commit covers all questions of this import, so a failure before it is rolled
            // back in the SQLException handler; with an empty table, nothing is committed.
            if (table.entrySet().size() > 0) {
                con.commit();
            }
            // Tells the categorizer that this batch has been taken over, then lets the post-import
            // rule hook refilter the questions before they are unlocked.
            categorizer.workTwoCompleted(getProject());
            this.postImportExternalClassificator(importedQuestion);
            // Unlocking happens only when everything above finished without an exception; the lock
            // fields are reset in the database and on the objects.
            for (final Question frage : importedQuestion) {
                /*
                 * Frage entsperren
                 */
                API.getServerAPI().getQuestionAPI().updateQuestion(lockConnection, frage.getId(), "gesperrtam", new Long(0));
                API.getServerAPI().getQuestionAPI().updateQuestion(lockConnection, frage.getId(), "gesperrtvon", new Integer(0));

                frage.setLockedAt(0);
                frage.setLockedBy(0);
            }

        } catch (final SQLException sqlex) {
            // SQL failures roll back the open transaction on con; other exceptions are only
            // logged, and lockConnection is closed in every case.
            Log.exception(sqlex, true);
            try {
                con.rollback();
            } catch (final Exception e) {
                Log.exception(sqlex, true);
            }
        } catch (final Exception ex1) {
            Log.exception(ex1, true);
        } finally {
            DbUtils.closeQuietly(lockConnection);
        }
        return importedQuestion;
    }

    /**
     * Asks the project's active IServerEmailDemon rule whether the import may start; any Throwable
     * from the lookup or the hook is logged and the import goes ahead.
     */
    private boolean preImportExternalClassificator() {
        try {
            final Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, getProject().getId(), RuleHelper.getLongName(IServerEmailDemon.class));
            return ServerRuleInvoker.ServerEmailDemon_preImportExternalClassificator(rule, con, getProject());
        } catch (final Throwable ex1) {
            Log.exceptionThrowable(ex1);
        }
        return true;
    }

    /**
     * Builds one header line per property in key-set order, for example {ClassId=A1} gives
     * "X-Tagmatch:ClassId=A1\n"; an empty Properties gives "".
     */
    private String getHeadersfromProperties(Properties prop) {
        String result = "";
        final Set<?> set = prop.keySet();
        for (final Iterator<?> iter = set.iterator(); iter.hasNext();) {
            final String key = (String) iter.next();
            result = result + "X-Tagmatch:" + key + "=" + prop.get(key) + "\n";
        }
        return result;
    }

    /**
     * Writes the categorizer properties into the question's page-0 tag matches, first building the
     * question's DocumentContainer meta information if it has none.
     */
    private void addPropertiesAsTagmatches(Question frage, final Properties classProperties) throws Exception {
        if (classProperties.isEmpty()) {
            return;
        }
        MetaInformationInt metaInformation = frage.getMetaInformation("DocumentContainer");
        // Without a stored container, the document is built from the question's SMTP message when
        // there is one and the question type is neither 7 nor 5; otherwise the document factory
        // service builds it.
        if (metaInformation == null) {
            final Attachment message = API.getServerAPI().getSendAPI().createSMTPMessageAttachment(con, frage, frage.getProjectId());
            CDocumentContainer<CDocument> container = new CDocumentContainer<CDocument>();
            if ((message != null) && (frage.getType() != 7) && (frage.getType() != 5)) {
                // The raw message bytes are parsed as a MIME message with a session from the
                // system properties, and the result is turned into an email document.
                final Session session = Session.getInstance(System.getProperties());
                final ByteArrayInputStream myFile = new ByteArrayInputStream(message.getBuffer());
                final Message mimeMessage = new MimeMessage(session, myFile);
                final CDocument document = CDocumentFactory.createEMailDocument(frage, mimeMessage);

                container.addDocument(document);
            } else {
                container = DocumentFactoryClient.getService().createDocument(frage);
            }
            metaInformation = MetaInformationFactory.createMetaInformation("DocumentContainer");
            metaInformation.setContent(container);
            frage.setMetaInformation(metaInformation);
        }
        CDocumentContainer<? extends CDocument> docContainer;
        docContainer = (CDocumentContainer<? extends CDocument>) metaInformation.getContent();

        // A Formtype property sets the form type of the first document in the container.
        final String formtype = (String) classProperties.get("Formtype");
        if (formtype != null) {
            docContainer.getDocument(0).setFormtype(formtype);
        }

        final List<TagMatch> page0Tags = docContainer.getPage0Tags();
        // Indexes the existing tags by identifier; with duplicate identifiers the later tag in the
        // list wins.
        final Map<String, TagMatch> tagIdentifier = new HashMap<String, TagMatch>();
        for (final TagMatch tagMatch : page0Tags) {
            tagIdentifier.put(tagMatch.getIdentifier(), tagMatch);
        }
        // Existing tags get the property value; unknown keys are appended as new tags, so the
        // Formtype key also becomes a tag.
        for (final Map.Entry<Object, Object> property : classProperties.entrySet()) {
            final String key = property.getKey().toString();
            TagMatch tm = tagIdentifier.get(key);
            if (tm != null) {
                tm.setTagValue(property.getValue().toString());
            } else {
                tm = new TagMatch(key, property.getValue().toString());
                page0Tags.add(tm);
            }
        }
    }

    /**
     * Filters an imported question again and, on a match, copies status, subproject, incoming
     * subproject and folder from the filter; returns the filter, or null when none matched.
     */
    private Filter filterAfterExternalClassificator(Question frage) throws SQLException {
        final Account konto = new Account();
        konto.setProjectId(getProject().getId());
        final int tempTeilpro = frage.getSubprojectId();
        // Clearing the subproject is needed because frageFiltern takes the reply-to shortcut for
        // any non-zero subproject id; without a match, the saved id is restored.
        frage.setSubprojectId(0);
        final Filter zielFilter = this.frageFiltern(frage, konto, EmailDaemon.FILTER);
        if (zielFilter != null) {
            // A filter that closes the question sets the working end to the email date plus 1 ms
            // and the idle period to 0, in the database and on the object.
            if (zielFilter.getStatus().equalsIgnoreCase("erledigt")) {
                API.getServerAPI().getQuestionAPI().updateQuestion(con, frage.getId(), "bearbeitungsende", frage.getEmailDate() + 1);
                API.getServerAPI().getQuestionAPI().updateQuestion(con, frage.getId(), "liegezeit", 0);
                frage.setWorkingEnd(frage.getEmailDate() + 1);
                frage.setIdlePeriodTime(0);
            }
            frage.setStatus(zielFilter.getStatus());
            frage.setSubprojectId(zielFilter.getSubprojectId());
            frage.setIncomingSubproject(zielFilter.getSubprojectId());
            // The filter's folder is used only if it can be loaded; otherwise the question gets
            // folder 0.
            final Folder test = API.getServerAPI().getFolderAPI().load(con, zielFilter.getFolder());
            if (test != null) {
                frage.setFolderId(zielFilter.getFolder());
            } else {
                frage.setFolderId(0);
            }
        } else {
            frage.setSubprojectId(tempTeilpro);
        }
        return zielFilter;
    }

    /**
     * <b>Purpose:</b><br>
     * Filtert die Frage mit dem übergebenen Konto.
     */
    public Filter frageFiltern(Question question, Account account, boolean filterLog) throws SQLException {
        Log.debug("frageFiltern (Frage question) START");
        question.setProjectId(getProject().getId());
        // A question that already has a subproject is treated as a reply: with the global default
        // reply-to setting it gets a fake filter for that subproject, otherwise it is cleared and
        // routed like a new request.
        if (question.getSubprojectId() != 0) {
            if (filterLog) {
                Log.message("FILTER: PTME hat bereits TeilprojektID!");
            }
            Log.debug("frageFiltern (Frage question) return 1");
            if (Global.isDefaultReplyTo()) {
                return this.fakeFilter(account, question, question.getSubprojectId(), question.getPriority());
            } else {
                Log.message("Reply-To wird wie neue Anfrage gerouted");
                question.setSubprojectId(0);
            }
        }
        Filter result = null;
        Filter tempFilter;
        // Reloads the project's subprojects so the filter engine works on current data.
        getProject().setSubprojects(API.getServerAPI().getProjectAPI().loadSubprojects(con, getProject().getId(), true));
        tempFilter = this.preFrageFiltern(question, account);
        if (tempFilter == null) {
            // Only the FilterEngine result is followed by storing the question here; a filter
            // returned by the rule hook leaves storing to the caller.
            result = FilterEngine.doFilter(con, question, getProject(), account, this);

            API.getServerAPI().getQuestionAPI().store(con, question);
        } else {
            result = tempFilter;
        }
        return result;
    }

    /**
     * Listener callback from the filter engine; the per-criterion results are ignored.
     */
    public void calculatedFilter(Filter filter, boolean matches, boolean konto, boolean sprache, boolean typ,
            boolean details, boolean schlagworte, boolean header, boolean subject, boolean body) {
    }

    /**
     * Filter engine errors become a demon message of type 1 for the filter's project, added to the
     * unit model.
     */
    @Override
    public void errorOccured(Filter filter, String msg) {
        final IDemonMessage dmo = DemonMessageFactory.getDemonMessage(1, filter.getProjectId());
        dmo.appendErrorMessage(msg);
        unitModel.addErrorMessage(this.getUnit(), dmo);
    }

    /**
     * Runs the post-import rule hook on all imported questions; if it returns a map with
     * "refilter" set to Boolean.TRUE, every question is filtered again and stored.
     */
    private void postImportExternalClassificator(List<Question> importedQuestion) {
        try {
            Map<String, Object> autoreplyparam;
            final Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, getProject().getId(), RuleHelper.getLongName(IServerEmailDemon.class));
            autoreplyparam = ServerRuleInvoker.ServerEmailDemon_postImportExternalClassificator(rule, con, getProject(), importedQuestion, new HashMap<String, Object>());
            if ((autoreplyparam != null) && (autoreplyparam.get("refilter") != null)
                    && autoreplyparam.get("refilter").equals(Boolean.TRUE)) {
                for (final Question question : importedQuestion) {
                    this.filterAfterExternalClassificator(question);
                    API.getServerAPI().getQuestionAPI().store(con, question);
                    // Commits after each refiltered question, so those already done stay stored if
                    // a later one throws; any Throwable is logged and not passed on.
                    con.commit();
                }
                con.commit();
            }
        } catch (final Throwable ex1) {
            Log.exceptionThrowable(ex1);
        }
    }

    /**
     * Lets the rule hook supply a filter: element 0 of the returned list is the Filter, and an
     * optional Boolean at element 1 (default true) decides whether the foundFilter hook may
     * override it.
     */
    private Filter preFrageFiltern(Question question, Account account) {
        final Filter result;
        List filterparam;
        boolean useFoundFilter = true;

        try {
            final Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, account.getProjectId(), RuleHelper.getLongName(IServerEmailDemon.class));
            filterparam = ServerRuleInvoker.ServerEmailDemon_preFrageFiltern(rule, con, question, this.getProject(), account, null);
            // A null or empty list means the rule chose no filter, and the caller falls back to
            // its own routing.
            if ((filterparam == null) || (filterparam.size() <= 0)) {
                return null;
            }
            result = (Filter) filterparam.get(0);
            if (filterparam.size() > 1) {
                useFoundFilter = ((Boolean) (filterparam.get(1))).booleanValue();
            }
            if (useFoundFilter) {
                Vector foundFilterResult;
                foundFilterResult = ServerRuleInvoker.ServerEmailDemon_foundFilter(rule, con, result, question);
                // The override is applied only when exactly four values come back: subproject id,
                // folder id, status and priority, in that order.
                if ((foundFilterResult != null) && (foundFilterResult.size() == 4)) {
                    result.setSubprojectId(((Integer) foundFilterResult.get(0)).intValue());
                    result.setFolder(((Integer) foundFilterResult.get(1)).intValue());
                    result.setStatus((String) foundFilterResult.get(2));
                    result.setPriority(((Integer) foundFilterResult.get(3)).intValue());
                }
            }
        } catch (final Throwable ex1) {
            Log.exceptionThrowable(ex1);
            return null;
        }
        return result;
    }

    /**
     * <b>Purpose:</b><br>
     * Legt einen Filter für Reply-To-Mails an, der auf das übergebene Teilprojekt zeigt.<br>
     * Eine Geschäftsregel kann das Ergebnis überschreiben.
     */
    private Filter fakeFilter(Account konto, Question question, int tpId, int prioritaet) {
        // Builds a filter named "__REPLY_TO_EMAIL__" with status "neu" that routes to tpId with
        // the given priority.
        Log.debug("fakeFilter(int tpId, int prioritaet) Start");
        final Filter fake = new Filter();
        fake.setName("__REPLY_TO_EMAIL__");
        fake.setSubprojectId(tpId);
        fake.setPriority(prioritaet);
        fake.setStatus("neu");
        Log.debug("fakeFilter(int tpId, int prioritaet) End");
        // Writes a log entry with the account name when an account is given, then one with the
        // fake filter's name.
        if (konto != null) {
            this.writeFrageLog(question, 20, konto.getName());
        }
        this.writeFrageLog(question, 18, fake.getName());
        // If the rule hook returns a filter, its subproject, folder, status and priority replace
        // those of the fake filter; only the name stays.
        final Filter resultFilter = this.preFrageFiltern(question, konto);
        if (resultFilter != null) {
            fake.setSubprojectId(resultFilter.getSubprojectId());
            fake.setFolder(resultFilter.getFolder());
            fake.setStatus(resultFilter.getStatus());
            fake.setPriority(resultFilter.getPriority());
        }
        return fake;
    }

    /**
     * <b>Purpose:</b><br>
     * Schreibt eine logeintrag für die Frage
     *
     */
    private void writeFrageLog(Question question, int aktionAccount, String name) {
        try {
            // Only questions that already have a database id are logged; SQL errors are logged and
            // swallowed.
            if (question.getId() > 0) {
                API.getServerAPI().getCommonAPI().writeLog(con, 2, question.getId(), 0, aktionAccount, name, false);
            }
        } catch (final SQLException e) {
            Log.exception(e);
        }
    }

    /**
     * Passes the question's single References header as a one-element array to the full overload,
     * with no case.
     */
    private boolean sendAutoreply(Question newQuestion, Customer kunde, Subproject subproject) throws SQLException, MessagingException {
        String[] referencesLine;
        final String header = newQuestion.getHeader("References");
        referencesLine = new String[]{header};

        Log.loginfo("sendAutoreply found this references-lines in header-field: " + Arrays.toString(referencesLine));
        return sendAutoreply(newQuestion, kunde, subproject, referencesLine, null);
    }

    /**
     * Sends the subproject's quittance mail as an auto-reply and returns true only when it was
     * sent without error.
     */
    private boolean sendAutoreply(Question newQuestion, Customer kunde, Subproject subproject, String[] referencesLine, Case ccase) throws SQLException, MessagingException {
        boolean r = false;
        // A null array is treated as no references.
        if (referencesLine == null) {
            referencesLine = new String[0];
        }
        // Requires an active quittance mail, a positive subproject id, and a References chain
        // whose latest id is not a recorded auto-reply; the last check prevents replying to an
        // auto-reply.
        if (subproject.getAutoReplyConfiguration().isQuittanceMailActive() && (newQuestion.getSubprojectId() > 0)
                && !this.findMessageIDAutoReply(referencesLine, newQuestion.getFrom())) {
            // Customers who do not take auto-answers are skipped; otherwise a blacklist match on
            // the sender blocks the reply.
            boolean access = kunde.isAutoAnswer() ? this.checkBlacklist(newQuestion) : false;
            if (access) {
                Question autoreply = null;
                final Question tmpmail = new Question();
                // The chosen quittance mail is copied into a new question; its meta information
                // ids and its own ids are set to 0 so sending creates new records.
                autoreply = this.loadQuittanceMail(subproject);
                tmpmail.copy(autoreply);
                // MetaInformation-IDs zurücksetzen, damit sie als neue Einträge gelten
                for (final MetaInformationInt meta : tmpmail.getMetaInformationList()) {
                    meta.setId(0);
                }
                tmpmail.setGlobalStatus("in Bearbeitung");
                tmpmail.setId(0);
                tmpmail.setEmailId(0);
                tmpmail.setSubprojectId(subproject.getId());
                // The reply goes to the Return-Path when it is non-blank, otherwise to the From
                // address; encoded words are decoded by clearQP first.
                if (newQuestion.getReturnPath().trim().length() > 0) {
                    tmpmail.setTo(clearQP(newQuestion.getReturnPath()));
                } else {
                    tmpmail.setTo(clearQP(newQuestion.getFrom()));
                }
                tmpmail.setFrom(clearQP(subproject.getReplyAddress()));
                tmpmail.setEmailDate(newQuestion.getEmailDate());
                tmpmail.setCaseId(newQuestion.getCaseId());
                tmpmail.setAutoAnswer(true);
                if (newQuestion.getSubject() != null) {
                    tmpmail.setAutoAnswerSubject(newQuestion.getSubject());
                } else {
                    tmpmail.setAutoAnswerSubject("");
                }
                tmpmail.setForwardedTo(tmpmail.getTo());

                // CC recipients of the original mail are copied only when the auto-reply
                // configuration does not ignore CC.
                tmpmail.setSendToCC(!subproject.getAutoReplyConfiguration().isIgnoreCC());
                if (!subproject.getAutoReplyConfiguration().isIgnoreCC()) {
                    tmpmail.setCC(newQuestion.getCC());
                }

                // The customer limit check and the preAutoReplySend rule hook both have to allow
                // sending.
                if (this.isAutoReplyAllowed(newQuestion, kunde, subproject, tmpmail)) {
                    this.resolveAutoReplyMX(tmpmail, newQuestion, kunde);

                    final Email em = tmpmail;
                    // References points at the original mail's message id, tying the auto-reply to
                    // it in the recipient's thread.
                    em.setReferences(newQuestion.getMessageId());

                    em.setOperatorId(0);
                    try {

                        r = true;
                        // sendDirectly returns a buffer of error text; an empty buffer means the
                        // send succeeded.
                        final StringBuffer exBuffer = ReceiveUtil.sendDirectly(con, em, 0, false, false, true, false, false, kunde);
                        if (exBuffer.length() > 0) {
                            r = false;
                        }
                        if (r) {
                            // The customer's daily counter and timestamp are updated only when the
                            // project has a count or time limit configured.
                            if ((getProject().getAutoReplayMaxCount() != 0) || (getProject().getAutoReplyMaxTime() != 0)) {
                                kunde.setAutoReplyCount(kunde.getAutoReplyCount() + 1);
                                kunde.setAutoReplyTime(System.currentTimeMillis());
                                API.getServerAPI().getCustomerAPI().store(con, kunde, true);
                            }
                            try {
                                // Records the auto-reply's message id so that
                                // findMessageIDAutoReply recognises mails referring to it; an
                                // IllegalArgumentException from storing is only logged as a
                                // warning.
                                API.getServerAPI().getAutoReplyAPI().store(con, em.getMessageId(), newQuestion.getFrom(), true);
                            } catch (final IllegalArgumentException e) {
                                Log.logwarn(e.getMessage());
                            }
                            final Answer fakeAntwort = new Answer();
                            fakeAntwort.setQuestionId(newQuestion.getId());
                            fakeAntwort.setEmailId(newQuestion.getEmailId());
                            fakeAntwort.setFrom(clearQP(tmpmail.getFrom()));
                            fakeAntwort.setTo(clearQP(tmpmail.getTo()));
                            fakeAntwort.setBody(tmpmail.getBody());
                            fakeAntwort.setEmailDate(System.currentTimeMillis());
                            fakeAntwort.setSendTime(System.currentTimeMillis());
                            try {
                                API.getServerAPI().getQuestionAPI().writeLog(con, 2, newQuestion.getId(), 0, 19, bundle.getString("emailDemon.TXs3") + " " + this.AUTOREPLY_SENT, false);
                            } catch (final Exception e) {
                                Log.exception(e, true);
                            }
                        } else {
                            // A failed send produces a demon message with the bundle texts as info
                            // and the send error as message.
                            final String info = bundle.getString("ReceiveThread.TX3") + bundle.getString("MonitorThread.TX3") + bundle.getString("MonitorThread.TX4");
                            this.createDemonMessageObject(AUTOREPLY, tmpmail, subproject.getName(), info, exBuffer.toString());
                        }
                    } catch (final Exception ex2) {
                        Log.exception(ex2, true);
                    }
                }
                // The post-send hook runs whenever the blacklist check passed, also when sending
                // was not allowed or failed.
                this.postAutoReplySend(subproject, newQuestion, kunde, tmpmail);
            }
        }
        return r;
    }

    private boolean checkBlacklist(Email newQuestion) throws SQLException {
        final java.util.List<BlacklistData> result = API.getServerAPI().getBlacklistAPI().loadBlacklistdata(con);
        Pattern pattern;
        for (final BlacklistData data : result) {
            String buffer = data.getEmail();
            // A null or empty entry becomes ".*", which matches every sender, so one blank entry
            // blocks all auto-replies; an invalid pattern throws PatternSyntaxException.
            if ((buffer == null) || buffer.equals("")) {
                buffer = ".*";
            }
            pattern = Pattern.compile(buffer);
            String buffer2 = newQuestion.getFrom();
            if (buffer2 == null) {
                buffer2 = "";
            }
            final boolean check = pattern.matcher(buffer2).find();
            if (check) {
                return false;
            }
        }
        return true;
    }

    /**
     * Chooses between the normal and the alternative quittance mail; the alternative is used only
     * when it is filled and the current time counts as off-working time under the configured rule.
     */
    private Question loadQuittanceMail(Subproject subproject) throws SQLException {
        this.initQuittances(subproject);
        if (subproject.isAlternativeQuittanceFilled()) {
            final long currentTimeMillis = System.currentTimeMillis();
            // With sending off working time, the subproject must have working times and the
            // current moment must fall outside its escalation week times; otherwise the auto-reply
            // configuration decides.
            if (subproject.getAutoReplyConfiguration().isSendOffWorkingTime()) {
                if (subproject.isWorkTime() && !subproject.getEscalationWeekTimes().isWorkingTime(currentTimeMillis)) {
                    return subproject.getAlternativeQuittance();
                }
            } else if (subproject.getAutoReplyConfiguration().isOffWorkingTime(currentTimeMillis)) {
                return subproject.getAlternativeQuittance();
            }
        }
        return subproject.getQuittance();
    }

    /**
     * Loads the quittance mails once per subproject object; the alternative mail id -1 means there
     * is none.
     */
    private void initQuittances(Subproject subproject) throws SQLException {
        if (subproject.getQuittance() == null) {
            final int alternativeQuittanceMail = subproject.getAutoReplyConfiguration().getAlternativeQuittanceMail();
            if (alternativeQuittanceMail != -1) {
                subproject.setAlternativeQuittance(API.getServerAPI().getQuestionAPI().load(con, alternativeQuittanceMail, true));
            }
            subproject.setQuittance(API.getServerAPI().getQuestionAPI().load(con, subproject.getAutoReplyConfiguration().getQuittanceMail(), true));
        }
    }

    /**
     * <b>Purpose:</b><br>
     * Sucht eine MessageId in einer AutoReply liste
     *
     */
    private boolean findMessageIDAutoReply(String[] referencesLine, String email) throws MessagingException, SQLException {
        Log.debug("findMessageIDAutoReply(Message msg, String email) Start");
        final Vector<String> vrefs = new Vector<String>();
        if (referencesLine == null) {
            Log.debug("findMessageIDAutoReply(Message msg, String email) return 1");
            return false;
        }
        // Splits every references line at spaces and collects all ids in order, so the last
        // element is the most recent reference of the last line.
        for (int refsLauf = 0; refsLauf < referencesLine.length; refsLauf++) {
            final StringTokenizer st = new StringTokenizer(referencesLine[refsLauf], " ");
            while (st.hasMoreTokens()) {
                vrefs.add(st.nextToken());
            }
        }
        if (vrefs.size() > 0) {
            final String msgid = vrefs.lastElement();
            String currentref = null;
            // Ids without a leading '<' are wrapped, e.g. "b@y" becomes "<b@y>"; an id already
            // starting with '<' is used as is.
            if ((msgid.length() > 0) && (msgid.charAt(0) == '<')) {
                currentref = msgid;
            } else {
                currentref = '<' + msgid + '>';
            }
            if (API.getServerAPI().getAutoReplyAPI().check(con, currentref)) {
                Log.debug("findMessageIDAutoReply(Message msg, String email) return 2");
                return true;
            }
        }
        Log.debug("findMessageIDAutoReply(Message msg, String email) End");
        return false;
    }

    /**
     * Computes the customer limit decision and hands it to the rule hook as its default.
     */
    private boolean isAutoReplyAllowed(Question newQuestion, Customer kunde, Subproject subproject, Question tmpmail) throws SQLException {
        final boolean autoreplysend;
        autoreplysend = this.checkProjektAutoReply(kunde);
        return this.preAutoReplySend(subproject, newQuestion, kunde, tmpmail, autoreplysend);
    }

    /**
     * <b>Purpose:</b><br>
     * Kontrolliert, ob dem Kunden eine AutoReply-Mail gesendet werden darf
     *
     */
    public boolean checkProjektAutoReply(Customer kunde) throws SQLException {

        // A missing customer has no counters, so sending is allowed.
        if (kunde == null) {
            return true;
        }
        // The project values must stay within the array bounds: 0 to 6 for the count, 0 to 9 for
        // the time.
        final int maxCount = this.countA[getProject().getAutoReplayMaxCount()];
        final int maxTime = this.timeA[getProject().getAutoReplyMaxTime()];
        if ((maxCount != 0) || (maxTime != 0)) {
            Log.message("maxCount: " + maxCount + " maxTime:" + maxTime);
            final int kundeAutoReplySent = kunde.getAutoReplyCount();
            final long kundeAutoReplyTime = kunde.getAutoReplyTime();
            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(kundeAutoReplyTime);
            final int lasttimed = cal.get(Calendar.DAY_OF_YEAR);
            final Calendar aktcal = Calendar.getInstance();
            aktcal.setTimeInMillis(System.currentTimeMillis());
            final int aktdayd = aktcal.get(Calendar.DAY_OF_YEAR);
            // If the last auto-reply was on another day of the year, the counters are reset and
            // stored, and sending is allowed without checking the limits.
            if (lasttimed != aktdayd) {
                kunde.setAutoReplyCount(0);
                kunde.setAutoReplyTime(0);
                API.getServerAPI().getCustomerAPI().store(con, kunde, true);
            } else if (((maxCount != 0) && (kunde.getAutoReplyCount() >= maxCount))
                    || ((maxTime != 0) && (System.currentTimeMillis() - kunde.getAutoReplyTime() <= maxTime * 60 * 1000))) {
                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE d. MMM  yyyy, HH:mm");
                final String time = simpleDateFormat.format(new Date(kundeAutoReplyTime));
                Log.message("KundeID:" + kunde.getId() + " Sent: " + kundeAutoReplySent + " Time:" + time);
                return false;
            }
        }
        return true;
    }

    /**
     * The rule hook gets the default decision under "autoreplysend" and may return a Boolean under
     * "action" to override it; a missing result or any Throwable keeps the default.
     */
    private boolean preAutoReplySend(Subproject tmptp, Question newQuestion, Customer kunde, Question tmpmail, boolean autoreplysend) {
        HashMap<String, Object> autoreplyparam;
        try {
            final Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, getProject().getId(), RuleHelper.getLongName(IServerEmailDemon.class));
            final HashMap<String, Object> paramHM = new HashMap<String, Object>();
            paramHM.put("autoreplysend", new Boolean(autoreplysend));
            autoreplyparam = ServerRuleInvoker.ServerEmailDemon_preAutoReplySend(rule, con, newQuestion, tmpmail, kunde, tmptp, paramHM);
            if ((autoreplyparam == null) || autoreplyparam.isEmpty() || (autoreplyparam.get("action") == null)) {
                return autoreplysend;
            }
            return ((Boolean) (autoreplyparam.get("action"))).booleanValue();
        } catch (final Throwable ex1) {
            Log.exceptionThrowable(ex1);
            return autoreplysend;
        }
    }

    /**
     * <b>Purpose:</b><br>
     * Ersetzt die MX-Tags im Text der AutoReply-Mail
     *
     */
    private void resolveAutoReplyMX(Question tmpmail, Question frage, Customer kunde) {
        // Replaces MX tags in the auto-reply body with values from the original question, its case
        // when the case id is positive, and the customer; on an exception the body stays
        // unchanged.
        try {
            final MXTagTable mXTagTable = new MXTagTable(Global.getCustomerBasisBundle());
            mXTagTable.clearReplacementsTable();
            mXTagTable.initQuestion(frage, true);
            if (frage.getCaseId() > 0) {
                mXTagTable.initCase(new Case(frage.getCaseId()));
            }
            if (kunde != null) {
                mXTagTable.initCustomer(kunde);
            }
            final MailParser parser = new MailParser();
            parser.setMail(tmpmail.getBody());
            parser.setReplacements(mXTagTable.getReplacementsTable());
            tmpmail.setBody(parser.getMail());
        } catch (final Exception e) {
            Log.exception(e);
        }
    }

    /**
     * <b>Purpose:</b><br>
     * mit dieser methode fuegt man ein neues DemonMessageObject der Fehlerliste hinzu
     */
    private void createDemonMessageObject(String key, Question question, String teilprojectName, String info, String msg) {
        // The status key is key + email id + "_" + question id + current millis, e.g. key "X",
        // email 12, question 34, millis 1000 gives "X12_341000".
        final IDemonMessage dmo = DemonMessageFactory.getDemonMessage(1, question, getProject().getId());
        dmo.setDmoStatus(key + question.getEmailId() + "_" + question.getId() + System.currentTimeMillis());
        dmo.setEmailStatus(question.getStatus());
        dmo.setSubprojectId(question.getSubprojectId());
        dmo.setProjectName(getProject().getName());
        dmo.setSubprojectName(teilprojectName);
        // Blank info is not added; the message text is always appended.
        if (info.trim().length() > 0) {
            dmo.addInfo(info);
        }
        dmo.appendErrorMessage(msg);
        unitModel.addErrorMessage(this.getUnit(), dmo);
    }

    /**
     * Runs the post-auto-reply rule hook; a failing rule lookup and a failing hook are each
     * logged, and neither propagates.
     */
    private void postAutoReplySend(Subproject tmptp, Question newQuestion, Customer kunde, Question tmpmail) {
        Rule rule;
        try {
            rule = API.getServerAPI().getRuleAPI().getActiveRule(con, getProject().getId(), RuleHelper.getLongName(IServerEmailDemon.class));
            try {
                ServerRuleInvoker.ServerEmailDemon_postAutoReplySend(rule, con, newQuestion, tmpmail, kunde, tmptp, null);
            } catch (final Throwable ex1) {
                Log.exceptionThrowable(ex1);
            }
        } catch (final Exception ex) {
            Log.exception(ex, true);
        }
    }

    /**
     * <b>Purpose:</b><br>
     * Forwards a question to an external address if the subproject has defined an external address,
     * that address is used for forwarding and it wasn't sent from that address
     *
     */
    private void sendExternal(Subproject subproject, Question question, boolean reportCompleted, Customer customer, String[] referencesLines) throws SQLException, MessagingException {
        final boolean externeStelle = this.isExternal(subproject, question, referencesLines);
        final String oldTo = question.getTo();
        if (externeStelle && getProject().isExternalForwarding()
                && this.preExternalSend(subproject, question, customer)
                && (question.getSubprojectId() > 0)) {
            try {
                boolean reserviertFLAG = false;
                // If checkMyAddress accepts the external address, no mail is sent; instead an
                // alarm demon message with the question's subject and body is queued.
                if (!ReceiveUtil.checkMyAddress(con, "", getProject(), subproject.getExternalEmail())) {
                    // zweite gleiche email pr&uuml;fen ob die gleiche quelle ist
                    if (ReceiveUtil.checkgetWeitergeleitetAnProjekt(con, subproject.getExternalEmail())) {
                        reserviertFLAG = true;
                    }
                    question.setForwardedTo(subproject.getExternalEmail());
                    question.setTo(subproject.getExternalEmail());
                    // Counts the question as forwarded for its subproject in the report map.
                    reports.put(4, question.getSubprojectId());
                    question.setSendToCC(!subproject.isIgnoreCC_Ext());
                    // With external reply, the question stays open as "extern-weitergeleitet" and
                    // escalation timing starts; without it, a successful forward closes the
                    // question.
                    if (subproject.isExternalReply()) {
                        question.setReserved(reserviertFLAG);
                        question.setStatus("extern-weitergeleitet");
                        API.getServerAPI().getQuestionAPI().store(con, question, true);
                        // Log schreiben
                        API.getServerAPI().getQuestionAPI().writeLog(con, 2, question.getId(), 0, 11, subproject.getExternalEmail(), false);
                        ReceiveUtil.fakeReportTeilprojektExternStelle(con, "", question.getId());
                        // Bearbeitungszeit f&uuml;r die Eskalationsstelle setzen
                        int frageid = 0;
                        if (question.getOrginal() != 0) {
                            frageid = question.getOrginal();
                        } else {
                            frageid = question.getId();
                        }
                        API.getServerAPI().getQuestionAPI().setEscalationStart(con, frageid, System.currentTimeMillis());
                        if (frageid == question.getId()) {
                            question.setEscalationStart(System.currentTimeMillis());
                        }
                        // A copy with ids reset and CC/BCC cleared is prepared before sending; on
                        // success it gets the sent message id and is stored as a new question
                        // record.
                        final Question fakeFrage = new Question();
                        fakeFrage.copy(question);
                        for (final MetaInformationInt meta : fakeFrage.getMetaInformationList()) {
                            meta.setId(0);
                        }
                        fakeFrage.setId(0);
                        fakeFrage.setEmailId(0);
                        fakeFrage.setCC("");
                        fakeFrage.setBCC("");
                        boolean r = true;
                        final StringBuffer exBuffer = ReceiveUtil.sendDirectly(con, question, 0, false, false, true, false, false);
                        // The recipient is switched back after sending, so the stored question
                        // keeps its original To address.
                        question.setTo(oldTo);
                        if (exBuffer.length() > 0) {
                            r = false;
                        }
                        if (r) {
                            fakeFrage.setMessageId(question.getMessageId());
                            API.getServerAPI().getQuestionAPI().store(con, fakeFrage, true);
                            try {
                                // Records the forwarded message id with the external address and
                                // false as third argument, unlike the auto-reply entry, which
                                // passes true.
                                API.getServerAPI().getAutoReplyAPI().store(con, question.getMessageId(), subproject.getExternalEmail(), false);
                            } catch (final IllegalArgumentException e) {
                                Log.logwarn(e.getMessage());
                            }
                        } else {
                            // A failed forward puts the question back to "neu" with the send error
                            // in its comment, and queues a demon message.
                            question.setStatus("neu");
                            question.setComment("Error while forwarding this question:\n" + exBuffer.toString());
                            API.getServerAPI().getQuestionAPI().store(con, question, true);
                            this.createDemonMessageObject(this.FORWARDE_EXTERNAL_RESPONSE, question, subproject.getName(), bundle.getString("MonitorThread.TX4"), exBuffer.toString());
                        }
                    } else {
                        final StringBuffer exBuffer = ReceiveUtil.sendDirectly(con, question, 0, false, false, true, false, false);
                        question.setTo(oldTo);
                        if (exBuffer.length() == 0) {
                            question.setStatus("erledigt");
                            // Counts a completed question only if it was not already completed
                            // when execute started, so completion is not reported twice.
                            if (!reportCompleted) {
                                reports.put(2, question.getSubprojectId());
                            }
                            ReceiveUtil.fakeReportTeilprojektExternStelle(con, "", question.getId());
                        } else {
                            question.setComment("Error while forwarding this question:\n" + exBuffer.toString());
                            this.createDemonMessageObject(this.FORWARD_EXTERNAL, question, subproject.getName(), bundle.getString("MonitorThread.TX4"), exBuffer.toString());
                        }
                        // Stored in both outcomes, so either the "erledigt" status or the error
                        // comment is saved.
                        API.getServerAPI().getQuestionAPI().store(con, question, true);
                    }
                } else {
                    final Question alarm = new Question();
                    alarm.copy(question);
                    alarm.setSubject(bundle.getString("emailDemon.TX184") + getProject().getName());
                    final String error = bundle.getString("emailDemon.TX185") + bundle.getString("emailDemon.TX186")
                            + bundle.getString("emailDemon.TX187") + bundle.getString("emailDemon.TX188")
                            + subproject.getName() + ".\n\n" + bundle.getString("emailDemon.TX190")
                            + bundle.getString("emailDemon.TX191") + bundle.getString("emailDemon.TX192")
                            + question.getSubject() + "\n" + question.getBody();
                    this.createDemonMessageObject(this.FORWARD_EXTERNAL, alarm, subproject.getName(), "", error);
                }
            } finally {
                // The post-forward hook runs whenever the forwarding conditions were met, also
                // when sending failed or threw.
                this.postExternalSend(subproject, question, customer);
            }
        }

    }

    /**
     * External means a non-blank external address and references that do not end in a recorded
     * auto-reply.
     */
    private boolean isExternal(Subproject subproject, Question newQuestion, String[] referencesLines) throws MessagingException, SQLException {
        boolean external = !subproject.getExternalEmail().trim().isEmpty();
        if (external && this.findMessageIDAutoReply(referencesLines, newQuestion.getFrom())) {
            external = false;
        }
        return external;
    }

    /**
     * Returns the rule's Boolean under "action", or true when the result is missing or empty, or
     * when the lookup or hook throws.
     */
    private boolean preExternalSend(Subproject subproject, Question question, Customer customer) {
        HashMap externalparam;
        Rule rule;
        try {
            rule = API.getServerAPI().getRuleAPI().getActiveRule(con, getProject().getId(), RuleHelper.getLongName(IServerEmailDemon.class));
            try {
                externalparam = ServerRuleInvoker.ServerEmailDemon_preExternalSend(rule, con, question, customer, subproject, null);
                if ((externalparam == null) || externalparam.isEmpty() || (externalparam.get("action") == null)) {
                    return true;
                }
                return ((Boolean) (externalparam.get("action"))).booleanValue();
            } catch (final Throwable ex1) {
                Log.exceptionThrowable(ex1);
                return true;
            }
        } catch (final Exception ex) {
            Log.exception(ex, true);
            return true;
        }
    }

    /**
     * Runs the post-forward rule hook; failures of the lookup and of the hook are logged
     * separately and not passed on.
     */
    private void postExternalSend(Subproject subproject, Question question, Customer customer) {
        Rule rule;
        try {
            rule = API.getServerAPI().getRuleAPI().getActiveRule(con, getProject().getId(), RuleHelper.getLongName(IServerEmailDemon.class));
            try {
                ServerRuleInvoker.ServerEmailDemon_postExternalSend(rule, con, question, customer, subproject, null);
            } catch (final Throwable ex1) {
                Log.exceptionThrowable(ex1);
            }
        } catch (final Exception ex) {
            Log.exception(ex, true);
        }
    }

    /**
     * <b>Purpose:</b><br>
     * Inkrementiert im Bezug auf ein ausgewähltes Teilprojekt die Fragenmenge<br>
     * 1 -Frage aus Anwort
     * 2 -erledigte Fragenmenge
     * 3 -eingehende Fragenmenge
     * 4 -extern-weitergeleitet
     */
    private void updateEmailReport() throws SQLException {
        if (reports.containsKey(1)) {
            API.getServerAPI().getEmailReport().reply(con, reports.get(1));
        }
        if (reports.containsKey(2)) {
            API.getServerAPI().getEmailReport().completed(con, reports.get(2));
        }
        if (reports.containsKey(3)) {
            API.getServerAPI().getEmailReport().incoming(con, reports.get(3));
        }
        if (reports.containsKey(4)) {
            API.getServerAPI().getEmailReport().forwarded_auto(con, reports.get(4));
        }
        reports.clear();
    }

    /**
     * Decodes every MIME encoded-word in the text and keeps the rest; e.g. "=?UTF-8?Q?A_B?= <a@b>"
     * becomes "A B <a@b>".
     */
    public static String clearQP(String from) {
        try {
            final Pattern p = Pattern.compile("=\\?.+?\\?="); // MIME encoded-word, e.g. =?ISO-8859-1?Q?...?=
            Matcher m = p.matcher(from);
            // After each replacement the matcher is rebuilt on the new string, because the old one
            // refers to the text before decoding.
            while (m.find()) {
                final String replaced = MimeUtility.decodeWord(m.group(0));
                from = (m.start() > 0 ? from.substring(0, m.start()) : "") + replaced
                        + (m.end() < from.length() ? from.substring(m.end()) : "");
                m = p.matcher(from);
            }
        } catch (final ParseException e) {
            Log.exception(e);
        } catch (final UnsupportedEncodingException e) {
            Log.exception(e);
        }

        return from;
    }
}
