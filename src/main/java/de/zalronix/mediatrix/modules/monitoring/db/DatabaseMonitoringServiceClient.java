/*
 * Sends database access measurements to a remote monitoring service over RMI through a lazily
 * built Spring proxy, tagged with this unit's name, and swallows every failure so callers are
 * never affected.
 */
package de.zalronix.mediatrix.modules.monitoring.db;

import de.zalronix.base.Global;
import de.zalronix.base.UnitDirectory;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.monitoring.db.data.DatabaseMonitoringEntry;
import de.zalronix.mediatrix.monitoring.db.data.DatabaseMonitoringStatistic;
import de.zalronix.mediatrix.monitoring.db.interfaces.IDatabaseMonitoringService;

import org.springframework.remoting.rmi.RmiProxyFactoryBean;

/**
 * Meldet Messwerte von Datenbankzugriffen an den Datenbank-Monitoring-Dienst des
 * DatabaseMonitoringDaemon (RMI, rmi://dbMonitoringHost:dbMonitoringPort/DatabaseMonitoringService,
 * Vorgabe localhost:1199). Fehler der Ueberwachung, auch ein nicht laufender Dienst, stoeren den
 * Aufrufer nicht.
 */
public final class DatabaseMonitoringServiceClient {

    /**
     * Built on the first insertData call and reused afterwards, so host and port are read from the
     * configuration only once.
     */
    private static IDatabaseMonitoringService<DatabaseMonitoringEntry, DatabaseMonitoringStatistic> service;

    private DatabaseMonitoringServiceClient() {
    }

    /**
     * Synchronized so concurrent first calls build only one proxy; the unchecked cast is needed
     * because the proxy is typed by the raw interface class.
     */
    @SuppressWarnings("unchecked")
    private static synchronized IDatabaseMonitoringService<DatabaseMonitoringEntry, DatabaseMonitoringStatistic> getService() {
        if (service == null) {
            RmiProxyFactoryBean proxy = new RmiProxyFactoryBean();
            proxy.setServiceUrl("rmi://" + Global.getConfig().getProperty("dbMonitoringHost", "localhost") + ":"
                    + Global.getConfig().getProperty("dbMonitoringPort", "1199") + "/DatabaseMonitoringService");
            proxy.setServiceInterface(IDatabaseMonitoringService.class);
            // No lookup happens while building the proxy, so creating it succeeds even when the
            // service is down; the connection is made on the first remote call.
            proxy.setLookupStubOnStartup(false);
            // After a connect failure the stub is looked up again, so a restarted service is
            // reached without rebuilding the proxy.
            proxy.setRefreshStubOnConnectFailure(true);
            proxy.afterPropertiesSet();
            service = (IDatabaseMonitoringService<DatabaseMonitoringEntry, DatabaseMonitoringStatistic>) proxy.getObject();
        }
        return service;
    }

    /** Gives the statistic the service returns for the entry, or null when it is not reached. */
    public static DatabaseMonitoringStatistic insertData(DatabaseMonitoringEntry entry) {
        try {
            return getService().insertData(UnitDirectory.getInstance().getUnitInfo().getMXUnitName(), entry);
        } catch (Throwable t) {
            Log.exceptionThrowable(t);
            return null;
        }
    }
}
