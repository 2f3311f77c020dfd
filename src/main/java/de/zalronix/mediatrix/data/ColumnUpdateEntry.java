/*
 * Immutable request to raise one named counter column of the e-mail report by count. The
 * one-argument constructor uses an increment of 1.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Counter column of the e-mail report to be increased. */
public class ColumnUpdateEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String columnName;
    private final int count;

    public ColumnUpdateEntry(String columnName) {
        this(columnName, 1);
    }

    public ColumnUpdateEntry(String columnName, int count) {
        this.columnName = columnName;
        this.count = count;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getCount() {
        return count;
    }
}
