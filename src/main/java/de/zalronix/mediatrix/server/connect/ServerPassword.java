package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.mediatrix.api.server.ISPassword;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Diese Klasse ist der Serverteil der PasswordAPI.
 * Diese Klasse erbt von Connect.
 * 
 * Es wird ein neues Passwort fuer einen Operator in der DB registriert,
 * nachdem mit dem alten Passwort eine Identifikation moeglich war.
 * 
 * SQL Fehler und Verbindungs-Fehler werden weitergegeben (throw ex),
 * andere Fehler werden protokolliert.
 *
 */
public class ServerPassword extends Connect implements ISPassword
{

	// Strings der Statements
	
	private MXString scheckOldPassword = null;
	private MXString sregisterNewPassword = null;
	
	/**
	 * Konstruktor diese Klasse, laedt die Statements.
	 */
	public ServerPassword()
	{
		try
		{
			MXProperties p = MXProperties.loadForClass(ServerPassword.class);
			scheckOldPassword = p.get("checkOldPassword");
			sregisterNewPassword = p.get("registerNewPassword");
		}
		catch(Exception ex)
		{
			Log.exception(ex, true);
		}
		
	}

	 /**
	  * Prüft ob der Benutzer unter dem übergebenen Login und (falls nicht ignoriert)
	  * dem alten Kennwort in der DB enthalten ist.
	  *@param login benutzerkuerzel in der DB
	  *@param password altes Passwort
	  *@param ignoreOldPassword das alte Passwort wird nicht geprueft.
	  *@return die ID des Operators, oder -1 wenn er nicht gefunden wurde
	  * oder ein unerwarteter Fehler auftrat.
	  */
	 private int validate(Connection con, String login, String password, boolean ignoreOldPassword) throws SQLException
	 {
		 PreparedStatement checkOldPassword = null;
		 try
		 {
			String sqlString = scheckOldPassword.toString();
			if( !ignoreOldPassword )
				sqlString += " and kennwort=?";
		 	checkOldPassword = con.prepareStatement(sqlString);
		 	
		 	checkOldPassword.setString(1, UTFCodec.encode(login));
		 	if( !ignoreOldPassword )
				checkOldPassword.setString(2, UTFCodec.encode(password));
			ResultSet rs = checkOldPassword.executeQuery();

			if (rs.next()==false)
			{
				rs.close();
				checkOldPassword.close();
				return -1;
			}
			
			int tempid = rs.getInt("id");
			rs.close();

			checkOldPassword.close();
			return tempid;
		}

		catch (SQLException ex)
		{
			if (checkOldPassword != null)
				try { checkOldPassword.close(); } catch (SQLException e) { }
			throw ex;
		}
		catch (Exception ex)
		{
			Log.exception(ex, true);
		}

		return -1;
	 }
	 
	 /**
	  * Speichert das neue Passwort fuer den Operator mit der uebergebenen ID.
	  *@param id ID des Operators
	  *@param password neues Passwort
	  *@return Anzahl der geaenderten Zeilen, bei unerwarteten Fehlern 0.
	  */
	 private int change(Connection con, int id, String password) throws SQLException
	 {
		 PreparedStatement registerNewPassword = null;
		 try
		 {
			registerNewPassword = con.prepareStatement(sregisterNewPassword.toString());
			registerNewPassword.setString(1, UTFCodec.encode(password));
			registerNewPassword.setLong(2, System.currentTimeMillis());
			registerNewPassword.setInt(3, id);
			
			int i = registerNewPassword.executeUpdate();
			registerNewPassword.close();

			return i;
		}
		
		catch (SQLException ex)
		{
			if (registerNewPassword != null)
				try { registerNewPassword.close(); } catch (SQLException e) { }
			throw ex;
		}
		catch (Exception ex)
		{
			Log.exception(ex, true);
		}

		return 0;
	 }


	 /**
	 * Prueft, ob der Username/altes Kennwort ok ist und registriert dann das neue Kennwort
	  *@param user benutzerkuerzel in der DB
	  *@param oldp altes Passwort
	  *@param newp neues Passwort
	  *@param ignoreOldPassword das alte Passwort wird nicht geprueft.
	  *@return Boolean true, wenn das neue Passwort gespeichert wurde, sonst Boolean false.
	  */
	 public Boolean changePassword(Connection con, String user, String oldp, String newp, boolean ignoreOldPassword) throws SQLException
	 {
	 	int operatorId = validate(con, user, oldp, ignoreOldPassword);
	 	if( operatorId < 0 )
	 		return new Boolean (false);
	 		
	 	if( change(con, operatorId, newp) < 1 )
	 		return new Boolean (false);
	 		
	 	return new Boolean(true);
	 }
	 
}
