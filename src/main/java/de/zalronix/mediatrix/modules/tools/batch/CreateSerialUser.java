/*
 * Command-line batch tool that creates or deletes a numbered series of operator accounts. The
 * constructor parses the arguments into the fields. main then opens one connection with
 * auto-commit off, runs doDelete or doCreate, and commits. Any exception rolls back the whole run.
 * Login names are baseName followed by 1 to amount. In create mode, when a profile with the given
 * name is found, its responsibilities, permissions and id are copied onto every operator,
 * including operators that already existed.
 */
package de.zalronix.mediatrix.modules.tools.batch;

import de.zalronix.base.dbpooling.DBConnection;
import de.zalronix.base.tools.encoder.Crypter;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Permission;
import de.zalronix.mediatrix.data.PermissionProfile;
import de.zalronix.mediatrix.data.Profile;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Der CreateSerialUser erlaubt das Anlegen von Testbenutzern in der Mediatrix ERMS.
 *
 */
public class CreateSerialUser {
  /**
   * These defaults stay in effect for any option not given on the command line.
   */
  protected int amount = 100;
  protected String baseName = "BatchUser";
  protected String mailDomain = "serialusers.example";
  protected String profile = "";
  protected String passwd = "start12";

  protected boolean delete = false;
  protected String role = "";

  /**
   * Parse errors are only logged, so construction continues with whatever fields were already set.
   */
  protected CreateSerialUser(String[] args) {
    try {
      parseCommandLine(args);
    } catch (Exception e) {
      Log.exception(e);
    }
  }

  /**
   * Run it!
   */
  public static void main(String[] args) {
    CreateSerialUser csu = new CreateSerialUser(args);
    Connection conn = null;
    try {
      conn = new DBConnection().getConnection();
      // Auto-commit is turned off so that all accounts in a run are committed or rolled back
      // together. A failure on the 50th user also undoes the first 49.
      conn.setAutoCommit(false);
      if (csu.delete) {
        csu.doDelete(conn);
      } else {
        csu.doCreate(conn);
      }

      // all done, commit all changes ...
      conn.commit();
      conn.close();
      conn = null;
    } catch (Exception e) {
      if (conn != null) {
        try {
          conn.rollback();
          conn.close();
        } catch (SQLException e1) {
          Log.exception(e1);
        }
        conn = null;
      }
      Log.exception(e);
    }
  }

  private void doCreate(Connection conn) throws SQLException {
    Profile profil = null;
    // Only the first result is used. An empty list leaves profil null, and users are then created
    // without permissions, responsibilities or profile ids.
    List<Profile> ergebnis = API.getServerAPI().getProfileAPI().findProfile(conn, profile, "");
    if (ergebnis.size() > 0) {
      profil = ergebnis.get(0);
      API.getServerAPI().getProfileAPI().loadResponsibilities(conn, profil);
      API.getServerAPI().getProfileAPI().loadResponsibilitiesPercent(conn, profil);
    }

    for (int i = 1; i <= amount; i++) {
      // An existing login is not recreated, but it still receives the profile data below, which
      // overwrites its stored permissions and responsibilities.
      Operator agent = API.getServerAPI().getOperatorAPI().loadByLoginName(conn, baseName + i);
      if (agent == null) {
        agent = createMediatrixUser(conn, baseName + i, baseName + " " + i, baseName + i + "@" + mailDomain, passwd, role);
      } else {
        Log.message("Warning: User " + baseName + i + " already there.");
      }
      if (profil != null) {

        // The profile's permissions are copied into a new PermissionProfile rather than assigned
        // by reference.
        PermissionProfile rechte = new PermissionProfile();
        PermissionProfile profilrechte = profil.getPermission();
        Iterator ri = profilrechte.getAllPermissions().iterator();
        Iterator zi = profil.getResponsibilities().iterator();

        Vector zustaendig = new Vector();
        while (zi.hasNext()) {
          Subproject tp = (Subproject) zi.next();
          zustaendig.add(tp);
          Log.message("Zuständig in " + tp.getName());
          agent.addResponsibility(tp);
        }

        while (ri.hasNext()) {
          Permission recht = (Permission) ri.next();
          rechte.add(recht);
        }

        agent.setPermissionProfile(rechte);
        agent.setResponsibilities(profil.getResponsibilities());
        agent.setResponsibilityPercent(profil.getResponsibilityPercent());

        Vector pids = new Vector();
        // Each operator is linked to exactly one profile id, the id of the profile that was found.
        pids.add(new Integer(profil.getId()));

        agent.setProfileIDs(pids);
        // All four stores use the same connection, so they belong to the run's single transaction.
        API.getServerAPI().getOperatorAPI().storeResponsibilities(conn, agent);
        API.getServerAPI().getOperatorAPI().storePermission(conn, agent);
        API.getServerAPI().getOperatorAPI().storeProfileIDs(conn, agent);
        API.getServerAPI().getOperatorAPI().store(conn, agent);
      }
    }
  }

  private void doDelete(Connection conn) throws SQLException {
    // Missing logins produce a warning and are skipped. They do not abort the transaction.
    for (int i = 1; i <= amount; i++) {
      Operator agent = API.getServerAPI().getOperatorAPI().loadByLoginName(conn, baseName + i);
      if (agent == null) {
        Log.message("Warning: User " + baseName + i + " not there.");
      } else {
        API.getServerAPI().getOperatorAPI().delete(conn, agent);
      }
    }
  }

  /**
   * With no arguments, the usage text is printed and the JVM exits before any database work.
   * Options are matched case-insensitively. An option that needs a value is ignored when it is the
   * last argument. The value token is also checked as an option on the next pass, and a repeated
   * option overrides the earlier one.
   */
  private void parseCommandLine(String[] args) {
    if (args.length == 0) {
      showUsage();
      System.exit(0);
    }
    for (int i = 0; i < args.length; i++) {
      if (args[i].equalsIgnoreCase("-profile") && args.length > i + 1) {
        profile = args[i + 1];
      }
      if (args[i].equalsIgnoreCase("-basename") && args.length > i + 1) {
        baseName = args[i + 1];
      }
      if (args[i].equalsIgnoreCase("-amount") && args.length > i + 1) {
        try {
          // An unparsable amount keeps the previous value. An amount of 0 or less makes both
          // create and delete loops do nothing.
          amount = Integer.parseInt(args[i + 1]);
        } catch (Exception e) {
          System.err.println("Anzahl konnte nicht gelesen werden.");
        }
      }
      if (args[i].equalsIgnoreCase("-maildomain") && args.length > i + 1) {
        mailDomain = args[i + 1];
      }
      if (args[i].equalsIgnoreCase("-passwd") && args.length > i + 1) {
        passwd = args[i + 1];
      }
      if (args[i].equalsIgnoreCase("-delete")) {
        delete = true;
      }
      if (args[i].equalsIgnoreCase("-role") && args.length > i + 1) {
        role = args[i + 1];
      }
      if (args[i].equalsIgnoreCase("-usage")) {
        // Unlike the no-argument case, -usage prints the help and then continues with the run.
        showUsage();
      }
    }
    if (!delete) {
      Log.message("Creating:   " + amount + " users");
    }
    if (delete) {
      Log.message("Deleting:   " + amount + " users");
    }
    Log.message("Basename:   " + baseName);
    Log.message("Maildomain: " + mailDomain);
    // The password is masked in the log.
    Log.message("Password:   ********");
    Log.message("Profile:    " + profile);
  }

  private void showUsage() {
    Log.message("# Create serial users in Mediatrix ERMS database ");
    Log.message("# Parameters: ");
    Log.message("# -delete          | Deletes users instead of creating them");
    Log.message("# -amount #        | Sets number of users to create");
    Log.message("# -basename NAME   | Username will be basename + n");
    Log.message("# -maildomain NAME | EMail-Address will be basename + n @ maildomain");
    Log.message("# -passwd PASS     | Default password to set");
    Log.message("# -profile PROFILE | Name of default profile for the users created ");
    Log.message("# -role NAME       | Name of role entry");
  }

  /**
   * ruft die Serverseitige API auf um einen Benutzer zu erzeugen. Das Passwort wird als
   * Digest gesetzt.
   */
  protected static Operator createMediatrixUser(Connection conn, String loginName, String cn, String mail, String defaultpass, String role) throws SQLException {
    // The password field receives the string from Crypter.getDigestString, not the plain text. The
    // operator is stored immediately and returned so that doCreate can attach profile data to it.
    Operator mitarbeiter = new Operator();
    mitarbeiter.setActive(true);
    mitarbeiter.setEmail(mail);
    mitarbeiter.setLogin(loginName);
    mitarbeiter.setName(cn);
    mitarbeiter.setRouting(true);
    mitarbeiter.setRole(role);
    mitarbeiter.setPassword(Crypter.getDigestString(defaultpass));
    mitarbeiter.setAutologin(0);

    Log.message("Mitarbeiter " + mail + " angelegt");
    API.getServerAPI().getOperatorAPI().store(conn, mitarbeiter);
    return mitarbeiter;
  }

}
