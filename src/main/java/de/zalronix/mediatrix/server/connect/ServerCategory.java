/*
 * Stores, soft-deletes, loads and searches text categories over a caller-supplied connection,
 * using SQL texts that the public constructor reads from this class's MXProperties. store picks
 * insert or update from the id, binds the same seven parameters either way and then passes the
 * category to ServerContex.storeInExtension. Categories form a tree through parentid, which
 * getCategoryList fills by calling loadChildren recursively for each listed entry. Statements and
 * result sets are released with DbUtils.closeQuietly in finally blocks, and SQLExceptions are
 * rethrown to the caller.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextCategory;
import de.zalronix.mediatrix.api.server.ISCategory;
import de.zalronix.mediatrix.data.Category;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;

public class ServerCategory extends ServerCommon implements ISCategory {

  private MXString sinsertC, supdateC, sselectC, sdeleteC, ssqlFindCFromTextModule, ssqlFindTM, ssqlCategoryList, sdeleteFromTextModuleCategory_C;
  
  public ServerCategory() {
    try {
      MXProperties p = MXProperties.loadForClass(ServerCategory.class);
      sinsertC = p.get("insertK");
      sdeleteC = p.get("deleteK");
      supdateC = p.get("updateK");
      sselectC = p.get("selectK");
      ssqlCategoryList =  p.get("kategorieListe");
      ssqlFindCFromTextModule =  p.get("sqlFindKVonTextbaustein");
      ssqlFindTM = p.get("sqlFindTB");
      sdeleteFromTextModuleCategory_C =  p.get("deleteFromTextbeusteinKategorie_K");
    } catch (Exception ex) {
      Log.exception(ex, true);
    }
  }

  /**
   * Skips property loading, so every SQL field of an instance built this way stays null.
   */
  private ServerCategory(boolean flag) {
  }

  /**
   * The argument itself receives any new id, since the same object is passed on; the caller gets a
   * separate Category filled from the stored one via copy.
   */
  @Deprecated
  public Category store(Connection c, Category k) throws SQLException {
    Category kategory = new Category();
    ITextCategory tc = store(c, (ITextCategory)k);
    kategory.copy(tc);
    return kategory;
  }
  
  public ITextCategory store(Connection c, ITextCategory k) throws SQLException {
    // The null check sits inside the lock, and a null category returns null without touching the
    // database.
    synchronized (SyncFactory.getSync().getSyncObject("store", new Object[]{c, k})) {
      if (k == null) {
        return null;
      }

      PreparedStatement ps = null;
      try {
        // An id of 0 or below means a new category, which takes the next "kategorie" sequence id
        // and is inserted; a positive id such as 12 runs the update instead. Both SQL texts must
        // take the id as parameter 7, because it is bound there in both cases.
        if (k.getId() <= 0) {
          int newId = ServerSequencer.GetId("kategorie");
          k.setId(newId);

          ps = c.prepareStatement(sinsertC.toString());
        } else {
          ps = c.prepareStatement(supdateC.toString());
        }

        ps.setString(1, UTFCodec.encode(k.getShortDescription().trim()));
        ps.setString(2, UTFCodec.encode(k.getLongDescription().trim()));

        ps.setInt(3, k.getLockedBy());
        ps.setLong(4, k.getLockedAt());
        ps.setLong(5, k.getDeletedAt());
        ps.setInt(6, k.getParentId());
        ps.setInt(7, k.getId());
        ps.executeUpdate();
        // The extension call below casts k to Category, so an ITextCategory of another class ends
        // in a ClassCastException after this row has already been written.
        ps.close();
        // the extensions keep their own data of the category (text modules: project, web title, published)
        ServerContex.storeInExtension(c, (Category) k);

        return k;
      } catch (SQLException ex) {
        throw ex;
      } finally {
        DbUtils.closeQuietly(ps);
      }

    }
  }
  
  @Deprecated
  public void delete(Connection c, Category k) throws SQLException {
    delete(c, (ITextCategory)k);
    
  }
  
  /**
   * First stamps the category row with the current time as parameter 1 and its id as parameter 2,
   * then runs the link-removal statement for the same id. No commit or rollback happens here, so
   * whether both steps take effect together depends on the connection's transaction mode.
   */
  public void delete(Connection c, ITextCategory k) throws SQLException {
    PreparedStatement deleteK = null, deleteFromTextbeusteinKategorie_K = null;
    try {
      deleteK = c.prepareStatement(sdeleteC.toString());
      deleteK.setLong(1, System.currentTimeMillis());
      deleteK.setInt(2, k.getId());
      deleteK.executeUpdate();
      deleteK.close();
      deleteFromTextbeusteinKategorie_K = c.prepareStatement(sdeleteFromTextModuleCategory_C.toString());
      deleteFromTextbeusteinKategorie_K.setInt(1, k.getId());
      deleteFromTextbeusteinKategorie_K.executeUpdate();
      deleteFromTextbeusteinKategorie_K.close();

    } catch (SQLException ex) {
      throw ex;
    } finally {
      DbUtils.closeQuietly(deleteK);
      DbUtils.closeQuietly(deleteFromTextbeusteinKategorie_K);
    }
  }

  /**
   * Returns a new empty Category instead of null when no row matches the id.
   */
  public ITextCategory loadWithId(Connection c, int K) throws SQLException {
    PreparedStatement selectK = null;
    ResultSet rc = null;
    try {
      selectK = c.prepareStatement(sselectC.toString());
      selectK.setInt(1, K);
      rc = selectK.executeQuery();
      if (rc.next()) {
        Category k = createCategory(c, rc);
        rc.close();
        selectK.close();
        return k;
      }

      rc.close();
      selectK.close();
      return new Category();

    } catch (SQLException ex) {
      throw ex;
    } finally {
      DbUtils.closeQuietly(rc);
      DbUtils.closeQuietly(selectK);
    }
  }

  @Deprecated
  public List<ITextCategory> loadWithTextModuleId(Connection c, int TB) throws SQLException {
    return loadForTextObject(c, TB);
  }
  
  public List<ITextCategory> loadForTextObject(Connection c, int TB) throws SQLException {
    PreparedStatement sqlFindKVonTextbaustein = null;
    ResultSet rc = null;
    try {
      sqlFindKVonTextbaustein = c.prepareStatement(ssqlFindCFromTextModule.toString());
      sqlFindKVonTextbaustein.setInt(1, TB);
      rc = sqlFindKVonTextbaustein.executeQuery();
      List<ITextCategory> result = new ArrayList<ITextCategory>();
      while (rc.next()) {

        result.add(createCategory(c, rc));
      }

      rc.close();
      sqlFindKVonTextbaustein.close();

      return result;
    } catch (SQLException ex) {
      throw ex;
    } finally {
      DbUtils.closeQuietly(rc);
      DbUtils.closeQuietly(sqlFindKVonTextbaustein);
    }

  }

  /**
   * Each listed category gets its subtree after the list statement is closed, with one query per
   * node: a list holding root R whose children A and B have no children costs four queries, the
   * list plus one each for R, A and B.
   */
  public List<ITextCategory> getCategoryList(Connection c) throws SQLException {
    PreparedStatement kategorieListe = null;
    ResultSet rc = null;
    try {
      kategorieListe = c.prepareStatement(ssqlCategoryList.toString());
      rc = kategorieListe.executeQuery();
      List<ITextCategory> result = new ArrayList<ITextCategory>();
      while (rc.next()) {
        result.add(createCategory(c, rc));
      }
      rc.close();
      kategorieListe.close();
      for (ITextCategory k : result) {
        k.setChildren(loadChildren(c,k.getId()));
      }
      return result;
    } catch (SQLException ex) {
      throw ex;
    } finally {
      DbUtils.closeQuietly(rc);
      DbUtils.closeQuietly(kategorieListe);
    }
  }
  

  /**
   * Children are loaded before this level's statement is closed, so the number of open statements
   * grows with tree depth, and parentid links must not form a cycle because the recursion stops
   * only at an empty level.
   */
  public List<ITextCategory> loadChildren(Connection c, int parentid) throws SQLException{
      List<ITextCategory> result = new ArrayList<ITextCategory>();
      PreparedStatement st = null;
      ResultSet rs = null;
      try{
          String sparentKategorie = "SELECT * FROM kategorie WHERE parentid=? AND geloeschtam = 0 ORDER BY kurz_bez";
          st = c.prepareStatement(sparentKategorie.toString());
          st.setInt(1, parentid);
          rs = st.executeQuery();
          while (rs.next()) {
              Category kat = createCategory(c, rs);
              if (kat != null) {
                  result.add(kat);
              }
          }
          for (ITextCategory k : result) {
              k.setChildren(loadChildren(c,k.getId()));
          }
      }catch(SQLException ex){
          throw ex;
      }finally{
         DbUtils.closeQuietly(rs); 
         DbUtils.closeQuietly(st); 
      }
      return result;
  }

  
  /**
   * Searches only when exactly one parameter is given, which must be a String; the
   * wildcard-converted text is bound to both placeholders. Any other list size returns
   * Collections.emptyList(), which is immutable.
   */
  public List<ITextCategory> searchCategory(Connection c, List<Object> parameterList) throws SQLException {
    List<ITextCategory> result = null;

    if (parameterList.size() == 1) {

      result = new ArrayList<ITextCategory>();
      String text = setWildCards((String)parameterList.get(0), true);

      PreparedStatement sqlFindTB = null;
      ResultSet rc = null;
      try {
        sqlFindTB = c.prepareStatement(ssqlFindTM.toString());
         sqlFindTB.setString(1,UTFCodec.encode(text));
         sqlFindTB.setString(2,UTFCodec.encode(text));

        rc = sqlFindTB.executeQuery();
        while (rc.next()) {
          result.add(createCategory(c, rc));
        }

        rc.close();
        sqlFindTB.close();

        return result;

      } catch (SQLException ex) {
        throw ex;
      } finally {
        DbUtils.closeQuietly(rc);
        DbUtils.closeQuietly(sqlFindTB);
      }
    }
    return result = Collections.emptyList();
  }

  /**
   * Turns user wildcards into SQL LIKE wildcards, so "Mey*er?" becomes "Mey%er_"; tmp must not be
   * null.
   */
  public String setWildCards(Connection con, String tmp) throws SQLException {

    String ergebnis = new String(tmp);

    ergebnis = ergebnis.replace('*', '%');
    ergebnis = ergebnis.replace('?', '_');

    return ergebnis;
  }
}
