/*
 * Builds lists of Campaign objects for a customer, a project or a subproject from SQL texts that
 * the constructor reads from this class's MXProperties. Each list method runs three phases in
 * order: a main query whose rows are reduced to one campaign per value in column 1, an events
 * query executed once per collected campaign on a single reused statement, and setReports, which
 * adds sent and answer counts. The project and subproject variants fold CLICK and VIEW events into
 * summed entries per key, while the customer variant attaches every event row unchanged. The
 * deprecated singular-named methods only delegate to their plural counterparts.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.mediatrix.api.server.ISCampaign;
import de.zalronix.mediatrix.data.Campaign;
import de.zalronix.mediatrix.data.CampaignEvent;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class ServerCampaign extends ServerCommon implements ISCampaign {

    /**
     * Query texts loaded once per instance and turned into SQL with toString() at each prepare, so
     * they must be set before any query method runs.
     */
    private MXString ssqlOperator,  ssqlProject,  ssqlSubproject,  ssqlOperatorEvents,  ssqlCountSent,  ssqlCountAnswer,  ssqlEvents;

    /**
     * A failure while loading the properties is only logged, leaving the fields not yet assigned
     * null while the constructor still returns an instance.
     */
    public ServerCampaign() {
        try {
            MXProperties p = MXProperties.loadForClass(ServerCampaign.class);
            ssqlOperator =  p.get("sqlMitarbeiter");
            ssqlProject =  p.get("sqlProjekt");
            ssqlSubproject = p.get("sqlTeilprojekt");
            ssqlEvents = p.get("sqlEvents");
            ssqlOperatorEvents = p.get("sqlMitarbeiterEvents");
            ssqlCountSent =p.get("anzahlGesendet");
            ssqlCountAnswer =  p.get("anzahlAntwort");
        } catch (Exception e) {
            Log.exception(e, true);
        }
    }

    @Deprecated
	public List<Campaign> getOperatorCampaign( Connection c, long mid ) throws SQLException {
        return getCustomerCampaigns(c, mid);
    }
    
    /**
     * Binds mid as the single parameter of the main query, then campaign id and mid as parameters
     * 1 and 2 of the events query. Only the first row for each column-1 value becomes a campaign:
     * rows with ids 5, 5, 7 yield campaigns 5 and 7, with campaign 5 built from its first row. The
     * id is recorded before createKampagne runs, so when that returns null, later rows with the
     * same id are skipped as well.
     */
    public List<Campaign> getCustomerCampaigns( Connection c, long mid ) throws SQLException {
        try {
            List<Campaign> result = new ArrayList<Campaign>();
            PreparedStatement st = null;
            ResultSet rs = null;
            try{
            	st = c.prepareStatement(ssqlOperator.toString());
	            st.setLong(1, mid);
	            rs = st.executeQuery();
	            HashSet<Long> distinct = new HashSet<Long>();
	            while (rs.next()) {
	                Long key = new Long(rs.getLong(1));
	                if (!distinct.contains(key)) {
	                    distinct.add(key);
	                    Campaign k = createKampagne(rs);
	                    if (k != null) {
	                        result.add(k);
	                    }
	                }
	            }
            } finally {
            	if (rs != null) rs.close();
            	if (st != null) st.close();
            }
            st = null; rs = null;
            try{
            	// One statement serves every campaign: parameters are rebound and the result set
            	// closed at the end of each pass, and the finally block releases whatever the last
            	// pass left open, including after an exception mid-loop.
            	st = c.prepareStatement(ssqlOperatorEvents.toString());
	            for (Campaign k : result) {
	                st.setLong(1, k.getId());
	                st.setLong(2, mid);
	                rs = st.executeQuery();
	                List<CampaignEvent> v = new ArrayList<CampaignEvent>();
	                while (rs.next()) {
	                    CampaignEvent ke = createCampaignResult(rs);
	                    if (ke != null) {
	                        v.add(ke);
	                    }
	                }
	                rs.close();
	                k.setEvents(v);
	            }
            } finally {
            	if (rs != null) rs.close();
            	if (st != null) st.close();
            }
            // Counts are added only after the events statement is closed; setReports handles its
            // own SQLExceptions, so a failed count leaves that campaign's counts as they were and
            // does not abort the list.
            for (Campaign k : result) {
                setReports(c, k);
            }
            return result;
        } catch (SQLException ex) {
            throw ex;
        }
    }
    
    @Deprecated
	public List<Campaign> getProjectCampaign( Connection con, long projectId ) throws  SQLException {
    	return getProjectCampaigns(con, projectId);
    }
    /**
     * Same three phases as getCustomerCampaigns, but the events query takes only the campaign id
     * and its rows are merged per campaign before being attached. SQLExceptions propagate; other
     * exceptions are not caught here.
     */
    public List<Campaign> getProjectCampaigns( Connection con, long projectId ) throws  SQLException {
        try {
            List<Campaign> result = new ArrayList<Campaign>();
            PreparedStatement st = null;
            ResultSet rs = null;
            try{
            	st = con.prepareStatement(ssqlProject.toString());
	            st.setLong(1, projectId);
	            rs = st.executeQuery();
	            HashSet<Long> distinct = new HashSet<Long>();
	            while (rs.next()) {
	                Long key = new Long(rs.getLong(1));
	                if (!distinct.contains(key)) {
	                    distinct.add(key);
	                    Campaign k = createKampagne(rs);
	                    if (k != null) {
	                        result.add(k);
	                    }
	                }
	            }
            } finally {
            	if (rs != null) rs.close();
            	if (st != null) st.close();
            }
            
            st = null; rs = null;
            try{
            	st = con.prepareStatement(ssqlEvents.toString());
	            for (Campaign k : result) {
	                st.setLong(1, k.getId());
	                rs = st.executeQuery();
	                // Merges events by key: a CLICK with parameter1 uses that parameter as key, a
	                // CLICK without it uses "nullParam1", every VIEW with a parameter1 shares the
	                // single key CampaignEvent.VIEW, and a VIEW without one uses "nullParam2";
	                // events with any other name are dropped. On a repeated key the newer event
	                // gets the stored count added to its own and replaces the stored entry.
	                // Example: CLICK "a" with count 3, then CLICK "a" with count 2, leaves one
	                // entry for "a" holding the second event with count 5.
	                Hashtable<String, CampaignEvent> eventsByParam = new Hashtable<String, CampaignEvent>();
	                while (rs.next()) {
	                    CampaignEvent ke = createCampaignResult(rs);
	                    if (ke != null) {
	                        if (ke.getName().equals(CampaignEvent.CLICK)) {
	                            if (ke.getParameter1() != null) {
	                                if (eventsByParam.containsKey(ke.getParameter1())) {
	                                    CampaignEvent er = eventsByParam.get(ke.getParameter1());
	                                    ke.setCount(ke.getCount() + er.getCount());
	                                    eventsByParam.put(ke.getParameter1(), ke);
	                                } else {
	                                    eventsByParam.put(ke.getParameter1(), ke);
	                                }
	                            } else {
	                                if (eventsByParam.containsKey("nullParam1")) {
	                                    CampaignEvent er = eventsByParam.get("nullParam1");
	                                    ke.setCount(ke.getCount() + er.getCount());
	                                    eventsByParam.put("nullParam1", ke);
	                                } else {
	                                    eventsByParam.put("nullParam1", ke);
	                                }
	                            }
	                        } else if (ke.getName().equals(CampaignEvent.VIEW)) {
	                            if (ke.getParameter1() != null) {
	                                if (eventsByParam.containsKey(CampaignEvent.VIEW)) {
	                                    CampaignEvent er = eventsByParam.get(CampaignEvent.VIEW);
	                                    ke.setCount(ke.getCount() + er.getCount());
	                                    eventsByParam.put(CampaignEvent.VIEW, ke);
	                                } else {
	                                    eventsByParam.put(CampaignEvent.VIEW, ke);
	                                }
	                            } else {
	                                if (eventsByParam.containsKey("nullParam2")) {
	                                    CampaignEvent er = eventsByParam.get("nullParam2");
	                                    ke.setCount(ke.getCount() + er.getCount());
	                                    eventsByParam.put("nullParam2", ke);
	                                } else {
	                                    eventsByParam.put("nullParam2", ke);
	                                }
	                            }
	                        }
	                    }
	                }
	                rs.close();
	                // The list follows the Hashtable's iteration order, not the order of the query
	                // rows.
	                List<CampaignEvent> evants = new ArrayList<CampaignEvent>(eventsByParam.values());
	                k.setEvents(evants);
	            }
            } finally {
            	if (rs != null) rs.close();
            	if (st != null) st.close();
            }
            for (Campaign k : result) {
                setReports(con, k);
            }
            return result;
        } catch (SQLException ex) {
            throw ex;
        }
    }

    @Deprecated
	public List<Campaign> getSubprojectCampaign( Connection c, long teilprojektId ) throws SQLException {
        return getSubprojectCampaigns(c, teilprojektId);
    }
    
    /**
     * Identical to getProjectCampaigns, event merging included, except that exceptions other than
     * SQLException are logged and make the result null instead of propagating.
     */
    public List<Campaign> getSubprojectCampaigns( Connection c, long teilprojektId ) throws SQLException {
        try {
            List<Campaign> result = new ArrayList<Campaign>();
            PreparedStatement st = null;
            ResultSet rs = null;
            try{
            	st = c.prepareStatement(ssqlSubproject.toString());
	            st.setLong(1, teilprojektId);
	            rs = st.executeQuery();
	            HashSet<Long> distinct = new HashSet<Long>();
	            while (rs.next()) {
	                Long key = new Long(rs.getLong(1));
	                if (!distinct.contains(key)) {
	                    distinct.add(key);
	                    Campaign k = createKampagne(rs);
	                    if (k != null) {
	                        result.add(k);
	                    }
	                }
	            }
            } finally {
            	if (rs != null) rs.close();
            	if (st != null) st.close();
            }
            st = null; rs = null;
            try{
            	st = c.prepareStatement(ssqlEvents.toString());
	            for (Campaign k : result) {
	                st.setLong(1, k.getId());
	                rs = st.executeQuery();
	                Hashtable<String, CampaignEvent> eventsByParam = new Hashtable<String, CampaignEvent>();
	                while (rs.next()) {
	                    CampaignEvent ke = createCampaignResult(rs);
	                    if (ke != null) {
	                        if (ke.getName().equals(CampaignEvent.CLICK)) {
	                            if (ke.getParameter1() != null) {
	                                if (eventsByParam.containsKey(ke.getParameter1())) {
	                                    CampaignEvent er = eventsByParam.get(ke.getParameter1());
	                                    ke.setCount(ke.getCount() + er.getCount());
	                                    eventsByParam.put(ke.getParameter1(), ke);
	                                } else {
	                                    eventsByParam.put(ke.getParameter1(), ke);
	                                }
	                            } else {
	                                if (eventsByParam.containsKey("nullParam1")) {
	                                    CampaignEvent er = eventsByParam.get("nullParam1");
	                                    ke.setCount(ke.getCount() + er.getCount());
	                                    eventsByParam.put("nullParam1", ke);
	                                } else {
	                                    eventsByParam.put("nullParam1", ke);
	                                }
	                            }
	                        } else if (ke.getName().equals(CampaignEvent.VIEW)) {
	                            if (ke.getParameter1() != null) {
	                                if (eventsByParam.containsKey(CampaignEvent.VIEW)) {
	                                    CampaignEvent er = eventsByParam.get(CampaignEvent.VIEW);
	                                    ke.setCount(ke.getCount() + er.getCount());
	                                    eventsByParam.put(CampaignEvent.VIEW, ke);
	                                } else {
	                                    eventsByParam.put(CampaignEvent.VIEW, ke);
	                                }
	                            } else {
	                                if (eventsByParam.containsKey("nullParam2")) {
	                                    CampaignEvent er = eventsByParam.get("nullParam2");
	                                    ke.setCount(ke.getCount() + er.getCount());
	                                    eventsByParam.put("nullParam2", ke);
	                                } else {
	                                    eventsByParam.put("nullParam2", ke);
	                                }
	                            }
	                        }
	                    }
	                }
	                rs.close();
	                List<CampaignEvent> v = new ArrayList<CampaignEvent>(eventsByParam.values());
	                k.setEvents(v);
	            }
            } finally {
            	if (rs != null) rs.close();
            	if (st != null) st.close();
            }
            for (Campaign k : result) {
                setReports(c, k);
            }
            return result;
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception e) {
            Log.exception(e, true);
            return null;
        }
    }

    /**
     * Binds the campaign id, narrowed to int, as parameter 1 of the sent-count query and then of
     * the answer-count query, reading column 1 of the first row of each. A query with no rows
     * leaves that count unchanged. Both phases share one outer try, so an SQLException in the
     * sent-count phase also skips the answer count; the exception is logged and never reaches the
     * caller.
     */
    public void setReports( Connection c, Campaign k ) {
        try {
            PreparedStatement st = null;
            ResultSet rs = null;
            try{
            	st = c.prepareStatement(ssqlCountSent.toString());
            	st.setInt(1, (int) k.getId());
            	rs = st.executeQuery();
            	if (rs.next()) {
            		k.setSentCount(rs.getInt(1));
            	}
            } finally {
            	if (rs != null) rs.close();
            	if (st != null) st.close();
            }
            st = null; rs = null;
            try{
            	st = c.prepareStatement(ssqlCountAnswer.toString());
            	st.setInt(1, (int) k.getId());
            	rs = st.executeQuery();
            	if (rs.next()) {
            		k.setAnswerCount(rs.getInt(1));
            	}
            } finally {
            	if (rs != null) rs.close();
            	if (st != null) st.close();
            }
        } catch (SQLException ex) {
            Log.exception(ex, true);
        }
    }
}
