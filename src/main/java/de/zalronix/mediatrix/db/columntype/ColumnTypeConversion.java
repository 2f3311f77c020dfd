/*
 * Says how column data is carried over when a column's type changes. It is either left to ALTER
 * TABLE, or the column name is wrapped in a prefix and suffix that form an SQL expression. The two
 * shared constants have empty affixes.
 */
package de.zalronix.mediatrix.db.columntype;

import de.zalronix.mediatrix.db.SqlStatementBuilder;
import de.zalronix.mediatrix.db.metadata.EntityName;

public class ColumnTypeConversion {
	
	public final static ColumnTypeConversion BY_ALTER_TABLE = new ColumnTypeConversion(true);
	public final static ColumnTypeConversion BY_DIRECT_INSERT = new ColumnTypeConversion(false);
	
	private final boolean automatic;
	private final String prefix;
	private final String suffix;

	public ColumnTypeConversion(String prefix, String suffix) {
		this.automatic = false;
		this.prefix = prefix;
		this.suffix = suffix;
	}

	private ColumnTypeConversion(boolean automatic) {
		this.automatic = automatic;
		this.suffix = this.prefix = "";
	}
		
	public boolean isAutomatic() {
		return automatic;
	}

	/**
	 * With prefix "CONVERT(varchar(max), " and suffix ")", column foo gives "CONVERT(varchar(max),
	 * foo)".
	 */
	public void apply(SqlStatementBuilder sql, EntityName columnName) {
		sql.append(prefix)
			.appendName(columnName)
			.append(suffix);
	}

}
