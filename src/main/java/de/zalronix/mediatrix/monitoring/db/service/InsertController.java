/*
 * Writes monitoring entries to the dbmonitoring table on one background daemon thread, fed by an
 * unbounded blocking queue. Callers hand entries in through addEntry and return without waiting.
 * When the system property dbservice.test.load is "1", each insert also prints queue size, insert
 * count and elapsed minutes.
 */
package de.zalronix.mediatrix.monitoring.db.service;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.mediatrix.monitoring.db.data.DatabaseMonitoringEntry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.dbutils.DbUtils;

public class InsertController extends Thread {

	private boolean isTest;
	private SimpleDateFormat sdf;
	private long startTime;
	private long insertedCount;
	
	/**
	 * Unbounded, so put only blocks if interrupted and the backlog can grow without limit.
	 */
	protected final LinkedBlockingQueue<DatabaseMonitoringEntry> queue;

	public InsertController() {
		this.isTest = System.getProperty("dbservice.test.load", "0").equals("1");
		this.sdf = new SimpleDateFormat("HH:mm:ss");
		this.startTime = 0;
		this.insertedCount = 0;
		this.queue = new LinkedBlockingQueue<DatabaseMonitoringEntry>();
		
		this.setDaemon(true);
		// The thread starts here, so the queue must already be built above.
		this.start();
	}

	@Override
	public void run() {
		while (true) {
			try {
				// Records the start time once, on the first loop pass before any entry arrives, so
				// elapsed time includes the wait for the first entry.
				preTest();
				
				// Blocks until an entry is queued.
				DatabaseMonitoringEntry entry = this.queue.take();
				Connection con = DBConnectionPoolFactory.getPool().getCon();

				PreparedStatement st = null;
				try {
					st = con.prepareStatement("INSERT INTO dbmonitoring (id, fparam, qparam, begintime, qduration, qtype) VALUES (?,?,?,?,?,?)");

					st.setLong(1, entry.getKey());
					st.setInt(2, entry.getFunctionParameters());
					// Query parameters are passed through UTFCodec.encode with the limit 255
					// before binding.
					st.setString(3, UTFCodec.encode(entry.getQueryParameters(), 255));
					st.setLong(4, entry.getBeginTime());
					st.setLong(5, entry.getDuration());
					st.setInt(6, entry.getWorkingMode());

					// insert
					st.executeUpdate();
				} finally {
					DbUtils.closeQuietly(st);
					DBConnectionPoolFactory.getPool().releaseCon(con);
				}
				
				postTest();
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error er) {
				er.printStackTrace();
			}
		}

	}

	private void postTest() {
		if (isTest) {
			long currentTime = System.currentTimeMillis();
			// insertedCount is post-incremented, so the first line shows 0.
			System.out.println("queue count: " + this.queue.size() + " inserted count: " + this.insertedCount++ + " starttime: " + this.sdf.format(new Date(this.startTime)) + " inserttime: " + this.sdf.format(new Date(currentTime)) + " duration: " + (currentTime - this.startTime)/60000 + " min");
		}
	}

	private void preTest() {
		if (isTest) {
			if (this.startTime == 0) {
				this.startTime = System.currentTimeMillis();
			}
		}
	}
	
	public void addEntry(DatabaseMonitoringEntry entry) {
		try {
			this.queue.put(entry);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
