/*
 * Turns the unit-home command-line option into a read-only list of unit names. apply reads the
 * option value by its short letter and resolves it to an absolute directory. Only when that
 * directory holds a mediatrix.properties file and no JUnit test is running does it collect the
 * default mandant name plus every subfolder that has its own properties file. toOption builds the
 * matching optional option that takes a value.
 */
package data;

import de.zalronix.base.Global;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.JUnitTestUtil;
import de.zalronix.mediatrix.util.cli.impl.AbstractArgument;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.elasticsearch.common.collect.Lists;

public class UnitArgument extends AbstractArgument<Collection<String>>
{
    public UnitArgument()
    {
        // Default option is -u / --unithome.
        super('u', "unithome");
    }

    public UnitArgument(final char shortOpt, final String longOpt)
    {
        super(shortOpt, longOpt);
    }
    
    @Override
    public Collection<String> apply(@Nullable final CommandLine cli)
    {
        // leere liste
        if (cli == null)
            return Lists.newArrayList();
        
        // inhalt der commandline
        final String unitHome = cli.getOptionValue(getShortOpt());
        if (unitHome == null)
            return Lists.newArrayList();
        Log.message("Searching for units in: " + unitHome);
        final File unitHomeDir = new File(unitHome).getAbsoluteFile();
        final List<String> unitNames = new ArrayList<String>();
        final MyFileFilter filter = new MyFileFilter();
        
        //ist es ein ordner, unterordner & JUNIT-Test
        if (unitHomeDir.isDirectory() && folderContainsProperties(unitHomeDir) && !JUnitTestUtil.isInTestCase())
        {
            // The home folder itself counts as the default mandant when it has its own properties
            // file, so that name is listed before any subfolders.
            if (new File(unitHome, "mediatrix.properties").exists())
                unitNames.add(Global.DEFAULT_MANDANT_NAME);
            // The filter keeps only direct subfolders that carry their own mediatrix.properties;
            // for a home with subfolders a (with the file) and b (without), the result is the
            // default name followed by a.
            final File[] fileNames = unitHomeDir.listFiles(filter);
            for (File file : fileNames)
               unitNames.add(file.getName());   
        }
        return Collections.unmodifiableList(unitNames);
    }
    
    /**
     * Liefert true, wenn im folder eine mediatrix.properties existiert
     */
    private static boolean folderContainsProperties(final File directory)
    {
        final File fToTest = new File(directory, "mediatrix.properties");
        // Both checks are needed so that a directory named mediatrix.properties does not count as
        // a configuration file.
        return fToTest.exists() && fToTest.isFile();
    }
    
    //FIlter, nur schauen bei Unterordnern
    private static class MyFileFilter implements FileFilter
    {
        public boolean accept(final File file)
        {
            if (file.isDirectory() && folderContainsProperties(file))
                return true;
            else
                return false;
        }
    }
    
    //commandline option für das Mandantenverzeichnis
    public Option toOption()
    {
        // The true flag makes the option take a value, which apply then reads with getOptionValue.
        Option option = new Option(String.valueOf(getShortOpt()), getLongOpt(), true, "Unit home path.");
        option.setArgName("/path/to/unithome");
        option.setRequired(false);
        return option;
    }
}
