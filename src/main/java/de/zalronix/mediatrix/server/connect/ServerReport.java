/*
 * Implements the server side of ISReport. Each public method turns a Client request into a
 * ReportData table by picking a generator from the report package and passing it the request's
 * params, email type and time ranges over the caller's Connection, which is never closed here. One
 * group adds column headers and then calls generateReport, which asks the generator for one row
 * per time range. Another group reads only the first time range and lets the generator build the
 * whole table. subprojectDistribution instead runs its own hourly count query over JDBC, and the
 * realtime methods store their last table and build time in instance fields.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.server.ISReport;
import de.zalronix.mediatrix.data.ReportData;
import de.zalronix.mediatrix.data.ReportData.Client;
import de.zalronix.mediatrix.data.ReportData.Client.TimeRange;
import de.zalronix.mediatrix.data.ReportData.EmailReport2;
import de.zalronix.mediatrix.data.ReportData.EscalationReport;
import de.zalronix.mediatrix.data.ReportData.ReportRow;
import de.zalronix.mediatrix.data.ReportData.WelcomeOne;
import de.zalronix.mediatrix.data.ReportData.WelcomeThree;
import de.zalronix.mediatrix.data.ReportData.WelcomeTwo;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.report.ReportAllState;
import de.zalronix.mediatrix.server.report.ReportCapacity;
import de.zalronix.mediatrix.server.report.ReportCapacityRestricted;
import de.zalronix.mediatrix.server.report.ReportCase;
import de.zalronix.mediatrix.server.report.ReportEmailProject;
import de.zalronix.mediatrix.server.report.ReportEmailSubproject;
import de.zalronix.mediatrix.server.report.ReportEscalationProject;
import de.zalronix.mediatrix.server.report.ReportEveryEmail;
import de.zalronix.mediatrix.server.report.ReportGenerator;
import de.zalronix.mediatrix.server.report.ReportKeyword;
import de.zalronix.mediatrix.server.report.ReportKeywordCross;
import de.zalronix.mediatrix.server.report.ReportKeywordHitlist;
import de.zalronix.mediatrix.server.report.ReportKeywordTime;
import de.zalronix.mediatrix.server.report.ReportMailboxPerformance;
import de.zalronix.mediatrix.server.report.ReportMailboxPerformanceRestricted;
import de.zalronix.mediatrix.server.report.ReportMailboxRouting;
import de.zalronix.mediatrix.server.report.ReportOperatorActivity;
import de.zalronix.mediatrix.server.report.ReportOperatorState;
import de.zalronix.mediatrix.server.report.ReportProjectActivity;
import de.zalronix.mediatrix.server.report.ReportProjectActivityRestricted;
import de.zalronix.mediatrix.server.report.ReportProjectDataState;
import de.zalronix.mediatrix.server.report.ReportRealtime1;
import de.zalronix.mediatrix.server.report.ReportRealtime2;
import de.zalronix.mediatrix.server.report.ReportRealtime3;
import de.zalronix.mediatrix.server.report.ReportSubprojectActivity;
import de.zalronix.mediatrix.server.report.ReportSubprojectActivity2;
import de.zalronix.mediatrix.server.report.ReportTextUsage;
import de.zalronix.mediatrix.server.report.ReportWelcomeOne;
import de.zalronix.mediatrix.server.report.ReportWelcomeThree;
import de.zalronix.mediatrix.server.report.ReportWelcomeTwo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.dbutils.DbUtils;

/**
 * One instance holds per-instance realtime fields, so concurrent calls to the same realtime method
 * on a shared instance overwrite each other's stored values.
 */
public class ServerReport implements ISReport {

	/**
	 * Holds the table last built by realtime1, paired with rt1TimeStamp. The rt2 and rt3 pairs
	 * below do the same for realtime2 and realtime3.
	 */
	private ReportData rt1Data = null;
	private long rt1TimeStamp = 0;
	private ReportData rt2Data = null;
	private long rt2TimeStamp = 0;
	private ReportData rt3Data = null;
	private long rt3TimeStamp = 0;

	/**
	 * Adds one row per time range; the row of the last time range becomes the summary line.
	 */
	public ReportData generateReport(Connection con, ReportData rd,
			ReportGenerator generator, Client clientData) throws SQLException {

		try{
			
			// The enumeration is read once. hasMoreElements after each nextElement is what tells
			// whether the current range is the last one. With ranges A, B and C, A and B become
			// rows and C becomes the summary line. An empty Client leaves rd unchanged and without
			// a summary line.
			Enumeration<TimeRange> enumeration = clientData.iterator();
			while (enumeration.hasMoreElements()) {
				TimeRange tr = enumeration.nextElement();
				ReportRow rr = generator.getReportRow(con, tr.getStart(), tr
						.getEnd(), clientData.getEmailTyp());
				if (enumeration.hasMoreElements()) {
					// A false from addRow ends the loop at once and returns rd without any summary
					// line, even if ranges remain.
					if (!rd.addRow(rr)) {
						return rd;
					}
				} else {
					rd.setSummaryLine(rr);
				}
			}

		}catch(SQLException ex){
			// SQLExceptions reach the caller unchanged. Any other exception is only logged, and rd
			// is returned with whatever rows were added before it.
			throw ex;
		}catch(Exception ex){
			Log.exception(ex, true);
		}
		return rd;
	}

	public ReportData generateCaseReport(Connection con, Client clientData)
			throws SQLException {

		// The thirteen header keys TX360 to TX372 set the column order that ReportCase's row is
		// expected to fill.
		ReportData rd = new ReportData();
		rd.addColumnHeader("ReportData.TX360");
		rd.addColumnHeader("ReportData.TX361");
		rd.addColumnHeader("ReportData.TX362");
		rd.addColumnHeader("ReportData.TX363");
		rd.addColumnHeader("ReportData.TX364");
		rd.addColumnHeader("ReportData.TX365");
		rd.addColumnHeader("ReportData.TX366");
		rd.addColumnHeader("ReportData.TX367");
		rd.addColumnHeader("ReportData.TX368");
		rd.addColumnHeader("ReportData.TX369");
		rd.addColumnHeader("ReportData.TX370");
		rd.addColumnHeader("ReportData.TX371");
		rd.addColumnHeader("ReportData.TX372");

		// Runs before iterator() so that the first range read already reflects what this method
		// computes on clientData. Only that first range is used below.
		clientData.computeEarlierstStartAndEnd();
		Enumeration<TimeRange> enumeration = clientData.iterator();
		// Enumeration.nextElement throws NoSuchElementException when the Client has no time range.
		// The same holds for every method here that reads the first range.
		TimeRange tr = enumeration.nextElement();
		long from = tr.getStart();
		long till = tr.getEnd();
		
		// The same start and end go both to the constructor and to getReportRow, so the generator
		// sees one consistent window.
		ReportCase generator = new ReportCase(clientData.getParam1(), from, till);
		ReportRow rr = generator.getReportRow(con, tr.getStart(), tr.getEnd(),
				clientData.getEmailTyp());
		rd.addRow(rr);

		return rd;

	}
	
	public ReportData mailboxActivity(Connection con, Client clientData)
			throws SQLException {

		ReportData rd = new ReportData();
		ReportData.ServerActivity sa = new ReportData.ServerActivity();
		// Indexes 0 to 15 of ServerActivity give the 16 headers. A generator row with a different
		// column count would not line up with them.
		for (int i=0;i<16;i++){
			String s = sa.getColumnName(i);
			rd.addColumnHeader(s);
		}

		ReportGenerator generator = new ReportMailboxPerformance(clientData.getParam1());
		return generateReport(con, rd, generator, clientData);
	}

	public ReportData mailboxActivityRestricted(Connection con, Client clientData)
			throws SQLException {

		ReportData rd = new ReportData();
		ReportData.ServerActivity sa = new ReportData.ServerActivity();
		for (int i=0;i<16;i++){
			String s = sa.getColumnName(i);
			rd.addColumnHeader(s);
		}

		ReportMailboxPerformanceRestricted generator = new ReportMailboxPerformanceRestricted(clientData.getParam1());
		
        // A user id of 0 skips setUserId, so the generator keeps whatever default it has. Any
        // other id is applied, with the connection, before rows are built.
        if (clientData.getUserID() != 0){
        	generator.setUserId(con, clientData.getUserID());
        }

		return generateReport(con, rd, generator, clientData);
	}

	
	
	public ReportData allstate(Connection con, Client clientData)
			throws SQLException {
		// Only the first time range is used, and the generator returns the complete table
		// including its own headers.
		ReportAllState generator = new ReportAllState();
		Enumeration<TimeRange> enumeration = clientData.iterator();
		TimeRange tr = enumeration.nextElement();
		long start = tr.getStart();
		long end = tr.getEnd();
		return generator.getReportTable(con, start, end, clientData
				.getEmailTyp());
	}
	
	
	

	public ReportData mailboxRouting(Connection con, Client clientData)
			throws SQLException {
		ReportData rd = new ReportData();

		rd.addColumnHeader("ReportData.TX9");
		rd.addColumnHeader("ReportData.TX11");

		// Takes start from the first range and end from the last range, so the generator sees the
		// whole span. Ranges [a,b], [c,d], [e,f] give start a and end f. With a single range, both
		// come from it.
		Enumeration<TimeRange> enumeration = clientData.iterator();
		long start  = 0;
		long end  = 0;
		TimeRange tr = enumeration.nextElement();
		start  = tr.getStart();
		end  = tr.getEnd();

		while (enumeration.hasMoreElements()){
			tr = enumeration.nextElement();
			end  = tr.getEnd();			
		}
		

		// The generator receives the connection and the full span before the header loop, because
		// the column names it reports come from it. They follow the two fixed headers.
		ReportMailboxRouting generator = new ReportMailboxRouting(con, 
				clientData.getParam1(), start, end);

		Enumeration<String> columns = generator.getColumnNames();
		while (columns.hasMoreElements()) {
			String s = columns.nextElement();
			rd.addColumnHeader(s);
		}

		// Rows are still built per time range by generateReport, each asked of the same generator.
		return generateReport(con, rd, generator, clientData);
	}

	public ReportData projectStock(Connection con, Client clientData)
			throws SQLException {
		// Uses the same span and header scheme as mailboxRouting, with one fixed header ahead of
		// the generator's columns.
		ReportData rd = new ReportData();
		rd.addColumnHeader("ReportData.TX9");

		Enumeration<TimeRange> enumeration = clientData.iterator();
		long start  = 0;
		long end  = 0;
		TimeRange tr = enumeration.nextElement();
		start  = tr.getStart();
		end  = tr.getEnd();

		while (enumeration.hasMoreElements()){
			tr = enumeration.nextElement();
			end  = tr.getEnd();			
		}

		ReportProjectDataState generator = new ReportProjectDataState(con, clientData.getParam1(), start, end);
		Enumeration columns = generator.getColumnNames();
		while (columns.hasMoreElements()) {
			String s = (String) columns.nextElement();
			rd.addColumnHeader(s);
		}
		return generateReport(con, rd, generator, clientData);
	}


	public ReportData projectActivity(Connection con, Client clientData)
	throws SQLException {

		// Only the first time range is used, and the generator builds the whole table itself.
		ReportProjectActivity generator = new ReportProjectActivity(clientData.getParam1());
		
		Enumeration<TimeRange> enumeration = clientData.iterator();
		TimeRange tr = enumeration.nextElement();

		return generator.getReportTable(con, tr.getStart(), tr.getEnd(),
				clientData.getEmailTyp());
	}

	
	public ReportData projectActivityRestricted(Connection con, Client clientData)
	throws SQLException {

		ReportProjectActivityRestricted generator = new ReportProjectActivityRestricted
				(clientData.getParam1());
		
        // Applies the same rule as mailboxActivityRestricted: the user id goes to the generator
        // only when it is not 0. Unlike that method, the connection is not passed here.
        if (clientData.getUserID() != 0){
        	generator.setUserId(clientData.getUserID());
        }
		
		Enumeration<TimeRange> enumeration = clientData.iterator();
		TimeRange tr = enumeration.nextElement();

		return generator.getReportTable(con, tr.getStart(), tr.getEnd(),
				clientData.getEmailTyp());
	}
	

	
	public ReportData keyword(Connection con, Client clientData)
			throws SQLException {

		// Passes params 1, 2 and 4 and the email kind. Param3 is not read by this report.
		ReportKeyword generator = new ReportKeyword(
				clientData.getParam1(),
				clientData.getParam2(),
				clientData.getParam4(), clientData.getEmailKind()
				);
		Enumeration<TimeRange> enumeration = clientData.iterator();
		TimeRange tr = enumeration.nextElement();
		return generator.getReportTable(con, tr.getStart(), tr.getEnd(),
				clientData.getEmailTyp());
	}

	public ReportData textUsage(Connection con, Client clientData)
			throws SQLException {

		// Passes param1 and the email kind, and takes only the first time range.
		ReportTextUsage generator = new ReportTextUsage(
				clientData.getParam1(), 
				clientData.getEmailKind());
		Enumeration<TimeRange> enumeration = clientData.iterator();
		TimeRange tr = enumeration.nextElement();
		return generator.getReportTable(con, tr.getStart(), tr.getEnd(),
				clientData.getEmailTyp());
	}

	
	public ReportData allemails(Connection con, Client clientData)
			throws SQLException {

		// Passes params 1 and 2 plus the email kind, and builds the table for the first time range
		// only.
		ReportEveryEmail generator = new ReportEveryEmail(
				clientData.getParam1(),
				clientData.getParam2(), clientData.getEmailKind());
		Enumeration<TimeRange> enumeration = clientData.iterator();
		TimeRange tr = enumeration.nextElement();
		return generator.getReportTable(con, tr.getStart(), tr.getEnd(),
				clientData.getEmailTyp());
	}

	
	
	
	public ReportData subprojectActivity(Connection con, Client clientData)
			throws SQLException {
		ReportData rd = new ReportData();
		ReportData.ServerActivity sa = new ReportData.ServerActivity();
		// Uses the same 16 ServerActivity headers as mailboxActivity, with one row per time range
		// from the subproject generator.
		for (int i=0;i<16;i++){
			String s = sa.getColumnName(i);
			rd.addColumnHeader(s);
		}

		ReportGenerator generator = new ReportSubprojectActivity(clientData
				.getParam1());
		return generateReport(con, rd, generator, clientData);
	}

	
	
	public ReportData subprojectActivity2(Connection con, Client clientData)
	throws SQLException {
	ReportData rd = new ReportData();
	ReportData.ServerActivity4 sa = new ReportData.ServerActivity4();
	// ServerActivity4 supplies nine headers, indexes 0 to 8, for the second subproject activity
	// layout.
	for (int i=0;i<9;i++){
		String s = sa.getColumnName(i);
		rd.addColumnHeader(s);
	}
	
	ReportGenerator generator = new ReportSubprojectActivity2(clientData
			.getParam1());
	return generateReport(con, rd, generator, clientData);
	}
	
	public ReportData agentActivity(Connection con, Client clientData)
			throws SQLException {

		ReportOperatorActivity generator = new ReportOperatorActivity(
				clientData.getParam1());
		// Must be called before iterator(), as in generateCaseReport, so that the single range
		// read below is the one this call produced.
		clientData.computeEarlierstStartAndEnd();
		Enumeration<TimeRange> enumeration = clientData.iterator();
		TimeRange tr = enumeration.nextElement();
		return generator.getReportTable(con, tr.getStart(), tr.getEnd(),
				clientData.getEmailTyp());
	}

	public ReportData agentState(Connection con, Client clientData)
			throws SQLException {
		
		ReportData rd = new ReportData();

		// These five fixed headers must match the columns of each ReportOperatorState row.
		rd.addColumnHeader("ReportData.TX9");
		rd.addColumnHeader("ReportData.TX85");
		rd.addColumnHeader("ReportData.TX39");
		rd.addColumnHeader("ReportData.TX1");
		rd.addColumnHeader("ReportData.TX2");

		ReportGenerator generator = new ReportOperatorState(clientData
				.getParam1());
		return generateReport(con, rd, generator, clientData);
	}

	public ReportData keywordHitlist(Connection con, Client clientData)
			throws SQLException {

		// The generator receives the whole Client, but the window passed to it is the first time
		// range only.
		ReportKeywordHitlist generator = new ReportKeywordHitlist(clientData);
		Enumeration<TimeRange> enumeration = clientData.iterator();
		TimeRange tr = enumeration.nextElement();
		return generator.getReportTable(con, tr.getStart(), tr.getEnd(),
				clientData.getEmailTyp());
	}

	public ReportData keywordTime(Connection con, Client clientData)
			throws SQLException {

		// No time range is read here. The generator gets the whole Client and works out the table
		// from it and the connection.
		ReportKeywordTime generator = new ReportKeywordTime(clientData);
		return generator.getReportTable(con);
	}

	
	public ReportData keywordCross(Connection con, Client clientData)
	throws SQLException {

		// The table comes from the generator and the connection alone. Any time range it uses must
		// come from clientData, which it receives in the constructor.
		ReportKeywordCross generator = new ReportKeywordCross(con, clientData);
		Enumeration<TimeRange> enumeration = clientData.iterator();
		TimeRange tr = enumeration.nextElement();
		return generator.getReportTable(con);
	}
	
	
	
	
	public ReportData realtime3(Connection con, Client clientData)
			throws SQLException {

		// Params 1 and 2 must parse as ints. Otherwise Integer.parseInt throws
		// NumberFormatException, which reaches the caller, and rt3Data and rt3TimeStamp are left
		// unchanged.
		ReportRealtime3 generator = new ReportRealtime3(Integer
				.parseInt(clientData.getParam1()), Integer.parseInt(clientData
				.getParam2()));
		// The table and its build time are stored only after a successful build, so the timestamp
		// always belongs to the stored data.
		rt3Data = generator.getReportTable(con);
		rt3TimeStamp = System.currentTimeMillis();
		return rt3Data;
	}

	public ReportData realtime1(Connection con, Client clientData)
			throws SQLException {

		// Param1 must parse as an int. A NumberFormatException leaves rt1Data and rt1TimeStamp as
		// they were.
		ReportRealtime1 generator = new ReportRealtime1(Integer
				.parseInt(clientData.getParam1()), 
				clientData.getEmailKind());
		rt1Data = generator.getReportTable(con);
		rt1TimeStamp = System.currentTimeMillis();
		return rt1Data;
	}

	public ReportData realtime2(Connection con, Client clientData)
			throws SQLException {

		// param1 goes both to the constructor and to getReportTable. Changing one without the
		// other would make them disagree.
		ReportRealtime2 generator = new ReportRealtime2(con, clientData.getParam1());
		rt2Data = generator.getReportTable(con, clientData.getParam1());
		rt2TimeStamp = System.currentTimeMillis();
		return rt2Data;
	}

	
	
	
	public ReportData capacity(Connection con, Client clientData) throws SQLException {
		// Uses only the first time range. capacityRestricted below adds the same non-zero user id
		// rule as the other restricted reports.
		ReportCapacity generator = new ReportCapacity(clientData.getParam1());
		Enumeration<TimeRange> enumeration = clientData.iterator();
		TimeRange tr = enumeration.nextElement();
		return generator.getReportTable(con, tr.getStart(), tr.getEnd(),
				clientData.getEmailTyp());
	}
	
	
	public ReportData capacityRestricted(Connection con, Client clientData) throws SQLException {
		ReportCapacityRestricted generator = new ReportCapacityRestricted(clientData.getParam1());
        if (clientData.getUserID() != 0){
        	generator.setUserId(clientData.getUserID());
        }
		Enumeration<TimeRange> enumeration = clientData.iterator();
		TimeRange tr = enumeration.nextElement();
		return generator.getReportTable(con, tr.getStart(), tr.getEnd(),
				clientData.getEmailTyp());
	}
	
	/**
	 * Counts the open questions of a subproject per hour for the last 24 hours,
	 * newest hour first. Parameters: subproject id, email type (-1 for all types).
	 */
	public List<Integer> subprojectDistribution(Connection con, List<Integer> parameter) throws SQLException {
		// The body runs under the lock object that SyncFactory returns for this name and these
		// arguments. Callers that receive the same object wait for one another.
		synchronized (SyncFactory.getSync().getSyncObject(
				"getTeilprojektVerteilung", new Object[]{con, parameter})) {

			List<Integer> v = new ArrayList<Integer>();

			// parameter must hold at least two entries. Fewer raise IndexOutOfBoundsException, and
			// a null entry fails on intValue.
			int teilprojektId = parameter.get(0).intValue();
			int emailTyp = parameter.get(1).intValue();

			PreparedStatement stmt = null;
			ResultSet rs = null;

			try {
				long startTime = System.currentTimeMillis();
				// One hour in milliseconds. Each pass moves the window back by this amount.
				long step = 3600000;

				// Runs 24 times. With startTime T, the first window is T-3600000 to T, the second
				// is T-7200000 to T-3600000, and so on.
				for (int i = 1; i < 25; i++) {

					// The #### marker is a slot that is filled below before the statement is
					// prepared.
					String anfrage = "select count(frage.id) as zahl from email, kunde, vorgang,frage where  "
							+ "frage.geloeschtam = 0 and frage.orgin = 0 and "
							+ "frage.servicecenter= 0 and frage.status <>'erledigt' and "
							+ "frage.vorgangid = vorgang.id and vorgang.id > 0 and "
							+ "vorgang.kundenid = kunde.id and frage.emailid=email.id "
							+ "and frage.teilprojektid = ? and email.emaildate > ? and "
							+ "email.emaildate < ? ####";

					// Only the int email type is placed into the text. A value of -1 leaves the
					// slot blank, so every type is counted.
					if (emailTyp != -1) {
						anfrage = anfrage.replaceAll("####",
								" AND email.typ = " + emailTyp);
					} else {
						anfrage = anfrage.replaceAll("####", " ");
					}

					// Closes the previous pass's result set and statement before preparing the
					// next one, so at most one of each is open. The finally block closes the last
					// pair.
					DbUtils.closeQuietly(rs);
					DbUtils.closeQuietly(stmt);
					stmt = con.prepareStatement(anfrage);
					stmt.setInt(1, teilprojektId);

					long tillTime = startTime - step;
					// Both bounds are strict (greater than and less than), so an email dated
					// exactly on an hour boundary is counted in neither window.
					stmt.setLong(2, tillTime);
					stmt.setLong(3, startTime);

					rs = stmt.executeQuery();
					// A count query without grouping returns one row, so the list normally gets
					// one value per hour, 24 in all.
					if (rs.next()) {
						v.add(new Integer(rs.getInt("zahl")));
					}

					// The next window ends where this one started.
					startTime = tillTime;
				}

			} finally {
				DbUtils.closeQuietly(rs);
				DbUtils.closeQuietly(stmt);
			}
			return v;
		}
	}

	
	
	
	public ReportData projectEmailReport(Connection con, Client clientData)
		throws SQLException {
		ReportData rd = new ReportData();
		
		ReportData.EmailReport2 emailReport = new ReportData.EmailReport2();
		// Headers are taken from the EmailReport2 instance, while the loop bound comes from
		// ReportData.EmailReport.COL_MAX.
		for (int i=0;i<ReportData.EmailReport.COL_MAX;i++){
			String col = emailReport.getColumnName(i);
			rd.addColumnHeader(col);
		}
	
		ReportEmailProject generator = new ReportEmailProject();
		Enumeration<TimeRange> enumeration = clientData.iterator();
		TimeRange tr = enumeration.nextElement();
		
		// Maps each subproject name to its id for the given project id and the first time range.
		// param1 must parse as an int.
		Map<String, Integer> teiprojekte = generator.getTeilprojekte(con, 
				Integer.parseInt
				(clientData.getParam1()), 
				tr.getStart(), tr.getEnd());
		
		Vector<String> v = new Vector<String>();
		Iterator<String> i= teiprojekte.keySet().iterator();
		while (i.hasNext()){
			String tt = i.next();
			v.add(tt);
		}
		// Sorting the names puts the rows in the natural String order, which is case-sensitive.
		// Map keys are unique, so each subproject gets exactly one row.
		Collections.sort(v);
		Enumeration<String> names = v.elements();
		while (names.hasMoreElements()){
			String subproject = names.nextElement();
			Integer id = teiprojekte.get(subproject);
			// The generator keeps the current subproject id between calls. It must be set before
			// each getReportRow, because the row is built for that id.
			generator.setTeilprojektId(id);
			EmailReport2 rr = (EmailReport2) generator.getReportRow(con, 
					tr.getStart(), 
					tr.getEnd(), 
					clientData.getEmailTyp());
			
			rr.setSubprojectName(subproject);
			
			// A false from addRow stops adding subprojects, but the summary line below is still
			// added.
			if (!rd.addRow(rr))break;
		}
		
		// The generator appends the summary line itself to the finished table.
		generator.addSummaryLine(rd);
		return rd;
	}

	public ReportData projektEscalationReport(Connection con, Client clientData)
		throws SQLException {
		ReportData rd = new ReportData();
		
		EscalationReport emailReport = new EscalationReport();
		
		// EscalationReport supplies exactly six column headers, indexes 0 to 5.
		for (int ii=0;ii<6;ii++){
			String col = emailReport.getColumnHeader(ii);
			rd.addColumnHeader(col);
		}
		ReportEscalationProject generator = new ReportEscalationProject();
		Enumeration<TimeRange> enumeration = clientData.iterator();
		TimeRange tr = enumeration.nextElement();
		
		// Unlike projectEmailReport, the subproject list depends only on the project id and not on
		// the time range. The range is applied per row instead.
		Map<String, Integer> teiprojekte = generator.getTeilprojekte(con, 
				Integer.parseInt(clientData.getParam1()));
		
		Vector<String> v = new Vector<String>();
		Iterator<String> i= teiprojekte.keySet().iterator();
		while (i.hasNext()){
			String tt = i.next();
			v.add(tt);
		}
		Collections.sort(v);
		Enumeration<String> names = v.elements();
		while (names.hasMoreElements()){
			String subproject = names.nextElement();
			Integer id = teiprojekte.get(subproject);
			generator.setTeilprojektId(id);
			// The cast relies on ReportEscalationProject returning EscalationReport rows. Any
			// other row type throws ClassCastException.
			EscalationReport rr = (EscalationReport) generator.getReportRow(con, 
					tr.getStart(), 
					tr.getEnd(), 
					clientData.getEmailTyp());

			rr.setSubprojectName(subproject);
			if (!rd.addRow(rr))break;
		}
		
		generator.addSummaryLine(rd);
		return rd;
	}

	
	
	
	public ReportData subprojectEmailReport(Connection con, Client clientData)
			throws SQLException {

		ReportData rd = new ReportData();
		
		ReportData.EmailReport emailReport = new ReportData.EmailReport();
		// These are EmailReport headers, one per column up to COL_MAX, for the per-range rows of
		// one subproject.
		for (int i=0;i<ReportData.EmailReport.COL_MAX;i++){
			String col = emailReport.getColumnName(i);
			rd.addColumnHeader(col);
		}
		
		ReportEmailSubproject generator = new ReportEmailSubproject();
		// param1 must parse as an int subproject id. Rows are then built per time range, and the
		// last range becomes the summary.
		generator.setTeilprojektId(Integer.parseInt(clientData.getParam1()));
		return generateReport(con, rd, generator, clientData);
	}
	
	
	@Deprecated
	private List<Integer> getSubprojectDistribution(Connection con, List<Integer> parameter) throws SQLException {
		// Delegates unchanged, so it takes the same lock and returns the same 24 hourly counts as
		// subprojectDistribution.
		return this.subprojectDistribution(con, parameter);
	}

	/**
	 * The declared return type is Object, but the value returned is always a ReportData with four
	 * headers and one row.
	 */
	public Object welcomeReportOne(Connection con, Client clientData) throws SQLException {
		ReportData rd = new ReportData();
		ReportData.WelcomeOne welcomeReport = new ReportData.WelcomeOne();
		
		for (int i=0;i< 4;i++){
			String col = welcomeReport.getColumnHeader(i);
			rd.addColumnHeader(col);
		}
		
		ReportWelcomeOne generator = new ReportWelcomeOne();
		Enumeration<TimeRange> enumeration = clientData.iterator();
		TimeRange tr = enumeration.nextElement();
		
		// param1 feeds setMitarbeiterId and param2 feeds setTeilprojektList, both as strings. Both
		// must be set before getReportRow reads them.
		String mitarbeiterId = clientData.getParam1();
		String teilprojektList = clientData.getParam2();
		
		generator.setMitarbeiterId(mitarbeiterId);
		generator.setTeilprojektList(teilprojektList);
		
		WelcomeOne rr = (WelcomeOne) generator.getReportRow(con, 
				tr.getStart(), 
				tr.getEnd(), 
				clientData.getEmailTyp());
		
		// Only one row is produced, for the first time range. The result of addRow is not checked.
		rd.addRow(rr);
		return rd;
	}
	
	public Object welcomeReportTwo(Connection con, Client clientData) throws SQLException {
		// Follows the same pattern as welcomeReportOne, with two headers and a WelcomeTwo row for
		// the first time range.
		ReportData rd = new ReportData();
		ReportData.WelcomeTwo welcomeReport = new ReportData.WelcomeTwo();
		
		for (int i=0;i< 2;i++){
			String col = welcomeReport.getColumnHeader(i);
			rd.addColumnHeader(col);
		}
		
		ReportWelcomeTwo generator = new ReportWelcomeTwo();
		Enumeration<TimeRange> enumeration = clientData.iterator();
		TimeRange tr = enumeration.nextElement();
		
		String mitarbeiterId = clientData.getParam1();
		String teilprojektList = clientData.getParam2();
		
		generator.setMitarbeiterId(mitarbeiterId);
		generator.setTeilprojektList(teilprojektList);
		
		WelcomeTwo rr = (WelcomeTwo) generator.getReportRow(con, 
				tr.getStart(), 
				tr.getEnd(), 
				clientData.getEmailTyp());
		
		rd.addRow(rr);
		return rd;
	}
	
	public Object welcomeReportThree(Connection con, Client clientData) throws SQLException {
		ReportData rd = new ReportData();
		// WelcomeThree supplies two headers, indexes 0 and 1.
		ReportData.WelcomeThree welcomeReport = new ReportData.WelcomeThree();
		
		for (int i=0;i< 2;i++){
			String col = welcomeReport.getColumnHeader(i);
			rd.addColumnHeader(col);
		}
		
		ReportWelcomeThree generator = new ReportWelcomeThree();
		Enumeration<TimeRange> enumeration = clientData.iterator();
		TimeRange tr = enumeration.nextElement();
		
		// Same parameter mapping as welcomeReportOne, with two columns.
		String mitarbeiterId = clientData.getParam1();
		String teilprojektList = clientData.getParam2();
		
		generator.setMitarbeiterId(mitarbeiterId);
		generator.setTeilprojektList(teilprojektList);
		
		WelcomeThree rr = (WelcomeThree) generator.getReportRow(con, 
				tr.getStart(), 
				tr.getEnd(), 
				clientData.getEmailTyp());

		// Returns a single-row table for the first time range.
		rd.addRow(rr);
		return rd;
	}
	
}
