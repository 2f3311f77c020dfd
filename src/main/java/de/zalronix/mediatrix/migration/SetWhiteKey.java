/*
 * Fills in the whitekey column for questions that lack one. parseArgs reads the configuration
 * path, unit name and optional license token from the command line and initialises configuration,
 * logging and licensing. main then lists the ids of non-deleted questions with a null or empty
 * whitekey, loads each one through the question API, and writes back any whitekey the loaded
 * object carries. Commits happen every 100 questions and once more for any remainder, and progress
 * with an estimated end time is logged after each question. The process exits with status 1 after
 * a logged exception and 0 otherwise.
 */
package de.zalronix.mediatrix.migration;

import data.UnitArgument;

import de.zalronix.base.Global;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.license.client.License;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.modules.tools.logger.MediatrixLog;
import de.zalronix.mediatrix.util.Utils;
import de.zalronix.mediatrix.util.cli.CLIParser;
import de.zalronix.mediatrix.util.cli.IArgument;
import de.zalronix.mediatrix.util.cli.impl.AbstractArgument;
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
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SetWhiteKey
{

	/**
	 * Shared mutable state used only by logTime to compute and format the estimated end time.
	 */
	static DateFormat formatter = new SimpleDateFormat();
	static Calendar cal = new GregorianCalendar();
	private static void parseArgs(String[] args)
	{
		// The unit name option uses 'n'/"unitname"; the unit option keeps the defaults of
		// UnitArgument.
		UnitArgument unitNameArgument = new UnitArgument('n', "unitname");
		LicenseArgument licenseArgument = new LicenseArgument();
		UnitArgument unitArgment = new UnitArgument();
		CommandLine cli = null;
		try
		{
			// A parse error ends the tool with a non-zero status unless help was requested.
			cli = CLIParser.INSTANCE.parse(args, new IArgument[]
			{ CLIArguments.CONFIG, unitArgment, unitNameArgument, licenseArgument });
		}
		catch (ParseException e)
		{
			// A parse error ends the process with status 1 unless help was asked for; in that case
			// cli stays null and the help page below is printed.
			if (!Arrays.asList(args).contains("-h") && !Arrays.asList(args).contains("--help"))
			{
				System.err.println(e.getMessage());
				System.exit(1);
			}
		}

		// Help is checked on the raw arguments, so "-h" wins even when other options are invalid,
		// and the process exits with status 0.
		if (!Arrays.asList(args).isEmpty() && (Arrays.asList(args).contains("-h") || Arrays.asList(args).contains("--help")))
		{
			CLIParser.INSTANCE.printHelpPage(SetWhiteKey.class, CLIArguments.argumentsToOptions(new IArgument[]
			{ CLIArguments.CONFIG, unitArgment, unitNameArgument, licenseArgument }));
			System.exit(0);
		}
		// The config option takes precedence and has the file name stripped from its value, so
		// ".../unit/mediatrix.properties" points at ".../unit/". The unit option is tried only
		// when no config value is given.
		String configValue = cli != null && cli.hasOption(CLIArguments.CONFIG.getShortOpt()) ? cli.getOptionValue(CLIArguments.CONFIG.getLongOpt())
		        : null;
		if (configValue != null)
		{
			changeConfigPath(configValue.replaceAll("mediatrix.properties", ""));
		}
		else
		{
			configValue = cli != null && cli.hasOption(unitArgment.getShortOpt()) ? cli.getOptionValue(unitArgment.getLongOpt()) : null;
			if (configValue != null)
			{
				changeConfigPath(configValue);
			}
		}

		// With neither option, the user's home directory becomes the configuration path.
		if (configValue == null)
		{
			changeConfigPath(System.getProperty("user.home"));
		}

		// Without the unit name option, the global default unit name is used.
		String unitNameValue = cli != null && cli.hasOption(unitNameArgument.getShortOpt()) ? cli.getOptionValue(unitNameArgument.getLongOpt()) : Global.DEFAULT_MANDANT_NAME;
		UnitDirectory.getInstance().getUnitInfo().setUnitName(unitNameValue);

		String runTimeValue = cli != null && cli.hasOption(licenseArgument.getShortOpt()) ? cli.getOptionValue(licenseArgument.getLongOpt()) : null;

		// An explicit token initialises the license with that value; otherwise the no-argument
		// initialisation is used.
		if (runTimeValue != null)
		{
			License.initialize(runTimeValue);
		}
		else
		{
			License.initialize();
		}
	}

	private static void changeConfigPath(String unitHomeValue)
	{
		String unitHome = new File(unitHomeValue).getAbsolutePath();
		Global.changePathToConfig(unitHome);
		Utils.loadLogProperties();
	}
	
	
	/**
	 * Optional "-l"/"--licensetoken" option taking one value; apply returns that value, or null
	 * when the option was not given.
	 */
	private static final class LicenseArgument extends AbstractArgument<String>
    {
        public LicenseArgument()
        {
            super('l', "licensetoken");
        }

        public Option toOption()
        {
            Option option = new Option(String.valueOf(getShortOpt()), getLongOpt(), true, "licensetoken");
            option.setArgName("licensetoken");
            option.setRequired(false);
            return option;
        }

        @Override
        public String apply(CommandLine input)
        {
            return input.getOptionValue(getShortOpt());
        }
    }

	private static List<Integer> getQuestionsWithoutKeys(Connection con) throws SQLException {
        PreparedStatement st = null;
        ResultSet rs = null;
        List<Integer> result = new ArrayList<Integer>();
        try
        {
            // The LEFT JOIN combined with "teilprojekt.geloeschtam=0" also excludes questions
            // without a matching teilprojekt row, since a null geloeschtam fails that test. Both
            // the question and its teilprojekt must be undeleted.
            st = con.prepareStatement("select frage.id as id from frage " +
            		" LEFT JOIN teilprojekt ON frage.teilprojektid = teilprojekt.id" +
            		" where (frage.whitekey IS NULL or frage.whitekey='') " +
            		" and frage.geloeschtam=0 and teilprojekt.geloeschtam=0");
            rs = st.executeQuery();

            while (rs.next())
            {
            	result.add(rs.getInt("id"));
            }
        }
        finally
        {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);
        }
        return result;
    }

	public static void main(String[] args)
    {
	    parseArgs(args);
        Utils.loadLogProperties();

        Log.init("WhiteKeyTool");
        Logger logger = Logger.getLogger(MediatrixLog.class);
        logger.setLevel(Level.INFO);

        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = null;
        int exitCode = 0;

        try
        {
            con = pool.getCon();
            con.setAutoCommit(false);

            List<Integer> questions = getQuestionsWithoutKeys(con);
            // Holds the ids processed since the last commit; only its emptiness is used, to decide
            // whether a final commit is needed.
            List<Integer> notCommited = new ArrayList<Integer>();
            long startTime = System.currentTimeMillis();
            for (int i = 0; i < questions.size(); i++)
            {
                Question q = API.getServerAPI().getQuestionAPI().load(con, questions.get(i), false);
                // The column is written only when the loaded question reports a non-empty
                // whitekey; the value is passed with surrounding single quotes.
                if (!StringUtils.isEmpty(q.getWhiteKey()))
                {
                    API.getServerAPI().getQuestionAPI().updateQuestion(con, q.getId(), "whitekey", "'" + q.getWhiteKey() + "'");
                }
                notCommited.add(questions.get(i));
                // Commits after every 100th question; with 250 questions that is after 100 and
                // 200, and the final 50 are committed after the loop.
                if ((i + 1) % 100 == 0)
                {
                    if (!con.getAutoCommit())
                    {
                        con.commit();
                    }
                    notCommited.clear();
                }
                logTime(questions.size(), startTime, i + 1);
                
            }

            if (!notCommited.isEmpty() && !con.getAutoCommit())
            {
                con.commit();
            }
        }
        catch (Exception ex)
        {
            // Questions processed since the last commit are rolled back on this path.
            Log.exception(ex, true);
            exitCode = 1;
            try
            {
                if (con != null)
                {
                    con.rollback();
                }
            }
            catch (SQLException rollbackEx)
            {
                Log.exception(rollbackEx, true);
            }
        }
        finally
        {
            // Runs on both paths, so the connection is returned before the process exits.
            pool.releaseCon(con);
        }
        // Exits with status 1 if an exception was logged, otherwise 0.
        System.exit(exitCode);
    }

	/**
	 * Estimates the end time from the average time per question so far: start time plus elapsed ms
	 * / done * total. For example, 50 of 200 done after 10000 ms gives 10000 / 50 * 200 = 40000 ms
	 * after the start.
	 */
	private static void logTime(int size, long startTime, int i)
    {
		cal.setTime(new Date(startTime));
		long time = System.currentTimeMillis() - startTime;
		// The division is integer division done before the multiplication; the result is then cast
		// to int for Calendar.add.
		cal.add(Calendar.MILLISECOND, (int)(time/i*size));
		Log.message( i + " from "+size+" used time in ms: " + time+" end time: "+formatter.format(cal.getTime().getTime()));
		
    }
}
