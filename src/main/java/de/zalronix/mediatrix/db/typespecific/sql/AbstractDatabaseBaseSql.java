/*
 * Builds DDL statements for creating, renaming and dropping a table as plain SQL text, without
 * running them. Each method asks the DatabaseTypeSpecific given at construction for a fresh
 * statement builder, appends keywords and names to it, and returns the builder's string.
 * Subclasses reuse these methods and override only the ones whose syntax differs for their
 * database.
 */
package de.zalronix.mediatrix.db.typespecific.sql;

import de.zalronix.mediatrix.db.SqlStatementBuilder;
import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.RawTableMD;
import de.zalronix.mediatrix.db.typespecific.DatabaseTypeSpecific;

abstract class AbstractDatabaseBaseSql implements DatabaseBaseSql {
  protected final DatabaseTypeSpecific typeSpecific;

  public AbstractDatabaseBaseSql(final DatabaseTypeSpecific typeSpecific) {
    this.typeSpecific = typeSpecific;
  }

  public String sqlCreateRawTable(final RawTableMD newMD) {
    final SqlStatementBuilder sql = typeSpecific.createStatementBuilder();
    sql.append("CREATE TABLE ");
    sql.appendName(newMD);
    // The prefix is " (" for the first column and ", " for every later one, so columns a and b
    // give "CREATE TABLE name (a-desc, b-desc)".
    String nextPrefix = " (";
    for (final ColumnMD columnMD : newMD.getColumns()) {
      sql.append(nextPrefix);
      sql.appendNewColumnDesc(columnMD);
      nextPrefix = ", ";
    }
    sql.append(")");
    return sql.toString();
  }

  public String sqlRenameTable(final EntityName oldName, final EntityName newName) {
    final SqlStatementBuilder sql = typeSpecific.createStatementBuilder();
    sql.append("ALTER TABLE ").appendName(oldName).append(" RENAME TO ").appendName(newName);
    return sql.toString();
  }

  public String sqlDropTable(final EntityName tableName) {
    final SqlStatementBuilder sql = typeSpecific.createStatementBuilder();
    sql.append("DROP TABLE ").appendName(tableName);
    return sql.toString();
  }

}
