package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.mediatrix.api.server.ISCustomerContact;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

/**
 * 
 * Implementation for contact person(s) of a single customer.
 * 
 * 
 */
public class ServerCustomerContact implements ISCustomerContact {

	MXString scheckAnsprechpartner;
	MXString sinsertAnsprechpartner;
	MXString sloadAnsprechpartner;
	MXString sloadAnsprechpartnerVon;
	MXString sdeleteAnsprechpartner;
	MXString sselectKunde;
    /**
     * Default constructor, reading sql statements from property file
     */
	public ServerCustomerContact() {
		super();

		try {
			MXProperties p = MXProperties
					.loadForClass(ServerCustomerContact.class);

			scheckAnsprechpartner = p.get("checkAnsprechpartner");
			sinsertAnsprechpartner = p.get("insertAnsprechpartner");
			sloadAnsprechpartner = p.get("loadAnsprechpartner");
			sloadAnsprechpartnerVon = p.get("loadAnsprechpartnerVon");
			sdeleteAnsprechpartner= p.get("deleteAnsprechpartner");
			sselectKunde = p.get("selectKunde");
		} catch (Exception ex) {
			Log.exception(ex, true);
		}

	}
	/**
	 * 
	 * This method will set a contact person for a customer
	 * 
	 * @param con - Database Connection object
	 * @param ids - Vector of ids, one by one, first position should be the customer id, the second one of the customer contact
	 * @return true on success, 
	 * @throws SQLException
	 */
	public boolean setAnsprechpartner(Connection con, Vector ids) throws SQLException {
		// 0. ausgangsbedingungen
		if (ids != null && ids.size() == 2) {
		} else {
			return false;
		}
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			int kundeid = ((Integer) ids.get(0)).intValue();
			int ansprechpartnerid = ((Integer) ids.get(1)).intValue();
			st = con.prepareStatement(this.scheckAnsprechpartner.toString());
			st.setInt(1, kundeid);
			st.setInt(2, ansprechpartnerid);
			rs = st.executeQuery();
			
			// 1. prüfen, ob schon so einer vorhanden?
			
			if (rs.next()) {
				rs.close();
				st.close();
				return true;
			}

			rs.close();
			st.close();
			st = con.prepareStatement(this.sinsertAnsprechpartner.toString());
			st.setInt(1, kundeid);
			st.setInt(2, ansprechpartnerid);
			st.executeUpdate();
			st.close();
		} finally {
			if (rs != null) rs.close();
			if (st != null) st.close();
		}
		
		return true;
	}
	
	
	private Customer createKunde(final ResultSet rs) throws SQLException {
		Customer myKunde = null;
		try {
			myKunde = new Customer();

			// Daten aus DB auf myKunde übertragen
			myKunde.setId(rs.getInt("id"));
			myKunde.setProjectId(rs.getInt("projektid"));
			myKunde.setFirstname(rs.getString("vorname"));
			myKunde.setName(rs.getString("name"));
			myKunde.setCreatedAt(rs.getLong("erstelltam"));
			myKunde.setLockedBy(rs.getInt("gesperrtvon"));
			myKunde.setLockedAt(rs.getLong("gesperrtam"));
			myKunde.setEmail(rs.getString("email"));
			myKunde.setEmail2(rs.getString("email2"));
			myKunde.setEmail3(rs.getString("email3"));
			myKunde.setEmail4(rs.getString("email4"));
			myKunde.setAdvertising(rs.getInt("werbung") == 1);
			myKunde.setExternalId(rs.getString("externeid"));
			myKunde.setComment(rs.getString("anmerkung"));
			myKunde.setDeletedAt(rs.getLong("geloeschtam"));
			myKunde.setDefaultCaseId(rs.getInt("standardvorgangid"));
			myKunde.setPriority(rs.getInt("prioritaet"));

			myKunde.setSalutation(rs.getString("anrede"));
			myKunde.setStreet(rs.getString("strasse"));
			myKunde.setPostcode(rs.getString("plz"));
			myKunde.setCity(rs.getString("ort"));
			myKunde.setPrivatePhone(rs.getString("privattel"));
			myKunde.setPublicPhone(rs.getString("publictel"));
			myKunde.setMobile(rs.getString("handy"));
			myKunde.setFax(rs.getString("fax"));
			myKunde.setCountry(rs.getString("land"));
			myKunde.setDefaultSubprojectId(rs.getInt("defaultteilprojektid"));
			myKunde.setEmailValid(rs.getInt("emailgueltig"));
			myKunde.setCompanyName(rs.getString("firmenname"));
			myKunde.setPosition(rs.getString("position"));
			myKunde.setHomepage(rs.getString("homepage"));
			myKunde.setPublicPhone_2(rs.getString("publictel2"));
			myKunde.setMsisdn(rs.getString("msisdn"));
			myKunde.setCustomerType(rs.getString("kundentyp"));

		} catch (SQLException ex) {
			Log.exception(ex, true);
			myKunde = null;
		}
		return myKunde;
	}

	/**
	 * 
	 * This method will load all customer contacts for a specific customer
	 * 
	 * @param con - Database Connection
	 * @param kundeid - company customer object identifier
	 * @param isVon - true to read the customer ids (kundeid) of the matching bindings, false to read the contact ids (ansprechpartnerid)
	 * @return Vector of Customer objects, one by one.
	 * @throws SQLException
	 */
	public Vector loadAnsprechpartner(Connection con, int kundeid,
			boolean isVon) throws SQLException {
		Vector result = new Vector();
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			Vector ids = new Vector();
			String colName = "kundeid";
			if (isVon) {
				st = con.prepareStatement(sloadAnsprechpartnerVon.toString());
				colName = "kundeid";
			} else {
				st = con.prepareStatement(sloadAnsprechpartner.toString());
				colName = "ansprechpartnerid";
			}
			
			
			st.setInt(1, kundeid);
			rs = st.executeQuery();

			while (rs.next()) {
				ids.add(new Integer(rs.getInt(colName)));
			}
			
			rs.close();
			st.close();
			
			if (!ids.isEmpty()) {
				
				Iterator i = ids.iterator();
				while (i.hasNext()) {
					Integer item = (Integer) i.next();
					st = con.prepareStatement(this.sselectKunde.toString());
					st.setInt(1, item.intValue());
					rs = st.executeQuery();
					if (rs.next()) {
						Customer kunde = createKunde(rs);
						if (kunde != null) {
							result.add(kunde);
						}
					}
					rs.close();
					st.close();
					
				}

				
			}
		} catch (SQLException ex1) {
			throw ex1;
		} finally {
			if (rs != null) rs.close();
			if (st != null) st.close();
		}
		
		return result;
	}

	
	/**
	 * 
	 * This method will remove binding between a user contact and the customers own record/row for contact person.
	 * It will only delete the binding, not the customer object itself.
	 * 
	 * @param con - Database Connection object instance
	 * @param ids - Vector of integers, first for customer id, second for the customer contact id (customer object identifier)
	 * @return true if ids held exactly two entries, false otherwise
	 * @throws SQLException
	 */
	public boolean deleteAnsprechpartner(Connection con, Vector ids)
			throws SQLException {

		// 0. ausgangsbedingungen
		if (ids != null && ids.size() == 2) {
		} else {
			return false;
		}

		PreparedStatement st = null;
		try {
			int kundeid = ((Integer) ids.get(0)).intValue();
			int ansprechpartnerid = ((Integer) ids.get(1)).intValue();
			try {
				st = con.prepareStatement(this.sdeleteAnsprechpartner
						.toString());
				st.setInt(1, kundeid);
				st.setInt(2, ansprechpartnerid);
				st.executeUpdate();
				st.close();
			} catch (SQLException ex1) {
				throw ex1;
			}

		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
		} finally {
			if (st != null) st.close();
		}
		return true;
	}
}
