/*
 * Base for folder-based text object imports: it keeps the database connection, source path and
 * project name given at construction, lists the plain files of a folder, loads the project by name
 * and stores text objects while skipping names already present in the same project. Before each
 * store, saveTextObject calls existsInTextObject, which queries all text objects through the
 * server API. That query also adds every project id it sees to the projectId set, which lives as
 * long as the instance. convertString turns listed character codes in file names into umlauts.
 */
package de.zalronix.mediatrix.modules.tools.imports.textobject;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImportFolderBase {
	protected Connection con;
	protected String path;
	protected String projectname;
	/**
	 * Project ids seen across all text object queries of this instance; it is only ever added to,
	 * never cleared.
	 */
	private final Set<Integer> projectId = new HashSet<Integer>();

	public ImportFolderBase() {
	}

	/**
	 * @param con
	 *            -> connection to the database
	 * @param path
	 *            -> folder path
	 * @throws SQLException 
	 */
	public ImportFolderBase(Connection con, String path, String projectname) throws SQLException {
		this.con = con;
		this.path = path;
		this.projectname=projectname;
	}

	/**
	 * Returns the regular files directly inside the folder and skips subfolders; it reads the path
	 * parameter, not the path field.
	 */
	protected List<File> readFiles(String path) {

		List<File> list = new ArrayList<File>();

		File folder = new File(path);
		File[] listOfFiles = folder.listFiles();

		for (int i = 0; i < listOfFiles.length; i++) {
			if (listOfFiles[i].isFile()) {
				list.add(listOfFiles[i]);
			}
		}
		return list;
	}

	
	/**
	 * 
	 * @param textObject the Textobject to check against the same Textobject names on same project
	 * @return true if the Textobject is already in DB
	 * @throws SQLException
	 */
	private boolean existsInTextObject(ITextObject textObject) throws SQLException {
		// The name set is rebuilt from a fresh query on every call, so an object stored earlier in
		// the same run is found by the next check; an empty set gives false.
		Set<String> docNames = getAllTextObjectShortDescription(textObject.getProjectId());
		if (docNames != null && docNames.size() > 0) {
			if (docNames.contains(textObject.getShortDescription()) && projectId.contains(textObject.getProjectId())) {
				return true;
			}
			return false;
		}
		return false;
	}
	
	private Set<String> getAllTextObjectShortDescription(int proId) throws SQLException{
		List<Object> parameter = new ArrayList<Object>();
		Set<String> listeNames = new HashSet<String>();
		List<ITextObject> textObjects = null;
		// search parameters for the text object query
		parameter.add(-1);
		parameter.add("");
		parameter.add(Boolean.TRUE);
		parameter.add(-2);
		parameter.add(-1);
		parameter.add(true);
		// The six search parameters go to the text object API in this order; the result can hold
		// objects of any project, so the filter by proId happens in the loop below.
		textObjects = API.getServerAPI().getTextObjectAPI().getTextObjects(con, parameter);
		if (textObjects != null && textObjects.size() > 0) {
			for(ITextObject t : textObjects){
				if (t.getProjectId() == proId){
					listeNames.add(t.getShortDescription());
				}
				// Recorded for every returned object, whatever its project.
				projectId.add(t.getProjectId());
			}
		}
		return listeNames;
	}

	/**
	 * Stores the textobject unless one with the same name already exists in its project.
	 * 
	 * @param textObject
	 * @throws SQLException
	 */
	protected void saveTextObject(ITextObject textObject) throws SQLException  {
		if (textObject != null) {
			if (!existsInTextObject(textObject)) {
				API.getServerAPI().getTextObjectAPI().store(con,
						textObject);
				Log.message("textobject with the ids : ["
								+ textObject.getId() + "] created");
			} else {
				Log.message("The Textobject with the name : ["
						+ textObject.getShortDescription() + "] is already saved!");
			}
		}
	}

	
	protected Project loadProject() throws SQLException{
		return API.getServerAPI().getProjectAPI().load(con, projectname);
	}
	
	protected String getPath() {
		return this.path;
	}
	protected String getProjectName() {
		return this.projectname;
	}

	/**
	 * Replaces each character whose code is listed in ascii_code with the umlaut at the same
	 * index, e.g. char 129 becomes 'ü' and 225 becomes 'ß'; null or empty input is returned
	 * unchanged.
	 */
	protected String convertString(String value) {
		String strToConvert = null;
		strToConvert = value;
		char[] umlaute = { 'ü', 'Ü', 'ö', 'Ö', 'ä', 'Ä', 'ß' };
		int[] ascii_code = { 129, 154, 148, 153, 132, 142, 225 };
		if (strToConvert != null && strToConvert.length() > 0) {
			for (int i = 0; i < umlaute.length;) {
				// The increment sits in the second argument: ascii_code[i] is read first, then
				// umlaute[i], then i advances, so both arrays stay paired.
				strToConvert = strToConvert.replace((char) ascii_code[i], umlaute[i++]);
			}
		}
		return strToConvert;
	}
}
