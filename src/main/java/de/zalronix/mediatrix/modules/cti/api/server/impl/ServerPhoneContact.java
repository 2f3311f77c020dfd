/*
 * Reads and writes the phone-contact settings of a project, the project's list of linked form text
 * blocks, and looks up customers for a phone contact by case, question, position, company, phone,
 * country, external id or a combined field search. Settings live in one row of telefonkontakt per
 * project; loading creates and inserts a default row when none exists, and the public store method
 * relies on that so it always ends in an UPDATE. The form list lives in telefonkontakt_formular
 * and is replaced wholesale: all rows of the project are deleted, then the new ids are inserted.
 * Customer lookups skip rows whose geloeschtam is not 0, filter by project, build each result
 * through the server customer API, and log exceptions and return what they have rather than
 * throwing. Every method uses the caller's connection and closes only the statements and result
 * sets it opened.
 */
package de.zalronix.mediatrix.modules.cti.api.server.impl;

import de.zalronix.base.Global;
import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObjectInfo;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.TextObjectInfo;
import de.zalronix.mediatrix.modules.cti.PhoneContactConfig;
import de.zalronix.mediatrix.modules.cti.PhoneContactSearchCustomer;
import de.zalronix.mediatrix.modules.cti.api.server.interfaces.ISPhoneContact;
import de.zalronix.mediatrix.modules.cti.dialog.FormularStore;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.dbutils.DbUtils;

public class ServerPhoneContact implements ISPhoneContact {

	/**
	 * Loaded once per instance through the module class loader; createDefaultConfig reads the
	 * default search-field label from it.
	 */
	private final ResourceBundle bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/cti/Telefonkontakt", ERPSUtil.myClassLoader);

	public ServerPhoneContact() {
	}

	/**
	 * Reads only the first matching row, mapping each integer flag column to true when it is
	 * nonzero, so 2 or -1 also read as true. With no row, a default config is built and inserted
	 * through the private store method with a null previous config, which selects the INSERT
	 * branch. The returned config is therefore never null when no exception escapes, and it always
	 * carries the project's form text ids from telefonkontakt_formular.
	 */
	@Override
	public PhoneContactConfig loadPhoneContactConfig(Connection con, int projectId) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement("SELECT * FROM  telefonkontakt WHERE projektid = ?");
			ps.setInt(1, projectId);
			rs = ps.executeQuery();
			PhoneContactConfig config = null;
			if (rs.next()) {
				config = new PhoneContactConfig();
				config.setProjektid(projectId);
				config.setEditSubject(rs.getInt("editbetreff") == 0 ? false : true);
				config.setSuchfeld(rs.getInt("suchfeld"));
				config.setSuchfeldText(rs.getString("suchfeldtext"));
				config.setForceKeyword(rs.getInt("forcekeyword") == 0 ? false : true);
				config.setErledigen(rs.getInt("erledigen") == 0 ? false : true);
				config.setVorlegen(rs.getInt("vorlegen") == 0 ? false : true);
				config.setAcceptdn(rs.getString("acceptdn"));
				config.setValidatenewkunde(rs.getInt("validatenewkunde") == 0 ? false : true);
				config.setShowTicket(rs.getInt("showticket") == 0 ? false : true);
				config.setShowCity(rs.getInt("showcity") == 0 ? false : true);
				config.setShowZip(rs.getInt("showzip") == 0 ? false : true);
				config.setEditwvma(rs.getInt("editwvma") == 0 ? false : true);
				config.setEditwvtp(rs.getInt("editwvtp") == 0 ? false : true);
				config.setShowPrivTel(rs.getInt("showprivtel") == 0 ? false : true);
				config.setShowStrasse(rs.getInt("showstreet") == 0 ? false : true);
			}
			if (config == null) {
				config = createDefaultConfig(projectId);
				storePhoneContactConfig(con, config, null);
			}
			if (config != null) {
				Set<Integer> ids = getTextIds(con, projectId);
				config.setTextIds(ids);
			}
			return config;
		} finally {
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(rs);
		}
	}

	/**
	 * Sets the external-id search field with its bundle label, marks done and present-for-review
	 * plus both resubmission edit flags as on, and the subject, keyword, private phone and street
	 * flags as off; acceptdn and the ticket, city, zip and new-customer flags keep whatever a
	 * fresh PhoneContactConfig holds.
	 */
	private PhoneContactConfig createDefaultConfig(int projectId) {
		PhoneContactConfig config = new PhoneContactConfig();
		config.setProjektid(projectId);
		config.setSuchfeld(PhoneContactSearchCustomer.Search.EXTID.getId());
		config.setSuchfeldText(bundle.getString("Telefonkontakt.EXTID"));
		config.setEditSubject(false);
		config.setForceKeyword(false);
		config.setErledigen(true);
		config.setVorlegen(true);
		config.setEditwvtp(true);
		config.setEditwvma(true);
		config.setShowPrivTel(false);
		config.setShowStrasse(false);
		return config;
	}

	/**
	 * Collects into a set, so a text id stored twice for the project appears once; an empty set,
	 * not null, is returned when the project has no forms.
	 */
	private Set<Integer> getTextIds(Connection con, int projektId) throws SQLException {
		HashSet<Integer> textids = new HashSet<Integer>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement("SELECT textid from telefonkontakt_formular where projektId = ?");
			ps.setInt(1, projektId);
			rs = ps.executeQuery();
			while (rs.next()) {
				textids.add(rs.getInt("textid"));
			}
		} finally {
			DbUtils.closeQuietly(ps);
			DbUtils.closeQuietly(rs);
		}
		return textids;
	}
	
	/**
	 * Loading first guarantees a row for the project exists, inserting defaults if needed, so the
	 * non-null result always sends the private overload down its UPDATE path. A project that has
	 * no row yet thus gets an INSERT of defaults followed at once by an UPDATE with the given
	 * values.
	 */
	@Override
	public boolean storePhoneContactConfig(Connection con, PhoneContactConfig config) throws SQLException {
		PhoneContactConfig tkc = loadPhoneContactConfig(con, config.getProjektid());
		return storePhoneContactConfig(con, config, tkc);
	}

	/**
	 * A non-null previous config means the row exists and is updated, null means it is inserted;
	 * the previous config's values are not used. The UPDATE and INSERT list their columns in
	 * different orders, so each bind position must match its own statement's column list, not the
	 * other one.
	 */
	private boolean storePhoneContactConfig(Connection con, PhoneContactConfig config, PhoneContactConfig tkc) throws SQLException {
		PreparedStatement ps = null;
		try {
			if (tkc != null) {
				ps = con.prepareStatement("UPDATE telefonkontakt SET editbetreff = ? , suchfeld = ? , suchfeldtext = ? , forcekeyword = ?  , erledigen = ? , vorlegen = ?  , acceptdn = ? , validatenewkunde = ? , showticket = ? , showcity = ? , showzip = ? , editwvtp = ? , editwvma = ? , showprivtel = ?  , showstreet = ?  WHERE projektid = ?");
				// The counter runs from 1 to 16, the last slot being the projektid of the WHERE
				// clause.
				int pos = 1;
				ps.setInt(pos++, config.isEditSubject() ? 1 : 0);
				ps.setInt(pos++, config.getSuchfeld());
				ps.setString(pos++, config.getSuchfeldText());
				ps.setInt(pos++, config.isForceKeyword() ? 1 : 0);
				ps.setInt(pos++, config.isErledigen() ? 1 : 0);
				ps.setInt(pos++, config.isVorlegen() ? 1 : 0);
				ps.setString(pos++, config.getAcceptdn());
				ps.setInt(pos++, config.isValidatenewkunde() ? 1 : 0);
				ps.setInt(pos++, config.isShowTicket() ? 1 : 0);
				ps.setInt(pos++, config.isShowCity() ? 1 : 0);
				ps.setInt(pos++, config.isShowZip() ? 1 : 0);
				ps.setInt(pos++, config.isEditwvtp() ? 1 : 0);
				ps.setInt(pos++, config.isEditwvma() ? 1 : 0);
				ps.setInt(pos++, config.isShowPrivTel() ? 1 : 0);
				ps.setInt(pos++, config.isShowStrasse() ? 1 : 0);
				ps.setInt(pos++, config.getProjektid());
			} else {
				ps = con.prepareStatement("INSERT INTO telefonkontakt(projektid,suchfeld,editbetreff,forcekeyword,erledigen,vorlegen,suchfeldtext,acceptdn,validatenewkunde,showticket,showzip,showcity,editwvtp,editwvma,showprivtel,showstreet) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				ps.setInt(1, config.getProjektid());
				ps.setInt(2, config.getSuchfeld());
				ps.setInt(3, config.isEditSubject() ? 1 : 0);
				ps.setInt(4, config.isForceKeyword() ? 1 : 0);
				ps.setInt(5, config.isErledigen() ? 1 : 0);
				ps.setInt(6, config.isVorlegen() ? 1 : 0);
				ps.setString(7, config.getSuchfeldText());
				ps.setString(8, config.getAcceptdn());
				ps.setInt(9, config.isValidatenewkunde() ? 1 : 0);
				ps.setInt(10, config.isShowTicket() ? 1 : 0);
				ps.setInt(11, config.isShowZip() ? 1 : 0);
				ps.setInt(12, config.isShowCity() ? 1 : 0);
				ps.setInt(13, config.isEditwvtp() ? 1 : 0);
				ps.setInt(14, config.isEditwvma() ? 1 : 0);
				ps.setInt(15, config.isShowPrivTel() ? 1 : 0);
				ps.setInt(16, config.isShowStrasse() ? 1 : 0);
			}
			ps.executeUpdate();
			return true;
		} finally {
			DbUtils.closeQuietly(ps);
		}
	}

	/**
	 * Each project key is handled on its own: its old form rows are deleted, then one row is
	 * inserted per id in its set. An empty set therefore clears that project's forms, and a
	 * project missing from the map is left untouched.
	 */
	@Override
	public boolean storeTextObjectIds(Connection con, Map<Integer, Set<Integer>> textIdHashmap) throws SQLException {
		Iterator<Integer> keys = textIdHashmap.keySet().iterator();
		while (keys.hasNext()) {
			int projectId = keys.next().intValue();
			deleteTextObjectIds(con, projectId);
			Set<Integer> textIds = textIdHashmap.get(projectId);
			for (Integer textObjectId : textIds) {
				insetTextObject(con, projectId, textObjectId);
			}
		}
		return true;
	}

	/**
	 * Inserts one project/text pair per call with its own statement.
	 */
	private boolean insetTextObject(Connection con, int projectId, int textObjectId) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement("INSERT INTO telefonkontakt_formular (projektid, textid) VALUES (?, ?)");
			ps.setInt(1, projectId);
			ps.setInt(2, textObjectId);
			ps.executeUpdate();
			return true;
		} finally {
			DbUtils.closeQuietly(ps);
		}
	}

	/**
	 * Removes every form link of the project; the returned true carries no row count.
	 */
	private boolean deleteTextObjectIds(Connection con, int projectId) throws SQLException {
		PreparedStatement ds = null;
		try {
			ds = con.prepareStatement("DELETE FROM telefonkontakt_formular WHERE projektid = ?");
			ds.setInt(1, projectId);
			ds.executeUpdate();
			return true;
		} finally {
			DbUtils.closeQuietly(ds);
		}
	}

	/**
	 * Returns only id and decoded short description of each linked text block, ordered by short
	 * description, which is lighter than loadForms for list views.
	 */
	@Override
	public List<ITextObjectInfo> loadFormsInfo(Connection con, int projectId) throws SQLException {
		List<ITextObjectInfo> res = new ArrayList<ITextObjectInfo>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement("SELECT id, kurz_bez FROM textbaustein t INNER JOIN telefonkontakt_formular f ON f.textid = t.id AND f.projektid = ? ORDER BY kurz_bez");
			ps.setInt(1, projectId);
			rs = ps.executeQuery();
			while (rs.next()) {
				ITextObjectInfo tb = new TextObjectInfo();
				tb.setId(rs.getInt("id"));
				tb.setShortDescription(UTFCodec.decode(rs.getString("kurz_bez")));
				res.add(tb);
			}
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
		}
		return res;
	}

	/**
	 * Hands each joined row to the server text-object API; the query adds empty-string columns
	 * named lang_bez and selfservicelangbez so the row carries those names without reading any
	 * long description text.
	 */
	@Override
	public List<ITextObject> loadForms(Connection con, int projectId) throws SQLException {
		List<ITextObject> res = new ArrayList<ITextObject>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con
					.prepareStatement("SELECT id, kurz_bez, f.projektid, selfservice, '' as lang_bez, '' as selfservicelangbez, selfserviceactive, emailtext, status, gueltigab, gueltigbis, keywords, position, selfservicekurzbez, sprache  FROM textbaustein t INNER JOIN telefonkontakt_formular f ON f.textid = t.id AND f.projektid = ? ORDER BY kurz_bez");
			ps.setInt(1, projectId);
			rs = ps.executeQuery();
			while (rs.next()) {
				ITextObject tb = API.getServerAPI().getTextObjectAPI().createTextObject(con, rs, false);
				res.add(tb);
			}
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
		}
		return res;
	}

	/**
	 * The search id is taken as a case id; the case's customer is returned only if it belongs to
	 * the given project and is not marked deleted. No match, or any exception (which is logged),
	 * gives null.
	 */
	@Override
	public Customer loadCustomerFromCaseId(Connection con, PhoneContactSearchCustomer templ) {
		Customer ret = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement("SELECT * FROM kunde k INNER JOIN vorgang v ON v.kundenid = k.id WHERE k.geloeschtam = 0 AND v.id = ? AND k.projektid = ?");
			ps.setInt(1, templ.suchid);
			ps.setInt(2, templ.projektid);
			rs = ps.executeQuery();
			if (rs.next()) {
				ret = API.getServerAPI().getCustomerAPI().createCustomer(con, rs);
			}
		} catch (Exception e) {
			Log.exception(e);
			return ret;
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
		}
		return ret;
	}

	/**
	 * Walks from question to case to customer; the first matching row wins, and null is returned
	 * when nothing matches or an exception is logged.
	 */
	@Override
	public Customer getCustomerFromQuestionId(Connection con, PhoneContactSearchCustomer templ) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		Customer ret = null;
		try {
			ps = con.prepareStatement("SELECT * FROM kunde k INNER JOIN vorgang v ON v.kundenid = k.id INNER JOIN frage f ON f.vorgangid = v.id WHERE  k.geloeschtam = 0 AND f.id = ? AND k.projektid = ?");
			ps.setInt(1, templ.suchid);
			ps.setInt(2, templ.projektid);
			rs = ps.executeQuery();
			if (rs.next()) {
				ret = API.getServerAPI().getCustomerAPI().createCustomer(con, rs);
			}
			// Explicit closes here come before the quiet closes in the finally block, which then
			// act on already closed objects.
			rs.close();
			ps.close();
		} catch (Exception e) {
			Log.exception(e);
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
		}
		return ret;
	}

	/**
	 * Search texts that are null or have fewer than 4 non-blank characters return an empty list
	 * without a query. The untrimmed text is wrapped as a substring pattern, so "Lager" becomes
	 * "%Lager%".
	 */
	@Override
	public List<Customer> getCustomerFromPosition(Connection con, PhoneContactSearchCustomer templ) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<Customer> kunden = new ArrayList<Customer>();
		try {
			if (templ.suchtext == null || templ.suchtext.trim().length() < 4) {
				return kunden;
			}
			ps = con.prepareStatement("SELECT * FROM kunde k WHERE  k.geloeschtam = 0 AND k.position LIKE ? AND k.projektid = ?");
			ps.setString(1, "%" + templ.suchtext + "%");
			ps.setInt(2, templ.projektid);
			rs = ps.executeQuery();
			while (rs.next()) {
				Customer kunde = API.getServerAPI().getCustomerAPI().createCustomer(con, rs);
				kunden.add(kunde);
			}
		} catch (Exception e) {
			Log.exception(e);
			return kunden;
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
		}
		return kunden;
	}

	/**
	 * Same rule as the position search: at least 4 non-blank characters, then a substring match on
	 * the company name within the project, for example "Bau " becoming "%Bau %".
	 */
	@Override
	public List<Customer> getCustomerByCompany(Connection con, PhoneContactSearchCustomer templ) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<Customer> kunden = new ArrayList<Customer>();
		try {
			if (templ.suchtext == null || templ.suchtext.trim().length() < 4) {
				return kunden;
			}
			ps = con.prepareStatement("SELECT * FROM kunde k WHERE  k.geloeschtam = 0 AND k.firmenname LIKE ? AND k.projektid = ?");
			ps.setString(1, "%" + templ.suchtext + "%");
			ps.setInt(2, templ.projektid);
			rs = ps.executeQuery();
			while (rs.next()) {
				Customer kunde = API.getServerAPI().getCustomerAPI().createCustomer(con, rs);
				kunden.add(kunde);
			}
		} catch (Exception e) {
			Log.exception(e);
			return kunden;
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
		}
		return kunden;
	}

	/**
	 * The template's mobile number is used as the search term against the private, public and
	 * mobile phone columns at once; any one matching is enough. Terms under 4 non-blank characters
	 * return an empty list unqueried.
	 */
	@Override
	public List<Customer> getCustomerByPhone(Connection con, Customer templ) {
		List<Customer> kunden = new ArrayList<Customer>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (templ.getMobile() == null || templ.getMobile().trim().length() < 4) {
				return kunden;
			}
			ps = con.prepareStatement("SELECT * FROM kunde k  WHERE  k.geloeschtam = 0 AND ( k.privattel LIKE ? OR k.publictel LIKE ? OR k.handy LIKE ? ) AND k.projektid = ?");
			ps.setString(1, "%" + templ.getMobile() + "%");
			ps.setString(2, "%" + templ.getMobile() + "%");
			ps.setString(3, "%" + templ.getMobile() + "%");
			ps.setInt(4, templ.getProjectId());
			rs = ps.executeQuery();
			while (rs.next()) {
				Customer kunde = API.getServerAPI().getCustomerAPI().createCustomer(con, rs);
				kunden.add(kunde);
			}
		} catch (Exception e) {
			Log.exception(e);
			return kunden;
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
		}
		return kunden;
	}

	/**
	 * Does the same replacement as storeTextObjectIds for one project but sends the inserts as a
	 * single batch. Any exception is logged and reported as false; the delete and the batch run on
	 * the caller's connection without changing its commit mode.
	 */
	@Override
	public boolean storeForms(Connection con, FormularStore formularStore) {
		PreparedStatement ds = null;
		PreparedStatement ps = null;
		try {
			ds = con.prepareStatement("DELETE FROM telefonkontakt_formular WHERE projektid = ?");
			ds.setInt(1, formularStore.getProjektid());
			ds.executeUpdate();
			ds.close();
			ps = con.prepareStatement("INSERT INTO telefonkontakt_formular (projektid, textid) VALUES (?, ?)");
			for (ITextObjectInfo textobjectInfo : formularStore.getTexte()) {
				ps.setInt(1, formularStore.getProjektid());
				ps.setInt(2, textobjectInfo.getId());
				ps.addBatch();
			}
			ps.executeBatch();
			ps.close();
		} catch (Exception e) {
			Log.exception(e);
			return false;
		} finally {
			DbUtils.closeQuietly(ds);
			DbUtils.closeQuietly(ps);
		}
		return Boolean.TRUE;
	}

	/**
	 * Unlike the company and position searches there is no minimum length, so an empty search text
	 * becomes "%%" and matches every customer of the project with a non-null country.
	 */
	@Override
	public List<Customer> getCustomerByCountry(Connection con, PhoneContactSearchCustomer templ) {
		List<Customer> kunden = new ArrayList<Customer>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement("SELECT * FROM kunde k WHERE  k.geloeschtam = 0 AND k.land LIKE ? AND k.projektid = ?");
			ps.setString(1, "%" + templ.suchtext + "%");
			ps.setInt(2, templ.projektid);
			rs = ps.executeQuery();
			while (rs.next()) {
				Customer kunde = API.getServerAPI().getCustomerAPI().createCustomer(con, rs);
				kunden.add(kunde);
			}
		} catch (Exception e) {
			Log.exception(e);
			return kunden;
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
		}
		return kunden;
	}

	/**
	 * An external id of "0", after trimming, is treated as no id and yields an empty list; a null
	 * external id makes the trim throw, which is caught, logged and also yields an empty list.
	 */
	@Override
	public List<Customer> getCustomerFromExtId(Connection con, Customer templ) {
		List<Customer> kunden = new ArrayList<Customer>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (templ.getExternalId().trim().equals("0")) {
				return kunden;
			}
			ps = con.prepareStatement("SELECT * FROM kunde k WHERE  k.geloeschtam = 0 AND k.externeid = ? AND k.projektid = ?");
			ps.setString(1, templ.getExternalId());
			ps.setInt(2, templ.getProjectId());
			rs = ps.executeQuery();
			while (rs.next()) {
				Customer kunde = API.getServerAPI().getCustomerAPI().createCustomer(con, rs);
				kunden.add(kunde);
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			Log.exception(e);
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
		}
		return kunden;
	}

	/**
	 * @param data
	 *            String vorname,name,email,nummer,plz,ort; Integer projektid;
	 *            String extid;
	 */
	@Override
	public List<Customer> searchCustomerAnd(Connection con, Object[] data) {
		// Every element is cast and trimmed up front, so a wrong type or a null in the first six
		// slots is caught as an exception and an empty list is returned.
		List<Customer> kunden = new ArrayList<Customer>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String vorname = ((String) data[0]).trim();
			String name = ((String) data[1]).trim();
			String email = ((String) data[2]).trim();
			String nummer = ((String) data[3]).trim();
			String plz = ((String) data[4]).trim();
			String ort = ((String) data[5]).trim();
			// Returns empty unless at least one field reaches 3 characters; a 2-character city
			// alone, such as "Au", is not enough even though the city filter below accepts 2.
			if (vorname.trim().length() < 3 && name.trim().length() < 3 && nummer.trim().length() < 3 && email.trim().length() < 3 && plz.trim().length() < 3
					&& ort.trim().length() < 3) {
				return new ArrayList<Customer>();
			}
			int projektid = (Integer) data[6];
			String extId = (String) data[7];
			// Each field long enough adds one AND-ed LIKE clause; an email adds four alternatives
			// over the email columns and a number three over the normalized phone columns. The
			// external-id clause is added only when that id is non-empty and not "0".
			String qry = "SELECT * FROM kunde k WHERE k.geloeschtam = 0 AND " + (vorname.length() < 3 ? "" : " k.vorname LIKE ? AND ")
					+ (name.length() < 3 ? "" : " k.name LIKE ? AND ") + (plz.length() < 3 ? "" : " k.plz LIKE ? AND ") + (ort.length() < 2 ? "" : " k.ort LIKE ? AND ")
					+ (email.length() < 3 ? "" : " (k.email LIKE ? OR k.email2 LIKE ? OR k.email3 LIKE ? OR k.email4 LIKE ?) AND ")
					+ (nummer.length() < 3 ? "" : " (k.normal_privattel LIKE ? OR k.normal_publictel LIKE ? OR k.normal_handy LIKE ?) AND ") + " k.projektid = ? "
					+ (extId.length() != 0 && !extId.equals("0") ? " and externeid = ? " : "");
			ps = con.prepareStatement(qry);
			// Binding must follow the clause order of the query exactly: first name, name, zip,
			// city, four email slots, three number slots, project, external id. With only first
			// name "Anna" and email "a@b", slot 1 is first name, slots 2 to 5 the email, slot 6
			// the project.
			int pos = 0;
			if (vorname.length() >= 3) {
				pos++;
				// A star becomes the SQL wildcard and a trailing percent sign is added, so
				// "Mei*er" turns into "Mei%er%" and matches any value starting that way.
				ps.setString(pos, vorname.replaceAll("\\*", "%") + "%");
			}
			if (name.trim().length() >= 3) {
				pos++;
				ps.setString(pos, name.replaceAll("\\*", "%") + "%");
			}
			if (plz.trim().length() >= 3) {
				pos++;
				ps.setString(pos, plz.replaceAll("\\*", "%") + "%");
			}
			if (ort.trim().length() >= 2) {
				pos++;
				ps.setString(pos, ort.replaceAll("\\*", "%") + "%");
			}
			if (email.trim().length() >= 3) {
				pos++;
				ps.setString(pos, email.replaceAll("\\*", "%") + "%");
				pos++;
				ps.setString(pos, email.replaceAll("\\*", "%") + "%");
				pos++;
				ps.setString(pos, email.replaceAll("\\*", "%") + "%");
				pos++;
				ps.setString(pos, email.replaceAll("\\*", "%") + "%");
			}
			if (nummer.trim().length() >= 3) {
				pos++;
				ps.setString(pos, nummer.replaceAll("\\*", "%") + "%");
				pos++;
				ps.setString(pos, nummer.replaceAll("\\*", "%") + "%");
				pos++;
				ps.setString(pos, nummer.replaceAll("\\*", "%") + "%");
			}
			pos++;
			ps.setInt(pos, projektid);
			if (extId.length() != 0 && !extId.equals("0")) {
				pos++;
				ps.setString(pos, extId);
			}
			rs = ps.executeQuery();
			// The limit comes from the property telefonkontakt.max, defaulting to 100; a value
			// that does not parse leaves 100 in place.
			int cnt = 0;
			int max = 100;
			try {
				max = Integer.parseInt(Global.getProperty("telefonkontakt.max", "100"));
			} catch (Exception e) {
			}
			// Reading stops at the first row for which the incremented counter is no longer below
			// the limit, so rows beyond it are neither built nor returned.
			while (rs.next()) {
				if (++cnt < max) {
					Customer kunde = API.getServerAPI().getCustomerAPI().createCustomer(con, rs);
					kunden.add(kunde);
				} else {
					break;
				}
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			Log.exception(e);
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
		}
		return kunden;
	}
}
