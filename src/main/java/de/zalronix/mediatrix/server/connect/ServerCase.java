/*
 * Server-side JDBC access to case rows (table vorgang) and the data around them: search, load,
 * store, locking, delete checks and staged hard deletion, plus questions, annotations and check
 * lists. The constructor reads most SQL texts once into MXString fields. Search and delete
 * statements are built at run time from IN clauses and the database's row limit. Every method
 * works on a caller-supplied Connection, opens and closes its own statements, and never commits.
 * setLock and releaseLock reload a case through load and write it back through store, and
 * ServerObjectsControlRules hooks run before and after load and store.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.Global;
import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.popup.ISelection;
import de.zalronix.mediatrix.api.server.ISCase;
import de.zalronix.mediatrix.data.AnswerAnnotation;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.CaseInfo;
import de.zalronix.mediatrix.data.CheckList;
import de.zalronix.mediatrix.data.DeleteProcessData;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.QuestionInfo;
import de.zalronix.mediatrix.data.search.CaseSearchParameters;
import de.zalronix.mediatrix.data.search.IdSearchParameters;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.util.ServerObjectsControlRules;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;

public class ServerCase extends ServerCommon implements ISCase
{

  /**
   * SQL texts read from this class's properties under the keys listed in the constructor; each is
   * turned into a statement with toString at the point of use.
   */
  private MXString sselectCaseMonitored, sloadCase, sfindCaseFromSubproject, sinsertCase, supdateCase, sselectQuestion;

  private MXString scanCaseDelete, scanCaseQuestionDelete, scanCaseQuestionAnswerDelete, sselectSession;

  private MXString sselectDatelinedQuestion, sselectQuestionCase, sloadCaseInfo, sloadActiveCheckListsForCase;

  private MXString sloadPossibleCheckListsForCase;

  private MXString sinsertAnnotation, supdateAnnotation, sselectAnnotation;

  public ServerCase()
  {
    try
    {
      // If loading throws, the exception is logged and any field not yet assigned stays null, so a
      // method that uses such a field fails when it calls toString on it.
      MXProperties p = MXProperties.loadForClass(ServerCase.class);
      sloadCase = p.get("loadVorgang");
      sselectQuestionCase = p.get("selectFrageVorgang");
      sfindCaseFromSubproject = p.get("findVorgangFromTeilprojekt");
      sinsertCase = p.get("insertVorgang");
      supdateCase = p.get("updateVorgang");
      sselectCaseMonitored = p.get("selectVorgangUeberwacht");
      sselectSession = p.get("selectSession");
      sselectQuestion = p.get("selectFragen");
      scanCaseDelete = p.get("canVorgangDelete");
      scanCaseQuestionDelete = p.get("canVorgangFrageDelete");
      scanCaseQuestionAnswerDelete = p.get("canVorgangFrageAntwortDelete");
      sselectDatelinedQuestion = p.get("selectDatierteFragen");
      sloadCaseInfo = p.get("loadVorgangInfo");
      sloadActiveCheckListsForCase = p.get("loadAktiveCheckListsForCase");
      sloadPossibleCheckListsForCase = p.get("loadPossibleCheckListsForCase");
      sinsertAnnotation = p.get("insertAnnotation");
      supdateAnnotation = p.get("updateAnnotation");
      sselectAnnotation = p.get("selectAnnotation");
    }
    catch (Exception ex)
    {
      Log.exception(ex, true);
    }
  }

  /**
   * Interface entry point that forwards to loadSearchCaseInfos.
   */
  @Override
  public List<CaseInfo> loadSearchCaseInfo(final Connection con, CaseSearchParameters parameters) throws SQLException
  {
    return loadSearchCaseInfos(con, parameters);
  }

  /**
   * Runs up to two searches and appends their rows. One search goes by subproject, joining vorgang
   * to frage on frage.teilprojektid; the other goes by project, joining vorgang through kunde to
   * projekt. An empty id list skips its search, but neither list may be null because isEmpty is
   * called on it; with both empty the result is empty. The combined list is then passed through
   * orderList with false.
   */
  public List<CaseInfo> loadSearchCaseInfos(final Connection con, CaseSearchParameters parameters) throws SQLException
  {
    List<CaseInfo> result = new ArrayList<CaseInfo>();
    String title = parameters.getTitle();
    String comment = parameters.getComment();
    String sqlIn = null;
    List<Integer> subprojectIds = parameters.getSubprojectsIds();
    List<Integer> projectIds = parameters.getProjectsIds();
    if (!subprojectIds.isEmpty())
    {
      sqlIn = SqlInBuilder.makeSQLInFromList("frage.teilprojektid", TransformList.numbersToStrings(subprojectIds), true);
      String subprojectStatement = "SELECT DISTINCT vorgang.id as vorgangid, vorgang.titel as vorgangtitel, vorgang.erstelltam  FROM vorgang INNER JOIN frage ON vorgang.id=frage.vorgangid where" + sqlIn;
      result.addAll(findCases(con, title, comment, subprojectStatement));
    }

    if (!projectIds.isEmpty())
    {
      sqlIn = SqlInBuilder.makeSQLInFromList("projekt.id", TransformList.numbersToStrings(projectIds), true);
      String projectStatement = "SELECT DISTINCT vorgang.id as vorgangid, vorgang.titel as vorgangtitel, vorgang.erstelltam FROM vorgang INNER JOIN kunde ON vorgang.kundenid=kunde.id INNER JOIN projekt ON kunde.projektid = projekt.id  where" + sqlIn;
      result.addAll(findCases(con, title, comment, projectStatement));
    }
    result = orderList(result, false);
    return result;
  }

  /**
   * Completes a base statement that already ends in a WHERE condition. It excludes cases titled
   * Service Center, adds title and comment LIKE filters, keeps only rows with geloeschtam 0,
   * orders by id and applies the row limit. Each row becomes a CaseInfo holding id, title and
   * creation time.
   */
  private List<CaseInfo> findCases(final Connection con, String title, String comment, String statement) throws SQLException
  {
    List<CaseInfo> result = new ArrayList<CaseInfo>();
    boolean betreffBool = false;
    boolean anmerkungBool = false;

    int i = 0;

    statement += " AND vorgang.titel<>?";
    // A null or empty filter adds no condition, so an empty title matches every title.
    if (title != null && !title.equals("") && !MXProperties.isOracle())
    {
      statement += " AND vorgang.titel like ?";
      betreffBool = true;
    }
    if (comment != null && !comment.equals("") && !MXProperties.isOracle())
    {
      statement += " AND vorgang.anmerkung like ?";
      anmerkungBool = true;
    }
    statement += " AND vorgang.geloeschtam=0";

    statement += " ORDER BY vorgang.id";
    statement = MXProperties.limitSettings(statement);

    // On Oracle no LIKE placeholders were appended above; likeSettings puts the filters into the
    // SQL text instead, after limitSettings has run, so only the Service Center parameter is bound
    // below.
    if (MXProperties.isOracle())
    {
      statement = likeSettings(statement, "vorgang", "titel", title, false, true);
      statement = likeSettings(statement, "vorgang", "anmerkung", comment, false, true);
    }
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      stmt = con.prepareStatement(statement);

      // The counter i follows the order in which the placeholders were appended. On non-Oracle
      // with title abc and comment x, index 1 is Service Center, 2 is %abc% and 3 is %x%; with an
      // empty title the comment moves to index 2.
      stmt.setString(++i, "Service Center");

      if (betreffBool)
      {
        stmt.setString(++i, '%' + title + '%');
      }

      if (anmerkungBool)
      {
        stmt.setString(++i, '%' + comment + '%');
      }

      rs = stmt.executeQuery();
      while (rs.next())
      {
        CaseInfo vi = new CaseInfo();
        vi.setId(rs.getInt("vorgangid"));
        vi.setTitle(rs.getString("vorgangtitel"));
        vi.setCreateDate(rs.getLong("erstelltam"));
        result.add(vi);
      }
    }
    finally
    {
      if (stmt != null)
      {
        stmt.close();
      }
      if (rs != null)
      {
        rs.close();
      }
    }
    return result;
  }

  /**
   * Searches by subproject only; title and comment are trimmed first, so neither may be null.
   */
  @Override
  public List<CaseInfo> loadSearchCaseInfo(final Connection con, String title, String comment, List<Integer> listOfSubprojectIds) throws SQLException
  {
    List<CaseInfo> result = new ArrayList<CaseInfo>();
    title = title.trim();
    comment = comment.trim();
    String sqlIn = SqlInBuilder.makeSQLInFromList("frage.teilprojektid ", TransformList.numbersToStrings(listOfSubprojectIds), true);
    String sqlString = "SELECT DISTINCT vorgang.id as vorgangid, vorgang.titel as vorgangtitel, vorgang.erstelltam FROM vorgang INNER JOIN frage ON vorgang.id=frage.vorgangid where" + sqlIn;
    result.addAll(findCases(con, title, comment, sqlString));
    result = orderList(result, false);
    return result;
  }

  /**
   * Writes the case as an UPDATE when it has an id and no positive archive id, otherwise as an
   * INSERT, then saves annotations and runs the post-store rule. Returns true on success. An
   * SQLException is logged and rethrown; any other exception is logged and gives false.
   */
  @Override
  public boolean store(final Connection con, final Case myCase) throws SQLException
  {
    boolean result = false;
    // Serializes on the object SyncFactory returns for key store with this connection and case;
    // setLock calls store from inside its own block under a different key.
    synchronized (SyncFactory.getSync().getSyncObject("store", new Object[] {con, myCase}))
    {
      PreparedStatement insertVorgang = null;
      PreparedStatement updateVorgang = null;

      try
      {
        ServerObjectsControlRules.preVorgangStore(con, myCase);
        // Example: id 0 inserts with a fresh id; id 57 with archive id 0 updates row 57; id 57
        // with archive id 12 inserts a row with id 12. The update leaves deletedAt and createDate
        // untouched; only the insert writes them.
        if (myCase.getId() != 0 && myCase.getArchiveId() <= 0)
        {
          updateVorgang = con.prepareStatement(supdateCase.toString());
          updateVorgang.setInt(1, myCase.getCustomerId());
          updateVorgang.setInt(2, myCase.getLockedBy());
          updateVorgang.setLong(3, myCase.getLockedAt());
          // The title is encoded with the limit 255 passed to UTFCodec, while the comment is
          // encoded without one.
          updateVorgang.setString(4, UTFCodec.encode(myCase.getTitle(), 255));
          updateVorgang.setInt(5, myCase.isVisible() ? 1 : 0);
          updateVorgang.setString(6, UTFCodec.encode(myCase.getComment()));
          updateVorgang.setInt(7, myCase.isDefaultCase() ? 1 : 0);
          updateVorgang.setInt(8, myCase.isArchived() ? 1 : 0);
          updateVorgang.setInt(9, myCase.getOwner());
          updateVorgang.setBoolean(10, myCase.hasQuestions());

          updateVorgang.setInt(11, myCase.getId());
          updateVorgang.executeUpdate();

        }
        else
        {
          // neuen Vorgang anlegen
          int newId = ServerSequencer.GetId("vorgang");
          // The id is set on the caller's object, so callers see it after store returns. A
          // sequencer value is drawn even when the archive id replaces it below.
          myCase.setId(newId);
          // The archive id becomes the row id and is reset to 0, so a second store of the same
          // object takes the update branch.
          if (myCase.getArchiveId() > 0)
          {
            myCase.setId(myCase.getArchiveId());
            myCase.setArchiveId(0);
          }
          insertVorgang = con.prepareStatement(sinsertCase.toString());
          insertVorgang.setInt(1, myCase.getId());
          insertVorgang.setInt(2, myCase.getCustomerId());
          insertVorgang.setInt(3, myCase.getLockedBy());
          insertVorgang.setLong(4, myCase.getLockedAt());
          insertVorgang.setString(5, UTFCodec.encode(myCase.getTitle(), 255));
          insertVorgang.setInt(6, myCase.isVisible() ? 1 : 0);
          insertVorgang.setString(7, UTFCodec.encode(myCase.getComment()));
          insertVorgang.setLong(8, myCase.getDeletedAt());
          insertVorgang.setInt(9, myCase.isDefaultCase() ? 1 : 0);
          insertVorgang.setInt(10, myCase.isArchived() ? 1 : 0);
          insertVorgang.setInt(11, myCase.getOwner());
          insertVorgang.setLong(12, myCase.getCreateDate());
          insertVorgang.setBoolean(13, myCase.hasQuestions());
          insertVorgang.executeUpdate();
        }

        // Annotations are written after the case row so that ccase.getId() already holds the final
        // id, including a newly drawn one.
        handleAnnotations(con, myCase);

        result = true;

        // result is already true here, so a non-SQL exception from the post-store rule is caught
        // below and turns it back to false.
        ServerObjectsControlRules.postVorgangStore(con, myCase);
      }
      catch (SQLException ex)
      {
        Log.exception(ex);
        throw ex;
      }
      catch (Exception ex)
      {
        result = false;
        Log.exception(ex, true);
      }
      finally
      {
        DbUtils.closeQuietly(insertVorgang);
        DbUtils.closeQuietly(updateVorgang);
      }
    }
    return result;
  }

  /**
   * Inserts every annotation from getNewAnnotations under the case id, each with its own sequencer
   * id. For every annotation from getAnnotations that is flagged as changed, it then updates only
   * the customer-visible flag by annotation id. This method neither clears those lists nor resets
   * any changed flag.
   */
  private void handleAnnotations(final Connection con, final Case ccase) throws SQLException
  {

    PreparedStatement insertAnnotation = null;
    try
    {
      insertAnnotation = con.prepareStatement(sinsertAnnotation.toString());
      for (AnswerAnnotation annotation : ccase.getNewAnnotations())
      {
        insertAnnotation.setInt(1, ServerSequencer.GetId("annotation"));
        insertAnnotation.setInt(2, ccase.getId());
        insertAnnotation.setLong(3, annotation.getDate());
        insertAnnotation.setInt(4, annotation.getOperatorId());
        insertAnnotation.setString(5, annotation.getComment());
        insertAnnotation.setBoolean(6, annotation.isCustomerVisible());
        insertAnnotation.executeUpdate();
      }

    }
    finally
    {
      if (insertAnnotation != null)
      {
        insertAnnotation.close();
      }
    }

    PreparedStatement updateAnnotation = null;
    try
    {
      updateAnnotation = con.prepareStatement(supdateAnnotation.toString());
      for (AnswerAnnotation annotation : ccase.getAnnotations())
      {
        if (annotation.isChanged())
        {
          updateAnnotation.setBoolean(1, annotation.isCustomerVisible());
          updateAnnotation.setInt(2, annotation.getId());
          updateAnnotation.executeUpdate();
        }
      }
    }
    finally
    {
      if (updateAnnotation != null)
      {
        updateAnnotation.close();
      }
    }

  }

  /**
   * Returns null when no row matches locId; postVorgangLoad still runs and receives that null.
   */
  @Override
  public Case load(final Connection con, final int locId) throws SQLException
  {
    Case myVorgang = null;
    PreparedStatement loadVorgang = null;
    ResultSet rs = null;

    try
    {
      ServerObjectsControlRules.preVorgangLoad(con, locId);

      loadVorgang = con.prepareStatement(sloadCase.toString());

      loadVorgang.setInt(1, locId);

      rs = loadVorgang.executeQuery();

      if (rs.next())
      {
        myVorgang = createCase(con, rs);
      }
      ServerObjectsControlRules.postVorgangLoad(con, myVorgang);
    }
    finally
    {
      DbUtils.closeQuietly(rs);

      DbUtils.closeQuietly(loadVorgang);
    }
    return myVorgang;
  }

  /**
   * Loads a case's annotations with the author name, operator id, creation date and comment. The
   * statement is prepared before the try block, so a failure there propagates with nothing to
   * close.
   */
  public List<AnswerAnnotation> loadAnnotations(final Connection con, final int caseId)
      throws SQLException
  {
    PreparedStatement loadAnnotation = con.prepareStatement(sselectAnnotation.toString());
    ResultSet rsann = null;
    List<AnswerAnnotation> annotationList = new ArrayList<AnswerAnnotation>();
    try
    {
      loadAnnotation.setInt(1, caseId);
      rsann = loadAnnotation.executeQuery();
    while (rsann.next())
    {
      AnswerAnnotation anno =
          new AnswerAnnotation(rsann.getString("name"), rsann.getInt("mitarbeiterid"), rsann
              .getLong("erstelldatum"), rsann.getString("comment_col"));
      anno.setId(rsann.getInt("annotationid"));
      anno.setCustomerVisible(rsann.getBoolean("customervisible"));
      // Marked unchanged so that handleAnnotations only updates annotations edited after loading.
      anno.setChanged(false);
      annotationList.add(anno);
    }
    }
    finally
    {
      DbUtils.closeQuietly(rsann);
      DbUtils.closeQuietly(loadAnnotation);
    }
    return annotationList;
  }

  /**
   * Builds each question from its row, then fills Service Center state and emails through
   * loadEmail. Returns null if any email load fails, and the finally block still closes the result
   * set and statement. Project ids are set only after both are closed, with one initProjectId call
   * per question.
   */
  @Override
  public List<Question> loadQuestion(final Connection con, final int caseId) throws SQLException
  {
    List<Question> questions = new ArrayList<Question>();
    ResultSet rs = null;
    PreparedStatement selectQuestions = null;
    try
    {
      if (Global.isServerDebug())
      {
        Log.message("loadFragen Check ServerVorgang 1");
      }
      selectQuestions = con.prepareStatement(sselectQuestion.toString());
      if (Global.isServerDebug())
      {
        Log.message("loadFragen Check ServerVorgang 2");
      }
      selectQuestions.setInt(1, caseId);
      rs = selectQuestions.executeQuery();
      if (Global.isServerDebug())
      {
        Log.message("loadFragen Check ServerVorgang 3");
      }
      Question tempfrage = null;
      while (rs.next())
      {

        tempfrage = createQuestion(con, rs);

        questions.add(tempfrage);
      }

      if (!loadEmail(con, questions))
      {
        return null;
      }
    }
    finally
    {
      DbUtils.close(rs);
      DbUtils.close(selectQuestions);
    }

    for (Question question : questions)
    {
      initProjectId(con, question);

    }
    return questions;
  }

  /**
   * Like loadQuestion, but the dateline query binds the case id, start date and end date as
   * parameters 1 to 3, and emaildate is copied onto each question. The loadEmail result is ignored
   * here, and project ids are not initialized.
   */
  public List<Question> loadDatelinedQuestion(final Connection con, int id, final long vonDatum,
      final long bisDatum) throws SQLException
  {

    List<Question> fragen = new ArrayList<Question>();

    PreparedStatement selectFragen = con.prepareStatement(sselectDatelinedQuestion.toString());
    ResultSet rs = null;
    try
    {
      selectFragen.setInt(1, id);
      selectFragen.setLong(2, vonDatum);
      selectFragen.setLong(3, bisDatum);

      rs = selectFragen.executeQuery();

    Question tempFrage = null;

    while (rs.next())
    {
      tempFrage = createQuestion(con, rs);
      tempFrage.setEmailDate(rs.getLong("emaildate"));
      fragen.add(tempFrage);
    }
    }
    finally
    {
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(selectFragen);
    }
    loadEmail(con, fragen);
    return fragen;
  }

  /**
   * In the first pass, one query per question decides the Service Center flag: a first row with a
   * non-null vorgangid sets it, and anything else clears it. In the second pass, the email API
   * loads each question's email with false; at the first null result the method returns false and
   * the later questions stay unloaded.
   */
  public boolean loadEmail(final Connection con, List<Question> questions) throws SQLException
  {
    ResultSet rs;
    PreparedStatement loadFrageVorgang;
    loadFrageVorgang = con.prepareStatement(sselectQuestionCase.toString());
    for (Question question : questions)
    {
      loadFrageVorgang.setInt(1, question.getId());
      rs = loadFrageVorgang.executeQuery();
      if (rs.next() && rs.getObject("vorgangid") != null)
      {

        question.setServicecenterAnswered(true);
      }
      else
      {
        question.setServicecenterAnswered(false);
      }
      rs.close();

    }
    loadFrageVorgang.close();
    for (Question question : questions)
    {
      if (API.getServerAPI().getEmailAPI().load(con, question, false) == null)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the cases found for a subproject id, each once and in query order. Duplicates are
   * detected through a HashSet, so detection relies on Case equals and hashCode, and null cases
   * are skipped. An SQLException is rethrown; any other exception makes the method return null
   * without logging.
   */
  public List<Case> loadCaseFromSubproject(final Connection con, final int tid)
      throws SQLException
  {
    List<Case> v = new ArrayList<Case>();
    try
    {
      PreparedStatement findVorgangFromTeilprojekt =
          con.prepareStatement(sfindCaseFromSubproject.toString());

      findVorgangFromTeilprojekt.setInt(1, tid);
      ResultSet rs = findVorgangFromTeilprojekt.executeQuery();
      HashSet hs = new HashSet();
      while (rs.next())
      {
        Case myVorgang = createCase(con, rs);
        if (myVorgang != null && (!hs.contains(myVorgang)))
        {
          v.add(myVorgang);
          hs.add(myVorgang);
        }
      }
      rs.close();
      findVorgangFromTeilprojekt.close();
    }
    catch (SQLException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      v = null;
    }
    return v;
  }

  /**
   * Uses the same duplicate filtering as loadCaseFromSubproject for the monitored-case query, but
   * other exceptions are logged before null is returned.
   */
  @Override
  public List<Case> getCaseMonitored(final Connection con, final int tid) throws SQLException
  {
    List<Case> v = new ArrayList<Case>();
    PreparedStatement selectVorgangUeberwacht = null;
    ResultSet rs = null;
    try
    {
      selectVorgangUeberwacht =
          con.prepareStatement(sselectCaseMonitored.toString());

      selectVorgangUeberwacht.setInt(1, tid);

      rs = selectVorgangUeberwacht.executeQuery();
      HashSet hs = new HashSet();

      while (rs.next())
      {
        Case myVorgang = createCase(con, rs);
        if (myVorgang != null && (!hs.contains(myVorgang)))
        {
          v.add(myVorgang);
          hs.add(myVorgang);
        }
      }
      rs.close();
      selectVorgangUeberwacht.close();
    }
    catch (SQLException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      Log.exception(ex, true);
      v = null;
    }
    finally
    {
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(selectVorgangUeberwacht);
    }
    return v;
  }

  /**
   * Queries only when at least one of title, comment or subproject list is given; otherwise it
   * returns an empty list. It matches undeleted non-standard cases joined with kunde and frage.
   * Conditions are collected in a ComplexConditionBuilder and inserted after the WHERE, the row
   * limit is applied, and the builder binds its parameters from index 1. Non-SQL exceptions are
   * logged and the rows gathered so far are returned.
   */
  @Override
  public List<Case> searchCase(final Connection con, String title, String comment,
      final List<Integer> listOfSubprojectIds) throws SQLException
  {
    String sqlstring = "";
    List<Case> ergebnis = new ArrayList<Case>();

    if (!StringUtils.isEmpty(title) || !StringUtils.isEmpty(comment)
        || !CollectionUtils.isEmpty(listOfSubprojectIds))
    {
      try
      {
        PreparedStatement stmt;
        ComplexConditionBuilder builder = new ComplexConditionBuilder();
        sqlstring =
            "select vorgang.* from vorgang,kunde, frage where vorgang.geloeschtam =0 and vorgang.standardvorgang = 0 and vorgang.kundenid=kunde.id and frage.vorgangid=vorgang.id order by  vorgang.titel";

        likeSettingsPst("vorgang", "titel", title, false, true, builder);
        likeSettingsPst("vorgang", "anmerkung", comment, true, true, builder);
        if (listOfSubprojectIds != null)
        {
          // An empty list is given the value -1 so that the IN clause has an entry; this adds -1
          // to the caller's own list.
          if (listOfSubprojectIds.isEmpty())
          {
            listOfSubprojectIds.add(-1);
          }
          builder.add(SqlInBuilder.makeSQLInFromList("frage.teilprojektid", TransformList
              .numbersToStrings(listOfSubprojectIds), true));
        }
        sqlstring = builder.insertAfterWhere(sqlstring);
        sqlstring = MXProperties.limitSettings(sqlstring);
        stmt = con.prepareStatement(sqlstring);
        builder.setParameters(stmt, 1);
        ResultSet rs = stmt.executeQuery();
        Case tempVorgang = null;
        Set<Case> hs = new HashSet<Case>();

        while (rs.next())
        {
          tempVorgang = createCase(con, rs);
          // The join with frage yields one row per question, so hs.add returning false skips a
          // case already listed.
          if (hs.add(tempVorgang))
          {
            ergebnis.add(tempVorgang);
          }
        }

        rs.close();
        stmt.close();
      }
      catch (SQLException ex)
      {
        throw ex;
      }
      catch (Exception ex)
      {
        Log.exception(ex, true);
      }
    }
    return ergebnis;
  }

  /**
   * Locks the case for the operator behind sessionid, but only if the passed case is not deleted
   * and the stored copy is unlocked. It returns the freshly loaded case whether or not a lock was
   * taken, or null when storing the lock fails, so callers must compare getLockedBy themselves.
   */
  @Override
  public Case setLock(final Connection con, final Case myCase, final String sessionid)
      throws SQLException
  {
    // Serializes on the sync object for key setSperre with connection, case and session id;
    // releaseLock runs without such a block.
    synchronized (SyncFactory.getSync()
        .getSyncObject("setSperre", new Object[] {con, myCase, sessionid}))
    {
      Case tempVorgang = null;
      try
      {
        tempVorgang = load(con, myCase.getId());
      }

      catch (SQLException ex)
      {
        throw ex;
      }
      catch (Exception ex)
      {
        tempVorgang = null;
        Log.exception(ex, true);
        return null;
      }

      try
      {
        if (myCase.getDeletedAt() == 0)
        {
          // If load found no row, tempVorgang is null here; the resulting exception is caught
          // below, logged and turned into a null return.
          if (tempVorgang.getLockedBy() == 0)
          {
            // The session id is encoded with UTFCodec before lookup. The row's mitarbeiterid
            // becomes the lock owner and the current time the lock time; with no matching session
            // the case is returned without a lock.
            PreparedStatement selectSession = con.prepareStatement(sselectSession.toString());
            selectSession.setString(1, UTFCodec.encode(sessionid));
            ResultSet rs = selectSession.executeQuery();

            if (rs.next())
            {
              tempVorgang.setLockedBy(rs.getInt("mitarbeiterid"));
              tempVorgang.setLockedAt(System.currentTimeMillis());
              rs.close();
              selectSession.close();
              // store writes the whole reloaded copy, so every other field comes from the database
              // rather than from the passed case.
              if (!store(con, tempVorgang))
              {
                return null;
              }
            }

            rs.close();
            selectSession.close();
          }

        }
      }
      catch (SQLException ex)
      {
        throw ex;
      }
      catch (Exception ex)
      {
        tempVorgang = null;
        Log.exception(ex, true);
        return null;
      }
      return tempVorgang;
    }
  }

  /**
   * Reloads the case and clears the lock only when the operator found for the session id equals
   * the stored lockedBy. An unlocked case, an unknown session or another operator's lock leaves it
   * unchanged. The store result is not checked, so the returned copy shows lockedBy 0 even when
   * store returned false. Load failures other than SQLException return null.
   */
  @Override
  public Case releaseLock(final Connection con, final Case myCase, final String sessionid)
      throws SQLException
  {
    Case tempVorgang;
    try
    {
      tempVorgang = load(con, myCase.getId());
    }

    catch (SQLException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      tempVorgang = null;
      Log.exception(ex, true);
      return null;
    }

    try
    {
      if (tempVorgang.getLockedBy() != 0)
      {
        PreparedStatement selectSession = con.prepareStatement(sselectSession.toString());

        selectSession.setString(1, UTFCodec.encode(sessionid));
        ResultSet mid = selectSession.executeQuery();

        if (mid.next())
        {
          if (mid.getInt("mitarbeiterid") == tempVorgang.getLockedBy())
          {
            tempVorgang.setLockedBy(0);

            mid.close();
            selectSession.close();
            store(con, tempVorgang);
          }
        }

        mid.close();
        selectSession.close();
      }
    }
    catch (SQLException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      tempVorgang = null;
      Log.exception(ex, true);
      return null;
    }
    return tempVorgang;
  }

  /**
   * Expects param as [caseId, operatorId]. With fewer than two entries the case counts as
   * deletable. Each of the three check queries must return no rows. Any exception, SQL included,
   * is logged and yields false.
   */
  @Override
  public boolean canDeleteCase(final Connection con, final List<Object> param) throws SQLException
  {
    boolean result = true;
    PreparedStatement ps = null;
    try
    {
      if (param == null || param.size() < 2)
      {
        return result;
      }
      int vorgangID = (Integer) param.get(0);
      int mitarbeiterID = (Integer) param.get(1);

      // isOK closes ps after each check, so each later check prepares a new statement; the final
      // closeQuietly then meets a closed statement, and closing a closed JDBC statement has no
      // effect.
      ps = con.prepareStatement(scanCaseDelete.toString());
      // Vorgang
      result &= isOK(ps, vorgangID, mitarbeiterID);
      if (!result)
      {
        return false;
      }

      // Frage
      ps = con.prepareStatement(scanCaseQuestionDelete.toString());
      result &= isOK(ps, vorgangID, mitarbeiterID);
      if (!result)
      {
        return false;
      }

      ps = con.prepareStatement(scanCaseQuestionAnswerDelete.toString());
      result &= isOK(ps, vorgangID, mitarbeiterID);
      if (!result)
      {
        return false;
      }
    }
    catch (Exception ex)
    {
      result = false;
      Log.exception(ex, true);
    }
    finally
    {
      DbUtils.closeQuietly(ps);
    }
    return result;
  }

  /**
   * Binds the case id and operator id as parameters 1 and 2 and returns true only when the query
   * yields no row. It closes both the result set and the statement it was given.
   */
  private boolean isOK(PreparedStatement ps, int CaseId, int operatorId) throws SQLException
  {
    ps.setInt(1, CaseId);
    ps.setInt(2, operatorId);

    ResultSet rs = ps.executeQuery();
    boolean result = !rs.next();
    rs.close();
    ps.close();
    return result;
  }

  /**
   * @deprecated see {@link #getCasesByIdRange(Connection, IdSearchParameters)}
   */
  @Override
  @Deprecated
  public List<Case> getCaseById(final Connection con, final int minId, final int maxId,
      final int operatorId, final List<Integer> responsibilities) throws SQLException
  {
    IdSearchParameters parameters = new IdSearchParameters();
    parameters.setMinId(minId);
    parameters.setMaxId(maxId);
    parameters.setOperatorId(operatorId);
    parameters.setResponsibilities(responsibilities);
    return getCasesByIdRange(con, parameters);
  }

  /**
   * Returns undeleted cases with ids in [minId, maxId] whose customer's project has a subproject
   * in the responsibilities list, standard cases first and then by ascending id. The join with
   * teilprojekt gives one row per subproject of the project, so the set keeps each case once.
   */
  @Override
  public List<Case> getCasesByIdRange(final Connection con, IdSearchParameters parameters)
      throws SQLException
  {
    List<Case> result = new ArrayList<Case>();
    PreparedStatement ps = null;
    ResultSet rs = null;

    try
    {
      String responsibilities = Connect.listToString(parameters.getResponsibilities());
      // An empty responsibilities string becomes -1 so that the IN clause always has a value.
      if (responsibilities.isEmpty())
      {
        responsibilities = "-1";
      }

      String sql =
          "SELECT vorgang.*  from vorgang, kunde, projekt,teilprojekt where teilprojekt.projektid=projekt.id and kunde.projektid=projekt.id " +
          " and kunde.id=vorgang.kundenid and vorgang.id>=?  AND vorgang.id<=? AND"
              + SqlInBuilder.makeSQLInFromString("teilprojekt.id", responsibilities, true)
              + "AND vorgang.geloeschtam =0 order by vorgang.standardvorgang desc,vorgang.id asc";

      ps = con.prepareStatement(MXProperties.limitSettings(sql));

      ps.setInt(1, parameters.getMinId());
      ps.setInt(2, parameters.getMaxId());
      rs = ps.executeQuery();
      Set<Case> ids = new HashSet<Case>();

      while (rs.next())
      {
        Case v = createCase(con, rs);
        if (!ids.contains(v))
        {
          ids.add(v);
          result.add(v);
        }
      }
    }
    finally
    {
      if (rs != null)
      {
        rs.close();
      }
      if (ps != null)
      {
        ps.close();
      }
    }

    return result;
  }

  /**
   * Sets one column of case caseId to value, or to NULL when value is null. The name is checked
   * against the real columns of vorgang before it goes into the SQL text, and an unknown name
   * raises an SQLException. An SQLException is rethrown; other exceptions are logged and give
   * false.
   */
  @Override
  public boolean updateCase(final Connection con, final int caseId, final String column, final Object value) throws SQLException
  {
    boolean result = false;
    PreparedStatement st = null;
    try
    {
      if (!isCaseColumn(con, column))
      {
        throw new SQLException("Unknown column: " + column);
      }
      String strUpdate = "UPDATE vorgang SET " + column.trim() + (value == null ? "=NULL" : "=?") + " WHERE id=?";

      st = con.prepareStatement(strUpdate);
      int index = 0;
      // The index follows the placeholders. Value 5 for case 9 binds 5 at 1 and 9 at 2; a null
      // value writes =NULL and binds 9 at 1.
      if (value != null)
      {
        st.setObject(++index, value);
      }
      st.setInt(++index, caseId);
      st.executeUpdate();
      result = true;
    }

    catch (SQLException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      Log.exception(ex, true);
    }
    finally
    {
      DbUtils.closeQuietly(st);
    }
    return result;
  }

  /**
   * Matches the trimmed name case-insensitively against the column names of vorgang; a null name
   * never matches.
   */
  private boolean isCaseColumn(final Connection con, final String column) throws SQLException
  {
    if (column == null)
    {
      return false;
    }
    String name = column.trim();
    Statement st = null;
    ResultSet rs = null;
    try
    {
      st = con.createStatement();
      // WHERE 1=0 returns no rows, so the query is used only for its column metadata.
      rs = st.executeQuery("SELECT * FROM vorgang WHERE 1=0");
      ResultSetMetaData md = rs.getMetaData();
      for (int i = 1; i <= md.getColumnCount(); i++)
      {
        if (md.getColumnName(i).equalsIgnoreCase(name))
        {
          return true;
        }
      }
      return false;
    }
    finally
    {
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(st);
    }
  }


  /**
   * Maps each row of the case-info query to a QuestionInfo, decoding status and subject with
   * UTFCodec. A non-SQL exception is logged and the rows read so far are kept. Each info is then
   * converted to a Question only to run initProjectId, and the resulting project id is copied
   * back.
   */
  @Override
  public List<QuestionInfo> loadCaseInfo(final Connection con, final int caseId) throws SQLException
  {
    List<QuestionInfo> result = new ArrayList<QuestionInfo>();
    PreparedStatement st = null;
    try
    {
      String strUpdate = sloadCaseInfo.toString();

      st = con.prepareStatement(strUpdate);
      st.setInt(1, caseId);
      ResultSet rs = st.executeQuery();
      while (rs.next())
      {
        QuestionInfo fi = new QuestionInfo();
        result.add(fi);
        fi.setQuestionId(rs.getInt("frage_id"));
        fi.setCaseId(rs.getInt("caseid"));
        fi.setType(rs.getInt("typ"));
        fi.setState(UTFCodec.decode(rs.getString("status")));
        fi.setSubject(UTFCodec.decode(rs.getString("subject")));
        fi.setLockedBy(rs.getInt("lockedby"));
        fi.setHasAttachments(rs.getBoolean("has_attachments"));
        fi.setAnswered(rs.getBoolean("answered"));
        fi.setServicecenter(rs.getBoolean("servicecenter"));
        fi.setEscalationDate(rs.getLong("eskalationsdatum"));
        fi.setEscalationLevel(rs.getInt("eskstufe"));
        fi.setEmailDate(rs.getLong("emaildate"));
        fi.setOriginal(rs.getBoolean("original"));
        fi.setSubprojectId(rs.getInt("teilprojektid"));
        fi.setLanguage(rs.getInt("language"));
        fi.setReservedFor(rs.getInt("reservedfor"));
      }
      rs.close();

    }
    catch (SQLException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      Log.exception(ex, true);
    }
    finally
    {
      DbUtils.closeQuietly(st);
    }
    
    for (QuestionInfo question : result)
    {
      Question copy = question.toQuestion();
      initProjectId(con, copy);
      question.setProjectId(copy.getProjectId());
    }
    
    return result;
  }

  /**
   * Reads the check lists active for a case, including comment, user name, date, group and
   * operator id; pflicht, aktiviert and anmactive count as true only when equal to 1.
   */
  @Override
  public List<CheckList> loadActiveCheckListsForCase(final Connection con, final int caseId)
      throws SQLException
  {
    PreparedStatement st = null;
    ResultSet rs = null;
    List<CheckList> result = new ArrayList<CheckList>();

    try
    {
    st = con.prepareStatement(sloadActiveCheckListsForCase.toString());
    st.setInt(1, caseId);
    rs = st.executeQuery();
    while (rs.next())
    {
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
      result.add(chl);
    }
    }
    finally
    {
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(st);
    }
    return result;
  }

  /**
   * Reads the check lists that could apply to a case, with the same id, position, name, group and
   * flag mapping as the active variant but without comment, user and date.
   */
  @Override
  public List<CheckList> loadPossibleCheckListsForCase(final Connection con, final int caseId)
      throws SQLException
  {
    List<CheckList> result = new ArrayList<CheckList>();

    PreparedStatement st = null;
    ResultSet rs = null;
    try
    {
      st = con.prepareStatement(sloadPossibleCheckListsForCase.toString());
      st.setInt(1, caseId);
      rs = st.executeQuery();
      while (rs.next())
      {
        CheckList chl = new CheckList();
        chl.setId(rs.getInt("id"));
        chl.setSubprojectId(rs.getInt("teilprojektid"));
        chl.setPosition(rs.getInt("pos"));
        chl.setName(rs.getString("bezeichnung"));
        chl.setOblig(rs.getInt("pflicht") == 1);
        chl.setActive(rs.getInt("aktiviert") == 1);
        chl.setGroup(rs.getString("gruppe"));
        result.add(chl);
      }
    }
    finally
    {
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(st);
    }
    return result;
  }

  @Override
  public List<Integer> getCasesForSelection(final Connection con, final ISelection selection)
      throws SQLException
  {
    return selection.getCases(con);
  }

  /**
   * Deletes what delData lists in a fixed order. It handles campaigns first, then email lists,
   * then answers with their metainformation, attachments and emails, then questions with their
   * dependent rows, metainformation, attachments and emails, and finally cases. Each stage clears
   * its id set only when its last DELETE reports success; otherwise the method returns at once
   * with that set and all later sets still filled. The returned delData therefore shows what was
   * not deleted, and an empty set skips its stage.
   */
  @Override
  public DeleteProcessData hardDeleteCase(final Connection con, final DeleteProcessData delData)
      throws SQLException
  {
    String statementText = "";
    boolean val = false;
    Set<Integer> set;

    set = delData.getCampaignIds();
    if (!set.isEmpty())
    {

      // Dependent rows are deleted first and their result is ignored; only the delete from the
      // parent table decides whether the stage succeeded.
      statementText = "DELETE FROM kampagnenereignis WHERE" + SqlInBuilder.makeSQLInFromList("kampagnenart_id", set, true);

      deleteAnythingWithIds(con, statementText, null);

      statementText = "DELETE FROM kampagnenart WHERE" + SqlInBuilder.makeSQLInFromList("id", set, true);

      val = deleteAnythingWithIds(con, statementText, null);

      if (!val)
      {
        return delData;
      }

      set.clear();
    }

    val = false;
    set = delData.getEmailListIds();
    if (!set.isEmpty())
    {

      statementText = "DELETE FROM emaillistefrage WHERE" + SqlInBuilder.makeSQLInFromList("eid", set, true);

      deleteAnythingWithIds(con, statementText, null);

      // The gesperrtam=0 condition leaves rows with a non-zero gesperrtam in place.
      statementText = "DELETE FROM emailliste WHERE" + SqlInBuilder.makeSQLInFromList("id", set, true) + "AND gesperrtam=0";

      val = deleteAnythingWithIds(con, statementText, null);

      if (!val)
      {
        return delData;
      }

      set.clear();
    }

    val = false;
    set = delData.getAnswerIds();
    if (!set.isEmpty())
    {

      statementText = "DELETE FROM antwort WHERE" + SqlInBuilder.makeSQLInFromList("id", set, true) + "AND gesperrtam=0";

      val = deleteAnythingWithIds(con, statementText, null);

      if (!val)
      {
        return delData;
      }

      set.clear();
    }

    val = false;
    set = delData.getAnswerMetainformationIds();
    if (!set.isEmpty())
    {

      statementText = "DELETE FROM metainformation WHERE" + SqlInBuilder.makeSQLInFromList("id", set, true);

      val = deleteAnythingWithIds(con, statementText, null);

      if (!val)
      {
        return delData;
      }

      set.clear();
    }

    val = false;
    set = delData.getAnswerAttachmentIds();
    if (!set.isEmpty())
    {

      // The same id set is matched against dbfilesys.subprojectid and attachment.emailid; only the
      // attachment delete decides success.
      statementText = "DELETE FROM dbfilesys WHERE projectid = -10 AND" + SqlInBuilder.makeSQLInFromList("subprojectid", set, true);

      deleteAnythingWithIds(con, statementText, null);

      statementText = "DELETE FROM attachment WHERE" + SqlInBuilder.makeSQLInFromList("emailid", set, true) + "AND gesperrtam=0";

      val = deleteAnythingWithIds(con, statementText, null);

      if (!val)
      {
        return delData;
      }

      set.clear();
    }

    val = false;
    set = delData.getAnswerEmailIds();
    if (!set.isEmpty())
    {

      statementText = "DELETE FROM email WHERE" + SqlInBuilder.makeSQLInFromList("id", set, true);

      val = deleteAnythingWithIds(con, statementText, null);

      if (!val)
      {
        return delData;
      }

      set.clear();
    }

    val = false;
    set = delData.getQuestionIds();
    if (!set.isEmpty())
    {
      // The IN clause on frageid is built once and reused for the four dependent tables before the
      // questions themselves are deleted.
      String sqlIn = SqlInBuilder.makeSQLInFromList("frageid", set, true);
      statementText = "DELETE FROM schlagwortfrage WHERE" + sqlIn;
      deleteAnythingWithIds(con, statementText, null);

      statementText = "DELETE FROM weiterleiten WHERE" + sqlIn;
      deleteAnythingWithIds(con, statementText, null);

      statementText = "DELETE FROM fragevorgang WHERE" + sqlIn;
      deleteAnythingWithIds(con, statementText, null);

      statementText = "DELETE FROM mitarbeiterlog WHERE" + sqlIn;
      deleteAnythingWithIds(con, statementText, null);

      statementText = "DELETE FROM frage WHERE" + SqlInBuilder.makeSQLInFromList("id", set, true) + "AND gesperrtam=0";

      val = deleteAnythingWithIds(con, statementText, null);

      if (!val)
      {
        return delData;
      }

      set.clear();
    }

    val = false;
    set = delData.getQuestionMetainformationIds();
    if (!set.isEmpty())
    {

      statementText = "DELETE FROM metainformation WHERE" + SqlInBuilder.makeSQLInFromList("id", set, true);

      val = deleteAnythingWithIds(con, statementText, null);

      if (!val)
      {
        return delData;
      }

      set.clear();
    }

    val = false;
    set = delData.getQuestionAttachmentIds();
    if (!set.isEmpty())
    {

      statementText = "DELETE FROM dbfilesys WHERE projectid = -10 AND" + SqlInBuilder.makeSQLInFromList("subprojectid", set, true);
      deleteAnythingWithIds(con, statementText, null);

      statementText = "DELETE FROM attachment WHERE" + SqlInBuilder.makeSQLInFromList("emailid", set, true) + "AND gesperrtam=0";

      val = deleteAnythingWithIds(con, statementText, null);

      if (!val)
      {
        return delData;
      }

      set.clear();
    }

    val = false;
    set = delData.getQuestionEmailIds();
    if (!set.isEmpty())
    {
      statementText = "DELETE FROM email WHERE" + SqlInBuilder.makeSQLInFromList("id", set, true);
      val = deleteAnythingWithIds(con, statementText, null);

      if (!val)
      {
        return delData;
      }

      set.clear();
    }

    // es dürfen keine Vorgangs-Ids gelöscht werden, für die es noch Fragen gibt
    val = false;
    set = delData.getCaseIds();
    // Query and delete work on delData's own case id set, so ids removed below also disappear from
    // the returned delData. Example: with set {5, 6} and questions still present for case 6, only
    // case 5 is deleted, and on success the set ends empty.
    statementText = "SELECT vorgangid FROM frage WHERE" + SqlInBuilder.makeSQLInFromList("vorgangid", set, true);
    List<Integer> zweiteVorgangIDs = selectIDsAnythingWithIds(con, statementText, null);

    set.removeAll(zweiteVorgangIDs);

    if (!set.isEmpty())
    {
      statementText = "DELETE FROM vorgang WHERE" + SqlInBuilder.makeSQLInFromList("id", set, true) + "AND gesperrtam=0";
      val = deleteAnythingWithIds(con, statementText, null);

      // A failed delete keeps the remaining ids in the set; delData is returned either way.
      if (val)
      {
        set.clear();
      }
    }
    return delData;
  }
  
  /**
   * Treats caseIds as an inclusive range [first, last] and returns the ids inside it that have an
   * archive entry greater than zero. A null list gives an empty result. A database error is logged
   * and rethrown; any other exception is only logged, and whatever was collected so far is returned.
   */
  @Override
  public List<Integer> getCaseIdsInArchive(final Connection con, List<Integer> caseIds) throws SQLException
  {
	  List<Integer> result = new ArrayList<Integer>();
	  PreparedStatement ps = null;
	  ResultSet rs = null;

	  try
	  {
		  if (caseIds != null)
		  {
			  // The first two entries are read as bounds. A list with fewer than two entries
			  // throws an IndexOutOfBoundsException, which the generic catch logs, giving an empty
			  // result.
			  int min = caseIds.get(0);
			  int max = caseIds.get(1);

			  ps = con.prepareStatement("SELECT DISTINCT vorgang.id from vorgang WHERE (id BETWEEN ? AND ?) AND vorgang.archiv > 0");
			  ps.setInt(1, min);
			  ps.setInt(2, max);

			  rs = ps.executeQuery();

			  while (rs.next())
			  {
				  result.add(rs.getInt("id"));
			  }

			  // When exactly one archived id is found, that id plus one is appended, so a single
			  // hit 40 returns [40, 41].
			  if (result.size() == 1 && !result.isEmpty())
			  {
				  result.add(result.get(0) + 1);
			  }
		  }
	  } catch (SQLException ex)
	  {
		  Log.exception(ex, true);
		  throw ex;
	  } catch (Exception ex)
	  {
		  Log.exception(ex, true);
	  } finally
	  {
		  DbUtils.closeQuietly(rs);
		  DbUtils.closeQuietly(ps);
	  }

	  return result;
  }
}
