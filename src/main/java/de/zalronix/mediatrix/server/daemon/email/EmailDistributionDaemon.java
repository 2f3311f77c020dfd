/*
 * Creates a fixed-size thread pool and, during construction, submits one distribution job for
 * every row id in each unit's emailscheduling table. Further jobs can be added later through
 * addNewDistributionJob. Each job receives the shared input channels, its unit name, the row id
 * and the unit model.
 */
package de.zalronix.mediatrix.server.daemon.email;

import de.zalronix.base.UnitDirectory;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputChannel;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.dbutils.DbUtils;

public class EmailDistributionDaemon {
	
	private final ExecutorService fixedThreadPool;
	
	private final Iterable<String> units;
	private final UnitModel unitModel;
	protected Vector<IInputChannel> inputChannels;
	


	public EmailDistributionDaemon(Vector<IInputChannel> inputChannels, int threadSize, Iterable<String> units, UnitModel unitModel) {
		this.units = units;
		this.inputChannels = inputChannels;
		this.unitModel = unitModel;
		// threadSize must be positive, or pool creation throws IllegalArgumentException.
		fixedThreadPool = Executors.newFixedThreadPool(threadSize);
		init();
	}

	private void init() {
		for (String unit : units) {

			// The unit name is set before that unit's connection is taken and its rows are read.
			UnitDirectory.getInstance().getUnitInfo().setUnitName(unit);
			final Connection con = DBConnectionPoolFactory.getPool().getCon();
			ResultSet rs = null;
			PreparedStatement stmt = null;
			try {
				final String sql = "SELECT id FROM emailscheduling";
				stmt = con.prepareStatement(sql);
				rs = stmt.executeQuery();
				while (rs.next()) {
					addNewDistributionJob(unit, rs.getInt("id"));
				}
			} catch (SQLException e) {
				// A query failure is logged and skips only this unit's remaining rows; the
				// connection is still released and the next unit is processed.
				Log.exception(e);
			} finally {
				DbUtils.closeQuietly(rs);
				DbUtils.closeQuietly(stmt);
				DBConnectionPoolFactory.getPool().releaseCon(con);
			}
		}

	}
	
	public void addNewDistributionJob(String unit, int id) {
		fixedThreadPool.submit(new DistributionJob(inputChannels, unit, id, unitModel));
	}
	

}
