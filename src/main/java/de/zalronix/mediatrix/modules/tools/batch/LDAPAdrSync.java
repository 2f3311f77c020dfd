/*
 * Copies person entries from a directory server into the address book of one project. The JNDI
 * provider URL comes from the baseurl child of the classpath resource /ldapaddress.xml. Without
 * arguments, it only lists project ids and names and exits. With a project id, each entry that has
 * sn, givenName and mail is looked up by lowercased mail. A matching row has its first and last
 * name updated when they differ. Otherwise a new row is inserted with the next id, and the
 * sequenzer row for adressbuch is advanced.
 */
package de.zalronix.mediatrix.modules.tools.batch;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Sync Email into mediatrix ERMS adressbook.
 * Enter a projectId as parameter to sync
 */

public class LDAPAdrSync {

  /**
   * An instance is created only to reach getClass().getResource. The leading slash resolves the
   * file from the classpath root.
   */
  protected static Element createConfigElement() throws JDOMException, IOException {
    SAXBuilder builder = new SAXBuilder();
    // keine externen Entities aufloesen
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    Document doc = builder.build(
        new LDAPAdrSync().getClass().getResource("/ldapaddress.xml"));
    return doc.getRootElement();
  }

  public static void main(String[] args) {

    DirContext context = null;
    NamingEnumeration<SearchResult>  list = null;
    IConnectionPool dbPool = null;
    Connection c = null;
    try {

      Element root = createConfigElement();

      Hashtable<String,String> env = new Hashtable<String,String>();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      // JDOM's getChild returns null when baseurl is missing, so getText throws and the outer
      // catch logs the failure.
      env.put(Context.PROVIDER_URL, root.getChild("baseurl").getText());

      context   = new InitialDirContext(env);
      int i = 0;

      list = null;
      SearchControls controls = new SearchControls();
      controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

      // An empty name searches from the base given in the provider URL. Subtree scope includes
      // entries at any depth below it.
      list = context.search("", "(objectclass=person)", controls);


      dbPool = DBConnectionPoolFactory.getPool();
      c = dbPool.getCon();
      // In listing mode, the project ids are printed so the caller can choose one. The process
      // exits with status 0.
      if(args.length==0) {
        String qry = "SELECT id, name FROM projekt";
        Statement s = c.createStatement();
        ResultSet rx = s.executeQuery(qry);
        while(rx.next()) {
          Log.message("Projekt: "+rx.getInt("id")+": "+rx.getString("name"));
        }
        rx.close();
        s.close();
        dbPool.releaseCon(c);
        System.exit(0);
      }

      // A non-numeric argument throws here and is caught by the outer catch, so nothing is synced.
      int projektid = Integer.parseInt(args[0]);
      // Because ++i is pre-incremented, the first entry runs with i = 1 and the loop stops when i
      // reaches 50000. At most 49,999 entries are read, and entries that get skipped still count
      // toward that limit.
      while (list.hasMore() && (++i < 50000)) {

        SearchResult entry = list.next();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

          Attributes att = entry.getAttributes();
          Attribute sn = att.get("sn");
          Attribute givenName = att.get("givenName");
          Attribute mail = att.get("mail");
          if(sn!=null && givenName!=null && mail!=null) {
            Log.message(i+": "+ givenName.get() + " " + sn.get() + " <" + mail.get() + ">");
            String email = ((String)mail.get()).trim().toLowerCase();
            String givenNameString = ((String)givenName.get()).trim();
            String snString = ((String)sn.get()).trim();

            ps = c.prepareStatement("SELECT * FROM adressbuch WHERE projektid = ? AND LOWER(email) = ?");
            ps.setInt(1, projektid);
            ps.setString(2, email);
            rs = ps.executeQuery();
            // If several rows match, only the first one returned is considered.
            if(rs.next()) {
              // exists, update
              int id = rs.getInt("id");
              String vn = rs.getString("vorname");
              String nn = rs.getString("name");
              boolean update = false;
              // Names are compared after trimming the stored value and are case-sensitive. A null
              // stored name always triggers an update.
              if(vn==null||!vn.trim().equals(givenNameString)) update = true;
              if(nn==null||!nn.trim().equals(snString)) update = true;
              if(update) {
                PreparedStatement psu = c.prepareStatement("UPDATE adressbuch SET vorname = ?, name = ? WHERE id = ?");
                psu.setString(1, givenNameString);
                psu.setString(2, snString);
                psu.setInt(3, id);
                psu.executeUpdate();
                psu.close();
              }
            }
            else {
              // On an empty table, MAX returns SQL NULL and getInt yields 0, so the first id is 0.
              // With ids 1 to 7, max is 8, the row gets id 8 and sequenzer is set to 9.
              PreparedStatement psm = c.prepareStatement("SELECT MAX(id + 1) FROM adressbuch");
              ResultSet rsm = psm.executeQuery();
              int max=0;
              if(rsm.next()) {
                max = rsm.getInt(1);
              }
              rsm.close();
              psm.close();
              PreparedStatement psi = c.prepareStatement("INSERT INTO adressbuch (id, projektid, firma, vorname, name, email) VALUES (?,?,?,?,?,?)");

              psi.setInt(1, max);
              psi.setInt(2, projektid);
              psi.setString(3, "");
              psi.setString(4, givenNameString);
              psi.setString(5, snString);
              psi.setString(6, email);

              int r = psi.executeUpdate();
              // The sequenzer is advanced only when the insert reports exactly one row.
              if(r==1) {
                PreparedStatement psu = c.prepareStatement("UPDATE sequenzer set maxid = ? WHERE tabellenname = 'adressbuch'");
                psu.setInt(1,max+1);
                psu.executeUpdate();
                psu.close();
              }
              psi.close();
            }
            rs.close();
            ps.close();


          }
        } catch(Exception ex) {
          // Any exception for one entry is logged with the entry's name, and the loop continues
          // with the next entry.
          Log.message("Hatte keine Attribute: " + entry.getName());
          Log.exception(ex);
        } finally {
          // These repeat the closes from the success path so that statements are also released
          // when an exception occurs. Closing an already closed JDBC object has no effect.
          try { if(rs!=null) rs.close(); } catch(Exception e) { Log.exception(e); }
          try { if(ps!=null) ps.close(); } catch(Exception e) { Log.exception(e); }
        }
      }

      list.close();

    } catch (Exception   e) {
      Log.exception(e);
    } finally {
      try { if(list!=null) list.close(); } catch(Exception e) { Log.exception(e); }
      try { if(context!=null) context.close(); } catch(Exception e) { Log.exception(e); }
      // The connection is returned to the pool rather than closed.
      try { if(c!=null) dbPool.releaseCon(c); } catch(Exception e) { Log.exception(e); }
    }


  }

}
