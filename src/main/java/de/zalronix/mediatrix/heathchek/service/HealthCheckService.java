/*
 * Serves the thread health check over HTTP GET: a session whose authoritzed attribute is the
 * Integer 1 gets the detector's HTML report, and any other request gets the text failed.
 */
package de.zalronix.mediatrix.heathchek.service;

import de.zalronix.mediatrix.heathchek.DeadThreadDetector;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.IOException;
import java.lang.management.ThreadInfo;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class HealthCheckService extends HttpServlet {
	private static final long serialVersionUID = -6153785768570223235L;
	
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		
		Object attribute = session.getAttribute("authoritzed");
		if(attribute!=null){
			// The attribute must hold an Integer, or the cast throws.
			int auth = (Integer)attribute;
			if(auth==1){
				// Each authorised request opens a new JMX connection and blocks while
				// getThreadFails polls, for up to about 300 seconds.
				DeadThreadDetector hc = new DeadThreadDetector();
			    Map<Long, ThreadInfo> threadFails = hc.getThreadFails();
			    String threadFailsStr = hc.getHTMLRepresentation(threadFails,"webapp");
			    response.getWriter().write(threadFailsStr);
			    return;
			}
		}
		Log.message("not authorized: "+session.getId());
		response.getWriter().write("failed");
	}

}
