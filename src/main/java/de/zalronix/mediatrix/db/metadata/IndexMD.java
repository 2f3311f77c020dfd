/*
 * An index is described only by its name and its columns.
 */
package de.zalronix.mediatrix.db.metadata;

public interface IndexMD extends EntityWithColumnsMD {

}
