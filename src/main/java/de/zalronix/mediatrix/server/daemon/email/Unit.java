/*
 * Holds the mutable state kept per unit by UnitModel: the project last-change mark, the handle of
 * the scheduled error job, the collected error messages, and the futures registered per project
 * id. The lists are handed out as they are, so callers work on the live data.
 */
package de.zalronix.mediatrix.server.daemon.email;

import de.zalronix.mediatrix.api.interfaces.demon.IDemonMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Future;

public class Unit {

    private final String unitName;
    /**
     * This defaults to 0 until set, so a unit's first project query matches every changedat above
     * 0.
     */
    private long lastProjectChange;
    private Future<?> errorFuture;
    private final ArrayList<IDemonMessage> errorMesages = new ArrayList<IDemonMessage>();
    /**
     * Maps a project id to every future added for it, in the order added. Lists are created on
     * first use.
     */
    private final Hashtable<Integer, List<Future<?>>> projectFutureMap = new Hashtable<Integer, List<Future<?>>>();

    public Unit(String unitName) {
        this.unitName = unitName;
    }

    public String getUnitName() {
        return unitName;
    }

    public long getLastProjectChange() {
        return lastProjectChange;
    }

    public void setLastProjectChange(long lastProjectChange) {
        this.lastProjectChange = lastProjectChange;
    }

    public Future<?> getErrrorFuture() {
        return errorFuture;
    }

    public void setErrorFuture(Future<?> future) {
        this.errorFuture = future;

    }

    public void addErrorMessage(IDemonMessage message) {
        errorMesages.add(message);
    }

    public List<IDemonMessage> getErrorList() {
        // This returns the backing list itself; UnitModel reads its size to decide when the error
        // job runs early.
        return errorMesages;
    }

    public void addProjectFuture(int projectId, Future<?> future) {
        List<Future<?>> list = projectFutureMap.get(projectId);
        // The first future for an id creates and registers that id's list.
        if (list == null) {
            list = new ArrayList<Future<?>>();
            projectFutureMap.put(projectId, list);
        }
        list.add(future);
    }

    public List<Future<?>> getProjectFutureList(int projectId) {
        List<Future<?>> list = projectFutureMap.get(projectId);
        if (list == null) {
            // An unknown id yields the shared immutable empty list, so callers can loop over it
            // without a null check but cannot add to it.
            list = Collections.EMPTY_LIST;
        }
        return list;
    }

}
