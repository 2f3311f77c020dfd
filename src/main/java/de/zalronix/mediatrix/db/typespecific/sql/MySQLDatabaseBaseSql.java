/*
 * MySQL variant that inherits rename and drop and appends a storage engine clause to the generic
 * CREATE TABLE text.
 */
package de.zalronix.mediatrix.db.typespecific.sql;

import de.zalronix.mediatrix.db.metadata.RawTableMD;
import de.zalronix.mediatrix.db.typespecific.MySQLSpecific;

public class MySQLDatabaseBaseSql extends AbstractDatabaseBaseSql {
  public final static MySQLDatabaseBaseSql INSTANCE = new MySQLDatabaseBaseSql();

  private MySQLDatabaseBaseSql() {
    super(MySQLSpecific.INSTANCE);
  }

  @Override
  public String sqlCreateRawTable(final RawTableMD newMD) {
    // The clause follows the closing parenthesis, as in "... ) ENGINE=InnoDB".
    return super.sqlCreateRawTable(newMD) + " ENGINE=InnoDB";
  }

}
