/*
 * Sends e-mails of one project that were held in a monitored state, once both the operator's and
 * the subproject's maximum monitoring time have passed. A run takes one pooled connection into the
 * shared con field and selects the due answer and question ids. It caps them at 2500, then loads
 * and locks each entry and drops those whose lock is refused. For each remaining entry a pre-send
 * rule may veto sending; otherwise the entry is sent, a post-send rule runs, and its lock is
 * released. Successful sends are stored and announced, failed ones are put on requeue and reported
 * to the unit model, and the run's changes are committed together at the end.
 */
package de.zalronix.mediatrix.server.daemon.email;

import de.zalronix.base.Global;
import de.zalronix.base.MediatrixServerBundle;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.DemonMessageFactory;
import de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerEmailDemon;
import de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerMonitor;
import de.zalronix.mediatrix.api.interfaces.demon.IDemonMessage;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.base.Lock;
import de.zalronix.mediatrix.data.base.LockResult;
import de.zalronix.mediatrix.data.rule.Rule;
import de.zalronix.mediatrix.modules.businessrules.tools.RuleHelper;
import de.zalronix.mediatrix.modules.businessrules.tools.ServerRuleInvoker;
import de.zalronix.mediatrix.modules.events.AQMessage;
import de.zalronix.mediatrix.modules.tools.eflow.ExternalCategorizer;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import javax.mail.Message;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Job for monitored answers and questions. Once their monitoring time
 * has passed, this job sends them.
 *
 */
public class EMailMonitorJob extends AbstractEmailJob {

    // Resourcebundle used in this class
    private final ResourceBundle bundle = MediatrixServerBundle.getBundle("de/zalronix/mediatrix/server/demon/Demon");
    // Strings from Resourcebundle
    final String MONITORED = bundle.getString("emailDemon.TX2");
    // List for error messages
    private final List<IDemonMessage> errorListe = Collections.synchronizedList(new ArrayList<IDemonMessage>());
    // Database-connection
    private Connection con;
    // Dateformat for Mail Sending
    private static final SimpleDateFormat sdf = new SimpleDateFormat("EE dd MMM yyyy kk:mm:ss zzz");
    /**
     * Indicator to send failure
     */
    private static final String SEND_FAILED = "_SEND_FAILED_REQUEUE_";
    /**
     * SQL to find all watched users answers (Overlapping)
     */
    private static final String SQL_FIND_WATCHED_USERS_ANSWERS = "select antwort.id ,"
        + " teilprojekt.id as tpid,"
        + "        teilprojekt.projektid as pid,"
        + "        teilprojekt.name  as tpname"
        + " from antwort, frage, email, teilprojekt, mitarbeiter where teilprojekt.id=frage.teilprojektid and "
        + "      frage.id=antwort.frageid and "
        + " (antwort.sendtime <= ? - mitarbeiter.maxueberwachungsdauer and antwort.sendtime <= ? - teilprojekt.maxueberwachungsdauer) and "
        + "      antwort.status='ueberwacht' and "
        + "      antwort.gesperrtvon = 0 and "
        + "      antwort.emailid=email.id and "
        + "      ABS(email.mid)=mitarbeiter.id and "
        + "      antwort.geloeschtam =0 AND "
        + "      projektid = ?";
    /**
     * SQL to find all watched users questions (Overlapping)
     */
    private static final String SQL_FIND_WATCHED_USERS_QUESTION = "select frage.id ,"
        + " teilprojekt.id as tpid,"
        + "        teilprojekt.projektid as pid,"
        + "        teilprojekt.name  as tpname"
        + " from  frage, email, teilprojekt, mitarbeiter where teilprojekt.id=frage.teilprojektid and "
        + "      (email.emaildate <= ? - teilprojekt.maxueberwachungsdauer and email.emaildate <= ? - mitarbeiter.maxueberwachungsdauer) and "
        + "      frage.status='ueberwacht' and "
        + "      frage.gesperrtvon = 0 and "
        + "      ABS(frage.emailid)=email.id and "
        + "      email.mid=mitarbeiter.id and "
        + "      frage.geloeschtam =0 AND "
        + "      projektid = ?";
    // ThreadModel-instance
    private final UnitModel unitModel;

    /**
     * The unit and project go to the base job and define what execute works on; unitModel receives
     * the error messages built when a send fails.
     */
    public EMailMonitorJob(final String unit, final Project project, final UnitModel unitModel) {
        super(unit, project);
        this.unitModel = unitModel;
    }

    /**
     * Entry point for the scheduler thread; any Exception from execute is logged here instead of
     * leaving the thread.
     */
    @Override
    public void run() {
        try {
            execute();
        } catch (final Exception e) {
            Log.exception(e);
        }
    }

    /**
     * Main source for monitoring. Finds all answers and questions
     * with the state monitored which belong to the specified project
     * and sends them.
     * A run handles a maximum of 2500 entries. If another thread (thread with different unit)
     * locks an entry, this entry will not be sent (removed from queue)!
     */
    private void execute() {
        // The unit name is set on the shared unit info before any database work, so code that
        // reads the current unit during this run sees this job's unit.
        UnitDirectory.getInstance().getUnitInfo().setUnitName(getUnit());
        Log.message("EMailMonitorJob runs with unit: " + getUnit());
        Log.message("EmailMonitorJob runs with project " + getProject().getName());

        try {
            Log.message("EMailMonitorJob.run () START");
            // SimpleDateFormat keeps mutable state and is not thread-safe, and sdf is static and
            // shared by every job instance, so formatting is guarded by a lock on it.
            synchronized (EMailMonitorJob.sdf) {
                Log.message("EMailMonitorJob start time: " + (EMailMonitorJob.sdf).format(new Date()));
            }

            // The connection is kept in the field con because every helper method below reads it
            // instead of taking it as a parameter; they must only run between this assignment and
            // the release in the finally block.
            con = DBConnectionPoolFactory.getPool().getCon();
            try {
                // With auto-commit off, the loading, locking, send bookkeeping and lock release of
                // all entries form one transaction; if switching it off fails, the run continues
                // after logging.
                con.setAutoCommit(false);
            } catch (final SQLException ex) {
                Log.exception(ex, true);
            }
            try {
                // The returned set holds only entries that were loaded and whose lock was not
                // refused.
                final Set<ResultTupel> answers = getMonitoredAnswersAndQuestions();
                for (final ResultTupel                            item : answers) {
                    // Answers use lock type 5 and questions type 4, the same types used when
                    // locking them in getAnswersAndQuestionsFromIds; type and id stay 0 only for a
                    // typ matching neither constant.
                    int type = 0;
                    int id = 0;
                    if (item.typ == ResultTupel.ANTWORT) {
                        // answer
                        Log.debug("Bearbeite ueberwachte Antwort-ID: " + item.answer);
                        type = 5;
                        id = item.answer.getId();
                        // If the pre-send rule returns false, neither sending nor the post-send
                        // rule happens, but the lock is still released below, so a later run can
                        // select the entry again while it stays monitored.
                        if (preSendMonitored(item.answer, item.projektId, item.teilprojektId, null)) {
                            sendAnswer(item);
                            postSendMonitored(item.answer, item.projektId, item.teilprojektId, null);
                        }
                    } else if (item.typ == ResultTupel.FRAGE) {
                        // question
                        Log.debug("Bearbeite ueberwachte Frage-ID: " + item.question);
                        type = 4;
                        id = item.question.getId();
                        if (preSendMonitored(item.question, item.projektId, item.teilprojektId, null)) {
                            sendQuestion(item);
                            postSendMonitored(item.question, item.projektId, item.teilprojektId, null);
                        }
                    }
                    // The lock is released for every processed entry, whether it was sent, failed
                    // or vetoed.
                    final Lock lock = new Lock(type, id, false);
                    API.getServerAPI().getLockAPI().releaseLock(con, lock, 2, "0", new Long(System.currentTimeMillis()));
                }

                // The commit comes only after the whole batch, so an exception that escapes the
                // loop rolls back the database changes of all entries of this run, not just the
                // failing one.
                con.commit();
            } catch (final Exception ex) {
                try {
                    // The rollback covers every change made on con since auto-commit was switched
                    // off, including those of entries processed before the failure.
                    con.rollback();
                } catch (final Exception ex1) {
                    Log.message("Couldn't roll back transaction on database-server: MonitorThread");
                    Log.exception(ex1, true);
                }
                Log.exception(ex, true);
            }
        } catch (final Exception ex) {
            Log.exception(ex, true);
        } finally {
            // The connection goes back to the pool in every case, and the field is cleared so a
            // later run cannot reuse a returned connection.
            if (con != null) {
                DBConnectionPoolFactory.getPool().releaseCon(con);
                con = null;
            }
        }

        Log.message("MonitorThread.run () END");
    }

    /**
     * Retrieves all monitored answers and questions which belongs to the specified project. Limit at 2500 entries!
     *
     * @return Set of locked answers and questions
     * @throws SQLException
     */
    @SuppressWarnings(value = { "unchecked" })
    private Set<ResultTupel> getMonitoredAnswersAndQuestions () throws SQLException {
        Log.debug("getMonitoredAnswers () START");

        // getMonitoredByOperator fills and returns this same set; the HashSet collapses rows
        // repeating the same id and typ, since ResultTupel equality ignores the subproject fields.
        Set<ResultTupel> result = new HashSet<ResultTupel>();
        result = getMonitoredByOperator(result);
        int i;
        /**
         * Reduce Answers to 2500 with iterator
         */
        if (result.size() >= 2500) {
            Log.debug("getMonitoredAnswers has reaches limit of 2500 answers, shortening...");
            final Set<ResultTupel> capped = new HashSet<ResultTupel>(2500);
            i = 0;
            for (final Iterator<ResultTupel> iterator = result.iterator(); iterator.hasNext();) {
                final ResultTupel resultTupel = iterator.next();
                // The counter is checked before adding, so exactly 2500 tupels are copied; a set
                // of exactly 2500 is copied whole.
                if (i >= 2500) {
                    break;
                }
                capped.add(resultTupel);
                i++;
            }
            result = capped;
        } // end if

        /**
         * Load the returned ResultTupels with answers and questions. returnes a set with Answers and additional Question
         * IDs;
         */
        result = getAnswersAndQuestionsFromIds(result);

        Log.debug("getMonitoredAnswers () END");
        return result;
    } // end getMonitoredAnswers

    /**
     * Monitored Answers and Questions by Operator
     *
     * @param  result Set the found entries are added to
     * @throws SQLException
     */
    private Set<ResultTupel> getMonitoredByOperator (final Set<ResultTupel> result) throws SQLException {
        Log.debug("getMonitoredByOperator () START");
        // Open PreparedStatement
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = con.prepareStatement(SQL_FIND_WATCHED_USERS_ANSWERS);
            // One timestamp serves both queries, so answers and questions are judged against the
            // same moment. Each query requires the time to lie before now minus the operator's and
            // before now minus the subproject's maximum monitoring duration, so the larger
            // duration decides. Example: now 1,000,000, operator 60,000 and subproject 120,000
            // give a cut-off of 880,000.
            final long currentTime = System.currentTimeMillis();
            st.setLong(1, currentTime);
            st.setLong(2, currentTime);
            st.setInt(3, getProject().getId());
            // Execute Statement
            rs = st.executeQuery();
            while (rs.next()) {
                final int antwortId = rs.getInt("id");
                final int teilprojektId = rs.getInt("tpid");
                final int projektId = rs.getInt("pid");
                final String teilprojektName = rs.getString("tpname");
                // Add the results returned from Database
                final ResultTupel tupel = new ResultTupel(antwortId, teilprojektId, projektId, teilprojektName,
                        ResultTupel.ANTWORT);
                result.add(tupel);
                Log.debug("Found for Operator: " + antwortId);
            }
            // The first result set and statement are closed here because st and rs are reused for
            // the question query; the finally block only closes what they hold last.
            rs.close();
            st.close();
            // The question query joins the e-mail through ABS(frage.emailid) and matches email.mid
            // directly, whereas the answer query applies ABS to email.mid. Both select only rows
            // in status 'ueberwacht' with gesperrtvon and geloeschtam equal to 0 for this project.
            st = con.prepareStatement(SQL_FIND_WATCHED_USERS_QUESTION);

            st.setLong(1, currentTime);
            st.setLong(2, currentTime);

            st.setInt(3, getProject().getId());
            // Execute Statement
            rs = st.executeQuery();
            while (rs.next()) {
                final int frageId = rs.getInt("id");
                final int teilprojektId = rs.getInt("tpid");
                final int projektId = rs.getInt("pid");
                final String teilprojektName = rs.getString("tpname");
                // Add the results returned from Database
                final ResultTupel tupel = new ResultTupel(frageId, teilprojektId, projektId, teilprojektName, ResultTupel.FRAGE);
                result.add(tupel);
                Log.debug("Found for Operator: " + frageId);
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);
        }

        Log.debug("getMonitoredByOperator () END");
        return result;
    } // end getMonitoredByOperator

    /**
     * Loads and locks the answers and questions with the IDs of the given tupels. Tupels whose entry could not be
     * locked are removed. Should be invoked with a small number of IDs to prevent memory overflow.
     *
     * @param input Set of tupels with answer or question IDs
     * @return the input set with loaded answers and questions
     * @throws SQLException
     */
    private Set<ResultTupel> getAnswersAndQuestionsFromIds (final Set<ResultTupel> input) throws SQLException {
        Log.debug("getAnswersFromIds () START");
        // An explicit iterator is needed because entries are removed while iterating; removing
        // through the set itself would throw ConcurrentModificationException.
        for (final Iterator<ResultTupel> i = input.iterator(); i.hasNext();) {
            // result stays empty for a tupel of neither type, so such a tupel is kept.
            String result = "";
            final ResultTupel item = i.next();
            if (item.typ == ResultTupel.ANTWORT) {
                item.answer = API.getServerAPI().getAnswerAPI().load(con, item.id, true);
                // lock Answer
                final Lock lock = new Lock(5, item.answer.getId(), true);
                result = API.getServerAPI().getLockAPI().setLock(con, lock, 2, "0", new Long(System.currentTimeMillis()),
                        new LockResult(), false);
            } else if (item.typ == ResultTupel.FRAGE) {
                item.question = API.getServerAPI().getQuestionAPI().load(con, item.id, true);
                // lock Question
                final Lock lock = new Lock(4, item.question.getId(), true);
                result = API.getServerAPI().getLockAPI().setLock(con, lock, 2, "0", new Long(System.currentTimeMillis()),
                        new LockResult(), false);
            }

            // Only the exact reply "NO" drops the tupel, so it is not sent in this run; any other
            // reply keeps it.
            if (result.equals("NO")) {
                i.remove(); // remove conditional
            }

        } // end for

        Log.debug("getAnswersFromIds () END");
        return input;
    } // end getAnswersAndQuestionsFromIds

    /**
     * Pre Send monitoring method. If this function returns <b>false</b> the question won't be monitored send!<br>
     * Call the rule {@link ServerRuleInvoker#ServerMonitor_preMonitorSend}
     *
     * @param  frage
     * @param  projektId
     * @param  teilprojektId
     * @param  map
     * @return The prevent send chain, if chain is false, the email won't be send to customer.
     * @throws SQLException
     */
    @SuppressWarnings(value = { "unchecked", "rawtypes" })
    private boolean preSendMonitored(final Email frage, final int projektId, final int teilprojektId,
        final HashMap<String, Object> map) throws SQLException {
        // A question is used as it is; for an answer its parent question is loaded, because the
        // subproject is read from the question. These loads sit outside the try, so an
        // SQLException here reaches execute and rolls back the whole batch.
        Question frage2 = null;
        if (frage instanceof Question) {
            frage2 = (Question) frage;
        } else {
            final Answer a = (Answer) frage;
            frage2 = API.getServerAPI().getQuestionAPI().load(con, a.getQuestionId(), false);
        }
        final Subproject tp = API.getServerAPI().getSubprojectAPI().load(con, frage2.getSubprojectId());
        final Operator ma = (Operator) API.getServerAPI().getOperatorAPI().load(con, frage.getOperatorId());
        try {
            final List<Object> parameter = new ArrayList<Object>();
            parameter.add(new Integer(tp.getProjectId()));
            parameter.add(RuleHelper.getLongName(IServerMonitor.class));

            // The active rule is looked up by project id and the long name of IServerMonitor;
            // without such a rule sending proceeds.
            final Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, parameter);
            if (rule == null) {
                return true;
            }

            try {
                final HashMap<String, Object> hm = ServerRuleInvoker.ServerMonitor_preMonitorSend(rule, con, frage, ma, tp);
                // Only an "action" entry equal to the string "false" stops sending; a null map, a
                // missing key or any other value lets it proceed. Example: {action=false} returns
                // false, {action=true} or {} returns true.
                return (hm == null) || !"false".equals(hm.get("action"));
            } catch (final Throwable ex1) {
                Log.exceptionThrowable(ex1);
                return true;
            }
        } catch (final Exception pre) {
            Log.exception(pre, true);
            return true;
        }
    }

    /**
     * Sends the answer passed as argument.
     *
     * @param tupel ResultTupel answer and connected Informations
     */
    private void sendAnswer(final ResultTupel tupel) throws SQLException {
        // Only an answer tupel with a loaded answer is handled; any other tupel is ignored.
        if (tupel.answer == null) {
            return; // has to be an answer!
        }
        Log.debug("sendAnswer (Antwort answer) START");

        boolean r = false;
        Exception exc = null;
        try {
            // A send counts as failed on a false return or on an exception; in both cases r stays
            // false, and exc holds the exception if there was one, so the failure branch covers
            // both.
            r = API.getServerAPI().getSendAPI().sendDirectly(con, tupel.answer, 0, true, true, false, true, true, false);
        } catch (final Exception ex) {
            Log.exception(ex, true);
            exc = ex;
            Log.message("Answer not sent answerid: " + tupel.answer.getId() + " questionid: "
                    + tupel.answer.getQuestionId());
        }

        if (r) {
            // store the sent answer
            API.getServerAPI().getAnswerAPI().store(con, tupel.answer);
            API.getServerAPI().getAnswerAPI().storeAttachments(con, tupel.answer);
            exportToExternalArchiver(con, null, null, tupel.answer, null, "abschliessen", getProject().getEflowp3());
            API.getServerAPI().getQuestionAPI().writeLog(con, 2, tupel.answer.getQuestionId(), tupel.answer.getId(),
                    43, "answer: " + tupel.answer.getId(), false);
            // The summary lists only non-empty recipient fields, each followed by a space.
            // Example: To "a@x" and CC "c@y" give "TO:a@x CC:c@y ".
            final StringBuffer buffer = new StringBuffer();
            if (!StringUtils.isEmpty(tupel.answer.getTo())) {
                buffer.append("TO:" + tupel.answer.getTo() + " ");
            }
            if (!StringUtils.isEmpty(tupel.answer.getBCC())) {
                buffer.append("BCC:" + tupel.answer.getBCC() + " ");
            }
            if (!StringUtils.isEmpty(tupel.answer.getCC())) {
                buffer.append("CC:" + tupel.answer.getCC() + " ");
            }
            new AQMessage().questionSendAEOMonitoring(tupel.projektId, tupel.answer.getEmailId(), buffer.toString());
        } else {

            // The failure message uses kind 3 for answers, while sendQuestion uses 4, and carries
            // the monitored status text, the subproject and the caught exception.
            final IDemonMessage dmo = DemonMessageFactory.getDemonMessage(3, tupel.answer,
                    tupel.projektId);
            dmo.setDmoStatus(MONITORED);
            dmo.setEmailStatus(tupel.answer.getStatus());
            dmo.setSubprojectId(tupel.teilprojektId);
            dmo.setSubprojectName(UTFCodec.decode(tupel.teilprojektName));
            dmo.appendErrorMessage(exc);
            dmo.setObjectType(1);
            dmo.addInfo(bundle.getString("MonitorThread.TX1"));
            dmo.addInfo(bundle.getString("MonitorThread.TX3"));
            dmo.addInfo(bundle.getString("MonitorThread.TX4"));
            unitModel.addErrorMessage(getUnit(), dmo);
            try {
                Log.debug("Antwort id :" + tupel.answer.getId());
                Log.debug("Mitarbeiter id:" + Math.abs(tupel.answer.getOperatorId()));

                dmo.setId(tupel.answer.getId());
                // The absolute value of the operator id is used, matching the ABS join in the
                // answer query.
                dmo.setOperatorId(Math.abs(tupel.answer.getOperatorId()));
                // bind both strings together:
                final StringBuffer buffer = new StringBuffer();

                buffer.append(tupel.answer.getComment());
                // The failure marker and the formatted error block are prepended, so the newest
                // failure comes first in the answer comment; the changed answer is stored below
                // only if the parent question is found.
                tupel.answer.setComment(SEND_FAILED + "\n " + addInfo(dmo) + "\n" +
                        tupel.answer.getComment());

                // alle Frags auch auf wiedervorlage
                final Question frageA = API.getServerAPI().getQuestionAPI().load(con, tupel.answer.getQuestionId(),
                        false);
                if (frageA != null) {
                    // The parent question is requeued at the current time; in
                    // requeue-on-SMTP-failure mode it is reserved for the answering operator,
                    // otherwise for nobody (0). The answer becomes "fragment", so it no longer
                    // matches the monitored-status query.
                    frageA.setRequeueTime(System.currentTimeMillis());
                    frageA.setReservedFor(Global.getRequeueModeOnSMTPFailure()
                            ? Math.abs(tupel.answer.getOperatorId())
                            : 0);
                    frageA.setStatus("wiedervorlage");
                    API.getServerAPI().getQuestionAPI().store(con, frageA, true);
                    tupel.answer.setStatus("fragment");
                    API.getServerAPI().getAnswerAPI().store(con, tupel.answer);
                    Log.message("Emailid (Wiedervorlage)" + frageA.getEmailId());
                    API.getServerAPI().getQuestionAPI().writeLog(con, 2, frageA.getId(), tupel.answer.getId(),
                            2, "Info: " + SEND_FAILED + " answer: " +
                            tupel.answer.getId(), false);
                } // endif
            } catch (final Exception ex1) {
                Log.exception(ex1, true);
            }
        }
        Log.debug("sendAnswer (Antwort answer) END");

    } // end answer

    /**
     * Objects left null are resolved from the answer: the question via the answer's question id,
     * the customer via the question's case, the operator via the absolute operator id. Without an
     * answer all these ids stay 0 and the lookups use 0.
     */
    public void exportToExternalArchiver(final Connection con, Customer kunde, Question frage, final Answer antwort,
        Operator mitarbeiter, final String aktion, final String path) {
        try {
            int vorgangid = 0;
            int kundeid = 0;
            int frageid = 0;
            int mitarbeiterid = 0;
            if (antwort != null) {
                frageid = antwort.getQuestionId();
                mitarbeiterid = Math.abs(antwort.getOperatorId());
            }
            if (frage == null) {
                frage = API.getServerAPI().getQuestionAPI().load(con, frageid, false);
            }
            if (frage != null) {
                vorgangid = frage.getCaseId();
            }
            if (kunde == null) {
                final Case vorgang = API.getServerAPI().getCaseAPI().load(con, vorgangid);
                if (vorgang != null) {
                    kundeid = vorgang.getCustomerId();
                }
                kunde = API.getServerAPI().getCustomerAPI().load(con, kundeid);
            }
            if (mitarbeiter == null) {
                mitarbeiter = (Operator) API.getServerAPI().getOperatorAPI().load(con, mitarbeiterid);
            }

            // The project is loaded from the customer rather than taken from the job, then passed
            // with all resolved objects to ExternalCategorizer.workThree. Any exception is only
            // logged, so archiving does not abort the send handling.
            final int projectId = kunde.getProjectId();
            Project project = null;
            project = API.getServerAPI().getProjectAPI().load(con, projectId);

            ExternalCategorizer.workThree(project, kunde, frage, antwort, mitarbeiter, aktion, path);
        } catch (final Exception ex) {
            Log.exception(ex, true);
        }
    } // end exportToExternalArchive

    /**
     * Hands a new question to the project's external categorizer unless it has none, and a
     * pre-export rule may veto this. When workOne reports true, the question moves to its negated
     * subproject id, becomes "blockiert", and is stored and logged with code 31; example:
     * subproject 17 becomes -17. Exceptions from workOne are logged and rethrown, and the
     * post-export rule then does not run.
     */
    public void exportToExternalCategorizer(final Connection con, final Question newQuestion,
        final Customer kunde, final Project projekt, final Message msg) throws Exception {
        // no export if no external categorizer set
        if (projekt.getCategorizerType() == Project.ExternalCategorizerType.NONE) {
            return; // no export if no target API is known
        }
        boolean startExport = true;
        startExport = preExportExternalClassificator(con, newQuestion, projekt.getId());
        if (startExport) {
            try {
                if (ExternalCategorizer.workOne(kunde, newQuestion, projekt, msg)) {
                    newQuestion.setSubprojectId(-newQuestion.getSubprojectId());
                    newQuestion.setStatus("blockiert");
                    API.getServerAPI().getQuestionAPI().store(con, newQuestion, true);
                    API.getServerAPI().getQuestionAPI().writeLog(con, 1, newQuestion.getId(), 0, 31, "",
                            false);
                } // // endif -- no else here, handled by Exception
            } catch (final Exception ex1) {
                Log.message("Exception caught: " + ex1);
                Log.message("This will be handled by calling method!");
                Log.message("Question has not been imported into Mediatrix");
                throw ex1;
            }
            postExportExternalClassificator(con, newQuestion, projekt.getId());
        } // end if
    } // end exportToExternalCategorizer

    /**
     * Pre/Post Export Rules post export.
     *
     * @param con Databse Connection
     * @param newQuestion
     * @param projektId
     */
    private void postExportExternalClassificator(final Connection con, final Question newQuestion, final int projektId) {
        // Any Throwable from rule lookup or rule code is logged and not passed on, so it cannot
        // fail an export that already happened.
        try {
            final Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, projektId,
                    RuleHelper.getLongName(IServerEmailDemon.class));
            ServerRuleInvoker.ServerEmailDemon_postExportExternalClassificator(rule, con, newQuestion);
        } catch (final Throwable ex1) {
            Log.exceptionThrowable(ex1);
        }
    } // end postExportExternalClassificator

    /**
     * Pre/Post Export Rules pre export.
     *
     * @param con Databse Connection
     * @param newQuestion
     * @param projektId
     */
    private boolean preExportExternalClassificator(final Connection con, final Question newQuestion, final int projektId) {
        // The pre-export rule decides; if its lookup or execution throws, the export proceeds.
        try {
            final Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, projektId,
                    RuleHelper.getLongName(IServerEmailDemon.class));
            return ServerRuleInvoker.ServerEmailDemon_preExportExternalClassificator(rule, con, newQuestion);
        } catch (final Throwable ex1) {
            Log.exceptionThrowable(ex1);
            return true;
        }
    } // end preExportExternalClassificator

    /**
     * Builds the text prepended to comments on a send failure: heading, separator, subject, from,
     * to, status, last error time and error message with their resource labels, another separator,
     * then the message's own toString. A new SimpleDateFormat per call avoids sharing formatter
     * state; it uses the default locale.
     */
    private String addInfo(final IDemonMessage dmo) {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(bundle.getString("emailDemon.TX345"));
        buffer.append("\n-----------------------------------------------------\n");
        final SimpleDateFormat sdformat = new SimpleDateFormat("EEE d. MMM  yyyy, HH:mm ", Locale.getDefault());
        final String date = sdformat.format(new Date(dmo.getLastErrorTime()));
        buffer.append(bundle.getString("emailDemon.TX333") + dmo.getEmailSubject());
        buffer.append(bundle.getString("emailDemon.TX334") + dmo.getEmailFromAddress());
        buffer.append(bundle.getString("emailDemon.TX335") + dmo.getEmailToAddress());
        buffer.append(bundle.getString("emailDemon.TX336") + dmo.getEmailStatus());
        buffer.append(bundle.getString("emailDemon.TX337") + date);
        buffer.append(bundle.getString("emailDemon.TX339") + dmo.getErrorMessage());
        buffer.append("\n-----------------------------------------------------\n");
        buffer.append(dmo.toString());
        return buffer.toString();
    }

    /**
     * Sends the question passed as argument. Sets the Question-Status to "erledigt" (finished).
     *
     * @param tupel ResultTupel question and connected Informations
     */
    private void sendQuestion(final ResultTupel tupel) throws SQLException {
        // Only a question tupel with a loaded question is handled; any other tupel is ignored.
        if (tupel.question == null) {
            return; // has to be a question!
        }
        Log.debug("sendQuestion (Frage frage) START");

        boolean r = false;
        Exception exc = null;

        try {
            // Unlike sendAnswer, which passes 0, the question's subproject id goes into the send
            // call.
            r = API.getServerAPI().getSendAPI().sendDirectly(con, tupel.question, tupel.question.getSubprojectId(), true, true,
                    false, true, true, false);
        } catch (final Exception ex) {
            Log.exception(ex, true);
            exc = ex;
            Log.message("Question not sent questionid: " + tupel.question.getId());
        }

        if (r) {
            // mark the question as done
            tupel.question.setStatus("erledigt");
            API.getServerAPI().getQuestionAPI().store(con, tupel.question);
            API.getServerAPI().getQuestionAPI().storeAttachments(con, tupel.question);
            API.getServerAPI().getQuestionAPI().writeLog(con, 2, tupel.question.getId(), 0, 43,
                    "question: " + tupel.question.getId(), false);
            final StringBuffer buffer = new StringBuffer();
            if (!StringUtils.isEmpty(tupel.question.getTo())) {
                buffer.append("TO:" + tupel.question.getTo() + " ");
            }
            if (!StringUtils.isEmpty(tupel.question.getBCC())) {
                buffer.append("BCC:" + tupel.question.getBCC() + " ");
            }
            if (!StringUtils.isEmpty(tupel.question.getCC())) {
                buffer.append("CC:" + tupel.question.getCC() + " ");
            }
            new AQMessage().questionSendAEOMonitoring(tupel.projektId, tupel.question.getEmailId(), buffer.toString());
        } else {
            // Questions use message kind 4; the same status, subproject and exception details are
            // set as for answers.
            final IDemonMessage dmo = DemonMessageFactory.getDemonMessage(4, tupel.question,
                    tupel.projektId);
            dmo.setDmoStatus(MONITORED);
            dmo.setEmailStatus(tupel.question.getStatus());
            dmo.setSubprojectId(tupel.teilprojektId);
            dmo.setSubprojectName(UTFCodec.decode(tupel.teilprojektName));
            dmo.appendErrorMessage(exc);
            dmo.setId(tupel.question.getId());
            dmo.addInfo(bundle.getString("MonitorThread.TX2"));
            dmo.addInfo(bundle.getString("MonitorThread.TX3"));
            dmo.addInfo(bundle.getString("MonitorThread.TX4"));
            try {
                // The question's e-mail record is loaded to write a failure copy: the question
                // data is copied in, From and To are swapped and the subject gets the prefix
                // "(Failed):", so "Order" becomes "(Failed):Order". If the record cannot be
                // loaded, nothing is requeued, but the error message is still registered.
                final Email em = API.getServerAPI().getEmailAPI().loadEmail(con, tupel.question.getEmailId(), true);
                if (em != null) {
                    Log.debug("Frage id :" + tupel.question.getId());
                    Log.debug("Mitarbeiter id:" + Math.abs(tupel.question.getOperatorId()));
                    dmo.setOperatorId(Math.abs(tupel.question.getOperatorId()));
                    // Store information in the Email if the fails
                    em.copy(tupel.question);
                    // change FROM and TO fields
                    final String oldTo = em.getTo();
                    em.setTo(em.getFrom());
                    em.setFrom(oldTo);
                    em.setEmailId(tupel.question.getEmailId());
                    em.setSubject("(Failed):" + em.getSubject());

                    // The question is set to "wiedervorlage" at the current time, which also keeps
                    // it out of the monitored query; it is reserved for its operator only in
                    // requeue-on-SMTP-failure mode, otherwise 0.
                    tupel.question.setRequeueTime(System.currentTimeMillis());
                    tupel.question.setStatus("wiedervorlage");
                    tupel.question.setReservedFor(Global.getRequeueModeOnSMTPFailure()
                            ? Math.abs(tupel.question.getOperatorId())
                            : 0);

                    API.getServerAPI().getQuestionAPI().store(con, tupel.question);
                    API.getServerAPI().getQuestionAPI().storeAttachments(con, tupel.question);
                    API.getServerAPI().getEmailAPI().store(con, em);
                    final Case vorg = API.getServerAPI().getCaseAPI().load(con, tupel.question.getCaseId());
                    // For questions the failure marker and error block are prepended to the case
                    // comment, whereas answers carry them in their own comment.
                    vorg.setComment(SEND_FAILED + "\n " + addInfo(dmo) + "\n" +
                            vorg.getComment());
                    API.getServerAPI().getCaseAPI().store(con, vorg);
                    API.getServerAPI().getQuestionAPI().writeLog(con, 2, tupel.question.getId(), 0, 2,
                            "Info: " + SEND_FAILED + " question id: " + tupel.question.getId(), false);
                }
            } catch (final Exception ex1) {
                Log.exception(ex1, true);
            }
            // Registration comes after the try, so the message reaches the unit model even when
            // the failure handling above threw.
            unitModel.addErrorMessage(getUnit(), dmo);
        }
        Log.debug("sendQuestion (Frage frage) END");
    } // end sendQuestion

    /**
     * Post Send monitoring method. <br>
     * Call the rule {@link ServerRuleInvoker#ServerMonitor_postMonitorSend}
     *
     * @param frage
     * @param projektId
     * @param teilprojektId
     * @param map
     * @throws SQLException
     */
    @SuppressWarnings(value = { "unchecked", "rawtypes" })
    private void postSendMonitored(final Email frage, final int projektId, final int teilprojektId, final HashMap map)
        throws SQLException {
        // As in preSendMonitored, a question is used directly, while an answer's parent question
        // is loaded to reach the subproject; an SQLException from these loads reaches execute.
        Question frage2 = null;
        if (frage instanceof Question) {
            frage2 = (Question) frage;
        } else {
            final Answer a = (Answer) frage;
            frage2 = API.getServerAPI().getQuestionAPI().load(con, a.getQuestionId(), false);
        }
        final Subproject tp = API.getServerAPI().getSubprojectAPI().load(con, frage2.getSubprojectId());
        final Operator ma = (Operator) API.getServerAPI().getOperatorAPI().load(con, frage.getOperatorId());
        try {
            final List<Object> parameter = new ArrayList<Object>();
            parameter.add(new Integer(tp.getProjectId()));
            parameter.add(RuleHelper.getLongName(IServerMonitor.class));

            // The post-send rule runs after every send attempt, including failed ones; its result
            // is ignored and all errors are only logged.
            final Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, parameter);
            ServerRuleInvoker.ServerMonitor_postMonitorSend(rule, con, frage, ma, tp);
        } catch (final Exception pre) {
            Log.exception(pre, true);
        } catch (final Throwable e) {
            Log.exceptionThrowable(e);
        }
    } // end postSendMonitored

    /**
     * A container for answers and questions and their connected additional informations they have.
     */
    private class ResultTupel {
        /**
         * typ is compared with ANTWORT and FRAGE to decide whether a tupel is handled as an answer
         * or a question.
         */
        public static final int ANTWORT = 0;
        /**
         * The constant for the letter question
         */
        public static final int FRAGE = 1;
        /**
         * The type of tupel, is it a question or an answer
         */
        private int typ = ANTWORT; // predefined ctor value
        /**
         * id is the answer or question id depending on typ; answer and question stay null until
         * getAnswersAndQuestionsFromIds loads the matching one.
         */
        private final int id;
        private final int teilprojektId;
        private final int projektId;
        private final String teilprojektName;
        private Answer answer;
        private Question question;

        /**
         * Constructor for a monitoring result tupel.
         *
         * @param id
         * @param subprojectId
         * @param projectId
         * @param subprojectName
         * @param typ
         */
        public ResultTupel (final int id, final int subprojectId, final int projectId, final String subprojectName, final int typ) {
            this.typ = typ;
            this.id = id;
            teilprojektId = subprojectId;
            projektId = projectId;
            teilprojektName = subprojectName;
            answer = null;
            question = null;
        }

        /**
         * Creates an informational string.
         *
         * @return the IDs and the subproject name
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString () {
            // Only ids and the subproject name are printed; typ and the loaded objects are left
            // out.
            return "[ResultTupel(" + id + ',' + teilprojektId + ',' + projektId + ',' + teilprojektName + ")]";
        }

        /**
         * Must stay consistent with equals: outer instance, id and typ.
         */
        @Override
        public int hashCode () {
            // Example: with outer hash h, id 7 and typ 1 the result is ((31 + h) * 31 + 7) * 31 +
            // 1.
            final int prime = 31;
            int result = 1;
            result = (prime * result) + getOuterType().hashCode();
            result = (prime * result) + id;
            result = (prime * result) + typ;
            return result;
        }

        /**
         * Equality uses the outer job, the id and typ, so an answer and a question with the same
         * id are separate entries. Tuples from different job instances are never equal.
         */
        @Override
        public boolean equals (final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof ResultTupel)) {
                return false;
            }
            final ResultTupel other = (ResultTupel) obj;
            if (!getOuterType().equals(other.getOuterType())) {
                return false;
            }
            if (id != other.id) {
                return false;
            }
            if (typ != other.typ) {
                return false;
            }
            return true;
        }

        /**
         * Gives equals and hashCode access to the enclosing job instance, which every ResultTupel
         * carries as a non-static inner class.
         */
        private EMailMonitorJob getOuterType () {
            return EMailMonitorJob.this;
        }
    } // end class Tupel
}
