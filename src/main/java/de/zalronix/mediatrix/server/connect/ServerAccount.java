/*
 * Reads, writes and removes account rows over a caller-supplied JDBC Connection, using SQL texts
 * that the public constructor loads from this class's properties. store either inserts the account
 * under a new "konto" sequence id or updates it by id, and then may call storePassword. load turns
 * at most one row into an Account through createAccount, and delete runs the filter statement
 * before the account statement. In every method an SQLException reaches the caller, while any
 * other exception is logged and becomes false or null.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.server.ISAccount;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbutils.DbUtils;

/**
 * This is the server side implementation of {@link ISAccount}.
 */
public class ServerAccount extends ServerCommon implements ISAccount {

	/**
	 * These strings are loaded on construction. They
	 * represent some sql statements loaded from a properties file.
	 */
	private MXString sinsertAccount, supdateAccount, sselectAccount, sdeleteAccount, sdeleteAccountFromFilter, sstorePassword;

	
	/**
	 * The constructor loads all internal constants.
	 */
	public ServerAccount() {

		// Each statement text is read once here and reused by every call, so the parameter indexes
		// bound in the methods below must match the placeholders in these texts.
		MXProperties properties = MXProperties.loadForClass(ServerAccount.class);
		sinsertAccount = properties.get("insertKonto"); //$NON-NLS-1$
		supdateAccount = properties.get("updateKonto"); //$NON-NLS-1$
		sselectAccount = properties.get("selectKonto"); //$NON-NLS-1$
		sdeleteAccountFromFilter = properties.get("deleteKontoFromFilter"); //$NON-NLS-1$
		sdeleteAccount = properties.get("deleteKonto"); //$NON-NLS-1$
		sstorePassword = properties.get("storePassword");
	}

	/**
	 * Creates an instance without loading the statements.
	 */
	private ServerAccount(boolean b) {}

	
	@Override
	public boolean store(Connection con, Account account) throws SQLException {
		// Calls are serialized on the object SyncFactory returns for the name "store" together
		// with this connection and account, so stores that map to the same object cannot
		// interleave the id draw and the write.
		synchronized (SyncFactory.getSync().getSyncObject("store", new Object[] { con, account })) {
			PreparedStatement insertKonto, updateKonto;
			try {
				// An id of 0 marks an account not yet stored. The insert path takes a new id from
				// the "konto" sequence, binds it as parameter 1 and writes it back into the
				// caller's Account once the insert has run.
				if (account.getId() == 0) {
					// Eine neue ID anfordern
					int newId = ServerSequencer.GetId("konto"); //$NON-NLS-1$
					// Twelve parameters are bound: the id, the project, four UTF-encoded strings,
					// the interval, the active and answer flags as 1 or 0, the lock run, the
					// license token, and a constant 0 at index 12.
					insertKonto = con.prepareStatement(sinsertAccount.toString());
					try {
						insertKonto.setInt(1, newId);
						insertKonto.setInt(2, account.getProjectId());
						insertKonto.setString(3, UTFCodec.encode(account.getName()));
						insertKonto.setString(4, UTFCodec.encode(account.getServer()));
						insertKonto.setString(5, UTFCodec.encode(account.getProtocol()));
						insertKonto.setString(6, UTFCodec.encode(account.getAccountName()));
						insertKonto.setLong(7, account.getInterval());
						insertKonto.setInt(8, account.isActive() ? 1 : 0);
						insertKonto.setInt(9, account.getMailLockRun());
						insertKonto.setInt(10, account.isAnswerAccount() ? 1 : 0);
						insertKonto.setString(11, account.getLicenseToken());
						insertKonto.setLong(12, 0);
						insertKonto.executeUpdate();
						// The id is written back only after executeUpdate returns, so a failed
						// insert leaves the account at 0 and a retry draws a fresh id.
						account.setId(newId);
						insertKonto.close();
					}
					catch (SQLException ex) {
						// The statement is closed on failure before rethrowing; the success path
						// closes it itself.
						insertKonto.close();
						throw ex;
					}					
				}
				else {
					// The update binds the same fields as the insert, shifted down one index, and
					// puts the account id last as parameter 11.
					updateKonto = con.prepareStatement(supdateAccount.toString());
					try {
						updateKonto.setInt(1, account.getProjectId());
						updateKonto.setString(2, UTFCodec.encode(account.getName()));
						updateKonto.setString(3, UTFCodec.encode(account.getServer()));
						updateKonto.setString(4, UTFCodec.encode(account.getProtocol()));
						updateKonto.setString(5, UTFCodec.encode(account.getAccountName()));
						updateKonto.setLong(6, account.getInterval());
						updateKonto.setInt(7, account.isActive() ? 1 : 0);
						updateKonto.setInt(8, account.getMailLockRun());
						updateKonto.setInt(9, account.isAnswerAccount() ? 1 : 0);
						updateKonto.setString(10, account.getLicenseToken());
						// WHERE clause
						updateKonto.setInt(11, account.getId());
						updateKonto.executeUpdate();
						updateKonto.close();
					} 
					catch (SQLException ex) {
						updateKonto.close();
						throw ex;
					}
				}
				// The password update is skipped when the decrypted password equals this literal.
				// Otherwise getPassword(), not the decrypted value, is passed on.
				if (!account.getDecryptedPassword().equals("_*_*_*_*")) {
					storePassword(con, account.getId(), account.getPassword());
				}
			} 
			catch (SQLException ex) {
				// Rethrown so that the catch-all below does not swallow it; any other exception,
				// including a runtime one from the account's getters, is logged and reported as
				// false.
				throw ex;
			} 
			catch (Exception ex) {
				Log.exception(ex);
				return false;
			}
			return true;
		}
	}

	
	@Override
	public Account load(Connection con, int id) throws SQLException {
		// A null result means either that no row matched the id or that a non-SQL exception was
		// logged.
		PreparedStatement selectKonto = null;
		ResultSet rs = null;
		Account myKonto = null;
		try {
			selectKonto = con .prepareStatement(sselectAccount.toString());
			selectKonto.setInt(1, id);
			rs = selectKonto.executeQuery();
			if (rs.next()) {
				myKonto = createAccount(rs);
			}
			// On success these objects are closed here and again in the finally block; JDBC treats
			// a second close as having no effect.
			rs.close();
			selectKonto.close();
		} 
		catch (SQLException ex) {
			throw ex;
		} 
		catch (Exception ex) {
			Log.exception(ex);
			return null;
		}
		finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(selectKonto);
		}
		return myKonto;
	}

	
	@Override
	public boolean delete(Connection con, Account account) throws SQLException {
		PreparedStatement deleteKontoFromFilter, deleteKonto;
		try {
			// Filter rows that point at the account are removed first, then the account statement
			// runs. The two statements are separate calls on con, so whether a failure of the
			// second undoes the first depends on the caller's transaction settings.
			deleteKontoFromFilter = con.prepareStatement(sdeleteAccountFromFilter.toString());
			try {
				deleteKontoFromFilter.setInt(1, account.getId());
				deleteKontoFromFilter.executeUpdate();
				deleteKontoFromFilter.close();				
			}
			catch (SQLException ex) {
				deleteKontoFromFilter.close();
				throw ex;
			}
			deleteKonto = con.prepareStatement(sdeleteAccount.toString());
			try {
				// Parameter 1 receives the current time in milliseconds and parameter 2 the
				// account id.
				deleteKonto.setLong(1, System.currentTimeMillis());
				deleteKonto.setInt(2, account.getId());
				deleteKonto.executeUpdate();
				deleteKonto.close();				
			}
			catch (SQLException ex) {				
				deleteKonto.close();
				throw ex;
			}
		} 
		catch (SQLException ex) {
			throw ex;
		} 
		catch (Exception ex) {
			Log.exception(ex);
			return false;
		}
		return true;
	}
	
	
	/**
	 * Binds the password as parameter 1 and the account id as parameter 2. DbUtils.close does
	 * nothing for a null statement, but a failure while closing is thrown to the caller.
	 */
	public void storePassword(Connection con, int accountId, String password) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(sstorePassword.toString());
			ps.setString(1, password);
			ps.setInt(2, accountId);
			ps.executeUpdate();
		}
		finally {
			DbUtils.close(ps);
		}
	}
}
