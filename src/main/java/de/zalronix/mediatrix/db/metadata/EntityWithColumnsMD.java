/*
 * Any named entity that owns an ordered, key-addressable list of columns.
 */
package de.zalronix.mediatrix.db.metadata;

public interface EntityWithColumnsMD extends HasEntityName {

	public KeyMapped<? extends ColumnMD> getColumns();

}
