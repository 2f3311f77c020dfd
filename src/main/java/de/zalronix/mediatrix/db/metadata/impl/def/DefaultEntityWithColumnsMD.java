/*
 * Mutable named entity that keeps its columns in a DefaultKeyMapped, which preserves insertion
 * order and rejects duplicate keys. Both the copy constructor and setTo fill it by passing each
 * source column through a function supplied by the caller.
 */
package de.zalronix.mediatrix.db.metadata.impl.def;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.EntityWithColumnsMD;

public class DefaultEntityWithColumnsMD extends DefaultEntityMD implements EntityWithColumnsMD {

	protected final DefaultKeyMapped < DefaultColumnMD> columns = new DefaultKeyMapped < DefaultColumnMD>();

	public DefaultEntityWithColumnsMD(EntityName name) {
		super(name);
	}

	public DefaultEntityWithColumnsMD(EntityWithColumnsMD source,
			Function < ? super ColumnMD, ? extends DefaultColumnMD> columnMapper) {
		super(source.getName());
		columns.appendAll(source.getColumns(), columnMapper);
	}

	@Override
	public DefaultKeyMapped < DefaultColumnMD> getColumns() {
		return columns;
	}

	public void setTo(EntityWithColumnsMD other,
			Function < ? super ColumnMD, ? extends DefaultColumnMD> columnTransformer) {
		setName(other.getName());
		final DefaultKeyMapped < DefaultColumnMD> targetColumns = getColumns();
		// Clearing first makes setTo a full replacement; otherwise old columns would remain and
		// incoming columns with the same keys would be dropped as duplicates.
		targetColumns.clear();
		targetColumns.appendAll(Lists.transform(other.getColumns(), columnTransformer));
	}

}
