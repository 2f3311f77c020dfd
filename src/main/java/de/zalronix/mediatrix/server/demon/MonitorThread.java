/*
 * Finds, for one project, the answers and questions still in status 'ueberwacht' whose monitoring
 * period has run out, and sends them directly. run takes a pooled connection into the shared field
 * con, which every helper uses. It then collects candidates with getMonitoredAnswersAndQuestions,
 * which queries through getMonitoredByOperator, caps the set and then loads and locks each item
 * through getAnswersAndQuestionsFromIds. Each remaining item passes the rule hook
 * preSendMonitored, is sent by sendAnswer or sendQuestion and is handed to postSendMonitored; its
 * lock is then released and the work committed. A failed send puts the question back for requeue
 * and reports an IDemonMessage to the parent EmailDemon.
 */
package de.zalronix.mediatrix.server.demon;

import de.zalronix.base.Global;
import de.zalronix.base.MediatrixServerBundle;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.DemonMessageFactory;
import de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerMonitor;
import de.zalronix.mediatrix.api.interfaces.demon.IDemonMessage;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Case;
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
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.dbutils.DbUtils;

/**
 * Dieser Thread behandelt alle ueberwachten Antworten und Fragen, die laenger
 * als die festgelegte Ueberwachungsdauer noch nicht abgesendet sind.
 * Diese werden dann abgesendet.
 */
class MonitorThread extends Thread implements EmailDemonThread, Runnable {

   /**
    * Supplies the texts for demon messages and for the failure block that addInfo writes into
    * comments.
    */
   private final ResourceBundle bundle;

   /**
    * Static, so one instance is shared by every MonitorThread; SimpleDateFormat is not
    * thread-safe, which is why run formats with it only inside synchronized (sdf).
    */
   private final static SimpleDateFormat sdf = new SimpleDateFormat(
         "EE dd MMM yyyy kk:mm:ss zzz");

   /**
    * Reported by isRunning; run sets it to true as soon as it starts.
    */
   private boolean running;
   /**
    * Receives failure messages through addErrorListe, supplies the MONITORED status and does the
    * archive export after a successful answer send.
    */
   private final EmailDemon parent;
   /**
    * Assigned in run; the private helpers read it directly, so they only work while run holds a
    * connection.
    */
   private Connection con;
   /**
    * Marker put in front of the answer or case comment and into the question log when a send
    * fails.
    */
   private final static String SEND_FAILED = "_SEND_FAILED_REQUEUE_";

   /**
    * Its id fills the last placeholder of both SQL queries, its name forms the thread name and
    * getEflowp3 is passed to the archive export.
    */
   private final Project projekt;

   /**
    * Initialisiert den Monitor für das übergeben Projekt, konkret nur Name des
    * Threads u.ä S. Konstruktor von Thread
    * 
    * @param newProjekt
    *           Projekt, für das sich der Monitor kümmern soll
    * @param newParent
    *           Parent
    */
   public MonitorThread(final Project newProjekt, final EmailDemon newParent) {
      // For a project named "Sales" the thread is called "Monitor:Sales".
      super("Monitor:" + newProjekt.getName());
      bundle = MediatrixServerBundle
            .getBundle("de/zalronix/mediatrix/server/demon/Demon");
      this.parent = newParent;
      this.projekt = newProjekt;
      running = false;
   }

   /**
    * One candidate from the queries: the id plus subproject and project data, with typ choosing
    * whether answer or question is filled in later by getAnswersAndQuestionsFromIds.
    */
   private class ResultTupel {
      public static final int ANTWORT = 0;
      public static final int FRAGE = 1;
      private int typ = ANTWORT;
      private final int id;
      private final int teilprojektId;
      private final int projektId;
      private final String teilprojektName;
      private Answer answer;
      private Question question;

      public ResultTupel(final int id, final int subprojectId,
            final int projectId, final String subprojectName, final int typ) {
         this.typ = typ;
         this.id = id;
         this.teilprojektId = subprojectId;
         this.projektId = projectId;
         this.teilprojektName = subprojectName;

         // Both start empty; getAnswersAndQuestionsFromIds fills only the one that matches typ.
         this.answer = null;
         this.question = null;
      }

      @Override
      public String toString() {
         // typ is not printed, so an answer and a question with the same id give the same text.
         return "[ResultTupel(" + id + ',' + teilprojektId + ',' + projektId + ','
               + teilprojektName + ")]";
      }

      /**
       * The hash uses the id, typ and the outer monitor. It must stay consistent with equals
       * below.
       */
      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         result = prime * result + getOuterType().hashCode();
         result = prime * result + id;
         result = prime * result + typ;
         return result;
      }

      /**
       * Equality includes typ, so an answer and a question with the same id are separate entries
       * in a HashSet. Tuples from different MonitorThread instances are never equal.
       */
      @Override
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }
         if (obj == null) {
            return false;
         }
         if (!(obj instanceof ResultTupel)) {
            return false;
         }
         ResultTupel other = (ResultTupel) obj;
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

      private MonitorThread getOuterType() {
         return MonitorThread.this;
      }

   }

   /**
    * Startet die Bearbeitung...
    */
   @Override
   public void run() {
      // This outer try catches anything other than an SQLException, including runtime exceptions
      // from the rule or API calls.
      try {
         running = true;
         Log.message("MonitorThread.run () START");
         synchronized (sdf) {
            Log.message("MonitorThread start time: " + sdf.format(new Date()));
         }
         // Every later database call in this run, including the helper methods, goes through this
         // connection.
         con = DBConnectionPoolFactory.getPool().getCon();
         try {
            // Auto-commit is off. The locks of one run are committed together, then each item is
            // committed on its own after it is processed. An SQLException in an item rolls back
            // the stored state of that item only, but a mail already sent by sendDirectly stays
            // sent.
            con.setAutoCommit(false);
         } catch (final SQLException ex) {
            // A failure here is only logged; the run continues with whatever commit mode the
            // connection has.
            Log.exception(ex, true);
         }

         try {
            // The returned set holds only items whose lock could be set; this commit makes those
            // locks durable before any mail is sent.
            Set<ResultTupel> answers = getMonitoredAnswersAndQuestions();
            con.commit();
            Iterator<ResultTupel> i = answers.iterator();
            while (i.hasNext()) {
               ResultTupel item = i.next();
               // type and id stay 0 when typ is neither constant, and the lock released below is
               // built from them.
               int type = 0;
               int id = 0;
               try {
                  if (item.typ == ResultTupel.ANTWORT) {
                     Log.debug("Bearbeite ueberwachte Antwort-ID: " + item.answer);
                     // 5 is the same lock type that getAnswersAndQuestionsFromIds used for
                     // answers, so the release below matches the lock set there.
                     type = 5;
                     id = item.answer.getId();

                     // preSendMonitored returns false only when the rule vetoes the send; then
                     // neither the send nor the post hook runs, but the lock is still released
                     // below.
                     if (preSendMonitored(item.answer, item.projektId,
                           item.teilprojektId, null)) {
                        sendAnswer(item);
                        postSendMonitored(item.answer, item.projektId, item.teilprojektId,
                              null);
                     }
                  } else if (item.typ == ResultTupel.FRAGE) {
                     Log.debug("Bearbeite ueberwachte Frage-ID: " + item.question);
                     // 4 is the lock type used for questions in getAnswersAndQuestionsFromIds.
                     type = 4;
                     id = item.question.getId();

                     if (preSendMonitored(item.question, item.projektId, item.teilprojektId,
                           null)) {
                        sendQuestion(item);
                        postSendMonitored(item.question, item.projektId, item.teilprojektId,
                              null);
                     }

                  }
               } catch (final SQLException itemEx) {
                  // Undoes this item's uncommitted database changes; the loop goes on with the
                  // next item.
                  con.rollback();
                  Log.exception(itemEx, true);
               }

               // Lock wieder freigeben:
               Lock lock = new Lock(type, id, false);
               // The release runs whether the item was sent, vetoed or failed, so the lock taken
               // at load time is dropped; an SQLException here leaves the loop for the outer
               // catch.
               API.getServerAPI().getLockAPI()
                     .releaseLock(con, lock, 2, "0", new Long(System.currentTimeMillis()));
               // One commit per item, so a later failure cannot undo earlier items.
               con.commit();

            }
            // Commits whatever remains after the last item.
            con.commit();
         } catch (final SQLException ex) {
            // Rolls back whatever is uncommitted; items not yet reached in the loop are not
            // processed in this run.
            try {
               con.rollback();
            } catch (final Exception ex1) {
               Log.message("Couldn't roll back transaction on database-server: MonitorThread");
               Log.exception(ex1, true);
            }

            Log.exception(ex, true);
         } finally {
            // Returns the connection to the pool whether the item loop ended normally or by
            // exception.
            DBConnectionPoolFactory.getPool().releaseCon(con);
         }
      } catch (final Exception ex) {
         Log.exception(ex, true);
         DBConnectionPoolFactory.getPool().releaseCon(con);
      } finally {
         DBConnectionPoolFactory.getPool().releaseCon(con);
      }
      Log.message("MonitorThread.run () END");
   }

   /**
    * Aufruf der der gleichnamigen Methode in den abgeleiteten Regeln
    * 
    * @param email
    *           Die gelesene Email
    * @param projektId
    *           Nummer des Projektes
    * @param teilprojektId
    *           Subproject Id
    * @param map
    *           Loggingeinträge des Dämons
    * @throws SQLException
    *            Fehler beim Abrufen der Stammdaten
    */
   private void postSendMonitored(final Email email, final int projektId,
         final int teilprojektId, HashMap map) throws SQLException {
      // The subproject is reached through the question; for an Answer the question is loaded by
      // its question id first.
      Question frage = null;
      if (email instanceof Question) {
         frage = (Question) email;
      } else {
         Answer a = (Answer) email;
         frage = API.getServerAPI().getQuestionAPI().load(con, a.getQuestionId(), false);
      }
      // The subproject gives the project id used to look up the rule and is passed to the rule
      // itself.
      Subproject tp = API.getServerAPI().getSubprojectAPI().load(con,
            frage.getSubprojectId());

      // The operator is loaded by the mail's operator id and handed to the rule.
      Operator ma = (Operator) API.getServerAPI().getOperatorAPI().load(con, email
            .getOperatorId());
      try {
         // The active rule is looked up by the project id and the long name of the IServerMonitor
         // interface.
         List<Object> parameter = new ArrayList<Object>();
         parameter.add(new Integer(tp.getProjectId()));
         parameter.add(RuleHelper.getLongName(IServerMonitor.class));
         Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, parameter);
         // Any exception or error from the rule lookup or the rule is only logged, so a failing
         // post hook does not roll back a send that already happened.
         ServerRuleInvoker.ServerMonitor_postMonitorSend(rule, con, email, ma, tp);
      } catch (Exception pre) {
         Log.exception(pre, true);
      } catch (Throwable e) {
         // Catching Throwable keeps Errors thrown by rule code from ending the whole run.
         Log.exceptionThrowable(e);
      }
   }

   /**
    * Aufruf der der gleichnamigen Methode in den abgeleiteten Regeln
    * 
    * @param email
    *           Die gelesene Email
    * @param projektId
    *           Nummer des Projektes
    * @param teilprojektId
    *           Subproject Id
    * @param map
    *           Loggingeinträge des Dämons
    * @return true, wenn der Mail gesendet werden soll
    * @throws SQLException
    *            Fehler beim Abrufen der Stammdaten
    */
   private boolean preSendMonitored(final Email email, final int projektId,
         final int teilprojektId, HashMap<String, Object> map) throws SQLException {
      // The question, subproject and operator are loaded as in postSendMonitored; SQLExceptions
      // from these loads propagate to the item catch in run.
      Question frage = null;
      if (email instanceof Question) {
         frage = (Question) email;
      } else {
         Answer a = (Answer) email;
         frage = API.getServerAPI().getQuestionAPI().load(con, a.getQuestionId(), false);
      }
      Subproject tp = API.getServerAPI().getSubprojectAPI().load(con,
            frage.getSubprojectId());

      Operator ma = (Operator) API.getServerAPI().getOperatorAPI().load(con, email
            .getOperatorId());
      try {
         List<Object> parameter = new ArrayList<Object>();
         parameter.add(new Integer(tp.getProjectId()));
         parameter.add(RuleHelper.getLongName(IServerMonitor.class));
         Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, parameter);
         // With no active rule for the project, the mail is sent.
         if (rule == null) {
            return true;
         }
         try {
            HashMap<String, Object> hm = ServerRuleInvoker.ServerMonitor_preMonitorSend(
                  rule, con, email, ma, tp);
            // A rule that returns no map also lets the mail be sent.
            if (hm == null) {
               return true;
            }
            // Only the exact String "false" under key "action" blocks the send: {action="false"}
            // gives false, while {action="FALSE"} or a Boolean.FALSE value gives true.
            return !"false".equals(hm.get("action"));
         } catch (Throwable ex1) {
            // A throwing rule is logged and the method falls through to return true, so a faulty
            // rule does not stop sending.
            Log.exceptionThrowable(ex1);
         }
      } catch (Exception pre) {
         // A failure while finding the rule is also logged and ends in sending.
         Log.exception(pre, true);
      }
      return true;
   }

   private Set<ResultTupel> getMonitoredAnswersAndQuestions()
         throws SQLException {
      Log.debug("getMonitoredAnswers () START");
      // getMonitoredByOperator fills this set and returns the same object.
      Set<ResultTupel> result = new HashSet<ResultTupel>();
      Set<ResultTupel> result2 = getMonitoredByOperator(result);
      // From 2500 candidates up, only the first 2500 in HashSet iteration order are kept, and that
      // order is not defined. For example 3000 matches leave 2500, and the others are left
      // unchanged in the database.
      if (result2.size() >= 2500) {
         Log
               .debug("getMonitoredAnswers has reaches limit of 2500 answers, shortening...");
         Set<ResultTupel> capped = new HashSet<ResultTupel>(2500);
         int i = 0;
         Iterator<ResultTupel> iterator = result2.iterator();
         while (iterator.hasNext()) {
            ResultTupel resultTupel = iterator.next();
            // Stops once 2500 tuples have been copied.
            if (i >= 2500) {
               break;
            }
            capped.add(resultTupel);
            i++;
         }
         result2 = capped;
      }
      // Loads and locks each candidate; items whose lock is refused are dropped, so the result can
      // be smaller.
      result2 = getAnswersAndQuestionsFromIds(result2);
      Log.debug("getMonitoredAnswers () END");
      return result2;
   }

   /**
    * Ermittelt die zu bearbeitenden überwachten Antworten / Fragen, deren
    * Überwachungsdauer abgelaufen ist.
    * 
    * @param result
    *           Zwischenspeicher vor gefundener, überwachter Mail
    * @return result + Antworten + Fragen
    * @throws SQLException
    *            Fehler beim Abrufen
    */
   private Set<ResultTupel> getMonitoredByOperator(Set<ResultTupel> result)
         throws SQLException {
      Log.debug("getMonitoredByOperator () START");
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
         String sqlStatement = SQL_FIND_WATCHED_USERS_ANSWERS;
         st = con.prepareStatement(sqlStatement);
         // One timestamp serves both queries, so answers and questions are measured against the
         // same instant.
         long currentTime = System.currentTimeMillis();
         // Placeholders one to four are the four time comparisons in the SQL; placeholder five is
         // the project id.
         st.setLong(1, currentTime);
         st.setLong(2, currentTime);
         st.setLong(3, currentTime);
         st.setLong(4, currentTime);
         st.setInt(5, projekt.getId());
         rs = st.executeQuery();
         // A repeated row for the same answer id adds nothing, because ResultTupel equality uses
         // only the id, the typ and the owning thread.
         while (rs.next()) {
            final int antwortId = rs.getInt("id");
            final int teilprojektId = rs.getInt("tpid");
            final int projektId = rs.getInt("pid");
            final String teilprojektName = rs.getString("tpname");
            final ResultTupel tupel = new ResultTupel(antwortId, teilprojektId,
                  projektId, teilprojektName, ResultTupel.ANTWORT);
            result.add(tupel);
            Log.debug("Found for Operator: " + antwortId);
         }
         // Closed and nulled before the variables are reused for the question query; closeQuietly
         // in finally ignores nulls.
         rs.close();
         rs = null;
         st.close();
         st = null;

         sqlStatement = SQL_FIND_WATCHED_USERS_QUESTION;

         st = con.prepareStatement(sqlStatement);
         st.setLong(1, currentTime);
         st.setLong(2, currentTime);
         st.setLong(3, currentTime);
         st.setLong(4, currentTime);
         st.setInt(5, projekt.getId());
         rs = st.executeQuery();
         while (rs.next()) {
            // Questions become FRAGE tuples, so a question and an answer with the same id stay
            // separate entries.
            final int frageId = rs.getInt("id");
            final int teilprojektId = rs.getInt("tpid");
            final int projektId = rs.getInt("pid");
            final String teilprojektName = rs.getString("tpname");
            final ResultTupel tupel = new ResultTupel(frageId, teilprojektId,
                  projektId, teilprojektName, ResultTupel.FRAGE);
            result.add(tupel);
            Log.debug("Found for Operator: " + frageId);
         }
      } finally {
         DbUtils.closeQuietly(rs);
         DbUtils.closeQuietly(st);
      }
      Log.debug("getMonitoredByOperator () END");
      return result;
   }

   private Set<ResultTupel> getAnswersAndQuestionsFromIds(
         final Set<ResultTupel> input) throws SQLException {
      Log.debug("getAnswersFromIds () START");
      final Iterator<ResultTupel> i = input.iterator();
      while (i.hasNext()) {
         final ResultTupel item = i.next();
         // Stays "" for an item of neither typ, so such an item is kept.
         String result = "";
         if (item.typ == ResultTupel.ANTWORT) {
            item.answer = API.getServerAPI().getAnswerAPI().load(con, item.id, true);
            Lock lock = new Lock(5, item.answer.getId(), true);
            // setLock returns a String; only "NO" counts as refused below.
            result = API.getServerAPI().getLockAPI().setLock(con, lock, 2, "0",
                  new Long(System.currentTimeMillis()), new LockResult(), false);
         } else if (item.typ == ResultTupel.FRAGE) {
            item.question = API.getServerAPI().getQuestionAPI().load(con, item.id,
                  true);
            Lock lock = new Lock(4, item.question.getId(),
                  true);
            result = API.getServerAPI().getLockAPI().setLock(con, lock, 2, "0",
                  new Long(System.currentTimeMillis()), new LockResult(), false);
         }
         // A refused lock removes the item, so run neither sends it nor releases a lock it does
         // not hold.
         if (result.equals("NO")) {
            // Removal through the iterator is required; removing from the set inside this loop
            // would make the next call to next throw ConcurrentModificationException.
            i.remove();
         }
      }
      Log.debug("getAnswersFromIds () END");
      return input;
   }

   /**
    * Sendet die übergebene Antwort. Bei Fehlschlag wird eine Fehlernachricht
    * erzeugt und die Frage auf Wiedervorlage gesetzt.
    * 
    * @param tupel
    *           Tupel aus ueberwachter Antwort
    * @throws SQLException
    *            Fehler beim Ermittelen der Querbezuege
    */
   private void sendAnswer(final ResultTupel tupel) throws SQLException {
      if (tupel.answer == null) {
         return;
      }
      Log.debug("sendAnswer (Antwort answer) START");
      boolean r = false;
      Exception exc = null;
      try {
         // r stays false when sendDirectly throws, so a thrown exception and a false return both
         // take the failure branch; exc is null in the second case.
         r = API.getServerAPI().getSendAPI().sendDirectly(con, tupel.answer, 0, true,
               true, false, true, true, false);
      } catch (Exception ex) {
         Log.exception(ex, true);
         exc = ex;
         Log
               .message("Answer not sent answerid: " + tupel.answer.getId() + " questionid: "
                     + tupel.answer.getQuestionId());
      }
      if (r) {
         // On success the answer and its attachments are stored, the answer is exported through
         // the parent and a log entry is written to its question.
         API.getServerAPI().getAnswerAPI().store(con, tupel.answer);
         API.getServerAPI().getAnswerAPI().storeAttachments(con, tupel.answer);
         parent.exportToExternalArchiver(con, null, null, tupel.answer, null, "abschliessen",
               projekt.getEflowp3());
         API.getServerAPI().getQuestionAPI().writeLog(con, 2,
               tupel.answer.getQuestionId(), tupel.answer.getId(),
               43, "answer: " + tupel.answer.getId(),
               false);
      } else {
         // The demon message is added to the parent's error list before the requeue below, so it
         // is reported even if the requeue fails.
         IDemonMessage dmo = DemonMessageFactory.getDemonMessage(
               3, tupel.answer, tupel.projektId);
         dmo.setDmoStatus(parent.MONITORED);
         dmo.setEmailStatus(tupel.answer.getStatus());
         dmo.setSubprojectId(tupel.teilprojektId);
         dmo.setSubprojectName(UTFCodec.decode(tupel.teilprojektName));
         dmo.appendErrorMessage(exc);
         dmo.setObjectType(1);
         dmo.addInfo(bundle.getString("MonitorThread.TX1"));
         dmo.addInfo(bundle.getString("MonitorThread.TX3"));
         dmo.addInfo(bundle.getString("MonitorThread.TX4"));

         parent.addErrorListe(dmo); // Leider ging nicht alles durch

         try {

            Log.debug("Antwort id :" + tupel.answer.getId());
            // The absolute operator id is used, just as the answer query joins the operator
            // through ABS(email.mid).
            Log.debug("Mitarbeiter id:" + Math.abs(tupel.answer.getOperatorId()));
            dmo.setId(tupel.answer.getId());
            dmo.setOperatorId(Math.abs(tupel.answer.getOperatorId()));
            StringBuffer buffer = new StringBuffer();
            buffer.append(tupel.answer.getComment());

            // The new comment begins with the marker, then the addInfo block, then the previous
            // comment.
            tupel.answer.setComment(SEND_FAILED + "\n "
                  + addInfo(dmo) + "\n" + tupel.answer.getComment());

            Question frageA = API.getServerAPI().getQuestionAPI().load(con,
                  tupel.answer.getQuestionId(), false);

            // The changed comment is stored only inside this branch; when the question cannot be
            // loaded nothing here is stored.
            if (frageA != null) {
               frageA.setRequeueTime(System.currentTimeMillis());
               // With the requeue mode on, the question is reserved for the same operator;
               // otherwise reservedFor is 0.
               frageA.setReservedFor(Global.getRequeueModeOnSMTPFailure() ? Math
                     .abs(tupel.answer.getOperatorId()) : 0);
               frageA.setStatus("wiedervorlage");
               API.getServerAPI().getQuestionAPI().store(con, frageA, true);
               // The answer goes back to "fragment" while its question is set to "wiedervorlage".
               tupel.answer.setStatus("fragment");
               API.getServerAPI().getAnswerAPI().store(con, tupel.answer);
               Log.message("Emailid (Wiedervorlage)" + frageA.getEmailId());
               API.getServerAPI().getQuestionAPI().writeLog(con,
                     2, frageA.getId(),
                     tupel.answer.getId(),
                     2,
                     "Info: " + SEND_FAILED + " answer: "
                           + tupel.answer.getId(), false);

            }
         } catch (Exception ex1) {
            // Exceptions during the requeue are only logged; run then releases the lock and
            // commits the stores that already ran.
            Log.exception(ex1, true);
         }
      }
      Log.debug("sendAnswer (Antwort answer) END");

   }

   private String addInfo(final IDemonMessage dmo) {
      // Builds the failure text written into comments from the message's subject, addresses,
      // status, last error time and error text.
      StringBuffer buffer = new StringBuffer();
      buffer.append(bundle.getString("emailDemon.TX345"));
      buffer.append("\n-----------------------------------------------------\n");
      // A new formatter for each call, so unlike sdf it needs no synchronization.
      SimpleDateFormat sdformat = new SimpleDateFormat("EEE d. MMM  yyyy, HH"
            + ":mm ", Locale.getDefault());
      String date = sdformat.format(new Date(dmo.getLastErrorTime()));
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
    * Sendet die Frage Bei Fehlschlag wird eine Fehlernachricht in DemonErrors
    * erzeugt
    * 
    * @param tupel
    *           Frage
    * @throws SQLException
    *            Fehler beim Ermittelen der Querbezuege
    */
   private void sendQuestion(final ResultTupel tupel) throws SQLException {
      // Without a loaded question nothing is sent or stored.
      if (tupel.question == null) {
         return;
      }
      Log.debug("sendQuestion (Frage frage) START");
      boolean r = false;
      Exception exc = null;
      try {
         r = API.getServerAPI().getSendAPI().sendDirectly(con, tupel.question,
               tupel.question.getSubprojectId(), true, true, false, true, true, false);
      } catch (Exception ex) {
         Log.exception(ex, true);
         exc = ex;
         Log.message("Question not sent questionid: " + tupel.question.getId());
      }
      if (r) {
         // On success the question is set to "erledigt" and stored with its attachments and a log
         // entry.
         tupel.question.setStatus("erledigt");
         API.getServerAPI().getQuestionAPI().store(con, tupel.question);
         API.getServerAPI().getQuestionAPI().storeAttachments(con, tupel.question);
         API.getServerAPI().getQuestionAPI().writeLog(con, 2,
               tupel.question.getId(), 0, 43,
               "question: " + tupel.question.getId(), false);
      } else {
         // Failure branch: the message is filled first and added to the parent's error list at the
         // end.
         IDemonMessage dmo = DemonMessageFactory.getDemonMessage(
               4, tupel.question, tupel.projektId);
         dmo.setDmoStatus(parent.MONITORED);
         dmo.setEmailStatus(tupel.question.getStatus());
         dmo.setSubprojectId(tupel.teilprojektId);
         dmo.setSubprojectName(UTFCodec.decode(tupel.teilprojektName));
         dmo.appendErrorMessage(exc);
         dmo.setId(tupel.question.getId());
         dmo.addInfo(bundle.getString("MonitorThread.TX2"));
         dmo.addInfo(bundle.getString("MonitorThread.TX3"));
         dmo.addInfo(bundle.getString("MonitorThread.TX4"));
         Email em;
         try {
            // If the question's email cannot be loaded, no requeue happens and only the demon
            // message is reported.
            em = API.getServerAPI().getEmailAPI().loadEmail(con, tupel.question.getEmailId(), true);
            if (em != null) {
               Log.debug("Frage id :" + tupel.question.getId());
               Log.debug("Mitarbeiter id:" + Math.abs(tupel.question.getOperatorId()));
               dmo.setOperatorId(Math.abs(tupel.question.getOperatorId()));
               // After copying the question into em, sender and recipient are swapped and the
               // subject is prefixed, so "Offer" becomes "(Failed):Offer".
               em.copy(tupel.question);
               final String oldTo = em.getTo();
               em.setTo(em.getFrom());
               em.setFrom(oldTo);
               // em is then stored under the question's email id.
               em.setEmailId(tupel.question.getEmailId());
               em.setSubject("(Failed):" + em.getSubject());

               tupel.question.setRequeueTime(System.currentTimeMillis());
               tupel.question.setStatus("wiedervorlage");
               tupel.question
                     .setReservedFor(Global.getRequeueModeOnSMTPFailure() ? Math
                           .abs(tupel.question.getOperatorId()) : 0);
               API.getServerAPI().getQuestionAPI().store(con, tupel.question);
               API.getServerAPI().getQuestionAPI().storeAttachments(con, tupel.question);
               API.getServerAPI().getEmailAPI().store(con, em);

               Case vorg = API.getServerAPI().getCaseAPI().load(con,
                     tupel.question.getCaseId());
               // For questions the failure block goes into the case comment, where sendAnswer
               // writes it into the answer comment.
               vorg.setComment(SEND_FAILED + "\n "
                     + addInfo(dmo) + "\n" + vorg.getComment());
               API.getServerAPI().getCaseAPI().store(con, vorg);
               API.getServerAPI().getQuestionAPI().writeLog(con,
                     2, tupel.question.getId(), 0,
                     2,
                     "Info: " + SEND_FAILED + " question id: "
                           + tupel.question.getId(), false);

            }
         } catch (Exception ex1) {
            Log.exception(ex1, true);
         }

         // Added after the requeue attempt, so it is reported whether or not the requeue
         // succeeded.
         parent.addErrorListe(dmo); // Leider ging nicht alles durch
      }
      Log.debug("sendQuestion (Frage frage) END");
   }

   /**
    * An answer qualifies when it is 'ueberwacht', has no lock owner, is not deleted and its
    * sendtime is older than the monitoring duration that applies. If only one of the operator and
    * subproject durations is non-zero, that one is used; if both are, both must have passed; if
    * both are zero, it never qualifies. Example: now 1,000,000 ms, operator 60,000 and subproject
    * 120,000 means sendtime <= 880,000.
    */
   private static final String SQL_FIND_WATCHED_USERS_ANSWERS = "select antwort.id , teilprojekt.id as tpid,        teilprojekt.projektid as pid,        teilprojekt.name  as tpname from antwort, frage, email, teilprojekt, mitarbeiter where teilprojekt.id=frage.teilprojektid and       frage.id=antwort.frageid and       ((antwort.sendtime <= ? - mitarbeiter.maxueberwachungsdauer and teilprojekt.maxueberwachungsdauer = 0) or        (antwort.sendtime <= ? - teilprojekt.maxueberwachungsdauer and mitarbeiter.maxueberwachungsdauer=0) or        (antwort.sendtime <= ? - teilprojekt.maxueberwachungsdauer and antwort.sendtime <= ? - mitarbeiter.maxueberwachungsdauer)) and       (mitarbeiter.maxueberwachungsdauer <> 0 or teilprojekt.maxueberwachungsdauer <> 0) and       antwort.status='ueberwacht' and       antwort.gesperrtvon = 0 and       antwort.emailid=email.id and       ABS(email.mid)=mitarbeiter.id and       antwort.geloeschtam =0 AND       projektid = ?";

   /**
    * Same rules as for answers, but measured on the date of the question's email; the email is
    * joined through ABS(frage.emailid) and the operator through email.mid without ABS.
    */
   private static final String SQL_FIND_WATCHED_USERS_QUESTION = "select frage.id , teilprojekt.id as tpid,        teilprojekt.projektid as pid,        teilprojekt.name  as tpname from  frage, email, teilprojekt, mitarbeiter where teilprojekt.id=frage.teilprojektid and       ((email.emaildate <= ? - mitarbeiter.maxueberwachungsdauer and teilprojekt.maxueberwachungsdauer=0) or       (email.emaildate <= ? - teilprojekt.maxueberwachungsdauer and mitarbeiter.maxueberwachungsdauer=0) or       (email.emaildate <= ? - teilprojekt.maxueberwachungsdauer and email.emaildate <= ? - mitarbeiter.maxueberwachungsdauer)) and       (mitarbeiter.maxueberwachungsdauer <> 0 or teilprojekt.maxueberwachungsdauer <> 0)  and       frage.status='ueberwacht' and       frage.gesperrtvon = 0 and       ABS(frage.emailid)=email.id and       email.mid=mitarbeiter.id and       frage.geloeschtam =0 AND       projektid = ?";

   @Override
   public boolean isRunning() {
      // Becomes true once run has started.
      return running;
   }
}
