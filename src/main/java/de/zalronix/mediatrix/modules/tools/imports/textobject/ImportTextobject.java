/*
 * Command-line entry point for the text object import. main reads flags into static fields, opens
 * the log and, when at least one argument was given, calls start. start takes a pooled connection
 * with auto-commit off, picks the importer from the mode and commits once the import returns. A
 * SQLException during the import is rolled back, so the run acts as one transaction. main ends the
 * JVM with System.exit(0) from its finally block, also after -h or a failed import.
 */
package de.zalronix.mediatrix.modules.tools.imports.textobject;

import de.zalronix.base.Global;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class is a standalone class to import textobjects from a csv file,
 * or from pdf or doc files in a folder
 */
public class ImportTextobject {
	/** Parameter */
	private static final String PARAM_HELP = "-h";
	private static final String PARAM_IMPORT = "-import";
	private static final String PARAM_PATH = "-path";
	private static final String PARAM_CONFIG = "-config";
	private static final String PARAM_PROJECT_NAME = "-projectname";

	private static String path = "";
	private static String projectname = "";
	private static String config = "";
	/**
	 * 1 selects the PDF importer and 2 the doc importer; 0 and any other value fall to CSV in
	 * start.
	 */
	private static int mode = 0;

	private ImportTextobject() {

	}

	/**
	 * @return Connection
	 */
	private static Connection	 getConnection() {
		Connection con=null;
		try {
			IConnectionPool pool = DBConnectionPoolFactory
					.getPool();
			con = pool.getCon();
			con.setAutoCommit(false);
			// Runs after auto-commit is off; any exception in this block closes the connection and
			// null is returned, which start treats as a reason to stop.
			ServerSequencer.Initialize();
		} catch (Exception ex) {
			Log.exception(ex,true);
			Log.message("Could not connect to Database!\nPlease check stacktrace");
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					Log.exception(e);
				}
				con = null;
			}
		}
		return con;
	}

	/**
	 * @param args
	 */
	public static void main(String args[]) {

		try {
			for (int i = 0; i < args.length; i++) {
				String param = args[i];
				if (param.equalsIgnoreCase(PARAM_HELP)) {
					import_syntax();
					return;
				} else if (param.equalsIgnoreCase(PARAM_PATH)) {
					// Each flag that takes a value consumes the next argument; a flag given last
					// makes args[++i] throw, and the outer catch logs it.
					path = args[++i];
				} else if (param.equalsIgnoreCase(PARAM_PROJECT_NAME)) {
					projectname = args[++i];
				} else if (param.equalsIgnoreCase(PARAM_IMPORT)) {
					try {
						// A non-numeric mode is logged, and mode keeps its previous value.
						mode = Integer.parseInt(args[++i]);
					} catch (Exception e) {
						Log.exception(e);
					}
				} else if (param.equalsIgnoreCase(PARAM_CONFIG)) {
					// The config path is passed to Global before it is stored in config.
					Global.changePathToConfig(args[i + 1]);
					config = args[++i];
				}
			}
			Log.message("path: " + path);
			//Pfad zum config file
			initLogFile(config); 
			// Any argument at all starts the import, even if path or project name were not set.
			if (args.length >= 1) {
				Log.message("IMPORT START");
				start();
				Log.message("IMPORT END");
				return;
			} else {
				Log.message("Check Parameter !!!");
				import_syntax();
			}
		} catch (Exception e) {
			Log.exception(e);
		} finally {
			System.exit(0);
		}

	}
	/**
	 * shows syntax to application user
	 */
	private static void import_syntax() {
		Log.message("Import syntax:");
		Log.message("-import: The import mode (0-csv, 1-pdf, 2-doc)");
		Log.message("-config: The path to the config file, e.g. /configfolder");
		Log.message("-path(csv): The file to be read , e.g. /myfolder/filename.csv");
		Log.message("-path(pdf): The folder with pdf files, e.g. /myfolder");
		Log.message("-projectname: The name of the project the textobjects are assigned to, e.g. testproject");		
	}

	/**
	 * the import methode starts
	 */
	private static void start() {
		Connection con = getConnection();
		if (con == null) {
			return;
		}
		try {
			IImportTextobject to_import;
			switch (mode) {
			case 1:
				to_import = new PdfImport(con, path, projectname);
				break;
			case 2:
				to_import = new DocImport(con, path, projectname);
				break;
			default:
				// The CSV importer is built without a project name.
				to_import = new CSVImport(con, path);
				break;
			}
			to_import.start();
			// Commit happens only after the chosen importer returned without throwing.
			con.commit();
			con.close();
		} catch (SQLException e) {
			Log.exception(e);
			try {
				con.rollback();
				con.close();
			} catch (SQLException ex) {
				Log.exception(ex);
			}
		} catch (Exception ex) {
			Log.exception(ex);
		}
	}

	/***
	 * Initalisiert das Log-File.
	 * 
	 * @return boolean true, falls Log-File geoeffnet werden kann
	 * @throws IOException
	 */
	private static boolean initLogFile(String config) throws IOException {
		// The log is opened under the fixed name importtextobjects, and true is always returned.
		Log.init("importtextobjects");
		return true;
	}

}
