/*
 * Records which message ids have had an auto-reply and answers whether one was already recorded.
 * store inserts the message id, the customer address, the current time and the flag as 1 or 0,
 * using SQL read from the properties for this class. check looks the message id up with the same
 * 255-limit encoding that store uses.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.server.ISAutoReply;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

public class ServerAutoReply extends ServerCommon implements ISAutoReply
{	
	private MXString sinsertSQL;
	private MXString sselectSQL;
	
	
	public ServerAutoReply()
	{		
		MXProperties p = MXProperties.loadForClass(ServerAutoReply.class);
		sinsertSQL = p.get("insertSQL");
		sselectSQL = p.get("selectSQL");
	}

	@Override
	public void store(Connection con, String msgID, String customerEmail, boolean autoflag)
		throws SQLException, IllegalArgumentException
	{
		synchronized (SyncFactory.getSync().getSyncObject("store",new Object[] {con,msgID,customerEmail,
			autoflag}))
		{
		// A null or empty msgID throws IllegalArgumentException before any statement is prepared.
		if (StringUtils.isEmpty(msgID))
			throw new IllegalArgumentException("empty msgId for email "+ customerEmail);
		
		try
		{
			PreparedStatement st = null;
			
			try
			{
				st = con.prepareStatement(sinsertSQL.toString());
				st.setString(1,UTFCodec.encode(msgID, 255));
				st.setString(2,UTFCodec.encode(customerEmail, 255));
				st.setLong(3,System.currentTimeMillis());
				st.setInt(4, (autoflag?1:0));
				st.executeUpdate();
			}
			finally
			{
				if (st != null)
					st.close();
			}
		}
		catch(SQLException ex)
		{
			throw ex;
		}
		catch(Exception ex)
		{
			// Non-SQL failures are logged and passed on to the caller as an SQLException.
			Log.exception(ex,true);
			// Non-SQL failures are wrapped with the original exception as cause, so callers only
			// handle SQLException.
			throw new SQLException("could not store auto-reply for msgId " + msgID, ex);
		}
		}
	}

	@Override
	public boolean check(Connection con, String msgID)
		throws SQLException
	{
		boolean ret = false;
		try
		{
			PreparedStatement st = null;
			ResultSet  rs = null;

			try
			{
				st = con.prepareStatement(sselectSQL.toString());
				st.setString(1,UTFCodec.encode(msgID, 255));

				rs = st.executeQuery();
				if (rs.next())
					ret = true;  //Wenn MsgID vorhanden .. wurde bereits eine EMail verschickt
			}
			finally
			{
				if (rs != null)
					rs.close();

				if (st != null)
					st.close();
			}

		}
		catch(SQLException ex)
		{
			throw ex;
		}
		catch(Exception ex)
		{
			// A non-SQL failure counts as already replied, so callers treat the message as
			// answered.
			Log.exception(ex,true);
			ret =  true;
		}

		return ret;
	}

	private ServerAutoReply(boolean flag)
	{
	}

}
