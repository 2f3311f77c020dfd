/*
 * Manages address-book rows of a project with inline SQL: listing, searching, inserting, updating,
 * marking as deleted and loading by id. A row counts as live while geloeschtam is 0; delete sets
 * that column to the current time instead of removing the row, and every read filters on
 * geloeschtam = 0. Rows become Address objects through createAddress, and each string field passes
 * through UTFCodec.encode before it is bound. The three write methods are serialized on lock
 * objects from SyncFactory.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.server.ISAddress;
import de.zalronix.mediatrix.data.Address;
import de.zalronix.mediatrix.data.SearchAddressBook;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the server side implementation of {@link ISAddress}.
 */
public class ServerAddress extends ServerCommon implements ISAddress {

	
	
	/**
	 * Returns the project's live entries ordered by name, or an empty list if there are none. When
	 * a non-SQL exception occurs, it is logged and the entries collected up to that point are
	 * returned.
	 */
	public List<Address> loadAddressBook(Connection con, int projectId) throws SQLException {
		List<Address> result = new ArrayList<Address>();
		ResultSet rs;
		PreparedStatement ps = null;
		try {
			String sql = "SELECT * FROM adressbuch where projektid=? and geloeschtam =0 order by name"; //$NON-NLS-1$
			ps = con.prepareStatement(sql);
			ps.setInt(1, projectId);
			rs = ps.executeQuery();
			while (rs.next()){   
				Address adress = createAddress(con, rs);
				result.add(adress);
			}
			rs.close();
			ps.close();
		} 
		catch (SQLException ex) {
			throw ex;
		} 
		catch (Exception ex) {
			Log.exception(ex, true);
		}
		finally {
			// On success the statement has already been closed above; this second close has no
			// effect.
			if (ps != null) {
				ps.close();
			}
		}
		return result;
	}
	

	/**
	 * The search text is matched with LIKE against name, vorname, firma and email within the
	 * project. The first two patterns are built with setWildCards(text, false) and the last two
	 * with setWildCards(text, true).
	 */
	public List<Address> searchAddressBook(Connection con, SearchAddressBook param) throws SQLException {	
		List<Address> result = new ArrayList<Address>();
		String text = param.getSearchText();
		ResultSet rs;
		PreparedStatement ps = null;
		Address adress = null;
		try {
			String sql = "SELECT * FROM adressbuch " //$NON-NLS-1$
					+ "WHERE projektid = ? " //$NON-NLS-1$
					+ "AND ( name LIKE ? " //$NON-NLS-1$
					+ "OR  vorname LIKE ? " //$NON-NLS-1$
					+ "OR  firma LIKE ? " //$NON-NLS-1$
					+ "OR  email LIKE ? "
					+ " ) "			 //$NON-NLS-1$
					+ "AND geloeschtam =0 " //$NON-NLS-1$
					+ "ORDER BY name";	 //$NON-NLS-1$
			ps = con.prepareStatement(sql);
			ps.setInt(1, param.getProjectID());
			ps.setString(2, UTFCodec.encode(setWildCards(text, false)));
			ps.setString(3, UTFCodec.encode(setWildCards(text, false)));
			ps.setString(4, UTFCodec.encode(setWildCards(text, true)));			
			ps.setString(5, UTFCodec.encode(setWildCards(text, true)));
			rs = ps.executeQuery();
			while (rs.next()){   
				adress = createAddress(con, rs);				
				// Skips an address equal, by Address.equals, to one already collected. Each check
				// scans the whole list, so the cost grows with the square of the number of hits.
				if (!result.contains(adress)){
					result.add(adress);					
				}
			}
			rs.close();
			ps.close();
		} 
		catch (SQLException ex) {
			// The failure is logged with context and then rethrown unchanged.
			Log.message("SQLException sucheAdressbuch " + ex); //$NON-NLS-1$
			throw ex;
		} 
		catch (Exception ex) {
			Log.exception(ex, true);
		}
		finally {
			if (ps != null) {
				ps.close();
			}
		}
		return result;
	}
	
	
	/**
	 * This method is deprecated. The list holds the project id at index 0
	 * and the search text at index 1. Please use 
	 * searchAddressBook (Connection con, SearchAddressBook param) instead. 
	 * 
	 * @param con the database connection
	 * @param param project id and search text
	 * @return the matching addresses
	 * @throws SQLException if the query fails
	 */
	@Deprecated
	public List<Address> seachAddressBook(Connection con, List<Object> param) throws SQLException {	
		// Index 0 must hold an Integer and index 1 a String. A wrong type or a shorter list throws
		// ClassCastException or IndexOutOfBoundsException, because these lines are outside any try
		// block.
		SearchAddressBook object = new SearchAddressBook();
		object.setProjectID((Integer) param.get(0));
		object.setSearchText((String) param.get(1));
		return searchAddressBook(con, object);
	}


	public void insertAddress(Connection con, Address address) throws SQLException {
		synchronized (SyncFactory.getSync().getSyncObject("insertAdress", new Object[] { con, address })) {
			PreparedStatement ps = null;
			try {
				String sql = "insert into adressbuch (id, projektid, name, vorname,firma,  email , gesperrtvon, gesperrtam, geloeschtam ) values (?, ?, ?, ?, ?, ?, ?, ?, ?)"; //$NON-NLS-1$
				// Holt sich eine ID für die Adresse
				int newId = ServerSequencer.GetId("adressbuch"); //$NON-NLS-1$
				// The new id is set on the caller's object before the insert runs, so it stays set
				// even if the insert then throws.
				address.setId(newId);
				ps = con.prepareStatement(sql);
				// The nine values are bound in the column order of the insert text: id, project,
				// four encoded strings, locked by, locked at and deleted at.
				ps.setInt(1, address.getId());
				ps.setInt(2, address.getProjectId());
				ps.setString(3, UTFCodec.encode(address.getName()));
				ps.setString(4, UTFCodec.encode(address.getFirstname()));
				ps.setString(5, UTFCodec.encode(address.getCompany()));
				ps.setString(6, UTFCodec.encode(address.getEmail()));
				ps.setInt(7, address.getLockedBy());
				ps.setLong(8, address.getLockedAt());
				ps.setLong(9, address.getDeletedAt());
				ps.executeUpdate();
				ps.close();
			} 
			catch (SQLException ex) {
				Log.message("SQLException " + ex); //$NON-NLS-1$
				throw ex;
			} 
			catch (Exception ex) {
				// Non-SQL failures are logged and passed on to the caller as an SQLException.
				Log.exception(ex, true);
				throw new SQLException(ex);
			}
			finally {
				if (ps != null) {
					ps.close();
				}
			}
		}
	}


	public void updateAddress(Connection con, Address address) throws SQLException {
		// Every column is overwritten from the object, keyed by id at parameter 9. Passing a
		// nonzero deletedAt therefore hides the row from all reads in this class.
		synchronized (SyncFactory.getSync().getSyncObject("updateAdress", new Object[] { con, address })) {
			PreparedStatement ps = null;
			try {
				String sql = "update adressbuch set projektid = ?, name=? , vorname=?, firma=?, email=?, gesperrtvon=?, gesperrtam=?, geloeschtam=? where id=? "; //$NON-NLS-1$
				ps = con.prepareStatement(sql);
				ps.setInt(1, address.getProjectId());
				ps.setString(2, UTFCodec.encode(address.getName()));
				ps.setString(3, UTFCodec.encode(address.getFirstname()));
				ps.setString(4, UTFCodec.encode(address.getCompany()));
				ps.setString(5, UTFCodec.encode(address.getEmail()));
				ps.setInt(6, address.getLockedBy());
				ps.setLong(7, address.getLockedAt());
				ps.setLong(8, address.getDeletedAt());
				ps.setInt(9, address.getId());
				ps.executeUpdate();
				ps.close();
			} 
			catch (SQLException ex) {
				Log.message("SQLException " + ex); //$NON-NLS-1$
				throw ex;
			} 
			catch (Exception ex) {
				// As in insertAddress, a non-SQL failure is logged and passed on as an SQLException.
				Log.exception(ex, true);
				throw new SQLException(ex);
			}
			finally {
				if (ps != null) {
					ps.close();
				}
			}
		}
	}

	
	public boolean delete(Connection con, int id) throws SQLException {
		// The row is marked rather than removed. The update count is not checked, so true is
		// returned even when no row has this id.
		synchronized (SyncFactory.getSync().getSyncObject("delete", new Object[] { con, id, this })) {
			PreparedStatement ps = null;
			try {
				String sql = "update adressbuch set geloeschtam = ? where id=? "; //$NON-NLS-1$
				ps = con.prepareStatement(sql);
				ps.setLong(1, System.currentTimeMillis());
				ps.setInt(2, id);
				ps.executeUpdate();			
				ps.close();
			} 
			catch (SQLException ex) {
				throw ex;
			} 
			catch (Exception ex) {
				Log.exception(ex, true);
				return false;
			} 
			finally{
				if (ps != null) {
					ps.close();
				}
			}
			return true;
		}
	}
		
	
	public Address loadAddress(Connection con, int id) throws SQLException {
		ResultSet rs;
		PreparedStatement ps = null;
		// Starts from an empty Address, so an id with no live row yields that empty object. Null
		// is returned only after a logged non-SQL exception.
		Address adress = new Address();
		try {
			String sql = "select * from adressbuch where id=? and geloeschtam =0"; //$NON-NLS-1$
			ps = con.prepareStatement(sql);
			ps.setInt(1, id);
			rs = ps.executeQuery();
			if (rs.next()){
				adress = createAddress(con, rs);
			}
			rs.close();
			ps.close();
		}
		catch (SQLException ex) {
			throw ex;
		}
		catch (Exception ex) {
			Log.exception(ex, true);
			return null;
		}
		finally{
			if (ps != null){
				ps.close();
			}
		}
		return adress;
	}
	
	
}
