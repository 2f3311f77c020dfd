/*
 * Mutable index description: a named column list with no extra state, built either empty from a
 * name or by mapping another index's columns.
 */
package de.zalronix.mediatrix.db.metadata.impl.def;

import com.google.common.base.Function;

import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.IndexMD;

public class DefaultIndexMD extends DefaultEntityWithColumnsMD implements IndexMD {

	public DefaultIndexMD(EntityName name) {
		super(name);
	}

	public DefaultIndexMD(IndexMD source, Function < ? super ColumnMD, ? extends DefaultColumnMD> columnMapper) {
		super(source, columnMapper);
	}

}
