/*
 * Loads and stores one HTML template per subproject together with its attachments, using SQL text
 * that the constructor reads from class properties. Loading reads the template row, then the
 * attachment rows, and takes each attachment's bytes from a DBFile under a per-subproject
 * location. An attachment still found as a plain file on disk is first copied into that DBFile and
 * the disk file is deleted. Storing inserts or updates the template row, then rewrites all
 * attachments: old DBFiles and attachment rows are removed and each current attachment is written
 * again.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.server.ISHTMLTemplate;
import de.zalronix.mediatrix.data.HTMLTemplate;
import de.zalronix.mediatrix.modules.tools.dbfilesys.DBFile;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.dbutils.DbUtils;

public class ServerHTMLTemplate implements ISHTMLTemplate {

   // Server Session Objekte die SQL Statements enthalten.
   protected MXString sloadTemplate;
   protected MXString sinsertTemplate;
   protected MXString supdateTemplate;
   protected MXString sselectSession;
   protected MXString sselectAttachements;
   protected MXString sdeleteAttachements;
   protected MXString sinsertAttachement;
   protected MXString sselectAttachDir;

   /**
    * Any failure is only logged, so statement fields not yet assigned stay null and later calls
    * that use them will fail.
    */
   public ServerHTMLTemplate() {
      try {
         MXProperties p = MXProperties.loadForClass (ServerHTMLTemplate.class);
         sloadTemplate = p.get ("loadTemplate");
         sinsertTemplate = p.get ("insertTemplate");
         supdateTemplate = p.get ("updateTemplate");
         sselectSession = p.get ("selectSession");
         sselectAttachements = p.get ("selectAttachements");
         sdeleteAttachements = p.get ("deleteAttachements");
         sinsertAttachement = p.get ("insertAttachement");
         sselectAttachDir = p.get ("selectAttachDir");
      } catch (Exception ex) {
         Log.exception (ex, true);
      }
   }

   // ISHTMLTemplate
   @Override
   public HTMLTemplate loadFromSubproject (Connection con, int subprojectId) throws SQLException {
      // Returns null when no row matches the subproject id, and only the first row is used. A
      // SQLException is rethrown, while other exceptions, such as an IOException from
      // createTemplate, are logged and give null.
      HTMLTemplate myTemplate = null;
      try {
         PreparedStatement st = null;
         ResultSet rs = null;

         try {
            st = con.prepareStatement (sloadTemplate.toString ());
            st.setInt (1, subprojectId);
            rs = st.executeQuery ();
            // Es kann nur eine Vorlageneintrag pro TP geben
            if (rs.next ()) {
               myTemplate = createTemplate (con, rs);
               // The row is closed before completeTemplate runs, so the attachment queries do not
               // run while this result set is open; closeQuietly in the finally block then closes
               // both again without error.
               rs.close ();
               st.close ();
               myTemplate = completeTemplate (con, myTemplate);
            }
         } finally {
            DbUtils.closeQuietly (rs);
            DbUtils.closeQuietly (st);
         }
         return myTemplate;
      } catch (SQLException ex) {
         throw ex; //SQLException
      } catch (Exception ex) {
         Log.exception (ex, true);
         return null;
      }
   }

   /**
    * Create the template with the data from the result set.
    * @param rs The result set, use the current row.
    * @return If all is ok, a full setup class will delivered.
    */
   private HTMLTemplate createTemplate (Connection con, ResultSet rs) throws SQLException, IOException {
      HTMLTemplate t = new HTMLTemplate ();
      // The flag is set because the object comes from a stored row; store sets the same flag after
      // writing.
      t.setPersistent (true);
      t.setID (rs.getInt ("id"));
      t.setSubprojectId (rs.getInt ("teilprojektid"));
      t.setPlainTextTemplate (UTFCodec.decode (rs.getString ("anmerkung")));
      t.setHTMLCode (UTFCodec.decode (rs.getString ("code")));
      t.setLockedBy (rs.getInt ("gesperrtvon"));
      t.setLockedAt (rs.getLong ("gesperrtam"));
      return t;
   }

   /**
    * Loads the attachments of the template from the database and adds them to the template.
    */
   private HTMLTemplate completeTemplate (Connection con, HTMLTemplate t) throws SQLException {
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
         st = con.prepareStatement (sselectAttachements.toString ());
         st.setInt (1, t.getID ());
         rs = st.executeQuery ();
         Collection <File> atts = new ArrayList <File> ();
         while (rs.next ()) {
            String path = UTFCodec.decode (rs.getString ("location"));
            String name = UTFCodec.decode (rs.getString ("name"));
            if (path != null && name != null) {
               File file = new File (path, name);
               atts.add (file);
            }
         }
         rs.close ();
         st.close ();
         // Bytes are fetched only after the listing result set is closed, because correctDatabase
         // and DBFile use the same connection.
         for (Iterator <File> iterator = atts.iterator (); iterator.hasNext ();) {
            File file = iterator.next ();
            String path = file.getPath ();
            String name = file.getName ();
            try {
               int subprojectId = t.getSubprojectId ();
               // Here path is the full file path including the name. Bytes come back only when
               // that file exists on disk; otherwise they are read from the DBFile at the
               // subproject location, e.g. subproject 42 with name "a.png" uses
               // "mediatrix/htmlattachment/42" and "a.png".
               byte[] data = correctDatabase (con, subprojectId, path, name);
               if (data == null) {
                  String location = getLocation (subprojectId);
                  DBFile dbfile = new DBFile (con, 0, subprojectId, location, name, 0);
                  data = dbfile.getPayload ();
               }
               t.addAttachement (name, path, data);
            } catch (IOException ex) {
               Log.exception (ex, true);
            }
         }
      } finally{
         DbUtils.closeQuietly (rs);
         DbUtils.closeQuietly (st);
      }
      return t;
   }

   private String getLocation (int subprojectId) {
      return "mediatrix/htmlattachment/" + subprojectId;
   }

   /**
    * Reads the whole disk file into an array sized by its length and saves it as the DBFile
    * payload for subproject id. It then deletes the disk file, so later loads use the DBFile.
    * Returns null when the file is missing or an IOException occurs, which is logged.
    */
   private byte[] correctDatabase (Connection con, int id, String file, String name) {
      try {
         File f = new File (file);
         if (!f.exists ()) return null;
         DataInputStream dis = new DataInputStream (new FileInputStream (f));
         byte[] data = new byte[(int) f.length ()];
         try {
            dis.readFully (data);
         } finally {
            dis.close ();
         }
         DBFile dbfile = new DBFile (con, 0, id, getLocation (id), name, 0);
         dbfile.setPayload (data);
         f.delete ();
         return data;
      } catch (IOException ex) {
         Log.exception (ex, true);
      }
      return null;
   }

   /**
    * Setup and run all SQL Statements for storing the attachments
    * of the template.
    * @param con A opened conneciton for the database.
    * @param myTemplate The template to store.
    * @throws SQLException
    */
   private void storeAttachements (Connection con, HTMLTemplate myTemplate) throws SQLException, IOException {
      PreparedStatement st = null;
      ResultSet rs = null;
      // Keyed by name, so rows with the same name leave one entry; only the names are used below
      // to delete the DBFiles.
      Hashtable <String, String> atts = new Hashtable <String, String> ();
      try {
         st = con.prepareStatement (sselectAttachements.toString ());
         st.setInt (1, myTemplate.getID ());
         rs = st.executeQuery ();
         while (rs.next ()) {
            String file = UTFCodec.decode (rs.getString ("location"));
            String name = UTFCodec.decode (rs.getString ("name"));
            if (file != null && name != null) atts.put (name, file);
         }
      } finally {
         // A null connection is passed, so only the statement and result set are closed and the
         // connection stays open.
         DbUtils.closeQuietly (null, st, rs);
      }
      Enumeration <String> enumer = atts.keys ();
      int subprojectId = myTemplate.getSubprojectId ();
      while (enumer.hasMoreElements ()) {
         String name = enumer.nextElement ();
         String location = getLocation (subprojectId);
         DBFile f = new DBFile (con, 0, subprojectId, location, name, 0);
         f.delete ();
      }
      // The order is: delete the old DBFiles, remove all attachment rows of the template, then
      // write each current attachment and insert its row. A name kept across saves is therefore
      // deleted and written again.
      st = null;
      try {
         st = con.prepareStatement (sdeleteAttachements.toString ());
         st.setInt (1, myTemplate.getID ());
         st.execute ();
      } finally {
         DbUtils.closeQuietly (st);
      }
      st = null;
      rs = null;
      Set <String> e = myTemplate.getAttachmentNames ();
      for (Iterator <String> iterator = e.iterator (); iterator.hasNext ();) {
         String name = iterator.next ();
         // Each attachment row gets a fresh id from the "htmlattachement" sequence, so row ids
         // change on every store.
         int maxid = ServerSequencer.GetId ("htmlattachement");
         byte[] data = myTemplate.getAttachementData (name);
         String location = getLocation (subprojectId);
         DBFile f = new DBFile (con, 0, subprojectId, location, name, 0);
         // A DBFile can exist even when its name was not among the old rows, so it is deleted
         // before the new payload is set.
         if (f.exists ()) f.delete ();
         f.setPayload (data);
         st = null;
         try {
            st = con.prepareStatement (sinsertAttachement.toString ());
            st.setInt (1, maxid);
            st.setInt (2, myTemplate.getID ());
            st.setString (3, UTFCodec.encode (name));
            st.setString (4, UTFCodec.encode (location));
            st.executeUpdate ();
         } finally {
            DbUtils.closeQuietly (st);
         }
      }
   }

   /**
    * Setup and run all SQL Statements for update the template and
    * the attributes.
    * @param con A opened conneciton for the database.
    * @param myTemplate The template to store.
    * @throws SQLException
    */
   public void update (Connection con, HTMLTemplate myTemplate) throws SQLException {
      // Writes all template columns, matched by the id in the last parameter; a missing row is not
      // detected. Exceptions other than SQLException are logged and the method returns quietly.
      PreparedStatement st = null;
      try {
         st = con.prepareStatement (supdateTemplate.toString ());
         st.setInt (1, myTemplate.getSubprojectId ());
         st.setString (2, UTFCodec.encode (myTemplate.getPlainTextTemplate ()));
         st.setString (3, UTFCodec.encode (myTemplate.getHTMLCode ()));
         st.setInt (4, myTemplate.getLockedBy ());
         st.setLong (5, myTemplate.getLockedAt ());
         st.setInt (6, myTemplate.getID ());
         st.executeUpdate ();
      } catch (SQLException ex) {
         throw ex; //SQLException
      } catch (Exception ex) {
         Log.exception (ex, true);
         return;
      }
      finally {
         DbUtils.closeQuietly (st);
      }
   }

   /**
    * Store the template and the attachements.
    * @param con A opened connection to the database
    * @param myTemplate The template that must be updated or inserted to the database
    * @return If all is ok, the method return true.
    * @throws SQLException
    */
   public boolean store (Connection con, HTMLTemplate myTemplate) throws SQLException {
      // All work runs while holding the object SyncFactory returns for "store", this connection
      // and this template.
      synchronized (SyncFactory.getSync ().getSyncObject ("store", new Object[] {con, myTemplate})) {
         if (myTemplate != null) {
            PreparedStatement loadTemplate = null;
            ResultSet rs = null;
            try {
               // New Template
               if (myTemplate.getID () == 0) { //hat noch keine ID vergeben
                  // es ist moeglich, dass bereits eine ID vergeben wird, es muss
                  // aber noch nicht eingetragen worden sein
                  loadTemplate = con.prepareStatement (sloadTemplate.toString ());
                  // With id 0, the subproject is checked for an existing template row first. If
                  // one exists, its id is adopted and the row is updated, so a second row is not
                  // inserted for the same subproject.
                  loadTemplate.setInt (1, myTemplate.getSubprojectId ());
                  rs = loadTemplate.executeQuery ();
                  if (!rs.next ()) {
                     // kein Template vorhanden
                     rs.close ();
                     loadTemplate.close ();
                     // Only when no row exists does the template get a new id from the
                     // "htmltemplate" sequence before the insert.
                     int maxId = ServerSequencer.GetId ("htmltemplate");
                     myTemplate.setID (maxId);
                     // Insert
                     PreparedStatement insertTemplate = null;
                     try {
                        insertTemplate = con.prepareStatement (sinsertTemplate.toString ());
                        insertTemplate.setInt (1, myTemplate.getID ());
                        insertTemplate.setInt (2, myTemplate.getSubprojectId ());
                        insertTemplate.setString (3, UTFCodec.encode (myTemplate.getPlainTextTemplate ()));
                        insertTemplate.setString (4, UTFCodec.encode (myTemplate.getHTMLCode ()));
                        insertTemplate.setInt (5, myTemplate.getLockedBy ());
                        insertTemplate.setLong (6, myTemplate.getLockedAt ());
                        insertTemplate.executeUpdate ();
                     } finally {
                        DbUtils.closeQuietly (insertTemplate);
                     }
                  } else {
                     // Dem Template ist noch keine ID zugewiesen, es gib aber schon eins
                     myTemplate.setID (rs.getInt ("id"));
                     rs.close ();
                     loadTemplate.close ();
                     update (con, myTemplate);
                  }
               } else {
                  // Template exist
                  update (con, myTemplate);
               }
               // Eine HTMLTemplate hat ID, eine nicht persistente nicht
               storeAttachements (con, myTemplate);
               myTemplate.setPersistent (true);
            }
            catch (SQLException ex) {
               throw ex; //SQLException
            }
            catch (Exception ex) {
               Log.exception (ex, true);
               // False comes only from non-SQL exceptions such as an IOException while storing
               // attachments. A SQLException is rethrown, so the template may already have a new
               // id although the attachments were not written.
               return false;
            }
            finally {
               DbUtils.closeQuietly (rs);
               DbUtils.closeQuietly (loadTemplate);
            }
            return true;
         } else {
            // A null template counts as success and touches no database.
            return true;
         }
      }
   }
}
