/*
 * Presents a RawTableMD as a full TableMD by wrapping it and answering getIndexes with whatever
 * KeyMappedUtils.empty() returns.
 */
package de.zalronix.mediatrix.db.metadata.impl;

import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.IndexMD;
import de.zalronix.mediatrix.db.metadata.KeyMapped;
import de.zalronix.mediatrix.db.metadata.RawTableMD;
import de.zalronix.mediatrix.db.metadata.TableMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultIndexMD;
import de.zalronix.mediatrix.db.metadata.impl.forwarding.ForwardingRawTableMD;
import de.zalronix.mediatrix.db.metadata.util.KeyMappedUtils;

public class NonIndexedTableMD extends ForwardingRawTableMD implements TableMD {

	public NonIndexedTableMD(RawTableMD target) {
		super(target);
	}

	@Override
	public KeyMapped < ? extends IndexMD> getIndexes() {
		return KeyMappedUtils.empty();
	}

	/**
	 * Ignores the wrapped table's primary key and builds a fresh, column-less index with the
	 * default name on each call, so two calls never return the same object.
	 */
	@Override
	public IndexMD getPrimaryKey() {

		// TODO: Can we do something more appropriate here ... or maybe integrate primary keys into the
		// indexes list?
		return new DefaultIndexMD(EntityName.DEFAULT);
	}

}
