/*
 * Turns the updater's command-line arguments into a CommandLine and then into DatabaseProperties.
 * createOptions defines each option with the static OptionBuilder and places them in two required
 * groups: the connection source (-d or -c) and the action to run (-U, -f, -Uf, -x, -xf, -xmlf,
 * -xml or -droptables). parse checks the arguments against a newly built option set,
 * getDatabaseProperties reads the parsed result, and printHelp shows usage from the static
 * CLI_OPTIONS.
 */
package de.zalronix.mediatrix.db.updater.utils;

import de.zalronix.base.Global;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

/**
 * The command line arguments parser for the project.
 *
 */
public final class SQLUpdaterCLIParser extends PosixParser {

    /**
     * The default options.
     */
    private static final Options CLI_OPTIONS = createOptions();

    /**
     * Parses the given array of string command line arguments.
     *
     * @param arguments The command line arguments
     *
     * @return The parsed command line
     *
     * @throws ParseException Thrown in case of errors during parsing
     */
    public final CommandLine parse(final String[] arguments) throws ParseException {

        // A new Options instance comes from createOptions on every call; the static CLI_OPTIONS is
        // only used for the help text.
        return parse(createOptions(), arguments);

    }

    /**
     * Retrieves the values for the database connection from the available ones.
     *
     * @param cl The command line to investigate
     * @return The collected database properties
     * @throws ParseException When no database connection is available
     */
    public final DatabaseProperties getDatabaseProperties(final CommandLine cl) throws ParseException {

        DatabaseProperties prop = new DatabaseProperties();

        // Stored as a Boolean rather than a string because DatabaseProperties.getLog casts the
        // stored value to Boolean.
        prop.put(DatabaseProperties.KEY_LOG    , cl.hasOption('L'));
        // The long name log resolves to the -L option. Its optional value is kept, or an empty
        // string when -L is absent or has no value, and getLogPlain counts only plain, in any
        // case, as true.
        prop.put(DatabaseProperties.KEY_LOG_PLAIN, cl.getOptionValue("log", ""));

        // -c and -d share one exclusive group, so when -c is given the connection comes wholly
        // from the config file and no command-line connection value is read.
        if (cl.hasOption('c')) {

            // Strips the file name so that only the directory is passed, e.g.
            // /opt/app/mediatrix.properties becomes /opt/app/.
            Global.changePathToConfig(cl.getOptionValue('c').replaceAll("mediatrix.properties", ""));

            prop.put(DatabaseProperties.KEY_DB_APPENDIX, Global.getDbAppendix());
            prop.put(DatabaseProperties.KEY_DB_HOST, Global.getDbHost());
            prop.put(DatabaseProperties.KEY_DB_PORT, Global.getDbPort());
            prop.put(DatabaseProperties.KEY_DB_NAME, Global.getDbName());
            prop.put(DatabaseProperties.KEY_DB_USER, Global.getDbUser());
            prop.put(DatabaseProperties.KEY_DB_PASSWORD, Global.getPassword());

        } else if (cl.hasOption('t') && cl.hasOption('h') && cl.hasOption('P') && cl.hasOption('d') && cl.hasOption('u') && cl.hasOption('p')) {

            // All six connection options must be present for this branch. -d is the group member,
            // while -t, -h, -P, -u and -p are optional to the parser and are only enforced here.
            prop.put(DatabaseProperties.KEY_DB_APPENDIX, cl.getOptionValue('t'));
            prop.put(DatabaseProperties.KEY_DB_HOST, cl.getOptionValue('h'));
            prop.put(DatabaseProperties.KEY_DB_PORT, cl.getOptionValue('P'));
            prop.put(DatabaseProperties.KEY_DB_NAME, cl.getOptionValue('d'));
            prop.put(DatabaseProperties.KEY_DB_USER, cl.getOptionValue('u'));
            prop.put(DatabaseProperties.KEY_DB_PASSWORD, cl.getOptionValue('p'));

        } else {

            // Reached, for example, when -d is given but -u is missing; -c alone needs nothing
            // else.
            throw new ParseException("No database connection defined");

        }

        return prop;

    }

    /**
     * Prints the message and a help dialog for the used parameter.
     *
     * @param errorMessage The message to print
     */
    public static void printHelp(final String errorMessage) {

        System.out.println(errorMessage);

        HelpFormatter form = new HelpFormatter();
        // Lists the same options that parse builds, since both come from createOptions.
        form.printHelp("startup.jar ! de.zalronix.MediatrixUpdate <options>", CLI_OPTIONS);

    }

    /**
     * Setting up command line option parameter.
     *
     * @return All valid command line options
     */
    @SuppressWarnings("static-access")
    private static Options createOptions() {

        Options options = new Options();

        // OptionBuilder keeps its settings in static state until create builds the option and
        // resets them, so each option's settings must come directly before its own create call.
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("/path/to/mediatrix.properties");
        OptionBuilder.withDescription("Use your mediatrix.properties");
        OptionBuilder.withLongOpt("config");

        // config is not added directly; like name, it enters the options through the required
        // group below.
        Option config = OptionBuilder.create('c');

        OptionBuilder.hasArg();
        OptionBuilder.withArgName("type");
        OptionBuilder.withDescription("Currently mysql, mssql or oracle");

        Option type = OptionBuilder.create('t');

        options.addOption(type);

        OptionBuilder.hasArg();
        OptionBuilder.withArgName("hostname");
        OptionBuilder.withDescription("The hostname or IP of the database");

        Option host = OptionBuilder.create('h');

        options.addOption(host);

        OptionBuilder.hasArg();
        OptionBuilder.withArgName("port");
        OptionBuilder.withDescription("The port of the database");
        OptionBuilder.withLongOpt("port");

        Option port = OptionBuilder.create('P');

        options.addOption(port);

        OptionBuilder.hasArg();
        OptionBuilder.withArgName("name");
        OptionBuilder.withDescription("The name of the database");
        OptionBuilder.withLongOpt("database");

        Option name = OptionBuilder.create('d');

        OptionBuilder.hasArg();
        OptionBuilder.withArgName("username");
        OptionBuilder.withDescription("Your username on the database");

        Option user = OptionBuilder.create('u');

        options.addOption(user);

        OptionBuilder.hasArg();
        OptionBuilder.withArgName("password");
        OptionBuilder.withDescription("Your password on the database");

        Option password = OptionBuilder.create('p');

        options.addOption(password);

        // Action options take no argument, except -xmlf and -xml, which take a file path.
        OptionBuilder.withDescription("Update/Create database");
        OptionBuilder.withLongOpt("update");

        Option update = OptionBuilder.create('U');

        OptionBuilder.withDescription("create and fill a newly created database with values");

        Option updatefill = OptionBuilder.create("Uf");

        OptionBuilder.withDescription("Fill database with default values");
        OptionBuilder.withLongOpt("fill");

        Option fill = OptionBuilder.create('f');

        OptionBuilder.withDescription("Write the structure of your database to an xml-file");
        OptionBuilder.withLongOpt("structurexml");

        Option structureXml = OptionBuilder.create('x');

        OptionBuilder.withDescription("Write the contents of your database to an xml-file");
        OptionBuilder.withLongOpt("defaultxml");

        Option defaultXml = OptionBuilder.create("xf");

        OptionBuilder.withDescription("Fill a database with values from a xml-file");
        OptionBuilder.withLongOpt("fillvaluexml");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("/path/to/values.xml");

        Option fillvaluexml = OptionBuilder.create("xmlf");

        OptionBuilder.withDescription("Use a custom xml to update your databaseserver");
        OptionBuilder.withLongOpt("xmlfile");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("/path/to/database.xml");

        Option xml = OptionBuilder.create("xml");

        OptionBuilder.withDescription("Log only, no changes to the database");
        OptionBuilder.withLongOpt("log");
        // -L may be given with no value or with one value, which getDatabaseProperties stores as
        // the plain-log setting.
        OptionBuilder.hasOptionalArgs(1);

        Option log = OptionBuilder.create("L");

        OptionBuilder.withDescription("Drop all tables in Your database without any interaction. Be carefull and use it at Your own risk. Don't blame me!!!");
        OptionBuilder.withLongOpt("dropReallyAllTables");

        Option dropTables = OptionBuilder.create("droptables");

        OptionGroup grp = new OptionGroup();

        // Exactly one of -d and -c must appear; commons-cli rejects the parse if neither or both
        // are given.
        grp.setRequired(true);
        grp.addOption(name);
        grp.addOption(config);

        options.addOptionGroup(grp);

        OptionGroup group2 = new OptionGroup();

        // Likewise, exactly one action must be chosen per run.
        group2.setRequired(true);
        group2.addOption(update);
        group2.addOption(fill);
        group2.addOption(updatefill);
        group2.addOption(structureXml);
        group2.addOption(defaultXml);
        group2.addOption(fillvaluexml);
        group2.addOption(xml);
        group2.addOption(dropTables);

        options.addOptionGroup(group2);
        // -L stays outside both groups, so it can be combined with any action.
        options.addOption(log);

        return options;

    }

}
