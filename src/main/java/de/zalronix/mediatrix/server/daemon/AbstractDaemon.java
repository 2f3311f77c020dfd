/*
 * Base for the daemon entry points. The constructor initializes licensing and refuses to start
 * unless the license holds the given function group; it then creates the scheduled executor that
 * subclasses submit work to and starts a LogTimeStampThread. parseUnitNames turns the unit-home
 * and unit-whitelist command-line options into the read-only collection of units to serve.
 */
package de.zalronix.mediatrix.server.daemon;

import de.zalronix.base.LogTimeStampThread;
import de.zalronix.base.NoSuchUnitException;
import de.zalronix.license.client.License;
import de.zalronix.license.client.LicenseHolder;
import de.zalronix.mediatrix.util.cli.impl.CLIArguments;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractDaemon {

    protected final ScheduledThreadPoolExecutor fixedThreadPool;

    public AbstractDaemon(String functiongroup, int corePoolSize) {
        License.initialize();
        LicenseHolder licenseHolder = LicenseHolder.getInstance();
        // Failure throws VerifyError, an Error rather than an Exception, so callers catching
        // Exception do not stop it, and no executor or thread is created.
        if (!licenseHolder.hasFunctionGroup(functiongroup)) {
            throw new VerifyError("Checksum of Socket-Connection does not match current timestamp");
        }
        fixedThreadPool = new ScheduledThreadPoolExecutor(corePoolSize);

        startLogTimeStampThread();
    }

    private final void startLogTimeStampThread() {
        LogTimeStampThread ltst = new LogTimeStampThread(3600000L * 4);
        ltst.start();
    }

    public ScheduledThreadPoolExecutor getExecutorService() {
        return fixedThreadPool;
    }

    /**
     * Every whitelisted name must exist under the unit home, and a non-empty whitelist replaces
     * the full list. Example: units a, b, c with whitelist b gives b; whitelist d throws
     * NoSuchUnitException; an empty whitelist keeps a, b, c.
     */
    protected static final Collection<String> parseUnitNames(CommandLine cli) {
        Collection<String> unitNames = CLIArguments.UNIT_HOME.apply(cli) ;
        Collection<String> unitWhiteList = CLIArguments.UNIT_WHITELIST.apply(cli);
        for (String possibleUnitName : unitWhiteList) {
            if (!unitNames.contains(possibleUnitName)) {
                throw new NoSuchUnitException(possibleUnitName);
            }
        }
        if (!CollectionUtils.isEmpty(unitWhiteList)) {
            unitNames = unitWhiteList;
        }
        return Collections.unmodifiableCollection(unitNames);
    }


}
