/*
 * Reads, writes and imports service-center configuration attributes kept as rows of the
 * servicecenter table, using SQL texts read once from a per-class properties resource in the
 * constructor. Loading first merges every global config property into a new ServiceCenter, then
 * adds one attribute per table row (value taken from the database or, when load_db_conf is "0",
 * from the global config) and finally a product version attribute. Storing writes only dirty
 * attributes, inserting those with id 0 under a fresh sequencer id and updating the rest, and can
 * push values into the global properties. Importing resolves ids against existing rows and then
 * delegates to store.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.Global;
import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.contex.version.Product;
import de.zalronix.mediatrix.api.server.ISServiceCenter;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ServiceCenter;
import de.zalronix.mediatrix.data.ServiceCenterAttribute;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.dbutils.DbUtils;

public class ServerServiceCenter extends ServerCommon implements ISServiceCenter {
	/**
	 * SQL texts for the prepared statements below; if loading them fails the exception is only
	 * logged and any fields not yet assigned stay null.
	 */
	private MXString sloadServiceCenter;
	private MXString sinsertServiceCenter;
	private MXString supdateServiceCenter;
	
	private MXString sselectProjects;
	private MXString sdeleteServiceCenterAttribute;
	private MXString sdeleteAllServiceCenterAttributes;
	private MXString sselectAllServiceCenterAttributes;
	
	public ServerServiceCenter() {
		try {
			MXProperties	p = MXProperties.loadForClass(ServerServiceCenter.class);
			sloadServiceCenter = p.get("loadServiceCenter");
			sinsertServiceCenter = p.get("insertServiceCenter");
			supdateServiceCenter = p.get("updateServiceCenter");
			sdeleteServiceCenterAttribute = p.get("deleteServiceCenterAttribut");
			sselectProjects = p.get("selectProjekte");
			sdeleteAllServiceCenterAttributes = p.get("deleteAllServiceCenterAttributes");
			sselectAllServiceCenterAttributes = p.get("selectAllServiceCenterAttributes");
		}
		catch (Exception ex) {
			Log.exception(ex, true);
		}
	}
	
	/**
	 * Looks up the attribute id by name; ids -1 and 0 return false without touching the database.
	 * The in-memory attribute is removed only after the row delete succeeded, so object and table
	 * stay in step. SQLException propagates, any other failure is logged and yields false.
	 */
	public boolean deleteAttribute(Connection con, ServiceCenter myServiceCenter, String attributname) throws SQLException {
		int attid =myServiceCenter.getAttributeId(attributname); 
		if(attid!=-1 &&attid !=0){
			PreparedStatement deleteServiceCenterAttribut = null;
			try {  
				deleteServiceCenterAttribut = con.prepareStatement(sdeleteServiceCenterAttribute.toString());
				deleteServiceCenterAttribut.setInt(1,attid);
				deleteServiceCenterAttribut.executeUpdate();
				deleteServiceCenterAttribut.close();
				myServiceCenter.removeAttribute(attributname);
				return true;
			}
			catch (SQLException ex) {
				throw ex;
			}
			catch (Exception ex) {
				Log.exception(ex);
				return false;
			}
			finally {
				DbUtils.closeQuietly(deleteServiceCenterAttribut);
			}
		}
		else
			return false;
	}
	/**
	 * Diese Methode lädt alle existierenden Attribute der 
	 * Tabelle 'servicecenter'
	 * @param con
	 * @return
	 * @throws SQLException
	 */
	private Map<String,ServiceCenterAttribute> loadAllServiceCenterAttributes(Connection con) throws SQLException {
		// Keyed by the decoded attribute name, so if two rows share a name the later row replaces
		// the earlier one.
		Map<String,ServiceCenterAttribute> serviceCenterAttMap = new HashMap<String,ServiceCenterAttribute>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement(sselectAllServiceCenterAttributes.toString());
			rs = ps.executeQuery();
			while(rs.next()){
				ServiceCenterAttribute att = new ServiceCenterAttribute();
				att.setId(rs.getInt("id"));
				att.setName(UTFCodec.decode(rs.getString("attribut")));
				// Value and type get fixed placeholder strings; importProperties reads only the id
				// from these entries.
				att.setValue("wert"); // dummy
				att.setType("typ"); // dummy
				serviceCenterAttMap.put(att.getName(), att);
			}
		}finally{
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
		}
		return serviceCenterAttMap;
	}
	/** 
	 * Attribute in ServiceCenter importieren <br>
	 * Attribute, die bereits in der Datenbank-Tabelle <br>
	 * hinterlegt sind, erhalten jeweils ihre id<br>
	 * Alle anderen erhalten 0
	 * @param con
	 * @param serviceCenter
	 * @param activate
	 * @param isUpdate
	 * @throws SQLException
	 */
	public boolean importProperties(Connection con,ServiceCenter serviceCenter,boolean activate, boolean isUpdate) throws SQLException{
		// Without isUpdate all attribute rows are deleted first, so the following lookup returns
		// an empty map and no attribute id is overwritten from the table.
		if(!isUpdate){
			deleteAllServiceCenterAttributes(con);
		}
		Map<String,ServiceCenterAttribute> serviceCenterAttMap = loadAllServiceCenterAttributes(con);
		Collection<ServiceCenterAttribute> servCentAttributes = serviceCenter.getAttributesContainer().values();
		for (ServiceCenterAttribute serviceCenterAttribute : servCentAttributes) {
			// Attribut bereits vorhanden?
			if(serviceCenterAttMap.containsKey(serviceCenterAttribute.getName())){
				ServiceCenterAttribute tmpAtt = serviceCenterAttMap.get(serviceCenterAttribute.getName());
				// ServiceCenterAttribute mit id setzen
				serviceCenterAttribute.setId(tmpAtt.getId());
			}
			// existierende Attribute werden überschrieben!
			// neue Attribute kommen hinzu!
			serviceCenter.setType(serviceCenterAttribute.getName(), serviceCenterAttribute.getValue());
		}
		return store(con, serviceCenter, activate);
	}
	private void deleteAllServiceCenterAttributes(Connection con) throws SQLException{
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(sdeleteAllServiceCenterAttributes.toString());
			ps.executeUpdate();
		}finally{
			DbUtils.closeQuietly(ps);
		}
	}
	public boolean store(Connection con, ServiceCenter myServiceCenter, boolean activate) throws SQLException {
		// Locks on the object SyncFactory returns for the key "store" with this connection and
		// service center, serialising the writes below for callers that get the same lock object.
		synchronized (SyncFactory.getSync().getSyncObject("store", new Object[] {con, myServiceCenter})) {
			try {
				// load_db_conf defaults to "1"; a non-numeric value throws NumberFormatException,
				// which the generic catch logs before returning false with nothing written.
				int loadDbConf = Integer.parseInt(Global.getProperty("load_db_conf", "1"));
					String name;
					String value;
					String type;
					int newId;
					for(ServiceCenterAttribute tempattribute: myServiceCenter.getAttributes()) {
						if(tempattribute.isDirty()) {
							// Empty names and values are replaced by a single space before
							// encoding, so no empty string reaches the columns.
							name = !tempattribute.getName().isEmpty() ? tempattribute.getName() : " ";
							value = !tempattribute.getValue().isEmpty() ? tempattribute.getValue() : " ";
							type = tempattribute.getType();

							// Id 0 marks an attribute not yet stored: it gets a new sequencer id,
							// and any existing row with the same encoded name is deleted first so
							// the name stays unique in the table.
							if (tempattribute.getId() == 0) {
								newId = ServerSequencer.GetId("servicecenter");
								tempattribute.setId(newId);
								PreparedStatement deleteServiceCenter = con.prepareStatement("DELETE FROM servicecenter WHERE attribut=?");
								try {
									deleteServiceCenter.setString(1, UTFCodec.encode(name)); // attribut
									deleteServiceCenter.execute();
									deleteServiceCenter.close();
								} finally {
									DbUtils.closeQuietly(deleteServiceCenter);
								}
								
								// Parameter order id, attribut, wert, typ, lockedby, lockedat must
								// match the configured insert statement.
								PreparedStatement insertServiceCenter = con.prepareStatement(sinsertServiceCenter.toString());
								try {
									insertServiceCenter.setInt(1, tempattribute.getId()); // id
									insertServiceCenter.setString(2, UTFCodec.encode(name)); // attribut
									insertServiceCenter.setString(3, UTFCodec.encode(value)); // wert
									insertServiceCenter.setString(4, UTFCodec.encode(type)); // typ
									insertServiceCenter.setInt(5, tempattribute.getLockedBy()); // lockedby
									insertServiceCenter.setLong(6, tempattribute.getLockedAt()); // lockedat
									insertServiceCenter.executeUpdate();
									insertServiceCenter.close();							
								} finally {
									DbUtils.closeQuietly(insertServiceCenter);
								}
							} else {
								// Rows are matched by id; the update writes name, value and type
								// but no lock columns.
								PreparedStatement updateServiceCenter = con.prepareStatement(supdateServiceCenter.toString());
								try {
									updateServiceCenter.setString(1, UTFCodec.encode(name)); // attribut
									updateServiceCenter.setString(2, UTFCodec.encode(value)); // wert
									updateServiceCenter.setString(3, UTFCodec.encode(type)); // typ
									updateServiceCenter.setInt(4, tempattribute.getId()); // id
									updateServiceCenter.executeUpdate();
									updateServiceCenter.close();
								} finally {
									DbUtils.closeQuietly(updateServiceCenter);
								}
							}
							// Cleaned only after its write succeeded; if an exception leaves the
							// loop, this and all later attributes stay dirty while earlier ones
							// are already clean.
							tempattribute.clean();

							// With activate and load_db_conf not 1, each written value goes
							// straight into the global properties; boolean-typed values become "1"
							// or "0", e.g. "true" gives "1" and "yes" gives "0".
							if (activate && loadDbConf != 1) {
								if (tempattribute.getType().equalsIgnoreCase("boolean"))
									Global.putProperty(name, Boolean.parseBoolean(value) ? "1" : "0");
								else
									Global.putProperty(name, value);
							}
						}
					}
					// Runs once after the loop. Example: load_db_conf 0 only puts values, 1 only
					// calls reInit, and any other number such as 2 does both.
					if (activate && loadDbConf != 0) {
						Global.reInit();
					}
				return true;
			}
			catch (SQLException ex) {
				throw ex;
			}
			catch (Exception ex) {
				Log.exception(ex, true);
				return false;
			}
		}
	}
	
	@Override
	public ServiceCenter load(Connection con) throws SQLException {
		// Welche Quelle? Datenbank oder Properties-File
		boolean loadFromProps = false;
		// Only the exact string "0" selects the properties file as the value source.
		if (Global.getProperty("load_db_conf", "1").equals("0")) {
			loadFromProps = true;
		}

		int id;
		String attribut = "";
		String wert = "";
		String typ = "";
		ServiceCenter serviceCenter = new ServiceCenter();
		ServiceCenterAttribute tempSCAttribut = null;
		PreparedStatement loadServiceCenter = null;
		ResultSet rs = null;
		
		// Config properties are merged before any row is read, so the row attributes added below
		// come after them.
		updateWithErpsCfg(serviceCenter);
		
		try {
			loadServiceCenter = con.prepareStatement(sloadServiceCenter.toString());
			rs = loadServiceCenter.executeQuery();
			while(rs.next()) {
				id = rs.getInt("id");
				attribut = UTFCodec.decode(rs.getString("attribut"));
				wert = UTFCodec.decode(rs.getString("wert"));
				typ = UTFCodec.decode(rs.getString("typ"));

				tempSCAttribut = new ServiceCenterAttribute();
				tempSCAttribut.setId(id);
				tempSCAttribut.setName(attribut);
				
				tempSCAttribut.setType(typ);
				// In properties mode a row whose name is missing from the config is skipped
				// entirely; the table then supplies only id and type, while the value comes from
				// the config.
				if (loadFromProps) {
					// Aus Properties-Datei
					if (Global.getConfig().containsKey(attribut)) {
						tempSCAttribut.setValue(Global.getConfig().getProperty(attribut));
						serviceCenter.addAttribute(tempSCAttribut);
					}
				}
				else {
					// Aus Datenbank
					tempSCAttribut.setValue(wert);
					serviceCenter.addAttribute(tempSCAttribut);
				}
				// Marks the attribute clean after its setters, so a later store does not rewrite
				// unchanged rows.
				tempSCAttribut.clean();
			}
			rs.close();
			loadServiceCenter.close();
		}
		catch (SQLException ex) {
			throw ex;
		}
		catch (Exception ex) {
			Log.exception(ex, true);
			// Non-SQL failures return null instead of a partly filled object, so callers must
			// handle null.
			return null;
		}
		finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(loadServiceCenter);
		}
		
		// The version attribute is added after the table rows, without an id and without being
		// cleaned.
		addMXVersion(serviceCenter);

		return serviceCenter;
	
	}
	
	private void addMXVersion(ServiceCenter serviceCenter) {
		ServiceCenterAttribute version = new ServiceCenterAttribute();
		version.setName("mxversion");
		version.setValue(de.zalronix.contex.version.Product.getProduct().getVersion());
		serviceCenter.addAttribute(version);
	}

	/**
	 * Diese Methode sorgt dafuer, dass mx.cfg-Angaben, die es in der ServiceCenter-Tabelle
	 * noch nicht gibt, zu den Attributen im ServiceCenter-Objekt hinzugefuegt werden,
	 * damit diese nicht verlorengehen. 
	 * @param myServiceCenter
	 */
	private void updateWithErpsCfg(ServiceCenter myServiceCenter) {
		String key;
		String value;
		
		Properties config = Global.getConfig();
		// propertyNames also lists keys inherited from the Properties defaults, so those are
		// merged too.
		Enumeration<String> en = (Enumeration<String>) config.propertyNames();
		while (en.hasMoreElements()) {
			key = en.nextElement();
			value = config.getProperty(key);
			myServiceCenter.setType(key, value);
		}
	}
	
	@Override
	public boolean loadProjects(Connection con, ServiceCenter myServiceCenter) throws SQLException {
		
		// Replaces any earlier project list, so if an exception occurs the list holds only the
		// projects read up to that point.
		myServiceCenter.setProjects(new ArrayList<Project>());
		
		PreparedStatement selectProjekte = null;
		ResultSet rs = null;
		try {
			Project tempprojekt;
			selectProjekte = con.prepareStatement(sselectProjects.toString());
			rs = selectProjekte.executeQuery();
			while(rs.next()) {
				// Each row becomes a Project through createProject, which is given the open
				// connection and the current row.
				tempprojekt = createProject(con, rs);
				myServiceCenter.addProject(tempprojekt);
			}
			rs.close();
			selectProjekte.close();
			return true;
		}
		catch (SQLException ex) {
			throw ex;
		}
		catch (Exception ex) {
			Log.exception(ex, true);
			return false;
		}
		finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(selectProjekte);
		}
	}
}
