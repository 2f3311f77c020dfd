/*
 * HSQL variant that uses all inherited statements unchanged, bound to HSQLSpecific through the
 * single shared INSTANCE.
 */
package de.zalronix.mediatrix.db.typespecific.sql;

import de.zalronix.mediatrix.db.typespecific.HSQLSpecific;

public class HSQLDatabaseBaseSql extends AbstractDatabaseBaseSql {
  public final static HSQLDatabaseBaseSql INSTANCE = new HSQLDatabaseBaseSql();

  private HSQLDatabaseBaseSql() {
    super(HSQLSpecific.INSTANCE);
  }

}
