/*
 * Base for migrations: it stores the log-only flag, which stays false until setLogOnlyMode is
 * called, and offers no command-line options by default.
 */
package de.zalronix.mediatrix.migration.impl;

import java.util.Collections;
import java.util.List;

import org.apache.commons.cli.Option;

abstract class AbstractMigrationable implements Migrationable {
    
    private boolean logOnly = false;
    
    @Override
    public void setLogOnlyMode(boolean logOnly) {
        this.logOnly = logOnly;
    }       

    @Override
    public boolean isLogOnly() {
        return logOnly;
    }
    
    @Override
    public List<Option> getOptions() {
        return Collections.emptyList();
    }
}
