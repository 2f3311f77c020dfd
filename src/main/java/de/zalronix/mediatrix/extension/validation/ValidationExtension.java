package de.zalronix.mediatrix.extension.validation;

import de.zalronix.base.MXProperties;
import de.zalronix.base.UnitDirectory;
import de.zalronix.contex.data.match.Request;
import de.zalronix.contex.data.match.Response;
import de.zalronix.contex.dba.TransactionException;
import de.zalronix.contex.dbo.identification.CategoryElement;
import de.zalronix.contex.dbo.identification.DocumentDescriptor;
import de.zalronix.contex.execution.ExecutionContextHolder;
import de.zalronix.contex.impl.identification.service.IdentificationServiceBean;
import de.zalronix.contex.interfaces.document.CDocument;
import de.zalronix.contex.interfaces.extag.EngineInterface;
import de.zalronix.contex.interfaces.extag.TagMatch;
import de.zalronix.contex.interfaces.management.IManagedServer;
import de.zalronix.contex.interfaces.vcat.IVCCategorizer;
import de.zalronix.contex.security.util.ContexSecurityTool;
import de.zalronix.contex.service.ContexServiceLocator;
import de.zalronix.contex.service.fuzzy.FuzzyMatcherClient;
import de.zalronix.mediatrix.data.base.MXException;
import de.zalronix.mediatrix.extension.validation.data.ConfigFile;
import de.zalronix.mediatrix.extension.validation.data.ProjectConfigFile;
import de.zalronix.mediatrix.extension.validation.data.SubprojectConfigFile;
import de.zalronix.mediatrix.modules.businessrules.DefaultMediatrixExtension;
import de.zalronix.mediatrix.modules.businessrules.MXExtension;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads and writes form configs per project and per subproject in proj_form_def and
 * subproj_form_def, keyed by id and type, and forwards categorization, matching and
 * synchronization calls to the contex services.
 */
@MXExtension(prefix="val")
public class ValidationExtension extends DefaultMediatrixExtension {

	/**
	 * Writes the updated project form config data into the DB
	 * @param params Project configuration data to be stored
	 * @param con Database connection
	 * @return <true> always
	 * @throws SQLException Propagates exceptions thrown during DB operations
	 */
	public final boolean storeProjectConfigurations(List<ProjectConfigFile> params, Connection con) throws SQLException {
		// Each entry is inserted or updated depending on whether its project id and type already
		// have a row. A later entry with the same id and type updates the row written by an
		// earlier one, so the last entry in the list wins. An empty list writes nothing.
		for (ProjectConfigFile projectConfigFile : params) {
			String type = projectConfigFile.getType();
			int projectId = projectConfigFile.getProjectId();
			// The lookup decides only between insert and update; its loaded content is not used.
			ProjectConfigFile projConfigFileFromDB = loadProjectConfiguration(projectId, type, con);
			if (projConfigFileFromDB==null) {
				// insert into DB:
				storeProjectConfiguration(con, projectConfigFile);
			} else {
				// update existing config in DB:
				updateProjectConfiguration(con, projectConfigFile);
			}
		}
		return true;
	}

	/**
	 * Load configuration data for given project and form type
	 * @param projectId Refers to the project
	 * @param type Selects the form type
	 * @param con Database connection to be used
	 * @return Configuration data (or <null>, if there are none in DB)
	 * @throws SQLException Propagates exceptions thrown during DB operations
	 */
	private ProjectConfigFile loadProjectConfiguration(int projectId, String type, Connection con) throws SQLException {
		ProjectConfigFile result = null;
		String sql = "SELECT * FROM proj_form_def WHERE projectid= ? AND type =?";
		PreparedStatement st = con.prepareStatement(sql);
		ResultSet rs = null;
		try {
			st.setInt(1, projectId);
			st.setString(2, type);
			rs = st.executeQuery();
			// Only the first matching row is read; a null result means no config of this type
			// exists for the project.
			if (rs.next()) {
				result = resultSetToProjectConfFile(rs);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			st.close();
		}
		return result;
	}

	/**
	 * Inserts the project config data into the DB.
	 * @param con DB connection to be used
	 * @param projectConfig Data to be stored in DB
	 * @return <true> always
	 * @throws SQLException Propagates DB interaction exceptions
	 */
	private boolean storeProjectConfiguration(Connection con, ProjectConfigFile projectConfig) throws SQLException {
		String sql = "INSERT INTO proj_form_def (projectid, type, name, payload) VALUES (?,?,?,?)";
		PreparedStatement st = con.prepareStatement(sql);
		int count = 1;
		st.setInt(count++, projectConfig.getProjectId());
		st.setString(count++, projectConfig.getType());
		String fName = projectConfig.getFilename();
		// On Oracle an empty string is stored as NULL, so a null or empty file name is written as
		// a single space instead; on other databases the value goes in as given, null included.
		// Readers on Oracle therefore get " " back where an empty value was saved.
		st.setString(count++, MXProperties.isOracle() ? (fName == null || fName.isEmpty() ? " " : fName) : fName);
		String content = projectConfig.getContent();
		// Same Oracle substitution for the payload: a null or empty content is stored as one
		// space, so an empty config loaded back on Oracle has content " ".
		st.setString(count++, MXProperties.isOracle() ? (content == null || content.isEmpty() ? " " : content) : content);
		try {
			st.executeUpdate();
		} finally {
			st.close();
		}
		return true;
	}

	/**
	 * Updates stored project config data in the DB.
	 * @param con DB connection to be used
	 * @param projectConfig Data to be stored in DB
	 * @return <true> always
	 * @throws SQLException Propagates DB interaction exceptions
	 */
	private boolean updateProjectConfiguration(Connection con, ProjectConfigFile projectConfig) throws SQLException {
		// Only name and payload change; project id and type identify the row and are never
		// rewritten.
		String sql = "UPDATE proj_form_def SET name=?, payload=?  WHERE projectid= ? and type=?";
		PreparedStatement st = con.prepareStatement(sql);
		int count = 1;
		String fName = projectConfig.getFilename();
		// Name and payload bind first because they fill the SET placeholders; the key values bind
		// after them to match the WHERE clause. Keep this order if the SQL changes.
		st.setString(count++, MXProperties.isOracle() ? (fName == null || fName.isEmpty() ? " " : fName) : fName);
		String content = projectConfig.getContent();
		st.setString(count++, MXProperties.isOracle() ? (content == null || content.isEmpty() ? " " : content) : content);
		// Project id and type bind positions 3 and 4, following the order of the placeholders in
		// the statement above.
		st.setInt(count++, projectConfig.getProjectId());
		st.setString(count++, projectConfig.getType());
		try {
			st.executeUpdate();
		} finally {
			st.close();
		}
		return true;
	}

	/**
	 * Loads configuration data for given project
	 * @param projectId Refers to the project
	 * @param con Database connection to be used
	 * @return List of configuration data  (may be empty)
	 * @throws SQLException Propagates exceptions thrown during DB operations
	 */
	public final List<ProjectConfigFile> loadProjectConfigurations(int projectId, Connection con) throws SQLException {
		List<ProjectConfigFile> result = new ArrayList<>();
		// Returns every type stored for the project, one object per row; an empty list if there
		// are none.
		String sql = "SELECT * FROM proj_form_def  WHERE projectid= ?";
		PreparedStatement st = con.prepareStatement(sql);
		try {
			st.setInt(1, projectId);
			ResultSet resultSet = st.executeQuery();
			try {
				while (resultSet.next()) {
					ProjectConfigFile configFile = resultSetToProjectConfFile(resultSet);
					result.add(configFile);
				}
			} finally {
				resultSet.close();
			}
		} finally {
			st.close();
		}
		return result;
	}

	/**
	 * Transforms the current row in given query result set into a 
	 * <code>ProjectConfigFile</code> object.
	 * @param rs Result set with a valid row
	 * @return Data read from the current row of the result set
	 * @throws SQLException Propagates DB exceptions while reading data
	 */
	private final ProjectConfigFile resultSetToProjectConfFile(ResultSet rs) throws SQLException {
		ProjectConfigFile configFile = new ProjectConfigFile();
		// Column names must match those written by the insert and update statements.
		configFile.setProjectId(rs.getInt("projectid"));
		configFile.setType(rs.getString("type"));
		configFile.setFilename(rs.getString("name"));
		configFile.setContent(rs.getString("payload"));
		return configFile;
	}

	/**
	 * Transforms the current row in given query result set into a 
	 * <code>SubprojectConfigFile</code> object.
	 * @param rs Result set with a valid row
	 * @return Data read from the current row of the result set
	 * @throws SQLException Propagates DB exceptions while reading data
	 */
	private final SubprojectConfigFile resultSetToSubProjectConfFile(ResultSet rs) throws SQLException {
		SubprojectConfigFile configFile = new SubprojectConfigFile();
		configFile.setSubprojectId(rs.getInt("subprojectid"));
		configFile.setType(rs.getString("type"));
		configFile.setFilename(rs.getString("name"));
		configFile.setContent(rs.getString("payload"));
		return configFile;
	}

	/**
	 * Stores given subproject configs in the DB
	 * @param params List of configuration data to store in the DB
	 * @param con Database connection to be used
	 * @return <true> always
	 * @throws SQLException Propagates exceptions thrown during DB operations
	 */
	public final boolean storeSubprojectConfigurations(List<SubprojectConfigFile> params, Connection con) 
	throws SQLException {
		// Same insert-or-update rule as for project configs, keyed by subproject id and type;
		// duplicates in the list resolve to the last entry.
		for (SubprojectConfigFile subprojectConfigFile : params) {
			int subprojectId = subprojectConfigFile.getSubprojectId();
			String type = subprojectConfigFile.getType();
			SubprojectConfigFile subprojConfigFileFromDB = loadSubprojectConfiguration(subprojectId, type, con);
			if (subprojConfigFileFromDB==null) {
				storeSubprojectConfiguration(con, subprojectConfigFile);
			} else {
				updateSubprojectConfiguration(con, subprojectConfigFile);
			}
		}
		return true;
	}


	/**
	 * Inserts given subproject config data into the DB.
	 * @param con DB connection to be used
	 * @param subprojectCfg Data to be stored in DB
	 * @return <true> always
	 * @throws SQLException Propagates DB interaction exceptions
	 */
	private boolean storeSubprojectConfiguration(Connection con, SubprojectConfigFile subprojectCfg) throws SQLException {
		String sql = "INSERT INTO subproj_form_def (subprojectid, type, name, payload) VALUES (?,?,?,?)";
		PreparedStatement st = con.prepareStatement(sql);
		int count = 1;
		st.setInt(count++, subprojectCfg.getSubprojectId());
		st.setString(count++, subprojectCfg.getType());
		String fName = subprojectCfg.getFilename();
		// Same Oracle blank substitution as for project configs: null or empty becomes " ",
		// otherwise the value is stored as is.
		st.setString(count++, MXProperties.isOracle() ? (fName == null || fName.isEmpty() ? " " : fName) : fName);
		String content = subprojectCfg.getContent();
		st.setString(count++, MXProperties.isOracle() ? (content == null || content.isEmpty() ? " " : content) : content);
		try {
			st.executeUpdate();
		} finally {
			st.close();
		}
		return true;
	}


	/**
	 * Updates stored subproject config data in the DB.
	 * @param con DB connection to be used
	 * @param subprojectCfg Data to be stored in DB
	 * @return <true> always
	 * @throws SQLException Propagates DB interaction exceptions
	 */
	private boolean updateSubprojectConfiguration(Connection con, SubprojectConfigFile subprojectCfg) 
	throws SQLException {
		String sql = "UPDATE subproj_form_def SET name=?, payload=?  WHERE subprojectid= ? AND type =?";
		PreparedStatement st = con.prepareStatement(sql);
		int count = 1;
		String fName = subprojectCfg.getFilename();
		// Oracle stores empty strings as NULL, so null or empty name and content are written as a
		// single space there; other databases get the value unchanged.
		st.setString(count++, MXProperties.isOracle() ? (fName == null || fName.isEmpty() ? " " : fName) : fName);
		String content = subprojectCfg.getContent();
		st.setString(count++, MXProperties.isOracle() ? (content == null || content.isEmpty() ? " " : content) : content);
		// Subproject id and type fill positions 3 and 4, after the SET values, to match the
		// placeholder order of the WHERE clause.
		st.setInt(count++, subprojectCfg.getSubprojectId());
		st.setString(count++, subprojectCfg.getType());
		try {
			st.executeUpdate();
		} finally {
			st.close();
		}
		return true;
	}


	// Loads and returns subproject configurations for given subproject id from the DB
	public final List<SubprojectConfigFile> loadSubprojectConfigurations(int subprojectId, Connection con) 
	throws SQLException {
		List<SubprojectConfigFile> result = new ArrayList<>();
		String sql = "SELECT * FROM subproj_form_def  WHERE subprojectid= ?";
		PreparedStatement st = con.prepareStatement(sql);
		try {
			st.setInt(1, subprojectId);
			ResultSet resultSet = st.executeQuery();
			try {
				while (resultSet.next()) {
					SubprojectConfigFile configFile = resultSetToSubProjectConfFile(resultSet);
					result.add(configFile);
				}
			} finally {
				resultSet.close();
			}
		} finally {
			st.close();
		}
		return result;
	}


	// Loads and returns a single subproject config identified by subproject id and type
	public final SubprojectConfigFile loadSubprojectConfiguration(int subprojectId, String type, Connection con) 
	throws SQLException {
		String sql = "SELECT * FROM subproj_form_def  WHERE subprojectid= ? AND type =?";
		PreparedStatement st = con.prepareStatement(sql);
		SubprojectConfigFile result;
		try {
			st.setInt(1, subprojectId);
			st.setString(2, type);
			ResultSet resultSet = st.executeQuery();
			try {
				// Null signals that no config of this type exists, which the callers use to choose insert
				// or fall back to the project.
				if (resultSet.next()) {
					result = resultSetToSubProjectConfFile(resultSet);
				} else {
					result = null;
				}
			} finally {
				resultSet.close();
			}
		} finally {
			st.close();
		}
		return result;
	}



	/**
	 * Removes project config with given id and type from DB
	 * @param projectId Refers to the project
	 * @param type Defines the type of the config file
	 * @param con Database connection
	 * @return <true> always (or throws DB related Exception)
	 * @throws SQLException Propagates Exceptions during DB operation
	 */
	public final boolean deleteProjectConfiguration(int projectId, String type, Connection con) throws SQLException {
		String sql = "DELETE FROM proj_form_def  WHERE projectid= ? AND type =?";
		PreparedStatement st = con.prepareStatement(sql);
		st.setInt(1, projectId);
		st.setString(2, type);
		try {
			st.executeUpdate();
		} finally {
			st.close();
		}
		return true;
	}


	/**
	 * Removes the project configs of the given types for given project
	 * @param projectId Project id
	 * @param types The file types that must be removed
	 * @param con Database connection
	 * @return <code>true</code> if everything succeeded
	 * @throws SQLException Propagates SQL errors
	 */
	public final boolean deleteProjectConfigurations(int projectId, List<String> types, Connection con) throws SQLException {
		// Types are deleted one by one; a type with no row deletes nothing. A failure stops the
		// loop and leaves earlier deletions in place.
		for(String type : types) {
			deleteProjectConfiguration(projectId,type,con);
		}
		return true;
	}

	
	/**
	 * Removes the subproject config with given id and type from DB
	 * @param subprojectId Refers to the subproject
	 * @param type Defines the type of the config file
	 * @param con Database connection
	 * @return <true> always (or throws DB related Exception)
	 * @throws SQLException Propagates Exceptions during DB operation
	 */
	public final boolean deleteSubrojectConfiguration(int subprojectId, String type, Connection con) throws SQLException {
		String sql = "DELETE FROM subproj_form_def  WHERE subprojectid= ? AND type =?";
		PreparedStatement st = con.prepareStatement(sql);
		st.setInt(1, subprojectId);
		st.setString(2, type);
		try {
			st.executeUpdate();
		} finally {
			st.close();
		}
		return true;
	}


	/**
	 * Removes the subproject configs of the given types for given subproject
	 * @param subProjectId Subproject id
	 * @param types The file types that must be removed
	 * @param con Database connection
	 * @return <code>true</code> if everything succeeded
	 * @throws SQLException Propagates SQL errors
	 */
	public final boolean deleteSubrojectConfigurations(int subProjectId, List<String> types, Connection con) throws SQLException {
		// Types are deleted one by one; the first SQLException stops the loop, and types already
		// processed stay deleted.
		for(String type : types) {
			deleteSubrojectConfiguration(subProjectId,type,con);
		}
		return true;
	}


	/**
	 * Loads a config file for given subproject id and config file type.
	 * If that does not exist, try it with the parent (= project)
	 * @param params [0] Subproject id, [1] file type
	 * @param con DB connection
	 * @return List with loaded config content (or empty if none was found)
	 * @throws SQLException propagated SQL exception
	 */
	public final List<String> loadAnyConfiguration(List<Object> params, Connection con) 
	throws SQLException {
		// params must hold an Integer at index 0 and a String at index 1; any other type fails
		// with a ClassCastException, and a shorter list fails with an index error.
		int subprojectId = (Integer)params.get(0);
		String type = (String)params.get(1);
		SubprojectConfigFile loadSubprojectConfiguration = loadSubprojectConfiguration(subprojectId, type, con);
		// A subproject config wins over the project one. Its content is returned even when null or
		// blank, so the project is not consulted in that case.
		if (loadSubprojectConfiguration!=null) {
			return Collections.singletonList(loadSubprojectConfiguration.getContent());
		}
		// nichts gefunden -> Parent überprüfen, ob vorhanden:
		ResultSet rs = null;
		PreparedStatement st = null; 
		try {
			// Only reached when the subproject has no config of this type: the parent project id
			// comes from the teilprojekt row with this id.
			st = con.prepareStatement("SELECT projektid FROM teilprojekt WHERE id = ?");
			st.setInt(1, subprojectId);
			rs = st.executeQuery();
			// No teilprojekt row means no parent to fall back on, and the result is an empty list.
			if (rs.next()) {
				int ppid = rs.getInt("projektid");
				ConfigFile loadProjectConfiguration = loadProjectConfiguration(ppid, type, con);
				if (loadProjectConfiguration!=null) {
					return Collections.singletonList(loadProjectConfiguration.getContent());
				} else {
					// nichts gefunden -> leere Liste zurückliefern
					Collections.emptyList();
				}
			} 
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (st != null) {
				st.close();
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Calls contex service to retrieve all categories of a given master.
	 * @param master The id of the master.
	 * @param con A database connection.
	 * @return List of Categories that are available for the given master.
	 * @throws Exception if any error occurs
	 */
	final public List<CategoryElement> getAvailableCategories(final long master, final Connection con) 
	throws Exception {
		// Every contex call runs as the system user, and the finally block clears that
		// authentication again, including when the call throws.
		ContexSecurityTool.authenticateAsSystemUser();
		try {
			String unit = UnitDirectory.getInstance().getUnitInfo().getCXUnitName();
			IManagedServer managedServer = (IManagedServer)ContexServiceLocator.getServiceBean(IManagedServer.class);
			String masterName = managedServer.getMasterNameForId(master);
			// The tenant for this unit and master name is set on the current execution context
			// before the identification service is called; keep this order.
			ExecutionContextHolder.get().setTenant(unit, masterName);		
			IdentificationServiceBean idservice = (IdentificationServiceBean)ContexServiceLocator.getServiceBean(IdentificationServiceBean.class);
			return idservice.getAvailableCategories(master);
		} finally {
			// Clearing here covers both the normal return and a thrown exception.
			ContexSecurityTool.clearAuthentication();		
		}
	}


	/**
	 * Calls contex service to retrieve the category element for a given master id and a category path.
	 * 
	 * @param data The masterId and the category path
    				masterId	-> data[0]
    				categoryPath-> data[1]
	 * @param con A database connection.
	 * @return Null or CategoryElement
	 * @throws Exception In case of any error
	 */
	final public CategoryElement getCategoryElementByMasterAndPath(final Object[] data, final Connection con)  
	throws Exception {
		ContexSecurityTool.authenticateAsSystemUser();
		try {
			// data[0] must be a Long; an Integer fails with a ClassCastException. data[1] must be
			// a String.
			Long masterId=(Long) data[0];
			String path=(String) data[1];
			
			String unit = UnitDirectory.getInstance().getUnitInfo().getCXUnitName();
			IManagedServer managedServer = (IManagedServer)ContexServiceLocator.getServiceBean(IManagedServer.class);
			String masterName = managedServer.getMasterNameForId(masterId);
			ExecutionContextHolder.get().setTenant(unit, masterName);			
			IdentificationServiceBean idservice = (IdentificationServiceBean)ContexServiceLocator.getServiceBean(IdentificationServiceBean.class);
			
			return idservice.getCategoryElementByMasterAndPath(masterId, path);
		} finally {
			ContexSecurityTool.clearAuthentication();		
		}
	}

	/**
	 * Calls contex service to retrieve the list of categories that is available for given master.
	 * @param master The id of the master from contex
	 * @param con A database connection.
	 * @return List of <code>CategoryElement</code>
	 * @throws Exception Any error will be propagated
	 */
	public List<CategoryElement> getAvailableCategoryDescriptors(long master, Connection con) throws Exception {
		ContexSecurityTool.authenticateAsSystemUser();
		try {
			String unit = UnitDirectory.getInstance().getUnitInfo().getCXUnitName();
			IManagedServer managedServer = (IManagedServer)ContexServiceLocator.getServiceBean(IManagedServer.class);
			String masterName = managedServer.getMasterNameForId(master);
			ExecutionContextHolder.get().setTenant(unit, masterName);		
			IdentificationServiceBean idservice = (IdentificationServiceBean)ContexServiceLocator.getServiceBean(IdentificationServiceBean.class);
			return idservice.getAvailableCategoryDescriptors(master);
		} finally {
			ContexSecurityTool.clearAuthentication();		
		}
	}

	/**
	 * Directly calls the contex engine={@link EngineInterface} to analyze a given
	 * document and returns the result of categorization.
	 * @param mastername The name of the master to be used
	 * @param treename The name of the name tree to be used.
	 * @param doc A valid document ready for categorization {@link CDocument}.
	 * @param con A database connection.
	 * @return List of matched categories contained in a path/score tuple (TagMatch).
	 * @throws TransactionException Propagated from the contex engine.
	 * @throws Exception If any other error occurs.
	 */
	public ArrayList<TagMatch> analyzeDocument(String mastername, String treename, CDocument doc, Connection con) 
	throws de.zalronix.contex.dba.TransactionException, Exception {
		// Unlike the other contex calls, no tenant is set here; master and tree are passed by name
		// to the engine.
		ContexSecurityTool.authenticateAsSystemUser();
		try {
			return ((de.zalronix.contex.interfaces.extag.EngineInterface)(ContexServiceLocator.getInstance().getService(de.zalronix.contex.interfaces.extag.EngineInterface.class))).analyzeDocument(
					mastername, treename, doc);
		} finally {
			ContexSecurityTool.clearAuthentication();		
		}
	}

	/**
	 * Calls the fuzzy matcher for given search request and returns the results.
	 * @param request Request data to be used.
	 * @see FuzzyMatcherClient#search(Request)
	 * @param con DB connection to be used.
	 * @return Contains the matched rule processing infos
	 */
	public Response search(Request request, Connection con) throws Exception {
		ContexSecurityTool.authenticateAsSystemUser();
		try {
			// Runs under the system user like the other contex calls; the request goes to the
			// fuzzy matcher unchanged.
			return new FuzzyMatcherClient().search(request);
		} finally {
			ContexSecurityTool.clearAuthentication();		
		}
	}

	/**
	 * Tries to store the document descriptor via the contex identification service.
	 * @param master Id of the master the details are valid for
	 * @param subcat Id of the subcategory the details are valid for 
	 * @param docType The document descriptor to be stored
	 * @param parentPath Path of the parent category
	 * @param con A database connection.
	 * @return {@link MXException} in case of an error or <code>null</code> if the storing succeeded.
	 */
	public Object storeDocumentDescriptor(long master, long subcat, DocumentDescriptor docType, String parentPath, Connection con)  {
		ContexSecurityTool.authenticateAsSystemUser();
		try {
			String unit = UnitDirectory.getInstance().getUnitInfo().getCXUnitName();
			IManagedServer managedServer = (IManagedServer)ContexServiceLocator.getServiceBean(IManagedServer.class);
			String masterName = managedServer.getMasterNameForId(master);
			ExecutionContextHolder.get().setTenant(unit, masterName);		
			
			IdentificationServiceBean idservice = (IdentificationServiceBean)ContexServiceLocator.getServiceBean(IdentificationServiceBean.class);
			
			// Failures are not thrown: any exception is wrapped in an MXException and returned,
			// and null means success.
			idservice.storeDocumentDescriptor(master, subcat, docType, parentPath);
		} catch (Exception e) {
			return new MXException("Cannot store DocType!", e);
		} finally {
			ContexSecurityTool.clearAuthentication();		
		}
		return null;
	}
	
	/**
	 * Tries to synchronize the formtypes/doctypes with the contex server. 
	 * This is done for a specific master only!
	 * @param master The relevant master
	 * @param con The database connection to be used
	 * @return {@link MXException} in case of an error or <code>null</code> if the synchronization succeeded.
	 */
	public Object synchronize(long master, Connection con)  {
		ContexSecurityTool.authenticateAsSystemUser();
		try {
			String unit = UnitDirectory.getInstance().getUnitInfo().getCXUnitName();
			IManagedServer managedServer = (IManagedServer)ContexServiceLocator.getServiceBean(IManagedServer.class);
			String masterName = managedServer.getMasterNameForId(master);
			ExecutionContextHolder.get().setTenant(unit, masterName);		
			
			IVCCategorizer serviceBean = (IVCCategorizer)ContexServiceLocator.getServiceBean(IVCCategorizer.class);
			// Synchronization covers only this master. Errors come back as an MXException return
			// value, never as a thrown exception.
			serviceBean.synchronize(master);
		} catch (Exception e) {
			return new MXException("Cannot synchronize formtypes/doctypes with server!", e);
		} finally {
			ContexSecurityTool.clearAuthentication();		
		}
		return null;
	}

	/**
	 * Returns a list of classes that implement business logic rules, if any. 
	 * This one has no business rules! 
	 * @return <code>null</code>
	 */
	@Override
	public List<Class<?>> getBRules() {
		// Returns null rather than an empty list when there are no rules.
		return null;
	}


}
