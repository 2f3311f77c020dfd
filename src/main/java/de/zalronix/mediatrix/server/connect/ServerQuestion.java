/*
 * Persists and queries question records: loads them with keywords and email data, stores them by
 * insert or update, finds them by message id, id range or search criteria, and keeps keywords,
 * checklists, prefetch, hold and deletion marks, report rows and forwarding. SQL texts are read
 * once in the constructor into MXString fields, and each method prepares, binds, runs and closes
 * its statements on the caller's connection. Loads wrap the read in ServerObjectsControlRules
 * hooks and fill the email part through the parent class. Store writes the email part first, then
 * the question row and keywords. The caller owns the transaction; the one explicit commit is in
 * setWhitekey, which load can reach.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.Global;
import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.MediatrixServerBundle;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.contex.commons.license.LicenseRegistry;
import de.zalronix.license.client.LicenseHolder;
import de.zalronix.licensing.exception.LicensingException;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.server.ISQuestion;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.CheckList;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.Keyword;
import de.zalronix.mediatrix.data.Language;
import de.zalronix.mediatrix.data.MessageData;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.QuestionInfo;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.SubprojectInfo;
import de.zalronix.mediatrix.data.metainformation.MetaInformationInt;
import de.zalronix.mediatrix.data.search.IdSearchParameters;
import de.zalronix.mediatrix.data.serverresults.QuestionSearchResult;
import de.zalronix.mediatrix.data.serverresults.SearchExternalQuestionResult;
import de.zalronix.mediatrix.modules.events.AQMessage;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.util.ServerObjectsControlRules;
import de.zalronix.mediatrix.util.ERPSUtil;
import de.zalronix.mediatrix.util.Utils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Extends ServerEmail, so a question is stored and loaded as an email plus its own row. Helpers
 * such as createQuestion, createAnswer, createKeyword, createCase, likeSettingsPst, tosql and the
 * parent load and store come from that parent chain.
 */
public class ServerQuestion extends ServerEmail implements ISQuestion {
  /**
   * Resource bundle used only by forward, to build the localized text written into the question
   * log.
   */
  private final ResourceBundle bundle = MediatrixServerBundle.getBundle("de/zalronix/mediatrix/server/servlet/Servlet");

  /**
   * Each MXString field holds one SQL text read by the constructor, and the methods turn it into a
   * String at each prepareStatement call. If the constructor fails partway, the remaining fields
   * stay null. The first method that uses one then throws NullPointerException: methods with a
   * generic catch log it and return null or false, and the others pass it on.
   */
  private MXString sloadQuestion;

  private MXString sinsertQuestion;

  private MXString sloadQuestionfromEmailId;

  private MXString supdateQuestion;

  private MXString sselectAnswer;

  private MXString sfindQuestionFromSubproject;

  private MXString sselectAnswerFragment;

  private MXString sselectKeywords;

  private MXString sdeleteKeywords;

  private MXString sstoreKeywords;

  private MXString sselectCustomerId;

  private MXString sdeleteKeywordCustomer;

  private MXString sstoreKeywordCustomer;

  private MXString sfindQuestionToId;

  private MXString sinsertQuestionCase;

  private MXString supdateQuestionCase;

  private MXString sselectQuestionCase;

  private MXString sisKeywordForce;

  private MXString sfindQuestionToIdWithoutEmail;

  private MXString sfindExternalQuestionToIdWithoutEmail;

  private MXString sinsertMailInput;

  private MXString sinsertMailComplete;

  private MXString sloadQuestionReport;

  private MXString sfindQuestionPattern;

  private MXString sfindQuestionPatternEscalation;

  private MXString supdateQuestionAnswer;

  private MXString sfindSCQuestionToId;

  private MXString sfindExternalQuestionToId;

  private MXString sfindSCQuestionToIdWithoutEmail;

  private MXString sfindQuestionToIdNK;

  private MXString sfindExternalQuestionToIdNK;

  private MXString sfindQuestionToIdWithoutEmailNK;

  private MXString sfindExternalQuestionToIdWithoutEmailNK;

  private MXString sloadLayouts;

  /**
   * Shared by setPrefetchedBy, which binds an operator id and the current time, and
   * releaseReserved, which binds 0 for both to clear the mark.
   */
  private MXString sSetPrefetchedBy;

  private MXString sCheckPrefetchOk;

  private MXString sGetLockedBy;

  private MXString sSelectByExtra1;

  /**
   * One statement serves both deleting and undeleting. The callers bind the current time to mark a
   * row deleted, or 0 to clear the mark.
   */
  private MXString sDeletedById;

  private MXString sSelectByExtra2;

  private MXString sUpdatePrioritaet;

  /**
   * Used by both setHoldByExtra1 and clearHoldByExtra1; the status value bound decides whether a
   * hold is set or lifted.
   */
  private MXString sSetHold;

  private MXString sInsertForwardReport;

  private MXString sLoadQuestionInfo;

  private MXString sGetAttachmentFilenames;

  private MXString sLoadCheckList;

  private MXString sMarkAsCompleted;

  /**
   * Distinct from sloadQuestion. load uses this full query, which must also return the fvorgangid
   * column, while loadQuestionShort uses sloadQuestion.
   */
  private MXString loadQuestion;

  /**
   * Holds only the front of an UPDATE; the clearPrefetchFlag method of the same name appends an IN
   * clause over the given ids.
   */
  private MXString clearPrefetchFlag;

  private MXString slockedQuestions;

  /**
   * Reads every SQL text from the properties loaded for this class. The keys carry the German
   * names and the fields the English ones, so renaming a key means changing both the resource and
   * the matching line here.
   */
  public ServerQuestion() {
    try {
      MXProperties p = MXProperties.loadForClass(ServerQuestion.class);
      loadQuestion = p.get("loadQuestion");
      sloadQuestion = p.get("loadFrage");
      sloadQuestionReport = p.get("loadFrageReport");
      sinsertQuestionCase = p.get("insertFrageVorgang");
      supdateQuestionCase = p.get("updateFrageVorgang");
      sselectQuestionCase = p.get("selectFrageVorgang");
      sinsertQuestion = p.get("insertFrage");
      supdateQuestion = p.get("updateFrage");
      sselectAnswer = p.get("selectAntwort");
      sfindQuestionFromSubproject = p.get("findFrageFromTeilProjekt");
      sselectAnswerFragment = p.get("selectAntwortFragment");
      sselectKeywords = p.get("selectSchlagworte");
      sdeleteKeywords = p.get("deleteSchlagworte");
      sstoreKeywords = p.get("storeSchlagworte");
      sdeleteKeywordCustomer = p.get("deleteSchlagwortKunde");
      sstoreKeywordCustomer = p.get("storeSchlagwortKunde");
      sselectCustomerId = p.get("selectKundenId");
      sfindQuestionToId = p.get("findFrageZurId");
      sfindExternalQuestionToId = p.get("findExterneFrageZurId");
      sfindQuestionToIdWithoutEmail = p.get("findFrageZurIdWithoutEmail");
      sfindExternalQuestionToIdWithoutEmail = p.get("findExterneFrageZurIdWithoutEmail");
      sfindQuestionToIdNK = p.get("findFrageZurIdNK");
      sfindExternalQuestionToIdNK = p.get("findExterneFrageZurIdNK");
      sfindQuestionToIdWithoutEmailNK = p.get("findFrageZurIdWithoutEmailNK");
      sfindExternalQuestionToIdWithoutEmailNK = p.get("findExterneFrageZurIdWithoutEmailNK");
      sfindSCQuestionToId = p.get("findSCFrageZurId");
      sfindSCQuestionToIdWithoutEmail = p.get("findSCFrageZurIdWithoutEmail");
      sfindQuestionPattern = p.get("findFrageMuster");
      sfindQuestionPatternEscalation = p.get("findFrageMusterEskaliert");
      sisKeywordForce = p.get("isSchlagwortZwang");
      supdateQuestionAnswer = p.get("updateFrageAntwort");
      sloadQuestionfromEmailId = p.get("loadFragefromEmailid");
      sinsertMailInput = p.get("insertMailInput");
      sinsertMailComplete = p.get("insertMailErledigen");
      sloadLayouts = p.get("loadEntwuerfe");
      sSetPrefetchedBy = p.get("setPrefetchedBy");
      sCheckPrefetchOk = p.get("checkPrefetchOk");
      sGetLockedBy = p.get("getGesperrtVon");
      sSelectByExtra1 = p.get("selectByExtra1");
      sDeletedById = p.get("deleteById");
      sSelectByExtra2 = p.get("selectByExtra2");
      sSetHold = p.get("sethold");
      sUpdatePrioritaet = p.get("updatePrioritaet");
      sInsertForwardReport = p.get("insertReportForward");
      sLoadQuestionInfo = p.get("loadQuestionInfo");
      slockedQuestions = p.get("lockedQuestions");
      sGetAttachmentFilenames = p.get("getAttachmentFilenames");
      sLoadCheckList = p.get("loadCheckList");
      sMarkAsCompleted = p.get("markAsCompleted");
      clearPrefetchFlag = p.get("clearPrefetchFlag");
    } catch (Exception ex) {
      // A failure is only logged, so the object is still built and later calls fail on whichever
      // fields stayed unset.
      Log.exception(ex, true);
    }
  }

  /**
   * Finds the question belonging to the given email id through sloadQuestionfromEmailId, taking
   * the id column of the first row, then delegates to load. When no row matches, the id stays 0
   * and load is called with 0. SQL errors propagate; any other failure in the lookup is logged and
   * yields null without calling load.
   */
  @Override
  public Question loadFromEmailid(Connection con, int locId, boolean full) throws SQLException {
    int id = 0;
    try {
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
        st = con.prepareStatement(sloadQuestionfromEmailId.toString());
        st.setInt(1, locId);
        rs = st.executeQuery();
        if (rs.next()) {
          id = rs.getInt("id");
        }

      } finally {
        DbUtils.closeQuietly(rs);
        DbUtils.closeQuietly(st);
      }
    } catch (SQLException ex) {
      throw ex;
    } catch (Exception ex) {
      Log.exception(ex, true);
      return null;
    }
    return load(con, id, full);
  }

  /**
   * Rebuilds a stored message through MessageData from its id and returns its email as a Question.
   * Any failure, including one in the MessageData constructor, is logged and gives null.
   */
  public Question loadMSG(Connection con, int locId) {
    MessageData md = null;
    try {
      md = new MessageData(con, locId);
      return md.getEmail();
    } catch (Exception ex) {
      Log.exception(ex, true);
      return null;
    }
  }

  /**
   * Same as the id overload, but builds the MessageData from an attachment, so a message carried
   * as an attachment can be opened as a question.
   */
  public Question loadMSG(Connection con, Attachment att) {
    MessageData md = null;
    try {
      md = new MessageData(con, att);
      return md.getEmail();
    } catch (Exception ex) {
      Log.exception(ex, true);
      return null;
    }
  }

  /**
   * Lightweight load: reads the question row with sloadQuestion, resolves the project id and
   * copies only the short email data from loadEmailShort. It skips keywords, whitekey handling and
   * the full email load. The pre hook runs before the query and the post hook after it, also with
   * null when no row matched.
   */
  @Override
  public Question loadQuestionShort(Connection con, int id) throws SQLException {
    Question question = null;
    try {
      // The pre-load hook receives the id before any read, so its rules run before the row is
      // fetched.
      ServerObjectsControlRules.preFrageLoad(con, id);
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
        st = con.prepareStatement(sloadQuestion.toString());
        st.setInt(1, id);
        rs = st.executeQuery();
        if (rs.next()) {
          question = createQuestion(con, rs);
          initProjectId(con, question);
          // copy merges the short email fields into the question already built from its row; the
          // email id used here comes from that row.
          question.copy(super.loadEmailShort(con, question.getEmailId()));
        }
      } finally {
        DbUtils.closeQuietly(rs);
        DbUtils.closeQuietly(st);
      }
    } catch (SQLException ex) {
      throw ex;
    } catch (Exception ex) {
      Log.exception(ex, true);
      return null;
    }
    ServerObjectsControlRules.postFrageLoad(con, question);
    return question;
  }

  /**
   * Full load: reads the row with loadQuestion, flags whether a service center case exists and
   * resolves the project id. It then adds keywords and the complete email through the parent. An
   * empty whitekey triggers setWhitekey, so a load can register a license, write the whitekey
   * column and commit the caller's open transaction. With no matching row the post hook still runs
   * and null is returned.
   */
  @Override
  public Question load(Connection con, int locId, boolean full) throws SQLException {
    Question myFrage = null;
    try {
      ServerObjectsControlRules.preFrageLoad(con, locId);
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
        st = con.prepareStatement(loadQuestion.toString());
        st.setInt(1, locId);
        rs = st.executeQuery();
        if (rs.next()) {
          myFrage = createQuestion(con, rs);
          // A non-null fvorgangid of any value counts as answered by the service center; SQL NULL
          // means not.
          if (rs.getObject("fvorgangid") != null) {
            myFrage.setServicecenterAnswered(true);
          } else {
            myFrage.setServicecenterAnswered(false);
          }
          initProjectId(con, myFrage);
        }
      } finally {
        DbUtils.closeQuietly(rs);
        DbUtils.closeQuietly(st);
      }
      if (myFrage != null) {
        // Keywords and the parent load run after the statement is closed, so no cursor is open
        // while they issue their own queries.
        myFrage.setKeywords(loadKeywords(con, myFrage.getId()));

        super.load(con, myFrage, full);
        // setWhitekey validates the license token with insert true, stores the whitekey column and
        // commits when auto-commit is off. A LicensingException from it falls into the generic
        // catch below, is logged and makes load return null.
        if (StringUtils.isEmpty(myFrage.getWhiteKey())) {
          setWhitekey(con, myFrage);
        }
      }
    } catch (SQLException ex) {
      throw ex;
    } catch (Exception ex) {
      Log.exception(ex, true);
      return null;
    }
    ServerObjectsControlRules.postFrageLoad(con, myFrage);
    return myFrage;
  }

  /**
   * Returns every question of subproject tid with its email part loaded. It skips the keyword
   * load, the whitekey handling and the load hooks that load performs. Non-SQL failures are logged
   * and give null.
   */
  public List<Question> loadFromSubproject(Connection con, int tid, boolean full) throws SQLException {
    List<Question> result = new ArrayList<Question>();
    try {
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
        st = con.prepareStatement(sfindQuestionFromSubproject.toString());
        st.setInt(1, tid);
        rs = st.executeQuery();
        while (rs.next()) {
          result.add(createQuestion(con, rs));
        }
      } finally {
        DbUtils.closeQuietly(rs);
        DbUtils.closeQuietly(st);
      }
      // All rows are turned into objects and the statement closed before the email loads, so each
      // parent load runs without an open cursor.
      for (Question q : result) {
        super.load(con, q, full);
      }
      return result;
    } catch (SQLException ex) {
      throw ex;
    } catch (Exception ex) {
      Log.exception(ex);
      return null;
    }

  }

  /**
   * Finds the question a mail refers to by its message id and account name, optionally narrowed by
   * email address; externalWL picks the external query pair. Among the returned rows it keeps the
   * last one whose subproject is listed in subprojectIds, then loads its email part with full set
   * to false. Returns null when no row qualifies.
   */
  @Override
  public Question getMsgId(Connection con, String msgid, String email, String accountName, boolean externalWL,
                           int[] subprojectIds) throws SQLException {
    Question myFrage = null;
    // A blank message id is replaced by a generated one built from the current time, so the lookup
    // always binds a non-empty value.
    if (msgid == null || msgid.trim().length() == 0) {
      msgid = "fakedbyserver" + Long.toString(System.currentTimeMillis()) + "@local.domain";
    }
    try {
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
        String sql;
        String sql2;

        // Each pair holds a query without and with the email condition; the one chosen below must
        // match the number of parameters bound.
        if (!externalWL) {
          sql = sfindQuestionToIdWithoutEmail.toString();
          sql2 = sfindQuestionToId.toString();
        } else {
          sql = sfindExternalQuestionToIdWithoutEmail.toString();
          sql2 = sfindExternalQuestionToId.toString();
        }

        // Null and blank email are treated alike and use the query without the email parameter.
        if (email == null) {
          st = con.prepareStatement(sql);
        } else if (email.trim().equals("")) {
          st = con.prepareStatement(sql);
        } else {
          st = con.prepareStatement(sql2);
        }

        st.setString(1, UTFCodec.encode(msgid));
        st.setString(2, UTFCodec.encode(accountName));

        // The third parameter exists only in the query with the email condition, so this test must
        // stay identical to the choice above.
        if (email != null && !email.trim().equals("")) {
          st.setString(3, UTFCodec.encode(email));
        }
        rs = st.executeQuery();
        boolean foundInProjekt = false;
        // Every row is checked, and a later match replaces an earlier one, so the result is the
        // last qualifying row in the query's order. Example: rows in subprojects 5, 9 and 5 with
        // subprojectIds {5} return the third row. An empty array matches nothing. A null array
        // fails at the first row and ends in the generic catch with null.
        while (rs.next()) {
          foundInProjekt = false;
          Question candidate = createQuestion(con, rs);
          for (int i = 0; i < subprojectIds.length; i++) {
            if (subprojectIds[i] == candidate.getSubprojectId()) {
              foundInProjekt = true;
              break;
            }
          }
          if (foundInProjekt) {
            myFrage = candidate;
          }
        }

        // Closing here frees the cursor before the parent load runs its own queries. The later
        // quiet close of objects that are already closed does nothing.
        rs.close();
        st.close();
        if (myFrage != null) {
          super.load(con, myFrage, false);
        }
      } finally {
        DbUtils.closeQuietly(rs);
        DbUtils.closeQuietly(st);
      }
      return myFrage;
    } catch (SQLException ex) {
      throw ex;
    } catch (Exception ex) {
      Log.exception(ex, true);
      return null;
    }
  }

  /**
   * Service center variant of getMsgId, with the same last-match-wins scan over subprojectIds and
   * the same replacement of a blank message id. The query binds only the message id and the
   * optional email, with no account name.
   */
  @Override
  public Question getServiceCenterMsgId(Connection con, String msgid, String email, int[] subprojectIds)
          throws SQLException {
    Question myFrage = null;
    if (msgid == null || msgid.trim().length() == 0) {
      msgid = "fakedbyserver" + Long.toString(System.currentTimeMillis()) + "@local.domain";
    }
    try {
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
        if (email == null) {
          st = con.prepareStatement(sfindSCQuestionToIdWithoutEmail.toString());
        } else if (email.trim().equals("")) {
          st = con.prepareStatement(sfindSCQuestionToIdWithoutEmail.toString());
        } else {
          st = con.prepareStatement(sfindSCQuestionToId.toString());
        }
        st.setString(1, UTFCodec.encode(msgid));
        if (email != null && !email.trim().equals("")) {
          st.setString(2, UTFCodec.encode(email));
        }
        rs = st.executeQuery();
        boolean foundInProjekt = false;
        while (rs.next()) {
          foundInProjekt = false;
          Question candidate = createQuestion(con, rs);
          for (int i = 0; i < subprojectIds.length; i++) {
            if (subprojectIds[i] == candidate.getSubprojectId()) {
              foundInProjekt = true;
              break;
            }
          }
          if (foundInProjekt) {
            myFrage = candidate;
          }
        }
        rs.close();
        st.close();
        if (myFrage != null) {
          super.load(con, myFrage, false);
        }
      } finally {
        DbUtils.closeQuietly(rs);
        DbUtils.closeQuietly(st);
      }
      return myFrage;
    } catch (SQLException ex) {
      throw ex;
    } catch (Exception ex) {
      Log.exception(ex, true);
      return null;
    }
  }

  /**
   * Detects an escalation mail when its subject contains one of four marker phrases in different
   * languages. The test is indexOf greater than 0, so a marker at the very start of the subject
   * does not count. The subject must not be null.
   */
  public boolean checkIsEscalationQuestion(Email question) {
    String subject = question.getSubject();

    // escalation marker in any of the supported languages
    if (subject.indexOf("-Eskalation von Teilprojekt:") > 0 ||
            subject.indexOf("-Altproje Eskalasyonu:") > 0 ||
            subject.indexOf("-Escalation del Sottoprogetto:") > 0 ||
            subject.indexOf("-Escalation of queue:") > 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Shorthand for a non-daemon store stamped with the current time.
   */
  @Override
  public boolean store(Connection con, Question question) throws SQLException {
    return store(con, question, false);
  }

  /**
   * Passes the current time as the stamp for the processing-end columns written by the full store.
   */
  @Override
  public boolean store(Connection con, Question question, boolean daemon) throws SQLException {
    return store(con, question, daemon, System.currentTimeMillis());
  }

  /**
   * Saves a question. It normalizes the language, marks escalation mails and fixes the folder,
   * then stores the email part. It then updates an existing row or inserts a new one after
   * checking the license token, and finally syncs derived columns, time stamps, keywords and
   * learning. Returns true on success and false after a logged non-SQL error; SQL errors and
   * license failures propagate as SQLException. The post hook and the questionStored notice run
   * only after a successful store.
   */
  @Override
  public boolean store(Connection con, Question question, boolean daemon, long currentTime) throws SQLException {

    Log.debug("ServerQuestion: Transaction-Isolation: " + con.getTransactionIsolation());
    // The whole store runs inside a monitor that SyncFactory returns for the key "store" and these
    // arguments; which concurrent calls end up sharing a monitor is decided there.
    synchronized (SyncFactory.getSync().getSyncObject("store", new Object[] { con, question, daemon, currentTime })) {
      // The pre-store hook sees the question before any of the changes below.
      ServerObjectsControlRules.preFrageStore(con, question);
      question.setLanguage(Language.checkLanguage(question.getLanguage()));
      // An escalation mail gets level 2, case id -2 and the wall clock as escalation date, not
      // currentTime, before it is written.
      if (checkIsEscalationQuestion(question)) {
        question.setEscalation(true);
        question.setEscalationDate(System.currentTimeMillis());
        question.setEscalationLevel(2);
        question.setCaseId(-2);
      }
      // Daemon stores keep the folder id as given; other callers get it corrected for the
      // subproject.
      if (!daemon) {
        question.setFolderId(ServerFolder.correctQuestinFolderId(question.getFolderId(), question.getSubprojectId()));
      }
      try {
        // The parent store writes the email part before the question row, which is then bound with
        // the email id the object holds.
        super.store(con, question);

        // Update path: the question already has an id and no positive archive id. Everything else,
        // a zero id or a positive archive id, is inserted below.
        if (question.getId() != 0 && question.getArchiveId() <= 0) {

          // The license check runs before the row is written, so a rejected token leaves the
          // question row unchanged. The email part stored just before stays in the transaction.
          validateToken(con, question, true);

          updateQuestion(con, question);
          correctDraft(con, question);
        } else {

          // A zero archive id draws a fresh id from the "frage" sequence; any other archive id
          // becomes the question id and is then reset to 0. Example: id 17 with archive id 42 is
          // inserted as question 42 with archive id 0.
          if (question.getArchiveId() == 0) {

            int newId = ServerSequencer.GetId("frage");
            question.setId(newId);
          } else {

            question.setId(question.getArchiveId());
            question.setArchiveId(0);
          }

          validateToken(con, question, true);

          insertQuestion(con, question);

          // A new question starts its escalation clock at its email date, both in the database and
          // on the object. When the cleanescalation property is 1, setEscalationStart replaces a
          // zero date with the current time in the database only; the object does not see that
          // change.
          setEscalationStart(con, question.getId(), question.getEmailDate());
          question.setEscalationStart(question.getEmailDate());

          // A top-level question (original 0) that arrives already completed or externally
          // forwarded gets its processing end set to currentTime. The IS NULL guard keeps an
          // existing end untouched.
          if (question.getOrginal() == 0
                  && (question.getStatus().equals("erledigt") || question.getStatus().equals("extern-weitergeleitet"))) {
            PreparedStatement st = null;
            try {
              st = con.prepareStatement("UPDATE frage SET bearbeitungsende = ? WHERE id = ? AND bearbeitungsende IS NULL");
              st.setLong(1, currentTime);
              st.setInt(2, question.getId());
              int cnt = st.executeUpdate();
              Log.message("##> Bearbeitungsende setzen: " + cnt);
            } finally {
              DbUtils.closeQuietly(st);
            }
          }
        }

        // Derived columns are synced only for rows that are not deleted; a completed service
        // center question uses the overload without the type.
        if (question.getDeletedAt() == 0) {
          if (question.getStatus().equals("erledigt") && question.isServicecenter()) {
            updateQuestionColumns(con, question.getId(), question.getEmailDate());
          } else {
            updateQuestionColumns(con, question.getId(), question.getEmailDate(), question.getType());
          }
        }
        // Externally answered top-level questions get their processing end overwritten on every
        // store, without the IS NULL guard used for new rows.
        if (question.getOrginal() == 0 && question.getStatus().equals("extern-beantwortet")) {
          PreparedStatement st = null;
          try {
            st = con.prepareStatement("UPDATE frage SET bearbeitungsende = ? WHERE id = ? ");
            st.setLong(1, currentTime);
            st.setInt(2, question.getId());
            st.executeUpdate();
          } finally {
            DbUtils.closeQuietly(st);
          }

        }
        // Sets the externally forwarded flag column on each store of a top-level question in that
        // status.
        if (question.getOrginal() == 0 && question.getStatus().equals("extern-weitergeleitet")) {
          setExternalForwarded(con, question.getId());
        }
        // Daemon stores leave the keyword rows alone.
        if (!daemon) {
          storeKeywords(con, question);
        }

        // Learning is requested only when the question asks for it. An IOException from the engine
        // is ignored, so it cannot fail the store.
        try {
          if (question.shouldLearn()) {
            API.getServerAPI().getPTMEEngineAPI().shouldLearn(question);
          }
        } catch (IOException e) {
        }
      } catch (SQLException ex) {
        throw ex;
      } catch (LicensingException ex) {
        // A license failure becomes an SQLException with SQL state 54032 and vendor code 666,
        // keeping the original as its cause, so callers that handle only SQLException still see
        // it.
        SQLException sqlException = new SQLException("License expired or invalid. Please check.", "54032", 666);
        sqlException.initCause(ex);
        throw sqlException;
      } catch (Exception ex) {
        // Any other failure is logged and reported as false, which skips the post hook and the
        // notification. Whatever was already written stays in the caller's transaction.
        Log.exception(ex, true);
        return false;
      }

      ServerObjectsControlRules.postFrageStore(con, question);
      new AQMessage().questionStored(question.getProjectId(), question.getId(), question.getOperatorId());
      return true;
    }
  }

  /**
   * Tries the candidate tokens from getTokens in order and stops at the first one that registers.
   * A failure is swallowed unless it came from the last token, which is rethrown. getTokens always
   * appends the selected token, so the list has at least one entry. Example: the account token
   * fails and the project token succeeds, so the selected token is never tried.
   */
  private void validateToken(Connection con, Question question, boolean insert) throws SQLException,
          LicensingException {
    List<String> registeredTokens = getTokens(con, question);
    for (int i = 0; i < registeredTokens.size(); i++) {
      try {
        registerLicensable(registeredTokens.get(i), question, insert);
        return;
      } catch (LicensingException e) {
        if (i == registeredTokens.size() - 1) {
          throw e;
        }
      }
    }
  }

  /**
   * Builds the token order: account, then project, then the license holder's selected token. The
   * project id falls back to the subproject's project when the question has none; with no project
   * at all only the selected token is returned. Each account or project token goes through
   * checkAvailibilityOfToken before it is added.
   */
  private List<String> getTokens(Connection con, Question question) throws SQLException {
    List<String> allTokens = new ArrayList<String>();
    LicenseHolder licenseHolder = LicenseHolder.getInstance();
    int projectId = question.getProjectId();

    if (projectId == 0 && question.getSubprojectId() != 0) {
      projectId = API.getServerAPI().getSubprojectAPI().load(con, question.getSubprojectId(), true).getProjectId();
    }
    if (projectId != 0) {
      Project project = API.getServerAPI().getProjectAPI().load(con, projectId, true);
      API.getServerAPI().getProjectAPI().loadAccounts(con, project, true);
      Account account = null;
      // The account is the first of the project's accounts whose name equals the question's
      // account name, compared case-sensitively.
      for (Account acc : project.getAccounts()) {
        if (acc.getAccountName().equals(question.getAccountName())) {
          account = acc;
          break;
        }
      }

      // Blank tokens are skipped, so an account without its own token leaves the project token as
      // the first choice.
      if (account != null && !StringUtils.isBlank(account.getLicenseToken())) {
        licenseHolder.checkAvailibilityOfToken(account.getLicenseToken());
        allTokens.add(account.getLicenseToken());
      }
      if (project != null && !StringUtils.isBlank(project.getLicenseToken())) {
        licenseHolder.checkAvailibilityOfToken(project.getLicenseToken());
        allTokens.add(project.getLicenseToken());
      }
    }

    allTokens.add(licenseHolder.getSelectedToken());
    return allTokens;
  }

  /**
   * Registers only on insert or when the question already carries a whitekey; otherwise it does
   * nothing, which validateToken counts as success. Every call in this class passes insert as
   * true.
   */
  private void registerLicensable(String token, Question question, boolean insert) throws LicensingException {
    boolean b = insert || (question.getWhiteKey() != null && !question.getWhiteKey().isEmpty());
    if (b) {
      LicenseRegistry.registerLicensable(token, question);
    }
  }

  /**
   * After an update, a question whose global status is the draft status gets its deletion time
   * reset to 0, so a saved draft is not left marked deleted.
   */
  private void correctDraft(Connection con, Question question) throws SQLException {
    if (question.getGlobalStatus().equals("Entwurf")) {
      PreparedStatement st = null;
      try {
        st = con.prepareStatement("UPDATE frage SET geloeschtam = 0 WHERE id = ? ");
        st.setInt(1, question.getId());
        st.executeUpdate();
      } finally {
        DbUtils.closeQuietly(st);
      }
    }
  }

  /**
   * Inserts the question row with 57 positional parameters whose order must match the insert SQL
   * from the properties; adding a column means changing both together. The insert sets lock and
   * deletion values but no escalation date. Store writes the escalation start separately after the
   * insert.
   */
  private void insertQuestion(Connection con, Question question) throws SQLException {

    PreparedStatement st = null;

    try {
      st = con.prepareStatement(sinsertQuestion.toString());

      st.setInt(1, question.getId());
      st.setString(2, UTFCodec.encode(question.getGlobalStatus()));
      st.setString(3, UTFCodec.encode(question.getStatus()));
      st.setInt(4, question.getEmailId());
      st.setInt(5, question.getCaseId());

      st.setInt(6, question.getReserved() ? 1 : 0);
      st.setInt(7, question.getReservedFor());
      st.setInt(8, question.getSubprojectId());
      st.setInt(9, question.getLockedBy());
      st.setLong(10, question.getLockedAt());
      st.setLong(11, question.getDeletedAt());
      st.setLong(12, question.getRequeueTime());

      st.setString(13, UTFCodec.encode(question.getForwardedTo(), 255));
      st.setInt(14, question.isServicecenter() ? 1 : 0);
      st.setInt(15, question.isEscalation() ? 1 : 0);
      st.setInt(16, question.getPriority());
      st.setInt(17, question.getEscalationLevel());
      st.setInt(18, question.getFolderId());
      st.setInt(19, question.getOrginal());
      st.setInt(20, question.getIncomingSubproject());
      st.setInt(21, question.getLanguage());
      st.setInt(22, question.getAssignedBy());
      st.setInt(23, question.getCompletedBy());
      st.setString(24, question.getDocId());
      st.setString(25, question.getContactId());
      st.setInt(26, question.getOperatorForwardId());
      // This parameter is bound to a single space, not to a question value.
      st.setString(27, " ");
      st.setInt(28, question.getRejected());
      st.setInt(29, question.getSubprojectForwardId());
      st.setString(30, UTFCodec.encode(question.getComment()));
      st.setString(31, question.getEnvelope());
      st.setString(32, UTFCodec.encode(question.getNote()));
      st.setInt(33, question.getOwner());
      st.setInt(34, question.getState());
      st.setString(35, question.getUnit());
      st.setString(36, question.getWhiteKey());
      st.setLong(37, question.getEmailDate());
      st.setInt(38, question.getType());
      st.setBoolean(39, question.hasAnswers());
      st.setString(40, UTFCodec.encode(question.getSubject(), 255));
      st.setString(41, convertEMailAddress(question.getFrom(), question));
      st.setInt(42, question.getOperatorId());
      st.setString(43, UTFCodec.encode(question.getHeaders()));
      st.setInt(44, question.hasAttachments() ? 1 : 0);
      // The size column takes the question's own size when ignoreEmailSize allows it, and the
      // value computed by getEmailSize otherwise.
      st.setInt(45, ignoreEmailSize(question) ? question.getSize() : getEmailSize(question));
      st.setString(46, UTFCodec.encode(question.getExtra1(), 255));
      st.setString(47, UTFCodec.encode(question.getExtra2(), 255));
      st.setString(48, UTFCodec.encode(question.getExtra3(), 255));
      st.setString(49, UTFCodec.encode(question.getExtra4(), 255));
      st.setString(50, UTFCodec.encode(question.getExtra5(), 255));
      st.setString(51, UTFCodec.encode(question.getExtra6(), 255));
      st.setString(52, UTFCodec.encode(question.getExtra7(), 255));
      st.setString(53, UTFCodec.encode(question.getExtra8(), 255));
      st.setString(54, UTFCodec.encode(question.getExtra9(), 255));
      st.setString(55, UTFCodec.encode(question.getExtra10(), 255));
      st.setString(56, UTFCodec.encode(question.getExtra11(), 255));
      st.setString(57, UTFCodec.encode(question.getExtra12(), 255));
      st.executeUpdate();
    } finally {
      DbUtils.closeQuietly(st);
    }

  }

  /**
   * Updates the row by id with 58 parameters, the id last for the WHERE clause. Unlike
   * insertQuestion it leaves the lock and deletion columns alone and writes the escalation date
   * and start. It binds fixed values at parameter positions 23, 33 and 34. The order must match
   * the update SQL from the properties.
   */
  private void updateQuestion(Connection con, Question question) throws SQLException {

    PreparedStatement st = null;

    try {
      st = con.prepareStatement(supdateQuestion.toString());

      st.setString(1, UTFCodec.encode(question.getGlobalStatus(), 255));
      st.setString(2, UTFCodec.encode(question.getStatus(), 255));
      st.setInt(3, question.getEmailId());
      st.setInt(4, question.getCaseId());

      st.setInt(5, question.getReserved() ? 1 : 0);
      st.setInt(6, question.getReservedFor());
      st.setInt(7, question.getSubprojectId());
      st.setLong(8, question.getRequeueTime());

      st.setString(9, UTFCodec.encode(question.getForwardedTo(), 200));
      st.setInt(10, question.isServicecenter() ? 1 : 0);
      st.setInt(11, question.isEscalation() ? 1 : 0);
      st.setInt(12, question.getPriority());
      st.setInt(13, question.getEscalationLevel());
      st.setInt(14, question.getFolderId());
      st.setInt(15, question.getOrginal());

      st.setInt(16, question.getIncomingSubproject());
      st.setInt(17, question.getLanguage());
      st.setInt(18, question.getAssignedBy());
      st.setInt(19, question.getCompletedBy());

      st
              .setString(
                      20,
                      question.getDocId().length() > 255 ? question.getDocId().substring(0, 254) : question.getDocId());
      st.setString(
              21,
              question.getContactId().length() > 255 ? question.getContactId().substring(0, 254)
                      : question.getContactId());

      st.setInt(22, question.getOperatorForwardId());
      st.setString(23, " ");
      st.setInt(24, question.getRejected());
      st.setInt(25, question.getSubprojectForwardId());
      st.setString(26, UTFCodec.encode(question.getComment()));
      st.setLong(27, question.getEscalationDate());
      st.setLong(28, question.getEscalationStart());
      st.setString(29, question.getEnvelope());
      st.setString(30, UTFCodec.encode(question.getNote()));
      st.setInt(31, question.getOwner());
      st.setInt(32, question.getState());
      st.setInt(33, 0 );
      st.setLong(34, 0 );
      st.setString(35, question.getUnit());
      st.setString(36, question.getWhiteKey());
      st.setLong(37, question.getEmailDate());
      st.setInt(38, question.getType());
      st.setBoolean(39, question.hasAnswers());
      st.setString(40, UTFCodec.encode(question.getSubject(), 255));
      st.setString(41, convertEMailAddress(question.getFrom(), question));
      st.setInt(42, question.getOperatorId());
      st.setString(43, UTFCodec.encode(question.getHeaders()));
      st.setInt(44, question.hasAttachments() ? 1 : 0);
      st.setInt(45, ignoreEmailSize(question) ? question.getSize() : getEmailSize(question));
      st.setString(46, UTFCodec.encode(question.getExtra1(), 255));
      st.setString(47, UTFCodec.encode(question.getExtra2(), 255));
      st.setString(48, UTFCodec.encode(question.getExtra3(), 255));
      st.setString(49, UTFCodec.encode(question.getExtra4(), 255));
      st.setString(50, UTFCodec.encode(question.getExtra5(), 255));
      st.setString(51, UTFCodec.encode(question.getExtra6(), 255));
      st.setString(52, UTFCodec.encode(question.getExtra7(), 255));
      st.setString(53, UTFCodec.encode(question.getExtra8(), 255));
      st.setString(54, UTFCodec.encode(question.getExtra9(), 255));
      st.setString(55, UTFCodec.encode(question.getExtra10(), 255));
      st.setString(56, UTFCodec.encode(question.getExtra11(), 255));
      st.setString(57, UTFCodec.encode(question.getExtra12(), 255));
      st.setInt(58, question.getId());
      st.executeUpdate();
    } finally {
      DbUtils.closeQuietly(st);
    }

  }

  /**
   * Loads all answers to the question: rows become objects first, then each gets its email part.
   * If any parent load returns null, the method returns null rather than a partial list; non-SQL
   * failures also give null.
   */
  @Override
  public List<Answer> loadAnswers(Connection con, int question, boolean full) throws SQLException {
    List<Answer> result = new ArrayList<Answer>();
    try {
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
        st = con.prepareStatement(sselectAnswer.toString());
        st.setInt(1, question);
        rs = st.executeQuery();
        while (rs.next()) {
          result.add(createAnswer(con, rs));
        }
      } finally {
        DbUtils.closeQuietly(rs);
        DbUtils.closeQuietly(st);
      }
      for (Answer answer : result) {
        if (super.load(con, answer, full) == null) {
          return null;
        }
      }

    } catch (SQLException ex) {
      throw ex;
    } catch (Exception ex) {
      Log.exception(ex, true);
      return null;
    }
    return result;
  }

  /**
   * Returns only the first row of the fragment query with its email part, or null when there is
   * none. The statement is closed before the parent load, so no cursor stays open during it.
   */
  public Answer loadAnswerFragment(Connection con, int question, boolean full) throws SQLException {
    Answer tempantwort = null;
    try {
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
        st = con.prepareStatement(sselectAnswerFragment.toString());
        st.setInt(1, question);
        rs = st.executeQuery();
        if (rs.next()) {
          tempantwort = createAnswer(con, rs);
          rs.close();
          st.close();
          super.load(con, tempantwort, full);
        }
      } finally {
        DbUtils.closeQuietly(rs);
        DbUtils.closeQuietly(st);
      }
    } catch (SQLException ex) {
      throw ex;
    } catch (Exception ex) {
      Log.exception(ex, true);
      return null;
    }
    return tempantwort;
  }

  /**
   * Old name kept for callers; same as loadKeywords.
   */
  @Deprecated
  public List<Keyword> getKeyword(Connection con, int locId) throws SQLException {
    return loadKeywords(con, locId);
  }

  /**
   * Returns the keywords linked to a question, each with the count, time and parameter stored on
   * its link row. Gives an empty list when there are none and null after a logged non-SQL error.
   */
  public List<Keyword> loadKeywords(Connection con, int locId) throws SQLException {

    List<Keyword> templiste = new ArrayList<Keyword>();

    try {
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
        st = con.prepareStatement(sselectKeywords.toString());
        st.setInt(1, locId);
        rs = st.executeQuery();
        while (rs.next()) {
          Keyword tempschlagwort = createKeyword(con, rs);
          tempschlagwort.setZCount(rs.getInt("zcount"));
          tempschlagwort.setZTime(rs.getLong("zbtime"));
          tempschlagwort.setZParameter(rs.getString("zparameter"));
          templiste.add(tempschlagwort);
        }
      } finally {
        DbUtils.closeQuietly(rs);
        DbUtils.closeQuietly(st);
      }
    } catch (SQLException ex) {
      throw ex;
    } catch (Exception ex) {
      Log.exception(ex, true);
      return null;
    }
    return templiste;
  }

  /**
   * Old name kept for callers; same as storeKeywords.
   */
  @Deprecated
  public boolean synchStoreKeywords(Connection con, Question temppro) throws SQLException {
    return storeKeywords(con, temppro);
  }

  /**
   * Replaces the question's keyword links with question.getKeywords(). Before that, the keywords
   * computed by ERPSUtil.exclude_elements from the new and stored lists are also written against
   * the row found by sselectCustomerId. A zero id or a null keyword list writes nothing and
   * returns true, while an empty list removes every link. Returns false only after a logged
   * non-SQL error.
   */
  @Override
  public boolean storeKeywords(Connection con, Question question) throws SQLException {
    try {
      if (question.getId() != 0) {
        if (question.getKeywords() != null) {
          List<Keyword> alteliste = loadKeywords(con, question.getId());
          List<Keyword> neueliste = question.getKeywords();
          List<Keyword> neueschlagworte = ERPSUtil.exclude_elements(neueliste, alteliste);
          if (neueschlagworte.size() > 0) {
            PreparedStatement st = null;
            ResultSet rs = null;
            try {
              // This step runs only when the query finds a row; its id column is the key for both
              // following statements.
              st = con.prepareStatement(sselectCustomerId.toString());
              st.setInt(1, question.getId());
              rs = st.executeQuery();
              if (rs.next()) {
                int kid = rs.getInt("id");
                rs.close();
                st.close();

                PreparedStatement deleteSchlagwortKunde = null;
                try {
                  // All deletes for these keywords run before any of their inserts, so a pair
                  // present from earlier is removed and then written again.
                  deleteSchlagwortKunde = con.prepareStatement(sdeleteKeywordCustomer.toString());
                  for (Iterator iterator = neueschlagworte.iterator(); iterator.hasNext();) {
                    Keyword keyword = (Keyword) iterator.next();
                    deleteSchlagwortKunde.setInt(1, kid);
                    deleteSchlagwortKunde.setInt(2, keyword.getId());
                    deleteSchlagwortKunde.executeUpdate();
                  }
                } finally {
                  if (deleteSchlagwortKunde != null) {
                    deleteSchlagwortKunde.close();
                  }
                }
                PreparedStatement storeSchlagwortKunde = null;
                try {
                  storeSchlagwortKunde = con.prepareStatement(sstoreKeywordCustomer.toString());
                  for (int i = 0; i < neueschlagworte.size(); i++) {
                    storeSchlagwortKunde.setInt(1, kid);
                    storeSchlagwortKunde.setInt(2, neueschlagworte.get(i).getId());
                    storeSchlagwortKunde.executeUpdate();
                  }
                } finally {
                  if (storeSchlagwortKunde != null) {
                    storeSchlagwortKunde.close();
                  }
                }
              }
            } finally {
              DbUtils.closeQuietly(rs);
              DbUtils.closeQuietly(st);
            }
          }

          // The link rows are replaced as a whole: all are deleted, then each listed keyword is
          // inserted. Example: stored {1,2} and list {2,3} leave links 2 and 3, with count, time
          // and parameter taken from the list.
          PreparedStatement st = null;
          try {
            st = con.prepareStatement(sdeleteKeywords.toString());
            st.setInt(1, question.getId());
            st.executeUpdate();
          } finally {
            if (st != null) {
              st.close();
            }
          }

          Log.debug("keyword list: " + Integer.toString(neueliste.size()) + " for the question id: " + question.getId());
          st = null;
          try {
            st = con.prepareStatement(sstoreKeywords.toString());
            if (neueliste.size() != 0) {
              for (int i = 0; i < neueliste.size(); i++) {
                st.setInt(1, question.getId());
                st.setInt(2, neueliste.get(i).getId());
                st.setInt(3, neueliste.get(i).getZCount());
                st.setLong(4, neueliste.get(i).getZTime());
                st.setString(5, neueliste.get(i).getZParameter());
                st.executeUpdate();
              }
            }
          } finally {
            DbUtils.closeQuietly(st);
          }
        }
      }
    } catch (SQLException ex) {
      throw ex;
    } catch (Exception ex) {
      Log.exception(ex, true);
      return false;
    }
    return true;

  }

  /**
   * Old entry point that forwards to getQuestions; its isNew argument lands in the isServiceCenter
   * parameter there.
   */
  @Deprecated
  public List<SearchExternalQuestionResult> getExternalQuestion(Connection con, String email, String title,
          String content, String bracket, List<Long> date, String statustext, boolean isEscalation, boolean isNew,
          String priorityType, int priority, int operatorId, List<Integer> keywords, List<Integer> subprojects,
          int emailType) throws SQLException {
    return getQuestions(con, email, title, content, bracket, date, statustext, isEscalation, isNew, priorityType,
            priority, operatorId, keywords, subprojects, emailType);
  }

  /**
   * Old case search: finds questions matching the given criteria, records in ht the question ids
   * of each case and returns the case ids in first-seen order. Example: rows (case 7, question
   * 100), (7, 101) and (9, 102) give [7, 9] and ht {7: [100, 101], 9: [102]}.
   */
  @Deprecated
  public List<Integer> getQuestion(Map<Integer, List<Integer>> ht, Connection con, String subject, String body,
          boolean escalated, String statustext, List<Integer> subprojects, List<Long> date, String priorityType,
          Integer priority, List<Integer> keyword, Boolean servicecenter, Integer type, Integer operatorId, String email,
          String klammer) throws SQLException {
    // The comparison operator is concatenated into the SQL text, so anything isValidComparison
    // rejects ends the call with a SecurityException.
    if (!isValidComparison(priorityType)) {
      throw new SecurityException("If You cheat, so i will cheat too. Goodbye.");
    }
    PreparedStatement st = null;
    ResultSet rs = null;
    List<Integer> questions = new ArrayList<Integer>();
    ComplexConditionBuilder builder = new ComplexConditionBuilder();

    try {
      String sqlstatement = null;

      if (escalated) {
        sqlstatement = sfindQuestionPatternEscalation.toString();
      } else {
        sqlstatement = sfindQuestionPattern.toString();
      }
      // servicecenter is unboxed and must not be null; this condition is added on every call.
      String temp = " frage.servicecenter = " + ((servicecenter.booleanValue()) ? 1 : 0);
      builder.add(temp);

      if (operatorId != null) {
        // Matches the operator id in either sign, so mails stored with the negated id are found
        // too.
        temp = " ( email.mid = " + -operatorId.intValue() + " OR  email.mid = " + operatorId.intValue() + " )";
        builder.add(temp);
      }

      // With Oracle full text the address is searched with CONTAINS in sender and receiver, and
      // with LIKE otherwise; both use the wildcard form of the input.
      if (email != null && !email.trim().equals("")) {
        if (Global.isOracleFullText()) {
          temp = " ( CONTAINS(email.sender, " + ServerCommon.modifyString(UTFCodec.encode(setWildCards(email, true)))
                  + ") > 0 " + " OR " + " CONTAINS(email.receiver, "
                  + ServerCommon.modifyString(UTFCodec.encode(setWildCards(email, true))) + ") > 0 )";
        } else {
          temp = " (email.sender like " + tosql(UTFCodec.encode(setWildCards(email, true))) + " OR "
                  + " email.receiver like " + tosql(UTFCodec.encode(setWildCards(email, true))) + ")";
        }
        builder.add(temp);
      }

      if (Email.typeExists(type)) {
        temp = "  typ = " + type.intValue();
        builder.add(temp);
      }

      // The status value "alle" means no status filter.
      if (statustext != null && !statustext.equals("alle")) {
        temp = "  frage.status =?";
        builder.add(temp, ParameterSetterFactory.create(statustext));
      }

      if (klammer != null && !klammer.trim().equals("")) {
        likeSettingsPst("frage", "klammer", klammer, false, true, builder);
      }

      // Keyword filtering adds schlagwortfrage to the FROM clause plus a join and an IN condition,
      // so a question matches when it has any listed keyword. The case list is deduplicated, but
      // the ht lists keep one entry per returned row.
      if (keyword != null && !keyword.isEmpty()) {
        StringBuffer sqlWhere = new StringBuffer();
        sqlWhere.append(" frage.id=schlagwortfrage.frageid and");
        sqlWhere.append(SqlInBuilder.makeSQLInFromList("schlagwortfrage.schlagwortid",
                TransformList.numbersToStrings(keyword), true));
        temp = sqlWhere.toString();
        sqlstatement = insertStringBeforeWhere(sqlstatement, " , schlagwortfrage ");
        builder.add(temp);
      }

      likeSettingsPst("email", "subject", subject, false, true, builder);
      likeSettingsPst("email", "body", body, true, true, builder);

      if ((date != null) && !date.isEmpty()) {
        temp = "  emaildate >= ? and emaildate <= ?  and ";
        builder.add(temp, new IParameterSetter[] { ParameterSetterFactory.create(date.get(0).longValue()),
                ParameterSetterFactory.create(date.get(1).longValue()) });
      }

      // A null or empty subproject list gets -1, so the IN clause is never empty. A non-null list
      // passed in by the caller is changed by this.
      if (subprojects == null) {
        subprojects = new ArrayList<Integer>();
      }

      if (subprojects.isEmpty()) {
        subprojects.add(-1);
      }
      String sqlIn = SqlInBuilder.makeSQLInFromList("frage.teilprojektid", subprojects, true);
      builder.add(sqlIn);

      // The priority comparison is added only when a priority is given; its operator comes from
      // the already checked priorityType.
      if (priority != null) {
        builder.add("frage.prioritaet" + priorityType + "?", ParameterSetterFactory.create(priority.intValue()));
      }
      // All collected conditions are placed after the WHERE of the chosen query. Their parameters
      // are then bound from position 1 in the order they were added.
      sqlstatement = builder.insertAfterWhere(sqlstatement);

      st = con.prepareStatement(MXProperties.limitSettings(sqlstatement));

      builder.setParameters(st, 1);

      rs = st.executeQuery();

      // Column 1 is read as the case id and column 2 as the question id.
      while (rs.next()) {
        Integer vorgang = new Integer(rs.getInt(1));
        Integer frage = new Integer(rs.getInt(2));
        if (!questions.contains(vorgang)) {
          questions.add(vorgang);
        }

        if (!ht.containsKey(vorgang)) {
          List<Integer> v = new ArrayList<Integer>();
          v.add(frage);
          ht.put(vorgang, v);
        } else {
          List<Integer> v = ht.get(vorgang);
          v.add(frage);
        }
      }

    } catch (SQLException ex) {
      throw ex;
    } catch (Exception ex) {
      Log.exception(ex, true);
      return null;
    } finally {
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(st);
    }
    return questions;
  }

  /**
   * Returns case ids of non-deleted, non-service-center questions on which operator mid has log
   * entries with action 1 or 5, ordered by case id. Duplicates are kept, one per log row. Date
   * bounds and subproject ids are spliced into the WHERE clause when given; mid must not be null.
   */
  public List<Integer> getQuestionFromOperator(Connection con, List<Long> date, Integer mid,
          List<Integer> subprojects) throws SQLException {
    PreparedStatement st = null;
    ResultSet rs = null;
    List<Integer> ergebnis = new ArrayList<Integer>();
    String temp = "";
    try {
      String sqlstatement = "SELECT vorgangid FROM mitarbeiterlog, frage WHERE aktion in (1, 5) "
              + "AND frage.geloeschtam = 0 " + "AND  servicecenter = 0 " + "AND frage.id = frageid "
              + "AND mitarbeiterid = " + mid.intValue() + " " + "ORDER BY frage.vorgangid";
      if ((date != null) && (!date.isEmpty())) {
        temp = "  zeit >= " + date.get(0).longValue() + " AND " + "zeit <= " + date.get(1).longValue() + "  AND ";
        sqlstatement = insertStringFromWhere(sqlstatement, temp);
      }
      if ((subprojects != null) && (!subprojects.isEmpty())) {
        temp = SqlInBuilder.makeSQLInFromList("teilprojektid", TransformList.numbersToStrings(subprojects), true)
                + "AND ";
        sqlstatement = insertStringFromWhere(sqlstatement, temp);
      }

      st = con.prepareStatement(MXProperties.limitSettings(sqlstatement));
      rs = st.executeQuery();
      while (rs.next()) {
        ergebnis.add(new Integer(rs.getInt(1)));
      }

    } finally {
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(st);
    }
    return ergebnis;
  }

  /**
   * Maps each question id to the keywords linked to it. With a null or empty id list no WHERE is
   * added, so links of all questions come back, within whatever limitSettings applies.
   */
  public HashMap<Integer, List<Keyword>> getKeywordsForQuestion(Connection con, List<Integer> ids) throws SQLException {
    PreparedStatement st = null;
    ResultSet rs = null;
    HashMap<Integer, List<Keyword>> result = new HashMap<Integer, List<Keyword>>();
    try {
      String sqlstatement = "select schlagwort.*,frageid from schlagwort inner join schlagwortfrage on schlagwortid = schlagwort.id ";

      if (ids != null && !ids.isEmpty()) {
        sqlstatement = sqlstatement + " where"
                + SqlInBuilder.makeSQLInFromList("frageid", TransformList.numbersToStrings(ids), true);
      }

      st = con.prepareStatement(MXProperties.limitSettings(sqlstatement));
      rs = st.executeQuery();

      while (rs.next()) {
        List<Keyword> list = result.get(rs.getInt("frageid"));
        if (list != null) {
          list.add(createKeyword(con, rs));
        } else {
          List<Keyword> keywords = new ArrayList<Keyword>();
          keywords.add(createKeyword(con, rs));
          result.put(rs.getInt("frageid"), keywords);
        }
      }

    } finally {
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(st);
    }
    return result;
  }

  /**
   * Maps question ids to whether any processing time is recorded, true when bearbeitungszeit is
   * not 0. A null or empty list reads every question.
   */
  public HashMap<Integer, Boolean> getReadStatusForQuestion(Connection con, List<Integer> ids) throws SQLException {
    PreparedStatement st = null;
    ResultSet rs = null;
    HashMap<Integer, Boolean> result = new HashMap<Integer, Boolean>();
    try {
      String sqlstatement = "select bearbeitungszeit,id from frage ";

      if (ids != null && !ids.isEmpty()) {
        sqlstatement = sqlstatement + " where"
                + SqlInBuilder.makeSQLInFromList("id", TransformList.numbersToStrings(ids), true);
      }

      st = con.prepareStatement(MXProperties.limitSettings(sqlstatement));
      rs = st.executeQuery();

      while (rs.next()) {
        result.put(rs.getInt("id"), (rs.getLong("bearbeitungszeit") != 0));
      }

    } finally {
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(st);
    }
    return result;
  }

  /**
   * Counts the question's answers whose email status is "ueberwacht" and reports whether there is
   * at least one; the id must not be null.
   */
  public Boolean hasMonitoredAnswers(Connection con, Integer id) throws SQLException {
    PreparedStatement st = null;
    ResultSet rs = null;
    boolean result = false;

    try {
      String sqlstatement = "select COUNT(*) from antwort inner join email on email.id=antwort.emailid where frageid=? and status=?";

      st = con.prepareStatement(MXProperties
              .limitSettings("select COUNT(*) from antwort inner join email on email.id=antwort.emailid where frageid=? and status=?"));

      st.setInt(1, id);
      st.setString(2, "ueberwacht");

      rs = st.executeQuery();
      if (rs.next()) {
        result = rs.getInt(1) > 0;
      }

    } finally {
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(st);
    }
    return result;
  }

  /**
   * Only service center questions are touched. Without a case a row is inserted for the question
   * id; with a case the row is updated to that case id. Non-SQL errors are logged and swallowed.
   */
  @Override
  public void storeQuestionCase(Connection con, Question question, Case ccase) throws SQLException {
    try {
      if (question.isServicecenter()) {
        if (ccase == null) {
          PreparedStatement st = null;
          try {
            st = con.prepareStatement(sinsertQuestionCase.toString());

            st.setInt(1, question.getId());

            st.executeUpdate();
          } finally {
            DbUtils.closeQuietly(st);
          }
        } else {
          PreparedStatement st = null;
          try {
            st = con.prepareStatement(supdateQuestionCase.toString());

            st.setInt(1, ccase.getId());
            st.setInt(2, question.getId());
            st.executeUpdate();
          } finally {
            DbUtils.closeQuietly(st);
          }
        }
      }
    } catch (SQLException ex) {
      throw ex;
    } catch (Exception e) {
      Log.exception(e, true);
    }
  }

  /**
   * Returns the case id of the question, or -1 when there is no row or the column is NULL.
   * DbUtils.close is used here, so an error while closing propagates as SQLException.
   */
  @Override
  public Integer getCaseToQuestion(Connection con, int questionId) throws SQLException {
    Integer integer = new Integer(-1);
    try {
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
        st = con.prepareStatement(sselectQuestionCase.toString());
        st.setInt(1, questionId);
        rs = st.executeQuery();
        if (rs.next()) {
          Object obj = rs.getObject("vorgangid");
          integer = obj != null ? ((Number) obj).intValue() : -1;
        }
      } finally {
        DbUtils.close(rs);
        DbUtils.close(st);
      }
    } catch (SQLException ex) {
      throw ex;
    } catch (Exception ex) {
      Log.exception(ex, true);
    }
    return integer;
  }

  /**
   * Sets the processing time of the question back to 0, skipping id 0. Returns true unless an
   * SQLException is thrown.
   */
  public boolean deleteWorkingTime(Connection con, int questionId) throws SQLException {
    try {
      if (questionId != 0) {
        PreparedStatement setBearbeitungzeitFrage = con
                .prepareStatement("update frage set bearbeitungszeit = ? where id = ? ");
        setBearbeitungzeitFrage.setLong(1, 0);
        setBearbeitungzeitFrage.setInt(2, questionId);
        setBearbeitungzeitFrage.executeUpdate();
        setBearbeitungzeitFrage.close();
      }
    } catch (SQLException ex) {
      throw ex;
    } catch (Exception ex) {
      Log.exception(ex, true);
    }
    return true;
  }

  /**
   * Runs the answer update for the question with the encoded status "ueberwacht"; what it changes
   * is defined by supdateQuestionAnswer.
   */
  @Override
  public void resetStatusAnswer(Connection con, int questionId) throws SQLException {
    try {
      PreparedStatement st = null;
      try {
        st = con.prepareStatement(supdateQuestionAnswer.toString());

        st.setInt(1, questionId);
        st.setString(2, UTFCodec.encode("ueberwacht"));
        st.executeUpdate();
      } finally {
        DbUtils.close(st);
      }
    } catch (SQLException ex) {
      throw ex;
    } catch (Exception ex) {
      Log.exception(ex, true);
    }
  }

  /**
   * Adds the time since the stored processing end to the external time of a top-level question and
   * returns that duration. Example: end 1,000,000 and currentTime 1,600,000 add 600,000 and return
   * it. No row, an internal copy, or an end of 0 returns 0 without an update.
   */
  @Override
  public long setExternalTime(Connection con, int questionId, long currentTime) throws SQLException {
    long dauer = 0;
    try {
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
        st = con.prepareStatement("select bearbeitungsende from frage WHERE id = ? AND orgin=0 ");
        st.setInt(1, questionId);
        rs = st.executeQuery();
        if (rs.next()) {
          long bearbeitungsende = rs.getLong("bearbeitungsende");
          if (bearbeitungsende > 0) {
            dauer = (currentTime - bearbeitungsende);

          }
        }
      } finally {
        if (rs != null) {
          rs.close();
        }
        if (st != null) {
          st.close();
        }
      }
      // A zero duration returns early, so nothing is written when no end time is stored.
      if (dauer == 0) {
        return 0;
      }

      st = null;
      try {
        st = con.prepareStatement("UPDATE frage SET externezeit = externezeit + ? WHERE id = ? AND orgin=0 ");
        st.setLong(1, dauer);
        st.setInt(2, questionId);
        st.executeUpdate();
      } finally {
        DbUtils.closeQuietly(st);
      }

    } catch (SQLException ex) {
      Log.exception(ex, true);
      throw ex;
    }
    return dauer;
  }

  /**
   * Old entry point taking a loose list: element 0 is the minimum id, 1 the maximum and 3 the
   * responsibilities; element 2 is not read.
   */
  @Deprecated
  public QuestionSearchResult getQuestionById(Connection con, List<Object> list) throws SQLException {
    IdSearchParameters parameters = new IdSearchParameters();
    parameters.setMinId((Integer) list.get(0));
    parameters.setMaxId((Integer) list.get(1));
    parameters.setResponsibilities((List<Integer>) list.get(3));

    return getQuestionsByIdRange(con, parameters);
  }

  /**
   * Returns the cases of questions within an id range and the given subprojects: each case once,
   * the question ids grouped per case, and the count of question rows. Deleted rows, internal
   * copies, escalated questions and rows without a positive case are left out. Cases marked
   * standard come first, then the rest by case id. Non-SQL failures are logged and the result
   * object is returned as far as it was filled.
   */
  public QuestionSearchResult getQuestionsByIdRange(Connection con, IdSearchParameters parameters) throws SQLException {
    QuestionSearchResult result = new QuestionSearchResult();
    List<Case> listOfCases = new ArrayList<Case>();
    Map<Integer, List<Integer>> ht = new Hashtable<Integer, List<Integer>>();
    HashSet<Case> ids = new HashSet<Case>();

    try {
      List<Integer> responsibilities = parameters.getResponsibilities();

      // An empty responsibility list gets -1 twice so the IN clause is not empty; this changes the
      // list held by the parameters object.
      if (responsibilities.isEmpty()) {
        responsibilities.add(-1);
        responsibilities.add(-1);
      }

      String sql = "SELECT vorgang.*, frage.id as frageid FROM vorgang, frage  " + " where "
              + "frage.id >= ? AND frage.id <= ? " + "AND frage.geloeschtam =0 AND "
              + SqlInBuilder.makeSQLInFromList("frage.teilprojektid", TransformList.numbersToStrings(responsibilities), true)
              + "AND " + "vorgang.id > 0 AND frage.orgin=0 AND frage.iseskalation=0 AND "
              + "frage.vorgangid = vorgang.id order by vorgang.standardvorgang desc,vorgang.id asc ";

      PreparedStatement st = null;
      ResultSet rs = null;
      try {
        st = con.prepareStatement(MXProperties.limitSettings(sql));
        st.setInt(1, parameters.getMinId());
        st.setInt(2, parameters.getMaxId());

        rs = st.executeQuery();
        int frage = 0;

        while (rs.next()) {
          Integer vorgangId = new Integer(rs.getInt("id"));
          Integer frageId = new Integer(rs.getInt("frageid"));
          frage++;
          Case vorgang = createCase(con, rs);

          // Uniqueness relies on Case equality in the HashSet, while listOfCases keeps the order
          // of first appearance.
          if (!ids.contains(vorgang)) {
            ids.add(vorgang);
            listOfCases.add(vorgang);
          }
          if (!ht.containsKey(vorgangId)) {
            List<Integer> v = new ArrayList<Integer>();
            v.add(frageId);
            ht.put(vorgangId, v);
          } else {
            List<Integer> v = ht.get(vorgangId);
            v.add(frageId);
          }
        }
        result.setNumberOfQuestions(frage);
        result.setListOfCases(listOfCases);
        result.setShowHt(ht);
      } finally {
        DbUtils.closeQuietly(rs);
        DbUtils.closeQuietly(st);
      }
    } catch (SQLException ex) {
      Log.message("SQLException " + ex);
      throw ex;
    } catch (Exception ex) {
      Log.exception(ex, true);
    }
    return result;
  }

  /**
   * Writes the escalation start of a question inside a SyncFactory monitor. With the
   * cleanescalation property set to 1, a time of 0 is replaced by the current time, so such
   * questions do not start at 0.
   */
  @Override
  public void setEscalationStart(Connection con, int questionId, long currentTime) throws SQLException {
    synchronized (SyncFactory.getSync().getSyncObject("setEskalationstart", new Object[] { con, questionId, currentTime })) {

      if (Global.getProperty("cleanescalation", "0").equals("1") && currentTime == 0) {
        currentTime = System.currentTimeMillis();
      }
      String sql = "UPDATE frage SET eskalationstart = " + currentTime + " WHERE id = " + questionId;
      Statement st = null;
      try {
        st = con.createStatement();
        st.executeUpdate(sql);
        st.close();
      } catch (SQLException ex) {
        throw ex;
      } finally {
        DbUtils.closeQuietly(st);
      }
    }
  }

  /**
   * Sets the externally forwarded flag of the question inside a SyncFactory monitor; the only
   * value placed in the SQL text is the numeric id.
   */
  private void setExternalForwarded(Connection con, int questionId) throws SQLException {
    synchronized (SyncFactory.getSync().getSyncObject("setExternWeitergeleitet", new Object[] { con, questionId })) {
      String sql = "UPDATE frage SET externweitergeleitet = 1 WHERE id = " + questionId;
      Statement st = null;
      try {
        st = con.createStatement();
        st.executeUpdate(sql);
        st.close();
      } catch (SQLException ex) {
        throw ex;
      } finally {
        DbUtils.closeQuietly(st);
      }
    }
  }

  /**
   * True when any nonzero id in the list is forced, stopping at the first one. Ids of 0 are
   * skipped, and an empty list gives false.
   */
  public boolean isKeywordForced(Connection con, List<Integer> questionIds) throws SQLException {
    if (questionIds.isEmpty()) {
      return false;
    }

    for (Integer item : questionIds) {
      int frageid = item;
      if (frageid != 0) {
        if (isKeywordForced(con, frageid)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * The query result is read in reverse: any row means not forced, and no row means forced.
   * Non-SQL failures are logged and give false.
   */
  private boolean isKeywordForced(Connection con, int questionId) throws SQLException {
    boolean result = false;
    try {
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
        st = con.prepareStatement(sisKeywordForce.toString());
        st.setInt(1, questionId);
        rs = st.executeQuery();
        if (rs.next()) {
          result = false;
        } else {
          result = true;
        }
      } finally {
        DbUtils.closeQuietly(rs);
        DbUtils.closeQuietly(st);
      }
    } catch (SQLException ex) {
      throw ex;
    } catch (Exception ex) {
      Log.exception(ex, true);
    }
    return result;
  }

  /**
   * Puts a question back into the flow as new: status "neu", any negative subproject id made
   * positive, then a normal non-daemon store.
   */
  public void eFlowNew(Connection con, Question newobj) throws SQLException {
    newobj.setStatus("neu");
    newobj.setSubprojectId(Math.abs(newobj.getSubprojectId()));
    store(con, newobj);
  }

  /**
   * Writes one column of a question row. The column name is placed into the SQL text as given and
   * must be a column of frage. A null value is written as the SQL NULL literal, since setObject
   * with null carries no type.
   */
  @Override
  public boolean updateQuestion(Connection con, int questionId, String column, Object value) throws SQLException {
    boolean result = false;
    PreparedStatement st = null;
    try {
      if (value == null) {
        st = con.prepareStatement("UPDATE frage SET " + column + "=NULL WHERE id=?");
        st.setInt(1, questionId);
      } else {
        st = con.prepareStatement("UPDATE frage SET " + column + "=? WHERE id=?");
        st.setObject(1, value);
        st.setInt(2, questionId);
      }
      st.executeUpdate();
      result = true;
    } catch (SQLException ex) {
      throw ex;
    } catch (Exception ex) {
      Log.exception(ex, true);
      return result;
    } finally {
      DbUtils.closeQuietly(st);
    }

    return result;
  }

  /**
   * String overload of the single-column update; setWhitekey reaches this one because its value is
   * a String.
   */
  public boolean updateQuestion(Connection con, int questionId, String column, String value) throws SQLException {
    boolean result = false;
    PreparedStatement st = null;
    try {
      String strUpdate = "UPDATE frage SET " + column + "= ? WHERE id= ?";
      st = con.prepareStatement(strUpdate);
      st.setString(1, value);
      st.setInt(2, questionId);
      st.executeUpdate();
      result = true;
    } catch (SQLException ex) {
      throw ex;
    } catch (Exception ex) {
      Log.exception(ex, true);
      return result;
    } finally {
      DbUtils.closeQuietly(st);
    }
    return result;
  }

  /**
   * Inserts one mail-input report row with a fresh id from the "report_maileingang" sequence. A
   * negative subproject id is made positive, and the project id and subproject name come from that
   * subproject. Either returns true or throws.
   */
  @Override
  public boolean storeMailInput(Connection con, Question question, Account account, Filter filter, long emaildate)
          throws SQLException {
    synchronized (SyncFactory.getSync().getSyncObject("storeMailInput",
            new Object[] { con, question, account, filter, emaildate })) {
      PreparedStatement st = null;
      try {
        int tproid = question.getSubprojectId();
        if (tproid < 0)
          tproid = tproid * -1;
        int newId = ServerSequencer.GetId("report_maileingang");

        Subproject subproject = API.getServerAPI().getSubprojectAPI().load(con, tproid, true);

        st = con.prepareStatement(sinsertMailInput.toString());

        st.setInt(1, newId);
        st.setInt(2, question.getId());
        st.setInt(3, question.getCaseId());
        st.setTimestamp(4, new Timestamp(emaildate));
        st.setInt(5, subproject.getProjectId());
        st.setInt(6, account.getId());
        // Without a filter, a single space is stored as the filter name.
        st.setString(7, filter != null ? Utils.setLimit(filter.getName(), 255) : " ");
        st.setInt(8, tproid);
        st.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
        st.setString(10, Utils.setLimit(question.getXMailer(), 255));
        st.setInt(11, question.getSize());

        st.setString(12, UTFCodec.encode(question.getSubject(), 255));
        st.setString(13, Utils.setLimit(subproject.getName(), 255));
        st.setInt(14, question.getLanguage());

        st.executeUpdate();

      } catch (SQLException ex) {
        throw ex;
      } finally {
        DbUtils.closeQuietly(st);
      }
    }
    return true;
  }

  /**
   * Shorthand for a completion report that is not marked as automatic.
   */
  @Override
  public boolean storeMailComplete(Connection con, Question question, String finalCode) throws SQLException {
    return storeMailComplete(con, question, finalCode, false);
  }

  /**
   * Inserts one completion report row with the times from loadReportInfo, the subproject's name,
   * the final code selected by property and the autocomplete flag. Either returns true or throws.
   */
  @Override
  public boolean storeMailComplete(Connection con, Question question, String finalCode, boolean autocomplete)
          throws SQLException {
    synchronized (SyncFactory.getSync().getSyncObject("storeMailComlete",
            new Object[] { con, question, finalCode })) {
      PreparedStatement st = null;
      try {
        // The array holds processing, idle, waiting, external and stop time in seconds, in that
        // order.
        long[] daten = loadReportInfo(con, question);
        long bearbeitungszeit = daten[0];
        long liegezeit = daten[1];
        long wartezeit = daten[2];
        long externezeit = daten[3];
        long stopzeit = daten[4];

        long warteanzahl = 0;

        int tproid = question.getSubprojectId();

        if (tproid < 0)
          tproid = tproid * -1;

        Subproject subproject = API.getServerAPI().getSubprojectAPI().load(con, tproid, true);

        int newId = ServerSequencer.GetId("report_mailerledigung");

        st = con.prepareStatement(sinsertMailComplete.toString());

        st.setInt(1, newId);
        st.setInt(2, question.getId());
        st.setInt(3, question.getCaseId());
        st.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
        st.setInt(5, question.getProjectId());
        st.setInt(6, tproid);
        st.setLong(7, liegezeit);
        st.setLong(8, bearbeitungszeit);
        st.setInt(9, question.getEscalationLevel());
        st.setLong(10, wartezeit);
        st.setLong(11, 0);
        st.setLong(12, stopzeit);
        st.setLong(13, externezeit);
        st.setString(14, subproject != null ? UTFCodec.encode(subproject.getName()) : "");
        st.setString(15, "");
        st.setString(16, getValueForFinalCode(question));
        st.setBoolean(17, autocomplete);

        st.executeUpdate();
      } catch (SQLException ex) {
        throw ex;
      } finally {
        DbUtils.closeQuietly(st);
      }
    }
    return true;
  }

  /**
   * The property report.mailcompletion.finalcode.column names which of the twelve extra fields
   * holds the final code; an empty or unknown name gives "".
   */
  private String getValueForFinalCode(Question question) {
    String column = Global.getProperty("report.mailcompletion.finalcode.column", "");
    if (column.equals("extra1"))
      return question.getExtra1();
    if (column.equals("extra2"))
      return question.getExtra2();
    if (column.equals("extra3"))
      return question.getExtra3();
    if (column.equals("extra4"))
      return question.getExtra4();
    if (column.equals("extra5"))
      return question.getExtra5();
    if (column.equals("extra6"))
      return question.getExtra6();
    if (column.equals("extra7"))
      return question.getExtra7();
    if (column.equals("extra8"))
      return question.getExtra8();
    if (column.equals("extra9"))
      return question.getExtra9();
    if (column.equals("extra10"))
      return question.getExtra10();
    if (column.equals("extra11"))
      return question.getExtra11();
    if (column.equals("extra12"))
      return question.getExtra12();
    return "";
  }

  /**
   * Returns five durations in seconds: processing time (stored time plus the time since the
   * current lock), idle, waiting and external time, and stop time. Stop time is the rest of the
   * time since the email date, floored at 0. An internal copy is measured on its original. With no
   * report row all five stay 0.
   */
  public long[] loadReportInfo(Connection con, Question question) throws SQLException {
    int locId = 0;
    long[] fragereport = new long[5];
    long dbbearbeitungsdauer = 0L;
    try {
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
        // The lock time is read from the question itself or, for an internal copy, from its
        // original; a lock time in the future counts as 0.
        if (question.getOrginal() == 0) {
          locId = question.getId();
          st = con.prepareStatement("SELECT gesperrtam FROM frage WHERE frage.id = ? ");
          st.setInt(1, locId);
          rs = st.executeQuery();
          if (rs.next()) {
            long gesperrtam = rs.getLong(1);
            if (gesperrtam != 0L) {
              dbbearbeitungsdauer = (System.currentTimeMillis() - gesperrtam);
              if (dbbearbeitungsdauer < 0) {
                dbbearbeitungsdauer = 0L;
              }
            }
          }
          rs.close();
          st.close();
        } else {
          locId = question.getOrginal();
          st = con.prepareStatement("SELECT gesperrtam FROM frage WHERE frage.id = ? ");
          st.setInt(1, question.getOrginal());
          rs = st.executeQuery();
          if (rs.next()) {
            long gesperrtam = rs.getLong(1);
            if (gesperrtam != 0L) {
              dbbearbeitungsdauer = (System.currentTimeMillis() - gesperrtam);
              if (dbbearbeitungsdauer < 0) {
                dbbearbeitungsdauer = 0L;
              }
            }
          }
          rs.close();
          st.close();
        }
        st = con.prepareStatement(sloadQuestionReport.toString());

        st.setInt(1, locId);
        rs = st.executeQuery();
        if (rs.next()) {
          long bearbeitungsende = System.currentTimeMillis() / 1000;
          // Both parts are cut to whole seconds separately, so up to two partial seconds are
          // dropped.
          fragereport[0] = (rs.getLong("bearbeitungszeit") / 1000) + (dbbearbeitungsdauer / 1000);
          fragereport[1] = (rs.getLong("liegezeit") / 1000);
          fragereport[2] = (rs.getLong("wartezeit") / 1000);
          fragereport[3] = (rs.getLong("externezeit") / 1000);
          long emaildate = rs.getLong("emaildate") / 1000;

          // Example: now 10,000 s, email date 4,000 s, processing 1,000, idle 2,000, waiting 500
          // and external 300 give a stop time of 2,200 s.
          long stopzeit = (bearbeitungsende - emaildate - fragereport[0] - fragereport[1] - fragereport[2] - fragereport[3]);
          fragereport[4] = stopzeit < 0 ? 0 : stopzeit;
        }
      } finally {
        DbUtils.closeQuietly(rs);
        DbUtils.closeQuietly(st);
      }
    } catch (SQLException ex) {
      throw ex;
    }
    return fragereport;
  }

  /**
   * Project-bound variant of getMsgId. The NK queries take the project id as their last parameter,
   * and the same last-match-wins scan over subprojectIds applies.
   */
  @Override
  public Question getMsgId(Connection con, String msgid, String email, int projectId, boolean externalFW,
                           int[] subprojectIds) throws SQLException {
    Question myFrage = null;
    if (msgid == null || msgid.trim().length() == 0) {
      msgid = "fakedbyserver" + Long.toString(System.currentTimeMillis()) + "@local.domain";
    }
    try {

      PreparedStatement st = null;
      ResultSet rs = null;
      try {
        String sql;
        String sql2;

        if (!externalFW) {
          sql = sfindQuestionToIdWithoutEmailNK.toString();
          sql2 = sfindQuestionToIdNK.toString();
        } else {
          sql = sfindExternalQuestionToIdWithoutEmailNK.toString();
          sql2 = sfindExternalQuestionToIdNK.toString();
        }

        if (email == null) {
          st = con.prepareStatement(sql);
        } else if (email.trim().equals("")) {
          st = con.prepareStatement(sql);
        } else {
          st = con.prepareStatement(sql2);
        }
        // The running index puts the project id right after whatever was bound before it: position
        // 2 without an email, position 3 with one.
        int pos = 0;
        st.setString(++pos, UTFCodec.encode(msgid));

        if (email != null && !email.trim().equals("")) {
          st.setString(++pos, UTFCodec.encode(email));
        }
        st.setInt(++pos, projectId);
        rs = st.executeQuery();
        boolean foundInProjekt = false;
        while (rs.next()) {
          foundInProjekt = false;
          Question candidate = createQuestion(con, rs);
          for (int i = 0; i < subprojectIds.length; i++) {
            if (subprojectIds[i] == candidate.getSubprojectId()) {
              foundInProjekt = true;
              break;
            }
          }
          if (foundInProjekt) {
            myFrage = candidate;
          }
        }

        if (myFrage != null) {
          super.load(con, myFrage, false);
        }

      } finally {
        DbUtils.closeQuietly(rs);
        DbUtils.closeQuietly(st);
      }

      return myFrage;
    } catch (SQLException ex) {
      throw ex;
    } catch (Exception ex) {
      Log.exception(ex, true);
      return null;
    }
  }

  /**
   * Replaces the checklist log of a question. All existing entries are deleted, then one row with
   * its user and date is written for each check that is ticked or has a non-blank comment. Either
   * returns true or throws; SQL errors are logged first.
   */
  public boolean storeChecklistForQuestion(Connection con, int questionId, int operatorId,
          List<CheckList> listOfChecks) throws SQLException {
    synchronized (SyncFactory.getSync().getSyncObject("storeCheckListeForFrage",
            new Object[] { con, questionId, operatorId, listOfChecks })) {
      PreparedStatement ps = null;
      try {
        ps = con.prepareStatement("delete from checklist_frage_log where frageid = ?");

        ps.setInt(1, questionId);
        ps.executeUpdate();

        for (CheckList check : listOfChecks) {
          // Checks that are neither ticked nor commented leave no row in the log.
          if (check.isChecked() || check.getComment().trim().length() > 0) {
            ps.close();
            ps = con
                    .prepareStatement("INSERT INTO checklist_frage_log(frageid, checklistid, mitid, anmerkung, datum) VALUES (?, ?, ?, ?, ?)");

            ps.setInt(1, questionId);
            ps.setInt(2, check.getId());
            ps.setInt(3, check.getUserId());
            ps.setString(4, check.getComment());
            ps.setLong(5, check.getDate());
            ps.executeUpdate();
          }
        }
        if (ps != null) {
          ps.close();
        }
      } catch (SQLException e) {
        Log.exception(e, true);
        throw e;
      } finally {

        if (ps != null) {
          ps.close();
        }
      }
    }
    return true;
  }

  /**
   * Returns the checklist ids logged for the question; a null question gives an empty list without
   * a query.
   */
  public List<Integer> loadCheckListLog(Connection con, Question question) throws SQLException {
    List<Integer> result = new ArrayList<Integer>();
    if (question == null) {
      return result;
    }
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      ps = con.prepareStatement("SELECT checklistid FROM checklist_frage_log WHERE frageid = ?");
      ps.setInt(1, question.getId());
      rs = ps.executeQuery();

      while (rs.next()) {
        result.add(rs.getInt("checklistid"));
      }

    } catch (SQLException e) {
      throw e;
    } finally {
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(ps);
    }
    return result;
  }

  /**
   * Builds the checklist view of a question. Logged entries are read by id; then each active
   * checklist of the question's subproject is listed in the subproject's order, taking the logged
   * version when one exists. Leftover logged entries, whose checklist is inactive or no longer in
   * the subproject, are sorted and appended as ticked, read-only copies. Example: active A and B
   * with logged B and C give A, logged B, then a copy of C.
   */
  public List<CheckList> loadCheckList(Connection con, int questionId) throws SQLException {
    Map<Integer, CheckList> activatedChecklists = new LinkedHashMap<Integer, CheckList>();

    // Id 0 returns an empty, immutable list.
    if (questionId == 0) {
      return Collections.emptyList();
    }
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      ps = con.prepareStatement(sLoadCheckList.toString());

      ps.setInt(1, questionId);
      rs = ps.executeQuery();

      while (rs.next()) {
        CheckList chl = new CheckList();

        chl.setId(rs.getInt("id"));
        chl.setSubprojectId(rs.getInt("teilprojektid"));
        chl.setPosition(rs.getInt("pos"));
        chl.setName(rs.getString("bezeichnung"));
        chl.setOblig(rs.getInt("pflicht") == 1);
        chl.setActive(rs.getInt("aktiviert") == 1);
        chl.setComment(rs.getString("anm"));
        chl.setCommentActive(rs.getInt("anmactive") == 1);
        chl.setUser(rs.getString("name"));
        chl.setDate(rs.getLong("datum"));
        chl.setGroup(rs.getString("gruppe"));
        chl.setUserId(rs.getInt("operatorid"));
        // An entry counts as ticked when it has a nonzero date.
        chl.setChecked(chl.getDate() != 0);
        activatedChecklists.put(chl.getId(), chl);
      }

      rs.close();
      ps.close();
    } catch (SQLException e) {
      throw e;
    } finally {
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(ps);
    }
    List<CheckList> result = new ArrayList<CheckList>();

    // The subproject whose checklists are shown is read from the question row itself.
    PreparedStatement pst = con.prepareStatement("SELECT teilprojektId FROM frage WHERE id = ?");

    pst.setInt(1, questionId);
    ResultSet resultSet = pst.executeQuery();
    resultSet.next();

    int subprojectId = resultSet.getInt("teilprojektId");

    resultSet.close();
    pst.close();
    List<CheckList> subprojectChecklists = API.getServerAPI().getSubprojectAPI().load(con, subprojectId)
            .getCheckList();
    for (CheckList aChecklist : subprojectChecklists) {
      if (aChecklist.isActive()) {
        if (activatedChecklists.containsKey(aChecklist.getId())) {
          result.add(activatedChecklists.get(aChecklist.getId()));
          activatedChecklists.remove(aChecklist.getId());
        } else {
          result.add(aChecklist);
        }
      }
    }

    // Entries not consumed above are copied before they are marked ticked and read-only.
    Collection<CheckList> collection = activatedChecklists.values();
    List<CheckList> aList = new ArrayList(collection);
    Collections.sort(aList);
    for (CheckList aCheckList : aList) {
      CheckList copyChl = new CheckList();
      copyChl.copy(aCheckList);
      copyChl.setChecked(true);
      copyChl.setEditable(false);
      result.add(copyChl);
    }

    return result;
  }

  /**
   * Loads the drafts of an operator with their email parts. A null object from createQuestion is
   * still added to the list.
   */
  public List<Question> loadDrafts(Connection con, int mitarbeiterId) throws SQLException {
    List<Question> result = new ArrayList<Question>();
    try {
      PreparedStatement st = con.prepareStatement(sloadLayouts.toString());
      st.setInt(1, mitarbeiterId);
      ResultSet rs = st.executeQuery();
      while (rs.next()) {
        Question frage = createQuestion(con, rs);
        if (frage != null) {
          super.load(con, frage, false);
        }
        result.add(frage);
      }
      rs.close();
      st.close();
    } catch (SQLException e) {
      throw e;
    }
    return result;
  }

  /**
   * Marks the question as prefetched by the operator at the current time; returns true unless it
   * throws.
   */
  public boolean setPrefetchedBy(Connection con, Question frage, int mitarbeiterId) throws SQLException {

    PreparedStatement st = con.prepareStatement(sSetPrefetchedBy.toString());
    st.setInt(1, mitarbeiterId);
    st.setLong(2, System.currentTimeMillis());
    st.setInt(3, frage.getId());
    st.executeUpdate();
    st.close();

    return true;
  }

  /**
   * True when the check query returns any row for the question and operator.
   */
  public boolean checkPrefetchOk(Connection con, int questionId, int operatorId) throws SQLException {
    PreparedStatement st = con.prepareStatement(sCheckPrefetchOk.toString());
    st.setInt(1, questionId);
    st.setInt(2, operatorId);
    ResultSet rs = st.executeQuery();
    boolean result = rs.next();
    rs.close();
    st.close();
    return result;
  }

  /**
   * Returns the gesperrtvon value of the first row, or 0 when no row is found.
   */
  public Integer getLockedFrom(Connection con, int locId) throws SQLException {
    int result = 0;
    PreparedStatement st = con.prepareStatement(sGetLockedBy.toString());
    st.setInt(1, locId);
    ResultSet rs = st.executeQuery();
    if (rs.next()) {
      result = rs.getInt("gesperrtvon");
    }
    rs.close();
    st.close();
    return result;
  }

  /**
   * Runs the sSelectByExtra1 query with the fixed status "manuelle Nachbearbeitung" and the pool
   * id as decimal text. Returns the id column of the first row, or 0.
   */
  @Override
  public int getEmailIdByExtra1(Connection con, long documentPoolId) throws SQLException {
    int result = 0;
    PreparedStatement selectSt = con.prepareStatement(sSelectByExtra1.toString());
    selectSt.setString(1, "manuelle Nachbearbeitung");
    selectSt.setString(2, Long.toString(documentPoolId));
    ResultSet rs = selectSt.executeQuery();
    if (rs.next()) {
      result = rs.getInt("id");
    }
    rs.close();
    selectSt.close();
    return result;
  }

  /**
   * Marks every question found by the extra1 query as deleted at the current time. Ids of 0 or
   * below return false; otherwise it returns true even when nothing matched. All ids are collected
   * and the select closed before the updates run.
   */
  @Override
  public boolean setDeletedByExtra1(Connection con, long docPoolId) throws SQLException {
    if (docPoolId <= 0) {
      return false;
    }
    PreparedStatement selectSt = con.prepareStatement(sSelectByExtra1.toString());
    selectSt.setString(1, "manuelle Nachbearbeitung");
    selectSt.setString(2, Long.toString(docPoolId));
    List<Integer> ids = new ArrayList<Integer>();
    ResultSet rs = selectSt.executeQuery();

    while (rs.next()) {
      ids.add(rs.getInt("id"));
    }
    rs.close();
    selectSt.close();

    PreparedStatement deleteSt = con.prepareStatement(sDeletedById.toString());
    for (Integer frageId : ids) {
      deleteSt.setLong(1, System.currentTimeMillis());
      deleteSt.setInt(2, frageId);
      deleteSt.executeUpdate();
    }
    deleteSt.close();
    return true;
  }

  /**
   * Undoes setDeletedByExtra1 by writing 0 as the deletion time for every match.
   */
  public boolean setUndeletedByExtra1(Connection con, long documentPoolId) throws SQLException {
    if (documentPoolId <= 0) {
      return false;
    }
    PreparedStatement selectSt = con.prepareStatement(sSelectByExtra1.toString());
    selectSt.setString(1, "manuelle Nachbearbeitung");
    selectSt.setString(2, Long.toString(documentPoolId));
    List<Integer> ids = new ArrayList<Integer>();
    ResultSet rs = selectSt.executeQuery();

    while (rs.next()) {
      ids.add(rs.getInt("id"));
    }
    rs.close();
    selectSt.close();

    PreparedStatement deleteSt = con.prepareStatement(sDeletedById.toString());
    for (Integer frageId : ids) {
      deleteSt.setLong(1, 0);
      deleteSt.setInt(2, frageId);
      deleteSt.executeUpdate();
    }
    deleteSt.close();

    return true;
  }

  /**
   * Same as setDeletedByExtra1, but finds the questions with the extra2 query.
   */
  @Override
  public boolean setDeletedByExtra2(Connection con, long processId) throws SQLException {
    if (processId <= 0) {
      return false;
    }
    PreparedStatement selectSt = con.prepareStatement(sSelectByExtra2.toString());
    selectSt.setString(1, "manuelle Nachbearbeitung");
    selectSt.setString(2, Long.toString(processId));
    List<Integer> ids = new ArrayList<Integer>();
    ResultSet rs = selectSt.executeQuery();

    while (rs.next()) {
      ids.add(rs.getInt("id"));
    }
    rs.close();
    selectSt.close();

    PreparedStatement deleteSt = con.prepareStatement(sDeletedById.toString());
    for (Integer frageId : ids) {
      deleteSt.setLong(1, System.currentTimeMillis());
      deleteSt.setInt(2, frageId);
      deleteSt.executeUpdate();
    }
    deleteSt.close();

    return true;
  }

  /**
   * Undoes setDeletedByExtra2 by writing 0 for every match.
   */
  public boolean setUndeletedByExtra2(Connection con, long documentPoolId) throws SQLException {
    if (documentPoolId <= 0) {
      return false;
    }
    PreparedStatement selectSt = con.prepareStatement(sSelectByExtra2.toString());
    selectSt.setString(1, "manuelle Nachbearbeitung");
    selectSt.setString(2, Long.toString(documentPoolId));
    List<Integer> ids = new ArrayList<Integer>();
    ResultSet rs = selectSt.executeQuery();
    while (rs.next()) {
      ids.add(rs.getInt("id"));
    }
    rs.close();
    selectSt.close();
    PreparedStatement deleteSt = con.prepareStatement(sDeletedById.toString());
    for (Integer frageId : ids) {
      deleteSt.setLong(1, 0);
      deleteSt.setInt(2, frageId);
      deleteSt.executeUpdate();
    }
    deleteSt.close();

    return true;
  }

  /**
   * Puts the first matching question on hold by prefixing its status with "hold_" for four known
   * processing states; any other status is written back unchanged. Returns true when the update
   * changed a row. Returns false for an id of 0 or below, or when nothing matched.
   */
  @Override
  public boolean setHoldByExtra1(Connection con, long processId) throws SQLException {
    if (processId <= 0) {
      return false;
    }
    PreparedStatement selectSt = con.prepareStatement(sSelectByExtra1.toString());
    selectSt.setString(1, "manuelle Nachbearbeitung");
    selectSt.setString(2, Long.toString(processId));
    PreparedStatement updateSt = con.prepareStatement(sSetHold.toString());
    ResultSet rs = selectSt.executeQuery();
    try {
      if (rs.next()) {
        int id = rs.getInt("id");
        String status = rs.getString("status");
        if (status.equals("extraktion")) {
          status = "hold_extraktion";
        } else if (status.equals("klassifikation")) {
          status = "hold_klassifikation";
        } else if (status.equals("wiedervorlage-extraktion")) {
          status = "hold_wiedervorlage-extraktion";
        } else if (status.equals("wiedervorlage-klassifikation")) {
          status = "hold_wiedervorlage-klassifikation";
        }

        updateSt.setString(1, status);
        updateSt.setInt(2, id);
        int rowsUpdated = updateSt.executeUpdate();
        return (rowsUpdated >= 1);
      }
    } finally {
      rs.close();
      selectSt.close();
      updateSt.close();
    }
    return false;
  }

  /**
   * Reverses setHoldByExtra1 for the first match by removing the hold prefix from the four known
   * states. Returns true whenever a row was found, without checking the update count.
   */
  @Override
  public boolean clearHoldByExtra1(Connection con, long processId) throws SQLException {
    if (processId <= 0) {
      return false;
    }
    PreparedStatement selectSt = con.prepareStatement(sSelectByExtra1.toString());
    selectSt.setString(1, "manuelle Nachbearbeitung");
    selectSt.setString(2, Long.toString(processId));
    PreparedStatement updateSt = con.prepareStatement(sSetHold.toString());
    ResultSet rs = selectSt.executeQuery();
    try {
      if (rs.next()) {
        int id = rs.getInt("id");
        String status = rs.getString("status");
        if (status.equals("hold_extraktion")) {
          status = "extraktion";
        } else if (status.equals("hold_klassifikation")) {
          status = "klassifikation";
        } else if (status.equals("hold_wiedervorlage-extraktion")) {
          status = "wiedervorlage-extraktion";
        } else if (status.equals("hold_wiedervorlage-klassifikation")) {
          status = "wiedervorlage-klassifikation";
        }

        updateSt.setString(1, status);
        updateSt.setInt(2, id);
        updateSt.executeUpdate();
        return true;
      }
    } finally {
      rs.close();
      selectSt.close();
      updateSt.close();
    }
    return false;
  }

  /**
   * Writes one forwarding report row with a fresh id from the "report_mailforward" sequence. In
   * forward the action code is 0 for a forward that waits for a reply and 1 for the no-return
   * subproject status. It is 2 for other external forwards and 3 for notices. Returns false after
   * a logged non-SQL error.
   */
  @Override
  public boolean storeForward(Connection con, Question question, int action) throws SQLException {

    synchronized (SyncFactory.getSync().getSyncObject("storeForward", new Object[] { con, question, action })) {
      PreparedStatement st = null;
      try {
        int tproid = question.getSubprojectId();
        if (tproid < 0)
          tproid = tproid * -1;
        int newId = ServerSequencer.GetId("report_mailforward");

        st = con.prepareStatement(sInsertForwardReport.toString());

        st.setInt(1, newId);
        st.setInt(2, question.getId());
        st.setInt(3, action);
        st.setLong(4, System.currentTimeMillis());
        st.setString(5, UTFCodec.encode(question.getForwardedTo(), 255));
        st.setLong(6, question.getEmailDate());
        st.setInt(7, question.getProjectId());

        st.executeUpdate();
      } catch (SQLException ex) {
        throw ex;
      } catch (Exception ex) {
        Log.exception(ex, true);
        return false;
      } finally {
        if (st != null)
          st.close();
      }

      return true;
    }
  }

  /**
   * Sets a new priority on every question found by the extra2 query. Ids of 0 or below return
   * false, and every other call returns true.
   */
  public boolean changePriorityByExtra2(Connection con, long documentPoolId, int newPriority) throws SQLException {
    if (documentPoolId <= 0) {
      return false;
    }

    PreparedStatement selectSt = con.prepareStatement(sSelectByExtra2.toString());
    selectSt.setString(1, "manuelle Nachbearbeitung");
    selectSt.setString(2, Long.toString(documentPoolId));
    List<Integer> ids = new ArrayList<Integer>();
    ResultSet rs = selectSt.executeQuery();

    while (rs.next()) {
      ids.add(rs.getInt("id"));
    }
    rs.close();
    selectSt.close();

    PreparedStatement deleteSt = con.prepareStatement(sUpdatePrioritaet.toString());
    for (Integer frageId : ids) {
      deleteSt.setInt(1, newPriority);
      deleteSt.setInt(2, frageId);
      deleteSt.executeUpdate();
    }
    deleteSt.close();

    return true;
  }

  /**
   * Clears the prefetch mark by reusing the prefetch statement with operator 0 and time 0; true
   * when a row changed.
   */
  public boolean releaseReserved(Connection con, int questionId) throws SQLException {
    PreparedStatement selectSt = con.prepareStatement(sSetPrefetchedBy.toString());
    try {
      selectSt.setInt(1, 0);
      selectSt.setLong(2, 0);
      selectSt.setInt(3, questionId);
      int r = selectSt.executeUpdate();
      return r > 0;
    } finally {
      selectSt.close();
    }
  }

  /**
   * Returns the ids of non-deleted questions whose orgin column equals id, that is, the internal
   * copies of that question.
   */
  @Override
  public List<Integer> loadInternal(Connection con, int id) throws SQLException {
    List<Integer> result = new ArrayList<Integer>();

    // Id 0 returns early, since orgin 0 marks top-level questions and the query would return all
    // of them.
    if (id == 0) {
      return result;
    }

    PreparedStatement st = null;
    ResultSet rs = null;

    String text = "SELECT id FROM frage WHERE orgin = ? AND frage.geloeschtam = 0 ";
    st = con.prepareStatement(text);

    try {
      st.setInt(1, id);
      rs = st.executeQuery();

      while (rs.next()) {
        result.add(rs.getInt(1));
      }
    } finally {
      if (rs != null) {
        rs.close();
      }

      if (st != null) {
        st.close();
      }

    }

    return result;
  }

  /**
   * Forwards a question either externally to the address in forwardedTo or, when that is blank,
   * internally to the subproject it now carries. It sends the mail where needed, sets the status,
   * writes report and log entries with a text describing the forward and stores the question. On
   * internal forwards it also moves the internal copies, and it sends AQMessage notices. Stores
   * and sends happen in sequence, so a failure midway leaves the earlier steps in the caller's
   * transaction.
   */
  public void forward(Connection con, Question question, int operatorId) throws SQLException {
    boolean internal = false;
    // A forwarded question is no longer reserved for anyone and has no requeue time.
    question.setReservedFor(0);
    question.setRequeueTime(0);

    // Captured before any status change below, since the status is overwritten during the forward.
    boolean ohneRueckTeilprojekt = question.getStatus().equals("extern-weitergeleitet-teilprojekt");

    Subproject teilprojekt = API.getServerAPI().getSubprojectAPI().load(con, question.getSubprojectId());

    if (!question.getForwardedTo().trim().equals("")) {
      if (question.isWaitForReply()) {

        // An internal copy gets the current time as its email date before it is stored.
        if (question.getOrginal() != 0) {
          question.setEmailDate(System.currentTimeMillis());
        }

        // The question is stored before its addresses are rewritten for sending; after this store
        // the ids of its meta information are reset to 0.
        API.getServerAPI().getQuestionAPI().store(con, question);
        for (MetaInformationInt meta : question.getMetaInformationList()) {
          meta.setId(0);
        }
        // The forward is sent from the question's To address, or from the subproject's reply
        // address when one is set, to the forwardedTo address.
        String from = question.getTo();
        if (teilprojekt != null && teilprojekt.getReplyAddress().trim().length() > 0) {
          from = teilprojekt.getReplyAddress();
        }
        question.setFrom(from);
        question.setReturnPath(from);
        question.setTo(question.getForwardedTo());

        // When the target is a project email or a subproject reply address, the question is marked
        // reserved.
        if (checkForwardToProject(con, question.getForwardedTo())) {
          question.setReserved(true);
        }

        API.getServerAPI().getSendAPI().sendDirectly(con, question, question.getSubprojectId(), false, true, false,
                true, true, true);

        // The status is set after sending. An IllegalArgumentException from the auto-reply store
        // is only logged as a warning.
        question.setStatus("extern-weitergeleitet");
        try {
          API.getServerAPI().getAutoReplyAPI().store(con, question.getMessageId(), question.getTo(), false);
        } catch (IllegalArgumentException e) {
          Log.logwarn(e.getMessage());
        }
        int frageid = 0;

        // The escalation clock restarts now on the top-level question: the original for a copy,
        // and the question itself otherwise.
        if (question.getOrginal() != 0) {
          frageid = question.getOrginal();
        } else {
          frageid = question.getId();
        }

        API.getServerAPI().getQuestionAPI().setEscalationStart(con, frageid, System.currentTimeMillis());

      } else {
        // Without waiting for a reply, the To address is swapped only for the send and restored
        // afterwards.
        String tempto = question.getTo();
        question.setTo(question.getForwardedTo());
        question.setFullName(false);
        API.getServerAPI().getSendAPI().sendDirectly(con, question, question.getSubprojectId(), false, true, false,
                true, true, true);
        question.setTo(tempto);

        // Notices keep their status. Other forwards request learning, ignoring an IOException, and
        // are set to completed.
        if (!question.isNotice()) {
          try {
            API.getServerAPI().getPTMEEngineAPI().shouldLearn(question);
          } catch (IOException e) {
          }
          question.setStatus("erledigt");
        }
      }
    } else {
      // A blank forwardedTo means an internal forward.
      internal = true;
    }

    String teilprojektName = "";
    String projektName = "";
    String emailAdress = question.getForwardedTo();
    String weiterleiten = "";
    // The log text starts with the target address, plus a notice suffix from the bundle for
    // notices.
    if (emailAdress != null && !emailAdress.trim().equals("")) {
      weiterleiten = emailAdress;
      weiterleiten += (question.isNotice() ? " " + bundle.getString("MediatrixServerXTN.TX325") : "");
    } else {
      String oldSubprojectName = "";
      String oldProjektName = "";
      // For an internal forward the previous subproject id is read from the extended parameter. If
      // it is not a number, the error is logged, the previous names stay empty and tpid stays 0
      // for storeFavoritesForwarding.
      String oldTPID = question.getExtendedParameter();
      int tpid = 0;
      try {
        tpid = Integer.parseInt(oldTPID);
        oldProjektName = API.getServerAPI().getProjectAPI().getProjectName(con, question.getProjectId());
        oldSubprojectName = API.getServerAPI().getSubprojectAPI().getSubprojectName(con, tpid);
        weiterleiten = bundle.getString("MediatrixServerXTN.TX250") + oldProjektName + " : " + oldSubprojectName
                + " " + bundle.getString("MediatrixServerXTN.TX252");
      } catch (NumberFormatException ex) {
        Log.exception(ex);
      }

      projektName = oldProjektName;
      teilprojektName = API.getServerAPI().getSubprojectAPI().getSubprojectName(con, question.getSubprojectId());
      weiterleiten += projektName + " : " + teilprojektName;

      // The forwarding entry is recorded for the top-level question.
      if (question.getOrginal() != 0) {
        API.getServerAPI().getLockAPI().insertIntoForwarding(con, question.getOrginal(), question.getSubprojectId());
      } else {
        API.getServerAPI().getLockAPI().insertIntoForwarding(con, question.getId(), question.getSubprojectId());
      }
      API.getServerAPI().getSubprojectAPI().storeFavoritesForwarding(con, tpid, question.getSubprojectId());
    }
    if (!question.getCC().equals("")) {
      weiterleiten += " CC: " + question.getCC();
    }
    if (!question.getBCC().equals("")) {
      weiterleiten += " BCC: " + question.getBCC();
    }
    // External forwards write a report row; the action code and log suffix depend on notice,
    // waiting for a reply and the status captured at the start.
    if (!question.getForwardedTo().trim().equals("")) {
      if (!question.isNotice()) {
        if (question.isWaitForReply()) {
          storeForward(con, question, 0);
          weiterleiten += " " + bundle.getString("MediatrixServerXTN.TX326");
        } else if (ohneRueckTeilprojekt) {
          storeForward(con, question, 1);
          weiterleiten += " " + bundle.getString("MediatrixServerXTN.TX328");
        } else {
          storeForward(con, question, 2);
          weiterleiten += " " + bundle.getString("MediatrixServerXTN.TX327");
        }
      } else {
        API.getServerAPI().getQuestionAPI().storeForward(con, question, 3);
      }
    }
    if (!question.getComment().trim().isEmpty()) {
      weiterleiten += (" Comments: " + question.getComment());
    }

    // With logForwardingAttachments set to 1, the attachment file names are appended to the log
    // text, one per line.
    if (Global.getProperty("logForwardingAttachments", "0").equals("1") && !question.getAttachments().isEmpty()) {
      weiterleiten += "\nAttachments:\n";
      for (Attachment att : question.getAttachments()) {
        weiterleiten += att.getFilename() + "\n";
      }
    }

    // This second store persists the final status and addresses set above.
    API.getServerAPI().getQuestionAPI().store(con, question);

    // An internal copy gets a log entry with action 3 on both the original and the copy; a
    // top-level question gets one entry.
    if (question.getOrginal() != 0) {
      API.getServerAPI().getQuestionAPI().resetStatusAnswer(con, question.getOrginal());
      API.getServerAPI().getQuestionAPI().writeLog(con, operatorId, question.getOrginal(), 0, 3, weiterleiten, false);
    } else {
      API.getServerAPI().getQuestionAPI().resetStatusAnswer(con, question.getId());
    }
    API.getServerAPI().getQuestionAPI().writeLog(con, operatorId, question.getId(), 0, 3, weiterleiten, false);

    // A null subproject gives an empty external email, which keeps the condition below from
    // reading the subproject.
    String subprojectExternalEmail = teilprojekt != null ? teilprojekt.getExternalEmail().trim() : "";
    String questionForwardedEmail = question.getForwardedTo().trim();

    // Writes an extra log entry with action 5 for a completed forward that did not wait for a
    // reply. The forward must have gone to the subproject's own external email, and the subproject
    // must not take external replies.
    if (!questionForwardedEmail.isEmpty() && !subprojectExternalEmail.isEmpty()
            && subprojectExternalEmail.equals(questionForwardedEmail) && !teilprojekt.isExternalReply()
            && !question.isWaitForReply() && question.getStatus().equals("erledigt")) {
      API.getServerAPI().getQuestionAPI().writeLog(con, operatorId, question.getId(), 0, 5, "", false);
    }

    // An internal forward moves each internal copy to the new subproject and stores it, then
    // announces the forward.
    if (internal) {
      List<Integer> list = API.getServerAPI().getQuestionAPI().loadInternal(con, question.getId());
      for (Integer id : list) {
        Question second = API.getServerAPI().getQuestionAPI().load(con, id, false);
        second.setSubprojectId(question.getSubprojectId());
        API.getServerAPI().getQuestionAPI().store(con, second);
      }
      new AQMessage().questionForwarded(question.getProjectId(), question.getId(), question.getOperatorForwardId(),
              question.getSubprojectForwardId(), question.getSubprojectId());
    } else if (Global.isLogEveryMail() && question.getOrginal() != 0 && !question.isNotice() && !ohneRueckTeilprojekt
            && !question.isWaitForReply()) {
      // When every mail is logged, a completed external forward of a copy writes a completion
      // report for the original with code "04-FORWARDED".
      Question originQuestion = API.getServerAPI().getQuestionAPI().load(con, question.getOrginal(), false);
      API.getServerAPI().getQuestionAPI().storeMailComplete(con, originQuestion, "04-FORWARDED");
    }

    // External forwards end with a notice listing whichever TO, BCC and CC addresses are set.
    StringBuffer buffer = new StringBuffer();
    if (!StringUtils.isEmpty(question.getForwardedTo())) {
      if (!StringUtils.isEmpty(question.getTo())) {
        buffer.append("TO:" + question.getTo() + " ");
      }
      if (!StringUtils.isEmpty(question.getBCC())) {
        buffer.append("BCC:" + question.getBCC() + " ");
      }
      if (!StringUtils.isEmpty(question.getCC())) {
        buffer.append("CC:" + question.getCC() + " ");
      }
      if (question.isWaitForReply()) {
        new AQMessage().questionExFwdWithReply(question.getId(), question.getId(), buffer.toString());
      } else {
        new AQMessage().questionExFwdWithoutReply(question.getId(), question.getId(), buffer.toString());
      }
    }
  }

  /**
   * Checks, ignoring case and surrounding blanks, whether the address is any project's email or
   * any subproject's reply address. Stops at the first match and returns false for a blank
   * address.
   */
  private boolean checkForwardToProject(Connection con, String to) throws SQLException {
    if ((to == null) || (to.trim().length() == 0)) {
      return false;
    }

    List<ProjectInfo> projekt = API.getServerAPI().getProjectAPI().loadProjectInfos(con, true);
    for (ProjectInfo item : projekt) {
      if (to.trim().equalsIgnoreCase(item.getEmailAddress().trim())) {
        return true;
      }

      // Subproject infos are loaded per project only after that project's own address did not
      // match.
      List<SubprojectInfo> list = API.getServerAPI().getSubprojectAPI().loadSubprojectInfo(con, item.getId());
      for (SubprojectInfo info : list) {
        if (to.trim().equalsIgnoreCase(info.getReplyAddress().trim())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Reads a compact summary of a question; null when no row exists.
   */
  public QuestionInfo loadinfo(Connection con, int id) throws SQLException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = con.prepareStatement(sLoadQuestionInfo.toString());
      ps.setInt(1, id);
      rs = ps.executeQuery();
      if (!rs.next()) {
        return null;
      }
      QuestionInfo info = new QuestionInfo();
      info.setQuestionId(rs.getInt("questionid"));
      info.setType(rs.getInt("typ"));
      info.setState(rs.getString("status"));
      info.setSubject(rs.getString("subject"));
      info.setLockedBy(rs.getInt("lockedby"));
      info.setHasAttachments(rs.getBoolean("hasattachments"));
      info.setAnswered(rs.getBoolean("answered"));
      info.setServicecenter(rs.getBoolean("servicecenter"));
      info.setEscalationDate(rs.getLong("escdate"));
      info.setEscalationLevel(rs.getInt("esclevel"));
      info.setEmailDate(rs.getLong("emaildate"));
      info.setOriginal(rs.getBoolean("original"));
      info.setSubprojectId(rs.getInt("subproid"));
      info.setCaseId(rs.getInt("caseid"));
      info.setProjectId(rs.getInt("projectid"));
      info.setLanguage(rs.getInt("language"));
      info.setReservedFor(rs.getInt("reservedfor"));
      return info;
    } finally {
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(ps);
    }
  }

  /**
   * Returns the non-empty attachment file names of a question. The two fixed names are bound as
   * parameters 2 and 3, and the query decides how they are used.
   */
  public List<String> getAttachmentFilenames(Connection con, Integer id) throws SQLException {
    List<String> result = new ArrayList();
    PreparedStatement st = con.prepareStatement(sGetAttachmentFilenames.toString());
    st.setInt(1, id);
    st.setString(2, "temp.tmp");
    st.setString(3, "Attachment.html");
    ResultSet rs = st.executeQuery();
    while (rs.next()) {
      String filename = rs.getString("filename");
      if (filename.length() > 0) {
        result.add(filename);
      }
    }
    rs.close();
    st.close();
    return result;
  }

  /**
   * Marks the question completed by the operator; true only when exactly one row changed.
   */
  public boolean markComplete(Connection con, int questionId, int operatorId) throws SQLException {
    PreparedStatement st = con.prepareStatement(sMarkAsCompleted.toString());
    st.setString(1, "erledigt");
    st.setInt(2, operatorId);
    st.setInt(3, questionId);
    int rowsUpdated = st.executeUpdate();
    DbUtils.closeQuietly(st);
    return rowsUpdated == 1;
  }

  /**
   * Searches top-level, non-deleted questions that have a case and returns one entry per question
   * and case, in the order orderList gives. With an email the query runs twice, once against the
   * sender and once against the receiver, and the results are merged. title, content, bracket,
   * date and statustext must not be null; operatorId 0 and emailType -1 mean no filter.
   */
  public List<SearchExternalQuestionResult> getQuestions(Connection con, String email, String title, String content,
          String bracket, List<Long> date, String statustext, boolean isEscalation, boolean isServiceCenter,
          String priorityType, int priority, int operatorId, List<Integer> keywords, List<Integer> subprojects,
          int emailType) throws SQLException {
    // The comparison operator goes into the SQL text, so only values accepted by isValidComparison
    // get through.
    if (!isValidComparison(priorityType)) {
      throw new SecurityException("If You cheat, so i will cheat too. Goodbye.");
    }
    List<SearchExternalQuestionResult> questions = new ArrayList<SearchExternalQuestionResult>();

    // Without subprojects no subproject condition is added.
    boolean subprojectExists = (subprojects != null && !subprojects.isEmpty());
    boolean emailExists = StringUtils.isNotBlank(email);
    // Two passes with an email, one without. Example: email "x" runs pass 0 on the sender and pass
    // 1 on the receiver.
    int partLimit = emailExists ? 2 : 1;

    for (int part = 0; part < partLimit; part++) {

      ComplexConditionBuilder builder = new ComplexConditionBuilder();
      if (subprojectExists) {
        builder.add(SqlInBuilder.makeSQLInFromList("frage.teilprojektid",
                TransformList.numbersToStrings(subprojects), true));
      }

      ResultSet rs = null;
      PreparedStatement stmt = null;
      try {

        // Three text modes: a full-text CONTAINS mode, plain LIKE conditions on other databases,
        // and an Oracle mode without full text handled further down.
        boolean contains = Global.isOracleFullText() || Global.isMssql2005Contains() || Global.isMssql2008Contains();

        // In LIKE mode the sender or receiver uses the wildcard form of the address, and title and
        // content are added only when non-empty.
        if (!contains && emailExists && !MXProperties.isOracle()) {
          String temp = "";
          switch (part) {
          case 0:
            temp = " frage.email_sender like " + tosql(UTFCodec.encode(setWildCards(email, true)));
            break;

          case 1:
            temp = " email.receiver like " + tosql(UTFCodec.encode(setWildCards(email, true)));
            break;
          }
          builder.add(temp);
        }

        if (!title.isEmpty() && !contains && !MXProperties.isOracle()) {
          likeSettingsPst("frage", "email_subject", title, false, true, builder);
        }

        if (!content.isEmpty() && !contains && !MXProperties.isOracle()) {
          likeSettingsPst("email", "body", content, true, true, builder);
        }

        // In full-text mode, likeSettingsPst receives title and content even when they are empty.
        if (contains) {
          likeSettingsPst("frage", "email_subject", title, false, true, builder);
          likeSettingsPst("email", "body", content, true, true, builder);
          if (emailExists) {
            switch (part) {
            case 0:
              likeSettingsPst("frage", "email_sender", email, false, true, builder);
              break;

            case 1:
              likeSettingsPst("email", "receiver", email, false, true, builder);
              break;
            default:
              throw new IllegalStateException("Illegal Search Option.");
            }
          }
        }

        if (!bracket.equals("")) {
          builder.add("frage.klammer=?", ParameterSetterFactory.create(bracket));
        }

        if (!date.isEmpty()) {
          builder.add("frage.email_date between ? AND ?",
                  new IParameterSetter[] { ParameterSetterFactory.create(date.get(0).longValue()),
                          ParameterSetterFactory.create(date.get(1).longValue()) });
        }

        if (!statustext.isEmpty()) {
          builder.add("frage.status=?", ParameterSetterFactory.create(statustext));
        }
        if (isEscalation) {
          builder.add("frage.eskstufe>0");
        }
        if (isServiceCenter) {
          builder.add("frage.servicecenter=?", ParameterSetterFactory.create(isServiceCenter));
        }
        if (operatorId != 0) {
          builder.add("(frage.email_mid=? OR frage.email_mid=?)",
                  new IParameterSetter[] { ParameterSetterFactory.create(operatorId),
                          ParameterSetterFactory.create(-operatorId) });
        }

        if (emailType != -1) {
          builder.add("frage.email_typ=?", ParameterSetterFactory.create(emailType));
        }

        // The priority condition is added on every pass and also carries the case join and the
        // case deletion check.
        builder.add("frage.prioritaet" + priorityType
                + "? AND vorgang.geloeschtam=0 AND frage.vorgangid=vorgang.id ",
                ParameterSetterFactory.create(priority));
        // Oracle without full text adds its text conditions after all the others.
        if (!contains && MXProperties.isOracle()) {
          likeSettingsPst("email", "body", content, false, true, builder);
          likeSettingsPst("frage", "email_subject", title, false, true, builder);
          if (emailExists) {
            switch (part) {
            case 0:
              likeSettingsPst("frage", "email_sender", email, false, true, builder);
              break;

            case 1:
              likeSettingsPst("email", "receiver", email, false, true, builder);
              break;
            default:
              throw new IllegalStateException("Illegal Search Option.");
            }
          }
        }

        // The email table is joined only when some condition refers to one of its columns.
        boolean triggerEmailJoin = builder.search("email.");
        StringBuffer sql = new StringBuffer();
        String schlagwortfrage = "";
        String schlagwortCond = "";

        // Keywords add schlagwortfrage to the FROM list, with a join and an IN condition.
        if (keywords != null && !keywords.isEmpty()) {
          schlagwortfrage = ",schlagwortfrage ";
          schlagwortCond = "frage.id=schlagwortfrage.frageid AND"
                  + SqlInBuilder.makeSQLInFromList("schlagwortfrage.schlagwortid",
                          TransformList.numbersToStrings(keywords), true);
          builder.add(schlagwortCond);
        }
        sql.append("SELECT frage.id as frageid, frage.vorgangid as vorgangid, "
                + "email_subject, email_date " + "FROM frage, " + (triggerEmailJoin ? "email, " : "") + " vorgang ");
        sql.append(schlagwortfrage);
        sql.append("WHERE "
                + (triggerEmailJoin ? " frage.emailid=email.id AND" : "")
                + "  frage.vorgangid>0 AND frage.orgin=0 AND frage.geloeschtam=0 ");

        sql.append(" ORDER BY frageid");
        String sqlString = builder.insertAfterWhere(sql.toString());
        sqlString = MXProperties.limitSettings(sqlString);
        stmt = con.prepareStatement(sqlString);
        builder.setParameters(stmt, 1);
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d. MMM  yyyy, HH:mm");

        rs = stmt.executeQuery();
        while (rs.next()) {
          int questionId = rs.getInt("frageid");
          int caseId = rs.getInt("vorgangid");
          String subject = UTFCodec.decode(rs.getString("email_subject"));
          SearchExternalQuestionResult resultEntry = new SearchExternalQuestionResult(questionId, caseId, subject,
                  rs.getLong("email_date"));
          // Duplicates across passes and keyword rows are dropped through
          // SearchExternalQuestionResult equality.
          if (!questions.contains(resultEntry)) {
            questions.add(resultEntry);
          }
        }
      } finally {
        DbUtils.closeQuietly(rs);
        DbUtils.closeQuietly(stmt);
      }
    }
    return orderList(questions, false);
  }

  /**
   * Returns search entries with decoded subjects, ordered by id, for top-level, non-deleted
   * questions with a case in an id range and the given subprojects. The responsibility list is
   * used as given, without the -1 that getQuestionsByIdRange adds.
   */
  public List<SearchExternalQuestionResult> getExternalSearchQuestionsByIdRange(Connection con,
          IdSearchParameters parameters) throws SQLException {

    List<SearchExternalQuestionResult> result = new ArrayList<SearchExternalQuestionResult>();
    int minId = parameters.getMinId();
    int maxId = parameters.getMaxId();
    String sql = "SELECT frage.id as frageid, frage.vorgangid as vorgangid, email.subject AS subject, email.emaildate as emaildate FROM frage INNER JOIN email ON frage.emailid=email.id "
            + " WHERE "
            + "frage.id >= ? AND frage.id <= ? "
            + "AND frage.geloeschtam =0 AND"
            + SqlInBuilder.makeSQLInFromList("frage.teilprojektid",
                    TransformList.numbersToStrings(parameters.getResponsibilities()), true)
            + "AND "
            + "frage.vorgangid > 0 AND frage.orgin=0 ORDER BY frage.id asc ";
    int i = 1;
    PreparedStatement stmt = con.prepareStatement(sql);
    stmt.setInt(i++, minId);
    stmt.setInt(i++, maxId);
    SearchExternalQuestionResult questResult = null;
    ResultSet rs = stmt.executeQuery();
    while (rs.next()) {
      questResult = new SearchExternalQuestionResult();
      questResult.setCaseId(rs.getInt("vorgangid"));
      questResult.setId(rs.getInt("frageid"));
      questResult.setSubject(UTFCodec.decode(rs.getString("subject")));
      questResult.setDate(rs.getLong("emaildate"));
      result.add(questResult);
    }
    rs.close();
    stmt.close();
    return result;
  }

  /**
   * Clears the prefetch flag for all given ids in one update. An empty list returns false without
   * a query; otherwise the result is true when any row changed.
   */
  public boolean clearPrefetchFlag(Connection con, List<Integer> questionIds) throws SQLException {
    if (!questionIds.isEmpty()) {
      PreparedStatement st = null;
      String inFromList = SqlInBuilder.makeSQLInFromList("id", questionIds, true);
      st = con.prepareStatement(clearPrefetchFlag.toString() + " " + inFromList);
      int rowsChanged = st.executeUpdate();
      st.close();
      return rowsChanged != 0;
    } else {
      return false;
    }

  }

  /**
   * Returns the ids of the questions the locked-questions query finds for the operator.
   */
  public List<Integer> getLockedQuestionIdsFromOperator(Connection con, Integer operatorId) throws SQLException {
    PreparedStatement st = null;
    ResultSet rs = null;
    List<Integer> result = new ArrayList<Integer>();
    try {
      st = con.prepareStatement(MXProperties.limitSettings(slockedQuestions.toString()));
      st.setInt(1, operatorId);
      rs = st.executeQuery();
      while (rs.next()) {
        result.add(rs.getInt("id"));
      }
    } finally {
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(st);
    }
    return result;
  }

  /**
   * Registers the question with the license registry through validateToken, then writes its
   * whitekey column. When auto-commit is off it commits, which also commits everything the caller
   * did earlier on this connection.
   */
  @Override
  public void setWhitekey(Connection con, Question question) throws LicensingException, SQLException {
    validateToken(con, question, true);
    updateQuestion(con, question.getId(), "whitekey", question.getWhiteKey());
    if (!con.getAutoCommit()) {
      con.commit();
    }
  }
}
