/*
 * Keeps a project's keywords and keyword categories in the schlagwort and schlagwortkategorie
 * tables and rebuilds them as a tree. The constructor loads the SQL for keyword rows from the
 * class's properties. The category SQL is written inline. checkAndStoreKeywords first reads the
 * ids of every live row of the project. It then walks the given tree, storing each node and
 * striking its id from those sets, and finally marks whatever ids remain as deleted. loadList
 * reads both tables back and links the rows by parent id under a list of root nodes. Deleting
 * stamps the geloeschtam column with the current time instead of removing the row. SQLExceptions
 * are rethrown; other exceptions are logged and turned into false, null or an early stop.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.server.ISKeyword;
import de.zalronix.mediatrix.data.AbstractKeywordCategory;
import de.zalronix.mediatrix.data.Keyword;
import de.zalronix.mediatrix.data.KeywordCategory;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServerKeyword extends ServerCommon implements ISKeyword {

	/**
	 * SQL texts read from the class's properties by the constructor. If loading throws, the
	 * exception is logged and every field not yet assigned stays null.
	 */
	private MXString sinsertKeyword;
	private MXString supdateKeyword;
	private MXString sselectKeyword;
	private MXString sdeleteKeyword;
	private MXString sdeleteFromKeywordQuestion_S;
	private MXString sdeleteFromKeywordCustomer_S;
	private MXString sdeleteFromKeywordOperator_S;
	private MXString sselectKeywordByName;

	public ServerKeyword() {
		try {
			MXProperties p = MXProperties.loadForClass(ServerKeyword.class);
			this.sinsertKeyword = p.get("insertSchlagwort");
			this.supdateKeyword = p.get("updateSchlagwort");
			this.sselectKeyword = p.get("selectSchlagwort");
			this.sdeleteKeyword = p.get("deleteSchlagwort");
			this.sdeleteFromKeywordQuestion_S = p.get("deleteFromSchlagwortFrage_S");
			this.sdeleteFromKeywordCustomer_S = p.get("deleteFromSchlagwortKunde_S");
			this.sdeleteFromKeywordOperator_S = p.get("sdeleteFromSchlagwortMitarbeiter_S");
			this.sselectKeywordByName = p.get("sselectSchlagwortByName");
		} catch (Exception ex) {
			Log.exception(ex, true);
		}

	}

	private ServerKeyword(boolean b) {
	}

	@Override
	public boolean storeKeyword(Connection con, Keyword myKeyword) throws SQLException {
		synchronized (SyncFactory.getSync().getSyncObject("storeSchlagwort", new Object[] { myKeyword })) {
			try {
				if (myKeyword.getId() == 0) {
					// The new id is written into the keyword before the insert runs. If the insert
					// then fails, the keyword keeps that id, and a later store takes the update
					// path.
					int newId = ServerSequencer.GetId("schlagwort");
					myKeyword.setId(newId);
					PreparedStatement insertSchlagwort = con.prepareStatement(this.sinsertKeyword.toString());
					try {
					insertSchlagwort.setInt(1, myKeyword.getId());
					// The name is stored UTF-encoded; the by-name lookup encodes its argument the
					// same way so that the texts compare equal.
					insertSchlagwort.setString(2, UTFCodec.encode(myKeyword.getName()));
					insertSchlagwort.setInt(3, myKeyword.getProjectId());
					// A deletion time of 0 marks the row as live; deleteKeyword later overwrites
					// it with the current time.
					insertSchlagwort.setLong(4, 0);
					insertSchlagwort.setInt(5, myKeyword.getParentId());
					// Boolean flags are stored as the ints 1 and 0.
					insertSchlagwort.setInt(6, myKeyword.isAutom() ? 1 : 0);
					insertSchlagwort.setInt(7, myKeyword.isAlert() ? 1 : 0);
					insertSchlagwort.setString(8, myKeyword.getAlertMessage());
					insertSchlagwort.setString(9, myKeyword.getParameter());
					insertSchlagwort.setInt(10, myKeyword.isBlock() ? 1 : 0);
					insertSchlagwort.executeUpdate();
					} finally {
					insertSchlagwort.close();
					}
				} else {
					PreparedStatement updateSchlagwort = con.prepareStatement(this.supdateKeyword.toString());
					try {
					updateSchlagwort.setString(1, UTFCodec.encode(myKeyword.getName()));
					updateSchlagwort.setInt(2, myKeyword.getProjectId());
					updateSchlagwort.setInt(3, myKeyword.getParentId());
					updateSchlagwort.setInt(4, myKeyword.isAutom() ? 1 : 0);
					updateSchlagwort.setInt(5, myKeyword.isAlert() ? 1 : 0);
					updateSchlagwort.setString(6, myKeyword.getAlertMessage());
					updateSchlagwort.setString(7, myKeyword.getParameter());
					updateSchlagwort.setInt(8, myKeyword.isBlock() ? 1 : 0);
					// The id is bound last, after the eight column values.
					updateSchlagwort.setInt(9, myKeyword.getId());
					updateSchlagwort.executeUpdate();
					} finally {
					updateSchlagwort.close();
					}
				}
				return true;
			} catch (SQLException ex) {

				throw ex;
			} catch (Exception ex) {
				Log.exception(ex);
				return false;
			}
		}

	}

	@Override
	public Keyword loadKeyword(Connection con, int loc) throws SQLException {
		Keyword mySchlagwort = null;
		try {
			PreparedStatement selectSchlagwort = con.prepareStatement(this.sselectKeyword.toString());
			selectSchlagwort.setInt(1, loc);
			ResultSet rs = selectSchlagwort.executeQuery();
			if (rs.next()) {
				mySchlagwort = createKeyword(con, rs);
			}
			rs.close();
			selectSchlagwort.close();
			return mySchlagwort;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex);
			return null;
		}
	}

	/**
	 * Looks the keyword up by UTF-encoded name within one project. Only the first matching row is
	 * used, so duplicate names yield whichever row the database returns first.
	 */
	public Keyword loadKeyword(Connection con, String name, int projectId) throws SQLException {
		Keyword mySchlagwort = null;
		try {
			PreparedStatement selectSchlagwort = con.prepareStatement(this.sselectKeywordByName.toString());
			selectSchlagwort.setString(1, UTFCodec.encode(name));
			selectSchlagwort.setInt(2, projectId);
			ResultSet rs = selectSchlagwort.executeQuery();
			if (rs.next()) {
				mySchlagwort = createKeyword(con, rs);
			}
			rs.close();
			selectSchlagwort.close();
			return mySchlagwort;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex);
			return null;
		}
	}

	/**
	 * Stamps the keyword row with the current time in milliseconds, then runs the three statements
	 * loaded under the question, customer and operator keys with the same id. Each statement runs
	 * whether or not the one before it matched any rows.
	 */
	public boolean deleteKeyword(Connection con, int id) throws SQLException {
		try {
			PreparedStatement deleteSchlagwort = con.prepareStatement(this.sdeleteKeyword.toString());
			deleteSchlagwort.setLong(1, System.currentTimeMillis());
			deleteSchlagwort.setInt(2, id);
			deleteSchlagwort.executeUpdate();
			deleteSchlagwort.close();

			PreparedStatement deleteFromSchlagwortFrage_S = con.prepareStatement(this.sdeleteFromKeywordQuestion_S
					.toString());
			deleteFromSchlagwortFrage_S.setInt(1, id);
			deleteFromSchlagwortFrage_S.executeUpdate();
			deleteFromSchlagwortFrage_S.close();

			PreparedStatement deleteFromSchlagwortKunde_S = con.prepareStatement(this.sdeleteFromKeywordCustomer_S
					.toString());
			deleteFromSchlagwortKunde_S.setInt(1, id);
			deleteFromSchlagwortKunde_S.executeUpdate();
			deleteFromSchlagwortKunde_S.close();

			PreparedStatement deleteFromSchlagwortMitarbeiter_S = con.prepareStatement(this.sdeleteFromKeywordOperator_S
					.toString());
			deleteFromSchlagwortMitarbeiter_S.setInt(1, id);
			deleteFromSchlagwortMitarbeiter_S.executeUpdate();
			deleteFromSchlagwortMitarbeiter_S.close();

			return true;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex);
			return false;
		}
	}

	/**
	 * Sets geloeschtam to the current time in milliseconds; the row itself stays. Child categories
	 * and keywords are not touched. True means the statement ran, not that a row with that id
	 * existed.
	 */
	public boolean deleteKeywordCategory(Connection con, int id) throws SQLException {
		try {
			String sql = "update schlagwortkategorie set geloeschtam=? where id=?";
			PreparedStatement delete = con.prepareStatement(sql);
			delete.setLong(1, System.currentTimeMillis());
			delete.setInt(2, id);
			delete.executeUpdate();
			delete.close();
			return true;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex);
			return false;
		}
	}

	/**
	 * Only rows with geloeschtam = 0 qualify, so a category deleted through deleteKeywordCategory
	 * loads as null.
	 */
	public KeywordCategory loadKeywordCategory(Connection con, int loc) throws SQLException {
		KeywordCategory sk = null;
		try {
			String sql = "select * from schlagwortkategorie where id=? and geloeschtam =0";
			PreparedStatement load = con.prepareStatement(sql);
			load.setInt(1, loc);
			ResultSet rs = load.executeQuery();
			if (rs.next()) {
				sk = createKeywordCategory(con, rs);
			}
			rs.close();
			load.close();
			return sk;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex);
			return null;
		}
	}

	/**
	 * The name is UTF-encoded just as storeKeywordCategory writes it. If several live rows match,
	 * the first returned is used.
	 */
	public KeywordCategory loadKeywordCategoryByName(Connection con, String name, int projectId) throws SQLException {
		KeywordCategory sk = null;
		try {
			String sql = "select * from schlagwortkategorie where projektid=? and name = ? and geloeschtam =0";
			PreparedStatement load = con.prepareStatement(sql);
			load.setInt(1, projectId);
			load.setString(2, UTFCodec.encode(name));
			ResultSet rs = load.executeQuery();
			if (rs.next()) {
				sk = createKeywordCategory(con, rs);
			}
			rs.close();
			load.close();
			return sk;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex);
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zalronix.mediatrix.api.server.ISKeyword#storeKeywordCategory(java.sql.Connection,
	 * de.zalronix.mediatrix.data.KeywordCategory)
	 */
	@Override
	public boolean storeKeywordCategory(Connection con, KeywordCategory category) throws SQLException {
		// The lock key covers both the connection and the category. An insert writes a deletion
		// time of 0. An update leaves geloeschtam alone, so storing a category that was already
		// marked deleted does not make it live again.
		synchronized (SyncFactory.getSync().getSyncObject("storeSchlagwortKategorie",
				new Object[] { con, category })) {
			try {
				if (category.getId() == 0) {
					// As in storeKeyword, the id is assigned before the insert runs and stays on
					// the object if the insert fails.
					int newId = ServerSequencer.GetId("schlagwortkategorie");
					category.setId(newId);
					String sql = "insert into schlagwortkategorie"
							+ " (id, name, projektid, geloeschtam, parentid)" + " values (?, ?, ?, ?, ?)";
					PreparedStatement insert = con.prepareStatement(sql);
					try {
					insert.setInt(1, category.getId());
					insert.setString(2, UTFCodec.encode(category.getName()));
					insert.setInt(3, category.getProjectId());
					insert.setLong(4, 0);
					insert.setInt(5, category.getParentId());
					insert.executeUpdate();
					} finally {
					insert.close();
					}
				} else {
					String sql = "update schlagwortkategorie "
							+ "set name=?, projektid=?, parentid=?"
							+ " where id=?";
					PreparedStatement update = con.prepareStatement(sql);
					try {
					update.setString(1, UTFCodec.encode(category.getName()));
					update.setInt(2, category.getProjectId());
					update.setInt(3, category.getParentId());
					update.setInt(4, category.getId());
					update.executeUpdate();
					} finally {
					update.close();
					}
				}
				return true;
			} catch (SQLException ex) {

				throw ex;
			} catch (Exception ex) {
				Log.exception(ex);
				return false;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zalronix.mediatrix.api.server.ISKeyword#checkAndStoreKeywords(java.sql.Connection,
	 * int, java.util.List)
	 */
	@Override
	public void checkAndStoreKeywords(Connection con, int projectid,
			List<AbstractKeywordCategory> listOfKeywordCategories) throws SQLException {
		// A null list returns before any database access, so nothing is marked deleted.
		synchronized (SyncFactory.getSync().getSyncObject("checkAndStoreSchlagworte",
				new Object[] { con, projectid, listOfKeywordCategories })) {
			if (listOfKeywordCategories == null) {
				return;
			}
			try {
				// Both id sets must be read before storeList runs, because storeList removes every
				// id it stores. Example: the project has live keywords 5 and 7, and the tree holds
				// keyword 5 plus a new keyword with id 0. After storeList the set holds only 7,
				// and deleteKeywordFromSET stamps it deleted. The new keyword's freshly drawn id
				// was never in the set.
				HashSet skategorieListe = createKeywordCategorySET(con, projectid);
				HashSet sListe = createKeywordSET(con, projectid);
				storeList(con, projectid, 0, listOfKeywordCategories, skategorieListe, sListe,
						"[ROOT");
				// Keywords are deleted before categories. A non-SQL exception in any earlier step
				// is logged and skips the remaining steps.
				deleteKeywordFromSET(con, sListe);
				deleteKeywordCategoryFromSET(con, skategorieListe);
			} catch (SQLException ex) {

				throw ex;
			} catch (Exception ex) {
				Log.exception(ex, true);
			}
		}

	}

	/**
	 * Walks the tree depth-first. Every node gets the project id and its parent's id, with 0 for
	 * the top level. A keyword's name is replaced by the category path, then "]", then its node
	 * name. For example, the keyword node "x" under the top-level category "A" is stored as
	 * "[ROOT, A]x". Items that are neither Keyword nor KeywordCategory are skipped.
	 */
	private void storeList(Connection con, int projectId, int parentId,
			List<AbstractKeywordCategory> listOfKeywords, HashSet categoryIds, HashSet keywordIds,
			String pathName) throws SQLException {
		synchronized (SyncFactory.getSync().getSyncObject("storeListe",
				new Object[] { con, projectId, parentId, listOfKeywords, categoryIds, keywordIds,
						pathName })) {
			try {
				for (AbstractKeywordCategory item : listOfKeywords) {
					if (item instanceof Keyword) {
						// For a new keyword the id is still 0, so nothing is removed here.
						keywordIds.remove(new Integer(((Keyword) item).getId()));
						((Keyword) item).setProjectId(projectId);
						((Keyword) item).setParentId(parentId);
						((Keyword) item).setName(pathName + "]" + ((Keyword) item).getNodeName());
						this.storeKeyword(con, (Keyword) item);
					} else if (item instanceof KeywordCategory) {
						categoryIds.remove(new Integer(((KeywordCategory) item).getId()));
						((KeywordCategory) item).setProjectId(projectId);
						((KeywordCategory) item).setParentId(parentId);
						// The category is stored before recursing so that a newly drawn id is
						// already set when it is passed on as the children's parent id.
						this.storeKeywordCategory(con, (KeywordCategory) item);
						storeList(con, projectId, ((KeywordCategory) item).getId(),
								((KeywordCategory) item).getChildren(), categoryIds, keywordIds, pathName
										+ ", " + ((KeywordCategory) item).getName());
					}
				}
			} catch (SQLException ex) {
				throw ex;
			} catch (Exception ex) {
				// Any other exception is logged here and not thrown. It ends the
				// loop at this level.
				Log.exception(ex, true);
			}
		}
	}

	/**
	 * Collects the ids of the project's live categories. The int project id is concatenated into
	 * the SQL. On a non-SQL exception, the ids gathered so far are returned.
	 */
	private HashSet createKeywordCategorySET(Connection con, int projectId) throws SQLException {
		HashSet skategorieListe = new HashSet();
		try {
			String sql = "select id from schlagwortkategorie where projektid=" + projectId
					+ " and geloeschtam =0";
			PreparedStatement skSet = con.prepareStatement(sql);
			ResultSet rs = skSet.executeQuery();
			while (rs.next()) {
				skategorieListe.add(new Integer(rs.getInt("id")));
			}
			rs.close();
			skSet.close();
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
		return skategorieListe;
	}

	/**
	 * Marks each remaining category id deleted; the first non-SQL exception is logged and ends the
	 * loop.
	 */
	private void deleteKeywordCategoryFromSET(Connection con, HashSet hs) throws SQLException {
		try {
			for (Iterator iter = hs.iterator(); iter.hasNext();) {
				Integer item = (Integer) iter.next();
				this.deleteKeywordCategory(con, item);
			}
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
	}

	/**
	 * Same as createKeywordCategorySET, for the schlagwort table.
	 */
	private HashSet createKeywordSET(Connection con, int projectId) throws SQLException {
		HashSet sListe = new HashSet();
		try {
			String sql = "select id from schlagwort where projektid=" + projectId
					+ " and geloeschtam =0";
			PreparedStatement sSet = con.prepareStatement(sql);
			ResultSet rs = sSet.executeQuery();
			while (rs.next()) {
				sListe.add(new Integer(rs.getInt("id")));
			}
			rs.close();
			sSet.close();
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
		return sListe;
	}

	/**
	 * Calls deleteKeyword for each remaining id, so each id's link rows are removed too.
	 */
	private void deleteKeywordFromSET(Connection con, HashSet hs) throws SQLException {
		try {
			for (Iterator iter = hs.iterator(); iter.hasNext();) {
				Integer item = (Integer) iter.next();
				this.deleteKeyword(con, item);
			}
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zalronix.mediatrix.api.server.ISKeyword#loadList(java.sql.Connection, int)
	 */
	@Override
	public List<AbstractKeywordCategory> loadList(Connection con, int projectId)
			throws SQLException {
		// map - key:id, val: KeywordCategory
		Map<Integer, KeywordCategory> kategorien = new LinkedHashMap<Integer, KeywordCategory>();

		// liste zur aufnahme der direkten root AbstractKeywordCategories
		List<AbstractKeywordCategory> root = new ArrayList<AbstractKeywordCategory>();

		// ***********************************************************************
		// 1. Kategorien der entsprechenden ProjektID in Hashmap aufnehmen
		PreparedStatement ps = null;
		// Categories go into the LinkedHashMap in name order, so children are added to their
		// parents, and to the root list, in name order.
		ResultSet rs = null;
		try {
		ps = con
				.prepareStatement("SELECT * FROM schlagwortkategorie WHERE projektid = ? AND geloeschtam = 0 ORDER BY name");
		ps.setInt(1, projectId);
		rs = ps.executeQuery();
		while (rs.next()) {
			KeywordCategory keywordCategory = createKeywordCategory(con, rs);
			kategorien.put(keywordCategory.getId(), keywordCategory);
		}
		rs.close();
		ps.close();

		// 1.1 Kategorien untereinander verknuepfen
		for (KeywordCategory keywordCategory : kategorien.values()) {
			// A parent id of 0 means top level.
			if (keywordCategory.getParentId() == 0) {
				root.add(keywordCategory);
			} else if (kategorien.get(keywordCategory.getParentId()) != null) {
				kategorien.get(keywordCategory.getParentId()).addChild(keywordCategory);
			}
		}

		// ***********************************************************************
		// 2. Alle Schlagwoerter der Projektid laden und Richtig zuordnen
		ps = con
				.prepareStatement("SELECT * FROM schlagwort WHERE projektid = ? AND geloeschtam = 0 ORDER BY name");
		ps.setInt(1, projectId);
		rs = ps.executeQuery();
		while (rs.next()) {
			Keyword keyword = createKeyword(con, rs);
			// haengt das keyword direkt unterhalb root?
			if (keyword.getParentId() == 0) {
				// The root list receives all top-level categories first and then the top-level
				// keywords, each group sorted by name. A keyword whose parent category is missing
				// is dropped.
				root.add(keyword);
			} else if (kategorien.get(keyword.getParentId()) != null) {
				// haengt das keyword unterhalb einer kategorie?
				kategorien.get(keyword.getParentId()).addChild(keyword);
			}
		}
		rs.close();
		ps.close();
		return root;
		} finally {
			// Under JDBC, closing an already closed ResultSet or Statement does nothing. This
			// block matters only when an exception leaves the method early.
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
	}
}
