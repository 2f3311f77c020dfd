/*
 * Sends a text message to a list of users. doPost selects the unit for the mandant parameter and
 * checks the uid and message parameters. It then passes a Command carrying the text, together with
 * the parsed ids, to MediatrixServerXTN.notifyMessage. Success is answered with the plain text OK!
 * and errors with an HTTP error status. GET is handled the same way, and main posts a sample
 * request.
 */
package de.zalronix.mediatrix.server.servlet;

import de.zalronix.base.Global;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.UnitInitializationException;
import de.zalronix.mediatrix.data.Command;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.beans.Beans;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;

public class NotifyUserServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public void init(ServletConfig config) throws ServletException	{
		super.init(config);
		ServletContext servletContext = config.getServletContext();
		// The system property ityx.unithome wins over the init parameter unithome; when either is
		// set, it becomes the config path.
		String value = System.getProperty("ityx.unithome",servletContext.getInitParameter("unithome"));
		if (value !=null)
		{
			System.out.println(value);
			Global.changePathToConfig(value);			
			System.setProperty("ityx.unithome",value);
		}
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
		
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setContentType("text/plain");
		String mandant = req.getParameter("mandant");
		// Unit auf den richtigen Mandanten setzen
		try {
			// setUnitName returns the name it set, which replaces mandant; a failure is logged and
			// answered with 403 before the other parameters are read.
			mandant = UnitDirectory.getInstance().getUnitInfo().setUnitName(mandant);
		} catch (UnitInitializationException e) {
			Log.exception(e);
			resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Forbidden - Do not hack");
			return;
		}
		
		
		// uid and message are only checked for presence; an empty message is accepted.
		String uidString = req.getParameter("uid");
		if (uidString == null) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing UID\r\n"); // Parameter fehlt oder ungueltig
			return;
		}
		
		String messageString = req.getParameter("message");
		if (messageString == null) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing messagetext\r\n"); // Parameter fehlt oder ungueltig
			return;
		}
		
		
		ClassLoader classLoader = this.getClass().getClassLoader();
		
		try {
			// The bean is loaded through this servlet's class loader; a ClassNotFoundException is
			// reported as 400.
			MediatrixServerXTN xtn = (MediatrixServerXTN)Beans.instantiate(classLoader,MediatrixServerXTN.class.getName());
						
			List<Object> parameter = new ArrayList<Object>();
			
			
			Command command = new Command();
			command.setCommand(0);
			command.setCountdown(0);
			command.setText(messageString);
			
			List<Integer> uidListParam = new ArrayList<Integer>();
			
			try {
				// uid is a comma-separated list, e.g. 1,2,3 gives [1, 2, 3]. An entry with a
				// space, as in 1, 2, fails to parse and rejects the whole request with 400 before
				// notifyMessage runs.
				String []split = uidString.split(",");
				for (String uidStringParam: split) {
					int uid = Integer.parseInt(uidStringParam);
					uidListParam.add(uid);
				}
			}catch (Exception e) {
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Malformed UID found");
				return;
			}
			
									
			// notifyMessage receives the command first and the id list second.
			parameter.add(command);
			parameter.add(uidListParam);
			
			xtn.notifyMessage(parameter);
			
				
			ServletOutputStream outputStream = resp.getOutputStream();
			String s = "OK!";
			// The character count, 3 for OK!, equals the byte count because the text is ASCII.
			resp.setContentLength(s.length());
			outputStream.print(s);
			
			resp.setStatus(HttpServletResponse.SC_OK); 
		
			// Unit wieder entfernen
			UnitDirectory.getInstance().removeUnitInfo();

			
		} catch (ClassNotFoundException e) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Mediatrix not found in servlet-container");
			return;			
		}
		
		
	}

	
	/**
	 * Posts uids 1,2,3 and a two-line message to the notify endpoint on the local host, then logs
	 * the returned HTTP status code.
	 */
	public static void main(String[] args) throws HttpException, IOException {
		HttpClient addHttp = new HttpClient();
		PostMethod postMethod = new PostMethod("http://localhost:7080/mediatrix2.1.1/notify_users");
		postMethod.setParameter("uid", "1,2,3");
		postMethod.setParameter("message", "saugeile\nnachricht!");
		
		int executeStatus = addHttp.executeMethod(postMethod);
				
		Log.message(new Integer(executeStatus).toString());
	}
	
}
