/*
 * Builds SQL text in one StringBuilder through chained append calls, each of which returns this.
 * Names are written bare when the database's canonicalize function leaves them unchanged, and
 * otherwise they go through quotedNameFormat. A column description is made of the name, the type
 * name from DatabaseTypeSpecific, an optional DEFAULT and an optional nullability clause. length
 * and setLength let callers remember a position and cut the text back to it.
 */
package de.zalronix.mediatrix.db;

import com.google.common.base.Function;

import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.HasEntityName;
import de.zalronix.mediatrix.db.typespecific.DatabaseTypeSpecific;

import org.apache.commons.lang.StringUtils;

/**
 * Hilfsklasse zum Aufbau von SQL-Statements.
 * <p>
 * Diese Klasse bietet Methoden zum Zusammenbauen von SQL-Anweisungen an, z.B. Spaltenbeschreibungen und Namenslisten.
 */
public class SqlStatementBuilder {

	protected final DatabaseTypeSpecific database;
	protected final String quotedNameFormat;
	protected final StringBuilder sql = new StringBuilder();
	
	public SqlStatementBuilder(DatabaseTypeSpecific database, String quotedNameFormat) {
		this.database = database;
		this.quotedNameFormat = quotedNameFormat;
	}
	
	public final SqlStatementBuilder append(CharSequence s) {
		sql.append(s);
		return this;
	}

	public final SqlStatementBuilder append(CharSequence s, int start, int end) {
		sql.append(s, start, end);
		return this;
	}

	public final SqlStatementBuilder append(char[] str) {
		sql.append(str);
		return this;
	}

	public final SqlStatementBuilder append(char[] str, int offset, int len) {
		sql.append(str, offset, len);
		return this;
	}

	public final SqlStatementBuilder append(char c) {
		sql.append(c);
		return this;
	}
	
	/**
	 * Appends nothing when the entity or its name is null.
	 */
	public SqlStatementBuilder appendName(HasEntityName named) {
		final EntityName name = named == null ? null : named.getName();
		if (name == null) {
			return this;
		}
		final String rawName = name.toString();		
		Function<EntityName, EntityName> canonicalizeName = database.getCanonicalizeName();
		// A name equal to its canonical form needs no quoting; any other name is put into the %s
		// slot of quotedNameFormat.
		if (canonicalizeName.apply(name).equals(name)) {
			return append(rawName);
		}
		return append(String.format(quotedNameFormat, rawName));
	}

	/**
	 * Writes "(" before the first name, ", " before each later one and ")" at the end, so names a
	 * and b give "(a, b)". An empty iterable adds nothing at all.
	 */
	public final SqlStatementBuilder appendBracketedNameList(Iterable<? extends HasEntityName> entities) {
		SqlStatementBuilder sql = this;
		String nextPrefix = OPEN_BRACKET;
		for (HasEntityName entity : entities) {
			final EntityName entityName = entity.getName();
			sql = sql.append(nextPrefix)
				.appendName(entityName);
			nextPrefix = ", ";
		}
		// The identity comparison holds because nextPrefix is either this same constant or ", ".
		if (nextPrefix != OPEN_BRACKET) {
			sql = sql.append(")");
		}
		return sql;
	}
		
	public final SqlStatementBuilder appendNewColumnDesc(ColumnMD columnMD) {
		// A nullable new column gets no nullability clause; a non-nullable one gets " NOT NULL".
		return appendColumnDesc(columnMD, columnMD.isNullable() ? null : NOT_NULL);
	}
	
	private static final String OPEN_BRACKET = "(";
	private static final String NOT_NULL = " NOT NULL";
	
	/**
	 * The parts are written in a fixed order, so an id column of type int with default 0 that is
	 * not nullable gives "id int DEFAULT 0 NOT NULL".
	 */
	private final SqlStatementBuilder appendColumnDesc(ColumnMD columnMD, String nullable) {
		appendName(columnMD)
			.append(" ");
		append(database.getDbTypeName(columnMD));
		final String defaultValue = getDefaultValue(columnMD);
		// A blank default, including null, leaves out the DEFAULT clause.
		if (StringUtils.isNotBlank(defaultValue)) {
			sql.append(" DEFAULT ").append(defaultValue);
		}
		if (nullable != null) {
			sql.append(nullable);
		}
		return this;
	}

	/**
	 * A hook that subclasses can override to change how the default value is rendered.
	 */
	protected String getDefaultValue(ColumnMD columnMD) {
		return columnMD.getDefaultValue();
	}
	
	/**
	 * A nullability clause is added only when nullability changes: nullable to not nullable gives
	 * " NOT NULL", the reverse gives " NULL", and no change gives none.
	 */
	public SqlStatementBuilder appendColumnModifyDesc(ColumnMD oldMD, ColumnMD newMD) {
		final boolean newNullable = newMD.isNullable();
		String nullable = null;
		if (oldMD.isNullable() != newNullable) {
			nullable = newNullable ? " NULL" : NOT_NULL; 
		}
		return appendColumnDesc(newMD, nullable);
	}
	
	public int length() {
		return sql.length();
	}
	
	/**
	 * Cuts the SQL back to a length saved earlier with length().
	 */
	public void setLength(int newLength) {
		sql.setLength(newLength);
	}

	@Override
    public final String toString() {
		return sql.toString();
	}
	
}
