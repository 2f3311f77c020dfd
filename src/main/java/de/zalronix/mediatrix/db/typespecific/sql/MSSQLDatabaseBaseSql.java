/*
 * SQL Server variant that inherits table creation and dropping but replaces renaming with a call
 * of the sp_rename procedure.
 */
package de.zalronix.mediatrix.db.typespecific.sql;

import de.zalronix.mediatrix.db.SqlStatementBuilder;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.typespecific.MSSQLSpecific;

public class MSSQLDatabaseBaseSql extends AbstractDatabaseBaseSql {
  public final static MSSQLDatabaseBaseSql INSTANCE = new MSSQLDatabaseBaseSql();

  private MSSQLDatabaseBaseSql() {
    super(MSSQLSpecific.INSTANCE);
  }

  public String sqlRenameTable(final EntityName oldName, final EntityName newName) {
    final SqlStatementBuilder sql = typeSpecific.createStatementBuilder();
    // The names are written with toString() inside single quotes instead of appendName, giving
    // EXEC sp_rename 'old', 'new'.
    sql.append("EXEC sp_rename '").append(oldName.toString()).append("', '").append(newName.toString()).append("'");
    return sql.toString();
  }
}
