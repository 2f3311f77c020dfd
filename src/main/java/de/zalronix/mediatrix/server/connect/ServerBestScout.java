package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.dbpooling.DBConnection;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.server.ISScout;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.MediScout;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;

/**
 * Server-Implementierung der Klasse.
 */
public class ServerBestScout extends ServerCommon implements ISScout
{

	/**
	 * Sucht einen Kunden in der Datenbank.
	 * @param con Datenbankverbindung
	 * @param eMailAddress Kunden- Email- Adresse
	 * @param projectId Id des Projektes, in dem der Kunde gesucht wird.
	 */
	public Customer searchCustomer(Connection con, String eMailAddress, int projectId) throws SQLException
	{
		return API.getServerAPI().getCustomerAPI().findCustomer2(con, eMailAddress, projectId);
	}

	/**
	 * Dokumentiert den Beginn eines Kundenkontakts. Ist ein Kunde angegeben, wird ein Kontakt-Datensatz mit der
	 * externen ID angelegt.
	 */
	public void startOfContact(Connection con, Customer customer, String customerCID) throws SQLException
	{
		// Without a customer no contact row is written and the external id is ignored.
		if (customer == null) { return; }

		PreparedStatement insert = null;
		try
		{
			// einfügen des contact Datensatzes
			String sql = "INSERT INTO contact (projektid, kundeid, externeid, startdatum) values (?, ?, ?, ?)";
			insert = con.prepareStatement(sql);
			insert.setInt(1, customer.getProjectId()); // ProjektID
			insert.setInt(2, customer.getId()); // KundenId
			insert.setString(3, customerCID); // CustomerID vom Kundenserver
			// Start time in epoch milliseconds. ping orders open contacts by this column, so it
			// sets the order in which operators receive them.
			insert.setLong(4, System.currentTimeMillis()); // Start-Zeitstempel des
			// Contactes
			insert.executeUpdate();
			insert.close();
		}
		finally
		{
			if (insert != null)
			{
				// Releases the statement also when prepare or execute throws.
				insert.close();
			}
		}
	}

	/**
	 * Ermittelt den ältesten offenen Kontakt für den Mitarbeiter und weist ihn diesem zu. Hat ein anderer
	 * Mitarbeiter den Kontakt zwischenzeitlich übernommen, wird es erneut versucht.
	 */
	@Override
	public String handlingOfContact(Connection con, int operatorId) throws SQLException
	{
		String externeid = null;
		PreparedStatement update = null;

		// The loop body runs at most 101 times: the post-increment test passes for tries 0 to 99.
		int tries = 0;
		int updatedRows = 0;

		do
		{
			try
			{
				// Contact-ExterneID zum mitarbeiter ermitteln
				externeid = ping(con, operatorId);
				// No open contact in the operator's projects ends the loop at once with null,
				// without retrying.
				if (externeid == null) { return externeid; }

				// timestamp
				long currentTime = System.currentTimeMillis();
				// Eintragen in contakt
				String sql = "UPDATE contact SET bearbeitungsdatum = ?, mitarbeiterid = ?  WHERE externeid = ? AND enddatum = 0 AND bearbeitungsdatum = 0 AND mitarbeiterid = 0";
				// The WHERE repeats the open and unassigned conditions from ping, so the row is
				// only claimed if no other operator took it since ping read it. A lost race gives
				// 0 rows and the next pass picks the next oldest contact.
				update = con.prepareStatement(sql);
				update.setLong(1, currentTime); // TimeStamp
				update.setInt(2, operatorId); // MitarbeiterId
				update.setString(3, externeid); // ExterneId
				// All open, unassigned rows with this external id are claimed together, so
				// updatedRows can exceed 1.
				updatedRows = update.executeUpdate();

				update.close();
				if (updatedRows > 0) { return externeid; }

			}
			finally
			{
				if (update != null)
				{
					update.close();
				}
			}

		}
		while (tries++ < 100);

		// Reached only when every pass claimed nothing. It returns the id from the last ping,
		// which this operator was not assigned.
		return externeid;
	}

	/**
	 * Schließt die offenen Kontakte des Kunden ab und speichert die Notiz.
	 */
	public void endOfContact(Connection con, int customerId, String contactNotices) throws SQLException
	{
		PreparedStatement update = null;
		try
		{
			long currentTime = System.currentTimeMillis();
			// Ends every open contact of the customer, not just one. All of them get the same end
			// time and note.
			String sql = "UPDATE contact SET enddatum = ?, notiz = ?  WHERE kundeid = ? AND enddatum = 0";
			update = con.prepareStatement(sql);
			update.setLong(1, currentTime);
			// The note is stored encoded, so readers must decode it with UTFCodec.
			update.setString(2, UTFCodec.encode(contactNotices));
			update.setInt(3, customerId);
			update.executeUpdate();
			update.close();
		}
		finally
		{
			// closeQuietly ignores a null statement and any SQLException from close.
			DbUtils.closeQuietly(update);
		}
	}

	/**
	 * Returns the external id of the oldest open, unassigned contact in any project the operator
	 * is responsible for through a subproject, or null if there is none. It only reads and does
	 * not claim the contact.
	 */
	public String ping(Connection con, int operatorID) throws SQLException
	{
		String externeid = null;
		PreparedStatement select = null;
		ResultSet rs = null;

		try
		{
			// Ältesten offenen Kontakt in den Projekten ermitteln, für die der
			// Mitarbeiter zuständig ist
			String sql = "SELECT contact.externeid "
					+ "FROM contact, zustaendigkeit, teilprojekt "
					+ "WHERE contact.enddatum = 0 "
					+ "AND contact.bearbeitungsdatum = 0 "
					+ "AND contact.mitarbeiterid = 0 "
					+ "AND zustaendigkeit.mitarbeiterid = ? "
					+ "AND zustaendigkeit.teilprojektid = teilprojekt.id "
					+ "AND teilprojekt.projektid =  contact.projektid " + "ORDER BY contact.startdatum";

			select = con.prepareStatement(sql);
			select.setInt(1, operatorID);

			rs = select.executeQuery();
			// Only the first row is used, i.e. the smallest startdatum. Duplicate rows from
			// several matching subprojects of one project therefore make no difference.
			if (rs.next())
			{
				externeid = rs.getString("externeid");
			}
			rs.close();
			select.close();
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
			}
			if (select != null)
			{
				select.close();
			}
		}
		return externeid;
	}

	/**
	 * Laedt die MediScout Daten von einem bestimmten Kunden.
	 * @param customerId ID des Kunden
	 * @return List
	 */
	public List<MediScout> loadMediScoutFromCustomer(Connection con, int customerId) throws SQLException
	{
		// Contacts are returned oldest first. A SQLException is logged and rethrown. Any other
		// exception is logged and the rows read so far are returned.
		List<MediScout> result = new ArrayList<>();
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			String sql = "SELECT * FROM contact where kundeid=? order by startdatum";

			ps = con.prepareStatement(sql);
			ps.setInt(1, customerId);
			rs = ps.executeQuery();
			while (rs.next())
			{
				MediScout mediScout = createMediScout(con, rs);
				result.add(mediScout);
			}
			rs.close();
			ps.close();
		}
		catch (SQLException ex)
		{
			Log.message("SQLException loadMediScoutFromKunde " + ex);
			throw ex;
		}
		catch (Exception ex)
		{
			Log.exception(ex, true);
		}
		finally
		{
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
		}
		return result;
	}

	public static void main(String[] args)
	{
		try
		{
			API.getServerAPI().getBestScoutAPI().handlingOfContact(new DBConnection().getConnection(), 110);
		}
		catch (SQLException ex)
		{}
	}
}
