/*
 * Table metadata that, on construction, reads the names of the table's function-based indexes from
 * the Oracle user_indexes view. Callers can then ask whether an index is functional, or drop all
 * of them through an OracleDatabaseInstance. The static helper does nothing unless both the table
 * metadata and the instance are the Oracle types.
 */
package de.zalronix.mediatrix.db.instance.metadata.typespecific;

import de.zalronix.mediatrix.db.instance.DatabaseInstance;
import de.zalronix.mediatrix.db.instance.OracleDatabaseInstance;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;
import de.zalronix.mediatrix.db.utils.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class OracleTableMD extends DefaultTableMD
{
	private final List<EntityName> functionalIndexNames = new ArrayList<EntityName>();

	public OracleTableMD(EntityName name, Connection con) throws SQLException
	{
		super(name);
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement("SELECT index_name from user_indexes where table_name = ? AND index_type like 'FUNCTION%' order by index_name");
			ps.setString(1, name.toString());

			rs = ps.executeQuery();
			while(rs.next()) {
				EntityName indexName = new EntityName(rs.getString(1));
				functionalIndexNames.add(indexName);
			}
		}
		finally {
			// Result set and statement are closed here even when preparing or running the query
			// throws.
			DBUtils.closeAndLog(rs);
			DBUtils.closeAndLog(ps);			
		}
	}

	public boolean isFunctionalIndex(EntityName indexName)
	{
		return functionalIndexNames.contains(indexName);
	}
	
	public void dropFunctionalIndexes(OracleDatabaseInstance instance) throws SQLException
	{
		int index = functionalIndexNames.size();
		// Walks from the last entry down, so removing the entry just dropped never shifts the ones
		// still to visit; with three names the indices run 2, 1, 0. If dropIndex throws, only the
		// names already dropped are gone from the list.
		while(index-- > 0) {				
			EntityName entityName = functionalIndexNames.get(index);
			instance.dropIndex(entityName);
			functionalIndexNames.remove(index);
		}
	}

	public static void dropFunctionalIndexes(DatabaseInstance instance, DefaultTableMD tableMD) throws SQLException
	{
		if(tableMD instanceof OracleTableMD && instance instanceof OracleDatabaseInstance) {
			((OracleTableMD)tableMD).dropFunctionalIndexes((OracleDatabaseInstance)instance);
		}
	}
}
