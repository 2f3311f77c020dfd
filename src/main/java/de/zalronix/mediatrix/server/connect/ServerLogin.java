/*
 * Handles operator login on the server, from the Kerberos setup in the static block to the opened
 * session. A client first calls getSecretKey to get a one-time nonce that is stored in
 * loginhelper. It then calls checkLogin, which consumes that nonce, verifies the client's
 * encrypted public key against the operator password and records failures in loginhistory and
 * loginlog. The failure count escalates a lock time up to a permanent lock. getLogin then resets
 * that lock and opens a session. ReleaseAllLockThread clears, in a background thread, every record
 * lock held by a list of operators.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.Global;
import de.zalronix.base.SessionActiveChecker;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.api.server.ISLogin;
import de.zalronix.mediatrix.client.authentification.krb5.ServiceTicketAuthentificator;
import de.zalronix.mediatrix.data.LoginObject;
import de.zalronix.mediatrix.data.LoginPermission;
import de.zalronix.mediatrix.data.Nonce;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Sessions;
import de.zalronix.mediatrix.data.base.Lock;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.servlet.MediatrixServerXTN;
import de.zalronix.mediatrix.util.security.CipherGenerator;
import de.zalronix.mediatrix.util.security.DigitalSigner;
import de.zalronix.utils.Serializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.PrivilegedActionException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;
import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.IOUtils;

/**
 * Login von Operatoren
 * 
 */
public class ServerLogin extends Connect implements ISLogin {
	/**
	 * Two weeks in milliseconds (1,209,600,000, which still fits in int arithmetic), used by
	 * getLogin to flag passwords that expire soon.
	 */
	private static final long TWO_WEEK = 1000 * 60 * 60 * 24 * 14;
	static {
		// Both paths come from Global properties and fall back to relative file names, so the
		// files resolve against the process working directory.
		final String keytab = Global.getProperty("authentication.keytabfile", "keytab");
		final String loginConf = Global.getProperty("authentication.serverconfdir", "login.conf");

		System.setProperty("sun.security.krb5.debug", "true");
		// The JAAS config file path is set before the file is written below, so anything that
		// reads the property sees the same path.
		System.setProperty("java.security.auth.login.config", loginConf);

		// JAAS entry that logs the service principal in from the keytab without acting as
		// initiator; the entry name must match the name passed to LoginContext in checkLogin.
		String conf = "ServicePrincipalLoginContext{"
				+ "      com.sun.security.auth.module.Krb5LoginModule required" + " principal=\""
				+ ServiceTicketAuthentificator.ServicePrincipal + "\"" + " doNotPrompt=false" + " useKeyTab=true"
				+ " keyTab=\"" + keytab + "\"" + " storeKey=true" + " debug=true" + " refreshKrb5Config=true"
				+ " isInitiator=false;" + "};";

		// If writing the config fails, the IOException is logged and the realm and KDC properties
		// below are never set, because they sit inside the same try.
		try {
			FileOutputStream confFos = new FileOutputStream(loginConf);
			try {
				IOUtils.write(conf, confFos);
			} finally {
				IOUtils.closeQuietly(confFos);
			}

			String realm = Global.getProperty("authentication.realm", "");

			String kdc = Global.getProperty("authentication.keydistribution", "");

			System.setProperty("java.security.krb5.realm", realm);
			System.setProperty("java.security.krb5.kdc", kdc);
		} catch (IOException e) {
			Log.exception(e);
		}
	}

	public ServerLogin() {
		super();
	}

	/**
	 * Log a unsuccessful login
	 * 
	 * @param operator
	 *            User
	 * @param clientIp
	 *            IP of the Client
	 * @return the timeout for the next login.
	 * @throws SQLException
	 */
	private int logFailureTime(Connection con, Operator operator, String clientIp) throws SQLException {
		// A non-zero value means an active lock: a positive number of seconds still to wait, or -1
		// for a permanent lock.
		int locktime = getAccessDeniedTime(con, operator);
		final boolean isAccessDenied = locktime != 0;

		// Escalation steps in seconds; each failure outside an active lock moves the stored
		// locktime one step right, and -1 is the last, permanent step.
		final List<Integer> time = new ArrayList<Integer>();
		time.add(0);
		time.add(2);
		time.add(5);
		time.add(30);
		time.add(60);
		time.add(60 * 5);
		time.add(60 * 30);
		time.add(-1);

		PreparedStatement st = null;
		final long currentTime = System.currentTimeMillis();
		// Every call adds a history row, including calls that end early because a lock is already
		// active.
		st = con.prepareStatement("INSERT INTO loginhistory (loginname,failuretime,client_ip,mid) VALUES (?,?,?,?)");
		st.setString(1, operator.getLogin());
		st.setLong(2, currentTime);
		st.setString(3, clientIp);
		st.setInt(4, operator.getId());
		st.execute();
		st.close();

		// While a lock is active, further failures do not escalate it; the caller just gets the
		// remaining wait.
		if (isAccessDenied) {
			return locktime;
		}

		final ResultSet rs = getLoginLog(con, operator);
		if (rs.next()) {
			// Example: stored locktime 5 is at index 2, so the new lock is 30 seconds. After
			// resetOperatorLoginLock stores 0, the next failure gives 2 seconds.
			final int index = time.indexOf(rs.getInt("locktime"));
			if (index < time.size() - 1) {
				locktime = time.get(index + 1);

				st = con.prepareStatement("UPDATE loginlog SET lastfailuretime=?, locktime=? WHERE loginname=?");
				int i = 1;
				st.setLong(i++, currentTime);
				st.setInt(i++, locktime);
				st.setString(i++, operator.getLogin());
				st.execute();
				st.close();

				// Reaching the last step (-1) also deactivates the operator and stores it through
				// the operator API.
				if (time.indexOf(locktime) == time.size() - 1) {
					operator.setActive(false);
					API.getServerAPI().getOperatorAPI().store(con, operator);
				}
			}
		} else {
			// The first recorded failure starts at 2 seconds, the second step, not at 0.
			locktime = time.get(1);

			int i = 1;
			final PreparedStatement insertStmt = con
					.prepareStatement("INSERT INTO loginlog (loginname,lastfailuretime,locktime) VALUES (?,?,?)");
			insertStmt.setString(i++, operator.getLogin());
			insertStmt.setLong(i++, currentTime);
			insertStmt.setInt(i++, locktime);
			insertStmt.execute();
			insertStmt.close();
		}

		// The ResultSet from getLoginLog owns its PreparedStatement, so the statement has to be
		// closed through it here.
		final Statement statement = rs.getStatement();
		rs.close();
		statement.close();

		return locktime;
	}

	/**
	 * 
	 * @param operator
	 *            Operator
	 * @return 0 for no deny, -1 for deny forever else the seconds to wait for login
	 * @throws SQLException
	 */
	private int getAccessDeniedTime(Connection con, Operator operator) throws SQLException {
		// Works in seconds: lastfailuretime is stored in milliseconds and divided by 1000.
		// Example: last failure at 1000 s with locktime 30 and now 1010 s gives 20 seconds still
		// to wait.
		int loginDeniedTime = 0;
		final long currTimeSec = System.currentTimeMillis() / 1000;
		long lastFailureTime = 0;
		int lockTime = 0;

		final ResultSet rs = getLoginLog(con, operator);
		if (rs.next()) {
			lockTime = rs.getInt("locktime");
			lastFailureTime = rs.getLong("lastfailuretime") / 1000;
			// A permanent lock (-1) never satisfies the time comparison, so it falls into the else
			// branch and yields -1.
			if (lockTime == -1 || lastFailureTime + lockTime > currTimeSec) {
				if (lastFailureTime + lockTime > currTimeSec) {
					loginDeniedTime = (int) ((lastFailureTime + lockTime) - currTimeSec);
				} else {
					loginDeniedTime = -1;
				}
			}
		}

		final Statement statement = rs.getStatement();
		rs.close();
		statement.close();

		return loginDeniedTime;
	}

	/**
	 * The caller must close the returned ResultSet and its statement, as logFailureTime and
	 * getAccessDeniedTime do.
	 */
	private ResultSet getLoginLog(Connection con, Operator operator) throws SQLException {
		final PreparedStatement ps = con
				.prepareStatement("SELECT loginname,locktime,lastfailuretime FROM loginlog WHERE loginname=?");
		ps.setString(1, operator.getLogin());
		return ps.executeQuery();
	}

	@Override
	public void resetOperatorLoginLock(final Connection con, final Operator operator) throws SQLException {
		PreparedStatement stmt = null;
		try {
			// Only locktime is cleared and lastfailuretime is kept. With locktime 0 the lock check
			// returns 0, and the next failure restarts escalation at 2 seconds.
			stmt = con.prepareStatement("UPDATE loginlog set locktime=? WHERE loginname=?");
			stmt.setInt(1, 0);
			stmt.setString(2, operator.getLogin());
			stmt.execute();
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns a permission whose deniedTime is 0 when the caller may continue, and which may also
	 * carry a password state. It throws SecurityException for autologin requests and for failed
	 * Kerberos authentication.
	 */
	public LoginPermission checkLogin(Connection con, LoginObject loginObject) throws SQLException {
		final String login = loginObject.getLogin();

		if (loginObject.isAutologin()) {
			// Autologin gilt hier als Manipulationsversuch: der Operator wird deaktiviert
			// und dauerhaft gesperrt

			Operator operator = API.getServerAPI().getOperatorAPI().loadByLoginName(con, login);
			// Unknown login names get a placeholder operator with id -1, so the failure is still
			// recorded under that name.
			if (operator == null) {
				operator = new Operator();
				operator.setLogin(login);
				operator.setId(-1);
			} else {
				operator.setActive(false);
				API.getServerAPI().getOperatorAPI().store(con, operator);
			}

			// Only the first of these calls can escalate the lock; later ones see the fresh lock
			// and return early. The loop therefore mainly adds eight loginhistory rows.
			for (int i = 0; i < 8; i++) {
				logFailureTime(con, operator, loginObject.getClientIpAddress());
			}

			// Forces the permanent lock directly, whatever the escalation above reached.
			final PreparedStatement lockOperator = con
					.prepareStatement("UPDATE loginlog SET lastfailuretime=?, locktime=? WHERE loginname=?");
			lockOperator.setLong(1, System.currentTimeMillis());
			lockOperator.setInt(2, -1);
			lockOperator.setString(3, login);
			lockOperator.execute();
			lockOperator.close();

			throw new SecurityException("If You cheat, I will cheat too!");
		}

		final LoginPermission loginPermission = new LoginPermission();

		// For Kerberos, the service principal logs in with its keytab and validates the client's
		// service ticket. The login name in loginObject is then replaced by the client principal
		// taken from that ticket.
		if (loginObject.getAuthenticationType() != null
				&& loginObject.getAuthenticationType().equals(LoginObject.AuthentificationType.KRB5)) {
			try {
				final Configuration loginConfiguration = ServiceTicketAuthentificator.createConfiguration();
				final LoginContext lcAuth = new LoginContext("ServicePrincipalLoginContext", null,
						new ServiceTicketAuthentificator.CallbackHandler(), loginConfiguration);

				lcAuth.login();
				final Subject authSubject = lcAuth.getSubject();
				final byte[] serviceTicket = loginObject.getServiceTicket();

				final String clientPrincipal = Subject.doAs(authSubject, new ServiceTicketAuthentificator(
						serviceTicket));

				// The lazy first group takes everything before the first '@', so "svcuser@REALM"
				// becomes "svcuser". A principal without '@' is used unchanged.
				final Matcher matcher = Pattern.compile("(.*?)()@.*").matcher(clientPrincipal);
				if (matcher.matches()) {
					loginObject.setLogin(matcher.group(1));
				} else {
					loginObject.setLogin(clientPrincipal);
				}
			} catch (LoginException | PrivilegedActionException e) {
				Log.logfatal(e);
				throw new SecurityException("Kerberos authentication failed", e);
			}
		}

		final String loginName = loginObject.getLogin();
		final String clientIp = loginObject.getClientIpAddress();

		// From here on the possibly Kerberos-derived login name is used, not the one read at the
		// top of the method.
		final Operator operator = API.getServerAPI().getOperatorAPI().loadByLoginName(con, loginName);
		if (operator == null) {
			final Operator top = new Operator();
			top.setLogin(loginName);
			top.setId(-1);

			loginPermission.setDeniedTime(logFailureTime(con, top, clientIp));
			return loginPermission;
		}

		// The nonce row is read and deleted in one step. It is therefore consumed even when the
		// operator is inactive or the password is wrong.
		final String secretKeyFromDatabase = readSecretKeyFromDatabase(con, loginObject.getUUID());
		final boolean passwordOk = tryToDecode(operator, loginObject, secretKeyFromDatabase);

		// An inactive operator counts as a failure even with a correct password.
		if (!operator.isActive()) {
			Log.message("Operator with id=" + operator.getId() + " is not active, login denied!!");
			loginPermission.setDeniedTime(logFailureTime(con, operator, clientIp));
		} else {
			if (!passwordOk) {
				loginPermission.setDeniedTime(logFailureTime(con, operator, clientIp));
			} else {
				final long pwDuration = operator.getPwValidDuration();
				final long pwExpireDate = operator.getPwExpireDate();
				// A zero valid duration turns off the expiry check but not the -1 check below.
				// With -1 and a non-zero duration, OUTOFDATE is set first and then replaced by
				// CHANGEPW.
				if (pwDuration != 0) {
					final long serverTime = System.currentTimeMillis();
					if (pwExpireDate < serverTime) {
						LoginPermission.PWSTATE pwState = null;
						pwState = LoginPermission.PWSTATE.OUTOFDATE;
						loginPermission.setExpireDate(pwExpireDate);
						loginPermission.setPwState(pwState);
					}
				}
				if (pwExpireDate == -1) {
					final LoginPermission.PWSTATE pwState = LoginPermission.PWSTATE.CHANGEPW;
					loginPermission.setPwState(pwState);
				}
				// A correct password still returns any lock that is active, so a locked operator
				// is held back until the wait ends.
				loginPermission.setDeniedTime(getAccessDeniedTime(con, operator));
			}
		}

		return loginPermission;
	}

	/**
	 * Returns true only if the encrypted result decrypts with a key built from the stored nonce,
	 * the password and the UUID, holds a serialized PublicKey, and that key verifies the client
	 * signature over the decrypted bytes.
	 */
	private boolean tryToDecode(Operator operator, LoginObject loginObject, String secretKeyFromDatabase) {
		boolean decoded = false;
		// Kerberos logins use an empty password in the key derivation, because the ticket has
		// already proved the identity.
		final String password = (loginObject.isAutologin() || loginObject.getAuthenticationType() != null
				&& loginObject.getAuthenticationType().equals(LoginObject.AuthentificationType.KRB5)) ? "" : operator
				.getPassword();

		final SecretKey secretKey = CipherGenerator.generate(secretKeyFromDatabase, password,
				loginObject.getUUID());
		try {
			final byte[] decryptObject = CipherGenerator.decrypt(secretKey, loginObject.getEncrytedResult());
			final PublicKey publicKey = (PublicKey) Serializer.deserializeBinary(decryptObject);
			loginObject.setPublicSignatureKey(publicKey);

			final Signature verifier = DigitalSigner.getSigner();
			verifier.initVerify(loginObject.getPublicSignatureKey());
			verifier.update(decryptObject);

			// The signature is checked with the key just taken from the same payload, so it shows
			// the payload matches the client's signature key.
			if (!verifier.verify(loginObject.getAnotherSecret())) {
				throw new SecurityException();
			}

			// Any exception above, including a bad key, a failed cast or a failed verification,
			// ends here as false.
			decoded = true;
		} catch (Exception e) {
			decoded = false;
		}

		return decoded;
	}

	/**
	 * Insecure login method, always rejected.
	 * 
	 * @throws SecurityException
	 *             always
	 */
	public Operator getLogin(Connection con, String login, String password, boolean autologin,
			MediatrixServerXTN msxtn, HttpServletRequest request) throws SQLException {
		throw new SecurityException("Insecure-Login method used");
	}

	/**
	 * Release the Question-Lock of all question, that are lock from given Operator.
	 * 
	 * @param con
	 *            DB Connection
	 * @param operators
	 *            Operator IDs
	 * @throws SQLException
	 */
	private static void releaseQuestionLock(Connection con, List<Integer> operators) throws SQLException {
		// The sync object is looked up by name and by this connection and list, so concurrent
		// releases for the same arguments are serialized.
		synchronized (SyncFactory.getSync().getSyncObject("sreleaseFrageSperretore", new Object[] { con, operators })) {
			final String sqlFrage = "select id, gesperrtam from frage where gesperrtvon = ? AND geloeschtam =0";
			final String sqlSession = "select MAX(lasthit) from sessions where mitarbeiterid = ? and endtime=0 ";
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {

				for (Integer o : operators) {
					Integer mid = o;
					// Non-positive ids, such as the -1 used for unknown logins, are skipped.
					if (mid <= 0) {
						continue;
					}

					// Collects the operator's locked, undeleted questions first, so the result set
					// is closed before the session query and the lock releases run.
					final Hashtable<Integer, Long> table = new Hashtable<Integer, Long>();
					ps = con.prepareStatement(sqlFrage);
					ps.setInt(1, mid);
					rs = ps.executeQuery();
					while (rs.next()) {
						int frageid = rs.getInt(1);
						long gesperrtam = rs.getLong(2);
						table.put(new Integer(frageid), new Long(gesperrtam));
					}
					rs.close();
					ps.close();
					// lasthit der offenen Sessions
					ps = con.prepareStatement(sqlSession);
					ps.setInt(1, mid);
					rs = ps.executeQuery();
					// MAX over no open sessions gives SQL NULL, which getLong reads as 0.
					long lasthit = 0;
					if (rs.next()) {
						lasthit = rs.getLong(1);
					}
					rs.close();
					ps.close();
					final long currentTimeMillis = System.currentTimeMillis();
					final Enumeration<Integer> keys = table.keys();
					while (keys.hasMoreElements()) {
						final Integer frageid = keys.nextElement();
						long gesperrtam = table.get(frageid);
						// The release time is the later of the lock time and the last session hit.
						// Example: locked at 1000, last hit at 5000, so 5000 is used; when both
						// are 0 the current time is used.
						gesperrtam = (gesperrtam > lasthit) ? gesperrtam : lasthit;
						final Lock lock = new Lock(4, frageid.intValue(), false);
						API.getServerAPI().getLockAPI().releaseLock(con, lock, mid.intValue(), "0",
								new Long(gesperrtam > 0 ? gesperrtam : currentTimeMillis));
					}
				}

			} finally {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
			}
		}
	}

	/**
	 * release all locked Entries from the given operators
	 * 
	 * @param operators
	 *            Operator IDs
	 */
	public void releaseAllLockFromOperator(final List<Integer> operators) {
		// Returns at once. The work runs on a daemon thread with its own pooled connection, so its
		// errors are only logged and never reach the caller.
		final ReleaseAllLockThread releaseAllLockThread = new ReleaseAllLockThread(operators);
		releaseAllLockThread.start();
	}

	/**
	 * 
	 * clean sessiontable from all active ghost session (forces session timeout)
	 * 
	 * @throws SQLException
	 */

	public void deadSessionsTimeStamp(final Connection con) throws SQLException {
		// The session API does the work; the three overloads here only forward.
		API.getServerAPI().getSessionAPI().deadSessionsTimeStamp(con);
	}

	/**
	 * 
	 * clean sessiontable from all active ghost session (forces session timeout) on server startup
	 * 
	 * @throws SQLException
	 */

	public void deadSessionsTimeStampOnStartUpServer(final Connection con) throws SQLException {
		API.getServerAPI().getSessionAPI().deadSessionsTimeStampOnStartUpServer(con);
	}

	/**
	 * 
	 * @throws SQLException
	 */

	public void deadSessionsTimeStamp(final Connection con, final List<Integer> sesionsIDs,
			final List<Integer> operatorIds, final boolean startup) throws SQLException {
		API.getServerAPI().getSessionAPI().deadSessionsTimeStamp(con, sesionsIDs, operatorIds, startup);
	}

	/**
	 * 
	 * @param operatorId
	 *            ID of Operator
	 * @throws SQLException
	 */
	public void insert_available_since(Connection con, int operatorId) throws SQLException {
		// Deleting first keeps one row per operator from this method; start time and timestamp get
		// the same value.
		delete_available_since(con, operatorId);
		final long now = System.currentTimeMillis();
		PreparedStatement st;
		st = con.prepareStatement("INSERT INTO verfuegbar_seit (mid, startzeit, zeitpunkt ) VALUES (?, ?, ?) ");
		st.setInt(1, operatorId);
		st.setLong(2, now);
		st.setLong(3, now);

		st.execute();
		st.close();
	}

	/**
	 * 
	 * @param operatorId
	 *            ID of Operator
	 */
	public void delete_available_since(Connection con, int operatorId) throws SQLException {
		final PreparedStatement st = con.prepareStatement("DELETE FROM verfuegbar_seit WHERE mid = ?");
		st.setInt(1, operatorId);

		st.execute();
		st.close();
	}

	/**
	 * 
	 * @param con
	 *            Connection
	 * @return List <Sessions>
	 * @throws SQLException
	 */
	public List<Sessions> getAllOpenSessions(final Connection con) throws SQLException {
		return API.getServerAPI().getSessionAPI().getAllOpenSessions(con);
	}

	/**
	 * 
	 * @param con
	 *            Connection
	 * @return session id of the operator, or null
	 * @throws SQLException
	 */
	public String getSessionFromOperator(final Connection con, int operatorId) throws SQLException {
		// Only the session id is returned, or null when the session API finds no session.
		final Sessions sessionFromOperator = API.getServerAPI().getSessionAPI().getSessionFromOperator(con, operatorId);
		if (sessionFromOperator == null) {
			return null;
		}
		return sessionFromOperator.getSessionid();
	}

	/**
	 * Clears every lock held by the given operators across many tables, committing after each
	 * table so that a later failure does not undo earlier steps.
	 */
	private class ReleaseAllLockThread extends Thread {

		private final List<Integer> operators;

		public ReleaseAllLockThread(final List<Integer> operators) {
			super("ReleaseAllLockThread");
			setDaemon(true);
			this.operators = operators;
		}

		@Override
		public void run() {
			// The unit name is resolved and printed before any database work.
			final String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
			System.out.println(unitName);
			Connection con = null;
			PreparedStatement bufferpstm = null;
			final IConnectionPool pool = DBConnectionPoolFactory.getPool();
			try {
				con = pool.getCon();
				// Locks on a sync object keyed by this connection and operator list for the whole
				// release.
				synchronized (SyncFactory.getSync().getSyncObject("releaseAlleSperreVonMitarbeiter",
						new Object[] { con, operators })) {

					Log.debug("releaseAlleSperreVonMitarbeiter MitarbeiterIds: " + operators);
					// An empty list returns here, and the finally block still gives the connection
					// back to the pool.
					if (operators.isEmpty()) {
						return;
					}

					// Question locks go through the lock API with computed times. The other tables
					// below are reset straight to 0 by SQL.
					releaseQuestionLock(con, operators);

					con.commit();

					// Project
					final String gesperrtVonIn = SqlInBuilder.makeSQLInFromList("gesperrtvon",
							TransformList.numbersToStrings(operators), true);
					// The IN clause on gesperrtvon is built once and reused for every table that
					// stores the same lock columns.
					bufferpstm = con.prepareStatement("update projekt "
							+ "set gesperrtvon = ? " + ", gesperrtam = ? " + "where" + gesperrtVonIn);
					bufferpstm.setLong(1, 0);
					bufferpstm.setLong(2, 0);
					bufferpstm.executeUpdate();
					bufferpstm.close();
					con.commit();

					// Phase

					bufferpstm = con.prepareStatement(
							"update teilprojekt " + "set gesperrtvon = ? " + " , gesperrtam = ? " + "where"
									+ gesperrtVonIn);
					bufferpstm.setLong(1, 0);
					bufferpstm.setLong(2, 0);
					bufferpstm.executeUpdate();
					bufferpstm.close();
					con.commit();

					// Vorgang

					bufferpstm = con.prepareStatement("update vorgang "
							+ "set gesperrtvon = ? " + ", gesperrtam = ? " + "where" + gesperrtVonIn);
					bufferpstm.setLong(1, 0);
					bufferpstm.setLong(2, 0);
					bufferpstm.executeUpdate();
					bufferpstm.close();
					con.commit();

					// Antwort

					bufferpstm = con.prepareStatement("update antwort "
							+ "set gesperrtvon = ? " + ", gesperrtam = ? " + "where" + gesperrtVonIn);
					bufferpstm.setLong(1, 0);
					bufferpstm.setLong(2, 0);
					bufferpstm.executeUpdate();
					bufferpstm.close();
					con.commit();

					// Mitarbeiter

					bufferpstm = con.prepareStatement(
							"update mitarbeiter " + "set gesperrtvon = ? " + ", gesperrtam = ? " + "where"
									+ gesperrtVonIn);
					bufferpstm.setLong(1, 0);
					bufferpstm.setLong(2, 0);
					bufferpstm.executeUpdate();
					bufferpstm.close();
					con.commit();

					// Kunde

					bufferpstm = con.prepareStatement("update kunde "
							+ "set gesperrtvon = ?, gesperrtam = ? where" + gesperrtVonIn);
					bufferpstm.setLong(1, 0);
					bufferpstm.setLong(2, 0);
					bufferpstm.executeUpdate();
					bufferpstm.close();
					con.commit();

					// Kategorie

					bufferpstm = con.prepareStatement("update kategorie "
							+ "set gesperrtvon = ? " + ", gesperrtam = ? " + "where" + gesperrtVonIn);
					bufferpstm.setLong(1, 0);
					bufferpstm.setLong(2, 0);
					bufferpstm.executeUpdate();
					bufferpstm.close();
					con.commit();

					// Textbaustein

					bufferpstm = con.prepareStatement("update textbaustein "
							+ "set gesperrtvon = ? " + ", gesperrtam = ? " + "where" + gesperrtVonIn);
					bufferpstm.setLong(1, 0);
					bufferpstm.setLong(2, 0);
					bufferpstm.executeUpdate();
					bufferpstm.close();
					con.commit();

					// Buzzword

					bufferpstm = con.prepareStatement("update buzzword "
							+ "set gesperrtvon = ? " + ", gesperrtam = ? " + "where" + gesperrtVonIn);
					bufferpstm.setLong(1, 0);
					bufferpstm.setLong(2, 0);
					bufferpstm.executeUpdate();
					bufferpstm.close();
					con.commit();

					// Emailliste

					bufferpstm = con.prepareStatement("update emailliste "
							+ "set gesperrtvon = ? " + ", gesperrtam = ? " + "where" + gesperrtVonIn);
					bufferpstm.setLong(1, 0);
					bufferpstm.setLong(2, 0);
					bufferpstm.executeUpdate();
					bufferpstm.close();
					con.commit();

					// Mitarbeiter-Telefon

					bufferpstm = con.prepareStatement("delete from mitarbeiter_telefon where"
							+ SqlInBuilder.makeSQLInFromList("mitarbeiterid", TransformList.numbersToStrings(operators),
									true));
					// Phone rows for these operators are deleted, not reset, and matched on
					// mitarbeiterid.
					bufferpstm.executeUpdate();
					bufferpstm.close();
					con.commit();

					// Notiz

					try {
						// The notiz, eingehendeanrufe and termin updates have their own catch, so
						// an SQL error there is logged and the remaining steps still run.
						bufferpstm = con.prepareStatement("update notiz "
								+ "set gesperrtvon = ? " + ", gesperrtam = ? " + "where" + gesperrtVonIn);
						bufferpstm.setLong(1, 0);
						bufferpstm.setLong(2, 0);
						bufferpstm.executeUpdate();
						bufferpstm.close();
						con.commit();
					} catch (final SQLException ex) {
						Log.exception(ex);
						DbUtils.closeQuietly(bufferpstm);
					}

					// Eingehende Anrufe

					try {
						bufferpstm = con.prepareStatement("update eingehendeanrufe "
								+ "set gesperrtvon = ? " + ", gesperrtam = ? " + "where" + gesperrtVonIn);
						bufferpstm.setLong(1, 0);
						bufferpstm.setLong(2, 0);
						bufferpstm.executeUpdate();
						bufferpstm.close();
						con.commit();
					} catch (final SQLException ex) {
						Log.exception(ex);
						DbUtils.closeQuietly(bufferpstm);
					}

					// Termin

					try {
						bufferpstm = con.prepareStatement("update termin "
								+ "set gesperrtvon = ? " + ", gesperrtam = ? " + "where" + gesperrtVonIn);
						bufferpstm.setLong(1, 0);
						bufferpstm.setLong(2, 0);
						bufferpstm.executeUpdate();
						bufferpstm.close();
						con.commit();
					} catch (final SQLException ex) {
						Log.exception(ex);
						DbUtils.closeQuietly(bufferpstm);
					}

					// Prefetch von Fragen

					bufferpstm = con.prepareStatement("update frage set prefetchedby=0, prefetchedat=0 where"
							+ SqlInBuilder.makeSQLInFromList("prefetchedby", TransformList.numbersToStrings(operators),
									true));
					// Questions prefetched by these operators are released by clearing both
					// prefetch columns, matched on prefetchedby.
					bufferpstm.executeUpdate();
					bufferpstm.close();
					con.commit();

					// Scheduled Report

					bufferpstm = con.prepareStatement("update scheduledreport "
							+ "set gesperrtvon = ? " + ", gesperrtam = ? " + "where" + gesperrtVonIn);
					bufferpstm.setLong(1, 0);
					bufferpstm.setLong(2, 0);
					bufferpstm.executeUpdate();
					bufferpstm.close();
					con.commit();

				}
			} catch (final Exception ex) {
				// An exception outside the three guarded steps skips every later step; steps
				// already committed stay in effect.
				Log.exception(ex);
			} finally {
				if (bufferpstm != null) {
					try {
						bufferpstm.close();
					} catch (final SQLException e) {
						Log.exception(e);
					}
				}

				if (con != null) {
					pool.releaseCon(con);
				}
			}
		}
	}

	/**
	 * Check the current login in the database, and finally execute the login.
	 * 
	 * @return Operator object, if login successfully. else null
	 * @param con
	 *            Database connection
	 * @param loginObject
	 *            Login data
	 */
	public Operator getLogin(Connection con, LoginObject loginObject) throws SQLException {
		// Meant to run after checkLogin has granted access. It resets the login lock, sets the
		// password status and opens a session unless the password has expired.
		try {
			Operator tempMitarbeiter = API.getServerAPI().getOperatorAPI().loadByLoginName(con, loginObject.getLogin());

			boolean abbrechen = false;
			long pwdauer = 0;
			if (tempMitarbeiter != null) {
				pwdauer = tempMitarbeiter.getPwValidDuration();

			}
			// A login name with no operator fails on this call and ends in the generic catch
			// below, so the method returns null.
			final long pwfrist = tempMitarbeiter.getPwExpireDate();
			if (pwdauer != 0) {
				final long serverTime = System.currentTimeMillis();
				// Status 1 means the expiry date lies within the next two weeks. Status 2 means it
				// has passed and stops the session from opening.
				if (((pwfrist - TWO_WEEK) < serverTime) && (pwfrist > serverTime)) {
					tempMitarbeiter.setPwStatus(1); // Passwort endet in 2
					// Wochen
				} else if (pwfrist < serverTime) {
					tempMitarbeiter.setPwStatus(2); // Passwort abgelaufen
					abbrechen = true;
				}

			}

			// An expiry date of -1 always blocks the session, even when the valid duration is 0.
			if (pwfrist == -1) {
				tempMitarbeiter.setPwStatus(2); // Passwort abgelaufen
				abbrechen = true;
			}
			// Login-Sperre zuruecksetzen
			if (tempMitarbeiter != null) {
				// The lock is reset for any operator found here, even when the session is then
				// withheld.
				final List<Integer> userID = new ArrayList<Integer>();
				userID.add(new Integer(tempMitarbeiter.getId()));
				resetOperatorLoginLock(con, tempMitarbeiter);
			}
			// Password nicht abgelaufen
			// SessionObject in DB:
			if (!abbrechen) {
				int operatorId = tempMitarbeiter.getId();
				// Called with the operator id before openSession, so it runs before any new
				// session row exists.
				SessionActiveChecker.getInstance().abortOrWait(operatorId);

				API.getServerAPI().getSessionAPI().openSession(con, tempMitarbeiter, loginObject.getClientIpAddress(),
						loginObject.getPublicSignatureKey());
			}

			return tempMitarbeiter;

		} catch (SQLException ex) {
			// SQL errors go to the caller, while all other exceptions are logged and turn into a
			// null return.
			throw ex;
		} catch (Exception ex) {
			Log.exception(ex, true);
		}
		return null;
	}

	public final Nonce getSecretKey(Connection con) throws SQLException {
		try {
			final SecureRandom rnd = new SecureRandom();

			final StringBuilder sb = new StringBuilder();

			// Each character takes the low 16 bits of a random int, giving a 16-character secret
			// that is stored as UTF-8 bytes.
			for (int i = 0; i < 16; i++) {
				sb.append((char) rnd.nextInt());
			}

			// The UUID is the lookup key that the client sends back in LoginObject for checkLogin.
			final UUID uuid = genereateUUID();
			final Nonce nonce = new Nonce(uuid, sb.toString());
			writeSecretKeyIntoDatabase(con, nonce);
			return nonce;
		} catch (Exception e) {
			// On any failure the error is logged and null is returned instead of a nonce.
			Log.logfatal(e);
		}
		return null;
	}

	private final UUID genereateUUID() {
		return UUID.randomUUID();
	}

	private String readSecretKeyFromDatabase(Connection con, UUID uuid) throws SQLException {
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		String result = null;
		try {
			// The UUID is stored as its two 64-bit halves, so both must match.
			pstmt = con
					.prepareStatement("SELECT secret FROM loginhelper WHERE uuid_high=? AND uuid_low=?");
			pstmt.setLong(1, uuid.getMostSignificantBits());
			pstmt.setLong(2, uuid.getLeastSignificantBits());

			rs = pstmt.executeQuery();
			boolean done = false;
			while (rs.next()) {
				final byte[] secretBytes = rs.getBytes("secret");
				// UUID zuviel
				if (done) {
					// A second row for one UUID aborts the read. The finally block still deletes
					// every row for that UUID.
					throw new SQLException("UUID is not unique!!! - " + uuid);
				}

				// No matching row leaves result null.
				result = new String(secretBytes, "UTF-8");
				done = true;
			}

		} catch (UnsupportedEncodingException e) {
			Log.logfatal(e);

		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(pstmt);

			// Deleting in finally makes each nonce usable for one read only, whatever the outcome
			// of the read.
			deleteSecretKey(con, uuid);
		}

		return result;
	}

	private boolean deleteSecretKey(Connection con, UUID uuid) throws SQLException {
		Log.debug("delete secretkey with uuid: " + uuid);
		PreparedStatement pstmt = null;
		try {
			pstmt = con.prepareStatement("DELETE FROM loginhelper WHERE uuid_high=? AND uuid_low=?");
			pstmt.setLong(1, uuid.getMostSignificantBits());
			pstmt.setLong(2, uuid.getLeastSignificantBits());

			// JDBC execute returns false for a DELETE because it yields no result set, so this
			// return does not show whether a row was removed.
			return pstmt.execute();
		} finally {
			DbUtils.closeQuietly(pstmt);
		}
	}

	private final void writeSecretKeyIntoDatabase(Connection con, Nonce nonce) throws SQLException {
		final UUID uuid = nonce.getUuid();
		final PreparedStatement pstmt = con
				.prepareStatement("INSERT INTO loginhelper (uuid_high, uuid_low, secret, timestamp) VALUES (?,?,?,?)");
		// Millisecond timestamp that cleanSecretKeyTable compares against its cutoff.
		final long timeStamp = System.currentTimeMillis();

		try {
			final byte[] secretBytes = nonce.getPsk().getBytes("UTF-8");

			pstmt.setLong(1, uuid.getMostSignificantBits());
			pstmt.setLong(2, uuid.getLeastSignificantBits());
			pstmt.setBytes(3, secretBytes);
			pstmt.setLong(4, timeStamp);
			pstmt.execute();
		} catch (UnsupportedEncodingException e) {
			// If the encoding were unavailable, the error is logged and no row is inserted.
			Log.logfatal(e);
		} finally {
			DbUtils.close(pstmt);
		}
	}

	public void cleanSecretKeyTable(Connection con, long time) throws SQLException {
		PreparedStatement pstmt = null;
		try {
			// The cutoff is in epoch milliseconds, like the stored timestamp. Rows strictly older
			// than it are removed, even nonces that were never used.
			pstmt = con.prepareStatement("DELETE FROM loginhelper WHERE timestamp < ?");
			pstmt.setLong(1, time);
			pstmt.execute();
		} finally {
			DbUtils.close(pstmt);
		}
	}
}
