package de.zalronix.mediatrix.db.metadata;

/** 
 * a {@link RawTableMD} is a {@link TableMD} without its {@link IndexMD}s.
 */
public interface RawTableMD extends EntityWithColumnsMD {

	/**
	 * Never null in the implementations here; a missing key is an unnamed, empty index.
	 */
	public IndexMD getPrimaryKey();

}
