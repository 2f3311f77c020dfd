/*
 * Routes every raw table creation through OracleConformingRawTableMD before the inherited creation
 * runs, so non-nullable string columns never get an empty-string default; everything else is
 * inherited unchanged.
 */
package de.zalronix.mediatrix.db.instance.metadata.typespecific;

import de.zalronix.mediatrix.db.instance.metadata.InstanceMetadata;
import de.zalronix.mediatrix.db.instance.metadata.InstanceTable;
import de.zalronix.mediatrix.db.instance.metadata.reader.InstanceMetaDataReader;
import de.zalronix.mediatrix.db.metadata.RawTableMD;

import java.sql.SQLException;

public class OracleInstanceMetadata extends InstanceMetadata
{
	public OracleInstanceMetadata(Context context, InstanceMetaDataReader metaDataReader) throws SQLException
	{
		super(context, metaDataReader);
	}

	@Override
	public InstanceTable createRawTable(RawTableMD newTableMD)
	{
		return super.createRawTable(OracleConformingRawTableMD.of(newTableMD));
	}
}
