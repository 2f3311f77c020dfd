/*
 * Copies an IndexMD into a new DefaultIndexMD with the same name, passing each source column
 * through the transformer given at construction.
 */
package de.zalronix.mediatrix.db.metadata.functor;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.IndexMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultColumnMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultIndexMD;

public class NewDefaultIndexMD implements Function < IndexMD, DefaultIndexMD> {

	private final Function < ColumnMD, DefaultColumnMD> columnTransformer;

	public NewDefaultIndexMD(Function < ColumnMD, DefaultColumnMD> columnTransformer) {
		super();
		this.columnTransformer = columnTransformer;
	}

	@Override
	public DefaultIndexMD apply(IndexMD input) {
		DefaultIndexMD result = new DefaultIndexMD(input.getName());
		// Lists.transform is a lazy view, so the transformer runs for each column while appendAll
		// iterates; any result whose key is null or already present is dropped.
		result.getColumns().appendAll(Lists.transform(input.getColumns(), columnTransformer));
		return result;
	}

}
