/*
 * Keeps one Unit per unit name in a Guava LoadingCache that builds an empty Unit on first access,
 * so every method works for any name without prior registration. It also drives a per-unit
 * ErrorMessageHandlerJob on the executor given to the second constructor. addErrorJob schedules
 * that job every six hours, and addErrorMessage forces an early run once 200 messages have
 * collected. The error-job methods use the executor, which the no-argument constructor leaves
 * null.
 */
package de.zalronix.mediatrix.server.daemon.email;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import de.zalronix.mediatrix.api.interfaces.demon.IDemonMessage;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UnitModel {
    private ScheduledThreadPoolExecutor emaidaemonExecutor = null;
    private final LoadingCache<String, Unit> units = createUnitMap();

    private LoadingCache<String, Unit> createUnitMap() {
        CacheLoader<String, Unit> cacheLoader = new CacheLoader<String, Unit>() {
            @Override
            public Unit load(String unitName) throws Exception {
                return new Unit(unitName);
            }
        };
        // No size or expiry limits are configured, so a name keeps getting the same Unit object.
        return CacheBuilder.newBuilder().build(cacheLoader);
    }

    public UnitModel() {
    }

    public UnitModel(ScheduledThreadPoolExecutor emaidaemonExecutor) {
        this.emaidaemonExecutor = emaidaemonExecutor;
    }

    public long getProjectLastChanged(String unitName) {
        return getUnit(unitName).getLastProjectChange();
    }

    public void setProjectLastChanged(String unitName, long lastChanged) {
        getUnit(unitName).setLastProjectChange(lastChanged);
    }

    public void addErrorMessage(String unitName, IDemonMessage message) {
        Unit unit = getUnit(unitName);
        unit.addErrorMessage(message);
        // The check follows the add, so the 200th message triggers the early run.
        if (unit.getErrorList().size() >= 200) {
            executeAndRestartErrorJob(unitName);
        }
    }

    public List<IDemonMessage> getErrorMessages(String unitName) {
        return getUnit(unitName).getErrorList();
    }

    public void executeAndRestartErrorJob(String unitName) {
        Future<?> future = getUnit(unitName).getErrrorFuture();
        // cancel returns false when the future has already completed or been cancelled; in that
        // case nothing is submitted or rescheduled.
        boolean cancel = future.cancel(true);
        if (cancel) {
            // The submitted job runs once right away, and addErrorJob then starts a new six-hour
            // cycle in place of the cancelled one.
            emaidaemonExecutor.submit(new ErrorMessageHandlerJob(unitName, this));
            addErrorJob(unitName);
        }
    }

    public void addErrorJob(String unitName) {
        // The initial delay and the delay are both six hours, so the first scheduled run comes six
        // hours after this call.
        ScheduledFuture<?> future = emaidaemonExecutor.scheduleWithFixedDelay(new ErrorMessageHandlerJob(unitName,
                this), 6, 6, TimeUnit.HOURS);
        getUnit(unitName).setErrorFuture(future);

    }

    private Unit getUnit(String unitName) {
        try {
            return units.get(unitName);
        } catch (ExecutionException e) {
            // The loader only constructs a Unit, so this wraps a checked exception that load does
            // not throw on its own.
            throw new IllegalStateException("this should never happen", e);
        }
    }

    public void cancelProjectFutures(String unitName, int projectId) {
        // For a project without futures this is the empty list, and the loop does nothing.
        // Cancelled futures stay in the list.
        List<Future<?>> projectFutureList = getUnit(unitName).getProjectFutureList(projectId);
        for (Future<?> future : projectFutureList) {
            future.cancel(true);
        }
    }

    public void addProjectFuture(String unitName, int projectId, ScheduledFuture<?> future) {
        getUnit(unitName).addProjectFuture(projectId, future);
    }

}
