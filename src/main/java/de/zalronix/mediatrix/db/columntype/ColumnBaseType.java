/*
 * Coarse type families that the type-conversion rules switch on.
 */
package de.zalronix.mediatrix.db.columntype;

public enum ColumnBaseType {
	NUMERIC, CHARSTRING, BINARY, DATE, UNKNOWN
}
