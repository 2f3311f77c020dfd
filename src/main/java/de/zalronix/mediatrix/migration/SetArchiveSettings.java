/*
 * Resets project archive settings that fall outside the accepted range. parseArgs picks the
 * configuration directory and unit name from the command line. main then loads every projektarchiv
 * row through the common API. Each setting with no active archive target, or with a minimum age of
 * 0 or above 365, is switched to internal archiving only with a minimum age of 365 and stored
 * through the project API. All stores run on one connection and are committed together before the
 * process exits.
 */
package de.zalronix.mediatrix.migration;

import data.UnitArgument;

import de.zalronix.base.Global;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ProjectArchiveSetting;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.modules.tools.logger.MediatrixLog;
import de.zalronix.mediatrix.util.Utils;
import de.zalronix.mediatrix.util.cli.CLIParser;
import de.zalronix.mediatrix.util.cli.IArgument;
import de.zalronix.mediatrix.util.cli.impl.CLIArguments;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;
import org.apache.commons.dbutils.DbUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SetArchiveSettings {

	static DateFormat formatter = new SimpleDateFormat();
	static Calendar cal = new GregorianCalendar();


	/**
	 * A parse error ends the tool with a non-zero status unless help was requested.
	 */
	private static void parseArgs(String [] args){
		// The first argument reads the unit name through 'n'/"unitname"; the default-constructed
		// one reads the unit path.
		final UnitArgument unitNameArgument = new UnitArgument('n', "unitname");
		final UnitArgument unitArgment = new UnitArgument();

		CommandLine cli = null;

		try{
			// Parse all the params!
			cli = CLIParser.INSTANCE.parse(args, new IArgument[]{
					CLIArguments.CONFIG,
					unitArgment,
					unitNameArgument
			});
		}catch (ParseException e)
		{
			// A parse failure is fatal only when -h/--help is absent; with help present, cli stays
			// null and the help page below is printed instead.
			if (!Arrays.asList(args).contains("-h") && !Arrays.asList(args).contains("--help"))
			{
				System.err.println(e.getMessage());
				System.exit(1);
			}
		}

		// A help request prints the options and exits with status 0, so no configuration or
		// database work follows.
		if (!Arrays.asList(args).isEmpty() && ( Arrays.asList(args).contains("-h") || Arrays.asList(args).contains("--help")))
		{
			CLIParser.INSTANCE.printHelpPage(SetArchiveSettings.class,
					CLIArguments.argumentsToOptions(new IArgument[]{
							CLIArguments.CONFIG,
							unitArgment,
							unitNameArgument
					}));
			System.exit(0);
		}


		// The config option takes precedence over the unit argument, which takes precedence over
		// user.home. The config value is the properties file path, and removing the file name
		// leaves its directory, e.g. /opt/mx/mediatrix.properties becomes /opt/mx/.
		String configValue = (cli != null && cli.hasOption(CLIArguments.CONFIG.getShortOpt())) ? cli.getOptionValue(CLIArguments.CONFIG.getLongOpt()) : null;
		if (configValue != null)
		{
			changeConfigPath(configValue.replaceAll("mediatrix.properties", ""));
		}
		else
		{
			configValue = (cli != null && cli.hasOption(unitArgment.getShortOpt())) ? cli.getOptionValue(unitArgment.getLongOpt()) : null;
			if (configValue != null) {
				changeConfigPath(configValue);
			}
		}
		if (configValue == null)
		{
			changeConfigPath(System.getProperty("user.home"));
		}

		//if UnitName is set, then set the UnitName into unitdirectory
		String unitNameValue = (cli != null && cli.hasOption(unitNameArgument.getShortOpt())) ? cli.getOptionValue(unitNameArgument.getLongOpt()) : Global.DEFAULT_MANDANT_NAME;

		// Without -n, the default unit name from Global is stored in the unit directory.
		UnitDirectory.getInstance().getUnitInfo().setUnitName(unitNameValue);
	}

	/**
	 * The value is only made absolute and is not checked for being a file.
	 */
	private static void changeConfigPath(String unitHomeValue)
	{
		// get the home directory of mediatrix
		String unitHome = new File(unitHomeValue).getAbsolutePath();
		Global.changePathToConfig(unitHome);

		Utils.loadLogProperties();
	}

	/**
	 * Builds one ProjectArchiveSetting per projektarchiv row by passing the current row and its
	 * projektid to the common API; the result set and statement are closed quietly even if
	 * building fails.
	 */
	private static List<ProjectArchiveSetting> loadArchiveSettings(Connection con) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<ProjectArchiveSetting> list = new ArrayList<>();

		try {
			ps = con.prepareStatement("SELECT * FROM projektarchiv");
			rs = ps.executeQuery();

			while(rs.next()) {

				ProjectArchiveSetting pa = API.getServerAPI().getCommonAPI().createProjectArchiveSettings(con, rs, rs.getInt("projektid"));
				list.add(pa);
			}
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
		}

		return list;
	}

	public static void main(String[] args) {
		parseArgs(args);

		// Runs after parseArgs so the log properties are loaded from the configuration path chosen
		// there.
		Utils.loadLogProperties();
		Log.init("SetArchiveSettings");
		Logger logger = Logger.getLogger(MediatrixLog.class);
		logger.setLevel(Level.INFO);

		IConnectionPool pool = DBConnectionPoolFactory.getPool();
		Connection con = null;

		try
		{
			con = pool.getCon();
			con.setAutoCommit(false);
			List<ProjectArchiveSetting> loadArchiveSettings = loadArchiveSettings(con);
			for (ProjectArchiveSetting projectArchiveSetting : loadArchiveSettings) {
				// A setting is kept when some archive target is active and minAge is non-zero and
				// at most 365. Every other setting is reset. Examples: internal archiving active
				// with minAge 400 is reset; file system archiving active with minAge 90 is kept;
				// minAge 0 is reset regardless of the targets.
				if ((projectArchiveSetting.isInternalActive() || projectArchiveSetting.isFileSystemActive())
						&& projectArchiveSetting.getMinAge() <= 365 && projectArchiveSetting.getMinAge() != 0) {
					continue;
				} else {
					projectArchiveSetting.setInternalActive(true);
					projectArchiveSetting.setFileSystemActive(false);
					projectArchiveSetting.setMinAge(365);

					// A Project carrying only the id and the new settings is passed to
					// storeArchiveSettings on the same connection, inside the open transaction.
					Project p = new Project(projectArchiveSetting.getProjectId());
					p.setArchiveSettings(projectArchiveSetting);

					API.getServerAPI().getProjectAPI().storeArchiveSettings(con, p);
				}
			}
			// Auto-commit was turned off when the connection was taken, so all stored settings are
			// committed here in one step.
			if (!con.getAutoCommit()){
				con.commit();
			}
		} catch (Exception ex)
		{
			Log.exception(ex, true);
		} finally {
			pool.releaseCon(con);
		}
		// The process ends with status 0 both after success and after a logged exception.
		System.exit(0);
	}


}
