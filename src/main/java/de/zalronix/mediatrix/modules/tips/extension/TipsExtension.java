/*
 * Server-side half of the tips module. Each public method takes the client's payload plus a JDBC
 * connection and reads or writes the custom_tips table. A tip with id 0 is new and gets an id from
 * the server sequencer when inserted; any other id points to an existing row. SQL errors are
 * logged and swallowed, so callers get empty, partial or unchanged results instead of exceptions.
 */
package de.zalronix.mediatrix.modules.tips.extension;

import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.modules.businessrules.DefaultMediatrixExtension;
import de.zalronix.mediatrix.modules.businessrules.MXExtension;
import de.zalronix.mediatrix.modules.tips.data.Tip;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Extension defines all tip-related methods available on the server side.
 * All methods are exposed with the prefix 'tips_' - see also the TipsClientExtension class.
 */
@MXExtension(prefix = "tips")
public class TipsExtension extends DefaultMediatrixExtension {

  /**
   * The field holds the list returned by the latest getAllTips call.
   */
  private List<Tip> currTips;

  public TipsExtension() {
    currTips = new ArrayList<Tip>();
  }

  public void register(Connection con) {
    Log.message("Tips:>\nTips:> Extension registered.");
  }

  public Map<String, String> getActiveTips(String para, Connection con) {

    Map<String, String> tips = new HashMap<String, String>();
    // Returns only tips whose activation time is at or before now and whose locale equals para. An
    // activation time of 0 therefore always qualifies.
    try (PreparedStatement ps = con.prepareStatement("SELECT id, content FROM custom_tips where activated_at <= ? AND locale = ?")) {
      ps.setLong(1, System.currentTimeMillis());
      ps.setString(2, para);
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        // Keys are built from the id, so id 7 gives Tip_7. The HashMap keeps no row order.
        tips.put("Tip_".concat(String.valueOf(rs.getInt("id"))), rs.getString("content"));
      }
      rs.close();
      ps.close();
    } catch (final SQLException e) {
      Log.exception(e);
    }
    return tips;
  }

  public List<Tip> getAllTips(String para, Connection con) {
    // Each call replaces the field with a new list, so lists returned earlier are not changed by
    // later reads.
    currTips = new ArrayList<Tip>();
    try (PreparedStatement ps = con.prepareStatement("SELECT id, content, activated_at, last_edited_by, locale, locked_by, locked_at FROM custom_tips")) {
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        Tip tmpTip = new Tip();
        tmpTip.setId(rs.getInt("id"));
        tmpTip.setContent(rs.getString("content"));
        tmpTip.setActive(rs.getLong("activated_at"));
        tmpTip.setLastEditedBy(rs.getString("last_edited_by"));
        tmpTip.setLocale(rs.getString("locale"));
        tmpTip.setLockedBy(rs.getString("locked_by"));
        tmpTip.setLockedAt(rs.getLong("locked_at"));
        currTips.add(tmpTip);
      }
      rs.close();
      ps.close();
    } catch (final SQLException e) {
      Log.exception(e);
    }
    return currTips;
  }

  @Deprecated
  public List<Tip> storeTips(List<Tip> newTips, Connection con) {

    // newTips must be the complete set. After saving, every stored tip whose id is not in newTips
    // is deleted.
    for (Tip t : newTips) {
      if (t.getId() == 0)
        addTip(t, con);
      else
        updateTip(t, con);
    }

    // addTip has already set ids on the new tips, so they match here. A tip whose insert failed
    // has been reset to id 0.
    List<Tip> allTips = getAllTips("", con);

    for (Tip tOld : allTips) {
      boolean found = false;
      for (Tip tNew : newTips) {
        if (tNew.getId() == tOld.getId())
          found = true;
      }
      if (!found)
        deleteTip(tOld, con);
    }

    // Returns the caller's own list, now carrying the assigned ids.
    return newTips;
  }

  public Tip saveOrUpdateTip(Tip t, Connection con) {
    if (t != null) {
      // A null tip is returned as null without touching the database.
      if (t.getId() == 0)
        addTip(t, con);
      else
        updateTip(t, con);
    }
    return t;
  }

  private void updateTip(Tip t, Connection con) {
    try (PreparedStatement psu = con
          .prepareStatement("UPDATE custom_tips SET content = ?, activated_at = ?, last_edited_by = ?, locale = ?, locked_by = ?, locked_at = ? WHERE id = ?")) {
      psu.setString(1, t.getContent());
      psu.setLong(2, t.getActiveAt());
      psu.setString(3, t.getLastEditedBy());
      psu.setString(4, t.getLocale());
      psu.setString(5, t.getLockedBy());
      psu.setLong(6, t.getLockedAt());
      psu.setInt(7, t.getId());
      psu.executeUpdate();
      psu.close();
    } catch (SQLException e) {
      Log.logerror(e);
      Log.exception(e);
    }
  }

  private void addTip(Tip t, Connection con) {
    try (PreparedStatement ps = con
          .prepareStatement("insert into custom_tips (id, content, activated_at, last_edited_by, locale, locked_by, locked_at) values (?,?,?,?,?,?,?)")) {
      // The id is fetched and set on the tip before the insert, so the caller can see it.
      int id = ServerSequencer.GetId("custom_tips");
      t.setId(id);
      ps.setInt(1, id);
      ps.setString(2, t.getContent());
      ps.setLong(3, t.getActiveAt());
      ps.setString(4, t.getLastEditedBy());
      ps.setString(5, t.getLocale());
      ps.setString(6, t.getLockedBy());
      ps.setLong(7, t.getLockedAt());
      ps.execute();
      ps.close();
    } catch (SQLException e) {
      // Resetting the id to 0 marks the tip as unsaved, so saving it again tries another insert.
      t.setId(0);
      Log.logerror(e);
      Log.exception(e);
    }
  }

  public void deleteTip(Tip t, Connection con) {
    // Only the given tip's id is used.
    try (PreparedStatement ps = con.prepareStatement("DELETE FROM custom_tips WHERE id = ?")) {
      ps.setInt(1, t.getId());
      ps.execute();
      ps.close();
    } catch (SQLException e) {
      Log.logerror(e);
      Log.exception(e);
    }
  }

  public Tip getTip(int tipId, Connection con) {
    Tip tip = new Tip();
    try (PreparedStatement ps = con
          .prepareStatement("SELECT id, content, activated_at, last_edited_by, locale, locked_by, locked_at FROM custom_tips WHERE id = ?")) {
      ps.setInt(1, tipId);
      ResultSet rs = ps.executeQuery();
      // If no row matches, reading the columns throws SQLException, which is logged, and the new
      // empty Tip is returned. An error partway through leaves some fields filled in.
      rs.next();
      tip.setId(rs.getInt("id"));
      tip.setContent(rs.getString("content"));
      tip.setActive(rs.getLong("activated_at"));
      tip.setLastEditedBy(rs.getString("last_edited_by"));
      tip.setLocale(rs.getString("locale"));
      tip.setLockedBy(rs.getString("locked_by"));
      tip.setLockedAt(rs.getLong("locked_at"));
      rs.close();
      ps.close();
    } catch (SQLException e) {
      Log.logerror(e);
      Log.exception(e);
    }
    return tip;
  }
}
