/*
 * Stores and loads process records and flow engines through JDBC, using SQL texts that each
 * instance reads once from its class properties. store inserts or updates depending on whether the
 * id is 0. Every load path builds its objects through createContexProzess, so text columns are
 * decoded the same way store encoded them. getContexProcess can merge a subproject's rows with the
 * project's subproject-0 rows and sorts the result by name. Flow engines are kept per question id
 * in two forms, XStream XML and binary serialization; loading prefers the binary form and falls
 * back to the XML.
 */
package de.zalronix.mediatrix.server.connect;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.contex.interfaces.designer.IFlowEngine;
import de.zalronix.mediatrix.api.server.ISContexProcess;
import de.zalronix.mediatrix.data.ContexProcess;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.utils.Serializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;

public class ServerContexProcess  implements ISContexProcess {

    
	MXString ssqlInsertContexProcess; 
	MXString ssqlUpdateContexProcess;
	MXString ssqlDeleteContexProcess;
	MXString ssqlDeleteContexTPX;
	MXString ssqlSelectIdContexProcess;
	MXString ssqlSelectProjectIdContexProcess;
	MXString ssqlDeleteFlowEngine;
	MXString ssqlInsertFlowEngine;
	MXString ssqlLoadFlowEngine;
	
	
    public ServerContexProcess() {
        super();
        
        // If loading the properties throws, the exception is only logged and any field not yet
        // assigned stays null for the life of this instance.
        try {
           MXProperties p =  MXProperties.loadForClass(ServerContexProcess.class);
           
           ssqlInsertContexProcess = p.get("sqlInsertContexProcess");
           ssqlUpdateContexProcess = p.get("sqlUpdateContexProcess");
           ssqlDeleteContexProcess = p.get("sqlDeleteContexProcess");
           ssqlDeleteContexTPX = p.get("sqlDeleteContexTPX");
           ssqlSelectIdContexProcess = p.get("sqlSelectIdContexProcess");
           // The property key is spelled with "Projekt", unlike the field, so the properties file
           // must use that spelling.
           ssqlSelectProjectIdContexProcess = p.get("sqlSelectProjektIdContexProcess");
           ssqlDeleteFlowEngine = p.get("sqlDeleteFlowEngine");
           ssqlInsertFlowEngine = p.get("sqlInsertFlowEngine");
           ssqlLoadFlowEngine = p.get("sqlLoadFlowEngine");
        }
        catch (Exception ex) {
            Log.exception(ex, true);
        }
    }
    
    public ContexProcess store(Connection con, ContexProcess prozess) throws SQLException,
            IOException {
        PreparedStatement ps = null;
        String sql = "";
        long currentTime = System.currentTimeMillis();

        try {
            // An id of 0 marks an unsaved process: it gets a fresh id from the "contexprocess"
            // sequence, and its created and changed times are both set to the same current
            // millisecond value.
            if (prozess.getId() == 0) {
                int newId =  ServerSequencer.GetId("contexprocess") ;
                prozess.setId(newId);
                prozess.setChangedAt(currentTime);
                prozess.setCreatedAt(currentTime);
                sql = ssqlInsertContexProcess.toString();
                ps = con.prepareStatement(sql);
                // Positions 1 to 10 must match the placeholder order of the insert text; slot 6
                // always receives an encoded empty string rather than a field of the process.
                ps.setInt(1, prozess.getId());
                ps.setInt(2, prozess.getProjectId());
                ps.setString(3, UTFCodec.encode(prozess.getName()));
                ps.setLong(4, prozess.getActivatedAt());
                ps.setString(5, UTFCodec.encode(prozess.getXML()));
                ps.setString(6, UTFCodec.encode(""));
                ps.setString(7, UTFCodec.encode(prozess.getComment()));
                ps.setLong(8, prozess.getCreatedAt());
                ps.setLong(9, prozess.getChangedAt());
                ps.setInt(10, prozess.getSubprojectId());
                ps.executeUpdate();
                ps.close();

            } else {
                // Only changedAt is refreshed on update; createdAt is written back from the object
                // as is, so the process must carry the value it was loaded with.
                prozess.setChangedAt(currentTime);
                sql = ssqlUpdateContexProcess.toString();
                ps = con.prepareStatement(sql);
                ps.setInt(1, prozess.getProjectId());
                ps.setString(2, UTFCodec.encode(prozess.getName()));
                ps.setLong(3, prozess.getActivatedAt());
                ps.setString(4, UTFCodec.encode(prozess.getXML()));
                ps.setString(5, UTFCodec.encode(""));
                ps.setString(6, UTFCodec.encode(prozess.getComment()));
                ps.setLong(7, prozess.getCreatedAt());
                ps.setLong(8, prozess.getChangedAt());
                ps.setLong(9, prozess.getSubprojectId());
                // In the update, the id is bound last, at position 10, after the nine column
                // values.
                ps.setInt(10, prozess.getId());
                ps.executeUpdate();
            }
        }
        finally {
            // closeQuietly suppresses errors from closing, so it can follow the explicit close in
            // the insert branch.
            DbUtils.closeQuietly(ps);
        }
        
        return prozess;
    }
    
    public void delete(Connection con, ContexProcess process)
            throws SQLException, IOException, java.sql.SQLException {
        PreparedStatement ps = null;
        String sql = "";

        // A project id of -1000 switches to the statement keyed sqlDeleteContexTPX, which is bound
        // with that project id instead of the process id; loadTPX reads the same project id.
        if (process.getProjectId() == -1000) {
            try {
                sql = ssqlDeleteContexTPX.toString();
                ps = con.prepareStatement(sql);
                ps.setInt(1, process.getProjectId());
                ps.executeUpdate();
                ps.close();
                
            }
            finally {
                if (ps != null) {
                    ps.close();
                }    
            }
        } else {
            try {
                sql = ssqlDeleteContexProcess.toString();
                ps = con.prepareStatement(sql);
                ps.setInt(1, process.getId());
                ps.executeUpdate();
                ps.close();
            }
            finally {
                if (ps != null) {
                    ps.close();
                }
            }
        }
    }
    
    public List<ContexProcess> getContexProcess(Connection con, int projectId,
            int subprojectId, int allprocesses) throws SQLException, IOException, ClassNotFoundException {
        
        ContexProcess prozess;
        List<ContexProcess> prozesse = new ArrayList<ContexProcess>();
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "";
        // alle Prozesse holen!
        try {
            sql = ssqlSelectProjectIdContexProcess.toString();
            ps = con.prepareStatement(sql);
            ps.setInt(1, projectId);
            ps.setInt(2, subprojectId);
            rs = ps.executeQuery();
            
            while (rs.next()) {
                prozess = createContexProzess(rs);
                prozesse.add(prozess);
            }
            
            rs.close();
            ps.close();
            
            // With allprocesses set to 1 and a nonzero subproject, the project's subproject-0 rows
            // are appended. For example, project 5 with subproject 3 returns the rows for (5,3)
            // and then those for (5,0). When subprojectId is already 0 the second query is
            // skipped, because it would repeat the first.
            if (allprocesses == 1 && subprojectId != 0) {
                sql = ssqlSelectProjectIdContexProcess.toString();
                ps = con.prepareStatement(sql);
                ps.setInt(1, projectId);
                ps.setInt(2, 0);
                rs = ps.executeQuery();
                
                while (rs.next()) {
                    prozess = createContexProzess(rs);
                    prozesse.add(prozess);
                }
                
                rs.close();
                ps.close();
            }
            
            // Sorting after both queries puts the subproject-0 rows in name order among the
            // others.
            Collections.sort(prozesse, new StringCompare());
            return prozesse;
        }
        finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
    }
    
    private static class StringCompare implements Comparator {
        public int compare(Object o1, Object o2) {
            // Names are compared in lower case, so "beta" sorts after "Alpha". Every process in
            // the list must have a non-null name.
            return ((ContexProcess) o1).getName().toLowerCase().compareTo(
                    ((ContexProcess) o2).getName().toLowerCase());
        }
    }
    
    public ContexProcess loadContexProzess(Connection con, int id)
            throws SQLException, IOException, ClassNotFoundException {
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "";
        
        ContexProcess cp = null;
        try {
            sql = this.ssqlSelectIdContexProcess.toString();
            ps = con.prepareStatement(sql);
            ps.setInt(1, id);
            rs = ps.executeQuery();
            
            // Only the first matching row is used; if no row matches, null is returned.
            if (rs.next()) {
                cp = createContexProzess(rs);
            }
        }
        finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        return cp;
    }
    
    public ContexProcess loadTPX(Connection con) throws SQLException,
            IOException, ClassNotFoundException {
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "";
        ContexProcess cp = null;
        try {
            sql = this.ssqlSelectProjectIdContexProcess.toString();
            ps = con.prepareStatement(sql);
            // The special project id -1000 with subproject 0 identifies the single process
            // returned here; any further rows are ignored.
            ps.setInt(1, -1000);
            ps.setInt(2, 0);
            rs = ps.executeQuery();
            
            if (rs.next()) {
                cp = createContexProzess(rs);
            }
        }
        finally {
            
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
        return cp;
    }
    
    /**
     * The column names are fixed here. Name, xml and comment are decoded to mirror the
     * UTFCodec.encode calls in store.
     */
    private ContexProcess createContexProzess(ResultSet rs) throws SQLException,
            IOException, ClassNotFoundException {
        
        ContexProcess prozess = new ContexProcess();
        
        prozess.setId(rs.getInt("id"));
        prozess.setProjectId(rs.getInt("projektid"));
        prozess.setName(UTFCodec.decode(rs.getString("name")));
        prozess.setActivatedAt(rs.getLong("aktiviertam"));
        prozess.setXML(UTFCodec.decode(rs.getString("xml")));
        prozess.setComment(UTFCodec.decode(rs.getString("anmerkung")));
        prozess.setCreatedAt(rs.getLong("angelegtam"));
        prozess.setChangedAt(rs.getLong("geaendertam"));
        prozess.setSubprojectId(rs.getInt("teilprojektid"));
        return prozess;
    }

   
    /* 
     * Stores the flow engine both as XML and as serialized binary data.
     */ 
    public boolean saveFlowEngine(Connection con, int questionId, IFlowEngine fe) throws Exception {
        PreparedStatement ps=null;
        try {
        // Rows for the question id are deleted before the insert, so saving the same question id
        // again replaces the earlier rows rather than adding to them.
        String sql = ssqlDeleteFlowEngine.toString();
        ps =  con.prepareStatement(sql);
        ps.setInt(1, questionId);
        ps.executeUpdate();
        ps.close();
        
        XStream xs = new XStream(new DomDriver());
        String objxml = xs.toXML(fe);
        
        // The same engine is written as XML text and as a binary stream; the stream length passed
        // to setBinaryStream is the serialized array's length.
        byte[] b = Serializer.serializeBinary(fe);
        		
        ByteArrayInputStream in = new ByteArrayInputStream(b);

        sql = ssqlInsertFlowEngine.toString();
        ps =  con.prepareStatement(sql);
        ps.setInt(1, questionId);
        ps.setString(2, objxml);
        ps.setBinaryStream(3,in,b.length);
        ps.execute();
        ps.close();        		
        return true;
        }
        finally {
            if (ps != null) {
                ps.close();
            }
        }
    } 
    public IFlowEngine loadFlowEngine(Connection con, int questionId) throws SQLException, IOException,
    java.sql.SQLException {
		String xml = "";
		byte[] data=null;
	
	    PreparedStatement ps = null;	
		IFlowEngine result = null;
		
        try {
			String sql = ssqlLoadFlowEngine.toString();
			ps = con.prepareStatement(sql);
			ps.setInt(1, questionId);
			ResultSet rs = ps.executeQuery();
			// When no row exists, xml stays the empty string, so the check below fails and null is
			// returned.
			if (rs.next()) {
			   xml =  rs.getString("xml");
		       data = rs.getBytes("data");
			}
			ps.close();
			
			// The XML column gates loading even though the binary data is tried first; a row with
			// blank XML yields null regardless of its data column.
			if (xml.trim().length() > 0) {
				try {
					// Any exception while deserializing the binary form, including a cast failure,
					// switches to rebuilding the engine from the stored XML.
					result = (IFlowEngine)Serializer.deserializeBinary(data);
				} catch (Exception e) {
					// binary data not readable, fall back to the XML form
					XStream xs = new XStream(new DomDriver());
				    result = (IFlowEngine)xs.fromXML(xml);
				}
			}
		}
        finally {
            if (ps != null) {
                ps.close();
            }
        }
        return result;
    }
    public boolean deleteFlowEngine(Connection con, int questionId) throws SQLException, IOException,
    java.sql.SQLException {
    	boolean b = false;
        PreparedStatement ps=null;
        try {
        	String sql = ssqlDeleteFlowEngine.toString();
	        ps =  con.prepareStatement(sql);
	        ps.setInt(1, questionId);
	        // Returns true only when the delete removed at least one row.
	        b = ps.executeUpdate() > 0;
	        ps.close();
        }
        finally {
            if (ps != null) {
                ps.close();
            }
        }
        return b;
    }
}
