/*
 * Reads and writes rows of the aufgabe table over a caller-supplied JDBC connection. On store and
 * on single load it also saves or attaches the task's documents through the document API, keyed by
 * -20 and the task id. Deletion is soft: rows get geloeschtam set to the current time in
 * milliseconds, and every select here requires geloeschtam = 0, so deleted rows drop out of all
 * loads. store inserts or updates depending on whether the id is 0. delete marks the row, collects
 * all its live descendants with the recursive loadChildren, then marks each one. store, delete and
 * getTasks run inside a monitor that SyncFactory returns for a key built from their arguments.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.server.ISTask;
import de.zalronix.mediatrix.data.Task;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;

public class ServerTask extends ServerCommon implements ISTask {



  @Override
  public boolean store(Connection con, Task aufgabe) throws SQLException {
    // The monitor covers the whole insert or update and the document save that follows it.
    synchronized (SyncFactory.getSync().getSyncObject("storeTask", new Object[] { con, aufgabe })) {
      // A null task returns false before any lock-protected SQL runs and without logging.
      if (aufgabe == null) {
        return false;
      }

      try {
        String sql = "";


        // An id of 0 marks a task that has never been stored. Any other id goes down the update
        // branch.
        if (aufgabe.getId() == 0) {
          sql = "insert into aufgabe (id, parentid, status, mitarbeiterid, teilprojektid, kundeid, erstelltvon, aufwandtyp, aufwand, spaetesterstart, faelligkeitsdatum, erstelltam, alarm, titel, body, notiz, gesperrtvon, gesperrtam, geloeschtam, privat) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

          // The new id is written into the caller's Task before the insert, so the object carries
          // it afterwards and the document save at the end links documents to it.
          int newId = ServerSequencer.GetId("aufgabe");

          aufgabe.setId(newId);

          // The twenty placeholders bind in column-list order, with id first.
          try (PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setInt(1, aufgabe.getId());
            ps.setInt(2, aufgabe.getParentid());
            ps.setInt(3, aufgabe.getStatus());
            ps.setInt(4, aufgabe.getOperatorId());
            ps.setInt(5, aufgabe.getSubprojectId());
            ps.setInt(6, aufgabe.getCustomerId());
            ps.setInt(7, aufgabe.getCreatedBy());
            ps.setInt(8, aufgabe.getEffortType());
            ps.setInt(9, aufgabe.getEffort());
            ps.setLong(10, aufgabe.getLatestStart());
            ps.setLong(11, aufgabe.getExpirationDate());
            ps.setLong(12, aufgabe.getCreatedAt());
            ps.setLong(13, aufgabe.getAlarm());
            // Title, body and note are stored in UTFCodec-encoded form, not as raw strings.
            ps.setString(14, UTFCodec.encode(aufgabe.getTitle()));
            ps.setString(15, UTFCodec.encode(aufgabe.getBody()));
            ps.setString(16, UTFCodec.encode(aufgabe.getNotice()));
            ps.setInt(17, aufgabe.getLockedBy());
            ps.setLong(18, aufgabe.getLockedAt());
            ps.setLong(19, aufgabe.getDeletedAt());
            // The boolean is stored as 1 or 0 in privat.
            ps.setInt(20, aufgabe.isPrivate() ? 1 : 0);

            ps.executeUpdate();
          }
        } else {


          // The columns are the same nineteen as the insert, in the same order, and the id is
          // bound last as parameter 20 for the where clause. If no row has that id, nothing
          // changes, no error is raised, documents are still stored and true is returned.
          sql =
              "update aufgabe set parentid = ?, status=? , mitarbeiterid=?, teilprojektid=?, kundeid=?, erstelltvon=?, aufwandtyp=?, aufwand=?, spaetesterstart=?, faelligkeitsdatum=?, erstelltam=? , alarm=?, titel=?, body=?, notiz=?, gesperrtvon=?, gesperrtam=?, geloeschtam=?, privat=? where id=? ";

          try (PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setInt(1, aufgabe.getParentid());
            ps.setInt(2, aufgabe.getStatus());
            ps.setInt(3, aufgabe.getOperatorId());
            ps.setInt(4, aufgabe.getSubprojectId());
            ps.setInt(5, aufgabe.getCustomerId());
            ps.setInt(6, aufgabe.getCreatedBy());
            ps.setInt(7, aufgabe.getEffortType());
            ps.setInt(8, aufgabe.getEffort());
            ps.setLong(9, aufgabe.getLatestStart());
            ps.setLong(10, aufgabe.getExpirationDate());
            ps.setLong(11, aufgabe.getCreatedAt());
            ps.setLong(12, aufgabe.getAlarm());
            ps.setString(13, UTFCodec.encode(aufgabe.getTitle()));
            ps.setString(14, UTFCodec.encode(aufgabe.getBody()));
            ps.setString(15, UTFCodec.encode(aufgabe.getNotice()));
            ps.setInt(16, aufgabe.getLockedBy());
            ps.setLong(17, aufgabe.getLockedAt());
            ps.setLong(18, aufgabe.getDeletedAt());
            ps.setInt(19, aufgabe.isPrivate() ? 1 : 0);

            ps.setInt(20, aufgabe.getId());
            ps.executeUpdate();
          }
        }

        // Runs after either branch, so documents are saved for both new and existing tasks, under
        // the same -20 key that load uses to read them back.
        API.getServerAPI().getDocumentAPI().storeDocuments(con, -20, aufgabe.getId(), aufgabe.getDocuments());
      } catch (SQLException e) {
        throw e;
      } catch (Exception e) {
        Log.exception(e, true);

        return false;
      }

      return true;
    }
  }

  /**
   * Both deprecated methods only forward to store, which picks insert or update from the id
   * itself. For example, insertTask on a task with id 5 performs an update.
   */
  @Deprecated
  public void insertTask(Connection con, Task aufgabe) throws SQLException {
    store(con, aufgabe);
  }

  @Deprecated
  public void updateTask(Connection con, Task aufgabe) throws SQLException {
    store(con, aufgabe);
  }

  @Override
  public Task load(Connection con, int id) throws SQLException {
    Task aufgabe = null;
    // Returns null when no row has this id or when that row is soft-deleted. Documents are
    // attached only when a row was found.
    String sql = "SELECT * FROM aufgabe WHERE geloeschtam =0 AND id = " + id + "";
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      st = con.prepareStatement(sql);
      rs = st.executeQuery();
      if (rs.next()) {
        aufgabe = createTask(con, rs);
      }
      if (aufgabe != null) {
        aufgabe.setDocuments(API.getServerAPI().getDocumentAPI().loadDocuments(con, -20, aufgabe.getId(), false, 0));
      }
    } finally {
      if (rs != null) {
        rs.close();
      }
      if (st != null) {
        st.close();
      }
    }
    return aufgabe;
  }

  /**
   * Returns only the direct children, one level deep, fully built. An empty list means none exist.
   */
  @Override
  public List<Task> loadFirstChild(Connection con, int id) throws SQLException {
    List<Task> aufgaben = new ArrayList<>();
    String sql = "SELECT * FROM aufgabe " +
        "WHERE geloeschtam =0 AND parentid = " + id + "";
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      st = con.prepareStatement(sql);
      rs = st.executeQuery();
      while (rs.next()) {
        aufgaben.add(createTask(con, rs));
      }
    } finally {
      if (rs != null) {
        rs.close();
      }
      if (st != null) {
        st.close();
      }
    }
    return aufgaben;
  }

  /**
   * Returns true unless some live direct child has a status other than 1. A task with no children
   * can close. Grandchildren are not checked.
   */
  @SuppressWarnings ("unused")
  @Override
  public boolean canClose(Connection con, int id) throws SQLException {
    boolean canDoIt = true;
    String sql = "SELECT * FROM aufgabe " +
        "WHERE geloeschtam =0 AND parentid = " + id + " AND " +
        "status <> " + 1;
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      st = con.prepareStatement(sql);
      rs = st.executeQuery();
      if (rs.next()) {
        canDoIt = false;
      }
    } finally {
      if (rs != null) {
        rs.close();
      }
      if (st != null) {
        st.close();
      }
    }
    return canDoIt;
  }



  @Override
  public boolean delete(Connection con, int id) throws SQLException {
    synchronized (SyncFactory.getSync().getSyncObject("store", new Object[] { con, id, this })) {
      PreparedStatement ps = null;

      try {
        String sql = "update aufgabe set geloeschtam = ? where id=? ";

        // The parent is marked first. This does not hide its children from loadChildren, which
        // filters on each child's own geloeschtam and matches only parentid.
        ps = con.prepareStatement(sql);
        ps.setLong(1, System.currentTimeMillis());
        ps.setInt(2, id);
        ps.executeUpdate();
        ps.close();

        HashSet<Task> allChilderens = new HashSet<>();

        // Fills the set with every live descendant at any depth, not just the direct children.
        loadChildren(con, id, allChilderens);

        // Each descendant is marked with its own currentTimeMillis call, so timestamps within one
        // delete can differ slightly.
        for (Task item : allChilderens) {
          deleteChilds(con, item.getId());
        }
      } catch (SQLException e) {
        throw e;
      } catch (Exception e) {
        Log.exception(e, true);

        return false;
      } finally {
        if (ps != null) {
          ps.close();
        }
      }

      return true;
    }
  }

  /**
   * Soft-deletes a single row with the same statement as delete, but without its lock or any
   * recursion.
   */
  private boolean deleteChilds(Connection con, int id) throws SQLException {
    PreparedStatement ps = null;

    try {
      String sql = "update aufgabe set geloeschtam = ? where id=? ";

      ps = con.prepareStatement(sql);
      ps.setLong(1, System.currentTimeMillis());
      ps.setInt(2, id);
      ps.executeUpdate();
      ps.close();
    } catch (SQLException e) {
      throw e;
    } catch (Exception e) {
      Log.exception(e, true);

      return false;
    } finally {
      if (ps != null) {
        ps.close();
      }
    }

    return true;
  }

  /**
   * Walks the tree depth-first. It returns only the direct children of parentid, but when
   * allChilderens is non-null it adds every descendant to that set. Example: with 1→2→3, a call
   * with 1 returns [2] and leaves the set holding 2 and 3. Each Task holds only id and parentid.
   */
  @Override
  public List<Task> loadChildren(Connection con, int parentid, HashSet<Task> allChilderens) throws SQLException {
    List<Task> result = new ArrayList<>();
    Task aufgabe;
    PreparedStatement st = null;
    ResultSet rs = null;

    try {
      st = con.prepareStatement("SELECT id, parentid  FROM aufgabe " +
                                "WHERE geloeschtam =0 AND parentid = ?");

      st.setInt(1, parentid);
      rs = st.executeQuery();
      while (rs.next()) {
        aufgabe = createTask(rs);

        if (aufgabe != null) {
          result.add(aufgabe);
          if (allChilderens != null) {
            allChilderens.add(aufgabe);
          }

        }
      }
      // The result set and statement are closed before recursing, so at most one query stays open
      // across the whole walk. The finally block closes them again.
      rs.close();
      st.close();
      for (Task task : result) {
        loadChildren(con, task.getId(), allChilderens);
      }
    } catch (SQLException e) {
      throw e;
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
   * Builds a partial Task from the id and parentid columns only. All other fields keep their Task
   * defaults. This is enough for the recursive walk, which selects just those two columns.
   */
  private Task createTask(ResultSet rs) throws SQLException {
    Task aufgabe = new Task();

    try {
      aufgabe.setId(rs.getInt("id"));

      aufgabe.setParentid(rs.getInt("parentid"));



      return aufgabe;
    } catch (SQLException e) {
      throw e;
    }


  }

  @Deprecated
  @Override
  public List<Task> loadTasks(Connection con, List<Object> param) throws SQLException {
    return getTasks(con, param);
  }


  /**
   * Splits the list into consecutive copied chunks of at most l elements. For example, five items
   * with l=2 give [a,b], [c,d], [e]. l must be positive: with 0 the index never advances.
   */
  private <T> List<List<T>> chopped(List<T> list, final int l) {
    List<List<T>> parts = new ArrayList<>();
    final int n = list.size();
    for (int i = 0; i < n; i += l) {
      parts.add(new ArrayList<T>(list.subList(i, Math.min(n, i + l))));
    }
    return parts;
  }

  @Override
  @SuppressWarnings ("unchecked")
  public List<Task> getTasks(Connection con, List<Object> param) throws SQLException {
    synchronized (SyncFactory.getSync().getSyncObject("loadAufgaben", new Object[] { con, param })) {
      List<Task> tasks = new ArrayList<>();
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
        // A two-element list is the short form: [mitarbeiterid Integer, List<Integer> of
        // teilprojektid]. Any other size is read as the nine-element filter form below.
        if (param.size() == 2) {
          int mitarbeiterid = ((Integer) param.get(0)).intValue();
          List<Integer> zustaendig = (List<Integer>) param.get(1);

          // An empty teilprojektid list returns an empty result without querying.
          if (zustaendig.isEmpty()) {
            return tasks;
          }

          String resposibilitiesIn = SqlInBuilder.makeSQLInFromList("teilprojektid", TransformList.numbersToStrings(zustaendig), true);
          // Selects live tasks in the given teilprojektid set that are unassigned (mitarbeiterid
          // 0) or assigned to or created by the given id, excluding status 1, earliest
          // faelligkeitsdatum first.
          String sql = "SELECT * FROM aufgabe " +
              "WHERE" + resposibilitiesIn +
              "AND (mitarbeiterid = 0 " +
              "OR (mitarbeiterid = " + mitarbeiterid + " " +
              "OR erstelltvon = " + mitarbeiterid + ")) AND " +
              "status <> " + 1 + " AND " +
              " geloeschtam =0 ORDER BY faelligkeitsdatum";

          st = con.prepareStatement(sql);
          rs = st.executeQuery();
          while (rs.next()) {
            tasks.add(createTask(con, rs));
          }
          // The finally block still closes rs and st after this early return.
          return tasks;
        }

        // Filter form: index 2 is the title text, 3 the status, 4 the privat flag, 5–6 the
        // spaetesterstart bounds and 7–8 the faelligkeitsdatum bounds.
        int mitarbeiterid = ((Integer) param.get(0)).intValue();
        List<Integer> zustaendig = (List<Integer>) param.get(1);

        String titel = (String) param.get(2);
        int status = ((Integer) param.get(3)).intValue();
        boolean privat = ((Boolean) param.get(4)).booleanValue();

        long spaetesterstartVon = ((Long) param.get(5)).longValue();
        long spaetesterstartBis = ((Long) param.get(6)).longValue();

        long faelligkeitsdatumVon = ((Long) param.get(7)).longValue();
        long faelligkeitsdatumBis = ((Long) param.get(8)).longValue();



        // The result is a SQL fragment. A value equal to "%" adds no title condition in the query
        // below.
        titel = likeSettings("", "aufgabe", "titel", titel, false, true);

        // With an empty list no query runs and an empty list is returned.
        if (!zustaendig.isEmpty()) {
          String resposibilitiesIn = SqlInBuilder.makeSQLInFromList("teilprojektid", TransformList.numbersToStrings(zustaendig), true);
          // Unlike the short form, status 1 is not excluded here. privat false applies no filter;
          // it does not mean non-private. Status is filtered only for 0 to 2, so for example -1
          // means any status. A date range applies only when its lower bound is not
          // Long.MIN_VALUE, and both bounds are exclusive. Each active fragment ends with AND, so
          // the closing geloeschtam =0 completes the chain.
          String sql = "SELECT * FROM aufgabe " +
              "WHERE" + resposibilitiesIn +
              "AND (mitarbeiterid = 0 " +
              "OR (mitarbeiterid = " + mitarbeiterid + " " +
              "OR erstelltvon = " + mitarbeiterid + ")) AND " +
              ((privat) ? "privat = 1 AND " : " ") +
              (((status >= 0) && (status <= 2)) ? "status = " + status + " AND " : " ") +
              ((!titel.equals("%")) ? titel : " ") +
              ((spaetesterstartVon != Long.MIN_VALUE) ? "spaetesterstart > " + spaetesterstartVon +
              " AND spaetesterstart < " + spaetesterstartBis + " AND " : " ") +
              ((faelligkeitsdatumVon != Long.MIN_VALUE) ? "faelligkeitsdatum > " + faelligkeitsdatumVon +
              " AND faelligkeitsdatum < " + faelligkeitsdatumBis + " AND " : " ") +
              " geloeschtam =0 ORDER BY faelligkeitsdatum";

          st = con.prepareStatement(sql);
          rs = st.executeQuery();
          while (rs.next()) {
            tasks.add(createTask(con, rs));
          }
        }
        return tasks;
      } finally {
        // closeQuietly accepts null and swallows errors from closing.
        DbUtils.closeQuietly(rs);

        DbUtils.closeQuietly(st);
      }
    }
  }

  @Deprecated
  @Override
  public List<Task> loadTaskFromCostumer(Connection con, List<Object> param) throws SQLException {
    // Deprecated alias that only forwards.
    return loadFromCustomer(con, param);
  }

  @Override
  public List<Task> loadFromCustomer(Connection con, List<Object> param) throws SQLException {
    List<Task> result = new ArrayList<>();

    // param must hold the kundeid as an Integer at index 0. Only live tasks are returned, oldest
    // erstelltam first.
    int kundeID = ((Integer) param.get(0)).intValue();

    try {
      String sql = "SELECT * FROM aufgabe where kundeid=? AND geloeschtam =0 order by erstelltam";
      try (PreparedStatement ps = con.prepareStatement(sql)) {

        ps.setInt(1, kundeID);

        try (ResultSet rs = ps.executeQuery()) {

          while (rs.next()) {
            result.add(createTask(con, rs));
          }
        }
      }
    } catch (SQLException ex) {
      Log.message("SQLException loadAufgabenFromKunde " + ex);
      throw ex;
    } catch (Exception ex) {
      // A non-SQL failure is logged and whatever rows were gathered so far are returned, so the
      // list can be partial.
      Log.exception(ex, true);
    }
    return result;
  }
}
