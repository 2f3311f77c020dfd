/*
 * Oracle variant that keeps every inherited create, rename and drop statement, bound to
 * OracleSpecific through one shared INSTANCE.
 */
package de.zalronix.mediatrix.db.typespecific.sql;

import de.zalronix.mediatrix.db.typespecific.OracleSpecific;

public class OracleDatabaseBaseSql extends AbstractDatabaseBaseSql {
  public final static OracleDatabaseBaseSql INSTANCE = new OracleDatabaseBaseSql();

  private OracleDatabaseBaseSql() {
    super(OracleSpecific.INSTANCE);
  }

}
