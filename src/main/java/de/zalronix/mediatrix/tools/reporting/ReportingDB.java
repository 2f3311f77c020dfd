/*
 * Copies a reporting snapshot from the application's source database into a separate report
 * database named on the command line. main builds a ReportingDB. Its constructor parses the flags
 * into static connection settings and a report time window, then runs startProcedure.
 * startProcedure first clears target rows for the window and then fills each table in a fixed
 * order, with the escalation correction last. Most copy methods select source rows whose question
 * falls in the window and insert or update target rows through prepared statements. They commit
 * every ten rows on a target connection whose autocommit is off. TagMatchInserter batches tag
 * match rows read from stored document containers and can create keyword rows along the way.
 */
package de.zalronix.mediatrix.tools.reporting;

import de.zalronix.base.Global;
import de.zalronix.base.dbpooling.DBConnection;
import de.zalronix.contex.impl.document.CDocumentContainer;
import de.zalronix.contex.interfaces.document.CDocument;
import de.zalronix.contex.interfaces.extag.TagMatch;
import de.zalronix.mediatrix.api.factories.MetaInformationFactory;
import de.zalronix.mediatrix.data.metainformation.MetaInformationInt;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Report tool to generate a report database
 */
public class ReportingDB {

  /**
   * Debug output (the argument echo with the password masked, plus the tag match traces) is on
   * only when the system property equals the exact text true, e.g.
   * -Dde.zalronix.reportingdb.debug=true. Any other value, or no property, leaves it off.
   */
  private static final boolean DEBUG = System.getProperty("de.zalronix.reportingdb.debug", "false").equals("true");
  private static final int LIMIT = 10;
  /**
   * checkParam matches these flag texts with case-sensitive equals, while -config is matched
   * separately and ignores case. Only -h, -d, -u and -p are required; every other flag is
   * optional.
   */
  private static final String PARAM_H = "-h";
  private static final String PARAM_PORT = "-P";
  private static final String PARAM_D = "-d";
  private static final String PARAM_U = "-u";
  private static final String PARAM_P = "-p";
  private static final String PARAM_TS = "-ts";
  private static final String PARAM_TE = "-te";
  private static final String PARAM_TD = "-td";
  private static final String PARAM_DRV = "-db";
  private static final String PARAM_TAG = "-tag";
  private static final String PARAM_OF = "-offset";
  private static final String PARAM_LS1 = "-ls1";
  private static final String PARAM_CLEAN = "--clean";
  /**
   * Enumeration with all supported database drivers.
   */
  enum DRIVER {

    /**
     * checkParam maps the -db value by exact text: oracle and mssql select those constants, and
     * any other text leaves the mysql default that the constructor sets.
     */
    oracle, mysql, mssql
  }
  /**
   * The connection settings are static, so every instance shares them. checkParam writes them once
   * and the connection methods read them.
   */
  private static String HOST = "";
  /**
   * Protected so that subclasses can read or set it. The constructor puts 3306 here before
   * parsing, and -P replaces it whichever driver is chosen.
   */
  protected static String port = "";
  private static String DATABASE = "";
  private static String USER = "";
  private static String PASSWORD = "";
  /**
   * Set by -tag. It makes formtype tag matches create keyword rows and keyword-question counts,
   * and it changes which keywords copyToSchlagwortfrage selects and which count new pairs start
   * with.
   */
  private static boolean ISTAGSET = false;
  private static boolean ISLS1SET = false;
  protected static DRIVER driver;
  /**
   * All three values are epoch milliseconds. The start stays 0 unless -ts or -td is given, and an
   * end of 0 is replaced by the current time. The offset widens only the email-date branch of the
   * window: a question with no processing end counts when its email date lies in [start - offset,
   * end]. Example: -offset 7 gives 604,800,000 ms, so such questions from a week before the start
   * are included.
   */
  private static long REPORT_OFFSET = 0;
  private static long REPORT_START_DATE = 0;
  private static long REPORT_END_DATE = 0;
  /**
   * Id of the FormType keyword category, read once per run by getFormtypeKategorie. It is 0 when
   * no undeleted category with that name exists.
   */
  private int formtypeKategorie;
  /**
   * Set by --clean. Each copy query that checks it appends a condition keeping only emails dated
   * after a fixed cutoff; the deletion phase and the tag match copy ignore it.
   */
  private boolean clean = false;
  /**
   * Holds the latest target lookup result while correctEscalations compares levels.
   */
  private ResultSet dstRs;

  /**
   * Creates a ReportingDB object. This constructor determines the connection parameters
   * from the program call.
   */
  public ReportingDB(String[] args) {
    // The defaults are set before checkParam runs, because checkParam assigns driver and port only
    // when -db or -P appears. A command-line value therefore overrides them.
    driver = DRIVER.mysql;
    port = "3306";
    // checkParam also applies -config and parses the dates. When a required flag is missing, the
    // help text ends the process from inside checkParam.
    if (checkParam(args)) {
      startProcedure();
    } else {
      System.exit(0);
    }
  }

  /**
   * Leaves every setting at its default and starts nothing. A subclass can then set the fields,
   * call checkParam or call the copy methods with its own connections.
   */
  protected ReportingDB() {
  }

  /**
   * Loads the report in a fixed order. Target rows of the window are removed first, so the later
   * plain inserts do not collide with rows from earlier runs. Staff, profiles, projects and
   * keywords are loaded before the question-based facts. correctEscalations runs last because it
   * rewrites log and keyword rows that were already copied. Most steps catch their own
   * SQLException and print it, so the next step still runs. correctEscalations, copyTagmatches and
   * getFormtypeKategorie throw instead, and an exception from any of them skips every remaining
   * step.
   */
  private void startProcedure() {
    loadDBDriver();
    Connection sourceConnection = null;
    Connection targetConnection = null;
    try {
      sourceConnection = getSourceConnection();
      targetConnection = getTargetConnection();
      // Read before any copy, because copyToSchlagwortfrage uses this id to exclude FormType
      // keywords when -tag is set.
      formtypeKategorie = getFormtypeKategorie(sourceConnection);
      System.out.println("Start um " + new Date().toString() + "!");
      System.out.println();
      System.out.print("Leere \"Tabellen\" ...");
      // Must come first. It deletes the frage, answer, tagmatch and attachment rows of window
      // questions and empties the keyword and staff-profile tables, so the plain inserts that
      // follow do not hit existing keys.
      deleteContentFromTargetTables(sourceConnection, targetConnection);
      System.out.println("(ok)");
      System.out.print("Lade \"mitarbeiter\" ...");
      copyContentFromMitarbeiter(sourceConnection, targetConnection);
      System.out.println("(ok)");
      System.out.print("Lade \"profile\" ...");
      copyContentFromProfil(sourceConnection, targetConnection);
      System.out.println("ok");
      System.out.print("Lade \"mitarbeiter_profil\" ...");
      copyContentFromMitarbeiterProfil(sourceConnection, targetConnection);
      System.out.println("(ok)");
      System.out.print("Lade \"projekt\" ...");
      copyContentFromProjekt(sourceConnection, targetConnection);
      System.out.println("(ok)");
      System.out.print("Lade \"teilprojekt\" ...");
      copyContentFromTeilprojekt(sourceConnection, targetConnection);
      System.out.println("(ok)");
      System.out.print("Lade \"schlagwort\" ...");
      copyContentFromSchlagwort(sourceConnection, targetConnection);
      System.out.println("(ok)");
      System.out.print("Lade \"frage\" ...");
      copyContentFromFrage(sourceConnection, targetConnection);
      System.out.println("(ok)");
      System.out.print("Lade \"vorgang\" ...");
      copyContentFromVorgang(sourceConnection, targetConnection);
      System.out.println("(ok)");
      System.out.print("Lade \"mitarbeiterlog\" ...");
      copyContentFromMitarbeiterlog(sourceConnection, targetConnection);
      System.out.println("(ok)");
      System.out.print("Lade \"schlagwortfrage\" ...");
      copyToSchlagwortfrage(sourceConnection, targetConnection);
      System.out.println("(ok)");
      System.out.print("Lade \"tagmatches\" ...");
      copyTagmatches(sourceConnection, targetConnection);
      System.out.println("(ok)");
      System.out.print("Lade \"attachments\" ...");
      copyContentFromAttachments(sourceConnection, targetConnection);
      System.out.println("(ok)");
      System.out.print("Lade \"answers\" ...");
      copyContentFromAnswers(sourceConnection, targetConnection);
      System.out.println("(ok)");
      System.out.print("Lade \"answer attachments\" ...");
      copyContentFromAnswerAttachments(sourceConnection, targetConnection);
      System.out.println("(ok)");
      System.out.print("Korrigiere eskalierte Fragen ... ");
      correctEscalations(sourceConnection, targetConnection);
      System.out.println("(ok)");
      
      sourceConnection.close();
      targetConnection.close();
      System.out.println("Ende!");

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reconciles escalation levels for questions that have a log entry with action 24 timed inside
   * [start, end]; this filter uses no offset. Questions whose target eskstufe differs from the
   * source are collected. Three phases then run over them: copy the source level, replace all
   * their target log rows with the source rows, and replace all their keyword-question rows.
   * Questions missing in the target are never collected. A question with several matching log
   * entries is collected more than once, and each repeat redoes the same delete and insert with
   * the same result.
   */
  private void correctEscalations(Connection sourceConnection, Connection targetConnection) throws SQLException {
    String sourceQuery = "SELECT frageid, eskstufe FROM mitarbeiterlog INNER JOIN frage ON frageid=frage.id "
            + "WHERE aktion = 24 AND zeit BETWEEN ? AND ?";
    String destQuery = "SELECT eskstufe FROM frage where id = ?";
    List<Integer> idsToCorrect = new ArrayList<Integer>();
    PreparedStatement destStatement = targetConnection.prepareStatement("SELECT eskstufe FROM frage where id = ?");
    PreparedStatement srcStatement = sourceConnection.prepareStatement(
            "SELECT frageid, eskstufe FROM mitarbeiterlog INNER JOIN frage ON frageid=frage.id "
            + "WHERE aktion = 24 AND zeit BETWEEN ? AND ?");
    srcStatement.setLong(1, REPORT_START_DATE);
    srcStatement.setLong(2, REPORT_END_DATE);
    ResultSet resultSet = srcStatement.executeQuery();
    while (resultSet.next()) {
      int questionId = resultSet.getInt("frageid");
      int srcEscLevel = resultSet.getInt("eskstufe");
      destStatement.setInt(1, questionId);
      // Each source row triggers one lookup on the target. Example: source level 2 against target
      // level 1 adds the id; source 2 against target 2 does not.
      dstRs = destStatement.executeQuery();
      if (dstRs.next()) {
        int dstEscLevel = dstRs.getInt("eskstufe");
        dstRs.close();
        if (dstEscLevel != srcEscLevel) {
          idsToCorrect.add(questionId);
        }
      }
    }
    destStatement.close();
    srcStatement.close();
    //Eskalationsstufe der Fragen korrigieren
    String srcQueryPhase1 = "SELECT eskstufe FROM frage where id = ?";
    String dstQueryPhase1 = "UPDATE frage SET eskstufe = ? where id =?";
    PreparedStatement srcStatementPhase1 = sourceConnection.prepareStatement("SELECT eskstufe FROM frage where id = ?");
    PreparedStatement dstStatementPhase1 = targetConnection.prepareStatement("UPDATE frage SET eskstufe = ? where id =?");
    // The source level is read again here instead of being reused from the first query, so the
    // value written is the current one for that id.
    for (Integer questionId : idsToCorrect) {
      srcStatementPhase1.setInt(1, questionId);
      ResultSet rs = srcStatementPhase1.executeQuery();
      if (rs.next()) {
        int escLevel = rs.getInt("eskstufe");
        dstStatementPhase1.setInt(1, escLevel);
        dstStatementPhase1.setInt(2, questionId);
        dstStatementPhase1.executeUpdate();
      }
      rs.close();
    }
    dstStatementPhase1.close();
    srcStatementPhase1.close();

    //Mitarbeiterlog updaten
    String srcQueryPhase2 = "SELECT * FROM mitarbeiterlog inner join mitarbeiteraktion on id = aktion WHERE frageid = ?";
    String dstQueryPhase2a = "DELETE FROM mitarbeiterlog WHERE frageid = ?";
    String dstQueryPhase2b = "INSERT INTO mitarbeiterlog (id, frageid, aktiontyp, rdb_timestamp, mitarbeiterid, antwortid, aktionid, aktionname,zeit)"
            + " values (?,?,?,?,?,?,?,?,?)";
    PreparedStatement srcStatementPhase2 = sourceConnection.prepareStatement("SELECT * FROM mitarbeiterlog inner join mitarbeiteraktion on id = aktion WHERE frageid = ?");
    PreparedStatement dstStatementPhase2a = targetConnection.prepareStatement("DELETE FROM mitarbeiterlog WHERE frageid = ?");
    PreparedStatement dstStatementPhase2b = targetConnection.prepareStatement("INSERT INTO mitarbeiterlog (id, frageid, aktiontyp, rdb_timestamp, mitarbeiterid, antwortid, aktionid, aktionname,zeit)"
            + " values (?,?,?,?,?,?,?,?,?)");
    // For each question the delete comes before the insert, so the target ends with exactly the
    // source log rows for it, whatever the earlier log copy wrote. These source rows are not
    // filtered by status or window.
    for (Integer questionId : idsToCorrect) {
      dstStatementPhase2a.setInt(1, questionId);
      dstStatementPhase2a.executeUpdate();
      srcStatementPhase2.setInt(1, questionId);
      ResultSet sourceRs = srcStatementPhase2.executeQuery();
      while (sourceRs.next()) {
        dstStatementPhase2b.setInt(1, sourceRs.getInt("id"));
        dstStatementPhase2b.setInt(2, sourceRs.getInt("frageid"));
        dstStatementPhase2b.setString(3, sourceRs.getString("parameter"));
        // rdb_timestamp records when this run wrote the row, while zeit converts the source
        // millisecond value into a Timestamp.
        dstStatementPhase2b.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
        dstStatementPhase2b.setInt(5, sourceRs.getInt("mitarbeiterid"));
        dstStatementPhase2b.setInt(6, sourceRs.getInt("antwortid"));
        dstStatementPhase2b.setInt(7, sourceRs.getInt("aktion"));
        dstStatementPhase2b.setString(8, sourceRs.getString("name"));
        dstStatementPhase2b.setTimestamp(9, new Timestamp(sourceRs.getLong("zeit")));
        dstStatementPhase2b.executeUpdate();
      }
      sourceRs.close();
    }
    dstStatementPhase2a.close();
    dstStatementPhase2b.close();
    srcStatementPhase2.close();

    //Schlagwortfrage updaten
    String srcQueryPhase3 = "SELECT * FROM schlagwortfrage WHERE frageid = ?";
    String dstQueryPhase3a = "DELETE FROM schlagwortfrage WHERE frageid = ?";
    String dstQueryPhase3b = "INSERT INTO schlagwortfrage (schlagwortid, frageid, count) values (?,?,?)";
    PreparedStatement srcStatementPhase3 = sourceConnection.prepareStatement("SELECT * FROM schlagwortfrage WHERE frageid = ?");
    PreparedStatement dstStatementPhase3a = targetConnection.prepareStatement("DELETE FROM schlagwortfrage WHERE frageid = ?");
    PreparedStatement dstStatementPhase3b = targetConnection.prepareStatement("INSERT INTO schlagwortfrage (schlagwortid, frageid, count) values (?,?,?)");
    // The same delete-then-insert pattern, applied to the keyword-question rows; the target count
    // takes the source zcount column.
    for (Integer questionId : idsToCorrect) {
      dstStatementPhase3a.setInt(1, questionId);
      dstStatementPhase3a.executeUpdate();
      srcStatementPhase3.setInt(1, questionId);
      ResultSet sourceRs = srcStatementPhase3.executeQuery();
      while (sourceRs.next()) {
        dstStatementPhase3b.setInt(1, sourceRs.getInt("schlagwortid"));
        dstStatementPhase3b.setInt(2, sourceRs.getInt("frageid"));
        dstStatementPhase3b.setInt(3, sourceRs.getInt("zcount"));
        dstStatementPhase3b.executeUpdate();
      }
      sourceRs.close();
    }
    dstStatementPhase3a.close();
    dstStatementPhase3b.close();
    srcStatementPhase3.close();
    // This is the method's only commit. None of the three phases is visible in the target until
    // all of them have run.
    targetConnection.commit();

  }

  /**
   * Copies the file name and order number of each attachment on the email of every answered
   * question in the window into answerattachment. The join links attachments to the question's
   * email id, not to the answer's own email, so a question with two answers and three attachments
   * yields six rows. Deleted attachments and deleted questions are left out.
   */
  protected void copyContentFromAnswerAttachments(Connection sourceCon, Connection targetCon) {
    try {
      String sourceQuery = "SELECT antwort.id as answerid, frage.id as questionid, attachment.filename, attachment.ordernumber" +
              " FROM antwort, frage, attachment, email WHERE globalerstatus IN (?,?) " +
              " and antwort.frageid = frage.id AND frage.emailid = attachment.emailid AND frage.emailid = email.id " +
              " AND orgin=0 " +
              " AND attachment.geloeschtam = 0 AND frage.geloeschtam = 0" +
              " AND (frage.bearbeitungsende BETWEEN ? AND ? " +
              " OR ((frage.bearbeitungsende = 0 OR frage.bearbeitungsende IS NULL) AND " +
              " email.emaildate BETWEEN ? AND ?))";
      // The --clean condition is appended after all the placeholders, so the parameter indexes
      // below stay the same.
      if (clean) {
        sourceQuery += " AND emaildate > unix_timestamp('2009-07-24 00:00:00') * 1000";
      }
      int paramIndex = 1;
      PreparedStatement sourcePs = sourceCon.prepareStatement(sourceQuery);
      // Binding follows the placeholder order: the two global status values, then the
      // processing-end range, then the email-date range whose start is moved back by
      // REPORT_OFFSET.
      sourcePs.setString(paramIndex++, "in Bearbeitung");
      sourcePs.setString(paramIndex++, "Servicecenter");
      sourcePs.setLong(paramIndex++, REPORT_START_DATE);
      sourcePs.setLong(paramIndex++, REPORT_END_DATE);
      sourcePs.setLong(paramIndex++, (REPORT_START_DATE - REPORT_OFFSET));
      sourcePs.setLong(paramIndex++, REPORT_END_DATE);
      PreparedStatement targetPs = targetCon.prepareStatement("INSERT INTO answerattachment (answerid,questionid,filename,ordernumber) VALUES(?,?,?,?)");

      ResultSet sourceRs = sourcePs.executeQuery();
      int count = 0;
      while (sourceRs.next()) {
        byte column=0;
        // answerid
        column=0;
        targetPs.setInt(++column, sourceRs.getInt("answerid"));
        // questionid
        targetPs.setInt(++column, sourceRs.getInt("questionid"));
        // filename
        targetPs.setString(++column, sourceRs.getString("filename"));
        // ordernumber
        targetPs.setInt(++column, sourceRs.getInt("ordernumber"));
        targetPs.execute();
        ++count;
        // Commits every ten inserted rows, so a failure part way through keeps the earlier rows.
        // The commit after the loop covers the remainder. Example: 23 rows commit at 10, at 20 and
        // then at 23.
        if ((count % 10) == 0) {
           targetCon.commit();
        }
      }
      targetCon.commit();

      sourceRs.close();
      sourcePs.close();
      targetPs.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * For every answer of an in-window question, inserts one answer row and rewrites the question's
   * email row (frageemailid). The email row is deleted first because copyContentFromFrage already
   * inserted the same email id. A question with several answers has its email deleted and
   * reinserted once per answer, so exactly one row remains. The filters match
   * copyContentFromFrage: the two global states, a subproject above zero, undeleted questions and
   * orgin 0.
   */
  protected void copyContentFromAnswers(Connection sourceCon, Connection targetCon) {
    PreparedStatement sourceStmt = null;
    PreparedStatement targetStmt = null;
    PreparedStatement targetStmt2 = null;
    ResultSet sourceRs = null;
    try {

      String sourceQuery = "SELECT antwort.*,email.id as frageemailid, email.eingang, email.subject, email.emaildate as emailemaildate, email.sender, email.organization, "
              + " email.receiver, email.cc, email.bcc, email.kontoname, email.mid, email.typ as emailtyp, email.hasAttach, email.groesse,"
              + " email.extra1, email.extra2, email.extra3, email.extra4, email.extra5, email.extra5, email.extra6, email.extra7,"
              + " email.extra8, email.extra9, email.extra10, email.extra11, email.extra12 FROM antwort, frage, teilprojekt, projekt, email "
              + " WHERE globalerstatus IN ('in Bearbeitung','Servicecenter') "
              + " AND antwort.frageid = frage.id and frage.teilprojektid = teilprojekt.id "
              + " AND teilprojekt.projektid = projekt.id "
              + " AND frage.teilprojektid > 0 AND frage.geloeschtam = 0 "
              + " AND frage.emailid = email.id AND orgin=0 AND "
              + " (frage.bearbeitungsende BETWEEN ? AND ? "
              + " OR ((frage.bearbeitungsende = 0 OR frage.bearbeitungsende IS NULL) AND emaildate BETWEEN ? AND ?)) ";
      if (clean) {
        sourceQuery += " AND emaildate > unix_timestamp('2009-07-24 00:00:00') * 1000";
      }
      // A forward-only, read-only result with fetch size Integer.MIN_VALUE is how the MySQL driver
      // streams rows one at a time instead of holding the whole result in memory. While such a
      // stream is open, that connection cannot run other statements, so the loop below issues its
      // writes only on the target connection.
      sourceStmt = sourceCon.prepareStatement(sourceQuery, ResultSet.TYPE_FORWARD_ONLY,
              ResultSet.CONCUR_READ_ONLY);

      if (driver == DRIVER.mysql) {
        sourceStmt.setFetchSize(Integer.MIN_VALUE);
      }

      sourceStmt.setLong(1, REPORT_START_DATE);
      sourceStmt.setLong(2, REPORT_END_DATE);
      sourceStmt.setLong(3, (REPORT_START_DATE - REPORT_OFFSET));
      sourceStmt.setLong(4, REPORT_END_DATE);
      sourceRs = sourceStmt.executeQuery();

      targetStmt = targetCon.prepareStatement("INSERT INTO answer "
              + " (id, questionid, emailid, anscomment, status, lockedby, lockedat, deletedat, sendtime, answerheadercheck) "
              + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

      targetStmt2 = targetCon.prepareStatement("INSERT INTO email (id, eingang, subject,emaildate, "
              + "sender, organization, receiver, cc, bcc, kontoname, mid, typ, hasAttach, "
              + "groesse, email.extra1, email.extra2, email.extra3, email.extra4, email.extra5, email.extra6, "
              + "email.extra7, email.extra8, email.extra9, email.extra10, email.extra11, email.extra12) "
              + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
      int count = 0;
      while (sourceRs.next()) {
        byte column=0;
        // id
        column=0;targetStmt.setInt(++column, sourceRs.getInt("id"));
        // questionid
        targetStmt.setInt(++column, sourceRs.getInt("frageid"));
        // emailid
        targetStmt.setInt(++column, sourceRs.getInt("emailid"));
        // anscomment
        targetStmt.setString(++column, sourceRs.getString("anmerkung"));
        // status
        targetStmt.setString(++column, sourceRs.getString("status"));
        // lockedby
        targetStmt.setInt(++column, sourceRs.getInt("gesperrtvon"));
        // lockedat
        targetStmt.setLong(++column, sourceRs.getLong("gesperrtam"));
        // deletedat
        targetStmt.setLong(++column, sourceRs.getLong("geloeschtam"));
        // sendtime
        targetStmt.setLong(++column, sourceRs.getLong("sendtime"));
        // answerheadercheck
        targetStmt.setInt(++column, sourceRs.getInt("antwortheadercheck"));
        targetStmt.execute();

        // id
        targetStmt2.setInt(1, sourceRs.getInt("frageemailid"));
        // eingang
        targetStmt2.setLong(2, sourceRs.getLong("eingang"));
        // subject
        targetStmt2.setString(3, sourceRs.getString("subject"));
        // emaildate
        targetStmt2.setLong(4, sourceRs.getLong("emailemaildate"));
        // sender
        targetStmt2.setString(5, sourceRs.getString("sender"));
        // organization
        targetStmt2.setString(6, sourceRs.getString("organization"));
        // receiver
        targetStmt2.setString(7, sourceRs.getString("receiver"));
        // cc
        targetStmt2.setString(8, sourceRs.getString("cc"));
        // bcc
        targetStmt2.setString(9, sourceRs.getString("bcc"));
        // kontoname
        targetStmt2.setString(10, sourceRs.getString("kontoname"));
        // mid
        targetStmt2.setInt(11, sourceRs.getInt("mid"));
        // typ
        targetStmt2.setInt(12, sourceRs.getInt("emailtyp"));
        // hasAttach
        targetStmt2.setInt(13, sourceRs.getInt("hasAttach"));
        // groesse
        targetStmt2.setInt(14, sourceRs.getInt("groesse"));
        // Extra1
        targetStmt2.setString(15, sourceRs.getString("extra1"));
        // Extra2
        targetStmt2.setString(16, sourceRs.getString("extra2"));
        // Extra3
        targetStmt2.setString(17, sourceRs.getString("extra3"));
        // Extra4
        targetStmt2.setString(18, sourceRs.getString("extra4"));
        // Extra5
        targetStmt2.setString(19, sourceRs.getString("extra5"));
        // Extra6
        targetStmt2.setString(20, sourceRs.getString("extra6"));
        // Extra7
        targetStmt2.setString(21, sourceRs.getString("extra7"));
        // Extra8
        targetStmt2.setString(22, sourceRs.getString("extra8"));
        // Extra9
        targetStmt2.setString(23, sourceRs.getString("extra9"));
        // Extra10
        targetStmt2.setString(24, sourceRs.getString("extra10"));
        // Extra11
        targetStmt2.setString(25, sourceRs.getString("extra11"));
        // Extra12
        targetStmt2.setString(26, sourceRs.getString("extra12"));

        // deleteEmail runs before the insert in the same target transaction, so the insert does
        // not collide with the row written by the question copy or by an earlier answer of the
        // same question.
        deleteEmail(targetCon, sourceRs.getInt("frageemailid"));
        targetStmt2.execute();


        ++count;
        if ((count % 10) == 0) {
           targetCon.commit();
        }
      }

      targetCon.commit();
      targetStmt.close();
      targetStmt2.close();
      sourceRs.close();
      sourceStmt.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Copies the undeleted attachments of the emails of in-window questions into attachments, keyed
   * by question id. It uses the same status, origin and window filters as the answer attachment
   * copy.
   */
  private void copyContentFromAttachments(Connection sourceConnection, Connection targetConnection) {
    try {
      String sourceQuery = "SELECT frage.id AS frageid, frage.emailid, attachment.emailid,attachment.filename AS attachmentfilename, attachment.ordernumber AS attachmentordernumber"
              + " FROM frage,attachment,email WHERE globalerstatus IN (?,?) "
              + "  AND frage.emailid = attachment.emailid AND frage.emailid = email.id "
              + " AND orgin=0 "
              + " AND attachment.geloeschtam = 0 AND frage.geloeschtam = 0"
              + " AND (frage.bearbeitungsende BETWEEN ? AND ? "
              + " OR ((frage.bearbeitungsende = 0 OR frage.bearbeitungsende IS NULL) AND "
              + " email.emaildate BETWEEN ? AND ?))";
      if (clean) {
        sourceQuery += " AND emaildate > unix_timestamp('2009-07-24 00:00:00') * 1000";
      }
      int i = 1;
      PreparedStatement sourcePs = sourceConnection.prepareStatement(sourceQuery);
      sourcePs.setString(i++, "in Bearbeitung");
      sourcePs.setString(i++, "Servicecenter");
      sourcePs.setLong(i++, REPORT_START_DATE);
      sourcePs.setLong(i++, REPORT_END_DATE);
      sourcePs.setLong(i++, (REPORT_START_DATE - REPORT_OFFSET));
      sourcePs.setLong(i++, REPORT_END_DATE);
      PreparedStatement targetPs = targetConnection.prepareStatement("INSERT INTO attachments (frageid,filename,ordernumber) VALUES(?,?,?)");

      ResultSet sourceRs = sourcePs.executeQuery();
      int counter = 0;
      while (sourceRs.next()) {

        // A target row holds only the question id, file name and order number.
        // deleteContentFromTargetTables cleared these questions' rows earlier, so reruns do not
        // duplicate them.
        targetPs.setInt(1, sourceRs.getInt("frageid"));
        targetPs.setString(2, sourceRs.getString("attachmentfilename"));
        targetPs.setInt(3, sourceRs.getInt("attachmentordernumber"));

        targetPs.execute();
        ++counter;
        if ((counter % 10) == 0) {
           targetConnection.commit();
        }

      }

      targetConnection.commit();

      sourceRs.close();
      sourcePs.close();
      targetPs.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Copy the entries from the mitarbeiter_profil table into the report database.
   * @param sourceConnection  source eFlow database connection
   * @param targetConnection  report database connection
   */
  private void copyContentFromMitarbeiterProfil(Connection sourceConnection, Connection targetConnection) {
    try {
      // Copies every staff-profile link with no window filter. This relies on
      // deleteContentFromTargetTables having emptied the whole target table earlier in the same
      // run.
      PreparedStatement sourcePs = sourceConnection.prepareStatement("SELECT profilid,mitarbeiterid FROM mitarbeiter_profil");
      ResultSet sourceResultSet = sourcePs.executeQuery();
      PreparedStatement targetPs = targetConnection.prepareStatement("INSERT INTO mitarbeiter_profil (profilid,mitarbeiterid,rdb_timestamp) VALUES (?,?,?)");
      int counter = 0;
      while (sourceResultSet.next()) {
        targetPs.setInt(1, sourceResultSet.getInt("profilid"));
        targetPs.setInt(2, sourceResultSet.getInt("mitarbeiterid"));
        // Every row gets the load time here, not a value from the source.
        targetPs.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
        targetPs.execute();
        counter++;
        if ((counter % 10) == 0) {
          targetConnection.commit();
        }
      }
      targetConnection.commit();
      sourcePs.close();
      sourceResultSet.close();
      targetPs.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Copy the mitarbeiter entries with a rechteprofilid not zero into the profil table.
   * Additional handling for altered rows: If a row with the same id exists in the report database,
   * it will be updated. Otherwise a new data row is created in the report database.
   * @param sourceConnection  source eFlow database connection
   * @param targetConnection  report database connection
   */
  private void copyContentFromProfil(Connection sourceConnection, Connection targetConnection) {
    PreparedStatement targetCreateNewPs = null;
    PreparedStatement updatePs = null;
    PreparedStatement targetCheckExistencePs = null;
    PreparedStatement sourcePs = null;
    ResultSet sourceRs = null;
    ResultSet targetCheckExistenceResultSet = null;

    try {
      targetCreateNewPs = targetConnection.prepareStatement("INSERT INTO profil (profilid,profilname,geloeschtkz,rdb_timestamp) VALUES (?,?,?,?)");
      updatePs = targetConnection.prepareStatement("UPDATE profil SET profilname=?, geloeschtkz=?,rdb_timestamp=? where profilid=?");
      // Profile rows come from mitarbeiter entries with a non-zero rechteprofilid, and the source
      // id becomes profilid. geloeschtkz is true when geloeschtam is above zero: 0 gives false and
      // any later timestamp gives true.
      sourcePs = sourceConnection.prepareStatement("SELECT id, name, geloeschtam FROM mitarbeiter where rechteprofilid <> 0");
      sourceRs = sourcePs.executeQuery();
      targetCheckExistencePs = targetConnection.prepareStatement("SELECT profilid FROM profil where profilid=?");
      while (sourceRs.next()) {
        // One existence query per source row decides between update and insert. A single commit
        // after the loop covers all of them.
        targetCheckExistencePs.setInt(1, sourceRs.getInt("id"));
        targetCheckExistenceResultSet = targetCheckExistencePs.executeQuery();
        if (targetCheckExistenceResultSet.next()) {
          updatePs.setString(1, sourceRs.getString("name"));
          updatePs.setBoolean(2, sourceRs.getLong("geloeschtam") > 0);
          updatePs.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
          updatePs.setInt(4, sourceRs.getInt("id"));
          updatePs.executeUpdate();
        } else {
          targetCreateNewPs.setInt(1, sourceRs.getInt("id"));
          targetCreateNewPs.setString(2, sourceRs.getString("name"));
          targetCreateNewPs.setBoolean(3, sourceRs.getLong("geloeschtam") > 0);
          targetCreateNewPs.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
          targetCreateNewPs.execute();
        }
      }
      targetConnection.commit();
      targetCreateNewPs.close();
      updatePs.close();
      if (targetCheckExistencePs != null) {
        targetCheckExistencePs.close();
      }
      if (targetCheckExistenceResultSet != null) {
        targetCheckExistenceResultSet.close();
      }
      sourcePs.close();
      sourceRs.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Copy mitarbeiter and their data from the source database in the target database.
   * <p> Several cases are captured in this method:
   * <ul> <li> the row is not present in the target database: insert new row </li>
   *      <li> the row is present in the target database: update target row </li>
   *      <li> only mitarbeiters with a rechteprofilid of zero are copied </li>
   *</ul>
   *
   * @param sourceConnection connection into the eFlow database
   * @param targetConnection connection into the target reporting database
   */
  private void copyContentFromMitarbeiter(Connection sourceConnection, Connection targetConnection) {

    try {

      PreparedStatement sourcePS = sourceConnection.prepareStatement("SELECT id FROM mitarbeiter WHERE rechteprofilid= 0");
      ResultSet sourceRS = sourcePS.executeQuery();
      // Works on id sets instead of checking row by row. Example: source ids {1,2,3} and target
      // ids {2,3,4} give newMA {1} to insert and sourceMA {2,3} to update. Id 4 stays in the
      // target untouched.
      Set<Integer> sourceMA = new HashSet<Integer>();
      while (sourceRS.next()) {
        sourceMA.add(sourceRS.getInt("id"));
      }
      sourceRS.close();
      sourcePS.close();

      PreparedStatement targetPS = targetConnection.prepareStatement("SELECT id FROM mitarbeiter");
      ResultSet targetRS = targetPS.executeQuery();
      Set<Integer> targetMA = new HashSet<Integer>();
      while (targetRS.next()) {
        targetMA.add(targetRS.getInt("id"));
      }
      targetRS.close();
      targetPS.close();

      // only insert mitarbeiters, which are not present
      Set<Integer> newMA = new HashSet<Integer>();
      newMA.addAll(sourceMA);
      newMA.removeAll(targetMA);
      // only update mitarbeiters, which are already present
      sourceMA.retainAll(targetMA);

      // Each id is fetched again with SELECT * to get all its columns. If an id vanished from the
      // source in between, next() is false and the id is skipped.
      sourcePS = sourceConnection.prepareStatement("SELECT * from mitarbeiter where id = ?");
      targetPS = targetConnection.prepareStatement("INSERT INTO mitarbeiter (id,name,loginname,email,aktiv,rolle,geloeschtam,extern,ueberwacht,user_id,rdb_timestamp, geloescht) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
      for (Integer maId : newMA) {
        sourcePS.setInt(1, maId);
        sourceRS = sourcePS.executeQuery();
        if (sourceRS.next()) {
          targetPS.setInt(1, sourceRS.getInt("id"));
          targetPS.setString(2, sourceRS.getString("name"));
          targetPS.setString(3, sourceRS.getString("loginname"));
          targetPS.setString(4, sourceRS.getString("email"));
          targetPS.setBoolean(5, sourceRS.getBoolean("aktiv"));
          targetPS.setString(6, sourceRS.getString("rolle"));

          targetPS.setLong(7, sourceRS.getLong("geloeschtam"));
          targetPS.setString(8, sourceRS.getString("extern"));
          targetPS.setInt(9, sourceRS.getInt("ueberwacht"));
          targetPS.setString(10, sourceRS.getString("user_id"));


          targetPS.setTimestamp(11,new Timestamp(System.currentTimeMillis()));
          // geloescht is derived from geloeschtam as in the other copies, and the raw geloeschtam
          // is stored as well.
          targetPS.setBoolean(12, sourceRS.getLong("geloeschtam") > 0);
          targetPS.executeUpdate();
          targetConnection.commit();// commit each successful insert
        }
        sourceRS.close();
      }
      targetPS.close();

      targetPS = targetConnection.prepareStatement("UPDATE mitarbeiter SET name=?,loginname=?,email=?,aktiv=?,rolle=?,geloeschtam=?,extern=?,ueberwacht=?,user_id=?,rdb_timestamp=?,geloescht=? WHERE id=?");
      for (Integer maId : sourceMA) {
        sourcePS.setInt(1, maId);
        sourceRS = sourcePS.executeQuery();
        if (sourceRS.next()) {
          targetPS.setString(1, sourceRS.getString("name"));
          targetPS.setString(2, sourceRS.getString("loginname"));
          targetPS.setString(3, sourceRS.getString("email"));
          targetPS.setBoolean(4, sourceRS.getBoolean("aktiv"));
          targetPS.setString(5, sourceRS.getString("rolle"));

          targetPS.setLong(6, sourceRS.getLong("geloeschtam"));
          targetPS.setString(7, sourceRS.getString("extern"));
          targetPS.setInt(8, sourceRS.getInt("ueberwacht"));
          targetPS.setString(9, sourceRS.getString("user_id"));


          targetPS.setTimestamp(10,new Timestamp(System.currentTimeMillis()));
          targetPS.setBoolean(11,sourceRS.getLong("geloeschtam") > 0);

          targetPS.setInt(12, sourceRS.getInt("id"));
          targetPS.executeUpdate();
          targetConnection.commit();
        }
        sourceRS.close();
      }
      targetPS.close();

      sourcePS.close();
    } catch (Throwable ex) {
      try {
        targetConnection.rollback();
      } catch (SQLException e) {
        e.printStackTrace();
      }
      ex.printStackTrace();
    }
  }

  /**
   * Lädt den den Treiber fuer die rm Datenbank zur aktuellen Verbindung.
   */
  private void loadDBDriver() {
    try {
      // Class.forName loads the JDBC driver class, whose static initializer registers it with
      // DriverManager. A missing class is only printed, and the run goes on.
      switch (driver) {
        case oracle:
          Class.forName("oracle.jdbc.driver.OracleDriver");
          break;
        case mssql:
          Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
          break;
        // mysql default
        default:
          Class.forName("com.mysql.jdbc.Driver");
          break;
      }
    } catch (java.lang.ClassNotFoundException e) {
      e.printStackTrace();
    }
  }

  /**
   * Oeffnet eine Connection fuer die Verwendung in diesem Tool
   */
  protected Connection getSourceConnection() {
    // The source connection comes from the application's DBConnection class and does not depend on
    // -h, -d, -u or -p, which configure only the target.
    DBConnection dbConnection = new DBConnection();
    return dbConnection.getConnection();
  }

  protected Connection getTargetConnection() {
    Connection targetConnection = null;
    String url = "";
    switch (driver) {
      case oracle:
        url = "jdbc:oracle:thin:@//" + HOST + ":" + port + "/" + DATABASE;
        break;
      case mssql:
        url = "jdbc:sqlserver://" + HOST + ":" + port + ";databaseName=" + DATABASE;
        break;
      // mysql default
      default:
        // Loads the MySQL driver again, so the mysql case works even when loadDBDriver has not
        // run, e.g. when a subclass calls this method directly.
        try {
          Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e1) {
          e1.printStackTrace();
        }
        url = "jdbc:mysql://" + HOST + ":" + port + "/" + DATABASE;
        break;
    }
    try {
      // Any connect failure, whatever its cause, prints the message about password, host or
      // database and ends the process with status 0.
      targetConnection = DriverManager.getConnection(url, USER, PASSWORD);
      // Autocommit deaktivieren, es wird explizit committet
      targetConnection.setAutoCommit(false);
    } catch (SQLException e) {
      e.printStackTrace();
      System.out.println("\nFalsches Passwort, falscher Host oder falsche Datenbank angegeben!!!\n");
      System.exit(0);
    }
    return targetConnection;
  }

  /**
   * Removes the target's row of an email before it is copied, since the question and the answer copy
   * both copy the question's email, on every run.
   */
  private static void deleteEmail(Connection targetCon, int emailId) throws SQLException {
    // Runs in the caller's transaction and does not commit. The statement is closed in finally
    // even if the delete throws.
    PreparedStatement st = targetCon.prepareStatement("DELETE FROM email WHERE id=?");
    try {
      st.setInt(1, emailId);
      st.executeUpdate();
    } finally {
      st.close();
    }
  }

  /**
   * Clears target data for every source question in the window before the reload. The ids are
   * collected from the source without the status, origin or subproject filters the copies use, and
   * their dependent rows are deleted in blocks of ten. The keyword and staff-profile tables are
   * then emptied completely. Finally, target processes that no longer have any question are
   * removed. The two blocks have separate catch clauses, so a failure in the first still lets the
   * orphan cleanup run.
   */
  private void deleteContentFromTargetTables(Connection sourceCon, Connection targetCon) {
    int counter = 0;
    PreparedStatement sourceStmt = null;
    PreparedStatement targetStmt = null;
    PreparedStatement deleteVorgang = null;
    String delString = "";
    // Abfrageblock fuer das Loeschen der Fragen und deren Abhaengigkeiten
    try {
      // Holt die Ids der Fragen im Berichtszeitraum
      sourceStmt = sourceCon.prepareStatement("SELECT frage.id from frage,email WHERE frage.emailid = email.id AND (bearbeitungsende BETWEEN ? AND ? "
              + "OR ((bearbeitungsende = 0 OR bearbeitungsende IS NULL) AND email.emaildate between ? AND ?))");
      // The id list is read in full and the statement closed before any delete, so no source
      // result is open during the target work.
      sourceStmt.setLong(1, REPORT_START_DATE);
      sourceStmt.setLong(2, REPORT_END_DATE);
      sourceStmt.setLong(3, (REPORT_START_DATE - REPORT_OFFSET));
      sourceStmt.setLong(4, REPORT_END_DATE);
      ResultSet rs = sourceStmt.executeQuery();
      List<Integer> idList = new ArrayList<Integer>();
      while (rs.next()) {
        idList.add(rs.getInt("id"));
      }
      rs.close();
      sourceStmt.close();

      //BULK DELETE (delete the records in blocks of 10 ids)
      Statement deleteSchlagwortfrage = targetCon.createStatement();
      Statement deleteMitarbeiterlog = targetCon.createStatement();
      Statement deleteTagmatch = targetCon.createStatement();
      Statement deleteFrage = targetCon.createStatement();

      Statement deleteSchlagwort = targetCon.createStatement();
      Statement deleteAttachments = targetCon.createStatement();
      Statement deleteMitarbeiterProfile = targetCon.createStatement();

      // Ids are joined into a comma list that is flushed every ten ids. Example: 23 ids give
      // blocks of 10 and 10, and the remaining 3 are deleted after the loop. The ids are ints, so
      // the list contains only digits and commas.
      for (Integer i : idList) {
        if (counter == 0) {
          delString += i;
        } else {
          delString += ("," + i);
        }
        counter++;

        if ((counter % 10) == 0) {
          // Within each block the dependent tables are cleared before frage, and every block is
          // committed on its own.
          deleteSchlagwortfrage.executeUpdate("DELETE FROM schlagwortfrage WHERE frageid IN (" + delString + ")");
          deleteMitarbeiterlog.executeUpdate("DELETE FROM mitarbeiterlog WHERE frageid IN (" + delString + ")");
          deleteTagmatch.executeUpdate("DELETE FROM tagmatch WHERE frageid IN (" + delString + ")");
          deleteFrage.executeUpdate("DELETE FROM frage WHERE id IN (" + delString + ")");
          deleteAttachments.executeUpdate("DELETE FROM attachments WHERE frageid IN (" + delString + ")");
          // The answer and answer attachment deletes reuse the deleteAttachments statement object,
          // since a plain Statement can run any number of SQL texts one after another.
          deleteAttachments.executeUpdate("DELETE FROM answer WHERE questionid IN (" + delString + ")");
          deleteAttachments.executeUpdate("DELETE FROM answerattachment WHERE questionid IN (" + delString + ")");
          targetCon.commit();
          counter = 0;
          delString = "";
        }
      }


      // These two tables are emptied entirely, not per question. Their copies later reload all
      // rows without a window.
      deleteSchlagwort.executeUpdate("DELETE FROM schlagwort");
      deleteMitarbeiterProfile.executeUpdate("DELETE FROM mitarbeiter_profil");
      // counter is reset here and reused as the commit interval of the orphan cleanup below.
      counter = 0;
      // und die restlichen loeschen, falls nicht ein Vielfaches von Limit
      if (!delString .equals( "")) {
        deleteSchlagwortfrage.executeUpdate("DELETE FROM schlagwortfrage WHERE frageid IN (" + delString + ")");
        deleteMitarbeiterlog.executeUpdate("DELETE FROM mitarbeiterlog WHERE frageid IN (" + delString + ")");
        deleteTagmatch.executeUpdate("DELETE FROM tagmatch WHERE frageid IN (" + delString + ")");
        deleteFrage.executeUpdate("DELETE FROM frage WHERE id IN (" + delString + ")");
        deleteAttachments.executeUpdate("DELETE FROM attachments WHERE frageid IN (" + delString + ")");
        deleteAttachments.executeUpdate("DELETE FROM answer WHERE questionid IN (" + delString + ")");
        deleteAttachments.executeUpdate("DELETE FROM answerattachment WHERE questionid IN (" + delString + ")");
        targetCon.commit();
      }


      // Array aufraeumen
      if (idList.size() > 0) {
        idList.clear();
      }

      //Statements schliessen
      deleteAttachments.close();
      deleteSchlagwortfrage.close();
      deleteMitarbeiterlog.close();
      deleteTagmatch.close();
      deleteFrage.close();
      deleteSchlagwort.close();
      deleteMitarbeiterProfile.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    // Abfrageblock fuer das Loeschen von Vorgaengen ohne Fragen
    try {
      // A left outer join with frage.id IS NULL finds processes that have no question left in the
      // target, e.g. after this run removed every window question of a process.
      // copyContentFromVorgang later re-adds the ones still referenced.
      targetStmt = targetCon.prepareStatement("SELECT vorgang.id as vorgangid from vorgang left outer join frage on (frage.vorgangid = vorgang.id) where frage.id IS NULL");
      deleteVorgang = targetCon.prepareStatement("DELETE FROM vorgang  WHERE id=?");

      ResultSet rs = targetStmt.executeQuery();
      List<Integer> idList = new ArrayList<Integer>();
      while (rs.next()) {
        idList.add(rs.getInt("vorgangid"));
      }

      // Each delete removes a single row. The loop commits every ten deletes and once more after
      // the loop.
      for (Integer i : idList) {
        deleteVorgang.setInt(1, i);
        deleteVorgang.executeUpdate();
        counter++;
        if ((counter % 10) == 0) {
          targetCon.commit();
        }
      }

      targetCon.commit();
      rs.close();
      targetStmt.close();
      deleteVorgang.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Collects tagmatch inserts in a JDBC batch on one prepared statement, and flushes and commits
   * that batch every MAX_BATCH_COUNT rows. Callers must call commit() once more at the end for the
   * remainder and then call close(). For formtype matches with -tag set, it also writes keyword
   * rows right away, outside the batch.
   */
  private static class TagMatchInserter {

    /**
     * Example: 2,500 inserts flush at 1,000 and at 2,000, and the last 500 wait for the caller's
     * final commit().
     */
    private static final int MAX_BATCH_COUNT = 1000;
    private final Connection targetCon;
    private final PreparedStatement targetStmt;
    private int targetStmtCount = 0;

    public TagMatchInserter(Connection targetCon, String targetStmTxt) throws SQLException {

      this.targetCon = targetCon;
      targetStmt = targetCon.prepareStatement(targetStmTxt);

    }

    /**
     * Binds question id, identifier, tag value, page and load time in the INSERT's parameter
     * order, then queues the row. When the counter reaches the batch size, commit() runs.
     */
    public void insert(int questionId, TagMatch objTm) throws SQLException {
      targetStmt.setInt(1, questionId);
      String tmKey = objTm.getIdentifier();
      String tagValue = objTm.getTagValue();

      targetStmt.setString(2, tmKey);
      targetStmt.setString(3, tagValue);
      targetStmt.setInt(4, objTm.getPage());
      targetStmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));

      targetStmt.addBatch();
      // executes tagToSchlagwort
      String objTmType = objTm.getType();
      // The type check compares by text and guards against null. Keyword handling runs before the
      // batch is flushed, so its commits do not include the tagmatch rows still queued.
      if (objTmType != null && objTmType.equals("formtype") && ISTAGSET) {
        tagToSchlagwort(objTm, targetCon, questionId);
      }
      if (++targetStmtCount >= MAX_BATCH_COUNT) {
        commit();
      }
    }

    /**
     * Legt ein Schlagwort an, wenn es noch nicht vorhanden ist. Tragt
     * anschliessend in die Faktentabelle Schlagworte ein. Sind es die Tagmatches
     * Typ 'formtype' wird das Schlagwort in die Faktentabelle eingefuegt und
     * gegebenenfalls ein neues Schlagwort angelegt.
     * @param objTm
     *         Tagmatch Objekt mit Schlagwort
     */
    private void tagToSchlagwort(TagMatch objTm, Connection targetCon, int frageid) {
      int count = 0;
      // Starts one below 1,000,000, so while no generated keyword exists the first new id is
      // 1,000,000. Otherwise the next id is the current maximum plus one; a maximum of 1,000,004
      // gives 1,000,005.
      int id = 999999;
      // Referenzobjekte
      PreparedStatement checkStmt = null;
      PreparedStatement updateStmt = null;
      // This local targetStmt hides the batching statement field of the same name, so closing it
      // below leaves the tagmatch batch untouched.
      PreparedStatement targetStmt = null;
      PreparedStatement insertTargetStmt = null;
      Statement maxIdStmt = null;
      ResultSet checkRs = null;
      try {
        // 1.Vorbereitung MAX FORMTYPE.id zum hochzaehlen der Schlagworte
        // 1.1 Abfragen welche id zuletzt gesetzt wurde
        maxIdStmt = targetCon.createStatement();
        // Only ids from 1,000,000 upward are considered, so keyword ids copied from the source
        // below that bound do not affect the numbering.
        ResultSet rsId = maxIdStmt.executeQuery("SELECT MAX(id) FROM schlagwort where id >= 1000000");
        // 1.2 Wenn id vorhanden und groesser/gleich 1 MIO
        if (rsId.next() && rsId.getInt("max(id)") >= 1000000) {
          id = rsId.getInt("max(id)"); // setze id auf die max(id)
        }
        rsId.close();
        maxIdStmt.close();

        // 2.Pruefen ob Schlagwort bereits vorhanden
        String checkSchlagworte = "SELECT id,name FROM schlagwort WHERE name = ?";
        checkStmt = targetCon.prepareStatement(checkSchlagworte);
        checkStmt.setString(1, objTm.getTagValue());
        checkRs = checkStmt.executeQuery();

        // 3.Schlagwort-Abfragestatement
        targetStmt = targetCon.prepareStatement("INSERT INTO schlagwort (id, parentid, name, rdb_timestamp) VALUES (?,?,?,?)");

        // 4.Einfuegen Schlagwortdaten
        if (!checkRs.next()) {
          id++;
          targetStmt.setInt(1, id);
          targetStmt.setInt(2, 20318);
          targetStmt.setString(3, objTm.getTagValue());
          targetStmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
          targetStmt.execute();
        }

        targetCon.commit();
        targetStmt.close();
        checkRs.close();
        checkStmt.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Sind es die Tagmatches eines Formtypes werden die Schlagworte in die Faktentabelle eingetragen
      // Abfragestatement erstellen und Parameter zuweisen

      String checkQuery = "SELECT schlagwort.name, schlagwort.id AS schlagwortid, schlagwortfrage.frageid, schlagwortfrage.schlagwortid, "
              + "schlagwortfrage.count"
              + " FROM schlagwort, schlagwortfrage"
              + " WHERE schlagwort.name=? "
              + " AND schlagwortfrage.frageid=?"
              + " AND schlagwortfrage.schlagwortid = schlagwort.id";
      // Second step. If the pair of keyword name and question already exists, its count goes up by
      // one. Otherwise the keyword id is looked up by name and a pair with count 1 is inserted.
      // Example: the same formtype value seen three times for one question ends with count 3.
      try {
        checkStmt = targetCon.prepareStatement(checkQuery);
        checkStmt.setString(1, objTm.getTagValue());
        checkStmt.setLong(2, frageid);
        checkRs = checkStmt.executeQuery();

        //4.3 Vorbereitung der neuen Parameter (Update,Insert) der Frage
        updateStmt = targetCon.prepareStatement("UPDATE schlagwortfrage SET count=count+1 WHERE schlagwortid=? AND frageid=?");
        insertTargetStmt = targetCon.prepareStatement("INSERT INTO schlagwortfrage (schlagwortid, frageid, count) VALUES (?,?,?)");

        //5.1 restliche Abfrage - Wenn ResultSet nicht leer, so erhoehe Count um 1
        if (checkRs.next()) {
          //5.2 setze neue Parameter zu dem Schlagwort/Frage Objekt
          updateStmt.setInt(1, checkRs.getInt("schlagwortid"));
          updateStmt.setInt(2, frageid);

          //5.3 Update Schlagwort/Frage Daten
          updateStmt.execute();
          count++;
          if ((count % 10) == 0) {
            targetCon.commit();
          }

          //5.4 wenn nichts vorhanden - setze neue Parameter zu dem Schlagwort/Frage Paar mit Count=1
        } else {
          //5.5 hole Schlagwort ID
          PreparedStatement stmt = targetCon.prepareStatement("SELECT id FROM schlagwort WHERE name=?");
          stmt.setString(1, objTm.getTagValue());
          ResultSet rs = stmt.executeQuery();
          if (rs.next()) {
            insertTargetStmt.setInt(1, rs.getInt("id"));
            //5.6 setze neue Parameter zu dem Schlagwort/Frage Objekt
            insertTargetStmt.setInt(2, frageid);
            insertTargetStmt.setInt(3, 1);
            //5.7 Insert Schlagwort/Frage
            insertTargetStmt.execute();

            count++;
            if ((count % 10) == 0) {
              targetCon.commit();
            }

          }
          stmt.close();
        }
        // Commits the keyword-question change at once, so it stays in the target even if the later
        // tagmatch batch fails.
        targetCon.commit();
        //Statements schliessen
        checkStmt.close();
        checkRs.close();
        updateStmt.close();
        insertTargetStmt.close();
        targetStmt.close();
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }

    /**
     * The order matters: executeBatch sends the queued rows, the counter resets, and only then
     * does the commit make the rows durable.
     */
    public void commit() throws SQLException {
      targetStmt.executeBatch();
      targetStmtCount = 0;
      targetCon.commit();
    }

    /**
     * Closes only the batch statement; the connection belongs to the caller.
     */
    public void close() throws SQLException {
      targetStmt.close();
    }
  }

  /**
   * Kopiert die Tagmatches aus den DocumentContainer-Metainformationen der Fragen
   * im gewuenschten Zeitraum in die Zieldatenbank.
   *
   * @throws Exception
   */
  protected void copyTagmatches(Connection sourceCon,
          Connection targetCon) throws Exception {
    PreparedStatement sourceStmt = null;
    ResultSet sourceRs = null;
    String sourceQuery = "SELECT metainformation.content AS metainfcontent,"
            + " frage.id AS frageid"
            + " FROM metainformation,frage, email"
            + " WHERE metainformation.emailid = frage.emailid "
            + " AND frage.emailid = email.id"
            + " AND frage.geloeschtam = 0"
            + " AND (frage.bearbeitungsende BETWEEN ? AND ? "
            + " OR ((frage.bearbeitungsende = 0 OR frage.bearbeitungsende IS NULL) AND emaildate BETWEEN ? AND ?))"
            + " AND metainformation.typ='documentcontainer' AND metainformation.geloeschtam = 0 ";
    // The binary container content is read row by row. For MySQL this uses fetch size
    // Integer.MIN_VALUE, and for other databases a fetch-size hint of 1. The check here uses
    // Global.getDbAppendix and not the -db flag, because this statement runs on the source
    // connection, while -db names the target.
    sourceStmt = sourceCon.prepareStatement(sourceQuery,
            ResultSet.TYPE_FORWARD_ONLY,
            ResultSet.CONCUR_READ_ONLY);

    if (Global.getDbAppendix().toLowerCase().indexOf("mysql") >= 0) {
      sourceStmt.setFetchSize(Integer.MIN_VALUE);
    } else {
      sourceStmt.setFetchSize(1);
    }


    // Both ranges here start at REPORT_START_DATE, so the email-date branch is not widened by
    // REPORT_OFFSET. No status or origin filter applies to this copy.
    sourceStmt.setLong(1, REPORT_START_DATE);
    sourceStmt.setLong(2, REPORT_END_DATE);
    sourceStmt.setLong(3, REPORT_START_DATE);
    sourceStmt.setLong(4, REPORT_END_DATE);
    sourceRs = sourceStmt.executeQuery();
    if (DEBUG) {
      System.out.println("tagmatch statement executed");
    }
    // Abfragestatement erstellen und Parameter zuweisen
    String targetStmTxt = "INSERT INTO tagmatch (frageid, tmkey, tmvalue, tmpage, rdb_timestamp)"
            + " VALUES (?,?,?,?,?)";
    TagMatchInserter tagMatchInserter = new TagMatchInserter(targetCon, targetStmTxt);

    while (sourceRs.next()) {
      // Each row's bytes are loaded into a DocumentContainer meta-information object, and its
      // content is cast to a CDocumentContainer to read its tag matches.
      byte[] attByte = sourceRs.getBytes("metainfcontent");

      MetaInformationInt information = MetaInformationFactory.createMetaInformation("DocumentContainer");
      information.setBinaryContent(attByte);
      CDocumentContainer<CDocument> docContainer = (CDocumentContainer) information.getContent();

      List<TagMatch> tags = docContainer.getTags();
        int questionid = sourceRs.getInt("frageid");

        if (DEBUG) {
          System.out.println("question id: " + questionid);
          for (TagMatch tm : tags) {
            System.out.println("question " + questionid + " tags: " + tm) ;
          }
        }

        for (TagMatch tagMatch : tags) {
          // nongrouping() expands each tag match into a collection of matches. Only matches with a
          // non-null identifier and a value that is not blank after trimming are stored; a value
          // of three spaces is skipped.
          Collection<TagMatch> collection = tagMatch.nongrouping();
          if (DEBUG) {
            for (TagMatch tm : collection) {
              System.out.println("question " + questionid + " tags nongrouping: " + tm) ;
            }
          }
          for (TagMatch objTm : collection) {
            String tmKey = objTm.getIdentifier();
            if (DEBUG) {
              System.out.println("question " + questionid + " tag match: <" + objTm + ">");
              System.out.println("question " + questionid + " tag identifier: <" + tmKey + ">");
              System.out.println("question " + questionid + " tag value: <" + objTm.getTagValue() + ">");
            }
            if (tmKey != null) {
              String tagValue = objTm.getTagValue();
              if (tagValue != null && tagValue.trim().length() > 0) {
                tagMatchInserter.insert(questionid, objTm);
              }
            }
          }
        }
    }

    // Final flush for the rows below the batch size, after which the statement is closed.
    tagMatchInserter.commit();
    tagMatchInserter.close();
    sourceRs.close();
    sourceStmt.close();
  }

  /**
   * Legt alle Projekte der Quelldatenbank in der Zieldatenbank an. Wenn das Projekt bereits
   * in der Zieldatenbank existiert, prueft die Methode, ob sich die Daten veraendert haben,
   * und aktualisiert diese gegebenenfalls.
   * @param sourceCon
   *          Verbindung zur Quelldatenbank
   * @param targetCon
   *          Verbindung zur rm Datenbank
   */
  private void copyContentFromProjekt(Connection sourceCon,
          Connection targetCon) {
    int count = 0;
    PreparedStatement targetStmt = null;
    PreparedStatement checkStmt = null;
    Statement sourceStmt = null;
    PreparedStatement updateStmt = null;
    ResultSet sourceRs = null;
    ResultSet checkRs = null;

    try {
      // All projects are read, deleted ones included, so the target rows carry the deletion flag
      // too.
      String sourceQuery = "SELECT id, name, geloeschtam FROM projekt";

      sourceStmt = sourceCon.createStatement();

      sourceRs = sourceStmt.executeQuery(sourceQuery);

      targetStmt = targetCon.prepareStatement("INSERT INTO projekt (id, name, rdb_timestamp, geloescht) VALUES (?,?,?,?)");
      updateStmt = targetCon.prepareStatement("UPDATE projekt SET name=?, geloescht=? WHERE id=?");

      String checkQuery = "SELECT id, name, geloescht FROM projekt WHERE id =?";
      checkStmt = targetCon.prepareStatement(checkQuery);

      while (sourceRs.next()) {
        checkStmt.setInt(1, sourceRs.getInt("id"));
        checkRs = checkStmt.executeQuery();

        if (!checkRs.next()) {
          targetStmt.setInt(1, sourceRs.getInt("id"));
          targetStmt.setString(2, sourceRs.getString("name"));
          targetStmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
          targetStmt.setBoolean(4, sourceRs.getLong("geloeschtam") > 0);
          targetStmt.execute();
        } else {
          // && binds tighter than ||, so an update happens when the name differs, or when the
          // source is deleted and the target is not yet flagged. Example: same name, source
          // geloeschtam 0 and target geloescht true gives no update.
          if (!sourceRs.getString("name").equals(checkRs.getString("name"))
                  || sourceRs.getLong("geloeschtam") > 0 && !checkRs.getBoolean("geloescht")) {
            updateStmt.setString(1, sourceRs.getString("name"));
            updateStmt.setBoolean(2, sourceRs.getLong("geloeschtam") > 0);
            updateStmt.setInt(3, sourceRs.getInt("id"));
            updateStmt.execute();
          }
        }
        // count includes unchanged rows, so commits here fall every ten source rows rather than
        // every ten writes.
        count++;
        if ((count % 10) == 0) {
          targetCon.commit();
        }
        checkRs.close();
      }
      targetCon.commit();
      targetStmt.close();
      updateStmt.close();
      checkStmt.close();
      sourceRs.close();
      if (sourceStmt != null) {
        sourceStmt.close();
      }

    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Kopiere alle teilprojekte in die Zieldatenbank bzw. aktualisiere
   * veraenderte teilprojekte.
   */
  private void copyContentFromTeilprojekt(Connection sourceCon, Connection targetCon) {
    int count = 0;
    PreparedStatement targetStmt = null;
    PreparedStatement checkStmt = null;
    PreparedStatement sourceStmt = null;
    PreparedStatement updateStmt = null;

    ResultSet sourceRs = null;
    ResultSet checkRs = null;

    String sourceQuery;
    try {
      sourceQuery = "SELECT id, projektid, name, geloeschtam"
              + " FROM teilprojekt ";

      sourceStmt = sourceCon.prepareStatement(sourceQuery);
      sourceRs = sourceStmt.executeQuery();

      targetStmt = targetCon.prepareStatement("INSERT INTO  teilprojekt (id, projektid, name, rdb_timestamp, geloescht) "
              + "VALUES (?,?,?,?,?)");

      updateStmt = targetCon.prepareStatement("UPDATE teilprojekt SET name=?, geloescht=? WHERE id=?");
      // Uses the same insert-or-update rule as for projects. An update rewrites only the name and
      // the deletion flag, so projektid keeps the value it was inserted with.
      while (sourceRs.next()) {
        String checkQuery = "SELECT id, name, geloescht FROM teilprojekt WHERE id =?";
        // The check statement is prepared and closed once per source row.
        checkStmt = targetCon.prepareStatement(checkQuery);
        checkStmt.setInt(1, sourceRs.getInt("id"));
        checkRs = checkStmt.executeQuery();

        if (!checkRs.next()) {
          targetStmt.setInt(1, sourceRs.getInt("id"));
          targetStmt.setInt(2, sourceRs.getInt("projektid"));
          targetStmt.setString(3, sourceRs.getString("name"));
          targetStmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
          targetStmt.setBoolean(5, sourceRs.getLong("geloeschtam") > 0);
          targetStmt.execute();


          // Here count grows only on writes, so commits fall every ten inserts or updates.
          count++;
          if ((count % 10) == 0) {
            targetCon.commit();
          }
        } else {
          if (!sourceRs.getString("name").equals(checkRs.getString("name"))
                  || sourceRs.getLong("geloeschtam") > 0 && !checkRs.getBoolean("geloescht")) {
            updateStmt.setString(1, sourceRs.getString("name"));
            updateStmt.setBoolean(2, sourceRs.getLong("geloeschtam") > 0);
            updateStmt.setInt(3, sourceRs.getInt("id"));
            updateStmt.execute();
            count++;
            if ((count % 10) == 0) {
              targetCon.commit();
            }
          }
        }

        checkRs.close();
        checkStmt.close();
      }
      targetCon.commit();
      targetStmt.close();
      updateStmt.close();
      sourceRs.close();
      sourceStmt.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Legt die Vorgaenge in der Zieldatenbank an, wenn ein Vorgang im angegebenen
   * Zeitraum eine Frage geliefert hat.
   * Existiert der Vorgang bereits in der Zieldatenbank, wird geprueft, ob
   * Vorgaenge veraendert wurden und aktualisiert gegebenenfalls die Zieldatenbank.
   * @param sourceCon
   *          Verbindung zur eFlow Datenbank
   * @param targetCon
   *          Verbindung zur Reportdatenbank
   */
  private void copyContentFromVorgang(
          Connection sourceCon,
          Connection targetCon) {
    int count = 0;
    PreparedStatement targetStmt = null;
    PreparedStatement sourceStmt = null;
    PreparedStatement checkStmt = null;
    PreparedStatement updateStmt = null;
    ResultSet sourceRs = null;
    ResultSet checkRs = null;
    try {
      // Hole die unterschiedlichen Vorgaenge der Fragen im Zeitraum
      String sourceQuery = "SELECT DISTINCT vorgang.id AS vorgangid, vorgang.titel AS vorgangtitel "
              + "FROM frage, vorgang, email "
              + "WHERE "
              + "globalerstatus IN (?,?) "
              + "AND  vorgang.id = frage.vorgangid AND frage.emailid = email.id "
              + "AND orgin=0 "
              + "AND (frage.bearbeitungsende BETWEEN ? AND ? "
              + "OR ((frage.bearbeitungsende = 0 OR frage.bearbeitungsende IS NULL) "
              + "AND emaildate BETWEEN ? AND ?))";
      if (clean) {
        sourceQuery += " AND emaildate > unix_timestamp('2009-07-24 00:00:00') * 1000";
      }
      sourceStmt = sourceCon.prepareStatement(sourceQuery,
              ResultSet.TYPE_FORWARD_ONLY,
              ResultSet.CONCUR_READ_ONLY);

      if (driver == DRIVER.mysql) {
        sourceStmt.setFetchSize(Integer.MIN_VALUE);
      }

      int i = 1;
      sourceStmt.setString(i++, "in Bearbeitung");
      sourceStmt.setString(i++, "Servicecenter");
      sourceStmt.setLong(i++, REPORT_START_DATE);
      sourceStmt.setLong(i++, REPORT_END_DATE);
      sourceStmt.setLong(i++, (REPORT_START_DATE - REPORT_OFFSET));
      sourceStmt.setLong(i++, REPORT_END_DATE);


      sourceRs = sourceStmt.executeQuery();

      String checkQuery = "SELECT id,titel FROM vorgang WHERE id=?";
      checkStmt = targetCon.prepareStatement(checkQuery);
      String updateQuery = "UPDATE vorgang SET titel=? WHERE id=?";
      updateStmt = targetCon.prepareStatement(updateQuery);

      targetStmt = targetCon.prepareStatement("INSERT INTO vorgang ( id, titel, rdb_timestamp) VALUES (?,?,?)");

      // DISTINCT in the query returns each process once even when several window questions
      // reference it. An existing process is updated only when its title text differs.
      while (sourceRs.next()) {
        checkStmt.setInt(1, sourceRs.getInt("vorgangid"));
        checkRs = checkStmt.executeQuery();
        if (!checkRs.next()) {
          targetStmt.setInt(1, sourceRs.getInt("vorgangid"));
          targetStmt.setString(2, sourceRs.getString("vorgangtitel"));
          targetStmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
          targetStmt.execute();
          count++;
          if ((count % 10) == 0) {
            targetCon.commit();
          }
        } else {
          if (!sourceRs.getString("vorgangtitel").equals(checkRs.getString("titel"))) {
            updateStmt.setString(1, sourceRs.getString("vorgangtitel"));
            updateStmt.setInt(2, sourceRs.getInt("vorgangid"));
            updateStmt.execute();
            count++;
            if ((count % 10) == 0) {
              targetCon.commit();
            }
          }
        }
        checkRs.close();
      }
      targetCon.commit();
      checkStmt.close();
      updateStmt.close();
      targetStmt.close();
      sourceRs.close();
      sourceStmt.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Gives the completion time stored in erledigtam. Only a status of exactly erledigt counts
   * (case-sensitive). It then returns the processing end when that is above zero, and the email
   * date otherwise. Example: erledigt with end 0 and email date 5,000 gives 5,000; any other
   * status gives 0 whatever the times.
   */
  private long questionErledigtAm(String status, long bearbeitungsEnde, long emailDate) {
    if (status.equals("erledigt") && bearbeitungsEnde > 0) {
      return bearbeitungsEnde;
    } else if (status.equals("erledigt")) {
      return emailDate;
    }
    return 0;
  }

  /**
   * Kopiere alle Fragen des Zeitraums inklusive der zugehoerigen
   * E-Mail-Daten in die Zieldatenbank. Per eFlow importierte Fragen
   * werden uebersprungen.
   */
  private void copyContentFromFrage(Connection sourceCon,
          Connection targetCon) {
    PreparedStatement targetStmt = null;
    PreparedStatement targetStmt2 = null;
    PreparedStatement sourceStmt = null;
    Connection sourceCon2 = null;
    ResultSet sourceRs = null;

    int count = 0;

    try {

      String sourceQuery = "SELECT "
              + " frage.id AS frageid,frage.eskalationsdatum AS frageeskalationsdatum,frage.geloeschtam AS fragegeloeschtam,frage.weitergeleitetan AS frageweitergeleitetan,frage.wiedervorlagezeit AS fragewiedervorlagezeit,frage.servicecenter AS frageservicecenter,frage.iseskalation AS frageiseskalation,frage.prioritaet AS frageprioritaet,frage.eskstufe AS frageeskstufe,frage.bearbeitungsende AS fragebearbeitungsende,frage.bearbeitungszeit AS fragebearbeitungszeit,frage.liegezeit AS frageliegezeit,frage.wartezeit AS fragewartezeit,frage.externezeit AS frageexternezeit,frage.eingangsteilprojekt AS frageeingangsteilprojekt,frage.kundenservicelevel AS fragekundenservicelevel,frage.externservicelevel AS frageexternservicelevel,frage.eskalationstart AS frageeskalationstart,frage.externweitergeleitet AS frageexternweitergeleitet,frage.sprache AS fragesprache,frage.zugeordnetvon AS fragezugeordnetvon,frage.erledigtvon AS frageerledigtvon,frage.docid AS fragedocid,frage.comments AS fragecomments,frage.abgelehnt AS frageabgelehnt,frage.vorgangid AS fragevorgangid,email.emaildate AS emailemaildate,"
              + " frage.status AS fragestatus,frage.bearbeitungsende AS fragebearbeitungsende,frage.emailid AS frageemailid,"
              + "frage.reserviertfuer AS fragereserviertfuer, frage.reserviert AS fragereserviert, "
              + "frage.status AS fragestatus, frage.globalerstatus AS frageglobalerstatus, "
              + "frage.teilprojektid AS frageteilprojektid, teilprojekt.id, projekt.id as projektid, "
              + "email.id ,email.emaildate, email.eingang, email.typ AS emailtyp,"
              + "email.subject,email.sender,email.organization,email.receiver,email.cc,email.bcc,"
              + "email.kontoname,email.mid, email.hasAttach,"
              + " email.groesse, "
              + " email.extra1, email.extra2, email.extra3, email.extra4, email.extra5, email.extra6, email.extra7,"
              + " email.extra8, email.extra9, email.extra10, email.extra11, email.extra12"
              + " FROM frage,teilprojekt,projekt,email"
              + " WHERE globalerstatus IN ('in Bearbeitung','Servicecenter') "
              + " AND frage.teilprojektid = teilprojekt.id AND teilprojekt.projektid = projekt.id "
              + " AND frage.teilprojektid > 0 AND frage.geloeschtam = 0 "
              + " AND frage.emailid = email.id AND orgin=0 "
              + " AND "
              + "(frage.bearbeitungsende BETWEEN ? AND ? OR "
              + "((frage.bearbeitungsende = 0 OR frage.bearbeitungsende IS NULL) "
              + "AND emaildate BETWEEN ? AND ?)) ";

      if (clean) {
        sourceQuery += " AND emaildate > unix_timestamp('2009-07-24 00:00:00') * 1000";
      }
      // Streamed on MySQL like the other large copies. Because the stream blocks further
      // statements on sourceCon, the per-question log checks run on a second source connection,
      // opened below and closed in finally.
      sourceStmt = sourceCon.prepareStatement(sourceQuery,
              ResultSet.TYPE_FORWARD_ONLY,
              ResultSet.CONCUR_READ_ONLY);

      if (driver == DRIVER.mysql) {
        sourceStmt.setFetchSize(Integer.MIN_VALUE);
      }

      sourceStmt.setLong(1, REPORT_START_DATE);
      sourceStmt.setLong(2, REPORT_END_DATE);
      sourceStmt.setLong(3, (REPORT_START_DATE - REPORT_OFFSET));
      sourceStmt.setLong(4, REPORT_END_DATE);
      sourceRs = sourceStmt.executeQuery();

      targetStmt = targetCon.prepareStatement("INSERT INTO frage ( id, teilprojektid, "
              + "projektid, globalerstatus, status, reserviert, reserviertfuer, "
              + "eskalationsdatum, geloeschtam, weitergeleitetan,wiedervorlagezeit, "
              + "servicecenter, iseskalation, prioritaet, eskstufe, bearbeitungsende, "
              + "bearbeitungszeit, liegezeit, wartezeit, externezeit, "
              + "eingangsteilprojekt, kundenservicelevel, externservicelevel, "
              + "eskalationstart, externweitergeleitet, sprache, zugeordnetvon, "
              + "erledigtvon, docid, comments, abgelehnt, rdb_timestamp, vorgangid, emaildate, stopzeit, typ, erledigtam, emailid, autosplitted) "
              + "VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

      targetStmt2 = targetCon.prepareStatement("INSERT INTO email (id, eingang, subject,emaildate, "
              + "sender, organization, receiver, cc, bcc, kontoname, mid, typ, hasAttach, "
              + "groesse, email.extra1, email.extra2, email.extra3, email.extra4, email.extra5, email.extra6, "
              + "email.extra7, email.extra8, email.extra9, email.extra10, email.extra11, email.extra12) "
              + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

      DBConnection dbConnection = new DBConnection();
      sourceCon2 = dbConnection.getConnection();
      String checkQuery = "SELECT count(*) FROM mitarbeiterlog where frageid= ? and parameter like '%Import durch eFlow erfolgt%' and aktion = 5";
      PreparedStatement checkStatement = sourceCon2.prepareStatement(checkQuery);

      String checkQueryMultiArchiving = "SELECT count(*) FROM mitarbeiterlog where frageid= ? and parameter like 'Mehrfacharchivierung_Erledigt' and aktion = 17";
      PreparedStatement checkStatementMultiArchiving = sourceCon2.prepareStatement(checkQueryMultiArchiving);
      while (sourceRs.next()) {

        int frageId = sourceRs.getInt("frageid");
        checkStatement.setInt(1, frageId);
        ResultSet checkRs = checkStatement.executeQuery();
        // count(*) always returns exactly one row, so next() is called without a check. Any
        // matching import log entry (action 5, parameter containing the import text) excludes the
        // question and its email from the report.
        checkRs.next();
        int counter = checkRs.getInt(1);
        checkRs.close();
        if (counter > 0) {
          // per eFlow importierte Fragen ueberspringen
          continue;
        }

        // A matching archiving entry (action 17) does not skip the question; it sets the
        // autosplitted column to true.
        checkStatementMultiArchiving.setInt(1, frageId);
        ResultSet checkRsMultiArchiving = checkStatementMultiArchiving.executeQuery();
        checkRsMultiArchiving.next();
        int counterMultiArchiving = checkRsMultiArchiving.getInt(1);
        checkRsMultiArchiving.close();

        //id
        targetStmt.setInt(1, frageId);
        //teilprojektid
        targetStmt.setInt(2, sourceRs.getInt("frageteilprojektid"));
        //projektid
        targetStmt.setInt(3, sourceRs.getInt("projektid"));
        //globalerstatus
        targetStmt.setString(4, sourceRs.getString("frageglobalerstatus"));
        //status
        String status = sourceRs.getString("fragestatus");
        targetStmt.setString(5, status);
        //reserviert
        targetStmt.setBoolean(6, sourceRs.getInt("fragereserviert") == 1);
        //reserviertfuer
        targetStmt.setInt(7, sourceRs.getInt("fragereserviertfuer"));
        //eskalationsdatum
        targetStmt.setLong(8, sourceRs.getLong("frageeskalationsdatum"));
        //geloeschtam
        targetStmt.setLong(9, sourceRs.getLong("fragegeloeschtam"));
        //weitergeleitetan
        targetStmt.setString(10, sourceRs.getString("frageweitergeleitetan"));
        //wiedervorlagezeit
        targetStmt.setLong(11, sourceRs.getLong("fragewiedervorlagezeit"));
        //servicecenter
        targetStmt.setBoolean(12, sourceRs.getInt("frageservicecenter") == 1);
        //iseskalation
        targetStmt.setBoolean(13, sourceRs.getInt("frageiseskalation") == 1);
        //prioritaet
        targetStmt.setInt(14, sourceRs.getInt("frageprioritaet"));
        //eskstufe
        targetStmt.setInt(15, sourceRs.getInt("frageeskstufe"));
        //bearbeitungsende
        long bearbeitungsende = sourceRs.getLong("fragebearbeitungsende");
        targetStmt.setLong(16, bearbeitungsende);
        //bearbeitungszeit
        long bearbeitungszeit = sourceRs.getLong("fragebearbeitungszeit");
        if (bearbeitungszeit < 0 && status.equalsIgnoreCase("erledigt")) {
          // For finished questions with a negative bearbeitungszeit we insert a
          // randomly chosen value between 1 minute and 6 minutes.
          bearbeitungszeit = 60000 + (long) (Math.random() * 300000);
        }
        // stopzeit below subtracts this possibly replaced value, so both columns of the row use
        // the same processing time.
        targetStmt.setLong(17, bearbeitungszeit);
        //liegezeit
        long liegezeit = sourceRs.getLong("frageliegezeit");
        targetStmt.setLong(18, liegezeit);
        //wartezeit
        long wartezeit = sourceRs.getLong("fragewartezeit");
        targetStmt.setLong(19, wartezeit);
        //externezeit
        long externezeit = sourceRs.getLong("frageexternezeit");
        targetStmt.setLong(20, externezeit);
        //eingangsteilprojekt
        targetStmt.setInt(21, sourceRs.getInt("frageeingangsteilprojekt"));
        //kundenservicelevel
        targetStmt.setInt(22, sourceRs.getInt("fragekundenservicelevel"));
        //externservicelevel
        targetStmt.setInt(23, sourceRs.getInt("frageexternservicelevel"));
        //eskalationstart
        targetStmt.setLong(24, sourceRs.getLong("frageeskalationstart"));
        //externweitergeleitet
        targetStmt.setInt(25, sourceRs.getInt("frageexternweitergeleitet"));
        //sprache
        targetStmt.setInt(26, sourceRs.getInt("fragesprache"));
        //zugeordnetvon
        targetStmt.setInt(27, sourceRs.getInt("fragezugeordnetvon"));
        //erledigtvon
        targetStmt.setInt(28, sourceRs.getInt("frageerledigtvon"));
        //docid
        targetStmt.setString(29, sourceRs.getString("fragedocid"));
        //comments
        targetStmt.setString(30, sourceRs.getString("fragecomments"));
        //abgelehnt
        targetStmt.setInt(31, sourceRs.getInt("frageabgelehnt"));
        // rdb_timestamp
        targetStmt.setTimestamp(32, new Timestamp(System.currentTimeMillis()));
        // vorgangid
        targetStmt.setInt(33, sourceRs.getInt("fragevorgangid"));
        // emaildate
        long emailDate = sourceRs.getLong("emailemaildate");
        targetStmt.setLong(34, emailDate);
        // stopzeit
        long stopzeit = 0;
        // stopzeit is the span between email date and processing end minus the four recorded
        // phases. It is set only when both timestamps are above zero and is clamped at 0. Example:
        // email 1,000,000, end 9,000,000, processing 2,000,000, lying 1,000,000, waiting 500,000,
        // external 0 gives 4,500,000.
        if (emailDate > 0 && bearbeitungsende > 0) {
          stopzeit = bearbeitungsende - emailDate
                  - bearbeitungszeit - liegezeit - wartezeit - externezeit;
          if (stopzeit < 0) {
            stopzeit = 0;
          }
        }
        targetStmt.setLong(35, stopzeit);
        // typ
        targetStmt.setInt(36, sourceRs.getInt("emailtyp"));
        //erledigt
        targetStmt.setLong(37, questionErledigtAm(sourceRs.getString("fragestatus"),
                sourceRs.getLong("fragebearbeitungsende"), emailDate));
        //emailid
        targetStmt.setInt(38, sourceRs.getInt("frageemailid"));

        //MULTI ARCHIVING
        targetStmt.setBoolean(39, counterMultiArchiving > 0);

        targetStmt.execute();

        //id
        targetStmt2.setInt(1, sourceRs.getInt("frageemailid"));
        // eingang
        targetStmt2.setLong(2, sourceRs.getLong("eingang"));
        // subject
        targetStmt2.setString(3, sourceRs.getString("subject"));
        // emaildate
        targetStmt2.setLong(4, sourceRs.getLong("emailemaildate"));
        // sender
        targetStmt2.setString(5, sourceRs.getString("sender"));
        // organization
        targetStmt2.setString(6, sourceRs.getString("organization"));
        // receiver
        targetStmt2.setString(7, sourceRs.getString("receiver"));
        // cc
        targetStmt2.setString(8, sourceRs.getString("cc"));
        // bcc
        targetStmt2.setString(9, sourceRs.getString("bcc"));
        // kontoname
        targetStmt2.setString(10, sourceRs.getString("kontoname"));
        // mid
        targetStmt2.setInt(11, sourceRs.getInt("mid"));
        // typ
        targetStmt2.setInt(12, sourceRs.getInt("emailtyp"));
        // hasAttach
        targetStmt2.setInt(13, sourceRs.getInt("hasAttach"));
        // groesse
        targetStmt2.setInt(14, sourceRs.getInt("groesse"));
        // Extra1
        targetStmt2.setString(15, sourceRs.getString("extra1"));
        // Extra2
        targetStmt2.setString(16, sourceRs.getString("extra2"));
        // Extra3
        targetStmt2.setString(17, sourceRs.getString("extra3"));
        // Extra4
        targetStmt2.setString(18, sourceRs.getString("extra4"));
        // Extra5
        targetStmt2.setString(19, sourceRs.getString("extra5"));
        // Extra6
        targetStmt2.setString(20, sourceRs.getString("extra6"));
        // Extra7
        targetStmt2.setString(21, sourceRs.getString("extra7"));
        // Extra8
        targetStmt2.setString(22, sourceRs.getString("extra8"));
        // Extra9
        targetStmt2.setString(23, sourceRs.getString("extra9"));
        // Extra10
        targetStmt2.setString(24, sourceRs.getString("extra10"));
        // Extra11
        targetStmt2.setString(25, sourceRs.getString("extra11"));
        // Extra12
        targetStmt2.setString(26, sourceRs.getString("extra12"));

        // deleteContentFromTargetTables never clears email rows, so the question's email from an
        // earlier run is deleted and then inserted again. The answer copy repeats this for the
        // same id.
        deleteEmail(targetCon, sourceRs.getInt("frageemailid"));
        targetStmt2.execute();

        // Skipped questions are not counted, so commits fall every ten copied questions.
        ++count;
        if ((count % 10) == 0) {
           targetCon.commit();
        }

      }
      targetCon.commit();
      targetStmt.close();
      targetStmt2.close();
      sourceStmt.close();
      sourceRs.close();
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      // The second source connection is closed whether the copy succeeded or threw.
      if (sourceCon2 != null) {
        try {
          sourceCon2.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Copies keyword-question counts of in-window questions. With -tag set, keywords whose parentid
   * equals the FormType category id are left out, and new pairs start at count 1 instead of the
   * source zcount. copyTagmatches runs later and adds the formtype keyword counts itself. For a
   * pair already in the target, the source zcount is added to the count; 3 plus zcount 2 gives 5.
   */
  private void copyToSchlagwortfrage(Connection sourceCon, Connection targetCon) {
    int count = 0;
    PreparedStatement targetStmt = null;
    PreparedStatement checkStmt = null;
    PreparedStatement sourceStmt = null;
    PreparedStatement updateStmt = null;

    ResultSet sourceRs = null;
    ResultSet checkRs = null;

    String sourceQuery = "";
    try {
      sourceQuery = "SELECT schlagwort.id AS schlagwortid,"
              + " schlagwortfrage.schlagwortid, schlagwortfrage.zcount AS schlagwortfragezcount,"
              + " schlagwortfrage.frageid, frage.id AS frageid, frage.emailid, email.id"
              + " FROM schlagwort, schlagwortfrage,frage, email"
              + " WHERE globalerstatus IN (?,?) "
              + " AND schlagwort.id = schlagwortfrage.schlagwortid "
              + " AND schlagwortfrage.frageid = frage.id AND frage.geloeschtam = 0 "
              + " AND frage.emailid = email.id "
              + " AND orgin=0 "
              + " AND (frage.bearbeitungsende BETWEEN ? AND ? "
              + " OR ((frage.bearbeitungsende = 0 OR frage.bearbeitungsende IS NULL) "
              + "AND emaildate BETWEEN ? AND ?)) ";
      // Schlagworte der FormType-Kategorie ausschliessen
      if (ISTAGSET) {
        // formtypeKategorie is an int read from the database, so concatenating it into the SQL
        // adds only digits.
        sourceQuery += " AND schlagwort.parentid <> " + formtypeKategorie;
      }

      if (clean) {
        sourceQuery += " AND emaildate > unix_timestamp('2009-07-24 00:00:00') * 1000";
      }
      sourceStmt = sourceCon.prepareStatement(sourceQuery,
              ResultSet.TYPE_FORWARD_ONLY,
              ResultSet.CONCUR_READ_ONLY);

      if (driver == DRIVER.mysql) {
        sourceStmt.setFetchSize(Integer.MIN_VALUE);
      }

      int i = 1;
      sourceStmt.setString(i++, "in Bearbeitung");
      sourceStmt.setString(i++, "Servicecenter");
      sourceStmt.setLong(i++, REPORT_START_DATE);
      sourceStmt.setLong(i++, REPORT_END_DATE);
      sourceStmt.setLong(i++, REPORT_START_DATE - REPORT_OFFSET);
      sourceStmt.setLong(i++, REPORT_END_DATE);
      sourceRs = sourceStmt.executeQuery();

      String checkQuery = "SELECT count FROM schlagwortfrage WHERE schlagwortid=? AND frageid=? ";
      checkStmt = targetCon.prepareStatement(checkQuery);
      targetStmt = targetCon.prepareStatement("INSERT INTO schlagwortfrage (schlagwortid, frageid, count)"
              + " VALUES (?,?,?)");
      String updateQuery = "UPDATE schlagwortfrage SET count=count+? WHERE schlagwortid=? AND frageid=?";
      updateStmt = targetCon.prepareStatement(updateQuery);
      while (sourceRs.next()) {
        checkStmt.setInt(1, sourceRs.getInt("schlagwortid"));
        checkStmt.setInt(2, sourceRs.getInt("frageid"));
        checkRs = checkStmt.executeQuery();
        if (!checkRs.next()) {
          targetStmt.setInt(1, sourceRs.getInt("schlagwortid"));
          targetStmt.setInt(2, sourceRs.getInt("frageid"));
          targetStmt.setInt(3, (ISTAGSET ? 1 : sourceRs.getInt("schlagwortfragezcount")));
          targetStmt.executeUpdate();
          count++;
          if ((count % 10) == 0) {
            targetCon.commit();
          }
        } else {
          int zcount = sourceRs.getInt("schlagwortfragezcount");
          updateStmt.setInt(1, zcount);
          updateStmt.setInt(2, sourceRs.getInt("schlagwortid"));
          updateStmt.setInt(3, sourceRs.getInt("frageid"));
          updateStmt.executeUpdate();
          count++;
          if ((count % 10) == 0) {
            targetCon.commit();
          }
        }
        checkRs.close();
      }
      targetCon.commit();
      updateStmt.close();
      sourceRs.close();
      targetStmt.close();
      checkStmt.close();
      sourceStmt.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Looks up the id of the undeleted keyword category named FormType. It returns 0 when none is
   * found; when several match, the first row returned wins.
   */
  private int getFormtypeKategorie(Connection sourceCon) throws SQLException {
    int result = 0;
    PreparedStatement getFormType = sourceCon.prepareStatement("SELECT id FROM schlagwortkategorie WHERE name = 'FormType' and geloeschtam=0");
    ResultSet rs = getFormType.executeQuery();
    if (rs.next()) {
      result = rs.getInt("id");
    }
    rs.close();
    getFormType.close();
    return result;
  }

  /**
   * Loads all undeleted keywords into the target. New ids are inserted, and existing ids are
   * updated when the name or the deletion data differ. Before a name is stored, its first
   * bracketed section is removed.
   */
  private void copyContentFromSchlagwort(Connection sourceCon, Connection targetCon) {
    int count = 0;
    PreparedStatement targetStmt = null;
    PreparedStatement checkStmt = null;
    PreparedStatement sourceStmt = null;
    PreparedStatement updateStmt = null;

    ResultSet sourceRs = null;
    ResultSet checkRs = null;

    String sourceQuery = "SELECT  id, name, projektid, geloeschtam, parentid"
            + " FROM schlagwort WHERE geloeschtam=0";
    try {
      sourceStmt = sourceCon.prepareStatement(sourceQuery);
      sourceRs = sourceStmt.executeQuery();

      updateStmt = targetCon.prepareStatement("UPDATE schlagwort SET name=?, geloeschtam=?, geloescht=? WHERE id=?");

      targetStmt = targetCon.prepareStatement("INSERT INTO  schlagwort (id, name, projektid, geloeschtam, parentid, rdb_timestamp, geloescht)"
              + " VALUES (?,?,?,?,?,?,?)");

      String checkQuery = "SELECT id, name, geloeschtam, geloescht FROM schlagwort WHERE schlagwort.id =?";
      checkStmt = targetCon.prepareStatement(checkQuery);

      while (sourceRs.next()) {

        checkStmt.setInt(1, sourceRs.getInt("id"));
        checkRs = checkStmt.executeQuery();

        // Bereich in eckigen Klammern aus dem Namen entfernen
        String orgSchlagwortName = sourceRs.getString("name");
        // Brackets are found by first occurrence, and the text from the first [ to the first ] is
        // removed wherever it appears. Example: Rechnung [intern] becomes Rechnung with its
        // trailing space kept. a]b[c] stays unchanged because the first ] comes before the first
        // [, and a name with [ but no ] is kept as it is.
        int start = orgSchlagwortName.indexOf("[");
        int end = orgSchlagwortName.indexOf("]") + 1;
        String schlagwortName = null;
        if (start >= 0 && end > start) {
          schlagwortName = orgSchlagwortName.replace(orgSchlagwortName.substring(start, end), "");
        } else {
          schlagwortName = orgSchlagwortName;
        }
        if (!checkRs.next()) {

          targetStmt.setInt(1, sourceRs.getInt("id"));
          targetStmt.setString(2, schlagwortName);
          targetStmt.setInt(3, sourceRs.getInt("projektid"));
          targetStmt.setLong(4, sourceRs.getLong("geloeschtam"));
          targetStmt.setInt(5, sourceRs.getInt("parentid"));
          targetStmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
          targetStmt.setBoolean(7, sourceRs.getLong("geloeschtam") > 0);
          targetStmt.execute();

          count++;
          if ((count % 10) == 0) {
            targetCon.commit();
          }
        } else {
          // There are three triggers for an update: the raw source name differs from the stored
          // name, the geloeschtam values differ, or the source is deleted while the target flag is
          // false (&& binds before ||).
          if (!sourceRs.getString("name").equals(checkRs.getString("name"))
                  || sourceRs.getLong("geloeschtam") != checkRs.getLong("geloeschtam")
                  || sourceRs.getLong("geloeschtam") > 0 && !checkRs.getBoolean("geloescht")) {
            updateStmt.setString(1, schlagwortName);
            updateStmt.setLong(2, sourceRs.getLong("geloeschtam"));
            updateStmt.setBoolean(3, sourceRs.getLong("geloeschtam") > 0);
            updateStmt.setInt(4, sourceRs.getInt("id"));
            updateStmt.execute();
            count++;
            if ((count % 10) == 0) {
              targetCon.commit();
            }
          }
        }

        checkRs.close();
      }
      targetCon.commit();

      checkStmt.close();
      sourceRs.close();
      sourceRs.close();
      targetStmt.close();
      updateStmt.close();
      sourceStmt.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Copies the log entries of in-window questions, joined with the action table so each row also
   * carries the action's name. The same status, origin and window filters as the other question
   * copies apply.
   */
  private void copyContentFromMitarbeiterlog(
          Connection sourceCon,
          Connection targetCon) {
    int count = 0;
    PreparedStatement targetStmt = null;
    PreparedStatement sourceStmt = null;
    ResultSet sourceRs = null;
    try {
      String sourceQuery = "SELECT frage.id AS frageid, frage.emailid, mitarbeiterlog.mitarbeiterid AS mitarbeiterlogmitarbeiterid,"
              + " mitarbeiterlog.antwortid AS mitarbeiterlogantwortid, mitarbeiterlog.aktion AS mitarbeiterlogaktion,"
              + " mitarbeiterlog.frageid, mitarbeiterlog.parameter AS mitarbeiterlogparameter,"
              + " mitarbeiterlog.zeit AS mitarbeiterlogzeit, mitarbeiteraktion.id AS mitarbeiteraktionid,"
              + " mitarbeiteraktion.name AS mitarbeiteraktionname, email.id, email.id, email.emaildate"
              + " FROM frage, mitarbeiterlog, mitarbeiteraktion, email"
              + " WHERE mitarbeiterlog.aktion = mitarbeiteraktion.id"
              + " AND globalerstatus IN (?,?) "
              + " AND frage.id = mitarbeiterlog.frageid"
              + " AND frage.emailid = email.id AND frage.geloeschtam = 0"
              + " AND orgin=0 "
              + " AND (frage.bearbeitungsende BETWEEN ? AND ? "
              + " OR ((frage.bearbeitungsende = 0 OR frage.bearbeitungsende IS NULL) "
              + "AND emaildate BETWEEN ? AND ?))";
      if (clean) {
        sourceQuery += " AND emaildate > unix_timestamp('2009-07-24 00:00:00') * 1000";
      }

      sourceStmt = sourceCon.prepareStatement(sourceQuery,
              ResultSet.TYPE_FORWARD_ONLY,
              ResultSet.CONCUR_READ_ONLY);

      if (driver == DRIVER.mysql) {
        sourceStmt.setFetchSize(Integer.MIN_VALUE);
      }

      int i = 1;
      sourceStmt.setString(i++, "in Bearbeitung");
      sourceStmt.setString(i++, "Servicecenter");
      sourceStmt.setLong(i++, REPORT_START_DATE);
      sourceStmt.setLong(i++, REPORT_END_DATE);
      sourceStmt.setLong(i++, REPORT_START_DATE - REPORT_OFFSET);
      sourceStmt.setLong(i++, REPORT_END_DATE);

      sourceRs = sourceStmt.executeQuery();


      targetStmt = targetCon.prepareStatement("INSERT INTO mitarbeiterlog (id, frageid, aktiontyp, rdb_timestamp,"
              + " mitarbeiterid, antwortid, aktionname, aktionid, zeit ) VALUES (?,?,?,?,?,?,?,?,?)");

      // Rows are inserted one by one and committed every ten. The target log rows of these
      // questions were deleted earlier in the run, so reruns do not pile up copies.
      while (sourceRs.next()) {
        targetStmt.setInt(1, sourceRs.getInt("mitarbeiteraktionid"));//id
        targetStmt.setInt(2, sourceRs.getInt("frageid"));//frageid
        targetStmt.setString(3, sourceRs.getString("mitarbeiterlogparameter"));//aktionparameter
        targetStmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));//rdb_timestamp
        targetStmt.setInt(5, sourceRs.getInt("mitarbeiterlogmitarbeiterid"));//mitarbeiterlogmitarbeiterid
        targetStmt.setInt(6, sourceRs.getInt("mitarbeiterlogantwortid"));//mitarbeiterlogantwortid
        targetStmt.setString(7, sourceRs.getString("mitarbeiteraktionname"));//mitarbeiteraktionname
        targetStmt.setInt(8, sourceRs.getInt("mitarbeiterlogaktion"));//mitarbeiterlogaktion
        targetStmt.setTimestamp(9, new Timestamp(sourceRs.getLong("mitarbeiterlogzeit")));//mitarbeiterlogzeit
        targetStmt.execute();
        count++;
        if ((count % 10) == 0) {
           targetCon.commit();
        }
      }
      targetCon.commit();


      sourceRs.close();
      targetStmt.close();
      sourceStmt.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Zeigt Hilfemeldung an
   */
  private void startHelpMsg() {
    // Prints the usage text and ends the JVM with status 0, so no statement after a call to this
    // method runs.
    System.out.println("\nErforderliche Argumente zum Programmstart:\n"
            + "\nObligatorisch:\n"
            + "     -h      Hostname (Zielhost)\n"
            + "     -d      Datenbank (Zieldatenbank)\n"
            + "     -u      Benutzername fuer die Datenbank (Zieldatenbank)\n"
            + "     -p      Passwort (Benutzerpasswort von Zieldatenbank)\n"
            + "\t     (fuer kein Passwort bitte \"\" eintragen)\n"
            + "\nOptional:\n"
            + "     -config Pfad zu mediatrix.properties\n"
            + "     -db     {oracle | (default) mysql | mssql} Datenbanktreiber(Zieldatenbank), die geladen werden\n"
            + "     -P      Port\n"
            + "             (ist -P (Port) nicht angegeben, wird der Standardport 3306 fuer MySQL verwendet)\n"
            + "     -ts     Anfangsdatum, ab dem Report erstellt werden soll\n"
            + "             (ist -ts oder -td nicht angegeben, wird von 0 an reportet)\n"
            + "     -td     Tage in die Vergangenheit, ab der Report erstellt werden soll\n"
            + "             (ist -ts oder -td nicht angegeben, wird von 0 an reportet)\n"
            + "     -te     Enddatum, bis zu dem Report erstellt werden soll\n"
            + "             (ist -te nicht angegeben wird vom Anfangsdatum bis zum aktuellen Zeipunkt reportet)\n"
            + "     -tag    (ohne weitere Angabe) ---> Schlagwoerter werden aus den Tagmatches gezaehlt...\n"
            + "             Ist -tag nicht angegeben, werden die Schlagwoerter aus der Quelldatenbank uebernommen!\t");
    System.exit(0);
  }

  /**
   * Prueft die Uebergabeparameter
   *
   * @param args String[]: Uebergabeparameter
   * @return true oder false: false bekommen wir zurueck, wenn der Parametersatz
   * unvollstaendig ist
   */
  protected boolean checkParam(String[] args) {
    boolean checkOk = false;
    Set<String> oblParamSet = new HashSet<String>();
    Date startDate = null;
    Date endDate = null;
    if (DEBUG) {
      for (int i = 0; i < args.length; ++i) {
        // Passwort nicht ausgeben
        boolean isPassword = i > 0 && args[i - 1].equals(PARAM_P);
        System.out.println("params: " + (isPassword ? "****" : args[i]));
      }
    }
    // Walks the arguments once, and each flag that takes a value consumes the next argument with
    // args[++i]. A later flag overwrites an earlier one; -ts and -td both set the start date, so
    // whichever comes last wins. Unrecognised arguments are ignored.
    for (int i = 0; i < args.length; ++i) {

      // hostname
      if (args[i].equals(PARAM_H)) {
        oblParamSet.add(PARAM_H);
        HOST = args[++i];
      } else if (args[i].equalsIgnoreCase("-config")) {
        // The configuration path of Global changes here, before any connection is opened, because
        // startProcedure runs only after parsing ends.
        Global.changePathToConfig(args[++i]);
      } else if (args[i].equals(PARAM_DRV)) {
        String drvString = args[++i];
        if (drvString.equals("oracle")) {
          driver = DRIVER.oracle;
        } else if (drvString.equals("mssql")) {
          driver = DRIVER.mssql;
        }
      } else if (args[i].equals(PARAM_LS1)) {
        ISLS1SET = true;
      } else if (args[i].equals(PARAM_TAG)) {
        ISTAGSET = true;
      } else if (args[i].equals(PARAM_PORT)) {
        port = args[++i];
        // database
      } else if (args[i].equals(PARAM_D)) {
        oblParamSet.add(PARAM_D);
        DATABASE = args[++i];
        // username
      } else if (args[i].equals(PARAM_U)) {
        oblParamSet.add(PARAM_U);
        USER = args[++i];
        // password
      } else if (args[i].equals(PARAM_P)) {
        oblParamSet.add(PARAM_P);
        PASSWORD = args[++i];
      } // starttime
      else if (args[i].equals(PARAM_TS)) {
        try {
          // SimpleDateFormat is lenient by default, so out-of-range parts roll over instead of
          // failing. The result is local midnight of that day in epoch milliseconds.
          startDate = (new SimpleDateFormat("dd.MM.yy")).parse(args[++i]);
        } catch (ParseException e) {
          System.out.println("\nBitte Datumformat ueberpruefen! Gueltiges Format dd.mm.yy !");
          startHelpMsg();
          System.exit(1);
        }
        REPORT_START_DATE = startDate.getTime();
        System.out.println("start time param: " + REPORT_START_DATE);
      } // days to report
      else if (args[i].equals(PARAM_TD)) {
        // -td counts whole days back from today's local midnight; with -td 3 the start is midnight
        // three days before today.
        int days = Integer.parseInt(args[++i]);
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        REPORT_START_DATE = calendar.getTimeInMillis();
        System.out.println("end time param: " + REPORT_START_DATE);
      } // endtime
      else if (args[i].equals(PARAM_TE)) {

        try {
          endDate = (new SimpleDateFormat("dd.MM.yy")).parse(args[++i]);

          endDate.setTime(endDate.getTime() + 86340000);// +23:59:00

        } catch (ParseException e) {
          System.out.println("\nBitte Datumformat ueberpruefen! Gueltiges Format dd.mm.yy !");
          startHelpMsg();
          System.exit(1);
        }
        // The added 86,340,000 ms equal 23 × 3,600,000 plus 59 × 60,000, so the BETWEEN checks
        // reach into the given day up to that minute.
        REPORT_END_DATE = endDate.getTime();
      } else if (args[i].equals(PARAM_OF)) {
        try {
          int days = Integer.parseInt(args[++i]);
          // Long factors keep the product in long arithmetic. With int factors, more than 24 days
          // would exceed 2,147,483,647 ms. Example: 2 days give 172,800,000 ms.
          REPORT_OFFSET = days * 24L * 3600L * 1000L;
        } catch (NumberFormatException e) {
          System.out.println("\nBitte Offset-Format \u00fcberpr\u00fcfen!");
          startHelpMsg();
          System.exit(1);
        }
      } else if (args[i].equals(PARAM_CLEAN)) {
        clean = true;
      }
    }

    // An end of 0 means no -te was given, so the window runs up to the moment of parsing.
    if (REPORT_END_DATE == 0) {
      REPORT_END_DATE = System.currentTimeMillis();
    }
    // alle erforderlichen parameter angegeben?
    if (oblParamSet.contains(PARAM_H)
            && oblParamSet.contains(PARAM_U)
            && oblParamSet.contains(PARAM_D)
            && oblParamSet.contains(PARAM_P)) {
      checkOk = true;
    }
    // When a required flag is missing, the help text is printed and the process ends inside
    // startHelpMsg.
    if (!checkOk) {
      startHelpMsg();
    }
    return checkOk;
  }

  /**
   * All the work happens inside the constructor, so nothing follows its call.
   */
  public static void main(String[] args) {
    new ReportingDB(args);
  }
}
