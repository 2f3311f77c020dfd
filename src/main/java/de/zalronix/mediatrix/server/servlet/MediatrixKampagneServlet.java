/*
 * Counts campaign events from tracking links. A request carries a customer id kid, a campaign type
 * id kgid and an email list id eid, and doGet looks up the kind stored for kgid and eid. A view is
 * recorded and answered with a placeholder GIF. A click is recorded and redirected to the stored
 * URL. A no-ad request is recorded, turns off the customer's advertising flag and returns a small
 * HTML page in German or English. Invalid parameters, unknown campaigns and the fall-through cases
 * end with the placeholder image.
 */
package de.zalronix.mediatrix.server.servlet;

import de.zalronix.base.Global;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.check.SyncFactory;
import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.api.server.ISCustomer;
import de.zalronix.mediatrix.data.CampaignEvent;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringEscapeUtils;

public class MediatrixKampagneServlet extends HttpServlet {

	/**
	 * Resolved once when the class loads, from the runtime class of the customer API, and used as
	 * the cache key in getServerKunde.
	 */
	private static final Class<? extends ISCustomer> ServerKundeClazz =
		API.getServerAPI().getCustomerAPI().getClass();
	
	/**
	 * Initialisierung des Log-Files
	 */
	private static boolean initLogFile()
	{
		Utils.loadLogProperties();
		Log.init("servlet");
		return true;
	}
	
	@Override
	public void init(ServletConfig config) throws ServletException	{
		super.init(config);
		ServletContext servletContext = config.getServletContext();
		// The system property ityx.unithome takes precedence; the context init parameter unithome
		// is used only when that property is unset.
		String value = System.getProperty("ityx.unithome",servletContext.getInitParameter("unithome"));
		if (value !=null)
		{
			System.out.println(value);
			// Points configuration lookups at that unit home and writes it back as the system
			// property, so later readers of the property see the same value.
			Global.changePathToConfig(value);			
			System.setProperty("ityx.unithome",value);
		}
	}
	
	/**
	 * Initialisierung des Servlets<BR>
	 */
	@Override
	public void init() throws ServletException {
		super.init();
		try	{
			MediatrixKampagneServlet.initLogFile();
		} catch (Exception ex) {
			throw new ServletException(ex.getMessage());
		}
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
		String host = request.getRemoteAddr();
		// Requests from addresses Global recognises are not written to the database, but the
		// session markers below are still set for them.
		boolean save = !Global.knownAddress(host);		
		
		// All three ids must be present, non-blank and parse as long; any failure sends the
		// placeholder image and touches no database.
		String kidStr = request.getParameter("kid");
		if (kidStr == null || kidStr.trim().equals(""))
		{
			//Parameter ungültig, leeres Image senden
			sendeLeeresImage(response);
			return;
		}
		String kgidStr = request.getParameter("kgid");
		if (kgidStr == null || kgidStr.trim().equals(""))
		{
			//Parameter ungültig, leeres Image senden
			sendeLeeresImage(response);
			return;
		}

		String eidStr = request.getParameter("eid");
		if (eidStr == null || eidStr.trim().equals(""))		
		{
			//Parameter ungültig, leeres Image senden
			sendeLeeresImage(response);
			return;
		}
				
		long kgid;
		long eid;
		long kid;
		try
		{
			kgid = Long.parseLong(kgidStr);
			eid = Long.parseLong(eidStr);
			kid = Long.parseLong(kidStr);
		}
		catch (NumberFormatException ex)
		{
			//Parameter ungültig, leeres Image senden
			sendeLeeresImage(response);
			return;
		}
		
		// Every return inside this try runs the finally block, which commits when auto-commit is
		// off and then closes the connection.
		Connection con = null;
		IConnectionPool pool = DBConnectionPoolFactory.getPool();		
		try
		{
			con = pool.getCon();			
			
			// Null means no kampagnenart row matches both kgid and eid, or the lookup failed.
			String art = getKampagnenArt(con,kgid,eid);
			if (art == null)
			{
				//Kampagne wurde nicht gefunden, leeres Image senden
				sendeLeeresImage(response);
				return;
			}

			if (art.equals(CampaignEvent.VIEW))
			{
				// The key combines kind, customer and campaign type, e.g. kid 5 and kgid 12 give
				// EREIGNIS_VIEW_5_12; its presence means this session already handled the event.
				boolean did = request.getSession(true).getAttribute("EREIGNIS_VIEW_"+kid+"_"+kgid) != null;
				
				if (!did)
				{	
					if (save)
						ereignisSpeichern(con,kid,kgid);
					request.getSession(true).setAttribute("EREIGNIS_VIEW_"+kid+"_"+kgid,"");
				}
				
				//Kampagnenende, leeres Image senden
				sendeLeeresImage(response);
				return;				
			}
			
			if (art.equals(CampaignEvent.CLICK))
			{
				boolean did = request.getSession(true).getAttribute("EREIGNIS_CLICK_"+kid+"_"+kgid) != null;
				
				if (!did)
				{		
					if (save)
						ereignisSpeichern(con,kid,kgid);
					request.getSession(true).setAttribute("EREIGNIS_CLICK_"+kid+"_"+kgid,"");
				}
				
				//redirect auf URL
				String url = getURL(con,kgid,eid);
				// With no stored URL the click falls through; the kind is not NOAD, so the method
				// closes the connection and sends the placeholder image.
				if (url != null && !url.trim().equals(""))
				{
					response.sendRedirect(url);
					return;
				}
			}
			if (art.equals(CampaignEvent.NOAD))
			{
				boolean did = request.getSession(true).getAttribute("EREIGNIS_NOAD_"+kid+"_"+kgid) != null;
				PrintWriter out = null;
				// The email list decides the page language: 0 selects German, any other value
				// English. If loading fails, the freshly constructed Question is used.
				Question liste = new Question();
				try
				{
					liste =  API.getServerAPI().getEmaillistAPI().load(con,(int)eid,false);
				}
				catch (Exception ex)
				{
					Log.exception(ex,true);
				}
				// A repeated NOAD in the same session skips the advertising change and the page,
				// and ends with the placeholder image.
				if (!did)
					
				{	
					if (save)
						ereignisSpeichern(con,kid,kgid);
					request.getSession(true).setAttribute("EREIGNIS_NOAD_"+kid+"_"+kgid,"");
					try
					{	
						// The id is parsed again from kidStr as an int; a value outside the int
						// range throws here and produces the failure page.
						Customer kunde = API.getServerAPI().getCustomerAPI().
						load(con,Integer.parseInt(kidStr));
						
						if (kunde!=null)
						{
							// Names are HTML-escaped before being put into the confirmation page.
							kunde.setAdvertising(false);
							API.getServerAPI().getCustomerAPI().store(con,kunde,false);
							out = response.getWriter();
							if (liste.getLanguage()==0) 
								out.println("<HTML>\n<HEAD><TITLE>Die Abbestellung</TITLE > </HEAD > \n "+
									"<BODY>\n<H1>Die Abbestellung  für den Kunden : "+
									StringEscapeUtils.escapeHtml(kunde.getFirstname())+" "+
									StringEscapeUtils.escapeHtml(kunde.getName())+" war erfolgreich!</H1>\n"+
									"</BODY></HTML>");
							else 
								out.println("<HTML>\n<HEAD><TITLE>The Cancellation</TITLE > </HEAD > \n "+
											"<BODY>\n<H1>The Cancellation  for the Customer : "+
											StringEscapeUtils.escapeHtml(kunde.getFirstname())+" "+
											StringEscapeUtils.escapeHtml(kunde.getName())+" was successful!</H1>\n"+
											"</BODY></HTML>");
							return;
						}
					} 
					catch (Exception ex) 
					{
						out = response.getWriter();
						if (liste.getLanguage()==0) 
							out.println("<HTML>\n<HEAD><TITLE>Die Abbestellung</TITLE > </HEAD > \n "+
										"<BODY>\n<H1>Die Abbestellung war nicht erfolgreich!</H1>\n"+
										"</BODY></HTML>"
							);
						else
							out.println("<HTML>\n<HEAD><TITLE>The Cancellation</TITLE > </HEAD > \n "+
										"<BODY>\n<H1>The Cancellation was not successful!</H1>\n"+
										"</BODY></HTML>"
							);
						Log.exception(ex,true);
						Log.message("NoAd for "+kidStr+" not performed");
						return ;
					}				
				}
			}		
		}
		finally	
		{
			try	
			{
				// Commit errors are logged, and the connection is closed either way.
				if (con != null && !con.getAutoCommit())
					con.commit();
			} catch (SQLException e) {
				Log.exception(e);
			}
			DbUtils.closeQuietly(con);
		}		
		
		//Kampagnenende, leeres Image senden
		sendeLeeresImage(response);
	}

	
	
	/**
	 * Speichert ein Kampagnenereignis in der Datenbank
	 * Hat der gleiche Kunde innerhalb von 2 Sekunden die selbe Aktion wird nicht mehr 
	 * gezählt. So wird vermieden, dass die Ansicht eines Bildes in E-Mail-Clients nicht
	 * zu mehrfachen Zählereignissen führt. 
	 * @param con
	 * @param kid
	 * @param kgid
	 */
	public void ereignisSpeichern(Connection con,long kid,long kgid)
	{
		// Holds the lock on the object SyncFactory returns for this name and the (kid, kgid) pair
		// around the check and insert below.
		synchronized(SyncFactory.getSync().getSyncObject("ereignisSpeichern",new Object[] {kid,kgid}))
		{
			PreparedStatement smt = null;
		
			PreparedStatement selQry = null;
			
		
			try 
			{
				if (con!=null)
				{
					selQry = con.prepareStatement("select * from kampagnenereignis where "+
							"kampagnenart_id =? and kunde_id=? and  ereignisdatum>=?");
					selQry.setLong(1,kgid);
					selQry.setLong(2,kid);
					// ereignisdatum holds epoch milliseconds; with now at 10000 the query looks
					// for rows at or after 8000, the last two seconds.
					selQry.setLong(3,System.currentTimeMillis()-2000);
					ResultSet rs = selQry.executeQuery();
					// A new event is inserted with the current time only when no recent row exists
					// for the pair.
					if (!rs.next())
					{
						rs.close();
						selQry.close();				
						smt = con.prepareStatement("insert into kampagnenereignis (kampagnenart_id,"+
											"kunde_id,ereignisdatum) values (?,?,?)");
						
						smt.setLong(1, kgid);
						smt.setLong(2, kid);
						smt.setLong(3, System.currentTimeMillis());
										
					
						smt.executeUpdate();
						smt.close();
					}
					else
					{
						rs.close();
						selQry.close();								
					}
				}
			 
		} catch (Exception e)
		{
			// Database errors are logged and swallowed, so the caller's response goes on
			// unchanged.
			Log.exception(e,true);
		}
		try
		{
				
			if (selQry!=null)selQry.close();		
			if (smt!=null)smt.close();
			
		} catch (Exception e)
		{
			Log.exception(e,true);
		}
		}
		
	}

	/**
	 * Returns the auswertung column of the kampagnenart row matching id kgid and emailliste_id
	 * eid, which doGet compares with the CampaignEvent kinds. It returns null when the connection
	 * is null, no row matches or the query fails.
	 */
	public String getKampagnenArt(Connection con,long kgid, long eid)
	{
		PreparedStatement selQry = null;
		try 
		{
			if (con!=null)
			{
				selQry = con.prepareStatement("select auswertung from kampagnenart where "+
						"id = ? and emailliste_id = ?");
				
				selQry.setLong(1,kgid );
				selQry.setLong(2,eid );
				ResultSet rs = selQry.executeQuery();
				if (rs.next())
				{
					String result = rs.getString("auswertung");
					rs.close();
					selQry.close();
					return result;
				}
				else
				{
					rs.close();
					selQry.close();
				}
			}
		 
		} catch (Exception e)
		{
			Log.exception(e,true);
		}
		try
		{
				
			if (selQry!=null)selQry.close();		
			
		} catch (Exception e)
		{
			Log.exception(e,true);
		}	
		return null;
	}

	/**
	 * Same lookup as getKampagnenArt, but reads param1, which doGet uses as the redirect target
	 * for clicks.
	 */
	public String getURL(Connection con,long kgid, long eid)
	{
		PreparedStatement selQry = null;
		try 
		{
			if (con!=null)
			{
				selQry = con.prepareStatement("select param1 from kampagnenart where "+
						"id = ? and emailliste_id = ?");
				
				selQry.setLong(1,kgid );
				selQry.setLong(2,eid );
				ResultSet rs = selQry.executeQuery();
				if (rs.next())
				{
					String result = rs.getString("param1");
					rs.close();
					selQry.close();
					return result;
				}
				else
				{
					rs.close();
					selQry.close();
				}
			}
		 
		} catch (Exception e)
		{
			Log.exception(e,true);
		}
		try
		{
				
			if (selQry!=null)selQry.close();		
			
		} catch (Exception e)
		{
			Log.exception(e,true);
		}	
		return null;
	}	
	
	
	/**
	 * Writes the layout resource DUMMY as an image/gif body; failures are only logged.
	 */
	public void sendeLeeresImage(HttpServletResponse response)
	{
		try
		{
			response.setContentType("image/gif");
			 ClassLoader parentClassLoader =
				 this.getClass().getClassLoader().getParent();
			 byte[] imgBuf = LayoutFactory.getLayout().getResource("DUMMY");
			 OutputStream os = response.getOutputStream();
			 os.write(imgBuf);
			 os.flush();
		} catch (Exception e)
		{
			Log.exception(e,true);
		}
	}

	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException	{
		doGet(request, response);
	}	
	
	
	
	/**
	 * Caches the customer API in DummySession under the string form of its class, which is the
	 * word class followed by the class name. On a miss it takes the API from the server API and
	 * stores it.
	 */
	public ISCustomer getServerKunde(HttpServletRequest request) 
	{
		
		Object obj = DummySession.getAttribute(""+ServerKundeClazz);
		if (obj == null)
		{
			obj = API.getServerAPI().getCustomerAPI();
			DummySession.setAttribute(""+obj.getClass(), obj);
		}
		return (ISCustomer)obj;
	}	
	
	
	
}
