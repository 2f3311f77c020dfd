/*
 * Polls a map of id to change marker from the database and compares it with the snapshot from the
 * previous run, so that subclasses can react to new or advanced entries. Subclasses supply
 * getChangeData and foundUpdate. In re-init mode, any single change clears the executor queue and
 * replays every entry as new.
 */
package de.zalronix.mediatrix.server.daemon.helper;

import de.zalronix.base.UnitDirectory;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.daemon.AbstractDaemon;
import de.zalronix.mediatrix.server.daemon.IDaemonJob;
import de.zalronix.mediatrix.server.daemon.IJobFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;

public abstract class AbstractChangeDataUpdateChecker<V, C, J extends IDaemonJob> extends AbstractUpdateChecker<C, J> {

	/**
	 * Snapshot of the last change data. It is replaced only after a run that found an update, so a
	 * failed run is retried on the next run.
	 */
	private final HashMap<Integer, V> lastUpdatedData = new HashMap<Integer, V>();
	private final Comparator<V> comparator;
	
	
	/**
	 * When true, a change leads to one full rebuild through reInit instead of one foundUpdate call
	 * per changed id.
	 */
	private final boolean reInitEverythingIfUpdateFound;

	
	public AbstractChangeDataUpdateChecker(String unitName, AbstractDaemon daemon, IJobFactory<C, J> factory, Comparator<V> comp) {
		this(unitName, daemon, factory, comp, false);
	}
	
	public AbstractChangeDataUpdateChecker(String unitName, AbstractDaemon daemon, IJobFactory<C, J> factory, Comparator<V> comp, boolean reInitEverythingIfUpdateFound) {
		super(unitName, daemon, factory);
		this.comparator = comp;
		this.reInitEverythingIfUpdateFound = reInitEverythingIfUpdateFound;
	}

	@Override
	public void run() {		
		UnitDirectory.getInstance().getUnitInfo().setUnitName(getUnitName());
		Log.debug("Running an " + getClass().getName() + " instance for unit " + getUnitName());
		final IConnectionPool pool = DBConnectionPoolFactory.getPool();
		final Connection con = pool.getCon();
		try{
			// Read-only view, so the loops below and reInit all see the same unchanged data.
			final Map<Integer, V> changeData = Collections.unmodifiableMap(getChangeData(con));			
			boolean foundUpdateCalled = false;
			for(final Map.Entry<Integer, V> mapEntry : changeData.entrySet()){
				final Integer key = mapEntry.getKey();
				final V value = mapEntry.getValue();
				final V lastUpdated = lastUpdatedData.get(key);
				// An id counts as changed when it is unseen, or when the comparator ranks its
				// value above the old one. A lower value or removed ids never count. Example: the
				// snapshot {1:10, 2:20} and the data {1:10, 2:25, 3:5} give changes for ids 2 and
				// 3.
				if(lastUpdated == null || comparator.compare(value, lastUpdated) > 0){
					if(!reInitEverythingIfUpdateFound) {
						foundUpdate(con, lastUpdated == null, key, value);
					}
					foundUpdateCalled = true;
					if(reInitEverythingIfUpdateFound) {
						// One change is enough to trigger a rebuild, so the scan stops here.
						break;
					}
				}
			}
			if(foundUpdateCalled){
				if(reInitEverythingIfUpdateFound) {
					reInit(con, changeData);
				}
				// The whole snapshot is replaced, so ids missing from the data are forgotten.
				updateLastestData(changeData);
			}
			
		} catch (final Throwable e) {
			Log.exceptionThrowable(e);
		} finally {
			// The connection always goes back, even after a failure.
			DbUtils.closeQuietly(con);
		}
	}
	
	
	protected void reInit(Connection con, Map<? extends Integer, ? extends V> changeData) throws SQLException {
		// Clears the queue before replaying, so that jobs scheduled for the old data do not stay
		// queued next to the new ones.
		removeAllFromQueue();
		for(final Map.Entry<? extends Integer, ? extends V> mapEntry : changeData.entrySet()){
			final Integer key = mapEntry.getKey();
			final V value = mapEntry.getValue();
			foundUpdate(con, true, key, value);
		}
	}

	private final void updateLastestData(Map<? extends Integer, ? extends V> changeData){
		lastUpdatedData.clear();
		lastUpdatedData.putAll(changeData);
	}
	
	protected abstract void foundUpdate(Connection con, boolean newEntry, int id, V value) throws SQLException;
	protected abstract Map<Integer, V> getChangeData(Connection con) throws SQLException;
	
	protected final Map<Integer, V> getLastUpdatedData(){
		return Collections.unmodifiableMap(lastUpdatedData);
	}

}
