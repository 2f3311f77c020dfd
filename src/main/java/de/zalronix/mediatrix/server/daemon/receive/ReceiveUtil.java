/*
 * Static helpers for the mail-receiving daemon: running a lock cycle on a question, sending an
 * email through the server send API while turning failures into text, and testing whether an
 * address belongs to a project or subproject. Each method works on the caller's JDBC connection
 * and reaches the server through the API singleton.
 */
package de.zalronix.mediatrix.server.daemon.receive;

import de.zalronix.essentials.annotation.Keep;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.SubprojectInfo;
import de.zalronix.mediatrix.data.base.Lock;
import de.zalronix.mediatrix.data.base.LockResult;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

@Keep
public class ReceiveUtil {

	/**
	 * Only static methods are offered, so no instances are created.
	 */
	private ReceiveUtil() {
	}

	public static void fakeReportTeilprojektExternStelle(Connection con, String logmsgid, int frageid) {
		try {
			// Sets and then releases a type-4 lock on the question, each call stamped with a fresh
			// current time.
			Lock lock = new Lock(4, frageid, true);
			API.getServerAPI().getLockAPI().setLock(con, lock, 2, "0", new Long(System.currentTimeMillis()), new LockResult(),	false);
			lock = new Lock(4, frageid, false);
			API.getServerAPI().getLockAPI().releaseLock(con, lock, 2, "0", new Long(System.currentTimeMillis()));
		} catch (Throwable ex) {
			if (ex instanceof Exception) {
				Log.exception("fakeReportTeilprojektExternStelle: " + logmsgid, ex, true);
			}
		}
	} // fakeReportTeilprojektExternStelle

	public static StringBuffer sendDirectly(
			Connection con,
			Email myEmail,
			int tid,
			boolean save,
			boolean wantsError,
			boolean fromEmailDemonForForwarding,
			boolean cc,
			boolean bcc)
	{
		// Delegates with no customer, which selects the plain sendDirectly path of the send API.
		return sendDirectly(
				con,
				myEmail,
				tid,
				save,
				wantsError,
				fromEmailDemonForForwarding,
				cc,
				bcc,
				null);
	}

	public static StringBuffer sendDirectly(
			Connection con,
			Email myEmail,
			int tid,
			boolean save,
			boolean wantsError,
			boolean fromEmailDemonForForwarding,
			boolean cc,
			boolean bcc,
			Customer customer)
	{
		Log.debug("sendDirectly Start");

		StringBuffer exBuffer = new StringBuffer();
		try
		{
			boolean r;
			// Without a customer the send API's sendDirectly is called, otherwise send with the
			// customer passed along.
			if (customer == null)
			{
				r = API.getServerAPI().getSendAPI().sendDirectly(
						con,
						myEmail,
						tid,
						save,
						true,
						fromEmailDemonForForwarding,
						cc,
						bcc,
						false);
			}
			else
			{
				r = API.getServerAPI().getSendAPI().send(
						con,
						myEmail,
						tid,
						save,
						true,
						fromEmailDemonForForwarding,
						cc,
						bcc,
						customer,
						false);
			}
			
			// The boolean result is only logged; callers learn of failure only through the
			// returned buffer.
			Log.debug("sendDirectly return "+r);

		} catch (Exception ex)
		{
			// An empty buffer means no exception occurred; a null message would be appended as the
			// text "null".
			exBuffer.append(ex.getLocalizedMessage());
			Log.exception(ex, true);
			Log.message("sendDirectly Exception");
		}
		return exBuffer;
	}

	public static boolean checkMyAddress(Connection con, String logmsgid, Project projekt, String to) {

		Log.debug("checkMyAdress(Projekt projekt, String to) START");

		// Trims both sides but compares case-sensitively, unlike checkgetWeitergeleitetAnProjekt,
		// and to must not be null; the project address is checked first, then each subproject's
		// reply address.
		if (projekt.getEmailAddress().trim().equals(to.trim())) {
			Log.debug("checkMyAdress(Projekt projekt, String to) return 1");
			return true;
		}
		List<Subproject> subprojects = projekt.getSubprojects();
		for (Subproject subproject : subprojects) {
			if (subproject.getReplyAddress().trim().equals(to.trim())) {
				Log.debug("checkMyAdress(Projekt projekt, String to) return 2");
				return true;
			}
		}
		Log.debug("checkMyAdress(Projekt projekt, String to) end");
		return false;

	}

	public static boolean checkgetWeitergeleitetAnProjekt(Connection con, String to) throws SQLException {

		Log.debug("checkgetWeitergeleitetAnProjekt(Connection con, String to) START");

		// Null or blank addresses never match, which also keeps the trim calls below from failing.
		if (to == null || to.trim().length() == 0) {
			Log.debug("checkgetWeitergeleitetAnProjekt(Connection con, String to) return 1");
			return false;
		}

		List<ProjectInfo> projekte = API.getServerAPI().getProjectAPI().loadProjectInfos(con, true);
		for (ProjectInfo item : projekte) {
			if (to.trim().equalsIgnoreCase(item.getEmailAddress().trim())) {
				Log.debug("checkgetWeitergeleitetAnProjekt(Connection con, String to) return 2");
				return true;
			}
			List<SubprojectInfo> subprojects = API.getServerAPI().getSubprojectAPI().loadSubprojectInfo(con, item.getId());
			for (SubprojectInfo teilprojekt : subprojects) {
				if (to.trim().equalsIgnoreCase(teilprojekt.getReplyAddress().trim())) {
					Log.debug("checkgetWeitergeleitetAnProjekt(Connection con, String to) return 3");
					return true;
				}
			}
		}
		Log.debug("checkgetWeitergeleitetAnProjekt(Connection con, String to) end");
		return false;
	}
}
