/*
 * Extends the raw table view with a key-addressable list of indexes.
 */
package de.zalronix.mediatrix.db.metadata;

public interface TableMD extends RawTableMD {

	public KeyMapped < ? extends IndexMD > getIndexes();

}
