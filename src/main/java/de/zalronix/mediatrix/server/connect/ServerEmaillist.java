/*
 * Stores, loads and soft-deletes mailing lists, each an Emaillist that is also a Question whose
 * question part the superclass handles, and derives send statistics, recipient selections, a
 * CSV-style recipient export and customer imports from an external database. The constructor loads
 * SQL texts into fields that store, load, delete and the report queries then bind by position.
 * Loading a list follows the same order in load and getEmailLists: createEmaillist builds it from
 * the list row, super.load and copy merge in the question, and the list's own lock is restored
 * afterwards. Recipient selection feeds result sets through getCustomerData and matchFilter into
 * maps keyed by customer id.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.server.ISCase;
import de.zalronix.mediatrix.api.server.ISCustomer;
import de.zalronix.mediatrix.api.server.ISEmaillist;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.CustomerPreview;
import de.zalronix.mediatrix.data.DomainCount;
import de.zalronix.mediatrix.data.Emaillist;
import de.zalronix.mediatrix.data.Keyword;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.metainformation.MetaInformationInt;
import de.zalronix.mediatrix.data.search.DatabaseConfiguration;
import de.zalronix.mediatrix.data.search.EmaillistDatabaseSearchParameters;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.dbutils.DbUtils;
import org.apache.regexp.RE;
import org.apache.regexp.RECompiler;
import org.apache.regexp.RESyntaxException;

/**
 * Serverseitige Umsetzung des Zugriffs auf Mailings
 */
public class ServerEmaillist extends ServerQuestion implements ISEmaillist
{
	/**
	 * SQL texts read from this class's properties in the constructor. They stay null if loading
	 * fails, and every method that calls toString on one then cannot run.
	 */
	MXString sinsertEmailList = null;
	MXString supdateEmailList = null;
	MXString sselectEmailList = null;
	MXString sdeleteEmailList = null;
	MXString sdeleteFrage = null;
	MXString sselectSession = null;
	MXString sfindQuestion = null;
	MXString sfindAnswer = null;

	/**
	 * Report queries used by initReports; each takes the list id as its only parameter.
	 */
	MXString scountSent = null;
	MXString scountAnswer = null;
	MXString sanzahlDomain = null;
	MXString sselectEmailListFromSubproject = null;

	/**
	 * A failure while loading the properties is only logged, so the object is still created, with
	 * the affected SQL fields left null.
	 */
	public ServerEmaillist()
	{
		try
		{
			MXProperties p = MXProperties.loadForClass(ServerEmaillist.class);

			sinsertEmailList = p.get("insertEmailliste");
			supdateEmailList = p.get("updateEmailliste");
			sselectEmailList = p.get("selectEmailliste");
			sdeleteEmailList = p.get("deleteEmailliste");

			sselectSession = p.get("selectSession");
			sdeleteFrage = p.get("deleteFrage");
			scountSent = p.get("anzahlGesendet");
			scountAnswer = p.get("anzahlAntwort");
			sanzahlDomain = p.get("anzahlDomain");
			sselectEmailListFromSubproject = p.get("selectEmaillistenVonTeilprojekt");
		}
		catch (Exception ex)
		{
			Log.exception(ex, true);
		}
	}

	@SuppressWarnings("unused")
	private ServerEmaillist(boolean b)
	{
	}

	@Override
	public boolean store(Connection con, Emaillist myEmailList, boolean deamon) throws SQLException
	{
		// Locks on the object that SyncFactory returns for the key "store" together with this
		// connection and list, so the question write and the list write below happen inside one
		// synchronized block.
		synchronized (SyncFactory.getSync().getSyncObject("store", new Object[]
		{ con, myEmailList }))
		{
			try
			{
				// The question part is written first, so its columns exist before the list row
				// that references myEmailList.getId() is inserted or updated.
				super.store(con, myEmailList, deamon);

				// Running 1-based parameter index shared by both branches; the order of the setter
				// calls must match the placeholder order of the SQL text from the properties.
				int i = 1;
				// A list id of 0 marks a list that has never been stored: a new id is drawn from
				// the "emailliste" sequence and set on the object before the insert, so the
				// caller's object carries it afterwards.
				if (myEmailList.getListId() == 0)
				{
					int newId = ServerSequencer.GetId("emailliste");
					myEmailList.setListId(newId);
					PreparedStatement st = null;
					try
					{
						st = con.prepareStatement(sinsertEmailList.toString());
						st.setInt(i++, myEmailList.getListId());
						st.setInt(i++, myEmailList.getId());
						st.setInt(i++, myEmailList.getSubprojectId());
						st.setLong(i++, myEmailList.getSentAt());
						st.setLong(i++, myEmailList.getToSentAt());
						// Text columns pass through UTFCodec.encode before binding; the SQL
						// statement further down is the one string bound without encoding.
						st.setString(i++, UTFCodec.encode(myEmailList.getListStatus()));
						st.setLong(i++, myEmailList.getDeletedAt());
						st.setLong(i++, myEmailList.getLockedAt());
						st.setInt(i++, myEmailList.getLockedBy());
						st.setInt(i++, (myEmailList.isToSubproject() ? 1 : 0));
						st.setInt(i++, (myEmailList.isToProject() ? 1 : 0));
						st.setInt(i++, (myEmailList.isAttachEmail() ? 1 : 0));
						st.setString(i++, UTFCodec.encode(myEmailList.getNameFilter()));
						st.setString(i++, UTFCodec.encode(myEmailList.getAddressFilter()));
						st.setString(i++, UTFCodec.encode(myEmailList.getFilterConjunction()));
						st.setString(i++, UTFCodec.encode(myEmailList.getSalutationFilter()));
						st.setString(i++, UTFCodec.encode(myEmailList.getPostcodeFilter()));
						st.setString(i++, UTFCodec.encode(myEmailList.getCityFilter()));
						st.setBoolean(i++, myEmailList.useTemplate());
						st.setString(i++, myEmailList.getSQLStatement());
						st.setBoolean(i++, myEmailList.useSQL());
						st.setBoolean(i++, myEmailList.isScheduled());
						st.executeUpdate();
					}
					finally
					{
						if (st != null)
							st.close();
					}
				}
				else
				{
					PreparedStatement st = null;
					try
					{
						// The update binds the same values as the insert except the list id and
						// the deletion time, and puts the list id last as the WHERE parameter.
						st = con.prepareStatement(supdateEmailList.toString());
						st.setInt(i++, myEmailList.getId());
						st.setInt(i++, myEmailList.getSubprojectId());
						st.setLong(i++, myEmailList.getSentAt());
						st.setLong(i++, myEmailList.getToSentAt());
						st.setString(i++, UTFCodec.encode(myEmailList.getListStatus()));
						st.setLong(i++, myEmailList.getLockedAt());
						st.setInt(i++, myEmailList.getLockedBy());
						st.setInt(i++, (myEmailList.isToSubproject() ? 1 : 0));
						st.setInt(i++, (myEmailList.isToProject() ? 1 : 0));
						st.setInt(i++, (myEmailList.isAttachEmail() ? 1 : 0));
						st.setString(i++, UTFCodec.encode(myEmailList.getNameFilter()));
						st.setString(i++, UTFCodec.encode(myEmailList.getAddressFilter()));
						st.setString(i++, UTFCodec.encode(myEmailList.getFilterConjunction()));
						st.setString(i++, UTFCodec.encode(myEmailList.getSalutationFilter()));
						st.setString(i++, UTFCodec.encode(myEmailList.getPostcodeFilter()));
						st.setString(i++, UTFCodec.encode(myEmailList.getCityFilter()));
						st.setBoolean(i++, myEmailList.useTemplate());
						st.setString(i++, myEmailList.getSQLStatement());
						st.setBoolean(i++, myEmailList.useSQL());
						st.setBoolean(i++, myEmailList.isScheduled());
						st.setInt(i++, myEmailList.getListId());
						st.executeUpdate();
					}
					finally
					{
						if (st != null)
							st.close();
					}
				}
				return true;
			}
			catch (SQLException ex)
			{
				// SQLExceptions reach the caller unchanged; any other exception is logged and
				// reported as false instead of being thrown.
				throw ex;
			}
			catch (Exception ex)
			{
				Log.exception(ex, true);
				return false;
			}
		}
	}

	// lädt die Frage und hängt sie als Aufsatz auf.
	@Override
	public Question load(Connection con, int loc, boolean full) throws SQLException
	{
		// Returns null when no list row exists for loc or when a non-SQL exception occurs;
		// otherwise the returned Question is the loaded Emaillist.
		Emaillist myEmailliste = null;
		Question myFrage = null;

		try
		{
			PreparedStatement st = null;
			ResultSet rs = null;

			try
			{
				st = con.prepareStatement(sselectEmailList.toString());
				st.setInt(1, loc);
				rs = st.executeQuery();
				if (rs.next())
				{
					long gesperrtAm = 0;
					int gesperrtVon = 0;
					// Builds the list from the current row; the lock values are read from it
					// before the question merge because copy takes over the question's properties.
					myEmailliste = createEmaillist(con, rs);

					// Frage-Eigenschaften retten
					gesperrtAm = myEmailliste.getLockedAt();
					gesperrtVon = myEmailliste.getLockedBy();

					// The question is looked up by the question id stored in the list row, not by
					// loc, which is the list id.
					myFrage = super.load(con, myEmailliste.getId(), full);
					myEmailliste.copy(myFrage);

					// Eine Sperre der Emailliste hat Vorrang vor der Sperre der Frage.
					if (gesperrtAm != 0)
					{
						// The saved lock is written back only when the list itself carries one;
						// with gesperrtAm 0 the question's lock, taken over by copy, stays in
						// place.
						myEmailliste.setLockedAt(gesperrtAm);
						myEmailliste.setLockedBy(gesperrtVon);
					}

					myEmailliste.setKeywords(myFrage.getKeywords());

					// Report values are computed after the merge, keyed by the list id.
					initReports(con, myEmailliste);

				}
			}
			finally
			{
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();
			}
		}
		catch (SQLException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			Log.exception(ex, true);
			return null;
		}

		return myEmailliste;
	}

	/**
	 * Fills three report values on the list from its list id: the number sent, the number
	 * answered, and up to 100 receiver domains with their counts. Only SQLException is caught; it
	 * is logged, and any values already set before the failure stay on the list.
	 */
	public void initReports(Connection con, Emaillist lists)
	{

		// anzahl gesendet,
		try
		{
			PreparedStatement st = null;
			ResultSet rs = null;
			try
			{
				// Reads the first column of the first row; when the query returns no row, the sent
				// count is left as it was.
				st = con.prepareStatement(scountSent.toString());
				st.setInt(1, lists.getListId());
				rs = st.executeQuery();
				if (rs.next())
				{
					lists.setSentCount(rs.getInt(1));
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

			// Reset so that, if prepareStatement below fails, the finally block does not close the
			// previous, already closed statement again; closing an already closed ResultSet is a
			// no-op under JDBC.
			st = null;
			try
			{
				st = con.prepareStatement(scountAnswer.toString());
				st.setInt(1, lists.getListId());
				rs = st.executeQuery();
				if (rs.next())
				{
					lists.setAnswerCount(rs.getInt(1));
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

			Hashtable<String, Integer> table = new Hashtable<String, Integer>();
			Vector<DomainCount> domains = new Vector<DomainCount>();

			st = null;
			try
			{
				st = con.prepareStatement(sanzahlDomain.toString());
				st.setInt(1, lists.getListId());
				rs = st.executeQuery();
				while (rs.next())
				{
					String email = UTFCodec.decode(rs.getString("receiver"));
					if (email != null)
					{
						int begin = email.indexOf("@");
						if (begin > -1)
						{
							email = email.substring(begin + 1);
							if (table.containsKey(email))
							{
								int count = table.get(email).intValue();
								count++;
								table.put(email, new Integer(count));
							}
							else
							{
								table.put(email, new Integer(1));
							}
						}
					}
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

			// Hashtable key order is unspecified, so the order of domains comes only from the sort
			// below.
			Enumeration<String> enumerate = table.keys();
			while (enumerate.hasMoreElements())
			{
				String item = enumerate.nextElement();
				DomainCount dc = new DomainCount(item, table.get(item).intValue());
				domains.add(dc);
			}

			// Ordered by DomainCount's natural ordering.
			Collections.sort(domains);

			// Keeps only the first 100 entries after sorting; with 250 domains, elements 0 to 99
			// remain.
			if (domains.size() > 100)
			{
				Vector<DomainCount> temp = new Vector<DomainCount>();
				for (int i = 0; i < 100; i++)
				{
					temp.add(domains.get(i));
				}
				domains = temp;
			}
			lists.setDomains(domains);

		}
		catch (SQLException ex)
		{
			Log.exception(ex, true);
		}
	}

	/**
	 * Returns null for a null subproject and otherwise a list that may be empty. Each list gets
	 * its reports, its question's properties with meta information ids set to 0, its own lock if
	 * it has one, and the question's keywords.
	 */
	public List<Emaillist> getEmailLists(Connection con, Subproject subproject, boolean full) throws SQLException
	{
		if (subproject == null)
		{
			Log.message("Subproject is null.");
			return null;
		}
		List<Emaillist> templist = new ArrayList<Emaillist>();

		try
		{
			PreparedStatement st = null;
			ResultSet rs = null;

			try
			{
				st = con.prepareStatement(sselectEmailListFromSubproject.toString());
				st.setInt(1, subproject.getId());
				rs = st.executeQuery();
				while (rs.next())
				{
					// All rows are read and the statement closed before the loop below issues
					// further queries on the same connection.
					templist.add(createEmaillist(con, rs));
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

			for (Emaillist myEmailliste : templist)
			{
				// Saved before copy, which takes over the question's lock values.
				long gesperrtAm = myEmailliste.getLockedAt();
				int gesperrtVon = myEmailliste.getLockedBy();

				initReports(con, myEmailliste);

				Question myFrage = super.load(con, myEmailliste.getId(), full);
				myEmailliste.copy(myFrage); // MetaInformationen der Frage übernehmen, Ids zuruecksetzen
				for (MetaInformationInt meta : myEmailliste.getMetaInformationList())
				{
					meta.setId(0);
				}

				if (gesperrtAm != 0)
				{
					myEmailliste.setLockedAt(gesperrtAm);
					myEmailliste.setLockedBy(gesperrtVon);
				}
				// Keywords are taken over only when the question could be loaded.
				if (myFrage != null)
				{
					myEmailliste.setKeywords(myFrage.getKeywords());
				}
			}
		}
		catch (SQLException ex)
		{
			throw ex;
		}

		return templist;
	}

	// Löscht eine Emailliste
	public boolean delete(Connection con, Emaillist myEmailList) throws SQLException
	{
		// Soft delete in three separate updates on the caller's connection: the list row gets a
		// deletion time and its current status, the question row a deletion time, and the
		// attachments of the list's email id a deletion time. No transaction is opened here; each
		// update reads its own System.currentTimeMillis, so the stamps can differ by a few
		// milliseconds.
		try
		{
		{
			PreparedStatement st = null;
			try
			{
				// Parameters: deletion time, list status, list id.
				st = con.prepareStatement(sdeleteEmailList.toString());
				st.setLong(1, System.currentTimeMillis());
				st.setString(2, UTFCodec.encode(myEmailList.getListStatus()));
				st.setInt(3, myEmailList.getListId());
				st.executeUpdate();
			}
			finally
			{
				if (st != null)
					st.close();
			}
		}
		{
			PreparedStatement st = null;

			try
			{
				st = con.prepareStatement(sdeleteFrage.toString());
				st.setLong(1, System.currentTimeMillis());
				st.setInt(2, myEmailList.getId());
				st.executeUpdate();
			}
			finally
			{
				if (st != null)
					st.close();
			}
		}

		{
			// Attachments are matched by the list's email id, not by its list id.
			String sql = "update attachment set " + "geloeschtam=? " + "where emailid=? ";
			PreparedStatement st = null;
			try
			{
				st = con.prepareStatement(sql);
				st.setLong(1, System.currentTimeMillis());
				st.setInt(2, myEmailList.getEmailId());
				st.executeUpdate();
			}
			finally
			{
				if (st != null)
					st.close();
			}
		}
		}
		catch (SQLException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			Log.exception(ex, true);
			return false;
		}

		return true;
	}

	@Deprecated
	public Map<Integer, CustomerPreview> customerCount(Connection con, String nameFilter, String addressFilter, String filterJoin, boolean toProject,
					boolean toSubproject, int projectId, int subprojecttId, List<Keyword> keywords, int priority, String salutationFilter,
					String postcodeFilter, String countryFilter, boolean countOnly, int LIMIT, final String statement, boolean sqluse, int language)
					throws SQLException
	{
		// Forwards every argument except LIMIT, which plays no part in the result.
		return customerCount(con, nameFilter, addressFilter, filterJoin, toProject, toSubproject, projectId, subprojecttId, keywords, priority,
						salutationFilter, postcodeFilter, countryFilter, countOnly, statement, sqluse, language);
	}

	/**
	 * Chooses between the filter-based selection and the caller's SQL fragment. In the SQL branch
	 * the name, address, salutation, postcode and country filters, the project and keyword
	 * arguments and the language are not used, and no row limit is applied.
	 */
	public Map<Integer, CustomerPreview> customerCount(Connection con, String nameFilter, String addressFilter, String filterJoin, boolean toProject,
					boolean toSubproject, int projectId, int subprojecttId, List<Keyword> keywords, int priority, String salutationFilter,
					String postcodeFilter, String countryFilter, boolean countOnly, final String statement, boolean sqluse, int language)
					throws SQLException
	{
		Map<Integer, CustomerPreview> customers;
		if (!sqluse)
		{
			customers = getCustomers(con, nameFilter, addressFilter, filterJoin, toProject, toSubproject, projectId, subprojecttId, keywords, priority,
							salutationFilter, postcodeFilter, countryFilter, countOnly, language);
		}
		else
		{
			customers = getCustomersForSql(con, filterJoin, countOnly, statement, false);
		}
		return customers;
	}

	public List<CustomerPreview> getCustomers(Connection con, Emaillist emaillist) throws SQLException
	{
		Map<Integer, CustomerPreview> customers = null;
		if (!emaillist.useSQL())
		{
			// The list's city filter fills the parameter named countryFilter, and countOnly is
			// false, so every map value is a filled CustomerPreview.
			customers = getCustomers(con, emaillist.getNameFilter(), emaillist.getAddressFilter(), emaillist.getFilterConjunction(), emaillist.isToProject(),
							emaillist.isToSubproject(), emaillist.getProjectId(), emaillist.getSubprojectId(), emaillist.getKeywords(), emaillist.getPriority(),
							emaillist.getSalutationFilter(), emaillist.getPostcodeFilter(), emaillist.getCityFilter(), false, emaillist.getLanguage());
		}
		else
		{
			// Unlike customerCount, this path passes limit true, so the statement goes through
			// MXProperties.limitSettings.
			customers = getCustomersForSql(con, emaillist.getFilterConjunction(), false, emaillist.getSQLStatement(), true);
		}

		// Order follows the map: ascending customer id in the SQL branch, which returns a TreeMap,
		// and unspecified in the filter branch, which returns a HashMap.
		return new ArrayList<CustomerPreview>(customers.values());
	}

	private Map<Integer, CustomerPreview> getCustomersForSql(Connection con, String filterJoin, boolean countOnly, final String statement,
					boolean limit) throws SQLException
	{
		Statement st = null;
		ResultSet rs = null;
		String sqlString = statement;
		if (!sqlString.equals(""))
		{
			// The caller's fragment is appended directly after "from kunde", so it has to start
			// with joins or a where clause; " where kunde.plz like '1%'" yields "select distinct
			// ... from kunde  where kunde.plz like '1%'". The replacement below acts on the whole
			// string, string literals included.
			sqlString = "select distinct kunde.id, kunde.vorname, kunde.name, kunde.email, kunde.email2, kunde.email3, kunde.email4, kunde.anrede, kunde.plz, kunde.ort from kunde "
							+ sqlString;
			// Semikolons entfernen, damit keine weiteren Statements angehängt werden
			sqlString = sqlString.replaceAll(";", " ");
		}
		else
		{
			// An empty fragment selects every row of kunde.
			sqlString = "select distinct kunde.id, kunde.vorname, kunde.name, kunde.email, kunde.email2, kunde.email3, kunde.email4, kunde.anrede, kunde.plz, kunde.ort from kunde ";
		}

		try
		{
			st = con.createStatement();
			rs = st.executeQuery(limit ? MXProperties.limitSettings(sqlString) : sqlString);
			// Null regular expressions make matchFilter accept every row, so only the SQL decides
			// who is returned.
			return getCustomerData(rs, filterJoin, null, null, null, null, null, countOnly);
		}
		finally
		{
			if (rs != null)
				rs.close();
			if (st != null)
				st.close();
		}
	}

	/**
	 * Builds one to three queries from the flags. Case a is toProject without keywords, whatever
	 * toSubproject is; case b is neither flag with keywords; case c is subproject only without
	 * keywords; case d is subproject with keywords. toProject with keywords, and neither flag
	 * without keywords, throw RuntimeException. A language of -1 drops the language condition.
	 * Project, subproject, priority and language values are concatenated into the SQL text.
	 */
	private Map<Integer, CustomerPreview> getCustomers(Connection con, String nameFilter, String addressFilter, String filterJoin,
					boolean toProject, boolean toSubproject, int projectId, int subprojecttId, List<Keyword> keywords, int priority, String salutationFilter,
					String postcodeFilter, String countryFilter, boolean countOnly, int language) throws SQLException
	{
		String sqlIn = null;

		if (!keywords.isEmpty())
		{
			// nur für Fall b) und d) nötig
			sqlIn = SqlInBuilder.makeSQLInFromList("schlagwortkunde.schlagwortid", TransformList.keywordsToIdStrings(keywords), true);
		}

		String sqlString;
		String sqlString2 = null;
		String sqlString3 = null;

		if ((toProject == true) && (keywords.isEmpty()))
		{
			if (projectId == 0)
			{ // Wenn zum Projekt gesendet werden soll, aber die Teilprojektnummer
				// beinhaltend, dann noch die Projektnummer bestimmen. Hier
				// wird die Projektnummer bestimmt, wenn sie nicht gesetzt wurde.
				projectId = getProjectId(con, subprojecttId);
			}

			if (language != -1)
			{
				// Fall a): Zum Projekt senden, ohne Schlagworte
				sqlString = "select distinct kunde.id, kunde.vorname, kunde.name, kunde.email, kunde.email2, kunde.email3, kunde.email4,"
								+ " kunde.anrede, kunde.plz, kunde.ort" + " from kunde"
								+ " where kunde.projektid = "+ projectId + " and "+ "kunde.geloeschtam=0 and (kunde.email<>'' or kunde.email is not null)"
								+ " and kunde.prioritaet >=" + priority + " and kunde.sprache=" + language + " and kunde.werbung=1 ";
			}
			else
			{
				// Fall a): Zum Projekt senden, ohne Schlagworte
				sqlString = "select distinct kunde.id, kunde.vorname, kunde.name, kunde.email, kunde.email2, kunde.email3, kunde.email4,"
								+ " kunde.anrede, kunde.plz, kunde.ort" + " from kunde"
								+ " where kunde.projektid = "+ projectId + " and "+ "kunde.geloeschtam=0 and "
								+ "(kunde.email<>'' or kunde.email is not null) and kunde.prioritaet >="
								+ priority + " and kunde.werbung=1 ";
			}

		}
		else if (((toProject == false) && (toSubproject == false)) && (keywords.isEmpty() == false))
		{
			if (language != -1)
			{
				// Fall b) Nicht zum Projekt senden, nicht zum Teilprojekt senden, aber an Schlagworte
				sqlString = "select distinct kunde.id,kunde.vorname, kunde.name, kunde.email , "
								+ "kunde.email2, kunde.email3, kunde.email4, kunde.anrede, kunde.plz,"
								+ " kunde.ort from  kunde, schlagwortkunde "
								+ "where schlagwortkunde.kundeid=kunde.id and kunde.geloeschtam =0 and (kunde.email<>'' or kunde.email is not null) and kunde.prioritaet >="
								+ priority + "  and" + sqlIn + "and kunde.sprache="
								+ language + " and kunde.werbung=1 ";
			}
			else
			{
				// Fall b) Nicht zum Projekt senden, nicht zum Teilprojekt senden, aber an Schlagworte
				sqlString = "select distinct kunde.id,kunde.vorname, kunde.name, kunde.email , "
								+ "kunde.email2, kunde.email3, kunde.email4, kunde.anrede, kunde.plz,"
								+ " kunde.ort from  kunde, schlagwortkunde "
								+ "where schlagwortkunde.kundeid=kunde.id and kunde.geloeschtam =0 and (kunde.email<>'' or kunde.email is not null) and kunde.prioritaet >="
								+ priority + "  and" + sqlIn + "and kunde.werbung=1 ";
			}
		}
		else if (((toProject == false) && (toSubproject == true)) && (keywords.isEmpty()))
		{
			if (language != -1)
			{
				// Fall c) Nur zum Teilprojekt senden
				sqlString = "select distinct kunde.id, kunde.vorname, kunde.name, kunde.email, kunde.email2, kunde.email3, kunde.email4, "
								+ "kunde.anrede, kunde.plz, kunde.ort from kunde, frage, vorgang "
								+ "where frage.teilprojektid = "+ subprojecttId + " and frage.vorgangid=vorgang.id and "
								+ "vorgangid<>0 and kunde.id=vorgang.kundenid and "
								+ "kunde.geloeschtam =0 and (kunde.email<>'' or kunde.email is not null) and kunde.prioritaet >=" + priority
								+ "  and kunde.sprache=" + language + " and kunde.werbung=1 ";

				// Second query of case c: customers whose default subproject is this subproject,
				// which also reaches customers that have no case on a question of it.
				sqlString2 = "select distinct kunde.id, kunde.vorname, kunde.name, kunde.email, kunde.email2, kunde.email3, kunde.email4, "
								+ "kunde.anrede, kunde.plz, kunde.ort from kunde "
								+ "where kunde.defaultteilprojektid ="+ subprojecttId  + " and "+ "kunde.geloeschtam =0 and (kunde.email<>'' or kunde.email is not null)"
								+ " and kunde.prioritaet >=" + priority + "  and kunde.sprache=" + language
								+ " and kunde.werbung=1 ";
			}
			else
			{
				// Fall c) Nur zum Teilprojekt senden
				sqlString = "select distinct kunde.id, kunde.vorname, kunde.name, kunde.email, kunde.email2, kunde.email3, kunde.email4, "
								+ "kunde.anrede, kunde.plz, kunde.ort from kunde, frage, vorgang "
								+ "where frage.teilprojektid = "+ subprojecttId + " and frage.vorgangid=vorgang.id and "
								+ "vorgangid<>0 and kunde.id=vorgang.kundenid and "
								+ "kunde.geloeschtam =0 and (kunde.email<>'' or kunde.email is not null) and kunde.prioritaet >=" + priority
								+ "  and kunde.werbung=1 ";

				sqlString2 = "select distinct kunde.id, kunde.vorname, kunde.name, kunde.email, kunde.email2, kunde.email3, kunde.email4, "
								+ "kunde.anrede, kunde.plz, kunde.ort from kunde "
								+ "where kunde.defaultteilprojektid ="+ subprojecttId  + " and "+ "kunde.geloeschtam =0 and (kunde.email<>'' or kunde.email is not null)"
								+ " and kunde.prioritaet >=" + priority +  "  and kunde.werbung=1 ";
			}
		}
		else if (((toProject == false) && (toSubproject == true)) && (keywords.isEmpty() == false))
		{
			// Fall d) Zum Teilprojekt senden und an Schlagworte
			sqlString = "select distinct kunde.id, kunde.vorname, kunde.name, kunde.email, kunde.email2, kunde.email3, kunde.email4, "
							+ "kunde.anrede, kunde.plz, kunde.ort from kunde, frage, vorgang " + "where frage.teilprojektid = "+ subprojecttId + " and "
							+ "frage.vorgangid=vorgang.id and " + "vorgangid<>0 and kunde.id=vorgang.kundenid and "
							+ "kunde.geloeschtam =0 and (kunde.email<>'' or kunde.email is not null) and kunde.prioritaet >=" + priority
							+ (language != -1 ? "  and kunde.sprache=" + language : "") + " and kunde.werbung=1 ";

			if (language != -1)
			{
				sqlString2 = "select distinct kunde.id, kunde.vorname, kunde.name, kunde.email, kunde.email2, kunde.email3, kunde.email4, "
								+ "kunde.anrede, kunde.plz, kunde.ort from kunde, schlagwortkunde "
								+ "where schlagwortkunde.kundeid=kunde.id and" + sqlIn + "AND "
								+ "kunde.geloeschtam = 0 and (kunde.email<>'' or kunde.email is not null) "
								+ "and kunde.prioritaet >=" + priority + "  and kunde.sprache=" + language
								+ " and kunde.werbung=1 ";

				sqlString3 = "select distinct kunde.id, kunde.vorname, kunde.name, kunde.email, kunde.email2, kunde.email3, kunde.email4, "
								+ "kunde.anrede, kunde.plz, kunde.ort from kunde "
								+ "where kunde.defaultteilprojektid ="+ subprojecttId  + " and "+ "kunde.geloeschtam =0 and (kunde.email<>'' or kunde.email is not null) "
								+ "and kunde.prioritaet >=" + priority + "  and kunde.sprache=" + language
								+ " and kunde.werbung=1 ";
			}
			else
			{
				sqlString2 = "select distinct kunde.id, kunde.vorname, kunde.name, kunde.email, kunde.email2, kunde.email3, kunde.email4, "
								+ "kunde.anrede, kunde.plz, kunde.ort from kunde, schlagwortkunde "
								+ "where schlagwortkunde.kundeid=kunde.id and" + sqlIn + "AND "
								+ "kunde.geloeschtam = 0 and (kunde.email<>'' or kunde.email is not null) "
								+ "and kunde.prioritaet >=" + priority + "  " + "and kunde.werbung=1 ";

				sqlString3 = "select distinct kunde.id, kunde.vorname, kunde.name, kunde.email, kunde.email2, kunde.email3, kunde.email4, "
								+ "kunde.anrede, kunde.plz, kunde.ort from kunde "
								+ "where kunde.defaultteilprojektid ="+ subprojecttId  + " and "+ "kunde.geloeschtam =0 and (kunde.email<>'' or kunde.email is not null) "
								+ "and kunde.prioritaet >=" + priority + "  " + "and kunde.werbung=1 ";
			}
		}
		else
		{
			// Ansonsten kann es sich nur um eine Inkonsistenz in der Datenbank handeln ..
			throw new RuntimeException("Inkonsistenz in der Datenbank !? " + toProject + ' ' + toSubproject + ' ' + keywords.size());
		}


		// Compiled below from the five filters. Jakarta Regexp's match finds a pattern anywhere in
		// the text, so the name filter "mann" accepts the name "Hermann".
		RE addressRE = new RE();
		RE nameRE = new RE();
		RE anredeRE = new RE();
		RE plzRE = new RE();
		RE ortRE = new RE();

		try
		{
			// Only "and" is accepted; this RuntimeException is not a RESyntaxException, so it
			// leaves the method uncaught.
			if (!filterJoin.equals("and"))
			{
				throw new RuntimeException("Zur Zeit nur Filterknuepfung 'and' zugelassen (war: " + filterJoin + ")");
			}
			RECompiler rc = new RECompiler();
			nameRE.setProgram(rc.compile(nameFilter));
			addressRE.setProgram(rc.compile(addressFilter));
			anredeRE.setProgram(rc.compile(salutationFilter));
			plzRE.setProgram(rc.compile(postcodeFilter));
			ortRE.setProgram(rc.compile(countryFilter));

		}
		catch (RESyntaxException e)
		{
			// A filter that does not compile is logged and yields an empty result instead of an
			// exception.
			Log.exception(e,true);
			addressRE = null;
			nameRE = null;
			anredeRE = null;
			plzRE = null;
			ortRE = null;
			return new Hashtable<Integer, CustomerPreview>();
		}

		// Merges the queries by customer id, so a customer found by several queries appears once,
		// with the preview from the query that ran last.
		Map<Integer, CustomerPreview> customers = new HashMap<Integer, CustomerPreview>();

		Statement st = null;
		ResultSet rs = null;
		try
		{
			st = con.createStatement();

			try
			{
				// Only the first query goes through MXProperties.limitSettings; the second and
				// third run without it.
				rs = st.executeQuery(MXProperties.limitSettings(sqlString));
				customers.putAll(getCustomerData(rs, filterJoin, nameRE, addressRE, anredeRE, plzRE, ortRE, countOnly));
            }
            finally
            {
            	if (rs != null)
            		rs.close();
            }
            try {
            	// wird ausgelassen, wenn bereits 2500 oder mehr Empfänger existieren
                if (sqlString2 != null && customers.size()<2500) {
                	// The size counts customers after filtering and deduplication: if the first
                	// query leaves 2400, this query runs, and if it lifts the total to 2600, the
                	// third query is skipped.
                	rs = st.executeQuery(sqlString2);
                    customers.putAll(getCustomerData(rs, filterJoin, nameRE, addressRE, anredeRE, plzRE, ortRE, countOnly));
                }
            }
            finally
            {
            	if (rs != null)
            		rs.close();
            }
            try
            {
            	// wird ausgelassen, wenn bereits 2500 oder mehr Empfänger existieren
            	if (sqlString3 != null && customers.size()<2500)
            	{
            		rs = st.executeQuery(sqlString3);
                	customers.putAll(getCustomerData(rs, filterJoin, nameRE, addressRE, anredeRE, plzRE, ortRE, countOnly));
            	}
            }
            finally
            {
            	if (rs != null)
              		rs.close();
            }
		}
		finally
		{
			// rs may still point at a result set closed above; closing it again is a no-op under
			// JDBC.
			if (rs != null)
				rs.close();
			if (st != null)
				st.close();
		}

		return customers;
	}

	/**
	 * Reads the ten customer columns by name, decodes them with UTFCodec, turns null into "", and
	 * keeps a row only if matchFilter accepts it. The TreeMap orders entries by ascending id, and
	 * a repeated id keeps the later row. The first name is returned but checked by no filter.
	 */
	private Map<Integer, CustomerPreview> getCustomerData(ResultSet rs, String filterJoin, RE nameRE, RE addressRE, RE salutationRE,
					RE postcodeRE, RE locationRE, boolean countOnly) throws SQLException
	{
		Map<Integer, CustomerPreview> customers = new TreeMap<Integer, CustomerPreview>();
		int id;
		String vorname;
		String name;
		String email1;
		String email2;
		String email3;
		String email4;
		String anrede;
		String plz;
		String ort;
		while (rs.next())
		{

			// Fuer jeden Kunden werden noch das Adressfilter, das Namensfilter,
			// das Postleitzahlfilter und das Ortsfilter angewendet.

			id = rs.getInt("id");
			vorname = getNotNullString(UTFCodec.decode(rs.getString("vorname")));
			name = getNotNullString(UTFCodec.decode(rs.getString("name")));
			email1 = getNotNullString(UTFCodec.decode(rs.getString("email")));
			email2 = getNotNullString(UTFCodec.decode(rs.getString("email2")));
			email3 = getNotNullString(UTFCodec.decode(rs.getString("email3")));
			email4 = getNotNullString(UTFCodec.decode(rs.getString("email4")));
			anrede = getNotNullString(UTFCodec.decode(rs.getString("anrede")));
			plz = getNotNullString(UTFCodec.decode(rs.getString("plz")));
			ort = getNotNullString(UTFCodec.decode(rs.getString("ort")));

			if (matchFilter(name, email1, email2, email3, email4, anrede, plz, ort, filterJoin, nameRE, addressRE, salutationRE, postcodeRE,
							locationRE))
			{
				if (countOnly)
				{
					// In count mode only the key is stored; callers must use just the key set or
					// the size, since every value is null.
					customers.put(new Integer(id), null);
				}
				else
				{
					CustomerPreview kv = new CustomerPreview();
					setCustomerPreview(kv, id, vorname, name, email1, email2, email3, email4, anrede, plz, ort);
					customers.put(new Integer(id), kv);
				}
			}
		}
		return (customers);
	}

	// Liefert einen leeren String statt null
	private static String getNotNullString(String s)
	{
		if (s == null)
			s = "";
		return (s);
	}

	// Setzt die Daten der CustomerPreview
	private void setCustomerPreview(CustomerPreview preview, int id, String firstname, String name, String email, String email2, String email3, String email4,
					String salutation, String postcode, String location)
	{
		preview.setId(id);
		preview.setFirstname(firstname);
		preview.setName(name);
		preview.setEmail(email);
		preview.setEmail2(email2);
		preview.setEmail3(email3);
		preview.setEmail4(email4);
		preview.setSalutation(salutation);
		preview.setPostcode(postcode);
		preview.setCity(location);
	}

	/**
	 * Returns 0 when the subproject is not found, and the case a query then selects customers with
	 * projektid 0.
	 */
	private int getProjectId(Connection con, int subprojectId) throws SQLException
	{
		int retVal = 0;
		PreparedStatement st = null;
		ResultSet rs = null;
		try
		{
			st = con.prepareStatement("SELECT projekt.id FROM projekt, teilprojekt WHERE teilprojekt.projektid = projekt.id AND teilprojekt.id = ?");
			st.setInt(1, subprojectId);
			rs = st.executeQuery();
			if (rs.next())
			{
				retVal = rs.getInt(1);
			}
			else
			{
				retVal = 0;
			}
		}
		finally
		{
			if (rs != null)
				rs.close();
			if (st != null)
				st.close();
		}
		return retVal;
	}

	private boolean matchFilter(String name, String email1, String email2, String email3, String email4, String salutation, String postcode, String location,
					String filterJoin, RE nameRE, RE addressRE, RE anredeRE, RE plzRE, RE ortRE)
	{

		// Any null expression disables all filtering; getCustomersForSql passes nulls on purpose.
		if (nameRE == null || addressRE == null || anredeRE == null || plzRE == null || ortRE == null)
		{
			return true;
		} 
		// Name, salutation, postcode and location must all match. Under "and", at least one of the
		// four email fields must then match the address filter: with the address filter
		// "example\.org", a customer whose only match is in email2 is still accepted, even if
		// email1 is "".
		boolean nameMatches = (nameRE.match(name) && anredeRE.match(salutation) && plzRE.match(postcode) && ortRE.match(location));
		if ((nameMatches && filterJoin.equals("and")) || (!nameMatches && filterJoin.equals("or")))
		{
			return addressRE.match(email1) || addressRE.match(email2) || addressRE.match(email3) || addressRE.match(email4);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Reads the customers reached by a sent, undeleted list with emailanhaengen = 1, through the
	 * list's questions and their cases, ordered by name. Column values are read without UTFCodec
	 * decoding.
	 */
	private List<ExportEmailListCustomerData> getCustomer(Connection con, Emaillist el) throws SQLException
	{
		List<ExportEmailListCustomerData> liste = new ArrayList<ExportEmailListCustomerData>();
		String sql = "select kunde.id, kunde.name, kunde.vorname, kunde.email, " + "kunde.externeid , kunde.emailgueltig, kunde.werbung, "
						+ "fragevorgang.vorgangid from emailliste, emaillistefrage, frage, vorgang, " + "kunde, fragevorgang where "
						+ "emailliste.id = ? and emailliste.emailanhaengen = 1 and " + "emailliste.geloeschtam = 0 and emailliste.gesendetam <> 0 and "
						+ "emailliste.id = emaillistefrage.eid and emaillistefrage.fid = frage.id and " + "frage.vorgangid = vorgang.id and "
						+ "vorgang.kundenid = kunde.id and frage.id = fragevorgang.frageid " + "order by kunde.name";
		PreparedStatement st = null;
		ResultSet rs = null;
		try
		{
			st = con.prepareStatement(sql);
			st.setInt(1, el.getListId());
			rs = st.executeQuery();
			HashSet<Integer> set = new HashSet<Integer>();
			while (rs.next())
			{
				ExportEmailListCustomerData eekd = new ExportEmailListCustomerData();
				eekd.setCustmerId(rs.getInt("id"));
				eekd.setName(rs.getString("name"));
				eekd.setFirstname(rs.getString("vorname"));
				eekd.setEmail(rs.getString("email"));
				eekd.setExternalId(rs.getInt("externeid"));
				// Only the lowest bit counts: 3 and 5 give true, 2 and 4 give false.
				eekd.setUndeliverable((rs.getInt("emailgueltig") & 1) == 1);
				eekd.setAdvertising(rs.getInt("werbung") == 1);
				eekd.setAnswered(rs.getInt("vorgangid") != 0);
				Integer key = new Integer(eekd.getCustomerId());
				// The first row per customer id wins, so the answered flag comes from whichever of
				// that customer's rows the database returns first, because rows are ordered only
				// by name.
				if (!set.contains(key))
				{
					set.add(key);
					liste.add(eekd);
				}
			}
		}
		catch (SQLException ex)
		{
			throw ex;
		}
		finally
		{
			if (rs != null)
				rs.close();
			if (st != null)
				st.close();
		}

		return liste;
	}

	public String exportCustomers(final Connection con, final Emaillist el) throws SQLException
	{
		// Each record is appended with a leading '\n', and the first character is removed
		// afterwards. Two customers give "A...\nB..." with no leading or trailing newline; no
		// customers give "".
		StringBuffer result = new StringBuffer();
		try
		{
			List<ExportEmailListCustomerData> customers = getCustomer(con, el);

			if (customers != null)
			{
				for (ExportEmailListCustomerData customer : customers)
				{
					export(customer, result);
				}
				if (result.length() > 0)
				{
					result.deleteCharAt(0); // Loesche das erste '\n' !!
				}
			}
		}
		catch (SQLException ex)
		{
			throw ex;
		}
		return result.toString();
	}

	@Deprecated
	public String exportEmailList(final Connection con, final Emaillist el) throws SQLException
	{
		return exportCustomers(con, el);
	}


	private void export(ExportEmailListCustomerData k, StringBuffer sb)
	{
		try
		{
			// Column order: name, first name, email, external id, then YES or NO for
			// undeliverable, answered and advertising. If csvText throws, the exception is logged
			// and the partly written line stays in the buffer.
			sb.append("\n"); // <<NEW LINE>>
			sb.append(this.csvText(k.getName()));
			sb.append(',');
			sb.append(this.csvText(k.getFirstname()));
			sb.append(',');
			sb.append(this.csvText(k.getEmail()));
			sb.append(',');
			sb.append(this.csvInt(k.getExternalId()));
			sb.append(',');
			sb.append(this.csvBoolean(k.isUndeliverable()));
			sb.append(',');
			sb.append(this.csvBoolean(k.isAnswered()));
			sb.append(',');
			sb.append(this.csvBoolean(k.isAdvertising()));
		}
		catch (Exception ex)
		{
			Log.exception(ex, true);
		}
	}

	/**
	 * An empty value is written as nothing, without quotes. Other values are encoded with UTFCodec
	 * and then quoted; control characters become two-character escapes, a double quote is doubled,
	 * as in x"y giving "x""y", and a backslash is doubled unless the next character is 'u' or it
	 * is the last character.
	 */
	private String csvText(String in) throws UnsupportedEncodingException
	{
		StringBuffer sb = new StringBuffer();
		if (in.equals(""))
		{
			return in;
		}
		in = UTFCodec.encode(in);
		sb.append('"');
		for (int i = 0; i < in.length(); i++)
		{
			switch (in.charAt(i))
			{
				case '\n':
					sb.append("\\n");
					break;
				case '\t':
					sb.append("\\t");
					break;
				case '\f':
					sb.append("\\f");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\"':
					sb.append("\"\"");
					break;
				case '\\':
					if (i < in.length() - 1 && in.charAt(i + 1) != 'u')
					{
						sb.append("\\\\");
					}
					else
						sb.append("\\");
					break;
				default:
					sb.append(in.charAt(i));
			}
		}
		sb.append('"');
		return sb.toString();
	}

	private String csvBoolean(boolean b)
	{
		return b ? "YES" : "NO";
	}

	private String csvInt(int i)
	{
		return "" + i;
	}

	/**
	 * Holds one exported row; the string setters turn null into "", so csvText never receives
	 * null.
	 */
	private class ExportEmailListCustomerData
	{
		private int customerId = 0;

		private String name = "";

		private String firstname = "";

		private String email = "";

		private int externalId = 0;

		private boolean undeliverable = false;

		private boolean answered = false;

		private boolean advertising = false;

		public ExportEmailListCustomerData()
		{
		}

		public void setCustmerId(int s)
		{
			customerId = s;
		}

		public int getCustomerId()
		{
			return customerId;
		}

		public void setName(String s)
		{
			if (s == null)
				s = "";
			name = s;
		}

		public String getName()
		{
			return name;
		}

		public void setFirstname(String s)
		{
			if (s == null)
				s = "";
			firstname = s;
		}

		public String getFirstname()
		{
			return firstname;
		}

		public void setEmail(String s)
		{
			if (s == null)
				s = "";
			email = s;
		}

		public String getEmail()
		{
			return email;
		}

		public void setExternalId(int s)
		{
			externalId = s;
		}

		public int getExternalId()
		{
			return externalId;
		}

		public void setUndeliverable(boolean b)
		{
			undeliverable = b;
		}

		public boolean isUndeliverable()
		{
			return undeliverable;
		}

		public void setAnswered(boolean b)
		{
			answered = b;
		}

		public boolean isAnswered()
		{
			return answered;
		}

		public void setAdvertising(boolean b)
		{
			advertising = b;
		}

		public boolean isAdvertising()
		{
			return advertising;
		}
	}

	public List findCustomer(Connection con, Emaillist el) throws SQLException
	{
		return null;
	}

	@Deprecated
	public void setReports(Connection con, Emaillist Lists)
	{
	}

	/**
	 * Runs the caller's statement on a separate connection built from the parameters and closes
	 * that connection in every case; IOException or ClassNotFoundException are logged and make the
	 * result null. With isImport set, each returned preview is checked against the local
	 * connection con and, if new, stored as a customer with a case.
	 */
	public List<CustomerPreview> getDatabaseCustomers(Connection con, EmaillistDatabaseSearchParameters parameters) throws SQLException
	{
		List<CustomerPreview> customers = null;
		String statement = parameters.getStatement();
		boolean isImport = parameters.isImport();
		int proid = parameters.getProjectId();
		int teilprojektid = parameters.getSubprojectId();

		Connection targetConnection = null;
		try
		{
			targetConnection = Connect.getConnection(parameters);
			customers = getCustomers(targetConnection, statement);
		}
		catch (IOException e)
		{
			Log.exception(e);
		}
		catch (ClassNotFoundException ex)
		{
			Log.exception(ex);
		}
		finally
		{
			if (targetConnection != null)
			{
				targetConnection.close();
			}
		}
		if ((customers != null) && isImport)
		{
			ISCustomer customerAPI = API.getServerAPI().getCustomerAPI();
			ISCase caseAPI = API.getServerAPI().getCaseAPI();
			for (CustomerPreview kn : customers)
			{
				Customer newKunde = new Customer();
				newKunde.setFirstname(kn.getFirstname());
				newKunde.setName(kn.getName());
				newKunde.setEmail(kn.getEmail());
				newKunde.setEmail2(kn.getEmail2());
				newKunde.setEmail3(kn.getEmail3());
				newKunde.setEmail4(kn.getEmail4());
				newKunde.setSalutation(kn.getSalutation());
				newKunde.setPostcode(kn.getPostcode());
				newKunde.setCity(kn.getCity());
				newKunde.setProjectId(proid);
				newKunde.setDefaultSubprojectId(teilprojektid);

				// The four lookups are summed, and any positive total skips the preview, so a
				// customer is created only when none of its four addresses gives a positive result
				// in the project.
				int r = customerAPI.findCustomer(con, kn.getEmail(), proid);
				r += customerAPI.findCustomer(con, kn.getEmail2(), proid);
				r += customerAPI.findCustomer(con, kn.getEmail3(), proid);
				r += customerAPI.findCustomer(con, kn.getEmail4(), proid);
				if (r > 0)
				{
					continue;
				}

				// The customer is stored first so that its id is available for the case created
				// next.
				customerAPI.store(con, newKunde, true);
				Case newCase = new Case();
				newCase.createServiceCenter(newKunde.getId());
				caseAPI.store(con, newCase);
			}
		}
		// The returned list holds every row read, including those skipped or imported.
		return customers;
	}

	/**
	 * Reads columns by position, so the statement must select id, first name, name, four emails,
	 * salutation, postcode and city in that order. Rows with no non-empty email are dropped, and
	 * null values are kept as null, unlike getCustomerData.
	 */
	private List<CustomerPreview> getCustomers(Connection targetConnection, String statement) throws SQLException
	{
		List<CustomerPreview> customers = new ArrayList<CustomerPreview>();

		Statement st = null;
		ResultSet rs = null;
		try
		{

			st = targetConnection.createStatement();
			rs = st.executeQuery(statement);
			int id;
			String vorname;
			String name;
			String email1;
			String email2;
			String email3;
			String email4;
			String anrede;
			String plz;
			String ort;
			while (rs.next())
			{
				id = rs.getInt(1);
				vorname = UTFCodec.decode(rs.getString(2));
				name = UTFCodec.decode(rs.getString(3));
				email1 = UTFCodec.decode(rs.getString(4));
				email2 = UTFCodec.decode(rs.getString(5));
				email3 = UTFCodec.decode(rs.getString(6));
				email4 = UTFCodec.decode(rs.getString(7));
				anrede = UTFCodec.decode(rs.getString(8));
				plz = UTFCodec.decode(rs.getString(9));
				ort = UTFCodec.decode(rs.getString(10));

				if ((email1 != null && !email1.isEmpty()) || (email2 != null && !email2.isEmpty())
								|| (email3 != null && !email3.isEmpty()) || (email4 != null && !email4.isEmpty()))
				{
					CustomerPreview preview = new CustomerPreview();
					preview.setId(id);
					preview.setFirstname(vorname);
					preview.setName(name);
					preview.setEmail(email1);
					preview.setEmail2(email2);
					preview.setEmail3(email3);
					preview.setEmail4(email4);
					preview.setSalutation(anrede);
					preview.setPostcode(plz);
					preview.setCity(ort);
					customers.add(preview);
				}
			}
		}
		finally
		{
			if (rs != null)
				rs.close();
			if (st != null)
				st.close();
		}
		return customers;
	}

	public List<DatabaseConfiguration> getDatabaseConfigurations(Connection con) throws SQLException
	{
		List<DatabaseConfiguration> data = new ArrayList<DatabaseConfiguration>();
		try
		{
			String dbdriver = "driver_";
			String dbport = "port_";

			// Read from the classpath; nothing here depends on con.
			InputStream is = this.getClass().getClassLoader().getResourceAsStream("de/zalronix/dao/dbutil/dbinit.properties");

			Properties props = new Properties();
			try
			{
				props.load(is);
			}
			finally
			{
				if (is != null)
					is.close();
			}

			for (Object entry : props.keySet())
			{
				String key = (String) entry;

				if (key.indexOf(dbdriver) >= 0)
				{
					// The suffix is cut after the length of "driver_": the key "driver_mysql"
					// gives "mysql" and takes its port from "port_mysql", or null if that key is
					// missing.
					String dbappendix = key.substring(dbdriver.length(), key.length());

					data.add(new DatabaseConfiguration(dbappendix, (String) props.get(dbport + dbappendix)));
				}
			}
		}
		catch (IOException e)
		{
			// A read failure is only printed, and the configurations collected up to that point
			// are still sorted and returned.
			e.printStackTrace();
		}
		Collections.sort(data);
		return data;
	}

	@Override
	public List<Emaillist> loadUnscheduledEmaillists(final Connection con, final boolean firstLoad) throws SQLException
	{
		final List<Emaillist> emailList = new ArrayList<Emaillist>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Before the first load, lists are taken whether scheduled or not; afterwards, only
			// those whose scheduled flag is 0 or NULL.
			String scheduled = "";
			// Nach dem ersten Laden nur ungeplante Mailings laden
			if (!firstLoad)
			{
				scheduled = "(scheduled = 0 OR scheduled IS NULL)  AND";
			}
			// The optional fragment ends in "AND", so it joins the fixed conditions directly:
			// unlocked, undeleted and never sent.
			stmt = con.prepareStatement("SELECT id FROM emailliste WHERE " + scheduled
							+ " gesperrtvon=0 AND geloeschtam =0 AND (gesendetam IS NULL OR gesendetam=0)");
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// Each list is loaded in full through the emaillist service of the server API and
				// cast to Emaillist.
				Emaillist emaillist = (Emaillist) API.getServerAPI().getEmaillistAPI().load(con, rs.getInt("id"), true);
				emailList.add(emaillist);
			}
		}
		finally
		{
			// DbUtils.closeQuietly accepts null and swallows SQLException from close, so an error
			// during cleanup cannot hide an exception from the query.
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(stmt);
		}
		return emailList;
	}
}
