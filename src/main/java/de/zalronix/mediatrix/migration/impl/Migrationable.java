/*
 * Contract the starter drives for each migration: getOptions, then the log-only flag and
 * preExecuteUpdate with the parsed command line, then getInfo and migrate.
 */
package de.zalronix.mediatrix.migration.impl;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;

public interface Migrationable {
     
    void setLogOnlyMode(boolean logOnly);
    
    boolean isLogOnly();
    
    List<Option> getOptions();
    
    void preExecuteUpdate(CommandLine cli) throws ParseException;
    
    void migrate() throws Throwable ;
    
    String getInfo();
    
}
