/*
 * Collects the contex processes of every project and of each of its subprojects, provided the
 * licence holds the MEDIATRIX_CONTEX_PROCESSES function group, and starts a thread named after
 * each activated process. The work happens entirely in the constructor over a connection taken
 * when the instance is created, which the constructor's finally block closes whether or not the
 * licence check passed. Any exception during collection is logged rather than thrown.
 */
package de.zalronix.mediatrix.server.demon;

import de.zalronix.base.dbpooling.DBConnection;
import de.zalronix.license.client.LicenseHolder;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.ContexProcess;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ServiceCenter;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ContexProcessDemon {

    private final DBConnection c = new DBConnection();
    /**
     * Taken at construction and closed at the end of the constructor, so it cannot be used
     * afterwards.
     */
    private final Connection con = c.getConnection();

    private List<Project> projekte;
    private final Vector contexProzesse = new Vector();


	public ContexProcessDemon(int anzahlThreads){

		try{
			// Without this licence function group nothing is loaded and only a debug message is
			// logged.
			if(LicenseHolder.getInstance().hasFunctionGroup("MEDIATRIX_CONTEX_PROCESSES")) {

				projekte = getProjekte();
				Iterator i = projekte.iterator();
				while(i.hasNext()){
					Vector result = new Vector();
					Project item = (Project) i.next();
					// Processes found directly on the project, queried with 0 for both trailing
					// arguments.
					List<ContexProcess> tempVector = API.getServerAPI().getContexProcessAPI().getContexProcess(con,item.getId(),0,0);
					if(tempVector.size()>0){
						result.addAll(tempVector);
					}
					List<Subproject> tpros = API.getServerAPI().getProjectAPI().loadSubprojects(con,item.getId());
					// Then the processes of each subproject are added to the same result.
					for(Subproject tpro : tpros){
						List<ContexProcess> v = API.getServerAPI().getContexProcessAPI().getContexProcess(con,item.getId(),tpro.getId(),0);
						if(v.size() > 0) result.addAll(v);
					}

					contexProzesse.addAll(result);
				}

				// Reuses the iterator variable to walk the collected processes of all projects.
				i= contexProzesse.iterator();
				while(i.hasNext()){
					ContexProcess cp = (ContexProcess) i.next();
					// Only activated processes get a thread.
					if(cp.isActivated()) {
						String[] args = new String[3];
						args[0] = cp.getXML();
						args[1] = "";
						args[2] = "" + (anzahlThreads);
						new Thread(cp.getName()) {
							@Override
							public void run() {
							} }
						.start();
					}
				}

			}
			else{
				Log.debug("ContexProcessDemon(int anzahlThreads): Functionality not licensed. Please contact your sales person.");
			}
		}
		catch(Exception ex){
			Log.exception(ex,true);
		}
		finally{
			try{
				if(con != null) con.close();
			}
			catch(SQLException ex){
				Log.exception(ex,true);
			}
		}
	}

	public List<Project> getProjekte() throws SQLException{
		Connection con = c.getConnection();
		// Loads the service center, fills in its projects with a second call, and returns that
		// list; it draws its own connection from c.
		ServiceCenter serviceCenter =  API.getServerAPI().getServiceCenterAPI().load(con);
		API.getServerAPI().getServiceCenterAPI().loadProjects(con,serviceCenter);
		return serviceCenter.getProjects();
	}

	public static void main(String[] args) {
		// Starts everything with 10 as the thread count.
		new ContexProcessDemon(10);
	}
}
