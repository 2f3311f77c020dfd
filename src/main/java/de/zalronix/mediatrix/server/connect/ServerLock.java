/*
 * Tracks which operator holds an object by writing the operator id and lock time into the
 * gesperrtvon and gesperrtam columns of the table picked by the lock type. setLock and releaseLock
 * first ask ServerObjectsControlRules for a verdict, then dispatch on the type, commit, and call
 * the matching post hook in a finally block. Question locks (type 4) also book time: taking one
 * writes liegezeit or wartezeit and locks the question's antwort rows, and releasing one adds
 * bearbeitungszeit and clears those rows. Per-subproject report totals go to a single-thread
 * executor, where SubprojectTimeSetter writes them on its own pooled connection. Type 5 maps an
 * antwort id to its frageid and repeats the call as a type 4 lock.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.Global;
import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.MediatrixServerBundle;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.UnitInitializationException;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.essentials.ShutDownExecutorService;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.server.ISLock;
import de.zalronix.mediatrix.data.base.Lock;
import de.zalronix.mediatrix.data.base.LockResult;
import de.zalronix.mediatrix.data.base.MXException;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.util.ServerObjectsControlRules;
import de.zalronix.mediatrix.server.util.SperreLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLTransactionRollbackException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.dbutils.DbUtils;

public class ServerLock extends ServerCommon implements ISLock {

  /**
   * Read only by formatMessage, which builds the error texts that setWorkingTime throws.
   */
  private final ResourceBundle bundle = MediatrixServerBundle.getBundle("de/zalronix/base/Base");
  private MXString sselectSession;
  /**
   * The only column prefixes SubprojectTimeSetter accepts. The prefix is put into the SQL text
   * with the suffixes "zeit" and "anzahl" rather than bound as a parameter, so "liege" becomes
   * liegezeit and liegeanzahl.
   */
  private static ArrayList<String> allowedColumns = new ArrayList<String>() {
    {
      add("liege");
      add("bearbeitungs");
      add("warte");
      add("externe");
    }
  };
  /**
   * One core thread with an unbounded queue, so report updates run one at a time in submission
   * order and execute() never blocks the submitting thread.
   */
  private static ThreadPoolExecutor singleThreadExecutor =
      new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

  static {
    // Hands the shared executor to ShutDownExecutorService once, when the class is loaded.
    ShutDownExecutorService.addExecutor(singleThreadExecutor);
  }

  /**
   * If the properties cannot be loaded, the error is logged and the object is still built, with
   * sselectSession left null.
   */
  public ServerLock() {
    try {
      MXProperties p = MXProperties.loadForClass(ServerLock.class);
      sselectSession = p.get("selectSession");
    } catch (Exception ex) {
      Log.exception(ex, true);
    }
  }

  /**
   * Adds a duration, and optionally a count of one, to one teilprojektreport row, keyed by
   * subproject, e-mail type and getDayStartTime(). It runs on the executor thread with its own
   * connection and commit, so its write stands or falls apart from the transaction of the thread
   * that queued it.
   */
  private class SubprojectTimeSetter implements Runnable {

    private final long duration;
    private final boolean increment;
    private final int subprojectId;
    private final String column;
    private final int eMailType;
    private final String unitName;

    /**
     * The column check runs here, in the submitting thread, so an unknown column throws
     * SecurityException before anything is queued.
     */
    public SubprojectTimeSetter(String unitName, long duration, boolean increment,
        int subprojectId, String column, int eMailType) {
      this.unitName = unitName;
      this.duration = duration;
      this.increment = increment;
      this.subprojectId = subprojectId;
      this.column = column;
      this.eMailType = eMailType;
      if (!allowedColumns.contains(column)) {
        throw new SecurityException(
            "SubprojectTimeSetter: Column " + column + " is not a valid column.");
      }
    }

    @Override
    public void run() {
      try {
        // Applies the unit name captured at submission to the unit info seen from this thread
        // before a connection is taken. If that fails, the update is logged and dropped.
        UnitDirectory.getInstance().getUnitInfo().setUnitName(unitName);
      } catch (UnitInitializationException e) {
        Log.exception(e);
        return;
      }
      // The connection stays checked out for every retry and is handed back after the loop,
      // whichever way the loop ends.
      Connection con = DBConnectionPoolFactory.getPool().getCon();
      PreparedStatement st = null;
      boolean first = true;
      boolean tryAgain = true;
      // Tries an UPDATE first and an INSERT only when no row matched. A duplicate key on the
      // insert gets one more pass, a transaction rollback gets unlimited passes, and any other
      // error rolls back and stops.
      while (tryAgain) {
        try {
          con.setAutoCommit(false);
          // For column "warte" this gives wartezeit and warteanzahl.
          String zeitSpalte = column + "zeit";
          String zahlSpalte = column + "anzahl";
          // Update der Zeit und der Anzahl
          String sqlString = "UPDATE teilprojektreport SET "
              + zeitSpalte + " = " + zeitSpalte + " + ?, "
              + zahlSpalte + " = " + zahlSpalte + " + ? "
              + "WHERE teilprojektid = ? AND startdatum = ? AND typ = ? ";

          st = con.prepareStatement(sqlString);
          st.setLong(1, duration);
          // With increment false only the time grows, for example adding 0 time with count 1
          // versus 5000 ms with count 0.
          st.setInt(2, increment ? 1 : 0);
          st.setInt(3, subprojectId);
          st.setLong(4, getDayStartTime());
          st.setInt(5, eMailType);

          int r = st.executeUpdate();
          st.close();
          // No report row exists yet for this day, subproject and type, so the insert starts it
          // with the duration and the count as its first values.
          if (r == 0) {
            // Es existiert kein Eintrag. Dann muss es angelegt werden.
            String sqlStatement = "INSERT INTO teilprojektreport "
                + "(startdatum, teilprojektid, " + zeitSpalte + "," + zahlSpalte + ", typ) "
                + "VALUES (?, ?, ?, ?, ?)";
            st = con.prepareStatement(sqlStatement);

            st.setLong(1, getDayStartTime());
            // Eine neue Zeile in der Datenbank wird mit duration und der Anzahl gefüllt.
            st.setInt(2, subprojectId);
            st.setLong(3, duration);
            st.setInt(4, increment ? 1 : 0);
            st.setInt(5, eMailType);
            st.execute();
            st.close();
          }
          // Cleared before the commit, so only the catch blocks below can cause another pass.
          tryAgain = false;
          con.commit();
        } catch (SQLIntegrityConstraintViolationException ex) {
          Log.debug("Tried to insert duplikate key :" + ex.getMessage() + "\nRetry updateing table");
          DbUtils.closeQuietly(st);
          if (!first) {
            tryAgain = false;
          }
          first = false;
          try {
            TimeUnit.MILLISECONDS.sleep(25);
          } catch (InterruptedException ignore) {

          }
        } catch (SQLTransactionRollbackException ex) {
          Log.debug("Deadlock occurred:" + ex.getMessage() + "\nRetry updateing table");
          DbUtils.closeQuietly(st);
          //retry forever
          try {
            TimeUnit.MILLISECONDS.sleep(25);
          } catch (InterruptedException ignore) {

          }
        } catch (Exception ex) {
          Log.exception(ex);
          DbUtils.closeQuietly(st);
          try {
            con.rollback();
          } catch (SQLException ignore) {
          }
          tryAgain = false;
        }
      }
      DBConnectionPoolFactory.getPool().releaseCon(con);
    }
  }

  /**
   * Returns "OK" or "NO". A pre-hook result of 1 or 2 decides at once and returns before the
   * second try block, so postReleaseSperre is not called in that case. Any other value, a missing
   * key or an exception from the hook lets the normal release run.
   */
  @Override
  public String releaseLock(Connection con, Lock lock, int operatorId,
      String sessionid, Long currentTimeMillis) throws SQLException {
    try {
       // Berechtigungsprüfung für Personal
      HashMap<String, Object> hm = ServerObjectsControlRules
          .preReleaseSperre(con, lock, operatorId, sessionid,
              currentTimeMillis, null);

      if (hm != null && hm.containsKey("result")) {
        if (((Integer) hm.get("result")) == 1) {
          return "OK";
        }
        if (((Integer) hm.get("result")) == 2) {
          return "NO";
        }
      }
    } catch (Exception e) {
      Log.exception(e);
    }
    try {
      String table, result;
      // Each type maps to one table. There is no case 12, so type 12 and any unknown type get "NO"
      // without a commit.
      switch (lock.getType()) {
        case 1:
          table = "projekt";
          result = sqlRelease(con, operatorId, table, lock.getId());
          commit(con);
          return result;
        case 2:
          table = "teilprojekt";
          result = sqlRelease(con, operatorId, table, lock.getId());
          commit(con);
          return result;
        case 3:
          table = "vorgang";
          result = sqlRelease(con, operatorId, table, lock.getId());
          commit(con);
          return result;
        // Only a question held by this operator (checkOperatorLock returns 1) is released. A free
        // question or a missing row (0) and a question held by someone else (2) both give "NO".
        case 4:
          table = "frage";
          int sp = checkOperatorLock(con, operatorId, table, lock.getId(), null);
          if (sp != 0 && sp != 2) {
            // Books the time since gesperrtam as working time before the lock is cleared, because
            // setWorkingTime only updates a row that is still locked by this operator.
            result = setWorkingTime(con, lock.getId(), operatorId, currentTimeMillis,
                sessionid, lock.isExternal_forwarding_temp_flag(), lock.isNoReportUpdate());
            // When the working time could not be booked, the lock is left in place and whatever
            // was written so far is committed.
            if (result != null && result.equals("NO")) {
              commit(con);
              return result;
            }
            result = sqlRelease(con, operatorId, table, lock.getId());
            // The antwort locks and the operator's verfuegbar_seit time change only when the
            // question row itself was released.
            if (result != null && result.equals("OK")) {
              sqlQuestionAnswerRelease(con, operatorId, lock.getId());
              update_available_since(con, operatorId, currentTimeMillis);
            }
            // Runs whatever sqlRelease returned, clearing the user name in the document pool for
            // designer-exception mails.
            resetUserInDocumentPool(con, lock.getId());
            commit(con);
            return result;
          } else {
            commit(con);
            return "NO";
          }
        // Releases the question that owns this antwort by calling this method again with a type 4
        // lock, so the hooks also run for that question lock. An unknown antwort id gives "NO".
        case 5:
          PreparedStatement pstmt = con.prepareStatement("select frageid from antwort where id = ?");
          pstmt.setLong(1, lock.getId());
          ResultSet buffers = pstmt.executeQuery();
          if (buffers.next()) {
            int id = buffers.getInt("frageid");
            buffers.close();
            pstmt.close();
            Lock questionLock = new Lock(4, id, false);
            result = releaseLock(con, questionLock, operatorId, sessionid,
                currentTimeMillis);
            commit(con);
            return result;
          } else {
            buffers.close();
            pstmt.close();
            commit(con);
            return "NO";
          }
        case 6:
          table = "mitarbeiter";
          result = sqlRelease(con, operatorId, table, lock.getId());
          commit(con);
          return result;
        case 7:
          table = "kunde";
          result = sqlRelease(con, operatorId, table, lock.getId());
          commit(con);
          return result;
        case 8:
          table = "kategorie";
          result = sqlRelease(con, operatorId, table, lock.getId());
          commit(con);
          return result;
        case 9:
          table = "textbaustein";
          result = sqlRelease(con, operatorId, table, lock.getId());
          commit(con);
          return result;
        case 10:
          table = "emailliste";
          result = sqlRelease(con, operatorId, table, lock.getId());
          commit(con);
          return result;
        case 11:
          table = "buzzword";
          result = sqlRelease(con, operatorId, table, lock.getId());
          commit(con);
          return result;
        case 13:
          table = "notiz";
          result = sqlRelease(con, operatorId, table, lock.getId());
          commit(con);
          return result;
        case 14:
          table = "eingehendeanrufe";
          result = sqlRelease(con, operatorId, table, lock.getId());
          commit(con);
          return result;
        case 15:
          table = "termin";
          result = sqlRelease(con, operatorId, table, lock.getId());
          commit(con);
          return result;
        case 16:
          table = "scheduledreport";
          result = sqlRelease(con, operatorId, table, lock.getId());
          commit(con);
          return result;
        default:
          return "NO";
      }
    } catch (Exception ex) {
      Log.exception(ex, true);

    } finally {
      // Runs after every dispatch path, including the default case and failures, as long as the
      // pre hook did not decide.
      ServerObjectsControlRules.postReleaseSperre(con, lock, operatorId,
          sessionid, currentTimeMillis, null);
    }
    return "NO";
  }

  /**
   * Clears the lock when the row is free or held by operatorId, so releasing an unlocked row also
   * gives "OK". A row held by another operator is logged as refused and gives "NO", and a missing
   * row gives "NO" without a log entry. SQLExceptions are rethrown and other exceptions give "NO".
   */
  private String sqlRelease(Connection con, int operatorId, String table, int lockId) throws SQLException {
    PreparedStatement sqlSelect = null;
    ResultSet rs = null;
    try {
      sqlSelect = con.prepareStatement("select geloeschtam, gesperrtvon, gesperrtam from "
          + table + " where id=?");

      sqlSelect.setInt(1, lockId);
      rs = sqlSelect.executeQuery();

      if (rs.next()) {

        int gesperrtvon = rs.getInt("gesperrtvon");
        long gesperrtam = rs.getLong("gesperrtam");

        rs.close();
        sqlSelect.close();

        if (gesperrtvon == 0 || gesperrtvon == operatorId) {

          PreparedStatement sqlUpdate = con.prepareStatement("update " + table
              + " set gesperrtvon=? , gesperrtam =? where id=?");
          sqlUpdate.setInt(1, 0);
          sqlUpdate.setInt(2, 0);
          sqlUpdate.setInt(3, lockId);

          sqlUpdate.executeUpdate();
          sqlUpdate.close();

          // Logs the gesperrtam value the row had before it was cleared.
          SperreLog.getInstance().println(operatorId,
              lockId,
              table,
              gesperrtam,
              "OK",
              "RELEASE VON " + operatorId);

          return "OK";

        } else {
          String text = " ,gesperrtVon " + gesperrtvon;
          SperreLog.getInstance().println(operatorId,
              lockId,
              table,
              gesperrtam,
              "NO",
              "RELEASE VON " + operatorId + text);

        }
      }
      rs.close();
      sqlSelect.close();
    } catch (SQLException ex) {
      throw ex;
    } catch (Exception ex) {
      Log.exception(ex, true);
      return "NO";
    } finally {
      // On the found path the result set and statement are already closed, and closing a closed
      // JDBC object again has no effect.
      if (rs != null) {
        rs.close();
      }
      if (sqlSelect != null) {
        sqlSelect.close();
      }
    }
    return "NO";
  }

  /**
   * Returns "OK" or "NO" and fills lockResult, which must not be null for any type that reaches
   * sqlSet, because sqlSet calls its setters unchecked. As in releaseLock, a pre-hook verdict of 1
   * or 2 returns before the post hook. SQLException and MXException are rethrown, and other errors
   * give "NO".
   */
  @Override
  public String setLock(Connection con, Lock lock, int operatorId, String sessionid,
      Long currentTime, LockResult lockResult, boolean opMode) throws SQLException {
    try {
      // Berechtigungsprüfung für Personal
      HashMap<String, Object> hm = ServerObjectsControlRules.preSetSperre(con, lock,
          operatorId, sessionid, currentTime, lockResult, opMode, null);

      if (hm != null && hm.containsKey("result")) {
        if (((Integer) hm.get("result")) == 1) {
          return "OK";
        }
        if (((Integer) hm.get("result")) == 2) {
          return "NO";
        }
      }
    } catch (Exception e) {
      Log.exception(e);
    }
    try {
      String result;
      String table;
      switch (lock.getType()) {
        case 1:
          table = "projekt";
          result = sqlSet(con, operatorId, table, lock.getId(), currentTime,
              lockResult);
          commit(con);
          return result;
        case 2:
          table = "teilprojekt";
          result = sqlSet(con, operatorId, table, lock.getId(), currentTime,
              lockResult);
          commit(con);
          return result;
        case 3:
          table = "vorgang";
          result = sqlSet(con, operatorId, table, lock.getId(), currentTime,
              lockResult);
          commit(con);
          return result;
        case 4:
          // Remembers the isolation level so the finally block can restore it. Auto-commit, which
          // may be turned off below, is not restored there.
          int oldTrasactionIsolation = con.getTransactionIsolation();
          PreparedStatement st = null;
          ResultSet rs = null;
          try {
            // Only the property value "read_comitted" switches the mode. The default
            // "read_uncomitted" or any other value leaves the connection as it is, and commit(con)
            // then does nothing while auto-commit stays on.
            if (Global.getProperty("setsperre.isolationmode",
                "read_uncomitted").equals("read_comitted")) {
              con.setAutoCommit(false);
              con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            }
            // In OP mode the question must pass checkQuestionId for this operator. A result of 0
            // returns "NO" before any lock is checked or taken.
            if (opMode && Global.isOPModeLock()) {
              List<Integer> id = new ArrayList<Integer>();
              id.add(lock.getId());
              if (API.getServerAPI().getProcessingAPI()
                  .checkQuestionId(con, id, operatorId) == 0) {
                return "NO";
              }
            }
            table = "frage";
            // 1 means this operator already holds the question: it returns "OK", with lockResult
            // filled by checkOperatorLock and no time booked. 2 means another operator holds it
            // and gives "NO". 0 goes on to take the lock.
            int sp = checkOperatorLock(con, operatorId, table, lock.getId(), lockResult);
            if (sp == 1) {
              commit(con);
              return "OK";
            }
            if (sp == 2) {
              commit(con);
              return "NO";
            }
            result = sqlSet(con, operatorId, table, lock.getId(), currentTime,
                lockResult);

            // Reads the holder again in the same transaction after the conditional update. If
            // another operator id is found, it returns "NO" before any time is booked or any
            // answer is locked.
            if (result.equals("OK")) {
              st = con.prepareStatement("SELECT gesperrtvon FROM frage WHERE id = ?");
              st.setInt(1, lock.getId());
              rs = st.executeQuery();
              if (rs.next()) {
                if (operatorId != rs.getInt(1)) {
                  return "NO";
                }
              }
            }

            // Taking a free question books its liegezeit or wartezeit and locks all of its antwort
            // rows to this operator.
            if (result != null && result.equals("OK")) {
              sqlQuestionSet(con, operatorId, lock.getId(), currentTime,
                  lock.isExternal_Status_Changed());
            }

            // Runs even when sqlSet gave "NO". The lookup joins on frage.gesperrtvon, so it names
            // whoever holds the lock at this point.
            setUserInDocumentPool(con, lock.getId(), operatorId);

            commit(con);
            return result;
          } finally {
            DbUtils.close(rs);
            DbUtils.close(st);
            con.setTransactionIsolation(oldTrasactionIsolation);
          }
        // Locks the question that owns this antwort by calling this method again with a type 4
        // lock. An unknown antwort id gives "NO" without a commit.
        case 5:
          PreparedStatement pstmt = con.prepareStatement("select frageid from antwort where id = ?");
          pstmt.setLong(1, lock.getId());
          ResultSet bufferrs = pstmt.executeQuery();
          if (bufferrs.next()) {
            int id = bufferrs.getInt("frageid");
            bufferrs.close();
            pstmt.close();
            Lock sp = new Lock(4, id, true);
            result = setLock(con, sp, operatorId, sessionid,
                currentTime, lockResult, opMode);
            commit(con);
            return result;
          } else {
            bufferrs.close();
            pstmt.close();
            return "NO";
          }
        case 6:
          table = "mitarbeiter";
          result = sqlSet(con, operatorId, table, lock.getId(), currentTime, lockResult);
          commit(con);
          return result;
        case 7:
          table = "kunde";
          result = sqlSet(con, operatorId, table, lock.getId(), currentTime, lockResult);
          commit(con);
          return result;
        case 8:
          table = "kategorie";
          result = sqlSet(con, operatorId, table, lock.getId(), currentTime, lockResult);
          commit(con);
          return result;
        case 9:
          table = "textbaustein";
          result = sqlSet(con, operatorId, table, lock.getId(), currentTime, lockResult);
          commit(con);
          return result;
        case 10:
          table = "emailliste";
          result = sqlSet(con, operatorId, table, lock.getId(), currentTime, lockResult);
          commit(con);
          return result;
        case 11:
          table = "buzzword";
          result = sqlSet(con, operatorId, table, lock.getId(), currentTime, lockResult);
          commit(con);
          return result;
        case 13:
          table = "notiz";
          result = sqlSet(con, operatorId, table, lock.getId(), currentTime, lockResult);
          commit(con);
          return result;
        case 14:
          table = "eingehendeanrufe";
          result = sqlSet(con, operatorId, table, lock.getId(), currentTime, lockResult);
          commit(con);
          return result;
        case 15:
          table = "termin";
          result = sqlSet(con, operatorId, table, lock.getId(), currentTime, lockResult);
          commit(con);
          return result;
        case 16:
          table = "scheduledreport";
          result = sqlSet(con, operatorId, table, lock.getId(), currentTime, lockResult);
          commit(con);
          return result;
        default:
          return "NO";
      }

    } catch (SQLException ex) {
      throw ex;
    } catch (MXException ex) {
      throw ex;
    } catch (Exception ex) {
      Log.exception(ex, true);
    } finally {
      ServerObjectsControlRules.postSetSperre(con, lock, operatorId, sessionid,
          currentTime, lockResult, opMode, null);
    }
    return "NO";
  }

  /**
   * Only a question whose globalerstatus is 'manuelle nachbearbeitung' and whose mail has a
   * non-empty extra2 leads to setUserNameInDocPool, with the login name of the operator in
   * frage.gesperrtvon. If no row matches, nothing happens.
   */
  private void setUserInDocumentPool(Connection con, int questionId, int operatorId)
      throws Exception {
    PreparedStatement st = con.prepareStatement("select extra2, loginname from frage, email, mitarbeiter "
        + "where mitarbeiter.id=frage.gesperrtvon AND emailid=email.id and frage.id=? and globalerstatus = 'manuelle nachbearbeitung'");
    st.setInt(1, questionId);
    ResultSet rs = st.executeQuery();
    String docpoolId = null;
    String loginname = null;
    if (rs.next()) {
      docpoolId = rs.getString("extra2");
      loginname = rs.getString("loginname");
    }
    rs.close();
    st.close();
    if (docpoolId != null && docpoolId.length() > 0) {
      API.getServerAPI().getContexAPI().setUserNameInDocPool(docpoolId, loginname);
    }
  }

  /**
   * Needs a metainformation row of typ 'designerexception' for the question's mail. Unlike
   * setUserInDocumentPool, extra2 is trimmed here, so a value of blanks alone is skipped.
   */
  private void resetUserInDocumentPool(Connection con, int questionId) throws Exception {
    PreparedStatement st = con.prepareStatement("select extra2 from frage, email, "
        + "metainformation where frage.emailid = metainformation.emailid AND metainformation.typ='designerexception' AND frage.emailid=email.id and frage.id=?");
    st.setInt(1, questionId);
    ResultSet rs = st.executeQuery();
    String docpoolId = null;
    if (rs.next()) {
      docpoolId = rs.getString("extra2");
    }
    rs.close();
    st.close();
    if (docpoolId != null && docpoolId.trim().length() > 0) {
      API.getServerAPI().getContexAPI().setUserNameInDocPool(docpoolId, "");
    }
  }

  /**
   * This commits only when auto-commit is off. A failed commit is logged and passed on to the
   * caller.
   */
  private void commit(Connection con) throws SQLException {
    if (!con.getAutoCommit()) {
      try {
        con.commit();
      } catch (SQLException e) {
        Log.exception(e);
        throw e;
      }
    }
  }

  /**
   * Returns 1 when the row is held by operatorId, 2 when another non-zero operator holds it, and 0
   * when it is free or missing. lockResult is filled only for 1 and 2. With operatorId 0, a free
   * row counts as held and gives 1.
   */
  private int checkOperatorLock(Connection con, int operatorId, String table, int lockId,
      LockResult lockResult) throws SQLException {
    SperreLog.getInstance().println(operatorId,
        lockId, table, 0, "", "CHECK");
    int result = 0;
    PreparedStatement st = con.prepareStatement(
        "SELECT gesperrtvon, gesperrtam FROM " + table + " WHERE id = ?");
    st.setInt(1, lockId);
    ResultSet rs = st.executeQuery();
    if (rs.next()) {
      int gesperrtVon = rs.getInt("gesperrtvon");
      long gesperrtAm = rs.getLong("gesperrtam");
      String text = "CHECK : gesperrtVon " + gesperrtVon;
      SperreLog.getInstance().println(operatorId, lockId, table, gesperrtAm,
          "", text);
      if (gesperrtVon == operatorId) {
        if (lockResult != null) {
          lockResult.setLockedAt(gesperrtAm);
          lockResult.setLockedBy(gesperrtVon);
          lockResult.setOK(true);
        }
        result = 1;
      } else if (gesperrtVon != 0 && gesperrtVon != operatorId) {
        if (lockResult != null) {
          lockResult.setLockedAt(gesperrtAm);
          lockResult.setLockedBy(gesperrtVon);
          lockResult.setOK(false);
        }
        result = 2;
      }
    } else {
      SperreLog.getInstance().println(operatorId, lockId, table, 0, "", "CHECK : KEIN SPERRE");
    }
    rs.close();
    st.close();
    return result;
  }

  /**
   * The WHERE clause takes the lock in one statement only if the row is free or already held by
   * this operator, and refreshes gesperrtam in either case. For example, a row with gesperrtvon 0
   * updates one row and gives "OK". If operator 7 holds it and operator 5 asks, no row is updated,
   * and the read below sets lockedBy 7 and OK false.
   */
  private String sqlSet(Connection con, int operatorId, String table, int lockId,
      Long currentTime, LockResult lockResult) throws SQLException {
    PreparedStatement st = con.prepareStatement("UPDATE "
        + table
        + " SET gesperrtvon = ?, gesperrtam = ? "
        + "WHERE id = ? AND "
        + "      (gesperrtvon = 0 OR gesperrtvon = ?)");
    st.setInt(1, operatorId);
    // currentTime is a Long and is unboxed here, so a null time throws NullPointerException.
    st.setLong(2, currentTime);
    st.setInt(3, lockId);
    st.setInt(4, operatorId);
    int i = st.executeUpdate();
    st.close();
    if (i == 1) {
      SperreLog.getInstance().println(operatorId,
          lockId, table, 0, "OK", "SPERRE VON " + operatorId);
      lockResult.setLockedAt(currentTime);
      lockResult.setLockedBy(operatorId);
      lockResult.setOK(true);
      lockResult.setId(lockId);
      return "OK";
    }

    st = con.prepareStatement("SELECT gesperrtvon, gesperrtam FROM "
        + table
        + " WHERE id = ?");
    st.setInt(1, lockId);
    ResultSet rs = st.executeQuery();

    // If the row does not exist, lockResult keeps its earlier values, and the return value follows
    // whatever isOK it already had.
    if (rs.next()) {
      int lockedBy = rs.getInt("gesperrtvon");
      lockResult.setLockedBy(lockedBy);
      lockResult.setLockedAt(rs.getLong("gesperrtam"));
      lockResult.setId(lockId);
      lockResult.setOK(operatorId == lockedBy);
    }
    rs.close();
    st.close();
    SperreLog.getInstance().println(operatorId, lockId, table, lockResult.getLockedAt(),
        "NO", "GESPERRT VON " + lockResult.getLockedBy());
    return lockResult.isOK() ? "OK" : "NO";
  }

  /**
   * Books idle time first. If setIdleTime updated no row, wait time is tried instead. Then all
   * antwort rows of the question get the same holder and time. Non-SQL errors give "NO", which
   * setLock ignores.
   */
  private String sqlQuestionSet(Connection con, int operatorId, int lockId, Long currentTime,
      boolean externalForwardingStatusChange) throws SQLException {
    PreparedStatement sqlUpdate = null;
    try {
      int r = setIdleTime(con, operatorId, lockId, currentTime, externalForwardingStatusChange);
      if (r == 0) {
        r = setWaitTime(con, operatorId, lockId, currentTime);
      }

      sqlUpdate = con.prepareStatement(
          "update antwort set gesperrtvon=?, gesperrtam=?  where frageid=?");

      sqlUpdate.setInt(1, operatorId);
      sqlUpdate.setLong(2, currentTime);
      sqlUpdate.setInt(3, lockId);

      sqlUpdate.executeUpdate();
      sqlUpdate.close();
    } catch (SQLException ex) {
      throw ex;
    } catch (Exception ex) {
      Log.exception(ex, true);
      return "NO";
    } finally {
      DbUtils.closeQuietly(sqlUpdate);
    }
    return "OK";
  }

  /**
   * Returns the number of frage rows whose liegezeit was set, and 0 when the question is missing
   * or an SQL error was logged, which makes sqlQuestionSet try setWaitTime. liegezeit is written
   * only while bearbeitungszeit is 0, meaning the question has never been worked on.
   */
  private int setIdleTime(Connection con, int operatorId, int lockId, Long currentTime,
      boolean externalForwardingStatusChange) throws SQLException {

    Statement st = null;
    try {
      st = con.createStatement();
      ResultSet rs = st.executeQuery("select emaildate, bearbeitungsende, "
          + "status , typ from frage, email where frage.id = " + lockId
          + " and frage.emailid = email.id");
      long eingang, bearbeitungsende = 0, liegedauer;
      String status = "";
      int emailTyp = -1;
      if (rs.next()) {
        eingang = rs.getLong("emaildate");
        bearbeitungsende = rs.getLong("bearbeitungsende");
        // Only this path decodes status with UTFCodec before addFrageExtraIdleTime compares it.
        // setWorkingTime compares the raw column value.
        status = UTFCodec.decode(rs.getString("status"));
        emailTyp = rs.getInt("typ");
      } else {
        rs.close();
        st.close();
        return 0;
      }
      rs.close();
      st.close();
      st = con.createStatement();

      // Time since the mail arrived, floored at 0. For example, emaildate 1000 and currentTime
      // 61000 give 60000 ms.
      liegedauer = currentTime - eingang;
      if (liegedauer < 0) {
        liegedauer = 0;
      }
      StringBuffer sb = new StringBuffer(256);
      sb.append("update frage set liegezeit = ");
      sb.append(liegedauer);
      sb.append(" where frage.id =");
      sb.append(lockId);
      sb.append(" and bearbeitungszeit = 0");

      int r = st.executeUpdate(sb.toString());
      st.close();
      // First idle period: the report gets the time and a count of one on the current subproject.
      if (r == 1) {
        setSubprojectIdleTime(con, lockId, liegedauer, true, emailTyp);
      } else {
        // frage wieder aus forwarding entfernen
        long weiterleitung = getForwardingTime(con, lockId);
        if (weiterleitung != 0) {
          deleteFromForwarding(con, lockId);
        }
        addFrageExtraIdleTime(con, lockId, bearbeitungsende, status, currentTime,
            weiterleitung != 0, externalForwardingStatusChange, emailTyp);
      }
      return r;
    } catch (SQLException ex) {
      Log.exception(ex, true);
      DbUtils.closeQuietly(st);
      return 0;
    }
  }

  private void setSubprojectIdleTime(Connection con, int questionId, long idleTime, boolean increment,
      int eMailType) throws SQLException {
    // forwarding false always books idle time to the question's current teilprojektid.
    int teilprojektId = getSubproject(con, questionId, false);
    setSubprojectTime(con, questionId, idleTime, increment, teilprojektId, "liege", eMailType);
  }

  private int setSubprojectWorkingTime(Connection con, int questionId, long IdleTime, int eMailType)
      throws SQLException {
    // Books to the subproject stored in weiterleiten when there is an entry, and returns that id
    // so the same subproject gets the mitarbeiterpause time.
    int teilprojektId = getSubproject(con, questionId, true);
    setSubprojectTime(con, questionId, IdleTime, teilprojektId, "bearbeitungs", eMailType);
    return teilprojektId;
  }

  private void setSubprojectWaitTime(Connection con, int questionId, long idleTime, int eMailType)
      throws SQLException {
    // Uses the same forwarding-first lookup as working time.
    int teilprojektId = getSubproject(con, questionId, true);
    setSubprojectTime(con, questionId, idleTime, teilprojektId, "warte", eMailType);
  }

  @Override
  public void setSubprojectExternalTime(Connection con, int questionId, long idleTime,
      int eMailType) throws SQLException {
    // Public entry for external time. It books to the current subproject and always counts one.
    int teilprojektId = getSubproject(con, questionId, false);
    setSubprojectTime(con, questionId, idleTime, teilprojektId, "externe", eMailType);
  }

  private void setSubprojectTime(Connection con, int questionId, long duration,
      int subprojectId, String column, int eMailType) throws SQLException {
    setSubprojectTime(con, questionId, duration, true, subprojectId, column, eMailType);
  }

  /**
   * Captures the unit name in the calling thread and queues the write, then returns at once. The
   * report row changes later, on another connection, and is not rolled back with the caller's
   * transaction.
   */
  private void setSubprojectTime(Connection con, int questionId, long duration, boolean increment,
      int subprojectId, String column, int eMailType) throws SQLException {
    String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
    Runnable subprojectTimeSetter = new SubprojectTimeSetter(unitName, duration, increment,
        subprojectId, column, eMailType);
    singleThreadExecutor.execute(subprojectTimeSetter);
  }

  /**
   * With forwarding true, a weiterleiten row's altesteilprojekt wins. Otherwise
   * frage.teilprojektid is used. A missing question throws SQLException, and the finally block
   * closes whatever statement and result set were open last.
   */
  private int getSubproject(Connection con, int questionId, boolean forwarding) throws SQLException {
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      if (forwarding) {
        st = con.prepareStatement("SELECT altesteilprojekt FROM weiterleiten WHERE frageid = ?");
        st.setInt(1, questionId);
        rs = st.executeQuery();
        if (rs.next()) {
          return rs.getInt(1);
        }
        rs.close();
        st.close();
      }

      st = con.prepareStatement("SELECT teilprojektid FROM frage WHERE id = ?");
      st.setInt(1, questionId);
      rs = st.executeQuery();

      if (!rs.next()) {
        throw new SQLException("getTRTeilprojekt Frage mit ID "
            + questionId + " nicht gefunden!");
      }

      return rs.getInt(1);

    } finally {
      if (rs != null) {
        rs.close();
      }
      if (st != null) {
        st.close();
      }

    }
  }

  /**
   * Wait time is currentTime minus bearbeitungsende, for example 80000 − 50000 = 30000 ms. It is
   * added only when status matches 'wiedervorlage', and a report entry is queued only when exactly
   * one row changed.
   */
  private int setWaitTime(Connection con, int operatorID, int lockId, Long currentTime)
      throws SQLException {
    Statement st = null;
    try {
      st = con.createStatement();
      StringBuffer sb = new StringBuffer(64);
      sb.append("SELECT bearbeitungsende, typ FROM frage, email " +
          "where frage.emailid = email.id AND frage.id = ");
      sb.append(lockId);
      ResultSet rs = st.executeQuery(sb.toString());

      long warteDauer;
      int eMailTyp;
      if (rs.next()) {
        warteDauer = currentTime - rs.getLong(1);
        eMailTyp = rs.getInt(2);
      } else {
        rs.close();
        st.close();
        // This throw is caught by the catch below, so a missing question is logged and gives 0
        // rather than reaching the caller.
        throw new SQLException("setWarteZeit Frage mit ID " + lockId + " nicht gefunden");
      }
      sb = new StringBuffer(256);
      sb.append("update frage set wartezeit = wartezeit + ");
      sb.append(warteDauer);
      sb.append(" where frage.id =");
      sb.append(lockId);
      sb.append(" and status like 'wiedervorlage'");
      int r = st.executeUpdate(sb.toString());
      st.close();
      if (r == 1) {
        setSubprojectWaitTime(con, lockId, warteDauer, eMailTyp);
      }
      return r;
    } catch (SQLException ex) {
      Log.exception(ex, true);
      DbUtils.closeQuietly(st);
      return 0;
    }
  }

  /**
   * Clears the locks on every antwort of the question, whoever holds them. SQLExceptions are
   * rethrown and other errors give "NO".
   */
  private String sqlQuestionAnswerRelease(Connection con, int operatorId, int lockId)
      throws SQLException {
    try {
      PreparedStatement sqlUpdate = con.prepareStatement(
          "update antwort set gesperrtvon=?,gesperrtam=?  where frageid=?");
      sqlUpdate.setInt(1, 0);
      sqlUpdate.setLong(2, 0);
      sqlUpdate.setInt(3, lockId);

      sqlUpdate.executeUpdate();
      sqlUpdate.close();

    } catch (SQLException ex) {
      throw ex;
    } catch (Exception ex) {
      Log.exception(ex, true);
      return "NO";
    }
    return "OK";
  }

  /**
   * Working time is currentTime minus gesperrtam, or 0 if gesperrtam is 0. It is added to
   * bearbeitungszeit only while this operator still holds the lock. Any SQL failure, including a
   * missing question or a row that did not update, is logged and gives "NO", and then releaseLock
   * keeps the lock.
   */
  private String setWorkingTime(Connection con, int questionId, int operatorId, Long currentTimeMillis,
      String sessionid, boolean firstFlagForExternalForwarding, boolean noReportUpdate)
      throws SQLException {
    PreparedStatement st = null;
    ResultSet rs = null;

    try {
      st = con.prepareStatement("SELECT gesperrtam, bearbeitungsende, status, typ FROM frage, email "
          + "WHERE frage.id = ? AND frage.emailid = email.id ");
      st.setInt(1, questionId);
      rs = st.executeQuery();

      if (!rs.next()) {
        rs.close();
        throw new SQLException(formatMessage("ServerLock.TX1", questionId));
      }
      long bearbeitungsdauer = 0;
      long gesperrtaml = rs.getLong("gesperrtam");
      if (gesperrtaml != 0) {
        bearbeitungsdauer = currentTimeMillis - gesperrtaml;
      } else {
        bearbeitungsdauer = 0;
      }
      long bearbeitungsende = rs.getLong("bearbeitungsende");
      String status = rs.getString("status");
      int eMailTyp = rs.getInt("typ");

      rs.close();
      st.close();

      st = con.prepareStatement("update frage set bearbeitungszeit = bearbeitungszeit + ?, "
          + "bearbeitungsende = ? where id = ? and gesperrtam <> 0 and gesperrtvon = ?");
      st.setLong(1, bearbeitungsdauer);
      long timeStamp = currentTimeMillis;
      // For an externally forwarded question that already has an end time, the end moves forward
      // by the worked time instead of jumping to now. For example, end 500000 plus 60000 worked
      // gives 560000, unless firstFlagForExternalForwarding is set.
      if (bearbeitungsende > 0 && status.equals("extern-weitergeleitet")
          && !firstFlagForExternalForwarding) {
        timeStamp = bearbeitungsende + bearbeitungsdauer;
      }
      st.setLong(2, timeStamp);
      st.setInt(3, questionId);
      st.setInt(4, operatorId);

      int r = st.executeUpdate();
      // Zero rows means the lock was lost or gesperrtam is 0. The SQLException is caught below,
      // and the method gives "NO".
      if (r != 1) {
        st.close();
        throw new SQLException(formatMessage("ServerLock.TX1", questionId));
      }
      st.close();

      int teilprojektid = setSubprojectWorkingTime(con, questionId,
          bearbeitungsdauer, eMailTyp);

      // The pause table gets the same duration on the subproject returned above, unless the lock
      // asked for no report update.
      if (!noReportUpdate) {
        setOperatorPauseWorkingTimeForSubproject(con, questionId, sessionid,
            bearbeitungsdauer, teilprojektid);
      }
      return "OK";
    } catch (SQLException ex) {
      Log.exception(ex);

    } finally {
      if (rs != null) {
        rs.close();
      }
      if (st != null) {
        st.close();
      }
    }
    return "NO";
  }

  private String formatMessage(String messageKey, int questionId) {
    // Replaces only the literal "{0}" with the question id. ResourceBundle.getString throws
    // MissingResourceException if the key is absent.
    return this.bundle.getString(messageKey).replace("{0}", String.valueOf(questionId));
  }

  /**
   * The session id must parse as an int, otherwise it gives "NO". A subproject of 0 is looked up
   * from frage, and if it is still 0 the method gives "NO". The working time is added to the
   * session's row for that subproject and controltime is reset, and a new row is inserted when
   * none exists. setWorkingTime ignores the result.
   */
  private String setOperatorPauseWorkingTimeForSubproject(Connection con, int questionId,
      String sessionStr, long workingTime, int subprojectId) throws SQLException {
    try {
      int session = 0;
      try {
        session = Integer.parseInt(sessionStr);
      } catch (NumberFormatException ex) {
        return "NO";
      }

      if (subprojectId == 0) {
        PreparedStatement selectFrage = con.prepareStatement("select teilprojektid from frage where id = ?");
        selectFrage.setInt(1, questionId);
        ResultSet rs = selectFrage.executeQuery();
        if (rs.next()) {
          subprojectId = rs.getInt("teilprojektid");
        }
        rs.close();
        selectFrage.close();
      }
      if (subprojectId == 0) {
        return "NO";
      }

      PreparedStatement sqlZeitenUpdate = con.prepareStatement(
          "update mitarbeiterpause set bearbeitungsdauer = bearbeitungsdauer + ?, controltime = 0 "
              + "where sessionid = ? and teilprojektid = ?");
      sqlZeitenUpdate.setLong(1, workingTime);
      sqlZeitenUpdate.setInt(2, session);
      sqlZeitenUpdate.setInt(3, subprojectId);
      int r = sqlZeitenUpdate.executeUpdate();
      sqlZeitenUpdate.close();
      if (r == 0) {
        PreparedStatement sqlZeitenInsert = con.prepareStatement(
            "insert into mitarbeiterpause (sessionid, teilprojektid, bearbeitungsdauer) "
                + "values ( ?, ?, ?)");
        sqlZeitenInsert.setInt(1, session);
        sqlZeitenInsert.setInt(2, subprojectId);
        sqlZeitenInsert.setLong(3, workingTime);
        sqlZeitenInsert.executeUpdate();
        sqlZeitenInsert.close();
      }
      return "OK";
    } catch (SQLException ex) {
      Log.exception(ex);
    }
    return "NO";
  }

  /**
   * Returns 0 when the question has no weiterleiten row, so a stored time of 0 looks the same as
   * no entry.
   */
  private long getForwardingTime(Connection con, int lockId) throws SQLException {
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      st = con.prepareStatement("SELECT weiterleitungszeitpunkt FROM weiterleiten WHERE frageid = ?");
      st.setInt(1, lockId);
      rs = st.executeQuery();
      if (rs.next()) {
        return rs.getLong(1);
      } else {
        return 0;
      }
    } finally {
      if (rs != null) {
        rs.close();
      }
      if (st != null) {
        st.close();
      }
    }
  }

  /**
   * Stores the question's current teilprojektid as altesteilprojekt, with the current system time,
   * after deleting any earlier entry. Later working and wait time is booked to that subproject
   * until setIdleTime removes the entry. A missing question throws SQLException.
   */
  @Override
  public void insertIntoForwarding(Connection con, int questionId, int subprojectId)
      throws SQLException {
    PreparedStatement st = con.prepareStatement("SELECT teilprojektid FROM frage WHERE id = ?");
    st.setInt(1, questionId);
    ResultSet rs = st.executeQuery();
    if (rs.next()) {
      int altesTeilprojekt = rs.getInt(1);
      rs.close();
      st.close();
      deleteFromForwarding(con, questionId);
      st = con.prepareStatement("INSERT INTO weiterleiten (frageid, weiterleitungszeitpunkt, "
          + "altesteilprojekt) VALUES (?, ?, ?)");
      st.setInt(1, questionId);
      st.setLong(2, System.currentTimeMillis());
      st.setInt(3, altesTeilprojekt);
      st.execute();
      st.close();
      return;
    }
    rs.close();
    st.close();
    throw new SQLException("Frage mit ID " + questionId + " nicht gefunden!");
  }

  /**
   * Removes every weiterleiten row of the question and does nothing if there is none.
   */
  private void deleteFromForwarding(Connection con, int questionID) throws SQLException {
    PreparedStatement st = con.prepareStatement("DELETE FROM weiterleiten where frageid = ?");
    st.setInt(1, questionID);
    st.execute();
    st.close();
  }

  /**
   * The first branch applies when the question was worked on and is neither forwarded externally
   * nor in wiedervorlage, or when the external status changed. It adds currentTime − WorkingEnd to
   * liegezeit, for example 260000 − 200000 = 60000 ms, and reports it. A wiedervorlage question
   * with increment set only adds a count of one with zero time.
   */
  private void addFrageExtraIdleTime(Connection con, int questionId, long WorkingEnd,
      String status, Long currentTime, boolean increment, boolean externalForwardingStatusChange,
      int eMailType) throws SQLException {
    if ((WorkingEnd > 0
        && !status.equals("extern-weitergeleitet") && !status.equals("wiedervorlage"))
        || externalForwardingStatusChange) {
      long extraLiegezeit = currentTime - WorkingEnd;
      StringBuffer sb = new StringBuffer();
      sb.append("update frage set liegezeit = liegezeit + ");
      sb.append(extraLiegezeit);
      sb.append(" where frage.id =");
      sb.append(questionId);
      PreparedStatement st = con.prepareStatement(sb.toString());
      st.execute();
      st.close();
      setSubprojectIdleTime(con, questionId, extraLiegezeit, increment, eMailType);
    } else if (WorkingEnd > 0 && status.equals("wiedervorlage") && increment) {
      setSubprojectIdleTime(con, questionId, 0, true, eMailType);
    }
  }

  /**
   * Sets the operator's verfuegbar_seit time. Because this is an UPDATE only, an operator without
   * a row is left unchanged.
   */
  private void update_available_since(Connection con, int operatorId, Long currentTime)
      throws SQLException {
    PreparedStatement st = con.prepareStatement("UPDATE verfuegbar_seit SET zeitpunkt = ? WHERE mid = ?");
    st.setLong(1, currentTime);
    st.setInt(2, operatorId);
    st.execute();
    st.close();
  }

  /**
   * Releases each lock on its own with a fresh timestamp and returns the results in the same
   * order. Since releaseLock turns most errors into "NO", one failure does not stop the rest.
   */
  public String[] releaseLock(Connection con, Lock[] locks, int operatorId,
      String sessionid) throws SQLException {
    String[] result = new String[locks.length];
    for (int i = 0; i < locks.length; i++) {
      result[i] = releaseLock(con, locks[i], operatorId, sessionid,
          System.currentTimeMillis());
    }
    return result;
  }

  /**
   * Each lock gets its own LockResult with the object id preset. The string returned by setLock is
   * dropped, because the outcome is carried in LockResult. An SQLException or MXException stops
   * the locks that remain.
   */
  public LockResult[] setLock(Connection con, Lock[] locks, int operatorId,
      String sessionid, boolean opModus) throws SQLException {
    LockResult[] result = new LockResult[locks.length];
    for (int i = 0; i < locks.length; i++) {
      LockResult lockResult = new LockResult();
      lockResult.setObjectId(locks[i].getId());
      setLock(con, locks[i], operatorId, sessionid, System.currentTimeMillis(),
          lockResult, opModus);
      result[i] = lockResult;
    }
    return result;
  }
}
