package de.zalronix.mediatrix.modules.monitoring.db;

import de.zalronix.base.UnitDirectory;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.monitoring.db.data.DatabaseMonitoringEntry;
import de.zalronix.mediatrix.monitoring.db.service.DatabaseMonitoringServiceImpl;

/**
 * Meldet Messwerte von Datenbankzugriffen an den Datenbank-Monitoring-Dienst (im selben Prozess;
 * er wird beim ersten Aufruf angelegt). Fehler der Ueberwachung stoeren den Aufrufer nicht.
 */
public final class DatabaseMonitoringServiceClient {

    private static DatabaseMonitoringServiceImpl service;

    private DatabaseMonitoringServiceClient() {
    }

    private static synchronized DatabaseMonitoringServiceImpl getService() {
        if (service == null) {
            service = new DatabaseMonitoringServiceImpl();
        }
        return service;
    }

    public static void insertData(DatabaseMonitoringEntry entry) {
        try {
            getService().insertData(UnitDirectory.getInstance().getUnitInfo().getMXUnitName(), entry);
        } catch (Throwable t) {
            Log.exceptionThrowable(t);
        }
    }
}
