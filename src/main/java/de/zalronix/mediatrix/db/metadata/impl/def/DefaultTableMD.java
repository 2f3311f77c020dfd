/*
 * Mutable table description whose primary key and indexes refer to the table's own column objects.
 * Copying a TableMD first copies the columns, then resolves each primary key and index column by
 * key against those copies through columnMatcher.
 */
package de.zalronix.mediatrix.db.metadata.impl.def;

import com.google.common.base.Function;

import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.TableMD;
import de.zalronix.mediatrix.db.metadata.functor.EntityKeyMapper;
import de.zalronix.mediatrix.db.metadata.functor.NewDefaultColumnMD;
import de.zalronix.mediatrix.db.metadata.functor.NewDefaultIndexMD;

public class DefaultTableMD extends DefaultEntityWithColumnsMD implements TableMD {

	private final DefaultIndexMD primaryKey;
	private final DefaultKeyMapped < DefaultIndexMD> indexes;

	/**
	 * Field initializers run after the superclass constructor, so the inherited columns list
	 * already exists when the matcher is bound to it.
	 */
	private final Function < ColumnMD, DefaultColumnMD> columnMatcher = createColumnMatcher();

	public static DefaultTableMD newCopyOf(TableMD input) {
		return new DefaultTableMD(input);
	}

	private Function < ColumnMD, DefaultColumnMD> createColumnMatcher() {
		return new EntityKeyMapper < ColumnMD, DefaultColumnMD>(getColumns());
	}

	public DefaultTableMD(EntityName name) {
		super(name);
		primaryKey = new DefaultIndexMD(EntityName.DEFAULT);
		indexes = new DefaultKeyMapped < DefaultIndexMD>();
	}

	protected DefaultTableMD(TableMD source) {
		this(source.getName());
		columns.appendAll(source.getColumns(), NewDefaultColumnMD.INSTANCE);
		// Must come after the column copy: a primary key or index column whose key, such as "id",
		// is not among the copied columns makes columnMatcher throw IllegalArgumentException.
		primaryKey.setTo(source.getPrimaryKey(), columnMatcher);
		indexes.appendAll(source.getIndexes(), new NewDefaultIndexMD(columnMatcher));
	}

	@Override
	public DefaultIndexMD getPrimaryKey() {
		return primaryKey;
	}

	@Override
	public DefaultKeyMapped < DefaultIndexMD> getIndexes() {
		return indexes;
	}

	public Function <? super ColumnMD, DefaultColumnMD> getColumnMapper() {
		return columns.getMapper();
	}

}
