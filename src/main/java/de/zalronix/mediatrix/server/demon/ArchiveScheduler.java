/*
 * Command-line job that moves finished cases of a project into a case archive, restores archived
 * cases, or externalizes email attachments, each of these either project-wide or for one case.
 * main parses the flags and takes one pooled connection with auto-commit off. It then calls one
 * mode: putIntoArchive, getFromArchive, externalizeAttachments or one of the per-case variants. It
 * commits at the end. Archiving a case saves it through an ICaseArchive, marks it archived and
 * deletes its questions, answers, emails and dependent rows through the remove family. Several
 * paths read rows on a second pooled connection while they write through the first.
 */
package de.zalronix.mediatrix.server.demon;

import de.zalronix.base.Global;
import de.zalronix.base.MXProperties;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.license.client.License;
import de.zalronix.license.client.LicenseHolder;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.CaseArchiveFactory;
import de.zalronix.mediatrix.api.interfaces.ICaseArchive;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.ArchiveMessage;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.Utils;
import de.zalronix.utils.MemoryDebugger;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.springframework.security.core.context.SecurityContextHolder;

public class ArchiveScheduler
{
  /**
   * Runs before main. If the license lacks both accepted function groups, the error thrown here
   * stops class initialization, so main never runs.
   */
  static
  {
    // set the context holder to global mode
    SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_GLOBAL);
    // initialize the license
    License.initialize();
    final LicenseHolder licenseHolder = LicenseHolder.getInstance();
    final boolean verified = licenseHolder.hasFunctionGroup("MEDIATRIX") || licenseHolder.hasFunctionGroup("MEDIATRIX_ARCHIVE");
    if (!verified)
    {
      // finish program execution
      throw new VerifyError("Checksum of Socket-Connection does not match current timestamp");
    }
  }

  /**
   * Loads the log properties and starts logging under the name "archivedaemon". The confpath
   * argument is not read, and the method always returns true.
   */
  private static boolean initLogFile (final String confpath)
  {
    Utils.loadLogProperties();
    Log.init("archivedaemon");

    return true;
  }

  /**
   * Exits with 1 after printing usage and with 0 otherwise. The exit code is 0 even when an
   * exception was caught and logged. Per-case mode (caseid > 0) takes precedence over the
   * project-wide modes. Within each mode, restore wins over attachments, and plain archiving is
   * the fallback.
   */
  public static void main (final String[] args)
  {
    try
    {
      Log.message("##>\n##> ITyX ArchivScheduler\n##>");

      boolean restore = false;
      boolean atts = false;
      int restoreFrom = 0;
      int restoreTo = 0;
      int projektid = 0;
      int maxage = 0;
      int caseid = 0;
      boolean usage = false;

      if (args.length == 0)
      {
        usage = false;
      }
      // Options that take values consume them by advancing i. For example, "-p 5 -a" sets
      // projektid 5 at i=0, skips to i=2 and then sets atts.
      for (int i = 0; i < args.length; i++)
      {
        // Needs two following tokens. "-r 100 200" gives restoreFrom 100 and restoreTo 200. "-r
        // 100" fails this test and falls to the next branch, which restores every id, and "100" is
        // then rejected as an unknown parameter.
        if (("--restore".equalsIgnoreCase(args[i]) || "-r".equalsIgnoreCase(args[i])) && i + 2 < args.length)
        {
          restore = true;
          restoreFrom = new Integer(args[i + 1]);
          restoreTo = new Integer(args[i + 2]);
          i += 2;
        }
        else if (("--restore".equalsIgnoreCase(args[i]) || "-r".equalsIgnoreCase(args[i])))
        {
          // Without two bounds the range is 0 to Integer.MAX_VALUE, which covers every archived
          // case id.
          restore = true;
          restoreFrom = 0;
          restoreTo = Integer.MAX_VALUE;
        }
        else if (("--projekt".equalsIgnoreCase(args[i]) || "-p".equalsIgnoreCase(args[i])) && i + 1 < args.length)
        {
          // The value is parsed with new Integer, so a non-numeric value throws
          // NumberFormatException. That exception reaches the outer catch, is logged, and the
          // process exits with 0.
          projektid = new Integer(args[++i]);
        }
        else if (("--attachments".equalsIgnoreCase(args[i]) || "-a".equalsIgnoreCase(args[i])))
        {
          atts = true;
        }
        else if (("--maxage".equalsIgnoreCase(args[i]) || "-m".equalsIgnoreCase(args[i])) && i + 1 < args.length)
        {
          maxage = new Integer(args[++i]);
        }
        else if (("--caseid".equalsIgnoreCase(args[i]) || "-c".equalsIgnoreCase(args[i])) && i + 1 < args.length)
        {
          caseid = new Integer(args[++i]);
        }
        else if (("--usage".equalsIgnoreCase(args[i]) || "-u".equalsIgnoreCase(args[i])))
        {
          usage = true;
        }
        else if (("--config".equals(args[i]) || "-config".equals(args[i])))
        {
          // --config is matched case-sensitively, unlike the other flags. The path is applied
          // immediately, before logging and the pool are set up further down.
          if (i < args.length - 1)
          {
            i++;
            // switch to the given config path
            Global.changePathToConfig(args[i]);
          }
          else
          {
            System.err.println("Missing argument for --config");
            usage = true;
            break;
          }
        }
        else if (("--archive".equalsIgnoreCase(args[i])))
        {
          // archiving is the default mode, nothing to set
        }
        else
        {
          // A value-taking option without its value, such as a trailing "-m", fails its own test
          // and ends up here as unknown.
          System.err.println("Unknown parameter: " + args[i]);
          usage = true;
          break;
        }
      }

      // Usage is printed through Log before initLogFile has run.
      if (usage)
      {
        Log.message("Usage: ArchivScheduler [--config  <path-to-config>] [--restore fromid toid] [--projektid id] [--attachments [--maxage age]]");
        System.exit(1);
      }

      // Now we need to set up logging.
      initLogFile("");

      // This connection carries the main transaction. Some helpers take further connections from
      // the same pool for streaming reads or immediate updates.
      IConnectionPool pool = DBConnectionPoolFactory.getPool();

      Connection con = pool.getCon();

      //	Disable auto-commit for this connection, so
      //  we have control over the transactions:
      try
      {
        // With auto-commit off, nothing written through con is persisted until the commit below. A
        // rollback in a helper discards everything done on con since the last commit.
        con.setAutoCommit(false);

        // The project-wide archive or restore below runs only when no case id is given.
        if (caseid > 0)
        {
          // In per-case mode, getFromArchive is called with caseid as both bounds, so the BETWEEN
          // filter matches only that one id.
          if (restore)
          {
            Log.message("##>\n##> Mode: Restore Case-ID: " + caseid + "\n##>");
            getFromArchive(con, projektid, caseid, caseid);
          }
          else if (atts)
          {
            Log.message("##>\n##>Externalize attachments Case-ID: " + caseid);
            externalizeAttachmentsForCase(con, caseid);
          }
          else
          {
            Log.message("##>\n##>Externalize cases Case-ID: " + caseid);
            putIntoArchiveForCase(con, caseid);
          }

        }
        else if (!restore)
        {
          // maxage only has an effect here: it overrides each project's minalter in the
          // project-wide attachment run.
          Log.message("##>\n##>Mode: Archive\n##>");

          if (atts)
          {
            Log.message("##>\n##>Externalize attachments");
            externalizeAttachments(con, projektid, maxage);
          }
          else
          {
            Log.message("##>\n##>Externalize cases");
            putIntoArchive(con, projektid);
          }
        }
        else
        {
          Log.message("##>\n##>Mode: Restore\n##>");
          getFromArchive(con, projektid, restoreFrom, restoreTo);
        }

        // Auto-commit was switched off above, so this commits unless a callee switched it back on.
        if (!con.getAutoCommit())
        {
          con.commit();
        }
      }
      finally
      {
        //      Release this connection back to the pool,
        //      even if there was a problem.
        pool.releaseCon(con);
      }
    }
    catch (Exception ex)
    {
      Log.exception(ex);
    }

    // Reached after success and after a logged exception alike, so the exit code does not reflect
    // failure.
    System.exit(0);
  }

  /**
   * Archives a single case. It logs and returns when the id is unknown or the case is already
   * archived. It works out the project through the case's customer, because the project id is
   * stored on the customer. After a successful archive it marks the case, deletes its questions
   * and stamps the project's lastrun.
   */
  private static void putIntoArchiveForCase (Connection con, int caseid)
  {
    try
    {
      Case vorgang = API.getServerAPI().getCaseAPI().load(con, caseid);

      if (vorgang == null)
      {
        Log.message("No case found for id: " + caseid);

        return;
      }

      if (vorgang.isArchived())
      {
        Log.message("Case with Id " + caseid + " is already archived.");

        return;
      }

      // Each load runs on con, so it sees uncommitted changes made earlier in this transaction.
      Customer kunde = API.getServerAPI().getCustomerAPI().load(con, vorgang.getCustomerId());
      Project projekt = API.getServerAPI().getProjectAPI().load(con, kunde.getProjectId());
      ICaseArchive caseArchive = CaseArchiveFactory.getCaseArchive(con, projekt);

      try
      {
        // The case is marked and its questions are deleted only when the archive reports success.
        // A false result leaves the case untouched, and nothing is rolled back.
        if (caseArchive.putIntoArchive(con, projekt, vorgang))
        {
          try
          {
            vorgang.setArchived(true);
            API.getServerAPI().getCaseAPI().store(con, vorgang);

            List<Question> loadQuestion = API.getServerAPI().getCaseAPI().loadQuestion(con, vorgang.getId());

            if (loadQuestion != null)
            {
              for (Question question : loadQuestion)
              {
                remove(con, question);
              }

            }
            // Runs on its own auto-commit connection, so the timestamp is stored even if con is
            // later rolled back.
            updateLastRun(projekt.getId());
          }
          catch (Exception e)
          {
            Log.message("Exception: " + e.getMessage());
            Log.exception(e);

            con.rollback();
          }
        }
      }
      catch (Exception e)
      {
        // The rollback itself can throw SQLException, which the outer catch only logs.
        con.rollback();
        Log.exception(e);
      }
    }
    catch (SQLException e)
    {
      Log.exception(e);
    }
  }

  /**
   * Sets projektarchiv.lastrun for one project to the current time in epoch milliseconds. It uses
   * a separate pooled connection with auto-commit on, so the update is committed at once and does
   * not depend on the caller's transaction. The connection goes back to the pool even when the
   * update fails.
   */
  private static void updateLastRun (final int id) throws Exception
  {
    Connection queryConnection = null;
    IConnectionPool pool = DBConnectionPoolFactory.getPool();

    try
    {
      queryConnection = pool.getCon();
      queryConnection.setAutoCommit(true);

      PreparedStatement ps = null;
      ResultSet rs = null;
      try
      {
        ps = queryConnection.prepareStatement("UPDATE projektarchiv SET lastrun = ? WHERE projektid = ?");
        ps.setLong(1, System.currentTimeMillis());
        ps.setInt(2, id);
        ps.executeUpdate();
      }
      finally
      {
        DbUtils.closeQuietly(rs);
        DbUtils.closeQuietly(ps);
      }
    }
    finally
    {
      pool.releaseCon(queryConnection);
    }
  }

  /**
   * Externalizes every attachment of one case that is not yet external. It first handles the
   * attachments of the question emails, then those of the answer emails. The ids are streamed from
   * a separate auto-commit connection, while each load and externalize call runs on con inside the
   * caller's transaction.
   */
  private static void externalizeAttachmentsForCase (final Connection con, final int caseid) throws Exception
  {
    Connection queryConnection = null;
    IConnectionPool pool = DBConnectionPoolFactory.getPool();

    try
    {
      queryConnection = pool.getCon();
      queryConnection.setAutoCommit(true);
      // EMails zu verarbeiten
      PreparedStatement ps = null;
      ResultSet rs = null;

      try
      {
        String qry = "SELECT a.id, a.filename FROM attachment a " + " INNER JOIN email e ON e.id = a.emailid " + " INNER JOIN frage f ON f.emailid = e.id " + " INNER JOIN teilprojekt t ON f.teilprojektid = t.id " + " WHERE " + " f.vorgangid = ? " + " AND a.filename NOT LIKE 'extern://%'";
        ps = queryConnection.prepareStatement(qry, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

        // On MySQL, a fetch size of Integer.MIN_VALUE makes the driver stream rows one at a time
        // instead of buffering the whole result. The connection is then busy until all rows are
        // read, which is why the writes go through con.
        if (MXProperties.getDBAppendix().startsWith("mysql"))
        {
          ps.setFetchSize(Integer.MIN_VALUE);
        }

        ps.setLong(1, caseid);
        rs = ps.executeQuery();

        int cnt = 0;
        while (rs.next())
        {
          int aid = rs.getInt(1);
          Attachment att = API.getServerAPI().getAttachmentAPI().load(con, aid);
          API.getServerAPI().getAttachmentAPI().externalize(con, att);
          ++cnt;

          // A progress line is logged after every 1000 attachments, counted separately for
          // questions and for answers.
          if (cnt % 1000 == 0)
          {
            Log.message(cnt + " Attachments ausgelagert aus Fragen");
          }
        }
      }
      finally
      {
        DbUtils.closeQuietly(rs);
        DbUtils.closeQuietly(ps);
      }

      PreparedStatement ps2 = null;
      ResultSet rs2 = null;
      try
      {
        // Reaches answer emails through antwort.frageid, because answer emails link to the case
        // only through their question.
        String qry2 = "SELECT a.id AS id, a.filename FROM attachment a " + " INNER JOIN email e ON e.id = a.emailid " + " INNER JOIN antwort an ON an.emailid = e.id " + " INNER JOIN frage f ON f.id = an.frageid " + " INNER JOIN teilprojekt t ON f.teilprojektid = t.id " + " WHERE   " + " f.vorgangid = ? " + " AND a.filename NOT LIKE 'extern://%'";

        ps2 = queryConnection.prepareStatement(qry2, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

        if (MXProperties.getDBAppendix().startsWith("mysql"))
        {
          ps2.setFetchSize(Integer.MIN_VALUE);
        }

        ps2.setLong(1, caseid);

        rs2 = ps2.executeQuery();

        int cnt = 0;
        while (rs2.next())
        {
          int aid = rs2.getInt("id");
          Attachment att = API.getServerAPI().getAttachmentAPI().load(con, aid);
          API.getServerAPI().getAttachmentAPI().externalize(con, att);
          ++cnt;

          if (cnt % 1000 == 0)
          {
            Log.message(cnt + " Attachments ausgelagert aus Antworten");
          }
        }
      }
      finally
      {
        DbUtils.closeQuietly(rs2);
        DbUtils.closeQuietly(ps2);
      }
    }
    finally
    {
      pool.releaseCon(queryConnection);
    }
  }

  /**
   * Walks every projektarchiv row with aktiv = 1. For each project that passes the projektid
   * filter, it externalizes attachments of questions finished before that project's age cutoff. A
   * projektid of 0 means all projects.
   */
  private static void externalizeAttachments (final Connection con, final int projektid, final int maxage) throws Exception
  {
    PreparedStatement pa = null;
    ResultSet rsa = null;

    try
    {
      pa = con.prepareStatement("SELECT id, minalter, projektid, basepath FROM projektarchiv WHERE aktiv = 1");

      rsa = pa.executeQuery();

      Log.message("Beginne mit dem Auslagern von Attachments.");
      while (rsa.next())
      {
        // A maxage of 0 means "not given", and the per-project minalter applies instead. For
        // example, maxage 0 with minalter 60 gives 60 days, while -m 30 forces 30 days for every
        // project.
        int archivAlter = (maxage == 0) ? rsa.getInt("minalter") : maxage;
        int pid = rsa.getInt("projektid");
        Calendar calendar = Calendar.getInstance();
        // The cutoff is now minus the age in days, in epoch milliseconds. With 30 days, a question
        // finished 31 days ago is below the threshold and is processed, while one finished 29 days
        // ago is not.
        calendar.add(Calendar.DAY_OF_YEAR, -1 * archivAlter);
        long threshold = calendar.getTimeInMillis();
        if ((projektid == 0 || projektid == pid))
        {
          Log.message("Projekt: " + pid + ": Maximales Alter betr\u00e4gt " + archivAlter + " Tage");
          Log.message("Betrachte Fragen erledigt vor: " + new SimpleDateFormat("EEE d. MMM  yyyy, HH:mm").format(calendar.getTime()) + " / " + threshold);
          externalizeAttachementsIntern(con, threshold, pid);
        }
      }
    }

    finally
    {
      DbUtils.closeQuietly(rsa);
      DbUtils.closeQuietly(pa);
    }
  }

  /**
   * Externalizes the attachments of one project's done ("erledigt") questions whose
   * bearbeitungsende lies before the threshold. The same filter is then applied to those
   * questions' answers. The ids are streamed from a separate pooled connection, while load and
   * externalize go through con.
   */
  private static void externalizeAttachementsIntern (final Connection con, final long threshold, final int pid) throws Exception
  {
    IConnectionPool pool = DBConnectionPoolFactory.getPool();
    Connection queryConnection = null;
    try
    {
      queryConnection = pool.getCon();
      // EMails zu verarbeiten
      PreparedStatement ps = null;
      ResultSet rs = null;

      try
      {
        // bearbeitungsende is compared with the threshold as a long, which matches the
        // epoch-millisecond value computed by the caller.
        String qry = "SELECT a.id AS aid, a.filename FROM attachment a " + "INNER JOIN email e ON e.id = a.emailid " + "INNER JOIN frage f ON f.emailid = e.id " + "INNER JOIN teilprojekt t ON f.teilprojektid = t.id " + "WHERE f.status='erledigt'" + " AND f.bearbeitungsende < ?" + " AND t.projektid = ?" + " AND a.filename NOT LIKE 'extern://%' ORDER BY a.id";
        ps = queryConnection.prepareStatement(qry, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

        if (MXProperties.getDBAppendix().startsWith("mysql"))
        {
          ps.setFetchSize(Integer.MIN_VALUE);
        }

        ps.setLong(1, threshold);
        ps.setInt(2, pid);
        rs = ps.executeQuery();

        int cnt = 0;
        while (rs.next())
        {
          int aid = rs.getInt("aid");
          Attachment att = API.getServerAPI().getAttachmentAPI().load(con, aid);

          API.getServerAPI().getAttachmentAPI().externalize(con, att);

          ++cnt;

          if (cnt % 1000 == 0)
          {
            Log.message(cnt + " Attachments ausgelagert aus Fragen");
          }
        }
      }
      finally
      {
        DbUtils.closeQuietly(rs);
        DbUtils.closeQuietly(ps);
      }

      PreparedStatement ps2 = null;
      ResultSet rs2 = null;
      try
      {
        // Same filter as the question query, but it reaches attachments of answer emails through
        // antwort. No ORDER BY is used here.
        String qry2 = "SELECT a.id AS aid, a.filename FROM attachment a " + "INNER JOIN email e ON e.id = a.emailid " + "INNER JOIN antwort an ON an.emailid = e.id " + "INNER JOIN frage f ON f.id = an.frageid " + "INNER JOIN teilprojekt t ON f.teilprojektid = t.id " + "WHERE f.status='erledigt'" + " AND f.bearbeitungsende < ?" + " AND t.projektid = ?" + " AND a.filename NOT LIKE 'extern://%'";

        Log.message("Betrachte Antworten von Fragen erledigt vor: " + new SimpleDateFormat("EEE d. MMM  yyyy, HH:mm").format(new Date(threshold)));
        ps2 = queryConnection.prepareStatement(qry2, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

        if (MXProperties.getDBAppendix().startsWith("mysql"))
        {
          ps2.setFetchSize(Integer.MIN_VALUE);
        }

        ps2.setLong(1, threshold);
        ps2.setInt(2, pid);

        rs2 = ps2.executeQuery();

        int cnt = 0;
        while (rs2.next())
        {
          int aid = rs2.getInt("aid");
          Attachment att = API.getServerAPI().getAttachmentAPI().load(con, aid);
          API.getServerAPI().getAttachmentAPI().externalize(con, att);
          ++cnt;

          if (cnt % 1000 == 0)
          {
            Log.message(cnt + " Attachments ausgelagert aus Antworten");
          }
        }
      }
      finally
      {
        DbUtils.closeQuietly(rs2);
        DbUtils.closeQuietly(ps2);
      }
    }
    finally
    {
      pool.releaseCon(queryConnection);
    }
  }

  /**
   * Restores every archived case whose id lies between restoreFrom and restoreTo, inclusive, in
   * ascending id order. A prid other than 0 limits this to that project. Each result message is
   * logged in German.
   */
  private static void getFromArchive (final Connection con, final int prid, final int restoreFrom, final int restoreTo) throws SQLException, IOException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      // Only cases with archiv=1 are selected. The project comes from the case's customer row.
      ps = con.prepareStatement("SELECT v.id AS vid, k.projektid AS pid FROM vorgang v INNER JOIN kunde k ON v.kundenid = k.id WHERE v.archiv=1 AND v.id BETWEEN ? AND ? ORDER BY 1");
      ps.setInt(1, restoreFrom);
      ps.setInt(2, restoreTo);

      rs = ps.executeQuery();

      while (rs.next())
      {
        int id = rs.getInt("vid");
        int pid = rs.getInt("pid");
        Case vorgang = API.getServerAPI().getCaseAPI().load(con, id);
        Project project = API.getServerAPI().getProjectAPI().load(con, pid);
        ICaseArchive caseArchive = CaseArchiveFactory.getCaseArchive(con, project);

        // The filter runs after the case, the project and the case archive are loaded, so skipped
        // cases still cost those loads.
        if (prid != 0 && project.getId() != prid)
        {
          // if the id is used, handle only this projects
          continue;
        }

        ArchiveMessage msg = caseArchive.restoreFromArchive(con, project, vorgang);

        Log.message("Case " + vorgang.getId() + ": " + msg.getLocalizedMessage(Locale.GERMANY));
      }
    }
    finally
    {
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(ps);
    }
  }

  /**
   * Reads the archive settings of every projektarchiv row with aktiv >= 1 on con. The archiving
   * itself runs on a separately pooled connection with auto-commit off, which is committed once
   * after all projects and is always released. A projektid of 0 processes every project.
   */
  private static void putIntoArchive (final Connection con, final int projektid) throws SQLException
  {
    // Because this connection is committed only at the end, a rollback in archive discards all
    // uncommitted work on it, including cases already handled earlier in the run.
    Connection queryCasesPs = DBConnectionPoolFactory.getPool().getCon();
    queryCasesPs.setAutoCommit(false);

    PreparedStatement pa = null;
    ResultSet rsa = null;

    try
    {
      pa = con.prepareStatement("SELECT id, minalter, projektid, basepath FROM projektarchiv WHERE aktiv >= 1");

      rsa = pa.executeQuery();

      while (rsa.next())
      {
        // for each project in the projectarchive table
        int archivAlter = rsa.getInt("minalter");
        int projectIdFromProjectArchiveTable = rsa.getInt("projektid");

        if (projektid != 0 && projektid != projectIdFromProjectArchiveTable)
        {
          // if the id is used, handle only this projects
          continue;
        }
        // Receives the separate connection, so case loads, deletions and the lastrun update all
        // belong to its single transaction.
        archiveForEachCaseInProject(queryCasesPs, archivAlter, projectIdFromProjectArchiveTable);
      }
      if (!queryCasesPs.getAutoCommit())
      {
        queryCasesPs.commit();
      }
    }
    finally
    {
      DbUtils.closeQuietly(rsa);
      DbUtils.closeQuietly(pa);
      DBConnectionPoolFactory.getPool().releaseCon(queryCasesPs);
    }
  }

  /**
   * Archives one project. The age cutoff is now minus minalter days. Each selected case goes
   * through archive, and lastrun is then written on the same connection, so it is committed
   * together with the cases. With minalter 90, a case whose latest question finished 91 days ago
   * qualifies, while 89 days does not.
   */
  private static void archiveForEachCaseInProject (final Connection con, final int archivAlter,
      final int projectIdFromProjectArchiveTable) throws SQLException
  {
    Project projekt = API.getServerAPI().getProjectAPI().load(con, projectIdFromProjectArchiveTable);
    // The archive settings are loaded onto the project before CaseArchiveFactory chooses the
    // archive implementation for it.
    API.getServerAPI().getProjectAPI().loadArchiveSettings(con, projekt);
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.DAY_OF_YEAR, -1 * archivAlter);
    ICaseArchive caseArchive = CaseArchiveFactory.getCaseArchive(con, projekt);
    long threshold = calendar.getTimeInMillis();
    Map<Integer, Long> casesIdToYoungestAge = selectCasesToArchive(con, projectIdFromProjectArchiveTable, threshold);
    for (Integer vid : casesIdToYoungestAge.keySet())
    {
      archive(con, vid, caseArchive, projekt);
    }
    // Runs even when no case was selected, so lastrun records the attempt rather than actual
    // archiving.
    updateProjectArchivLastRun(con, projectIdFromProjectArchiveTable, System.currentTimeMillis());
  }

  /**
   * Returns the candidate cases of one project, each mapped to the latest bearbeitungsende among
   * its questions. The query keeps cases that are not standard cases, not archived and not
   * deleted, and that have no unfinished original question (orgin=0). Java then keeps only those
   * whose latest finish lies before the threshold, so a case qualifies only if its most recently
   * finished question is old enough. Callers use just the keys, and a HashMap gives no iteration
   * order.
   */
  private static Map<Integer, Long> selectCasesToArchive (final Connection con, final int projectIdFromProjectArchiveTable,
      final long threshold) throws SQLException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    HashMap<Integer, Long> vidYounges = new HashMap<>();
    try
    {
      // find all cases of the project whose questions are all done
      ps = con.prepareStatement("SELECT v.id AS vid, MAX(f.bearbeitungsende) AS editingend FROM vorgang v " + "INNER JOIN frage f ON v.id = f.vorgangid  " + "INNER JOIN teilprojekt t ON t.id = f.teilprojektid "
          + "WHERE v.standardvorgang = 0  " + "AND v.archiv = 0 AND v.geloeschtam = 0 " + "AND t.projektid = ? " + "GROUP BY v.id "
          + "HAVING 0 = (SELECT COUNT(*) FROM frage fr  " + " WHERE fr.status <> 'erledigt' AND fr.orgin=0 AND fr.vorgangid = v.id)",
          ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

      if (MXProperties.isMySql())
      {
        // Streaming mode on MySQL, as in the attachment queries. The map still collects every
        // qualifying id in memory.
        ps.setFetchSize(Integer.MIN_VALUE); // prevent OutOfMemoryError by setting fetch size = integer min value
      }

      ps.setInt(1, projectIdFromProjectArchiveTable);
      rs = ps.executeQuery();

      while (rs.next())
      {
        MemoryDebugger.out();
        int vid = rs.getInt("vid");
        long youngest = rs.getLong("editingend");
        // MAX(bearbeitungsende) is the youngest finishing time. If even that is older than the
        // cutoff, every question of the case is.
        if (youngest < threshold)
        {
          vidYounges.put(vid, youngest);
        }
      }
    }
    finally
    {
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(ps);
    }
    return vidYounges;
  }

  /**
   * Writes lastrun on the given connection, so it becomes visible only when that connection
   * commits.
   */
  private static void updateProjectArchivLastRun (final Connection con, final int projectId, final long lastRun) throws SQLException
  {
    PreparedStatement psu = null;
    try
    {
      psu = con.prepareStatement("UPDATE projektarchiv SET lastrun = ? WHERE projektid = ?");
      psu.setLong(1, lastRun);
      psu.setInt(2, projectId);
      psu.executeUpdate();
    }
    finally
    {
      DbUtils.closeQuietly(psu);
    }
  }

  /**
   * Archives one case in the same way as putIntoArchiveForCase, but with the project and archive
   * supplied by the caller. It also does not update lastrun, because archiveForEachCaseInProject
   * does that once per project. Unknown ids and already archived cases are skipped silently.
   */
  private static void archive (final Connection con, final int vid, final ICaseArchive caseArchive, final Project project) throws SQLException
  {
    Case vorgang = API.getServerAPI().getCaseAPI().load(con, vid);
    if (vorgang != null)
    {

      if (vorgang.isArchived())
      {
        return;
      }

      try
      {
        // A false result leaves the case unarchived and its rows in place. An exception here,
        // including one from the rollback in the inner catch, triggers a rollback of the whole
        // connection.
        if (caseArchive.putIntoArchive(con, project, vorgang))
        {
          try
          {
            vorgang.setArchived(true);
            API.getServerAPI().getCaseAPI().store(con, vorgang);

            List<Question> loadQuestion = API.getServerAPI().getCaseAPI().loadQuestion(con, vorgang.getId());

            if (loadQuestion != null)
            {
              for (Question question : loadQuestion)
              {
                remove(con, question);
              }
            }
          }
          catch (Exception e)
          {
            Log.exception(e);

            con.rollback();
          }
        }
      }
      catch (Exception e)
      {
        con.rollback();
        Log.exception(e);
      }
    }
  }

  /**
   * Deletes a question with everything attached to it. First each answer is deleted through the
   * answer overload. Then the keywords, staff log, attachments, text-module entries,
   * metainformation and checklist log are removed. The question row follows, and its email comes
   * last.
   */
  protected static void remove (final Connection con, final Question frage) throws SQLException
  {
    // The answers are loaded before any deletion, while the question row still exists.
    Iterator<Answer> ait = API.getServerAPI().getQuestionAPI().loadAnswers(con, frage.getId(), true).iterator();

    while (ait.hasNext())
    {
      Answer antwort = ait.next();
      remove(con, antwort);
    }

    removeSchlagworte(con, frage);
    removeLog(con, frage);
    removeAttachments(con, frage);
    removeTextbausteine(con, frage);
    removeMetainformation(con, frage);
    removeChecklistlog(con, frage);

    {
      PreparedStatement ps = null;
      try
      {
        ps = con.prepareStatement("DELETE FROM frage WHERE id = ?");
        ps.setInt(1, frage.getId());
        int result = ps.executeUpdate();

        Log.message("frage " + frage.getId() + " deleted with result-code: " + result);

        // The email is deleted only after the question row that refers to it, and only if that
        // DELETE did not throw.
        removeEmail(con, frage);
      }
      finally
      {
        DbUtils.closeQuietly(ps);
      }
    }
  }

  /**
   * Deletes the checklist log entries of one question and logs how many rows went.
   */
  private static void removeChecklistlog (final Connection con, final Question frage) throws SQLException
  {
    PreparedStatement ps = null;
    try
    {
      ps = con.prepareStatement("DELETE FROM checklist_frage_log WHERE frageid = ?");
      final int questionId = frage.getId();
      ps.setInt(1, questionId);

      final int result = ps.executeUpdate();
      Log.message("checklistlog: " + result + " entries deleted for question " + questionId);
    }
    finally
    {
      DbUtils.closeQuietly(ps);
    }

  }

  /**
   * Takes any Email, so it serves both questions and answers. The rows are keyed by email id, and
   * the log label depends only on whether the object is an Answer.
   */
  private static void removeMetainformation (final Connection con, final Email email) throws SQLException
  {
    PreparedStatement ps = null;
    try
    {
      ps = con.prepareStatement("DELETE FROM metainformation WHERE emailid = ?");
      ps.setInt(1, email.getEmailId());

      final int result = ps.executeUpdate();
      String type = (email instanceof Answer) ? "answer" : "question";
      Log.message("metainformation: " + result + " entries deleted for " + type + ' ' + email.getEmailId());

    }
    finally
    {
      DbUtils.closeQuietly(ps);
    }

  }

  /**
   * Deletes an answer: its attachments, metainformation and the annotations of its case, then the
   * answer row, then its email.
   */
  protected static void remove (final Connection con, final Answer antwort) throws SQLException
  {
    removeAttachments(con, antwort);
    removeMetainformation(con, antwort);
    removeAnnotation(con, antwort);

    PreparedStatement ps = null;

    try
    {
      ps = con.prepareStatement("DELETE FROM antwort WHERE id = ?");
      ps.setInt(1, antwort.getId());
      int result = ps.executeUpdate();

      Log.message("antwort " + antwort.getId() + " deleted with result-code: " + result);

      removeEmail(con, antwort);
    }
    finally
    {
      DbUtils.closeQuietly(ps);
    }
  }

  /**
   * Deletes every annotation of the case the answer belongs to, not only the answer's own. The
   * case id is found through the answer's question. When a question has several answers, the first
   * call deletes them all and later calls report 0.
   */
  private static void removeAnnotation (final Connection con, final Answer answer) throws SQLException
  {
    PreparedStatement ps = null;
    try
    {
      // Annotations belong to the answer's case, found through its question.
      ps = con.prepareStatement("DELETE FROM annotation WHERE caseid = (SELECT vorgangid FROM frage WHERE id = ?)");
      final int answerId = answer.getId();
      // The subquery depends on the question row, which is why answers are removed before their
      // question.
      ps.setInt(1, answer.getQuestionId());

      final int result = ps.executeUpdate();
      Log.message("annotation: " + result + " entries deleted for answer " + answerId);

    }
    finally
    {
      DbUtils.closeQuietly(ps);
    }
  }

  /**
   * Deletes an email row, preceded by its attachments. The question and answer paths have already
   * removed those attachments by this point, so this call finds none left there.
   */
  protected static void removeEmail (final Connection con, final Email antwort) throws SQLException
  {
    removeAttachments(con, antwort);
    PreparedStatement ps = null;
    try
    {
      ps = con.prepareStatement("DELETE FROM email WHERE id = ?");
      ps.setInt(1, antwort.getEmailId());

      int result = ps.executeUpdate();

      Log.message("email " + antwort.getEmailId() + " deleted with result-code: " + result);
    }
    finally
    {
      DbUtils.closeQuietly(ps);
    }
  }

  /**
   * Deletes the staff log (mitarbeiterlog) entries of one question.
   */
  protected static void removeLog (final Connection con, final Question frage) throws SQLException
  {
    PreparedStatement ps = null;
    try
    {
      ps = con.prepareStatement("DELETE FROM mitarbeiterlog WHERE frageid = ?");

      ps.setInt(1, frage.getId());

      final int result = ps.executeUpdate();
      Log.message("Mitarbeiterlog: " + result + " entries deleted for frage " + frage.getId());
    }
    finally
    {
      DbUtils.closeQuietly(ps);
    }
  }

  /**
   * Deletes the question's keyword links in schlagwortfrage.
   */
  protected static void removeSchlagworte (final Connection con, final Question frage) throws SQLException
  {
    PreparedStatement ps = null;

    try
    {
      ps = con.prepareStatement("DELETE FROM schlagwortfrage WHERE frageid = ?");
      ps.setInt(1, frage.getId());
      final int result = ps.executeUpdate();
      Log.message("Schlagwortfrage: " + result + " entries deleted for frage " + frage.getId());
    }
    finally
    {
      DbUtils.closeQuietly(ps);
    }
  }

  /**
   * Clears the three text-module tables for the question's email. They are keyed by email id, not
   * question id, although the log messages show the question id.
   */
  protected static void removeTextbausteine (final Connection con, final Question frage) throws SQLException
  {
    {
      PreparedStatement ps = null;

      try
      {
        ps = con.prepareStatement("DELETE FROM txtsems WHERE emailid = ?");
        ps.setInt(1, frage.getEmailId());

        final int result = ps.executeUpdate();
        Log.message("txtsems: " + result + " entries deleted for frage " + frage.getId());
      }
      finally
      {
        DbUtils.closeQuietly(ps);
      }
    }
    {
      PreparedStatement ps = null;

      try
      {
        ps = con.prepareStatement("DELETE FROM txtlink WHERE emailid = ?");
        ps.setInt(1, frage.getEmailId());

        final int result = ps.executeUpdate();
        Log.message("txtlink: " + result + " entries deleted for frage " + frage.getId());
      }
      finally
      {
        DbUtils.closeQuietly(ps);
      }
    }

    {
      PreparedStatement ps = null;

      try
      {
        ps = con.prepareStatement("DELETE FROM txtindex WHERE emailid = ?");
        ps.setInt(1, frage.getEmailId());

        final int result = ps.executeUpdate();
        Log.message("txtindex: " + result + " entries deleted for frage " + frage.getId());
      }
      finally
      {
        DbUtils.closeQuietly(ps);
      }
    }
  }

  /**
   * Deletes all attachment rows of one email, whether question or answer. The log text says
   * "frage" but shows the email id.
   */
  protected static void removeAttachments (final Connection con, final Email email) throws SQLException
  {
    PreparedStatement ps = null;

    try
    {
      ps = con.prepareStatement("DELETE FROM attachment WHERE emailid = ?");
      ps.setInt(1, email.getEmailId());

      final int result = ps.executeUpdate();
      Log.message("attachment: " + result + " entries deleted for frage " + email.getEmailId());
    }
    finally
    {
      DbUtils.closeQuietly(ps);
    }
  }
}
