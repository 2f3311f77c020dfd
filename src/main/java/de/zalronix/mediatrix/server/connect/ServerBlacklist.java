/*
 * Stores, updates, soft-deletes, loads and searches address entries in the blacklist table.
 * Deleting only stamps geloeschtam with the current time, and both read methods return only rows
 * where it is still 0. The insert, update and delete methods run inside a monitor obtained from
 * SyncFactory, keyed by the method name and its arguments. Addresses are written through UTFCodec,
 * and search patterns are encoded the same way so they can match the stored form. Rows become
 * objects through the inherited createBlacklistData.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.server.ISBlacklist;
import de.zalronix.mediatrix.data.BlacklistData;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Server-Implementierung der Klasse.
 */
public class ServerBlacklist extends ServerCommon implements ISBlacklist
{

	public void insertBlacklistData(Connection con, BlacklistData data) throws SQLException
	{
		synchronized (SyncFactory.getSync().getSyncObject("insertBlacklistData", new Object[]
		{
				con, data
		}))
		{
			PreparedStatement ps = null;
			try
			{
				String sql = "insert into blacklist (id, address) values (?, ?)";
				// The id is drawn from ServerSequencer and written into data before the insert
				// runs, so the caller's object holds the new id even if the insert then fails.
				int newId = ServerSequencer.GetId("blacklist");
				data.setId(newId);
				ps = con.prepareStatement(sql);
				ps.setInt(1, data.getId());
				ps.setString(2, UTFCodec.encode(data.getEmail()));
				ps.executeUpdate();
				ps.close();
			}
			catch (SQLException ex)
			{
				Log.message("SQLException " + ex);
				throw ex;
			}
			finally
			{
				if (ps != null)
				{
					ps.close();
				}
			}
		}
	}

	@Override
	public List<BlacklistData> loadBlacklistdata(Connection con) throws SQLException
	{
		List<BlacklistData> result = new ArrayList<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// Only rows with geloeschtam = 0, meaning not deleted, are returned, sorted by
			// address; searchBlackListData uses the same filter.
			String sql = "SELECT * FROM blacklist where geloeschtam =0 order by address";
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next())
			{
				BlacklistData data = createBlacklistData(con, rs);
				result.add(data);
			}
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
			}
			if (ps != null)
			{
				ps.close();
			}
		}
		return result;
	}

	public void updateBlacklistData(Connection con, BlacklistData data) throws SQLException
	{
		synchronized (SyncFactory.getSync().getSyncObject("updateBlacklistData", new Object[]
		{
				con, data
		}))
		{
			PreparedStatement ps = null;
			try
			{
				String sql = "update blacklist set address = ?, geloeschtam=? where id=? ";
				ps = con.prepareStatement(sql);
				ps.setString(1, UTFCodec.encode(data.getEmail()));
				// The caller's deletedAt is written unchanged, so a non-zero value hides the entry
				// from both read methods and 0 makes it visible again.
				ps.setLong(2, data.getDeletedAt());
				ps.setInt(3, data.getId());
				ps.executeUpdate();
			}
			catch (SQLException ex)
			{
				Log.message("SQLException " + ex);
				throw ex;
			}
			finally
			{
				if (ps != null)
				{
					ps.close();
				}
			}
		}
	}

	/**
	 * Markiert einen Blacklist-Eintrag als geloescht.
	 * @param id Id des Blacklisteintrags.
	 * @return boolean immer wahr.
	 */
	public boolean delete(Connection con, int id) throws SQLException
	{
		// This key includes this as well as con and id, unlike the insert and update keys.
		synchronized (SyncFactory.getSync().getSyncObject("delete", new Object[]
		{
				con, id, this
		}))
		{

			PreparedStatement ps = null;
			try
			{
				String sql = "update blacklist set geloeschtam = ? where id=? ";
				ps = con.prepareStatement(sql);
				// The row is kept and only stamped with the current milliseconds, so a deleted
				// address can be restored by updateBlacklistData.
				ps.setLong(1, System.currentTimeMillis());
				ps.setInt(2, id);
				ps.executeUpdate();
			}
			finally
			{
				if (ps != null)
				{
					ps.close();
				}
			}
		}
		return true;
	}

	/**
	 * Liefert alle nicht geloeschten Blacklist Eintraege, deren Adresse den Search-Pattern enthaelt. Doppelte
	 * Eintraege werden nur einmal zurueckgegeben. Durch die Benutzung von * koennen viele Adressen gefunden werden.
	 * @param searchpattern Text fuer die Adresse.
	 * @return Eine List der BlacklistObjekte.
	 */
	public List<BlacklistData> searchBlackListData(Connection con, String searchpattern) throws SQLException
	{
		List<BlacklistData> result = new ArrayList<>();
		BlacklistData adress = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			String sql = "SELECT * FROM blacklist where address like ? and geloeschtam =0 order by address";
			ps = con.prepareStatement(sql);
			// The pattern is converted by setWildCards and then encoded, so it is compared in the
			// same encoded form that insert and update store.
			ps.setString(1, UTFCodec.encode(setWildCards(searchpattern, true)));
			rs = ps.executeQuery();
			while (rs.next())
			{
				adress = createBlacklistData(con, rs);
				// Duplicates are dropped with List.contains, which depends on BlacklistData's
				// equals and scans the whole result list for each row.
				if (!result.contains(adress))
				{
					result.add(adress);
				}
			}
		}
		catch (SQLException ex)
		{
			Log.message("SQLException sucheBlacklist " + ex);
			throw ex;
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
			}
			if (ps != null)
			{
				ps.close();
			}
		}
		return result;
	}
}
