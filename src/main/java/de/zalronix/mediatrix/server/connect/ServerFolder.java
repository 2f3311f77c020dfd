package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.mediatrix.api.server.ISFolder;
import de.zalronix.mediatrix.data.Folder;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes folder rows with SQL texts from this class's properties. Every folder read or
 * stored is also put in a static cache, split by unit name, that maps folder id to subproject id.
 */
public class ServerFolder implements ISFolder {
   // Server Session Objekte die SQL Statements enthalten
   // enthält die Ordner deren ID un Ziel Teilprojekt
   private static Map <String, Hashtable<Integer, Integer >> folderCache = Collections.synchronizedMap (new HashMap <String, Hashtable<Integer, Integer >> ());
   private MXString sloadFolder;
   private MXString sinsertFolder;
   private MXString supdateFolder;
   private MXString sdeleteFolder;
   private MXString sSubprojectFolder;
   private MXString sSubprojectFolderAll;
   private MXString sparentFolder;
   private MXString sdeleteChilds;
   private MXString sloadSubproject;
   private MXString supdateQuestionFolderId;

   /**
    * If the properties cannot be loaded, the error is only logged. The statement fields stay null,
    * and each later call that uses them fails.
    */
   public ServerFolder() {
      try {
         MXProperties p = MXProperties.loadForClass(ServerFolder.class);
         sloadFolder = p.get("loadOrdner");
         sinsertFolder = p.get("insertOrdner");
         supdateFolder = p.get("updateOrdner");
         sdeleteFolder = p.get("deleteOrdner");
         sSubprojectFolder =p.get("teilprojektOrdner");
         sSubprojectFolderAll =p.get("teilprojektOrdnerAll");
         sparentFolder =p.get("parentOrdner");
         sdeleteChilds =p.get("deleteChilds");
         supdateQuestionFolderId=p.get("updateFrageOrdnerid");
         sloadSubproject =p.get("loadTeilprojekt");

      }
      catch (Exception ex) {
         Log.exception(ex, true);
      }
   }

   private ServerFolder(boolean b) {}


   /**
    * Answers from the cache only, never from the database. Example: with folder 12 cached under
    * subproject 3, (12, 3) returns 12, while (12, 4) or a folder never loaded returns 0.
    */
   public static int correctQuestinFolderId (int folderId, int subprojectId){
      synchronized (folderCache) {
         Integer key = new Integer (folderId); // id des Ordner von dem die Frage henkt
         // The static map is shared by all instances, so its entries are kept apart by the name of
         // the current unit.
         String unitName=UnitDirectory.getInstance ().getUnitInfo ().getMXUnitName ();
         Hashtable<Integer, Integer> folders =folderCache.get (unitName);
         if (folders!=null && folders.containsKey (key)){
            Integer value = folders.get (key); // id des subprojekts in das die ordner sind
            if ((value!=null)&&(value.intValue () == subprojectId)){
               return folderId;
            }
         }
      }
      return 0;
   }

   private void removeCache (int id){
      // Id 0 is treated as no folder.
      if (id==0) return;
      synchronized (folderCache) {
         String unitName=UnitDirectory.getInstance ().getUnitInfo ().getMXUnitName ();
         Hashtable<Integer, Integer> folders =folderCache.get (unitName);
         Integer key = new Integer (id); // id des Ordner von dem die Frage henkt
         if (folders!=null&&folders.containsKey (key)){
            folders.remove (key);
         }
      }
   }

   private void putCache (Folder ordner){
      if (ordner==null) return;
      synchronized (folderCache) {
         int id=ordner.getId ();
         Integer key = new Integer (id); // id des Ordner von dem die Frage henkt
         Integer value = new Integer (ordner.getSubprojectId ()); // id des subprojekts in das die ordner sind
         String unitName=UnitDirectory.getInstance ().getUnitInfo ().getMXUnitName ();
         Hashtable<Integer, Integer> folders =folderCache.get (unitName);
         if (folders==null){
            folders =new Hashtable ();
            folderCache.put (unitName,folders);
         }
         // An existing entry is replaced, so the cache holds the subproject last recorded for an
         // id until removeCache drops it.
         folders.put (key, value);
      }
   }

   @Override
   public Folder load (Connection con, int id) throws SQLException {
      // Load the selected ordner.
      // Init the return
      Folder ordner = null;
      // SQL Stuff;
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
         st = con.prepareStatement (sloadFolder.toString ());
         st.setInt (1, id);
         rs = st.executeQuery ();
         // Read the first row
         if (rs.next ()) {
            // Only the first matching row is used. No row gives null.
            ordner = createOrdner (rs);
         }
         // The finally block closes both again. Closing a closed JDBC object has no effect.
         rs.close ();
         st.close ();
      }
      catch (SQLException ex) {
         throw ex; //SQLException
      }
      finally {
         if (rs != null) rs.close ();
         if (st != null) st.close ();
      }
      return ordner;
   }

   /**
    * Every folder built here is also put into the cache, including folders from bulk and recursive
    * loads.
    */
   private Folder createOrdner (ResultSet rs) throws SQLException {
      Folder ordner = new Folder ();
      // Store the attributes from the selected row to the bean.
      try {
         ordner.setId (rs.getInt ("id"));
         ordner.setParentid (rs.getInt ("parentid"));
         ordner.setSubprojectId (rs.getInt ("tpid"));
         ordner.setName (UTFCodec.decode (rs.getString ("name")));
      }
      catch (SQLException ex) {
         throw ex; //SQLException
      }
      putCache (ordner);
      return ordner;
   }

   /**
    * An id of zero or less means a new folder. SQLExceptions propagate; any other failure is
    * logged and null is returned.
    */
   public synchronized Folder store (Connection con, Folder folder) throws SQLException {
      // Initialization
      // Init and setup the sequencer for bevor updating or inserting
      PreparedStatement ps = null;
      // SQL Stuff
      if (folder == null) return null;
      try {
         // New ordner found, and get the next ordner id, get the prepared statement and setup the fields.
         if (folder.getId() <=0){
            int newId =ServerSequencer.GetId ("ordner");
            // The new id is set on the caller's object before the insert runs. If the insert
            // throws, the object keeps that id, and a later store takes the update branch.
            folder.setId (newId);
            ps = con.prepareStatement (sinsertFolder.toString ());
            ps.setInt (1,folder.getId ());
            ps.setInt (2,folder.getParentid ());
            ps.setInt (3,folder.getSubprojectId ());
            ps.setString (4, UTFCodec.encode (folder.getName ()));
         }
         // the ordner could be updated, get the prepared statement and setup the fields.
         else{
            ps = con.prepareStatement (supdateFolder.toString ());
            ps.setInt (1,folder.getParentid ());
            ps.setInt (2,folder.getSubprojectId ());
            ps.setString (3, UTFCodec.encode (folder.getName ()));
            // The id is bound last, as the fourth parameter of the update statement.
            ps.setInt (4, folder.getId ());
         }
         ps.executeUpdate ();
         ps.close ();
      }
      catch (SQLException ex) {
         throw ex; //SQLException
      }
      catch (Exception ex) {
         Log.exception(ex, true);
         return null;
      }
      finally{
         if (ps != null) ps.close ();
      }
      putCache (folder);
      return folder;
   }


   /**
    * Delete the ordner with the id from the  database.
    * @param con A opened connection to the database.
    * @param id Index of the row to delete.
    * @throws SQLException
    * @return If all is ok, the method return true.
    */
   public synchronized boolean delete (Connection con, int id) throws SQLException {
      PreparedStatement ps = null;
      try {
         // The row is read first because its parent id is needed after it is gone. For a missing
         // id this is null, the call ends in the generic catch, and false is returned.
         Folder deletedObject = load (con,id); // get the deleted ordner
         ps = con.prepareStatement (sdeleteFolder.toString ());
         ps.setInt (1, id);
         ps.executeUpdate ();
         ps.close ();
         // Bound with the parent id first and the deleted folder id second.
         updateQuestion (con, id, deletedObject.getParentid ());
         HashSet <Folder> allChilderens = new HashSet <Folder> ();
         // Collects every descendant, at any depth, into the set. This still works after the row
         // above is deleted, because the query selects child rows by their parentid.
         loadChildrenForParent (con, id, allChilderens);
         for (Folder item: allChilderens) {
            // All descendants are given the parent of the top deleted folder. References from any
            // depth are redirected to that one folder, not to each descendant's own parent.
            deleteChilds (con,item.getId (),deletedObject.getParentid ());
         }
      }
      catch (SQLException ex) {
         throw ex; //SQLException
      }
      catch (Exception ex) {
         Log.exception(ex, true);
         return false;
      }
      finally {
         if (ps != null) ps.close ();
      }
      // Reached only on success. Descendant cache entries are removed in deleteChilds.
      removeCache (id);
      return true;
   }

   // DELETE
   private boolean deleteChilds (Connection con, int id, int parentID) throws SQLException {
      // Deletes one folder row and does not recurse. delete supplies the descendants and ignores
      // the return value.
      PreparedStatement ps = null;
      try {
         ps = con.prepareStatement (sdeleteFolder.toString ());
         ps.setInt (1, id);
         ps.executeUpdate ();
         ps.close ();
         updateQuestion (con, id, parentID);
      }
      catch (SQLException ex) {
         throw ex; //SQLException
      }catch (Exception ex) {
         Log.exception(ex, true);
         return false;
      }
      finally {
         if (ps != null) ps.close ();
      }
      removeCache (id);
      return true;
   }

   /**
    * The new parent id binds to the first parameter and the old folder id to the second.
    */
   private void updateQuestion(Connection con, int oldFolder, int parentID) throws SQLException {
      PreparedStatement ps = null;
      try {
         ps = con.prepareStatement (supdateQuestionFolderId.toString ());
         ps.setInt (1, parentID);
         ps.setInt (2, oldFolder);
         ps.executeUpdate ();
         ps.close ();
      }
      catch (SQLException ex) {
         throw ex; //SQLException
      }catch (Exception ex) {
         Log.exception(ex, true);
         return;
      }
      finally {
         if (ps != null) ps.close ();
      }



   }

   /**
    * Returns the folders from the subproject query, each with its full child tree attached. No
    * flat set is collected.
    */
   @Override
   public List<Folder> getFolderFromSubproject (Connection con, int id) throws SQLException {
      List <Folder> result = new ArrayList <Folder> ();
      // Load the selected ordner.
      // Init the return
      // SQL Stuff;
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
         st = con.prepareStatement (sSubprojectFolder.toString ());
         st.setInt (1, id);
         rs = st.executeQuery ();
         // Read all rows
         while (rs.next ()) {
            Folder ordner = createOrdner (rs);
            if (ordner != null) result.add (ordner);
         }
         rs.close ();
         st.close ();
         // The outer rows are read and closed before recursing, so nested queries never run while
         // this cursor is open.
         for (Folder folder: result) {
            folder.setChildren (loadChildrenForParent (con,folder.getId (),null));
         }
      }
      catch (SQLException ex) {
         throw ex; //SQLException
      }
      finally {
         if (rs != null) rs.close ();
         if (st != null) st.close ();
      }
      return result;
   }

   /**
    * Flat list; no children are attached.
    */
   public List <Folder> getAllFolderForSubproject(Connection con, int id) throws SQLException {
      List <Folder> result = new ArrayList <Folder> ();
      // Load the selected ordner.
      // Init the return
      // SQL Stuff;
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
         st = con.prepareStatement (sSubprojectFolderAll.toString ());
         st.setInt (1, id);
         rs = st.executeQuery ();
         // Read all rows
         while (rs.next ()) {
            Folder ordner = createOrdner (rs);
            if (ordner != null) result.add (ordner);
         }
         rs.close ();
         st.close ();
      }
      catch (SQLException ex) {
         throw ex; //SQLException
      }
      finally {
         if (rs != null) rs.close ();
         if (st != null) st.close ();
      }
      return result;
   }

   @Deprecated
   public List<Folder> loadChildren (Connection con, int parentid, HashSet <Folder> allChilderens) throws SQLException {
      return loadChildrenForParent (con,parentid,allChilderens);
   }

   /**
    * Depth first: each child's subtree is loaded before its next sibling's. When allChilderens is
    * non-null, it receives every descendant. Parent links must form a tree; a cycle recurses until
    * the stack overflows.
    */
   private List<Folder> loadChildrenForParent (Connection con, int parentid, HashSet <Folder> allChilderens)
      throws SQLException {
      List <Folder> result = new ArrayList <Folder> ();
      // Load the selected ordner.
      // Init the return
      // SQL Stuff;
      PreparedStatement st = null;
      ResultSet rs = null;
      try {
         st = con.prepareStatement (sparentFolder.toString ());
         st.setInt (1, parentid);
         rs = st.executeQuery ();
         // Read all rows
         while (rs.next ()) {
            Folder ordner = createOrdner (rs);
            if (ordner != null){
               result.add (ordner);
               if (allChilderens!=null) allChilderens.add (ordner);
            }
         }
         rs.close ();
         st.close ();
         for (Folder folder: result) {
            folder.setChildren (loadChildrenForParent (con,folder.getId (),allChilderens));
         }
      }
      catch (SQLException ex) {
         throw ex; //SQLException
      }
      finally {
         if (rs != null) rs.close ();
         if (st != null) st.close ();
      }
      return result;
   }

   /**
    * param.get(0) is the subproject id and param.get(1) the parent folder id, where 0 means none.
    * Fewer than two entries return false. A null entry ends in the generic catch and returns
    * false.
    */
   public boolean canDoIt (Connection con, List<Integer> param) throws SQLException {
      if (param == null) return false;
      if (param.size () < 2) return false;
      boolean result = false;
      PreparedStatement ps = null;
      ResultSet rs = null;
      try {
         ps = con.prepareStatement (sloadSubproject.toString ());
         ps.setInt (1, param.get (0).intValue ()); //tp id
         rs = ps.executeQuery () ;
         result = rs.next ();
         rs.close ();
         ps.close ();
         // With a non-zero parent id, that folder must exist as well.
         if (param.get (1).intValue ()!= 0){
            ps = con.prepareStatement (sloadFolder.toString ());
            ps.setInt (1, param.get (1).intValue ()); //parid
            rs = ps.executeQuery () ;
            result = result && rs.next ();
            rs.close ();
            ps.close ();
         }

      }
      catch (SQLException ex) {
         throw ex; //SQLException
      }
      catch (Exception ex) {
         Log.exception(ex, true);
         return false;
      }
      finally {
         if (rs != null) rs.close ();
         if (ps != null) ps.close ();
      }
      return result;
   }

   /**
    * Each entry is bound as the subproject id of the subproject folder query. Every folder that
    * query returns is deleted along with its descendants.
    */
   @Override
   public void deleteFolderFromSubprojects (Connection con, List <Integer> listOfFolderIds) throws SQLException {
      if (listOfFolderIds == null) return;
      for (Integer tpid: listOfFolderIds) {
         List <Folder> result = new ArrayList <Folder> ();
         // Load the selected ordner.
         // Init the return
         // SQL Stuff;
         PreparedStatement st = null;
         ResultSet rs = null;
         try {
            st = con.prepareStatement (sSubprojectFolder.toString ());
            st.setInt (1, tpid);
            rs = st.executeQuery ();
            // Read all rows
            while (rs.next ()) {
               Folder ordner = createOrdner (rs);
               if (ordner != null) result.add (ordner);
            }
            rs.close ();
            st.close ();
            // Deletion runs after the result set is closed, because delete opens its own
            // statements on the same connection.
            for (Folder item: result) {
               delete (con,item.getId ());
            }
         }
         catch (SQLException ex) {
            throw ex; //SQLException
         }
         finally {

            if (rs != null) rs.close ();
            if (st != null) st.close ();
         }
      }
   }


   /**
    * Builds a map from subproject id to root folders and links children in memory. Children are
    * linked after the rows are read, so a child is attached whatever the order of its parent row.
    * On SQLException the trace is printed and the partly built map is returned.
    */
   public Hashtable<Integer, List<Folder>> getAllFolder(Connection con){
      Hashtable<Integer,List<Folder>> rootFolders = new Hashtable<Integer,List<Folder>>();
      HashMap<Integer, Folder> fmap = new HashMap<Integer, Folder>();
      List<Folder> read = new ArrayList<Folder>();
      PreparedStatement st = null;
      ResultSet rs = null;
      try{
         st = con.prepareStatement("SELECT o.id, o.parentid, o.tpid, o.name FROM ordner o ORDER BY tpid, parentid, " +
            "name");
         rs= st.executeQuery();
         while(rs.next()){
            Folder ordner = createOrdner (rs);
            fmap.put(ordner.getId(), ordner);
            read.add(ordner);
            if(!rootFolders.containsKey(ordner.getSubprojectId())) {
               rootFolders.put(ordner.getSubprojectId(), new ArrayList<Folder>());
            }
         }
         rs.close();
         st.close();
      } catch(SQLException e){
         e.printStackTrace();
      } finally {
         try {
            if (rs != null) rs.close();
            if (st != null) st.close();
         } catch(SQLException e){
            e.printStackTrace();
         }
      }
      for (Folder ordner: read) {
         if(ordner.getParentid() == 0 && rootFolders.containsKey(ordner.getSubprojectId()))
            rootFolders.get(ordner.getSubprojectId()).add(ordner);
         else if(fmap.containsKey(ordner.getParentid()))
            fmap.get(ordner.getParentid()).getChildren().add(ordner);
      }
      return rootFolders;
   }

}
