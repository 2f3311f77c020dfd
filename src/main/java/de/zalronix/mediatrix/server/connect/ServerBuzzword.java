package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.server.ISBuzzword;
import de.zalronix.mediatrix.data.Buzzword;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Server-Implementierung der Klasse. Die Klasse laedt und speichert Buzzwords in der Datenbank.
 */
public class ServerBuzzword extends ServerCommon implements ISBuzzword
{
	/**
	 * SQL texts come from the class properties. The parameter order set in the methods below must
	 * match those statements.
	 */
	private final MXString sinsertBuzz;
	private final MXString supdateBuzz;
	private final MXString sselectBuzz;
	private final MXString sdeleteBuzz;
	private final MXString sbuzzList;
	private final MXString ssqlSetLock;
	private final MXString ssqlReleaseLock;
	private final MXString sbuzzListForUser;
	private final MXString ssqlFindBuzzwords;
	private final MXString ssqlFindBuzzwordsExact;

	/**
	 * Konstruktor, laedt die SQL-Anweisungen aus den Properties.
	 */
	public ServerBuzzword()
	{
		MXProperties p = MXProperties.loadForClass(ServerBuzzword.class);
		sinsertBuzz = p.get("insertBuzz");
		sdeleteBuzz = p.get("deleteBuzz");
		supdateBuzz = p.get("updateBuzz");
		sselectBuzz = p.get("selectBuzz");
		sbuzzList = p.get("buzzListe");
		ssqlSetLock = p.get("sqlSetSperre");
		ssqlReleaseLock = p.get("sqlReleaseSperre");
		ssqlFindBuzzwords = p.get("sqlFindBuzzwords");
		sbuzzListForUser = p.get("buzzListeFuerUser");
		ssqlFindBuzzwordsExact = p.get("sqlFindBuzzwordsExact");
	}

	/**
	 * Hilfsmethode, um aus der aktuellen Zeile eines ResultSets ein Buzzword zu machen.
	 * @param rs ResultSet.
	 * @return das Buzzword.
	 */
	private Buzzword getBuzzword(ResultSet rs) throws SQLException
	{
		Buzzword b = new Buzzword();
		b.setId(rs.getInt("id"));
		b.setSubprojectId(rs.getInt("teilprojektid"));
		b.setColor(rs.getInt("color"));
		b.setWord(UTFCodec.decode(rs.getString("word")));
		b.setDeletedAt(rs.getLong("geloeschtam"));
		b.setLockedAt(rs.getLong("gesperrtam"));
		b.setLockedBy(rs.getInt("gesperrtvon"));
		b.setProjectId(rs.getInt("projektid"));
		// Freshly read from the database, so the object starts unchanged.
		b.setChanged(false);

		return b;
	}

	/**
	 * Updated oder Inserted ein Buzzword, je nachdem ob es schon eine Id hat.
	 * @param buzz Objekt, mit alten oder neuen Attributen.
	 * @return buzz.
	 */
	public Buzzword store(Connection con, Buzzword buzz) throws SQLException
	{
		synchronized (SyncFactory.getSync().getSyncObject("store", new Object[]
		{
				con, buzz
		}))
		{

			PreparedStatement st = null;
			// A null buzzword is returned as null without touching the database.
			if (buzz == null) { return null; }
			try
			{
				// Buzzword in die DB eintragen wenn es noch keine Id hat.
				if (buzz.getId() <= 0)
				{
					int newId = ServerSequencer.GetId("buzzword");
					buzz.setId(newId);
					st = con.prepareStatement(sinsertBuzz.toString());
				}
				else
				{
					st = con.prepareStatement(supdateBuzz.toString());
				}
				// Insert and update share these eight parameters in this order, with the id last.
				// Both property statements have to follow this order.
				st.setString(1, UTFCodec.encode(buzz.getWord()));
				st.setInt(2, buzz.getColor());
				st.setInt(3, buzz.getSubprojectId());
				st.setLong(4, buzz.getLockedAt());
				st.setLong(5, buzz.getDeletedAt());
				st.setInt(6, buzz.getLockedBy());
				st.setInt(7, buzz.getProjectId());
				st.setInt(8, buzz.getId());
				st.executeUpdate();
				st.close();
			}
			finally
			{
				if (st != null)
				{
					st.close();
				}
			}
			return buzz;
		}
	}

	/**
	 * Markiert das Buzzword als geloescht.
	 */
	public void delete(Connection con, Buzzword buzz) throws SQLException
	{
		PreparedStatement st = null;
		try
		{
			// Loeschzeitpunkt des Buzzwords setzen
			st = con.prepareStatement(sdeleteBuzz.toString());
			// Soft delete: only the deletion time in milliseconds is set.
			st.setLong(1, System.currentTimeMillis());
			st.setInt(2, buzz.getId());
			st.executeUpdate();
		}
		finally
		{
			if (st != null)
			{
				st.close();
			}
		}
	}

	/**
	 * Laed ein Buzzword aus der DB.
	 * @param id Id des Buzzwordeintrages.
	 * @return Buzzwordobjekt.
	 */
	public Buzzword loadWithID(Connection con, int id) throws SQLException
	{
		PreparedStatement selectBuzz = null;
		ResultSet rs = null;

		try
		{
			selectBuzz = con.prepareStatement(sselectBuzz.toString());
			selectBuzz.setInt(1, id);
			rs = selectBuzz.executeQuery();
			if (rs.next()) { return getBuzzword(rs); }
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
			}
			if (selectBuzz != null)
			{
				selectBuzz.close();
			}
		}

		// A missing row yields a new empty Buzzword rather than null.
		return new Buzzword();
	}

	/**
	 * Laedt alle Buzzwords, bei gesetzter operatorId nur die fuer diesen Benutzer sichtbaren.
	 * @return Liste mit den Buzzwords.
	 */
	public List<Buzzword> getBuzzwordListe(Connection con, int operatorId) throws SQLException
	{
		List<Buzzword> result = new ArrayList<>();

		String sql = null;

		// An operatorId of 0 selects all buzzwords. Any other value uses the per-user statement
		// with the id as its only parameter.
		if (operatorId == 0)
		{
			// all Buzzwords
			sql = sbuzzList.toString();
		}
		else
		{
			// Buzzwords only visible for this operator / user-id
			sql = sbuzzListForUser.toString();
		}

		PreparedStatement st = null;
		ResultSet rs = null;
		try
		{
			st = con.prepareStatement(sql);
			if (operatorId != 0)
			{
				st.setInt(1, operatorId);
			}
			rs = st.executeQuery();

			while (rs.next())
			{
				result.add(getBuzzword(rs));
			}
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
			}
			if (st != null)
			{
				st.close();
			}
		}
		return result;
	}

	/**
	 * Ladet alle Attribute eines Buzzwords.
	 * @param buzz Buzzword
	 * @return buzz
	 */
	public Buzzword load(Connection con, Buzzword buzz) throws SQLException
	{
		Buzzword result = new Buzzword();
		try
		{
			PreparedStatement st = null;
			ResultSet rs = null;
			try
			{
				st = con.prepareStatement(sselectBuzz.toString());
				st.setInt(1, buzz.getId());
				rs = st.executeQuery();

				if (rs.next())
				{
					result = getBuzzword(rs);
				}
			}
			finally
			{
				if (rs != null)
				{
					rs.close();
				}
				if (st != null)
				{
					st.close();
				}
			}
		}
		catch (SQLException ex)
		{
			throw ex;
		}
		return result;
	}

	/**
	 * Setzt eine Sperre auf das Buzzword.
	 * @param buzz
	 * @param sessionid SessionId des Operators.
	 * @return Buzzword
	 */
	public Buzzword setLock(Connection con, Buzzword buzz, String sessionid) throws SQLException
	{
		Buzzword buzzword;
		// Locks only if the caller's object is not deleted and the stored copy has no lock holder.
		// The deletion check uses the passed object, while the lock check uses the database copy.
		synchronized (SyncFactory.getSync().getSyncObject("setSperre", new Object[]
		{
				con, buzz, sessionid
		}))
		{
			Buzzword tempBuzzword = null;
			// Sperre nur setzen falls noch keine gesetzt ist
			// Buzzword aus der Datenbank nachladen

			tempBuzzword = loadWithID(con, buzz.getId());

			if (buzz.getDeletedAt() == 0 && tempBuzzword.getLockedBy() == 0)
			{
				PreparedStatement st = null;
				ResultSet rs = null;

				try
				{
					/* 1. Schritt : Ermitteln des Mitarbeiters */
					st = con.prepareStatement(ssqlSetLock.toString());
					st.setString(1, UTFCodec.encode(sessionid));
					rs = st.executeQuery();

					if (rs.next())
					{
						// The lock holder is the operator found for the session id. An unknown
						// session leaves the buzzword unlocked and nothing is stored.
						tempBuzzword.setLockedBy(rs.getInt("mitarbeiterid"));
						tempBuzzword.setLockedAt(System.currentTimeMillis());
						rs.close();
						st.close();

						// store is called while this monitor is still held.
						store(con, tempBuzzword);
					}
				}
				finally
				{
					if (rs != null)
					{
						rs.close();
					}
					if (st != null)
					{
						st.close();
					}
				}
			}
			// Returns the database copy, so a caller refused the lock can see who holds it.
			buzzword = tempBuzzword;
		}
		return buzzword;
	}

	/**
	 * Hebt die Sperre auf das Buzzword auf.
	 * @param buzz Buzzword.
	 * @param sessionid SessionId des Operators.
	 * @return Buzzword
	 */
	public Buzzword releaseLock(Connection con, Buzzword buzz, String sessionid) throws SQLException
	{
		// Only the operator found for the session id, and only if it equals the current holder,
		// can release the lock. Only gesperrtvon is cleared and gesperrtam keeps its time.
		Buzzword tempBuzzword = loadWithID(con, buzz.getId());

		if (tempBuzzword.getLockedBy() != 0)
		{
			PreparedStatement st = null;
			ResultSet rs = null;
			try
			{
				/* 1. Schritt : Ermitteln des Mitarbeiters */
				st = con.prepareStatement(ssqlReleaseLock.toString());
				st.setString(1, UTFCodec.encode(sessionid));
				rs = st.executeQuery();

				if (rs.next() && rs.getInt("mitarbeiterid") == tempBuzzword.getLockedBy())
				{
					tempBuzzword.setLockedBy(0);
					rs.close();
					st.close();

					store(con, tempBuzzword);
				}
			}
			finally
			{
				if (rs != null)
				{
					rs.close();
				}
				if (st != null)
				{
					st.close();
				}
			}
		}
		return tempBuzzword;
	}

	/**
	 * Die Search-Methode durchsucht die Datenbank nach Buzzwords, die dem eingegebenen Suchmuster entsprechen. Zwei
	 * Wildcards stehen zur Verfuegung, * kennzeichnet beliebig viele Zeichen, ? genau ein Zeichen.
	 * @param searchPattern Suchmuster in GUI-Syntax.
	 * @param listOfSubprojectIds IDs der Subprojekte.
	 * @param exactSearch wahr, wenn ohne Wildcards gesucht werden soll.
	 * @return List der BuzzwordObjekte
	 */
	public List<Buzzword> searchBuzzword(Connection con, String searchPattern, List<Integer> listOfSubprojectIds,
			boolean exactSearch) throws SQLException
	{
		List<Buzzword> result = new ArrayList<>();

		// convert search expr.
		if (!exactSearch)
		{
			// Wildcards are converted only for a non-exact search. An exact search passes the
			// pattern through unchanged.
			searchPattern = setWildCards(searchPattern, true);
		}
		String encoded = UTFCodec.encode(searchPattern);
		String likeEncoded = encoded;
		if (!exactSearch)
		{
			// Backslashes are doubled in the LIKE pattern only, e.g. a\b becomes a\\b. This makes
			// a backslash in the encoded text match literally where the database uses backslash as
			// its LIKE escape.
			likeEncoded = encoded.replaceAll("\\\\", "\\\\\\\\");
		}

		// An empty list runs a single query with subproject id 0. Otherwise one query runs per id,
		// and the results are appended in list order without removing duplicates.
		if (!listOfSubprojectIds.isEmpty())
		{
			for (Integer subprojectId : listOfSubprojectIds)
			{
				try
				{
					ResultSet rs = null;
					PreparedStatement st = null;

					try
					{
						if (exactSearch)
						{
							st = con.prepareStatement(ssqlFindBuzzwordsExact.toString());
						}
						else
						{
							st = con.prepareStatement(ssqlFindBuzzwords.toString());
						}
						st.setString(1, likeEncoded);
						st.setInt(2, subprojectId);
						rs = st.executeQuery();

						while (rs.next())
						{
							result.add(getBuzzword(rs));
						}
					}
					finally
					{
						if (rs != null)
						{
							rs.close();
						}
						if (st != null)
						{
							st.close();
						}
					}
				}
				catch (SQLException ex)
				{
					throw ex;
				}
				catch (Exception e)
				{
					// A non-SQL failure for one subproject is logged, and the loop goes on with
					// the next id.
					Log.exception(e, true);
				}
			}
		}
		else
		{
			try
			{
				ResultSet rs = null;
				PreparedStatement st = null;
				try
				{
					if (exactSearch)
					{
						st = con.prepareStatement(ssqlFindBuzzwordsExact.toString());
					}
					else
					{
						st = con.prepareStatement(ssqlFindBuzzwords.toString());
					}
					st.setString(1, likeEncoded);
					st.setInt(2, 0);
					rs = st.executeQuery();

					while (rs.next())
					{
						result.add(getBuzzword(rs));
					}
				}
				finally
				{
					if (rs != null)
					{
						rs.close();
					}
					if (st != null)
					{
						st.close();
					}
				}
			}
			catch (SQLException ex)
			{
				throw ex;
			}
		}

		return result;
	}

	/**
	 * Hilfsmethode, die String in DB-Syntax fuer Wildcards umwandelt.
	 * @param tmp Query im TextFeld des BestScouts.
	 * @return query
	 */
	public String setWildCards(Connection con, String tmp) throws SQLException
	{
		// Maps * to % and ? to _, e.g. buz*? becomes buz%_. Existing % and _ pass through and also
		// act as wildcards. A null tmp throws NullPointerException.
		String ergebnis = new String(tmp);
		ergebnis = ergebnis.replace('*', '%');
		ergebnis = ergebnis.replace('?', '_');

		return ergebnis;
	}
}
