/*
 * Reads and writes operator accounts over JDBC: the mitarbeiter table and its side tables for
 * permissions, profile links, responsibilities, user settings, phone numbers, pauses and login
 * history, plus the summary objects that client lists show. The constructor loads most SQL texts
 * from a properties file bound to this class; other queries are built inline. Every method works
 * on the Connection it is given and never closes it or commits, so transaction scope stays with
 * the caller. An operator is filled in stages: the base row through the inherited createOperator,
 * then permissions, profile ids, languages, doc types, owner ids and keyword actions. The order
 * matters because keyword actions are looked up by the profile ids.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.Global;
import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IViewFilter;
import de.zalronix.mediatrix.api.server.ISOperator;
import de.zalronix.mediatrix.data.Folder;
import de.zalronix.mediatrix.data.Keyword;
import de.zalronix.mediatrix.data.LoginHistoryData;
import de.zalronix.mediatrix.data.OperationalTime;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.OperatorDayRecord;
import de.zalronix.mediatrix.data.OperatorInfo;
import de.zalronix.mediatrix.data.OperatorOnlineRecord;
import de.zalronix.mediatrix.data.OperatorShort;
import de.zalronix.mediatrix.data.OperatorStatistic;
import de.zalronix.mediatrix.data.Permission;
import de.zalronix.mediatrix.data.Profile;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.ResponsibilityPercent;
import de.zalronix.mediatrix.data.Services;
import de.zalronix.mediatrix.data.Sessions;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.search.IdSearchParameters;
import de.zalronix.mediatrix.modules.events.AQMessage;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.util.ServerObjectsControlRules;
import de.zalronix.mediatrix.util.BitSet2Long;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.dbutils.DbUtils;

/**
 * Builds on ServerProfile and uses its inherited helpers, such as createOperator,
 * createProjectInfo, loadLanguages, loadDocTypes and getDayStartTime. The operator operations are
 * offered through ISOperator.
 */
public class ServerOperator extends ServerProfile implements ISOperator {

	/**
	 * Each MXString field holds one SQL text that the constructor sets. The methods call
	 * toString() on it and pass the result to prepareStatement, so the placeholder order in the
	 * properties file must match the setter calls in the method that uses the text.
	 */
	protected MXString sinsertOperator;
	protected MXString supdateOperator;
	protected MXString sloadOperator;
	protected MXString scancelWorking;
	protected MXString sinsertSession;
	protected MXString supdateSession;
	protected MXString sisOnline;
	protected MXString sisOnlineId;
	protected MXString sisOnlineOperator;
	protected MXString sisOnlineInProject;
	protected MXString sselectSession;
	protected MXString sselectReprocessedPerHour;
	protected MXString sselectForwardedPerHour;
	protected MXString sselectRequeuedPerHour;
	protected MXString sselectOnlineInMonth;
	protected MXString shasLoginName;
	protected MXString sselectReprocessedInTimePeriod;
	protected MXString sselectForwardedInTimePeriod;
	protected MXString sselectRequeuedInTimePeriod;
	protected MXString sselectWorkTime;
	protected MXString sselectReprocessedMailsEntire;
	protected MXString sselectForwardedMailsEntire;
	protected MXString sselectRequeuedMailsEntire;
	protected MXString sstorePassword;
	protected MXString sgetAllOperatorsResponsibleInProject;
	protected MXString sgetProjectInfosForSearchProjectPermissions;
	protected MXString sgetProjectInfosForSearchSubprojectPermissions;
	protected MXString sgetProjectInfosForSearchAdmin;
	protected MXString sgetProjectInfosForSearchProjektAdmin;
	protected MXString sloadProjektInfoZustaendig;
	protected MXString sselectPermissionShort;

	/**
	 * The properties keys are German while the field names are English, so the key string decides
	 * which SQL a field receives. When you rename a field, leave its key as it is, unless the
	 * properties file changes too.
	 */
	public ServerOperator() {
		MXProperties p = MXProperties.loadForClass(ServerOperator.class);
		sinsertOperator = p.get("insertMitarbeiter");
		supdateOperator = p.get("updateMitarbeiter");
		sloadOperator = p.get("loadMitarbeiter");
		scancelWorking = p.get("abgebrochenBearbeitung");
		// sdeleteResponsibility, sdeletePermission, sinsertPermission, sselectPermission,
		// sselectResponsibility, sselectResponsibilityPercent, sinsertResponsibility and
		// sdeleteFromResponsibility are not declared in this class, so they are inherited fields
		// that this constructor fills.
		sdeleteResponsibility = p.get("deleteZustaendigkeit");
		sdeletePermission = p.get("deleteRecht");
		sinsertPermission = p.get("insertRecht");
		sselectPermission = p.get("selectRecht");
		sselectPermissionShort = p.get("selectRechtShort");
		sselectResponsibility = p.get("selectZustaendigkeit");
		sselectResponsibilityPercent = p.get("selectZustaendigkeitProzent");
		sinsertResponsibility = p.get("insertZustaendigkeit");
		sselectReprocessedPerHour = p.get("selectBearbeiteteProStunde");
		sselectForwardedPerHour = p.get("selectWeitergeleiteteProStunde");
		sselectRequeuedPerHour = p.get("selectWiedervorgelegteProStunde");
		sselectOnlineInMonth = p.get("selectOnlineImMonat");
		sselectReprocessedInTimePeriod = p.get("selectBearbeiteteInZeitraum");
		sselectForwardedInTimePeriod = p.get("selectWeitergeleiteteInZeitraum");
		sselectRequeuedInTimePeriod = p.get("selectWiedervorgelegteInZeitraum");
		sselectWorkTime = p.get("selectArbeitszeit");
		sselectReprocessedMailsEntire = p.get("selectBearbeiteteMailsGesamt");
		sselectForwardedMailsEntire = p.get("selectWeitergeleiteteMailsGesamt");
		sselectRequeuedMailsEntire = p.get("selectWiedervorgelegteMailsGesamt");
		shasLoginName = p.get("hasLoginName");
		sdeleteFromResponsibility = p.get("deleteFromZustaendigkeit");
		sisOnline = p.get("isOnline");
		sisOnlineId = p.get("isOnlineId");
		sisOnlineOperator = p.get("isOnlineOperator");
		sisOnlineInProject = p.get("isOnlineInProjekt");
		sselectSession = p.get("selectSession");
		sstorePassword = p.get("storePasswort");
		sgetAllOperatorsResponsibleInProject = p.get("getAllOperatorsResponsibleInProject");
		sgetProjectInfosForSearchProjectPermissions = p.get("getProjectInfosForSearchProjectPermissions");
		sgetProjectInfosForSearchSubprojectPermissions = p.get("getProjectInfosForSearchSubprojectPermissions");
		sgetProjectInfosForSearchAdmin = p.get("getProjectInfosForSearchAdmin");
		sgetProjectInfosForSearchProjektAdmin = p.get("getProjectInfosForSearchProjektAdmin");
		sloadProjektInfoZustaendig = p.get("loadProjektInfoZustaendig");
	}

	/**
	 * Collects the projects an operator may search in, sorted by name. When the admin query
	 * returns any row, only those projects are used. Only when it returns none do the
	 * project-admin query and the two permission-based queries run, each adding projects not seen
	 * yet. Example: the admin query is empty, project-admin gives ids 3 and 5, project permissions
	 * give 5 and 7, and subproject permissions give 7. The result then holds 3, 5 and 7, once
	 * each.
	 */
	public List<ProjectInfo> getProjectInfosForPermission(Connection con, int operatorId, List<String> permissions)
			throws SQLException {
		// projectIds records the ids already taken, so a project found by several queries is added
		// once, whatever ProjectInfo.equals does.
		HashSet<Integer> projectIds = new HashSet<Integer>();
		Set<ProjectInfo> result = new HashSet<ProjectInfo>();
		PreparedStatement st = con.prepareStatement(sgetProjectInfosForSearchAdmin.toString());
		st.setInt(1, operatorId);
		ResultSet rs = st.executeQuery();
		while (rs.next()) {
			ProjectInfo pi = createProjectInfo(rs);
			result.add(pi);
			projectIds.add(pi.getId());
		}
		rs.close();
		st.close();
		// An empty admin result is the only way into the other three queries, so an operator found
		// by the admin query never gets project-admin or permission-based additions.
		if (result.isEmpty()) {
			st = con.prepareStatement(sgetProjectInfosForSearchProjektAdmin.toString());
			st.setInt(1, operatorId);
			rs = st.executeQuery();
			while (rs.next()) {
				ProjectInfo pi = createProjectInfo(rs);
				if (!projectIds.contains(pi.getId())) {
					result.add(pi);
					projectIds.add(pi.getId());
				}
			}
			rs.close();
			st.close();
			String sql = null;
			// Only terms that Permission classifies as project permissions are joined and put in
			// place of ###marker### in the SQL text. When none qualify the string has zero length
			// and the query is skipped, so the SQL text never runs with the marker still in it.
			String projectPermissions = getProjectPermissions(permissions);
			if (projectPermissions.length() > 0) {
				sql = sgetProjectInfosForSearchProjectPermissions.toString().replace("###marker###", projectPermissions);
				st = con.prepareStatement(sql);
				st.setInt(1, operatorId);
				rs = st.executeQuery();
				while (rs.next()) {
					ProjectInfo pi = createProjectInfo(rs);
					if (!projectIds.contains(pi.getId())) {
						result.add(pi);
						projectIds.add(pi.getId());
					}
				}
				rs.close();
				st.close();
			}
			// Same pattern for subproject-level permission terms, using the subproject SQL text
			// and its own ###marker###.
			String subprojectPermissions = getSubprojectPermissions(permissions);
			if (subprojectPermissions.length() > 0) {
				sql = sgetProjectInfosForSearchSubprojectPermissions.toString().replace("###marker###",
						subprojectPermissions);
				st = con.prepareStatement(sql);
				st.setInt(1, operatorId);
				rs = st.executeQuery();
				while (rs.next()) {
					ProjectInfo pi = createProjectInfo(rs);
					if (!projectIds.contains(pi.getId())) {
						result.add(pi);
						projectIds.add(pi.getId());
					}
				}
				rs.close();
				st.close();
			}
		}
		// The HashSet has no order, so the projects are copied into a list and sorted by name with
		// String.compareTo. That ordering is case-sensitive, so upper-case names sort before
		// lower-case ones.
		List<ProjectInfo> sorted = new ArrayList<ProjectInfo>(result);
		Collections.sort(sorted, new Comparator<ProjectInfo>() {

			@Override
			public int compare(ProjectInfo o1, ProjectInfo o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		return sorted;
	}

	/**
	 * Keeps the terms that Permission.isSubprojectPermisssion accepts and joins them with
	 * Connect.listOfObjectsToString. getProjectInfosForPermission treats a result of zero length
	 * as "no such permission" and skips the query.
	 */
	private String getSubprojectPermissions(List<String> permissions) {
		List<String> subprojectPermissions = new ArrayList<>();
		for (String perm : permissions) {
			if (Permission.isSubprojectPermisssion(perm)) {
				subprojectPermissions.add(perm);
			}
		}
		return Connect.listOfObjectsToString(subprojectPermissions);
	}

	/**
	 * Project-level counterpart of getSubprojectPermissions. The filter is
	 * Permission.isProjectPermission, and a result of zero length again means the caller skips the
	 * query.
	 */
	private String getProjectPermissions(List<String> permissions) {
		List<String> projectPermissions = new ArrayList<>();
		for (String perm : permissions) {
			if (Permission.isProjectPermission(perm)) {
				projectPermissions.add(perm);
			}
		}
		return Connect.listOfObjectsToString(projectPermissions);
	}

	/**
	 * Writes user settings for the non-deleted operator with the given login. An unknown login
	 * leaves id at -1, and nothing is written. Keys in propertiesToInsert become new userprofile
	 * rows, and keys in propertiesToUpdate overwrite uservalue of rows with the same key. Neither
	 * path checks whether the row exists, so that outcome rests on the table. Keys and values go
	 * through UTFCodec.encode with 255 passed for keys and 4096 for values.
	 */
	public void storeUserProfile(Connection con, String userName, Properties propertiesToUpdate,
			Properties propertiesToInsert) throws SQLException {
		int id = -1;
		PreparedStatement stmt = con.prepareStatement("select id from mitarbeiter where loginname=? and geloeschtam=0");
		stmt.setString(1, userName);
		ResultSet rs = stmt.executeQuery();
		if (rs.next()) {
			id = rs.getInt("id");
		}
		// The test id > 0 covers both the not-found case (id stays -1) and a row whose id is 0.
		if (id > 0) {
			if (propertiesToInsert != null) {
				PreparedStatement insertStmt = con
						.prepareStatement("insert into userprofile (mitarbeiterid, userkey, uservalue) values (?,?,?)");
				Set<?> keySet = propertiesToInsert.keySet();
				// executeBatch runs inside the loop, so each added row is sent in the iteration
				// that adds it. A null value adds nothing, and the call then sends an empty batch.
				for (Iterator<?> iterator = keySet.iterator(); iterator.hasNext();) {
					String key = (String) iterator.next();
					String value = propertiesToInsert.getProperty(key);
					if (value != null) {
						insertStmt.setInt(1, id);
						insertStmt.setString(2, UTFCodec.encode(key, 255));
						insertStmt.setString(3, UTFCodec.encode(value, 4096));
						insertStmt.addBatch();
					}
					insertStmt.executeBatch();
				}
				insertStmt.close();
			}
			if (propertiesToUpdate != null) {
				PreparedStatement updateStmt = con
						.prepareStatement("update userprofile set uservalue=? where mitarbeiterid=? and userkey=? ");
				Set<?> keySet = propertiesToUpdate.keySet();
				// Same loop shape as the insert path. The key is bound third because the update
				// statement has the WHERE parameters after the new value.
				for (Iterator<?> iterator = keySet.iterator(); iterator.hasNext();) {
					String key = (String) iterator.next();
					String value = propertiesToUpdate.getProperty(key);
					if (value != null) {
						updateStmt.setString(1, UTFCodec.encode(value, 4096));
						updateStmt.setInt(2, id);
						updateStmt.setString(3, UTFCodec.encode(key, 255));
						updateStmt.addBatch();
					}
					updateStmt.executeBatch();
				}
				updateStmt.close();
			}
		}
		rs.close();
		stmt.close();
	}

	/**
	 * Removes every userprofile row of the non-deleted operator with this login, all keys at once.
	 * An unknown login deletes nothing.
	 */
	public void deleteUserProfile(Connection con, String userName) throws SQLException {
		int id = -1;
		PreparedStatement stmt = con.prepareStatement("select id from mitarbeiter where loginname=? and geloeschtam=0");
		stmt.setString(1, userName);
		ResultSet rs = stmt.executeQuery();
		if (rs.next()) {
			id = rs.getInt("id");
		}
		if (id > 0) {
			PreparedStatement deleteStmt = con.prepareStatement("delete from userprofile where mitarbeiterid=?");
			deleteStmt.setInt(1, id);
			deleteStmt.executeUpdate();
			deleteStmt.close();
		}
		rs.close();
		stmt.close();
	}

	/**
	 * Reads all settings of the non-deleted operator with this login in one join and decodes key
	 * and value. A null value is stored as an empty string because Properties, being a Hashtable,
	 * rejects null values. An unknown login returns an empty Properties, not null.
	 */
	public Properties loadUserProfile(Connection con, String userName) throws SQLException {
		Properties properties = new Properties();
		PreparedStatement stmt = con.prepareStatement(
				"select userprofile.userkey, userprofile.uservalue from userprofile inner join mitarbeiter on mitarbeiter.id=userprofile.mitarbeiterid and mitarbeiter.loginname=? and mitarbeiter.geloeschtam=0");
		stmt.setString(1, userName);
		ResultSet rs = stmt.executeQuery();
		while (rs.next()) {
			String userkey = UTFCodec.decode(rs.getString("userkey"));
			String uservalue = UTFCodec.decode(rs.getString("uservalue"));
			properties.put(userkey, (uservalue != null) ? uservalue : "");
		}
		rs.close();
		stmt.close();
		return properties;
	}

	/**
	 * Builds the filtered operator list for the operator overview. extern, active and monitored
	 * each take three states: 0 or 1 adds a condition, and any other value leaves that column
	 * unfiltered. A non-empty profiles string wins over subproject: the join goes through
	 * mitarbeiter_profil and subproject is then ignored. Text filters become LIKE '%value%'
	 * parameters, and a name of "*" means no name filter.
	 */
	public List<OperatorInfo> loadOperatorInfo(Connection con, int extern, int active, String name, String subproject,
			int monitored, String role, String email, String profiles) throws SQLException {
		// name, role, email and profiles must be non-null. The first three are trimmed and
		// profiles is measured before any null test.
		name = name.trim();
		role = role.trim();
		email = email.trim();
		boolean nameBool = false;
		boolean rolleBool = false;
		boolean emailBool = false;
		// i counts only the placeholders actually added. Parameter positions therefore follow the
		// order name, role, email for whichever subset is present.
		int i = 0;
		String sqlString = "SELECT DISTINCT " + "mitarbeiter.id as mitarbeiterid, " + " mitarbeiter.gesperrtvon as mitarbeitergesperrtvon, " +
		"mitarbeiter.gesperrtam as mitarbeitergesperrtam, "
		+ "mitarbeiter.name as mitarbeitername, " +
		"mitarbeiter.aktiv, " + "mitarbeiter.extern " + "FROM mitarbeiter ";
		if (profiles.length() > 0) {
			sqlString += " INNER JOIN mitarbeiter_profil ON mitarbeiter_profil.mitarbeiterid=mitarbeiter.id AND"
					+ SqlInBuilder.makeSQLInFromString("mitarbeiter_profil.profilid", profiles, true);
		}
		else if (isSubproject(subproject)) {
			sqlString += " INNER JOIN zustaendigkeit ON zustaendigkeit.mitarbeiterid=mitarbeiter.id AND"
					+ SqlInBuilder.makeSQLInFromString("zustaendigkeit.teilprojektid", subproject, true);
		}
		// Each optional clause ends in AND, and the fixed geloeschtam condition closes the chain,
		// so the WHERE never ends with a bare AND. Only rows with rechteprofilid 0 are listed, as
		// in the other operator queries of this class.
		sqlString += " where  rechteprofilid = 0 and ";
		switch (extern) {
		case 0:
			sqlString += " mitarbeiter.extern=0 AND ";
			break;
		case 1:
			sqlString += " mitarbeiter.extern>0 AND ";
			break;
		}
		switch (active) {
		case 0:
			sqlString += " mitarbeiter.aktiv=0 AND ";
			break;
		case 1:
			sqlString += " mitarbeiter.aktiv=1 AND ";
			break;
		}
		// The monitored clauses end in "AND" with no trailing space. Every clause that can follow
		// starts with a space, so the SQL tokens stay separated.
		switch (monitored) {
		case 0:
			sqlString += " mitarbeiter.ueberwacht=0 AND";
			break;
		case 1:
			sqlString += " mitarbeiter.ueberwacht=1 AND";
			break;
		}
		// Example: name " anna " was trimmed above to "anna" and is bound as "%anna%". A name of
		// "*" adds no clause, so every operator passes this filter.
		if ((name != null) && !name.equals("") && !name.equals("*")) {
			sqlString += "  mitarbeiter.name like ? AND ";
			nameBool = true;
		}
		if ((role != null) && !role.equals("")) {
			sqlString += " mitarbeiter.rolle like ? AND ";
			rolleBool = true;
		}
		if ((email != null) && !email.equals("")) {
			sqlString += " mitarbeiter.email like ? AND ";
			emailBool = true;
		}
		sqlString += " mitarbeiter.geloeschtam = 0 order BY mitarbeiter.name";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<OperatorInfo> operators;
		try {
			stmt = con.prepareStatement(sqlString);
			if (nameBool) {
				i++;
				stmt.setString(i, "%" + name + "%");
			}
			if (rolleBool) {
				i++;
				stmt.setString(i, "%" + role + "%");
			}
			if (emailBool) {
				i++;
				stmt.setString(i, "%" + email + "%");
			}
			operators = new ArrayList<OperatorInfo>();
			rs = stmt.executeQuery();
			while (rs.next()) {
				OperatorInfo operatorInfo = new OperatorInfo(rs.getInt("mitarbeiterid"));
				operatorInfo.setStringRepresentations(UTFCodec.decode(rs.getString("mitarbeitername")));
				operatorInfo.setLockedBy(rs.getInt("mitarbeitergesperrtvon"));
				operatorInfo.setLockedAt(rs.getLong("mitarbeitergesperrtam"));
				operatorInfo.setActive(rs.getInt("aktiv") == 1);
				operatorInfo.setExtern(rs.getInt("extern") == 1);
				operators.add(operatorInfo);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
		// The names read here are plain decoded text. fillOperatorRepresentations then replaces
		// them with colored HTML labels.
		return fillOperatorRepresentations(con, operators);
	}

	/**
	 * Replaces each operator's plain name with an HTML label. The color is gray for inactive, red
	 * for administrators, blue for project administrators and black otherwise, tested in that
	 * order, so an inactive administrator shows gray. External operators are italicised. Both id
	 * sets are read before the loop, in slices. Entries equal under OperatorInfo.equals are kept
	 * only once, in first-seen order.
	 */
	private List<OperatorInfo> fillOperatorRepresentations(Connection con, List<OperatorInfo> operators)
			throws SQLException {
		List<OperatorInfo> result = new ArrayList<OperatorInfo>();
		Set<Integer> adminSet = new TreeSet<Integer>();
		Set<Integer> projectAdminSet = new TreeSet<Integer>();
		readAdmistratorSet(con, adminSet, operators);
		readProjectAdmistratorSet(con, projectAdminSet, operators);
		for (OperatorInfo info : operators) {
			StringBuilder sb = new StringBuilder();
			sb.append("<html><body><font color=\"");
			if (!info.isActive()) {
				sb.append("gray");
			} else if (adminSet.contains(info.getId())) {
				sb.append("red");
			} else if (projectAdminSet.contains(info.getId())) {
				sb.append("blue");
			} else {
				sb.append("black");
			}
			sb.append("\">");
			if (info.isExternal()) {
				sb.append("<i>" + info.getStringRepresentations() + "</i>");
			} else {
				sb.append(info.getStringRepresentations());
			}
			sb.append("</font></body></html>");
			info.setStringRepresentations(sb.toString());
			if (!result.contains(info)) {
				result.add(info);
			}
		}
		return result;
	}

	/**
	 * Adds to adminSet the ids of the given operators that have an 'administrator' row in rechte.
	 * Ids go into IN lists of at most 100. For 250 operators the loop runs with c = 0, 100 and 200
	 * and upper bounds 100, 200 and 250, so there are three queries.
	 */
	private void readAdmistratorSet(Connection con, Set<Integer> adminSet, List<OperatorInfo> operatorIds)
			throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int operatorIdsSize = operatorIds.size();
		final int STEP = 100;
		for (int c = 0; c < operatorIdsSize; c += STEP) {
			int upperBound = Math.min(c + STEP, operatorIdsSize);
			List<OperatorInfo> subList = operatorIds.subList(c, upperBound);
			// deleteCharAt drops the trailing comma and needs at least one id. The test upperBound
			// > c makes sure the slice is not empty, so the list is never "()". The ids are ints,
			// so they are concatenated instead of bound.
			if (upperBound > c) {
				try {
					StringBuilder sb = new StringBuilder();
					sb.append('(');
					for (OperatorInfo operator : subList) {
						sb.append(operator.getId());
						sb.append(',');
					}
					sb.deleteCharAt(sb.length() - 1);
					sb.append(')');
					stmt = con.prepareStatement(
							"SELECT mitarbeiterid, count(*) as c FROM rechte WHERE bezeichnung = 'administrator' AND mitarbeiterid in "
									+ sb.toString() + " GROUP by mitarbeiterid HAVING count(*) > 0");
					rs = stmt.executeQuery();
					while (rs.next()) {
						int operatorId = rs.getInt("mitarbeiterid");
						adminSet.add(operatorId);
					}
				} finally {
					if (rs != null) {
						rs.close();
					}
					if (stmt != null) {
						stmt.close();
					}
				}
			}
		}
	}

	/**
	 * Same slicing and SQL shape as readAdmistratorSet, for 'projektadministrator' rows. The
	 * permission parameter is not read, so a project administrator of any project counts.
	 */
	private void readProjectAdmistratorSet(Connection con, Set<Integer> projectAdminSet, List<OperatorInfo> operatorIds)
			throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int operatorIdsSize = operatorIds.size();
		final int STEP = 100;
		for (int c = 0; c < operatorIdsSize; c += STEP) {
			int upperBound = Math.min(c + STEP, operatorIdsSize);
			List<OperatorInfo> subList = operatorIds.subList(c, upperBound);
			if (upperBound > c) {
				try {
					StringBuilder sb = new StringBuilder();
					sb.append('(');
					for (OperatorInfo operator : subList) {
						sb.append(operator.getId());
						sb.append(',');
					}
					sb.deleteCharAt(sb.length() - 1);
					sb.append(')');
					stmt = con.prepareStatement(
							"SELECT mitarbeiterid, count(*) as c FROM rechte WHERE bezeichnung = 'projektadministrator' AND mitarbeiterid in "
									+ sb.toString() + " GROUP by mitarbeiterid  HAVING count(*) > 0");
					rs = stmt.executeQuery();
					while (rs.next()) {
						int operatorId = rs.getInt("mitarbeiterid");
						projectAdminSet.add(operatorId);
					}
				} finally {
					if (rs != null) {
						rs.close();
					}
					if (stmt != null) {
						stmt.close();
					}
				}
			}
		}
	}

	/**
	 * True for a non-null string with non-blank content. searchOperators also uses it for the
	 * profile string, not only for subprojects.
	 */
	private boolean isSubproject(String subproject) {
		return (subproject != null) && !subproject.trim().equals("");
	}

	/**
	 * Kept as an alias that forwards to deleteResponsibility with the same arguments.
	 */
	@Deprecated
	public boolean deleteTeilprojekt(Connection con, Operator myOperator, int loc) throws SQLException {
		return deleteResponsibility(con, myOperator, loc);
	}

	/**
	 * Deletes the responsibility row that links this operator to subproject loc, in the database
	 * only; the operator's in-memory responsibilities stay as they are. It needs a non-null
	 * responsibility list and a non-zero loc, otherwise it returns false without touching the
	 * table. SQL errors propagate, and other exceptions are logged and give false.
	 */
	public boolean deleteResponsibility(Connection con, Operator myOperator, int loc) throws SQLException {
		if ((myOperator.getResponsibilities() != null) && (loc != 0))
		{
			try {
				PreparedStatement deleteZustaendigkeit = con.prepareStatement(sdeleteResponsibility.toString());
				deleteZustaendigkeit.setInt(1, myOperator.getId());
				deleteZustaendigkeit.setInt(2, loc);
				deleteZustaendigkeit.executeUpdate();
				deleteZustaendigkeit.close();
				return true;
			} catch (SQLException ex) {
				throw ex;
			} catch (Exception ex) {
				Log.exception(ex, true);
			}
		}
		return false;
	}

	/**
	 * Only adds the subproject to the in-memory operator and always returns true. con is not used,
	 * so nothing reaches the database here.
	 */
	public boolean addResponsibility(Connection con, Operator myOperator, Subproject mySubproject) throws SQLException {
		myOperator.addResponsibility(mySubproject);
		return true;
	}

	/**
	 * Delegates with logoperator 4, which store passes on to deleteQuestionReservations.
	 */
	@Override
	public boolean store(Connection con, Operator operator) throws SQLException {
		return store(con, operator, 4);
	}

	/**
	 * Inserts or updates the operator while synchronized on an object that SyncFactory returns for
	 * "setSperre", the connection and the operator. Steps in order: control-rule pre hook, default
	 * password, profile store in the superclass, password expiry, row insert or update, password
	 * write, login-lock reset, release of question reservations, post hook. Id 0 marks a new
	 * operator; its id comes from ServerSequencer before the insert and is written back into the
	 * object, so callers see it afterwards.
	 */
	public boolean store(Connection con, Operator operator, int logoperator) throws SQLException {
		synchronized (SyncFactory.getSync().getSyncObject("setSperre", new Object[] { con, operator })) {
			ServerObjectsControlRules.preMitarbeiterStore(con, operator);
			// A new operator without a password gets "*". That makes the length test further down
			// pass, so the password statement runs for every new account.
			if (((operator.getPassword() == null) || operator.getPassword().isEmpty()) && (operator.getId() == 0)) {
				operator.setPassword("*");
			}
			// The third argument is true when the operator has no profile ids. ServerProfile.store
			// decides what that flag changes.
			super.store(con, operator, (operator.getProfileIDs().isEmpty()));
			try {
				// Unless the expiry is -1, it is recomputed on every store as now plus the valid
				// duration in whole months. The duration is divided by 2,678,400,000 ms (31 days),
				// and the remainder is dropped. Example: 90 days (7,776,000,000 ms) gives 2, so
				// the expiry moves two calendar months ahead. Any duration under 31 days gives 0,
				// which puts the expiry at the present moment.
				if (operator.getPwExpireDate() != -1) {
					long oneMonth = 2678400000L;
					long durationInMonths = operator.getPwValidDuration() / oneMonth;
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.MONTH, (int) durationInMonths);
					operator.setPwExpireDate(cal.getTimeInMillis());
				}
				if (operator.getId() == 0) {
					int newId = ServerSequencer.GetId("mitarbeiter");
					operator.setId(newId);
					PreparedStatement insertMitarbeiter;
					// Parameter positions follow sinsertOperator. Position 21 is bound to -1, as
					// position 19 is in the update.
					insertMitarbeiter = con.prepareStatement(sinsertOperator.toString());
					insertMitarbeiter.setInt(1, operator.getId());
					insertMitarbeiter.setString(2, UTFCodec.encode(operator.getName()));
					insertMitarbeiter.setInt(3, operator.getPermissionProfileId());
					insertMitarbeiter.setInt(4, operator.getLockedBy());
					insertMitarbeiter.setLong(5, operator.getLockedAt());
					insertMitarbeiter.setString(6, UTFCodec.encode(operator.getEmail()));
					insertMitarbeiter.setInt(7, (operator.isActive() ? 1 : 0));
					// Only the insert trims the login; the update below stores getLogin() as
					// given.
					insertMitarbeiter.setString(8, UTFCodec.encode(operator.getLogin().trim()));
					insertMitarbeiter.setString(9, UTFCodec.encode(operator.getRole()));
					insertMitarbeiter.setLong(10, operator.getDeletedAt());
					insertMitarbeiter.setInt(11, (operator.isExternal() ? 1 : 0));
					insertMitarbeiter.setInt(12, (operator.isMonitored() ? 1 : 0));
					insertMitarbeiter.setLong(13, operator.getMaxMonitorDuration());
					insertMitarbeiter.setInt(14, operator.isConstraint() ? 1 : 0);
					insertMitarbeiter.setLong(15, operator.getPwExpireDate());
					insertMitarbeiter.setLong(16, operator.getPwValidDuration());
					insertMitarbeiter.setInt(17, operator.getPwSafe());
					insertMitarbeiter.setInt(18, operator.getAutologin());
					insertMitarbeiter.setInt(19, operator.getSecurityLevel());
					insertMitarbeiter.setString(20, UTFCodec.encode(operator.getUserId()));
					insertMitarbeiter.setInt(21, -1);
					insertMitarbeiter.setInt(22, operator.getRequeueCanceling());
					// The routing model list is packed into a single long by BitSet2Long before it
					// is bound.
					insertMitarbeiter.setLong(23, BitSet2Long.toLong(operator.getRoutingmodelList()));
					insertMitarbeiter.executeUpdate();
					insertMitarbeiter.close();
				} else {
					PreparedStatement updateMitarbeiter;
					// The update binds the columns in a different order from the insert and binds
					// the id last (22) for its WHERE clause. Each statement must therefore be
					// edited together with its own SQL text.
					updateMitarbeiter = con.prepareStatement(supdateOperator.toString());
					updateMitarbeiter.setInt(1, operator.getLockedBy());
					updateMitarbeiter.setLong(2, operator.getLockedAt());
					updateMitarbeiter.setString(3, UTFCodec.encode(operator.getName()));
					updateMitarbeiter.setInt(4, (operator.isActive() ? 1 : 0));
					updateMitarbeiter.setInt(5, operator.getPermissionProfileId());
					updateMitarbeiter.setString(6, UTFCodec.encode(operator.getEmail()));
					updateMitarbeiter.setString(7, UTFCodec.encode(operator.getLogin()));
					updateMitarbeiter.setString(8, UTFCodec.encode(operator.getRole()));
					updateMitarbeiter.setInt(9, (operator.isExternal() ? 1 : 0));
					updateMitarbeiter.setInt(10, (operator.isMonitored() ? 1 : 0));
					updateMitarbeiter.setLong(11, operator.getMaxMonitorDuration());
					updateMitarbeiter.setInt(12, operator.isConstraint() ? 1 : 0);
					updateMitarbeiter.setLong(13, operator.getPwExpireDate());
					updateMitarbeiter.setLong(14, operator.getPwValidDuration());
					updateMitarbeiter.setInt(15, operator.getPwSafe());
					updateMitarbeiter.setInt(16, operator.getAutologin());
					updateMitarbeiter.setInt(17, operator.getSecurityLevel());
					updateMitarbeiter.setString(18, UTFCodec.encode(operator.getUserId()));
					updateMitarbeiter.setInt(19, -1);
					updateMitarbeiter.setInt(20, operator.getRequeueCanceling());
					updateMitarbeiter.setLong(21, BitSet2Long.toLong(operator.getRoutingmodelList()));
					updateMitarbeiter.setInt(22, operator.getId());
					updateMitarbeiter.executeUpdate();
					updateMitarbeiter.close();
				}
				// An empty password leaves the stored one unchanged. A non-empty one is written
				// through sstorePassword after the row exists, since that statement is keyed by
				// the operator id.
				if (operator.getPassword().length() > 0) {
					PreparedStatement storePasswort = con.prepareStatement(sstorePassword.toString());
					storePasswort.setString(1, UTFCodec.encode(operator.getPassword()));
					storePasswort.setInt(2, operator.getId());
					storePasswort.executeUpdate();
					storePasswort.close();
				}
				// Storing an active operator clears any login lock through the login API, so
				// activating an account also unlocks it.
				if (operator.isActive()) {
					API.getServerAPI().getLoginAPI().resetOperatorLoginLock(con, operator);
				}
				// Question reservations are released on every store. false and logoperator are
				// passed to the inherited deleteQuestionReservations.
				deleteQuestionReservations(con, operator, false, logoperator);
				ServerObjectsControlRules.postMitarbeiterStore(con, operator);
				return true;
			} catch (SQLException ex) {
				throw ex;
			} catch (Exception ex) {
				Log.exception(ex, true);
			}
			return false;
		}
	}

	/**
	 * Replaces the operator's permission rows: it deletes them all, then inserts each Permission
	 * from the operator's list. checkDoubleArray drops entries equal under Permission.equals, so a
	 * repeated term and parameter is inserted once. The term is stored UTF-encoded and the
	 * parameter as an int.
	 */
	public boolean storePermission(Connection con, Operator myOperator) throws SQLException {
		Permission myrecht = null;
		try {
			PreparedStatement deleteRecht = con.prepareStatement(sdeletePermission.toString());
			deleteRecht.setInt(1, myOperator.getId());
			deleteRecht.executeUpdate();
			deleteRecht.close();
			Enumeration rechteliste = myOperator.getPermission().elements();
			PreparedStatement insertRecht = con.prepareStatement(sinsertPermission.toString());
			List<Permission> checkDoubleArray = new ArrayList<Permission>();
			while (rechteliste.hasMoreElements()) {
				myrecht = (Permission) rechteliste.nextElement();
				if (!checkDoubleArray.contains(myrecht)) {
					checkDoubleArray.add(myrecht);
					insertRecht.setInt(1, myOperator.getId());
					insertRecht.setString(2, UTFCodec.encode(myrecht.getTerm()));
					insertRecht.setInt(3, myrecht.getParameter());
					insertRecht.executeUpdate();
				}
			}
			insertRecht.close();
			return true;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
		return false;
	}

	/**
	 * Replaces the operator's mitarbeiter_profil links with the current profile ids: delete all,
	 * then one insert per id. With an empty id list the operator ends up with no profile rows. The
	 * unchecked cast treats each element as an Integer for unboxing.
	 */
	public void storeProfileIDs(Connection con, Operator myOperator) throws SQLException {
		try {
			String sql = "delete from mitarbeiter_profil where mitarbeiterid = ? ";
			PreparedStatement deleteProfilIds = con.prepareStatement(sql);
			deleteProfilIds.setInt(1, myOperator.getId());
			deleteProfilIds.executeUpdate();
			deleteProfilIds.close();
			sql = "insert into mitarbeiter_profil (mitarbeiterid, profilid) values (?, ?) ";
			PreparedStatement insertProfilids = con.prepareStatement(sql);
			for (int profilid : (Collection<Integer>) (Collection) myOperator.getProfileIDs()) {
				insertProfilids.setInt(1, myOperator.getId());
				insertProfilids.setInt(2, profilid);
				insertProfilids.executeUpdate();
			}
			insertProfilids.close();
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
	}

	/**
	 * Alias that forwards to loadProfileIDs.
	 */
	@Deprecated
	public void getProfileIDs(Connection con, Operator operator) throws SQLException {
		loadProfileIDs(con, operator);
	}

	/**
	 * Adds the operator's profile ids from mitarbeiter_profil to the object, and does nothing for
	 * a null operator. Wherever both run, it is called before loadKeywordsActions, because that
	 * method reads the profile ids.
	 */
	public void loadProfileIDs(Connection con, Operator operator) throws SQLException {
		if (operator == null) {
			return;
		}
		PreparedStatement profileidsstmt = null;
		ResultSet rs = null;
		try {
			String sql = "select profilid from mitarbeiter_profil where mitarbeiterid=? ";
			profileidsstmt = con.prepareStatement(sql);
			profileidsstmt.setInt(1, operator.getId());
			rs = profileidsstmt.executeQuery();
			while (rs.next()) {
				operator.addProfileId(new Integer(rs.getInt("profilid")));
			}
			// The result set and statement are closed here and again in finally. Closing an
			// already closed JDBC object has no effect, so the second close does nothing.
			rs.close();
			profileidsstmt.close();
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (profileidsstmt != null) {
				profileidsstmt.close();
			}
		}
	}

	/**
	 * Alias that forwards to loadOwnerIds.
	 */
	@Deprecated
	public void getOwnerIds(Connection con, Operator operator) throws SQLException {
		loadOwnerIds(con, operator);
	}

	/**
	 * Adds to the operator the ids of the projects whose inhaberid is this operator, then the ids
	 * of all subprojects of those projects. Ids are collected as ", 3, 7", and deleteCharAt(0)
	 * removes only the leading comma, leaving " 3, 7" as input to SqlInBuilder. When the operator
	 * owns no project, the buffer stays empty and the subproject query is skipped.
	 */
	public void loadOwnerIds(Connection con, Operator operator) throws SQLException {
		if (operator == null) {
			return;
		}
		try {
			int id;
			StringBuffer buffer = new StringBuffer();
			String sql = "select id from projekt where inhaberid=? ";
			PreparedStatement selectinhaberIds = con.prepareStatement(sql);
			selectinhaberIds.setInt(1, operator.getId());
			ResultSet rs = selectinhaberIds.executeQuery();
			while (rs.next()) {
				id = rs.getInt("id");
				operator.addOwnerProjectIds(new Integer(id));
				buffer.append(", ");
				buffer.append(id);
			}
			rs.close();
			selectinhaberIds.close();
			if (buffer.length() > 0) {
				buffer.deleteCharAt(0);
				sql = "select id from teilprojekt where"
						+ SqlInBuilder.makeSQLInFromString("projektid", buffer.toString(), true);
				selectinhaberIds = con.prepareStatement(sql);
				rs = selectinhaberIds.executeQuery();
				while (rs.next()) {
					id = rs.getInt("id");
					operator.addOwnerSubprojectIds(new Integer(id));
				}
				rs.close();
				selectinhaberIds.close();
			}
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
	}

	/**
	 * Alias that forwards to loadPermissions.
	 */
	@Deprecated
	public void getPermissions(Connection con, Operator operator) throws SQLException {
		loadPermissions(con, operator);
	}

	/**
	 * Appends one Permission per row of sselectPermission, built from the decoded bezeichnung, the
	 * flag true and the parameter. It does nothing for a null operator. The list is appended to,
	 * not cleared, so it grows if called twice.
	 */
	public void loadPermissions(Connection con, Operator operator) throws SQLException {
		if (operator == null) {
			return;
		}
		PreparedStatement rightsstmt = null;
		ResultSet rs = null;
		try {
			rightsstmt = con.prepareStatement(sselectPermission.toString());
			rightsstmt.setInt(1, operator.getId());
			rs = rightsstmt.executeQuery();
			while (rs.next()) {
				operator.addPermission(new Permission(UTFCodec.decode(rs.getString("bezeichnung")), true,
						rs.getInt("parameter")));
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (rightsstmt != null) {
				rightsstmt.close();
			}
		}
	}

	/**
	 * Alias that forwards to loadPermissionsShort.
	 */
	@Deprecated
	public void getPermissionsShort(Connection con, Operator operator) throws SQLException {
		loadPermissionsShort(con, operator);
	}

	/**
	 * Same row mapping as loadPermissions, but with the sselectPermissionShort text. Non-SQL
	 * exceptions are logged and swallowed, and the permissions added so far stay on the operator.
	 */
	@Override
	public void loadPermissionsShort(Connection con, Operator operator) throws SQLException {
		if (operator == null) {
			return;
		}
		try {
			PreparedStatement selectRecht = con.prepareStatement(sselectPermissionShort.toString());
			selectRecht.setInt(1, operator.getId());
			ResultSet rs = selectRecht.executeQuery();
			while (rs.next()) {
				operator.addPermission(new Permission(UTFCodec.decode(rs.getString("bezeichnung")), true,
						rs.getInt("parameter")));
			}
			rs.close();
			selectRecht.close();
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
	}

	/**
	 * Wraps the inherited storeResponsibilities and returns true on success. SQL errors propagate,
	 * and other exceptions are logged and give false.
	 */
	public boolean storeResponsibilities(Connection con, Operator operator) throws SQLException {
		try {
			super.storeResponsibilities(con, operator);
			return true;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
		return false;
	}

	/**
	 * Loads one operator by id inside the pre and post control-rule hooks. It adds permissions,
	 * profile ids, languages, doc types, owner ids and keyword actions, but not responsibilities,
	 * unlike loadByLoginName. When no row matches, operator stays null; the loaders shown in this
	 * class return early on null, and the method returns null.
	 */
	@Override
	public Profile load(Connection con, int id) throws SQLException {
		Operator operator = null;
		try {
			ServerObjectsControlRules.preMitarbeiterLoad(con, id);
			PreparedStatement loadMitarbeiter = con.prepareStatement(sloadOperator.toString());
			loadMitarbeiter.setInt(1, id);
			ResultSet rs = loadMitarbeiter.executeQuery();
			if (rs.next()) {
				operator = createOperator(con, rs);
			}
			rs.close();
			loadMitarbeiter.close();
			loadPermissions(con, operator);
			loadProfileIDs(con, operator);
			loadLanguages(con, operator);
			loadDocTypes(con, operator);
			loadOwnerIds(con, operator);
			loadKeywordsActions(con, operator);
			ServerObjectsControlRules.postMitarbeiterLoad(con, operator);
			return operator;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
		return null;
	}

	/**
	 * Counts canceled processings of the operator from the last 24 hours that fall on today. A day
	 * is millis / 86,400,000, so the day boundary is midnight UTC. Example: at 10:00 UTC the query
	 * returns rows from 10:00 yesterday onward, and only those at or after 00:00 UTC today are
	 * counted.
	 */
	public int canceledToday(Connection con, int operatorId) throws SQLException {
		int number = 0;
		long day;
		long time = System.currentTimeMillis();
		long oneDay = 1000 * 60 * 60 * 24;
		long oneDayAgo = time - oneDay;
		day = time / oneDay;
		try {
			PreparedStatement abgebrocheneFragen = con.prepareStatement(scancelWorking.toString());
			abgebrocheneFragen.setInt(1, operatorId);
			abgebrocheneFragen.setLong(2, oneDayAgo);
			ResultSet rs = abgebrocheneFragen.executeQuery();
			while (rs.next()) {
				number += (((rs.getLong("zeit") / oneDay) == day) ? 1 : 0);
			}
			rs.close();
			abgebrocheneFragen.close();
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
		return number;
	}

	/**
	 * Finds the non-deleted operator with this login, sets its password status and loads the side
	 * data, printing the time each step takes. With a non-zero valid duration, status 1 means the
	 * expiry lies within the next 14 days (1,209,600,000 ms), and 2 means it has passed. Example:
	 * expiry in 10 days gives 1, 3 days ago gives 2, and in 20 days leaves the status unchanged.
	 * With duration 0, only an expiry of -1 sets 2.
	 */
	@Override
	public Operator loadByLoginName(Connection con, String loginName) throws SQLException {
		Operator myMitarbeiter = null;
		try {
			long txtimer = System.currentTimeMillis();
			String sql = "select * from mitarbeiter where loginname=? "
					+ "and mitarbeiter.geloeschtam =0 and rechteprofilid=0";
			PreparedStatement loadMitarbeiter;
			loadMitarbeiter = con.prepareStatement(sql);
			loadMitarbeiter.setString(1, loginName);
			ResultSet rs = loadMitarbeiter.executeQuery();
			if (rs.next()) {
				myMitarbeiter = createOperator(con, rs);
			}
			rs.close();
			loadMitarbeiter.close();
			// Both calls run before the null check but return at once for a null operator, so an
			// unknown login reaches the return null below. loadProfileIDs runs again further down,
			// after the permissions.
			loadProfileIDs(con, myMitarbeiter);
			loadKeywordsActions(con, myMitarbeiter);
			if (myMitarbeiter == null) {
				return null;
			}
			txtimer = logTxTimer("loadMitarbeiter", txtimer);
			long pwdauer = myMitarbeiter.getPwValidDuration();
			if (pwdauer != 0L) {
				long twoWeek = 1209600000;
				long serverTime = System.currentTimeMillis();
				long pwfrist = myMitarbeiter.getPwExpireDate();
				if (((pwfrist - twoWeek) < serverTime) && (pwfrist > serverTime)) {
					myMitarbeiter.setPwStatus(1);
				} else if (pwfrist < serverTime) {
					myMitarbeiter.setPwStatus(2);
				}
			} else if (myMitarbeiter.getPwExpireDate() == -1L) {
				myMitarbeiter.setPwStatus(2);
			}
			loadResponsibilities(con, myMitarbeiter);
			txtimer = logTxTimer("loadZustaendigkeiten", txtimer);
			loadPermissions(con, myMitarbeiter);
			txtimer = logTxTimer("getRechte", txtimer);
			loadProfileIDs(con, myMitarbeiter);
			txtimer = logTxTimer("getProfilIDs", txtimer);
			loadLanguages(con, myMitarbeiter);
			txtimer = logTxTimer("getSprachen", txtimer);
			loadDocTypes(con, myMitarbeiter);
			txtimer = logTxTimer("getDocTypen", txtimer);
			loadOwnerIds(con, myMitarbeiter);
			return myMitarbeiter;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
		return null;
	}

	/**
	 * Prints the milliseconds since txtimer to standard output and returns a new start time. Each
	 * call thus times one step, and the time spent printing counts toward no step.
	 */
	private long logTxTimer(String string, long txtimer) {
		long txend;
		txend = System.currentTimeMillis();
		System.out.println("##> STEP: " + string + " took " + (txend - txtimer));
		txtimer = System.currentTimeMillis();
		return txtimer;
	}

	public void initCache(Connection con) throws SQLException {
	}

	/**
	 * Collects lifetime totals for an operator: processed, forwarded and requeued counts, work
	 * time, and efficiency = processed / workTime × 60. month and year are not read. Example: 120
	 * processed with a work time of 3600 gives 120 / 3600 × 60 = 2.0, and setWorkTime receives
	 * 3600 / 60 = 60. A work time of 0 leaves efficiency at 0 instead of dividing. Operator id 0
	 * returns null.
	 */
	public OperatorStatistic getStatistic(Connection con, int operatorId, int month, int year) throws SQLException {
		OperatorStatistic tempstatistik = null;
		if (operatorId == 0) {
			return null;
		} else {
			try {
				tempstatistik = new OperatorStatistic();
				int anzahlerledigte = getEntireCompleted(con, operatorId);
				tempstatistik.setNumOfProcessedMail(anzahlerledigte);
				tempstatistik.setNumOfForwardedMail(getEntireForwarded(con, operatorId));
				tempstatistik.setNumOfRequeuedMail(getEntireRequeued(con, operatorId));
				float prod = 0;
				long arbeitszeit = getEntireWorkTime(con, operatorId);
				if (arbeitszeit != 0) {
					prod = ((float) anzahlerledigte / (float) arbeitszeit * 60);
				}
				tempstatistik.setEfficiency(prod);
				tempstatistik.setWorkTime(arbeitszeit / 60);
				return tempstatistik;
			} catch (SQLException ex) {
				throw ex;
			} catch (Exception ex) {
				Log.exception(ex, true);
			}
			return null;
		}
	}

	/**
	 * Returns the gesamtzeit column of the first result row, or 0 when there is none. Non-SQL
	 * exceptions are logged and also give 0.
	 */
	private long getEntireWorkTime(Connection con, int operatorId) throws SQLException {
		long tempzeit = 0;
		try {
			PreparedStatement selectArbeitszeit = con.prepareStatement(sselectWorkTime.toString());
			selectArbeitszeit.setInt(1, operatorId);
			ResultSet rsarbeitszeit = selectArbeitszeit.executeQuery();
			if (rsarbeitszeit.next()) {
				tempzeit = rsarbeitszeit.getLong("gesamtzeit");
			}
			rsarbeitszeit.close();
			selectArbeitszeit.close();
			return tempzeit;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
		return 0;
	}

	/**
	 * Returns the number_ column of the first row of the processed-mails query, or 0 when there is
	 * none. The forwarded and requeued variants below differ only in their SQL text.
	 */
	private int getEntireCompleted(Connection con, int operatorId) throws SQLException {
		int tempanzahl = 0;
		try {
			PreparedStatement selectBearbeiteteMailsGesamt = con
					.prepareStatement(sselectReprocessedMailsEntire.toString());
			selectBearbeiteteMailsGesamt.setInt(1, operatorId);
			ResultSet rsanzahl = selectBearbeiteteMailsGesamt.executeQuery();
			if (rsanzahl.next()) {
				tempanzahl = rsanzahl.getInt("number_");
			}
			rsanzahl.close();
			selectBearbeiteteMailsGesamt.close();
			return tempanzahl;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
		return 0;
	}

	/**
	 * Forwarded-mail total, with the same first-row-or-0 rule as getEntireCompleted.
	 */
	private int getEntireForwarded(Connection con, int operatorId) throws SQLException {
		int tempanzahl = 0;
		try {
			PreparedStatement selectWeitergeleiteteMailsGesamt = con
					.prepareStatement(sselectForwardedMailsEntire.toString());
			selectWeitergeleiteteMailsGesamt.setInt(1, operatorId);
			ResultSet rsanzahl = selectWeitergeleiteteMailsGesamt.executeQuery();
			if (rsanzahl.next()) {
				tempanzahl = rsanzahl.getInt("number_");
			}
			rsanzahl.close();
			selectWeitergeleiteteMailsGesamt.close();
			return tempanzahl;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
		return 0;
	}

	/**
	 * Requeued-mail total, with the same first-row-or-0 rule as getEntireCompleted.
	 */
	private int getEntireRequeued(Connection con, int operatorId) throws SQLException {
		int tempanzahl = 0;
		try {
			PreparedStatement selectWiedervorgelegteMailsGesamt = con
					.prepareStatement(sselectRequeuedMailsEntire.toString());
			selectWiedervorgelegteMailsGesamt.setInt(1, operatorId);
			ResultSet rsanzahl = selectWiedervorgelegteMailsGesamt.executeQuery();
			if (rsanzahl.next()) {
				tempanzahl = rsanzahl.getInt("number_");
			}
			rsanzahl.close();
			selectWiedervorgelegteMailsGesamt.close();
			return tempanzahl;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
		return 0;
	}

	/**
	 * Returns null for operator id 0, otherwise the per-day records built by getMonthInOut.
	 * Non-SQL failures are logged and give null.
	 */
	public List<OperatorDayRecord> getMonthStatistic(Connection con, int operatorId, int month, int year)
			throws SQLException {
		OperatorStatistic tempstatistik = null;
		if (operatorId == 0) {
			return null;
		} else {
			try {
				return getMonthInOut(con, operatorId, month, year);
			} catch (SQLException ex) {
				throw ex;
			} catch (Exception ex) {
				Log.exception(ex, true);
			}
			return null;
		}
	}

	/**
	 * Builds day records for one month and fills hourly counts from three queries: processed,
	 * forwarded and requeued. month comes in 1-based and is decremented because Calendar months
	 * start at 0. The window runs from the 1st at 00:00:00 to the last day at 23:59:59 in the
	 * default time zone. set(...) leaves the millisecond field alone, so both bounds keep the
	 * millisecond of creation.
	 */
	private List<OperatorDayRecord> getMonthInOut(Connection con, int operatorId, int month, int year)
			throws SQLException {
		List<OperatorDayRecord> tempmonat = new ArrayList<OperatorDayRecord>();
		// There are always 31 slots, so shorter months still return 31 records. Each record gets
		// the 0-based month and the 0-based slot index.
		OperatorDayRecord[] tagesrecord = new OperatorDayRecord[31];
		long bufferstunde = 0;
		month--;
		GregorianCalendar m_GregorianCalendar = new GregorianCalendar();
		m_GregorianCalendar.set(year, month, 1, 0, 0, 0);
		long startTime = (m_GregorianCalendar.getTime()).getTime();
		int endday = m_GregorianCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		m_GregorianCalendar.set(year, month, endday, 23, 59, 59);
		long endTime = (m_GregorianCalendar.getTime()).getTime();
		try {
			for (int i = 0; i < 31; i++) {
				tagesrecord[i] = new OperatorDayRecord(year, month, i);
				tempmonat.add(tagesrecord[i]);
			}
			PreparedStatement selectBearbeiteteProStunde = con
					.prepareStatement(sselectReprocessedPerHour.toString());
			selectBearbeiteteProStunde.setInt(1, operatorId);
			selectBearbeiteteProStunde.setLong(2, startTime);
			selectBearbeiteteProStunde.setLong(3, endTime);
			ResultSet rsbearbeitet = selectBearbeiteteProStunde.executeQuery();
			while (rsbearbeitet.next()) {
				// The code treats stundenindex as hours since the epoch; multiplying by 60 × 60000
				// gives milliseconds. Example: 420000 becomes 1,512,000,000,000 ms, which the
				// calendar turns into a day of month and an hour in the default zone. Day 1 goes
				// into slot 0.
				bufferstunde = rsbearbeitet.getLong("stundenindex");
				bufferstunde = bufferstunde * 60 * 60000;
				int tag = 0;
				int stunde = 0;
				m_GregorianCalendar.setTime(new Date(bufferstunde));
				tag = m_GregorianCalendar.get(Calendar.DAY_OF_MONTH);
				stunde = m_GregorianCalendar.get(Calendar.HOUR_OF_DAY);
				// Each row counts as one event for its day and hour. The counts are therefore
				// built from one row per event, and a repeated row counts twice.
				int count = tagesrecord[tag - 1].getProcessed(stunde) + 1;
				tagesrecord[tag - 1].setProcessed(stunde, count);
			}
			rsbearbeitet.close();
			selectBearbeiteteProStunde.close();
			// Forwarded events, with the same hour-to-slot conversion, added to the forwarded
			// counters.
			PreparedStatement selectWeitergeleiteteProStunde = con
					.prepareStatement(sselectForwardedPerHour.toString());
			selectWeitergeleiteteProStunde.setInt(1, operatorId);
			selectWeitergeleiteteProStunde.setLong(2, startTime);
			selectWeitergeleiteteProStunde.setLong(3, endTime);
			ResultSet rsweitergeleitet = selectWeitergeleiteteProStunde.executeQuery();
			while (rsweitergeleitet.next()) {
				bufferstunde = rsweitergeleitet.getLong("stundenindex");
				bufferstunde = bufferstunde * 60 * 60000;
				int tag = 0;
				int stunde = 0;
				m_GregorianCalendar.setTime(new Date(bufferstunde));
				tag = m_GregorianCalendar.get(Calendar.DAY_OF_MONTH);
				stunde = m_GregorianCalendar.get(Calendar.HOUR_OF_DAY);
				int count = tagesrecord[tag - 1].getForwarded(stunde) + 1;
				tagesrecord[tag - 1].setForwarded(stunde, count);
			}
			rsweitergeleitet.close();
			selectWeitergeleiteteProStunde.close();
			// Requeued events, with the same hour-to-slot conversion, added to the requeue
			// counters.
			PreparedStatement selectWiedervorgelegteProStunde = con
					.prepareStatement(sselectRequeuedPerHour.toString());
			selectWiedervorgelegteProStunde.setInt(1, operatorId);
			selectWiedervorgelegteProStunde.setLong(2, startTime);
			selectWiedervorgelegteProStunde.setLong(3, endTime);
			ResultSet rswiedervorgelegt = selectWiedervorgelegteProStunde.executeQuery();
			while (rswiedervorgelegt.next()) {
				bufferstunde = rswiedervorgelegt.getLong("stundenindex");
				bufferstunde = bufferstunde * 60 * 60000;
				int tag = 0;
				int stunde = 0;
				m_GregorianCalendar.setTime(new Date(bufferstunde));
				tag = m_GregorianCalendar.get(Calendar.DAY_OF_MONTH);
				stunde = m_GregorianCalendar.get(Calendar.HOUR_OF_DAY);
				int count = tagesrecord[tag - 1].getRequeue(stunde) + 1;
				tagesrecord[tag - 1].setRequeue(stunde, count);
			}
			rswiedervorgelegt.close();
			selectWiedervorgelegteProStunde.close();
			return tempmonat;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
		return null;
	}

	/**
	 * Returns null for operator id 0, otherwise the period totals from getTImeInOut. Non-SQL
	 * failures are logged and give null.
	 */
	public OperatorDayRecord getTimeStatistic(Connection con, int operatorId, Calendar begin, Calendar end)
			throws SQLException {
		if (operatorId == 0) {
			return null;
		} else {
			try {
				return getTImeInOut(con, operatorId, begin, end);
			} catch (SQLException ex) {
				throw ex;
			} catch (Exception ex) {
				Log.exception(ex, true);
			}
			return null;
		}
	}

	/**
	 * Returns one record whose hour slot 0 holds three totals between begin and end: processed,
	 * forwarded and requeued. Each total is the number_ column of the first row of its query, and
	 * slot 0 stays untouched when a query returns no row. The window and the three totals are also
	 * logged.
	 */
	private OperatorDayRecord getTImeInOut(Connection con, int operatorId, Calendar begin, Calendar end)
			throws SQLException {
		OperatorDayRecord tagesrecord = null;
		try {
			Log.message("start " + (new Timestamp((begin.getTime()).getTime())).toString());
			Log.message("ende " + (new Timestamp((end.getTime()).getTime())).toString());
			tagesrecord = new OperatorDayRecord(1999, 1, 1);
			PreparedStatement selectBearbeiteteInZeitraum = con
					.prepareStatement(sselectReprocessedInTimePeriod.toString());
			selectBearbeiteteInZeitraum.setInt(1, operatorId);
			selectBearbeiteteInZeitraum.setLong(2, (begin.getTime()).getTime());
			selectBearbeiteteInZeitraum.setLong(3, (end.getTime()).getTime());
			ResultSet rsbearbeitet = selectBearbeiteteInZeitraum.executeQuery();
			if (rsbearbeitet.next()) {
				tagesrecord.setProcessed(0, rsbearbeitet.getInt("number_"));
			}
			rsbearbeitet.close();
			selectBearbeiteteInZeitraum.close();
			PreparedStatement selectWeitergeleiteteInZeitraum = con
					.prepareStatement(sselectForwardedInTimePeriod.toString());
			selectWeitergeleiteteInZeitraum.setInt(1, operatorId);
			selectWeitergeleiteteInZeitraum.setLong(2, (begin.getTime()).getTime());
			selectWeitergeleiteteInZeitraum.setLong(3, (end.getTime()).getTime());
			ResultSet rsweitergeleitet = selectWeitergeleiteteInZeitraum.executeQuery();
			if (rsweitergeleitet.next()) {
				tagesrecord.setForwarded(0, rsweitergeleitet.getInt("number_"));
			}
			rsweitergeleitet.close();
			selectWeitergeleiteteInZeitraum.close();
			PreparedStatement selectWiedervorgelegteInZeitraum = con
					.prepareStatement(sselectRequeuedInTimePeriod.toString());
			selectWiedervorgelegteInZeitraum.setInt(1, operatorId);
			selectWiedervorgelegteInZeitraum.setLong(2, (begin.getTime()).getTime());
			selectWiedervorgelegteInZeitraum.setLong(3, (end.getTime()).getTime());
			ResultSet rswiedervorgelegt = selectWiedervorgelegteInZeitraum.executeQuery();
			if (rswiedervorgelegt.next()) {
				tagesrecord.setRequeue(0, rswiedervorgelegt.getInt("number_"));
			}
			rswiedervorgelegt.close();
			selectWiedervorgelegteInZeitraum.close();
			Log.message("bearbeitet " + Integer.toString(tagesrecord.getProcessed(0)));
			Log.message("weiterg " + Integer.toString(tagesrecord.getForwarded(0)));
			Log.message("wiedervorlage " + Integer.toString(tagesrecord.getRequeue(0)));
			return tagesrecord;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.message("ServerMitarbeiter Zeitstatistik: " + ex.toString());
			Log.exception(ex, true);
		}
		return null;
	}

	/**
	 * Lists each online interval in the month as an OperatorOnlineRecord holding start and stop
	 * day of month plus minutes since midnight of that day. Example: a session from the 4th at
	 * 08:30 to the 4th at 17:05 gives start day 4, start 510, stop day 4 and stop 1025. The month
	 * window is built as in getMonthInOut, and the operator id is bound with setDouble.
	 */
	public List<OperatorOnlineRecord> getOnlineTime(Connection con, int operatorId, int month, int year)
			throws SQLException {
		List<OperatorOnlineRecord> tempmonat = new ArrayList<OperatorOnlineRecord>();
		long bufferStartTime;
		long bufferEndTime;
		month--;
		GregorianCalendar m_GregorianCalendar = new GregorianCalendar();
		m_GregorianCalendar.set(year, month, 1, 0, 0, 0);
		long startTime = (m_GregorianCalendar.getTime()).getTime();
		int endday = m_GregorianCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		m_GregorianCalendar.set(year, month, endday, 23, 59, 59);
		long endTime = (m_GregorianCalendar.getTime()).getTime();
		try {
			PreparedStatement selectOnlineImMonat = con.prepareStatement(sselectOnlineInMonth.toString());
			selectOnlineImMonat.setDouble(1, operatorId);
			selectOnlineImMonat.setLong(2, startTime);
			selectOnlineImMonat.setLong(3, endTime);
			ResultSet rsonline = selectOnlineImMonat.executeQuery();
			while (rsonline.next()) {
				bufferStartTime = rsonline.getLong("start_");
				bufferEndTime = rsonline.getLong("ende_");
				// month is 0-based at this point, so month + 1 passes the caller's 1-based month
				// back to the record.
				OperatorOnlineRecord temponlinerec = new OperatorOnlineRecord(month + 1, year);
				m_GregorianCalendar.setTime(new Date(bufferStartTime));
				int starttag = m_GregorianCalendar.get(Calendar.DAY_OF_MONTH);
				// Only hour and minute are reset to 0. Seconds and milliseconds are the same in
				// both times, so they cancel out, and k / 60000 is an exact count of minutes.
				m_GregorianCalendar.set(Calendar.HOUR_OF_DAY, 0);
				m_GregorianCalendar.set(Calendar.MINUTE, 0);
				long k = bufferStartTime - (m_GregorianCalendar.getTime()).getTime();
				k = k / 60000;
				temponlinerec.setStartTime((int) k);
				temponlinerec.setStartDay(starttag);
				m_GregorianCalendar.setTime(new Date(bufferEndTime));
				int stoptag = m_GregorianCalendar.get(Calendar.DAY_OF_MONTH);
				m_GregorianCalendar.set(Calendar.HOUR_OF_DAY, 0);
				m_GregorianCalendar.set(Calendar.MINUTE, 0);
				k = bufferEndTime - (m_GregorianCalendar.getTime()).getTime();
				k = k / 60000;
				temponlinerec.setStopTime((int) k);
				temponlinerec.setStopDay(stoptag);
				tempmonat.add(temponlinerec);
			}
			rsonline.close();
			selectOnlineImMonat.close();
			return tempmonat;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
			Log.message(Integer.toString(operatorId) + ", " + Integer.toString(month) + ", " + Integer.toString(year));
		}
		return null;
	}

	/**
	 * Replaces the operator's responsibilities with a fresh list. It reads the subprojects first,
	 * then all folders of those subprojects in one query, assembled into trees. Folders arrive
	 * ordered by parentid, then name, so root folders (parentid 0) come first and attach to their
	 * subproject. A child attaches only when its parent was already read into fmap; otherwise it
	 * is left out of the trees.
	 */
	@Override
	public boolean loadResponsibilities(Connection con, Operator operator) throws SQLException {
		operator.setResponsibilities(new Vector());
		Subproject tempteilprojekt = null;
		try {
			PreparedStatement selectZustaendigkeit = con.prepareStatement(sselectResponsibility.toString());
			selectZustaendigkeit.setInt(1, operator.getId());
			ResultSet rs = selectZustaendigkeit.executeQuery();
			Vector<Subproject> t = new Vector();
			Hashtable<Integer, Vector<Folder>> folder = new Hashtable();
			LinkedHashMap<Integer, OperationalTime> workTime = new LinkedHashMap();
			while (rs.next()) {
				tempteilprojekt = createSubprojectForResponsibility(rs);
				t.add(tempteilprojekt);
				folder.put(tempteilprojekt.getId(), new Vector());
				workTime.put(tempteilprojekt.getId(), new OperationalTime());
			}
			rs.close();
			selectZustaendigkeit.close();
			Hashtable<Integer, Folder> fmap = new Hashtable();
			Folder ordner;
			PreparedStatement ps = con.prepareStatement("SELECT o.id, o.parentid, o.tpid, o.name FROM ordner o  "
					+ " INNER JOIN zustaendigkeit z on z.teilprojektid = o.tpid " + " WHERE z.mitarbeiterid = ?"
					+ " ORDER BY parentid, name");
			ps.setInt(1, operator.getId());
			rs = ps.executeQuery();
			while (rs.next()) {
				ordner = new Folder();
				ordner.setId(rs.getInt("id"));
				ordner.setParentid(rs.getInt("parentid"));
				ordner.setSubprojectId(rs.getInt("tpid"));
				ordner.setName(UTFCodec.decode(rs.getString("name")));
				fmap.put(ordner.getId(), ordner);
				if ((ordner.getParentid() == 0) && folder.containsKey(ordner.getSubprojectId())) {
					folder.get(ordner.getSubprojectId()).add(ordner);
				} else if (fmap.containsKey(ordner.getParentid())) {
					fmap.get(ordner.getParentid()).getChildren().add(ordner);
				}
			}
			rs.close();
			ps.close();
			// Each subproject gets its list of root folders before it is added. A subproject with
			// no folders gets the empty Vector made for it, not null.
			for (Subproject s : t) {
				s.setFolder(folder.get(s.getId()));
				operator.addResponsibility(s);
			}
			return true;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
		return false;
	}

	/**
	 * Alias that forwards to loadFilterResponsibilities.
	 */
	@Deprecated
	public boolean loadFilterZustaendigkeiten(Connection con, Operator myMitarbeiter) throws SQLException {
		return loadFilterResponsibilities(con, myMitarbeiter);
	}

	/**
	 * Delegates to the inherited loadFilterResponsibilities and returns its result unchanged.
	 */
	public boolean loadFilterResponsibilities(Connection con, Operator myMitarbeiter) throws SQLException {
		return super.loadFilterResponsibilities(con, myMitarbeiter);
	}

	/**
	 * Searches non-deleted operators by name, role, subproject and profile, with optional extern
	 * and monitored filters. It then loads permissions for each hit, and profile ids, languages
	 * and doc types when ids_of_profile_owner is true. Nothing is queried unless name or
	 * subproject is non-empty, so a role or profile alone returns an empty list. extern null means
	 * either value, and monitored filters only when true.
	 */
	public List<Operator> searchOperators(Connection con, String name, String subproject, Boolean extern,
			Boolean monitored, String role, String profile, boolean ids_of_profile_owner) throws SQLException {
		String sqlund = "";
		String sqlstring = "";
		List<Operator> ergebnis = new ArrayList<Operator>();
		if (((name != null) && !name.equals("")) || ((subproject != null) && !subproject.equals(""))) {
			Statement stmt = con.createStatement();
			sqlstring = "select distinct mitarbeiter.* from mitarbeiter ";
			if (isSubproject(subproject)) {
				sqlstring += " , zustaendigkeit ";
			}
			// The mitarbeiter_profil table is added to FROM only when profile has non-blank
			// content.
			if (isSubproject(profile)) {
				sqlstring += " , mitarbeiter_profil ";
			}
			sqlstring += " where mitarbeiter.geloeschtam =0 and rechteprofilid=0 ";
			if (extern != null) {
				if (extern) {
					sqlstring += " and extern=1 ";
				} else {
					sqlstring += " and extern=0 ";
				}
			}
			if ((monitored != null) && monitored) {
				sqlstring += " and ueberwacht=1 ";
			}
			// sqlund is " and " from here on, so each condition below starts with and. The SQL is
			// plain text built by likeSettings and SqlInBuilder and run through a Statement
			// without parameters.
			sqlund = " and ";
			sqlstring = likeSettings(sqlstring, "mitarbeiter", "name", name, false, false);
			sqlstring = likeSettings(sqlstring, "mitarbeiter", "rolle", role, false, false);
			if ((subproject != null) && !subproject.equals("")) {
				sqlstring += sqlund + " mitarbeiter.id=zustaendigkeit.mitarbeiterid and"
						+ SqlInBuilder.makeSQLInFromString("zustaendigkeit.teilprojektid", subproject, true);
				sqlund = " and ";
			}
			if ((profile != null) && !profile.equals("")) {
				sqlstring += sqlund + " mitarbeiter.id=mitarbeiter_profil.mitarbeiterid and"
						+ SqlInBuilder.makeSQLInFromString("mitarbeiter_profil.profilid", profile, true);
				sqlund = " and ";
			}
			sqlstring += " order by mitarbeiter.name";
			ResultSet rs = stmt.executeQuery(sqlstring);
			while (rs.next()) {
				Operator tempMitarbeiter = createOperator(con, rs);
				// A distinct row can still map to an operator that is equal to one already kept,
				// so the contains test drops repeats while keeping the name order.
				if (!ergebnis.contains(tempMitarbeiter)) {
					ergebnis.add(tempMitarbeiter);
				}
			}
			rs.close();
			stmt.close();
			for (Operator m : ergebnis) {
				loadPermissions(con, m);
				if (ids_of_profile_owner) {
					loadProfileIDs(con, m);
					loadLanguages(con, m);
					loadDocTypes(con, m);
				}
			}
		}
		return ergebnis;
	}

	/**
	 * Returns one map with two kinds of keys: the Integer id mapped to the decoded name, and the
	 * String "login" + id mapped to the login name. Example: id 12 gives the keys 12 and
	 * "login12". The login is not passed through UTFCodec.decode, unlike the name. In a HashMap
	 * the name ordering of the query is lost.
	 */
	public Map<Object, String> getAllOperatorIDAndNameAndLogin(Connection con) throws SQLException {
		Map<Object, String> all = new HashMap<Object, String>();
		Statement st = null;
		ResultSet rs = null;
		try {
			st = con.createStatement();
			String sqlstring = "select id, name, loginname from mitarbeiter where mitarbeiter.geloeschtam =0 and rechteprofilid=0 order by name";
			rs = st.executeQuery(sqlstring);
			while (rs.next()) {
				Integer id = new Integer(rs.getInt("id"));
				String name = UTFCodec.decode(rs.getString("name"));
				all.put(id, name);
				all.put("login" + id, rs.getString("loginname"));
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (st != null) {
				st.close();
			}
		}
		return all;
	}

	/**
	 * Maps each non-deleted operator id to its decoded name. The map is a HashMap, so the ORDER BY
	 * of the query is lost.
	 */
	public Map<Integer, String> getAllOperatorIdAndName(Connection con) throws SQLException {
		Map<Integer, String> all = new HashMap<Integer, String>();
		Statement st = null;
		ResultSet rs = null;
		try {
			st = con.createStatement();
			String sqlstring = "select id, name from mitarbeiter where mitarbeiter.geloeschtam =0 and rechteprofilid=0 order by name";
			rs = st.executeQuery(sqlstring);
			while (rs.next()) {
				Integer id = new Integer(rs.getInt("id"));
				String name = UTFCodec.decode(rs.getString("name"));
				all.put(id, name);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (st != null) {
				st.close();
			}
		}
		return all;
	}

	/**
	 * Returns every non-deleted operator as createOperator builds it, without permissions, profile
	 * ids or other side data.
	 */
	@Override
	public List<Operator> getAllOperators(Connection con) throws SQLException {
		List<Operator> result = new ArrayList<Operator>();
		Statement st = null;
		ResultSet rs = null;
		try {
			st = con.createStatement();
			String sqlstring = "select DISTINCT mitarbeiter.* from mitarbeiter where mitarbeiter.geloeschtam =0 and rechteprofilid=0 order by name";
			rs = st.executeQuery(sqlstring);
			while (rs.next()) {
				result.add(createOperator(con, rs));
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (st != null) {
				st.close();
			}
		}
		return result;
	}

	/**
	 * Runs the configured SQL with the project id bound once and maps each row through
	 * createOperator. DbUtils.close is used here, which can throw SQLException, unlike
	 * closeQuietly.
	 */
	@Override
	public List<Operator> getAllOperatorsResponsibleInProject(Connection con, int projectId) throws SQLException {
		List<Operator> result = new ArrayList<Operator>();
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			String sqlstring = sgetAllOperatorsResponsibleInProject.toString();
			st = con.prepareStatement(sqlstring);
			st.setInt(1, projectId);
			rs = st.executeQuery();
			while (rs.next()) {
				result.add(createOperator(con, rs));
			}
		} finally {
			DbUtils.close(rs);
			DbUtils.close(st);

		}
		return result;
	}

	/**
	 * Lists active internal operators that have 'projektadministrator' with this project id as
	 * parameter, each with its permissions loaded. Project id 0 returns an empty list without
	 * querying. The id is an int concatenated into the SQL, and operators equal under
	 * Operator.equals are kept once.
	 */
	@Override
	public List<Operator> getProjectAdmin(Connection con, int projectId) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		List<Operator> projectAdmins = new ArrayList<Operator>();
		if (projectId != 0) {
			try {
				stmt = con.createStatement();
				String sqlstring = "select distinct mitarbeiter.* from mitarbeiter "
						+ ",rechte "
						+ " where mitarbeiter.geloeschtam =0 and rechteprofilid=0 "
						+ " and extern=0 and aktiv=1 and rechte.mitarbeiterid=mitarbeiter.id and rechte.bezeichnung='projektadministrator' "
						+ " and rechte.parameter=" + projectId + " " + " order by mitarbeiter.name";
				rs = stmt.executeQuery(sqlstring);
				Operator operator = null;
				while (rs.next()) {
					operator = createOperator(con, rs);
					if (!projectAdmins.contains(operator)) {
						projectAdmins.add(operator);
					}
				}
				rs.close();
				stmt.close();
				for (Operator m : projectAdmins) {
					loadPermissions(con, m);
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		}
		return projectAdmins;
	}

	/**
	 * Lists active internal operators with the 'administrator' permission. For each it loads
	 * permissions, then profile ids, then keyword actions, an order needed because keyword actions
	 * are looked up by profile id.
	 */
	@Override
	public List<Operator> getAdmin(Connection con) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		List<Operator> admins = new ArrayList<Operator>();
		try {
			stmt = con.createStatement();
			String sqlstring = "select distinct mitarbeiter.* " + "from mitarbeiter ,rechte "
					+ " where mitarbeiter.geloeschtam =0 and rechteprofilid=0 "
					+ " and extern=0 and aktiv=1 and rechte.mitarbeiterid=mitarbeiter.id and rechte.bezeichnung='administrator' "
					+ " order by mitarbeiter.name";
			rs = stmt.executeQuery(sqlstring);
			Operator operator = null;
			while (rs.next()) {
				operator = createOperator(con, rs);
				if (!admins.contains(operator)) {
					admins.add(operator);
				}
			}
			rs.close();
			stmt.close();
			for (Operator m : admins) {
				loadPermissions(con, m);
				loadProfileIDs(con, m);
				loadKeywordsActions(con, m);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
		return admins;
	}

	/**
	 * Alias that forwards to loadKeywordsActions.
	 */
	@Deprecated
	public void initKeywordsActions(Connection con, Operator operator) throws SQLException {
		loadKeywordsActions(con, operator);
	}

	/**
	 * Replaces the operator's keyword list with the actions found for its own id plus all its
	 * profile ids. If the profile ids are not loaded yet, only the operator's own entries are
	 * found. It does nothing for a null operator.
	 */
	public void loadKeywordsActions(Connection con, Operator operator) throws SQLException {
		if (operator != null) {
			List<Integer> list = new ArrayList<Integer>();
			list.add(operator.getId());
			list.addAll(operator.getProfileIDs());
			operator.setKeywordList(getAllKeywordActions(con, list));
		}
	}

	/**
	 * Like searchOperators, but name is matched against the email column, and the LIKE values are
	 * bound as parameters, built by setWildCards and encoded with UTFCodec. setWildCards gets true
	 * for email and false for role. Results are ordered by email, and each hit gets permissions,
	 * profile ids, languages and doc types. Nothing is queried unless name or subproject is
	 * non-empty.
	 */
	public List<Operator> searchOperatorByEmail(Connection con, String name, String subproject, Boolean monitored,
			String role) throws SQLException {
		String sqlund = "";
		String sqlstring = "";
		List<Operator> ergebnis = new ArrayList<Operator>();
		if (((name != null) && !name.equals("")) || ((subproject != null) && !subproject.equals(""))) {
			try {
				List<String> likeValues = new ArrayList<String>();
				sqlstring = "select distinct mitarbeiter.* from mitarbeiter ";
				if ((subproject != null) && !subproject.equals("")) {
					sqlstring += " ,zustaendigkeit ";
				}
				sqlstring += " where mitarbeiter.geloeschtam =0 and rechteprofilid=0 ";
				sqlund = " and ";
				if ((name != null) && !name.equals("")) {
					sqlstring += sqlund + " mitarbeiter.email like ?";
					likeValues.add(UTFCodec.encode(setWildCards(name, true)));
					sqlund = " and ";
				}
				if ((role != null) && !role.equals("")) {
					sqlstring += sqlund + " mitarbeiter.rolle like ?";
					likeValues.add(UTFCodec.encode(setWildCards(role, false)));
					sqlund = " and ";
				}
				// This clause carries its own " and " prefix. Since sqlund is already " and ", the
				// result is the same as with the other clauses.
				if ((monitored != null) && monitored) {
					sqlstring += " and ueberwacht=1 ";
				}
				if ((subproject != null) && !subproject.equals("")) {
					sqlstring += sqlund + " mitarbeiter.id=zustaendigkeit.mitarbeiterid and"
							+ SqlInBuilder.makeSQLInFromString("zustaendigkeit.teilprojektid ", subproject, true);
					sqlund = " and ";
				}
				sqlstring += " order by mitarbeiter.email";
				PreparedStatement stmt = con.prepareStatement(sqlstring);
				// Placeholders are bound in the order their clauses were appended, which is the
				// order of likeValues.
				for (int i = 0; i < likeValues.size(); i++) {
					stmt.setString(i + 1, likeValues.get(i));
				}
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					Operator tempMitarbeiter = createOperator(con, rs);
					if (!ergebnis.contains(tempMitarbeiter)) {
						ergebnis.add(tempMitarbeiter);
					}
				}
				rs.close();
				stmt.close();
				for (Operator m : ergebnis) {
					loadPermissions(con, m);
					loadProfileIDs(con, m);
					loadLanguages(con, m);
					loadDocTypes(con, m);
				}
			} catch (SQLException ex) {
				throw ex;
			} catch (Exception ex) {
				Log.exception(ex, true);
			}
		}
		return ergebnis;
	}

	/**
	 * Returns the operator id of the session, or 0 when the session API finds none.
	 */
	public int findSession(Connection con, String sessionid) throws SQLException {
		Sessions sessionId = API.getServerAPI().getSessionAPI().findSession(con, sessionid);
		if (sessionId == null) {
			return 0;
		} else {
			return sessionId.getOperatorId();
		}
	}

	/**
	 * Delegates to the session API, which decides how the operator's session is closed.
	 */
	public boolean closeSession(Connection con, Operator operator) throws SQLException {
		return API.getServerAPI().getSessionAPI().closeSession(con, operator);
	}

	/**
	 * Locks an operator record for the operator behind sessionid. It reloads the record, and only
	 * if the passed profile is not deleted and the stored record is unlocked, it sets lockedBy and
	 * lockedAt from the session row and stores it. The reloaded operator is returned either way,
	 * so a caller compares getLockedBy with its own id to learn who holds the lock.
	 */
	public Profile setLock(Connection con, Profile profile, String sessionid) throws SQLException {
		synchronized (SyncFactory.getSync().getSyncObject("setSperre", new Object[] { con, profile, sessionid })) {
			Operator tempMitarbeiter = null;
			try {
				tempMitarbeiter = (Operator) load(con, profile.getId());
				if (profile.getDeletedAt() == 0l && tempMitarbeiter.getLockedBy() == 0) {
					PreparedStatement selectSession = con.prepareStatement(sselectSession.toString());
					selectSession.setString(1, UTFCodec.encode(sessionid));
					ResultSet mid = selectSession.executeQuery();
					if (mid.next())
					{
						tempMitarbeiter.setLockedBy(mid.getInt("mitarbeiterid"));
						tempMitarbeiter.setLockedAt(System.currentTimeMillis());
						// The result set and statement are closed before store runs, and again
						// after the if. The second close has no effect on closed JDBC objects.
						mid.close();
						selectSession.close();
						// store synchronizes again on "setSperre". Java monitors are reentrant, so
						// if both calls get the same object this thread already holds it.
						store(con, tempMitarbeiter);
					}
					mid.close();
					selectSession.close();
				}
				return tempMitarbeiter;
			} catch (SQLException ex) {
				throw ex;
			} catch (Exception ex) {
				Log.exception(ex, true);
			}
			return null;
		}
	}

	/**
	 * Clears lockedBy only when the session's operator is the one holding the lock and stores the
	 * record. An unlocked record, an unknown session or a foreign session returns the reloaded
	 * operator unchanged. lockedAt keeps its old value.
	 */
	public Operator releaseLock(Connection con, Operator operator, String sessionid) throws SQLException {
		Operator tempMitarbeiter = null;
		try {
			tempMitarbeiter = (Operator) load(con, operator.getId());
			if (tempMitarbeiter.getLockedBy() == 0) {
				return tempMitarbeiter;
			} else {
				PreparedStatement selectSession = con.prepareStatement(sselectSession.toString());
				selectSession.setString(1, UTFCodec.encode(sessionid));
				ResultSet mid = selectSession.executeQuery();
				if (mid.next())
				{
					if (mid.getInt("mitarbeiterid") == tempMitarbeiter.getLockedBy()) {
						tempMitarbeiter.setLockedBy(0);
						mid.close();
						selectSession.close();
						store(con, tempMitarbeiter);
					}
				}
				mid.close();
				selectSession.close();
			}
			return tempMitarbeiter;
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
		return null;
	}

	/**
	 * Returns true when the configured query returns any row for the UTF-encoded login. Non-SQL
	 * exceptions are logged and give false.
	 */
	public boolean hasLoginName(Connection con, String login) throws SQLException {
		try {
			PreparedStatement hasLoginName = con.prepareStatement(shasLoginName.toString());
			hasLoginName.setString(1, UTFCodec.encode(login));
			ResultSet rs = hasLoginName.executeQuery();
			if (rs.next()) {
				rs.close();
				hasLoginName.close();
				return true;
			}
			rs.close();
			hasLoginName.close();
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception e) {
			Log.exception(e, true);
		}
		return false;
	}

	/**
	 * Set once, when the class is loaded, to the time of loading in milliseconds.
	 */
	static long deadSessionCheck = System.currentTimeMillis();

	/**
	 * Returns true when the sisOnline query returns any row for the UTF-encoded login. Non-SQL
	 * exceptions are logged and give false.
	 */
	public boolean isOnline(Connection con, String login) throws SQLException {
		Log.debug("Started isOnline for login: " + login);
		try {
			PreparedStatement isOnline = con.prepareStatement(sisOnline.toString());
			isOnline.setString(1, UTFCodec.encode(login));
			ResultSet rs = isOnline.executeQuery();
			if (rs.next()) {
				rs.close();
				isOnline.close();
				return true;
			}
			rs.close();
			isOnline.close();
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception e) {
			Log.exception(e, true);
		}
		return false;
	}

	/**
	 * Same test by operator id. finally closes again the objects already closed on the normal
	 * paths, which has no effect.
	 */
	public boolean isOnlineId(Connection con, int id) throws SQLException {
		PreparedStatement isOnline = null;
		ResultSet rs = null;
		try {
			isOnline = con.prepareStatement(sisOnlineId.toString());
			isOnline.setInt(1, id);
			rs = isOnline.executeQuery();
			if (rs.next()) {
				rs.close();
				isOnline.close();
				return true;
			}
			rs.close();
			isOnline.close();
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception e) {
			Log.exception(e, true);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (isOnline != null) {
				isOnline.close();
			}
		}
		return false;
	}

	/**
	 * Alias that forwards to loadOnlineOperators.
	 */
	@Deprecated
	public Set<Integer> isOnlineOperator(Connection con) throws SQLException {
		return loadOnlineOperators(con);
	}

	/**
	 * Collects the id column of every row into a TreeSet, so the set is sorted and duplicate rows
	 * collapse.
	 */
	@Override
	public Set<Integer> loadOnlineOperators(Connection con) throws SQLException {
		Set<Integer> result = new TreeSet<Integer>();
		PreparedStatement isOnline = null;
		ResultSet rs = null;
		try {
			isOnline = con.prepareStatement(sisOnlineOperator.toString());
			rs = isOnline.executeQuery();
			while (rs.next()) {
				result.add(rs.getInt("id"));
			}
			rs.close();
			isOnline.close();
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception e) {
			Log.exception(e, true);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (isOnline != null) {
				isOnline.close();
			}
		}
		return result;
	}

	/**
	 * Binds the current time twice before the project id, so the SQL text must have two time
	 * placeholders first. Returns true on any row.
	 */
	public boolean isOnlineInProject(Connection con, int projectid) throws SQLException {
		try {
			PreparedStatement isOnlineInProjekt = con.prepareStatement(sisOnlineInProject.toString());
			long now = System.currentTimeMillis();
			isOnlineInProjekt.setLong(1, now);
			isOnlineInProjekt.setLong(2, now);
			isOnlineInProjekt.setInt(3, projectid);
			ResultSet rs = isOnlineInProjekt.executeQuery();
			if (rs.next()) {
				rs.close();
				isOnlineInProjekt.close();
				return true;
			}
			rs.close();
			isOnlineInProjekt.close();
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception e) {
			Log.exception(e, true);
		}
		return false;
	}

	/**
	 * Starts a pause for a session in a subproject. It stamps stopdatum with now on the matching
	 * mitarbeiterpause row, inserts a zeroed row when the update count is not exactly 1, and tells
	 * AQMessage that the session's operator begins a pause. sessionId must parse as an int;
	 * otherwise the method logs the error and returns false before any SQL runs.
	 */
	public boolean operatorPause(Connection con, String sessionId, int subprojectId) throws SQLException {
		try {
			int session = 0;
			try {
				session = Integer.parseInt(sessionId);
			} catch (NumberFormatException ex) {
				Log.exception(ex, true);
				return false;
			}
			PreparedStatement sqlstopdatumUpdate = con.prepareStatement(
					"update mitarbeiterpause set stopdatum = ? where sessionid = ? and teilprojektid = ?");
			long stopdatum = System.currentTimeMillis();
			sqlstopdatumUpdate.setLong(1, stopdatum);
			sqlstopdatumUpdate.setInt(2, session);
			sqlstopdatumUpdate.setInt(3, subprojectId);
			int r = sqlstopdatumUpdate.executeUpdate();
			sqlstopdatumUpdate.close();
			if (r != 1) {
				PreparedStatement sqlstopdatumInsert = con.prepareStatement(
						"insert into mitarbeiterpause (sessionid, teilprojektid, bearbeitungsdauer, stopdauer, stopdatum) values ( ?, ?, 0, 0, ?)");
				sqlstopdatumInsert.setInt(1, session);
				sqlstopdatumInsert.setInt(2, subprojectId);
				sqlstopdatumInsert.setLong(3, stopdatum);
				sqlstopdatumInsert.executeUpdate();
				sqlstopdatumInsert.close();
			}
			// findSession takes the original string. If it returns null, getOperatorId throws
			// NullPointerException, which the generic catch logs and turns into false.
			Sessions sid = API.getServerAPI().getSessionAPI().findSession(con, sessionId);
			new AQMessage().operatorBeginsPause(sid.getOperatorId(), 0);
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
			return false;
		}
		return true;
	}

	/**
	 * Ends a pause and corrects processing times. It reads the pause row, takes the time since the
	 * question was locked (gesperrtam) as the total including pauses, computes the pause as now −
	 * stopdatum, and subtracts it from bearbeitungsdauer when the subproject is non-zero. Example:
	 * the pause began 120,000 ms ago and bearbeitungsdauer is 500,000; stopdauer becomes 120,000,
	 * bearbeitungsdauer 380,000, and the row's stopdauer grows by 120,000.
	 */
	public boolean operatorReStart(Connection con, String sessionStr, int operatorId, int subprojectId, int questionId,
			int eMailType) throws SQLException {
		try {
			long stopdatum = 0;
			long bearbeitungsdauer = 0;
			int session = 0;
			try {
				session = Integer.parseInt(sessionStr);
			} catch (NumberFormatException ex) {
				Log.exception(ex, true);
				return false;
			}
			PreparedStatement selectmitarbeiterpause = con.prepareStatement(
					"select stopdatum , bearbeitungsdauer from mitarbeiterpause where sessionid = ? and teilprojektid = ?");
			selectmitarbeiterpause.setInt(1, session);
			selectmitarbeiterpause.setInt(2, subprojectId);
			ResultSet rs = selectmitarbeiterpause.executeQuery();
			if (rs.next()) {
				stopdatum = rs.getLong("stopdatum");
				bearbeitungsdauer = rs.getLong("bearbeitungsdauer");
			}
			rs.close();
			selectmitarbeiterpause.close();
			long bearbeitungsdauer_mit_pausen = 0;
			PreparedStatement st1 = con.prepareStatement(
					"SELECT gesperrtam, bearbeitungsende, status, typ FROM frage, email WHERE frage.id = ? AND frage.emailid = email.id ");
			st1.setInt(1, questionId);
			ResultSet rs1 = st1.executeQuery();
			if (rs1.next()) {
				// Column 1 is gesperrtam. A value of 0 means the question is not locked, so the
				// total including pauses stays 0.
				long checktime = rs1.getLong(1);
				if (checktime != 0) {
					bearbeitungsdauer_mit_pausen = System.currentTimeMillis() - checktime;
				}
			}
			rs1.close();
			st1.close();
			PreparedStatement sqlstopdauerUpdate = con.prepareStatement(
					"update mitarbeiterpause set bearbeitungsdauer = ? , stopdauer = stopdauer + ?, stopdatum = 0, controltime =  ? where sessionid = ? and teilprojektid = ?");
			long stopdauer = 0;
			// A stopdatum of 0 means no open pause, which includes the case of no row at all, so
			// nothing is subtracted. The update also resets stopdatum to 0, so ending the pause a
			// second time subtracts nothing.
			if (stopdatum == 0) {
				stopdauer = 0;
			} else {
				stopdauer = System.currentTimeMillis() - stopdatum;
				if (subprojectId != 0) {
					bearbeitungsdauer = bearbeitungsdauer - stopdauer;
				}
			}
			sqlstopdauerUpdate.setLong(1, bearbeitungsdauer);
			sqlstopdauerUpdate.setLong(2, stopdauer);
			sqlstopdauerUpdate.setLong(3, bearbeitungsdauer_mit_pausen);
			sqlstopdauerUpdate.setInt(4, session);
			sqlstopdauerUpdate.setInt(5, subprojectId);
			int r = sqlstopdauerUpdate.executeUpdate();
			sqlstopdauerUpdate.close();
			// When no pause row exists, one is inserted with the computed duration and pause
			// length.
			if (r == 0) {
				PreparedStatement sqlstopdauerInsert = con.prepareStatement(
						"insert into mitarbeiterpause (sessionid, teilprojektid, bearbeitungsdauer, stopdauer) values ( ?, ?, ?, ?)");
				sqlstopdauerInsert.setInt(1, session);
				sqlstopdauerInsert.setInt(2, subprojectId);
				sqlstopdauerInsert.setLong(3, bearbeitungsdauer);
				sqlstopdauerInsert.setLong(4, stopdauer);
				sqlstopdauerInsert.executeUpdate();
				sqlstopdauerInsert.close();
			}
			// The pause is also taken off the subproject report and the question, after the pause
			// row is written.
			setProcessingTime(con, operatorId, subprojectId, questionId, stopdauer, eMailType,
					bearbeitungsdauer_mit_pausen);
			new AQMessage().operatorResumesProcessing(operatorId, 0);
			// Controlled by the global property realtimereport.restart.availablesince, default
			// "1". The verfuegbar_seit time is reset to now only when the operator holds no locked
			// question.
			if (Global.getProperty("realtimereport.restart.availablesince", "1").equals("1")) {
				PreparedStatement hasQuestionLockedSt = con.prepareStatement("SELECT id FROM frage WHERE gesperrtvon = ?");
				hasQuestionLockedSt.setInt(1, operatorId);
				ResultSet hasQuestionLockedRs = hasQuestionLockedSt.executeQuery();
				boolean hasQuestionLocked = hasQuestionLockedRs.next();
				hasQuestionLockedRs.close();
				hasQuestionLockedSt.close();

				if (!hasQuestionLocked) {
					PreparedStatement st = con.prepareStatement("UPDATE verfuegbar_seit SET zeitpunkt = ? WHERE mid = ?");
					st.setLong(1, System.currentTimeMillis());
					st.setInt(2, operatorId);
					st.execute();
					st.close();
				}
			}
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
			return false;
		}
		return true;
	}

	/**
	 * Takes a pause off today's teilprojektreport row for this subproject and mail type, and off
	 * the question when the operator still holds its lock. Nothing happens for a pause of 0 or
	 * subproject 0. When no report row exists, one is inserted with bearbeitungszeit −pause and
	 * both counts set to 1. Example: a 120,000 ms pause with no row inserts −120,000.
	 * getDayStartTime is inherited and called once for the update and once more for the insert.
	 */
	private void setProcessingTime(Connection con, int operatorId, int subprojectId, int questionId, long stopDuration,
			int eMailType, long processingDurationWithPauses) throws SQLException {
		if ((stopDuration > 0) && (subprojectId != 0)) {
			PreparedStatement setBearbeitungzeitTeilprojektReport = con.prepareStatement(
					"update teilprojektreport set bearbeitungszeit = bearbeitungszeit - ?, controltime =  ?  where teilprojektid = ? and startdatum = ? and typ = ?");
			setBearbeitungzeitTeilprojektReport.setLong(1, stopDuration);
			setBearbeitungzeitTeilprojektReport.setLong(2, processingDurationWithPauses);
			setBearbeitungzeitTeilprojektReport.setInt(3, subprojectId);
			setBearbeitungzeitTeilprojektReport.setLong(4, getDayStartTime());
			setBearbeitungzeitTeilprojektReport.setInt(5, eMailType);
			int r = setBearbeitungzeitTeilprojektReport.executeUpdate();
			setBearbeitungzeitTeilprojektReport.close();
			if (r == 0) {
				PreparedStatement insertBearbeitungzeitTeilprojektReport = con.prepareStatement(
						"insert into teilprojektreport (teilprojektid, startdatum, bearbeitungszeit, typ, bearbeitungsanzahl, liegeanzahl) values (?, ?, ?, ?, ?, ?)");
				insertBearbeitungzeitTeilprojektReport.setInt(1, subprojectId);
				insertBearbeitungzeitTeilprojektReport.setLong(2, getDayStartTime());
				insertBearbeitungzeitTeilprojektReport.setLong(3, -stopDuration);
				insertBearbeitungzeitTeilprojektReport.setInt(4, eMailType);
				insertBearbeitungzeitTeilprojektReport.setInt(5, 1);
				insertBearbeitungzeitTeilprojektReport.setInt(6, 1);
				insertBearbeitungzeitTeilprojektReport.executeUpdate();
				insertBearbeitungzeitTeilprojektReport.close();
			}
			if (questionId != 0) {
				PreparedStatement setBearbeitungzeitFrage = con.prepareStatement(
						"update frage set bearbeitungszeit = bearbeitungszeit - ?, controltime =  ? where id = ? and gesperrtvon = ?");
				setBearbeitungzeitFrage.setLong(1, stopDuration);
				setBearbeitungzeitFrage.setLong(2, processingDurationWithPauses);
				setBearbeitungzeitFrage.setInt(3, questionId);
				setBearbeitungzeitFrage.setInt(4, operatorId);
				setBearbeitungzeitFrage.executeUpdate();
				setBearbeitungzeitFrage.close();
			}
		}
	}

	/**
	 * Returns "name (login)" for the id, with both parts decoded. Example: name "A" and login "b"
	 * give "A (b)". geloeschtam is not tested, so deleted operators still resolve. With no row,
	 * the fallback is Services.getServices().get(id), and an empty string when that is null.
	 */
	public String getOperatorNameForId(Connection con, int operatorId) throws SQLException {
		PreparedStatement sqlmitarbeiterName = null;
		ResultSet rs = null;
		try {
			String name = "";
			sqlmitarbeiterName = con.prepareStatement("select name,loginname from mitarbeiter where id=? and rechteprofilid=0");
			sqlmitarbeiterName.setInt(1, operatorId);
			rs = sqlmitarbeiterName.executeQuery();
			if (rs.next()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(UTFCodec.decode(rs.getString("name")));
				buffer.append(" (");
				buffer.append(UTFCodec.decode(rs.getString("loginname")));
				buffer.append(")");
				name = buffer.toString();
			}
			if (name.trim().length() == 0) {
				name = Services.getServices().get(operatorId);
				name = (name != null) ? name : "";
			}
			return name;
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (sqlmitarbeiterName != null) {
				sqlmitarbeiterName.close();
			}
		}
	}

	/**
	 * Reads non-deleted operators with ids from min to max inclusive, using SQL passed through
	 * MXProperties.limitSettings. The raw name column, not decoded, becomes the representation,
	 * and fillOperatorRepresentations then wraps it in HTML. The query has no ORDER BY.
	 */
	public List<OperatorInfo> getOperatorsByIdRange(Connection con, IdSearchParameters parameters) throws SQLException {
		List<OperatorInfo> operators = new ArrayList<OperatorInfo>();
		int minID = parameters.getMinId();
		int maxID = parameters.getMaxId();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "SELECT mitarbeiter.* FROM mitarbeiter where mitarbeiter.id >= ? AND mitarbeiter.id <= ? AND mitarbeiter.geloeschtam =0 AND mitarbeiter.rechteprofilid=0";
			ps = con.prepareStatement(MXProperties.limitSettings(sql));
			ps.setInt(1, minID);
			ps.setInt(2, maxID);
			rs = ps.executeQuery();
			while (rs.next()) {
				OperatorInfo operatorInfo = createOperator(con, rs).toOperatorInfo();
				operatorInfo.setStringRepresentations(rs.getString("name"));
				operators.add(operatorInfo);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
		return fillOperatorRepresentations(con, operators);
	}

	/**
	 * param holds min id, max id and user id as Integers at positions 0, 1 and 2. The id range is
	 * narrowed to operators that share a subproject with that user. Column 2 of the user's
	 * zustaendigkeit rows is collected as the subproject ids; if there are none, the result is
	 * empty. Example: subprojects 4 and 9 give ",4,9", and delete(0, 1) turns it into "4,9" for
	 * the IN list.
	 */
	@Deprecated
	public List<Operator> getOperatorById(Connection con, List<Object> param) throws SQLException {
		List<Operator> result = new ArrayList<Operator>();
		int minID = ((Integer) param.get(0)).intValue();
		int maxID = ((Integer) param.get(1)).intValue();
		int userID = ((Integer) param.get(2)).intValue();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "SELECT * FROM zustaendigkeit  " + "where zustaendigkeit.mitarbeiterid=? ";
			ps = con.prepareStatement(sql);
			ps.setInt(1, userID);
			StringBuffer tpId = new StringBuffer();
			rs = ps.executeQuery();
			while (rs.next()) {
				tpId.append(",");
				tpId.append(rs.getInt(2));
			}
			rs.close();
			ps.close();
			if (tpId.length() <= 0) {
				return result;
			}
			tpId.delete(0, 1);
			sql = "SELECT DISTINCT mitarbeiter.* FROM mitarbeiter, zustaendigkeit  "
					+ "where mitarbeiter.id >= ? AND mitarbeiter.id <= ? AND mitarbeiter.geloeschtam =0 AND mitarbeiter.rechteprofilid=0 "
					+ "AND mitarbeiter.id=zustaendigkeit.mitarbeiterid AND zustaendigkeit.teilprojektid in("
					+ tpId.toString() + ") ";
			ps = con.prepareStatement(MXProperties.limitSettings(sql));
			ps.setInt(1, minID);
			ps.setInt(2, maxID);
			rs = ps.executeQuery();
			while (rs.next()) {
				result.add(createOperator(con, rs));
			}
			rs.close();
			ps.close();
			for (Operator m : result) {
				loadPermissions(con, m);
				loadProfileIDs(con, m);
				loadLanguages(con, m);
				loadDocTypes(con, m);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
		return result;
	}

	/**
	 * Returns column 1 of the first mitarbeiter_telefon row with this number, which the code uses
	 * as the operator id, or 0 when none matches. SQL errors are logged before being rethrown.
	 */
	public int getOperatorIdFromPhone(Connection con, String phone) throws SQLException {
		int id = 0;
		String sql = "SELECT * FROM mitarbeiter_telefon where telefon=? ";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement(sql);
			ps.setString(1, phone);
			rs = ps.executeQuery();
			if (rs.next()) {
				id = rs.getInt(1);
			}
			rs.close();
			ps.close();
		} catch (SQLException ex) {
			Log.message("SQLException " + ex);
			throw ex;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
		return id;
	}

	/**
	 * param[0] is the operator id as a String, parsed with Integer.parseInt, and param[1] is the
	 * number. All phone rows of that operator are deleted, then one is inserted. A non-numeric id
	 * throws NumberFormatException before any SQL runs.
	 */
	public void setOperatorPhone(Connection con, List<Object> param) throws SQLException {
		int mitarbeiterid = Integer.parseInt((String) param.get(0));
		String telefon = (String) param.get(1);
		String sql = "delete from mitarbeiter_telefon where mitarbeiterid=?";
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setInt(1, mitarbeiterid);
		ps.executeUpdate();
		ps.close();
		sql = "insert into mitarbeiter_telefon (mitarbeiterid, telefon) values (?, ?)";
		ps = con.prepareStatement(sql);
		ps.setInt(1, mitarbeiterid);
		ps.setString(2, telefon);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Replaces the operator's percentage responsibilities with the rows of
	 * sselectResponsibilityPercent, each built by the inherited createResponsibilityPercent.
	 * Non-SQL exceptions are logged and give false, and the old list then stays.
	 */
	public boolean loadResponsibilitiesPercent(Connection con, Operator operator) throws SQLException {
		List<ResponsibilityPercent> v = new Vector<ResponsibilityPercent>();
		try {
			PreparedStatement selectZustaendigkeitProzent = con
					.prepareStatement(sselectResponsibilityPercent.toString());
			selectZustaendigkeitProzent.setInt(1, operator.getId());
			ResultSet rs = selectZustaendigkeitProzent.executeQuery();
			while (rs.next()) {
				ResponsibilityPercent zusprozent = createResponsibilityPercent(rs);
				v.add(zusprozent);
			}
			rs.close();
			selectZustaendigkeitProzent.close();
			operator.setResponsibilityPercent(v);
			return true;
		} catch (SQLException er) {
			throw er;
		} catch (Exception e) {
			Log.exception(e, true);
		}
		return false;
	}

	/**
	 * Splits operatorIds into slices of 250 and concatenates the keywords returned per slice.
	 * Repeats across slices are not removed. Example: 600 ids give the slices 0–250, 250–500 and
	 * 500–600.
	 */
	public List<Keyword> getKeywordsForAction(Connection con, List<Integer> operatorIds, int projectId,
			int subprojectId, int action) throws SQLException {
		List<Keyword> result = new ArrayList<Keyword>();
		int operatorIdsSize = operatorIds.size();
		final int STEP = 250;
		for (int c = 0; c < operatorIdsSize; c += STEP) {
			int upperBound = Math.min(c + STEP, operatorIdsSize);
			List<Integer> subList = operatorIds.subList(c, upperBound);
			if (upperBound > c) {
				List<Keyword> list = getKeywordsForActionSliced(con, subList, projectId, subprojectId, action);
				result.addAll(list);
			}
		}
		return result;
	}

	/**
	 * Returns the keywords assigned to these operators for one project and action. Rows with
	 * teilprojektid 0 match for every subprojectId. Each row's keyword is loaded through the
	 * keyword API, and null or repeated keywords are skipped. A null or empty id list returns an
	 * empty list without querying.
	 */
	public List<Keyword> getKeywordsForActionSliced(Connection con, List<Integer> operatorIds, int projectId,
			int subprojectId, int action) throws SQLException {
		List<Keyword> vec = new ArrayList<Keyword>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		if ((operatorIds == null) || operatorIds.isEmpty()) {
			return vec;
		}
		try {
			ps = con.prepareStatement("SELECT schlagwortid FROM mitarbeiter_schlagworte WHERE"
					+ SqlInBuilder.makeSQLInFromList("mitid", TransformList.numbersToStrings(operatorIds), true)
					+ "and projektid = ? and aktion = ? and (teilprojektid = ? OR teilprojektid = 0) and geloeschtam = 0");
			ps.setInt(1, projectId);
			ps.setInt(2, action);
			ps.setInt(3, subprojectId);
			rs = ps.executeQuery();
			while (rs.next()) {
				int schl = rs.getInt("schlagwortid");
				Keyword schlagw = API.getServerAPI().getKeywordAPI().loadKeyword(con, schl);
				// & evaluates both operands, so contains also runs when schlagw is null; that case
				// simply adds nothing.
				if ((schlagw != null) & (!vec.contains(schlagw))) {
					vec.add(schlagw);
				}
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
		return vec;
	}

	/**
	 * Maps each row of the configured query for this operator to a ProjectInfo, in the order the
	 * query returns them.
	 */
	public List<ProjectInfo> loadResponsibleProjectInfos(Connection con, int operatorId) throws SQLException {
		PreparedStatement st = con.prepareStatement(sloadProjektInfoZustaendig.toString());
		st.setInt(1, operatorId);
		ResultSet rs = st.executeQuery();
		List<ProjectInfo> result = new ArrayList<ProjectInfo>();
		while (rs.next()) {
			ProjectInfo pi = createProjectInfo(rs);
			result.add(pi);
		}
		rs.close();
		st.close();
		return result;
	}

	/**
	 * Returns a bitmask telling why an operator does not fit a language or doc type. An operator
	 * with no languages or no doc types is unrestricted on that side. Example: languages {1, 2},
	 * no doc types and languageId 3 give 1. Both restricted and both mismatching give 3. No
	 * entries at all give 0.
	 */
	public Integer checkForwarding(Connection con, int operatorId, int languageId, int doctypeId) throws SQLException {
		int result = 0;
		PreparedStatement st = con.prepareStatement("SELECT sid FROM mitarbeiter_sprache WHERE mid = ?");
		st.setInt(1, operatorId);
		ResultSet rs = st.executeQuery();
		Collection<Integer> sids = new TreeSet<Integer>();
		while (rs.next()) {
			sids.add(rs.getInt("sid"));
		}
		rs.close();
		st.close();
		// bit 1: operator has languages, but not the requested one
		if (!sids.isEmpty() && !sids.contains(languageId)) {
			result |= 1;
		}
		st = con.prepareStatement("SELECT tid FROM mitarbeiter_doctypen WHERE mid = ?");
		st.setInt(1, operatorId);
		rs = st.executeQuery();
		Collection<Integer> tids = new TreeSet<Integer>();
		while (rs.next()) {
			tids.add(rs.getInt("tid"));
		}
		rs.close();
		st.close();
		// bit 2: operator has document types, but not the requested one
		if (!tids.isEmpty() && !tids.contains(doctypeId)) {
			result |= 2;
		}
		return result;
	}

	/**
	 * Returns non-deleted view filters for the operator's subprojects plus the global ones with
	 * subprojectid -1. Because the WHERE tests zustaendigkeit.mitarbeiterid, global filters appear
	 * only when the operator has at least one responsibility. DISTINCT collapses the repeats the
	 * OR join creates.
	 */
	public List<IViewFilter> getPossibleViewFilter(Connection con, int operatorId) throws SQLException {
		List<IViewFilter> resultList = new ArrayList<IViewFilter>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("SELECT DISTINCT viewfilter.* FROM viewfilter "
					+ "LEFT JOIN zustaendigkeit ON (viewfilter.subprojectid=zustaendigkeit.teilprojektid "
					+ "OR viewfilter.subprojectid =-1) " + "WHERE zustaendigkeit.mitarbeiterid=?"
					+ " AND viewfilter.geloeschtam = 0");
			stmt.setInt(1, operatorId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				IViewFilter viewFilter = createViewFilter(rs);
				resultList.add(viewFilter);
			}
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(stmt);
		}
		return resultList;
	}

	/**
	 * Lists active internal operators that have exactly this permission term and parameter,
	 * converted to OperatorShort. Entries equal under OperatorShort.equals are kept once, in name
	 * order.
	 */
	@Override
	public List<OperatorShort> getOperatorShortWithPermission(Connection con, Permission permission) throws SQLException {
		List<OperatorShort> resultList = new ArrayList<OperatorShort>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("SELECT DISTINCT mitarbeiter.* from mitarbeiter ,rechte  WHERE "
					+ "mitarbeiter.geloeschtam =0 AND rechteprofilid=0 " + " AND extern=0 AND aktiv=1 AND "
					+ "rechte.mitarbeiterid=mitarbeiter.id AND "
					+ "rechte.bezeichnung=? AND rechte.parameter=? "
					+ "ORDER BY mitarbeiter.name");
			stmt.setString(1, permission.getTerm());
			stmt.setInt(2, permission.getParameter());
			rs = stmt.executeQuery();
			while (rs.next()) {
				OperatorShort ops = createOperator(con, rs).toOperatorShort();
				if (!resultList.contains(ops)) {
					resultList.add(ops);
				}
			}
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(stmt);
		}
		return resultList;
	}

	/**
	 * Groups failed-login times by login name and then by client IP. With operatorId ≥ 0 it joins
	 * mitarbeiter and filters by id; otherwise it reads all loginhistory rows by their stored
	 * login name. Both time bounds are exclusive. Example: rows (a, ip1, t1), (a, ip2, t2), (a,
	 * ip1, t3) give one entry "a" with ip1 → [t1, t3] and ip2 → [t2].
	 */
	public List<LoginHistoryData> getLoginHistory(Connection con, int operatorId, long fromTime, long toTime)
			throws SQLException {
		HashMap<String, LoginHistoryData> map = new HashMap<String, LoginHistoryData>();
		List<LoginHistoryData> list = new ArrayList<LoginHistoryData>();
		StringBuilder sql = new StringBuilder();
		if (operatorId > -1) {
			sql.append(
					"SELECT mitarbeiter.loginname AS loginname, loginhistory.failuretime AS failuretime, loginhistory.client_ip AS client_ip ");
			sql.append(
					"FROM loginhistory INNER JOIN mitarbeiter ON mitarbeiter.id=loginhistory.mid WHERE loginhistory.failuretime > ? AND loginhistory.failuretime < ? AND mitarbeiter.id=?");
			sql.append(" ORDER BY mitarbeiter.loginname,loginhistory.failuretime");
		} else {
			sql.append(
					"SELECT loginhistory.loginname AS loginname, loginhistory.failuretime AS failuretime, loginhistory.client_ip AS client_ip ");
			sql.append(
					"FROM loginhistory  WHERE loginhistory.failuretime > ? AND loginhistory.failuretime < ?");
			sql.append(" ORDER BY loginhistory.loginname,loginhistory.failuretime");
		}
		PreparedStatement ps = con.prepareStatement(sql.toString());
		int i = 1;
		ps.setLong(i++, fromTime);
		ps.setLong(i++, toTime);
		if (operatorId > -1) {
			ps.setInt(i++, operatorId);
		}
		ResultSet rs = ps.executeQuery();
		String name = null;
		long logTime = 0;
		String ip = null;
		LoginHistoryData data = null;
		ArrayList<Long> logList = null;
		while (rs.next()) {
			name = rs.getString("loginname");
			logTime = rs.getLong("failuretime");
			ip = rs.getString("client_ip");
			if (map.containsKey(name)) {
				data = map.get(name);
				logList = (ArrayList<Long>) data.getIpLogList(ip);
				if (logList == null) {
					logList = new ArrayList<Long>();
					data.addIpList(ip, logList);
				}
			} else {
				data = new LoginHistoryData(name);
				logList = new ArrayList<Long>();
				data.addIpList(ip, logList);
				map.put(name, data);
				list.add(data);
			}
			logList.add(logTime);
		}
		rs.close();
		ps.close();
		return list;
	}

	/**
	 * Per-operator variant of getOperatorShortForProject: it loads short permissions, doc types
	 * and languages for each operator through the API, so the number of queries grows with the
	 * number of operators. Four permission terms are copied as flags. Non-SQL failures are logged
	 * and return the entries built so far.
	 */
	public List<OperatorShort> getOperatorShortForProjectOld(Connection con, int projectId) throws SQLException {
		List<OperatorShort> result = new ArrayList<OperatorShort>();
		try {
			List<Operator> mitarbeiter = API.getServerAPI().getOperatorAPI()
					.getAllOperatorsResponsibleInProject(con, projectId);
			Set<Integer> operatorOnline = API.getServerAPI().getOperatorAPI().loadOnlineOperators(con);
			for (Operator m : mitarbeiter) {
				API.getServerAPI().getOperatorAPI().loadPermissionsShort(con, m);
				API.getServerAPI().getOperatorAPI().loadDocTypes(con, m);
				API.getServerAPI().getOperatorAPI().loadLanguages(con, m);
				OperatorShort mitshort = new OperatorShort();
				mitshort.setName(m.getName());
				mitshort.setId(m.getId());
				mitshort.setEmail(m.getEmail());
				mitshort.setActive(m.isActive());
				mitshort.setExternal(m.isExternal());
				mitshort.setLanguages(m.getLanguages());
				mitshort.setOnline(operatorOnline.contains(m.getId()));
				mitshort.setDocTypes(m.getInboundDocTypes());
				if (m.hasAnyPermission(new String[] { "extendedmode" })) {
					mitshort.addPermission("extendedmode");
				}
				if (m.hasAnyPermission(new String[] { "operatorrecht" })) {
					mitshort.addPermission("operatorrecht");
				}
				if (m.hasAnyPermission(new String[] { "administrator" })) {
					mitshort.addPermission("administrator");
				}
				if (m.hasAnyPermission(new String[] { "projektadministrator" })) {
					mitshort.addPermission("projektadministrator");
				}
				result.add(mitshort);
			}
		} catch (SQLException sqlex) {
			throw sqlex;
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
		return result;
	}

	/**
	 * Builds the operator summaries for a project with three queries instead of one set per
	 * operator: an aggregated main query, then languages, then doc types. The maps keep the row
	 * order of the main query, which has no ORDER BY. Any exception, checked or not, is printed
	 * and rethrown as RuntimeException.
	 */
	public List<OperatorShort> getOperatorShortForProject(Connection con, int projectId) {
		List<OperatorShort> result = new ArrayList<OperatorShort>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			LinkedHashMap<Integer, OperatorShort> mops = new LinkedHashMap<Integer, OperatorShort>();
			LinkedHashMap<Integer, Vector<Integer>> lang = new LinkedHashMap<Integer, Vector<Integer>>();
			LinkedHashMap<Integer, Vector<Integer>> doc = new LinkedHashMap<Integer, Vector<Integer>>();
			// The outer joins give an operator one row per matching permission or open session
			// (endtime 0). MAX over each CASE collapses them into flags that are 1 when any row
			// matched. Example: rows with 'administrator' and 'operatorrecht' and no open session
			// give adminrecht 1, operatorrecht 1, isonline 0 and the rest 0.
			String qry = "SELECT ma.id, ma.name, ma.email, ma.aktiv, ma.extern, "
					+ "MAX(CASE WHEN COALESCE(s.id, 0) > 0 THEN 1 ELSE 0 END) as isonline, "
					+ "MAX(case WHEN bezeichnung = \'administrator\' then 1 else 0 end) as adminrecht, "
					+ "MAX(case WHEN bezeichnung = 'extendedmode' then 1 else 0 end) as inboxrecht, "
					+ "MAX(case WHEN bezeichnung = \'operatorrecht\' then 1 else 0 end) as operatorrecht, "
					+ "MAX(case WHEN bezeichnung = \'projektadministrator\' then 1 else 0 end) as projektadminrecht "
					+ "FROM zustaendigkeit z " + "INNER JOIN mitarbeiter ma ON z.mitarbeiterid = ma.id AND ma.rechteprofilid = 0 AND ma.geloeschtam = 0 "
					+ " INNER JOIN teilprojekt t on t.id = z.teilprojektid AND t.projektid = ?   " + "LEFT OUTER JOIN  rechte r  "
					+ "ON r.mitarbeiterid = ma.id AND bezeichnung IN ('administrator', 'extendedmode','operatorrecht','projektadministrator') "
					+ "LEFT OUTER JOIN  sessions s  " + "ON  s.mitarbeiterid = ma.id AND endtime = 0 "
					+ "GROUP by ma.id, ma.name, ma.email, ma.aktiv, ma.extern";
			ps = con.prepareStatement(qry);
			ps.setInt(1, projectId);
			rs = ps.executeQuery();
			while (rs.next()) {
				OperatorShort os = new OperatorShort();
				os.setId(rs.getInt("id"));
				os.setName(UTFCodec.decode(rs.getString("name")));
				os.setEmail(UTFCodec.decode(rs.getString("email")));
				os.setActive(rs.getInt("aktiv") != 0);
				os.setExternal(rs.getInt("extern") != 0);
				os.setOnline(rs.getInt("isonline") != 0);
				if (rs.getInt("adminrecht") != 0) {
					os.addPermission("administrator");
				}
				if (rs.getInt("inboxrecht") != 0) {
					os.addPermission("extendedmode");
				}
				if (rs.getInt("operatorrecht") != 0) {
					os.addPermission("operatorrecht");
				}
				if (rs.getInt("projektadminrecht") != 0) {
					os.addPermission("projektadministrator");
				}
				mops.put(os.getId(), os);
				lang.put(os.getId(), new Vector<Integer>());
				doc.put(os.getId(), new Vector<Integer>());
			}
			rs.close();
			ps.close();
			ps = con.prepareStatement(
					"select DISTINCT ms.mid, ms.sid from mitarbeiter_sprache ms INNER JOIN zustaendigkeit z ON z.mitarbeiterid = ms.mid INNER JOIN teilprojekt t ON t.id = z.teilprojektid WHERE t.projektid = ?");
			ps.setInt(1, projectId);
			rs = ps.executeQuery();
			while (rs.next()) {
				int mid = rs.getInt("mid");
				int sid = rs.getInt("sid");
				// Languages of operators that the main query left out, such as deleted ones, have
				// no entry in lang and are skipped.
				if (lang.get(mid) != null) {
					lang.get(mid).add(sid);
				}
			}
			rs.close();
			ps.close();
			ps = con.prepareStatement(
					"select DISTINCT ms.mid, ms.tid from mitarbeiter_doctypen ms INNER JOIN zustaendigkeit z ON z.mitarbeiterid = ms.mid INNER JOIN teilprojekt t ON t.id = z.teilprojektid WHERE t.projektid = ?");
			ps.setInt(1, projectId);
			rs = ps.executeQuery();
			while (rs.next()) {
				int mid = rs.getInt("mid");
				int sid = rs.getInt("tid");
				// Same rule for doc types: only operators from the main query collect entries.
				if (doc.get(mid) != null) {
					doc.get(mid).add(sid);
				}
			}
			rs.close();
			ps.close();
			for (OperatorShort os : mops.values()) {
				os.setLanguages(lang.get(os.getId()));
				os.setDocTypes(doc.get(os.getId()));
			}
			result.addAll(mops.values());
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
		}
		return result;
	}

	/**
	 * Same three-query assembly as getOperatorShortForProject, filtered by one subproject instead
	 * of a project's subprojects. Any exception is printed and rethrown as RuntimeException.
	 */
	public List<OperatorShort> getOperatorShortForSubproject(Connection con, int subprojectId) {
		List<OperatorShort> result = new ArrayList<OperatorShort>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			LinkedHashMap<Integer, OperatorShort> mops = new LinkedHashMap<Integer, OperatorShort>();
			LinkedHashMap<Integer, Vector<Integer>> lang = new LinkedHashMap<Integer, Vector<Integer>>();
			LinkedHashMap<Integer, Vector<Integer>> doc = new LinkedHashMap<Integer, Vector<Integer>>();
			String qry = "SELECT ma.id, ma.name, ma.email, ma.aktiv, ma.extern, "
					+ "MAX(CASE WHEN COALESCE(s.id, 0) > 0 THEN 1 ELSE 0 END) as isonline, "
					+ "MAX(case WHEN bezeichnung = \'administrator\' then 1 else 0 end) as adminrecht, "
					+ "MAX(case WHEN bezeichnung = 'extendedmode' then 1 else 0 end) as inboxrecht, "
					+ "MAX(case WHEN bezeichnung = \'operatorrecht\' then 1 else 0 end) as operatorrecht, "
					+ "MAX(case WHEN bezeichnung = \'projektadministrator\' then 1 else 0 end) as projektadminrecht "
					+ "FROM zustaendigkeit z " + "INNER JOIN mitarbeiter ma ON z.mitarbeiterid = ma.id AND ma.rechteprofilid = 0 AND ma.geloeschtam = 0 "
					+ "LEFT OUTER JOIN  rechte r  "
					+ "ON r.mitarbeiterid = ma.id AND bezeichnung IN ('administrator', 'extendedmode','operatorrecht','projektadministrator') "
					+ "LEFT OUTER JOIN  sessions s  " + "ON  s.mitarbeiterid = ma.id AND s.endtime = 0 "
					+ "WHERE z.teilprojektid = ? " + "GROUP by ma.id, ma.name, ma.email, ma.aktiv, ma.extern";

			ps = con.prepareStatement(qry);
			ps.setInt(1, subprojectId);
			rs = ps.executeQuery();
			while (rs.next()) {
				OperatorShort os = new OperatorShort();
				os.setId(rs.getInt("id"));
				os.setName(UTFCodec.decode(rs.getString("name")));
				os.setEmail(UTFCodec.decode(rs.getString("email")));
				os.setActive(rs.getInt("aktiv") != 0);
				os.setExternal(rs.getInt("extern") != 0);
				os.setOnline(rs.getInt("isonline") != 0);
				if (rs.getInt("adminrecht") != 0) {
					os.addPermission("administrator");
				}
				if (rs.getInt("inboxrecht") != 0) {
					os.addPermission("extendedmode");
				}
				if (rs.getInt("operatorrecht") != 0) {
					os.addPermission("operatorrecht");
				}
				if (rs.getInt("projektadminrecht") != 0) {
					os.addPermission("projektadministrator");
				}
				mops.put(os.getId(), os);
				lang.put(os.getId(), new Vector<Integer>());
				doc.put(os.getId(), new Vector<Integer>());
			}
			rs.close();
			ps.close();

			ps = con.prepareStatement(
					"select DISTINCT ms.mid, ms.sid from mitarbeiter_sprache ms INNER JOIN zustaendigkeit z ON z.mitarbeiterid = ms.mid WHERE z.teilprojektid = ?");
			ps.setInt(1, subprojectId);
			rs = ps.executeQuery();
			while (rs.next()) {
				int mid = rs.getInt("mid");
				int sid = rs.getInt("sid");
				if (lang.get(mid) != null) {
					lang.get(mid).add(sid);
				}
			}
			rs.close();
			ps.close();

			ps = con.prepareStatement(
					"select DISTINCT ms.mid, ms.tid from mitarbeiter_doctypen ms INNER JOIN zustaendigkeit z ON z.mitarbeiterid = ms.mid WHERE z.teilprojektid = ?");
			ps.setInt(1, subprojectId);
			rs = ps.executeQuery();
			while (rs.next()) {
				int mid = rs.getInt("mid");
				int sid = rs.getInt("tid");
				if (doc.get(mid) != null) {
					doc.get(mid).add(sid);
				}
			}
			rs.close();
			ps.close();

			for (OperatorShort os : mops.values()) {
				os.setLanguages(lang.get(os.getId()));
				os.setDocTypes(doc.get(os.getId()));
			}
			result.addAll(mops.values());
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
		}
		return result;
	}

	/**
	 * Per-operator variant for one subproject, going through the subproject API. An unknown
	 * subproject returns an empty list. Non-SQL failures are logged and return the entries built
	 * so far.
	 */
	public List<OperatorShort> getOperatorShortForSubprojectOld(Connection con, int subprojectId) throws SQLException {
		List<OperatorShort> result = new ArrayList<OperatorShort>();
		try {
			Subproject newteilprojekt = API.getServerAPI().getSubprojectAPI().load(con, subprojectId);
			Set<Integer> operatorOnline = API.getServerAPI().getOperatorAPI().loadOnlineOperators(con);

			if (newteilprojekt!=null) {
				API.getServerAPI().getSubprojectAPI().loadOperator(con, newteilprojekt);
				List<Operator> mitarbeiter = newteilprojekt.getOperator();
				for (Operator m : mitarbeiter) {
					API.getServerAPI().getOperatorAPI().loadPermissionsShort(con, m);
					API.getServerAPI().getOperatorAPI().loadDocTypes(con, m);
					API.getServerAPI().getOperatorAPI().loadLanguages(con, m);
					OperatorShort mitshort = new OperatorShort();
					mitshort.setName(m.getName());
					mitshort.setId(m.getId());
					mitshort.setEmail(m.getEmail());
					mitshort.setActive(m.isActive());
					mitshort.setExternal(m.isExternal());
					mitshort.setLanguages(m.getLanguages());
					mitshort.setOnline(operatorOnline.contains(m.getId()));
					mitshort.setDocTypes(m.getInboundDocTypes());
					if (m.hasAnyPermission(new String[] { "extendedmode" })) {
						mitshort.addPermission("extendedmode");
					}
					if (m.hasAnyPermission(new String[] { "operatorrecht" })) {
						mitshort.addPermission("operatorrecht");
					}
					if (m.hasAnyPermission(new String[] { "administrator" })) {
						mitshort.addPermission("administrator");
					}
					if (m.hasAnyPermission(new String[] { "projektadministrator" })) {
						mitshort.addPermission("projektadministrator");
					}
					result.add(mitshort);

				}
			}
		} catch (SQLException sqlex) {
			throw sqlex;
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
		return result;
	}

	/**
	 * Returns the profile ids linked to any of the given operators through
	 * selectIDsAnythingWithIds. The Integer list is passed to makeSQLInFromList without
	 * conversion, unlike getKeywordsForActionSliced.
	 */
	public List<Integer> getProfileIds(Connection con, List<Integer> operatorIds) throws SQLException {
		String sqlStr = "SELECT profilid FROM mitarbeiter_profil WHERE" + SqlInBuilder.makeSQLInFromList("mitarbeiterid", operatorIds, true);
		return selectIDsAnythingWithIds(con, sqlStr, null);
	}

	/**
	 * Builds an OperatorInfo for every non-deleted operator with the inherited
	 * createOperatorInfos, from a fixed column list that includes reportinvisible, in name order.
	 */
	public List<OperatorInfo> loadAllOperatorInfos(Connection con) throws SQLException {
		List<OperatorInfo> operatorInfos = new ArrayList<OperatorInfo>();
		Statement st = null;
		ResultSet rs = null;
		try {
			st = con.createStatement();
			String sqlstring = "select id,gesperrtvon,gesperrtam,name,aktiv,geloeschtam,extern,reportinvisible"
						+" from mitarbeiter where mitarbeiter.geloeschtam =0 and rechteprofilid=0 order by name";
			rs = st.executeQuery(sqlstring);
			while (rs.next()) {
				operatorInfos.add(createOperatorInfos(con, rs));
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (st != null) {
				st.close();
			}
		}
		return operatorInfos;
	}

	/**
	 * Writes the password exactly as given, without the UTFCodec.encode that store applies.
	 * DbUtils.close closes the statement and can throw SQLException.
	 */
	public void storePassword(Connection con, int operatorId, String password) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(sstorePassword.toString());
			ps.setString(1, password);
			ps.setInt(2, operatorId);
			ps.executeUpdate();
		} finally {
			DbUtils.close(ps);
		}

	}

}
