/*
 * Merges the tables of one or more Database objects into one TableContent per table, keyed by
 * EntityName.toKey of the table name, so a table that appears in several inputs pools its rows.
 * The sorted map keeps tables in key order for getTableContents, which returns a view of the map's
 * values.
 */
package de.zalronix.mediatrix.db.content;

import com.google.common.collect.Maps;

import de.zalronix.mediatrix.db.jaxb.defaults.Database;
import de.zalronix.mediatrix.db.jaxb.defaults.Table;
import de.zalronix.mediatrix.db.metadata.EntityName;

import java.util.Collection;
import java.util.SortedMap;

public class DatabaseContent
{
   private final SortedMap<String, TableContent> fillTableInfos = Maps.newTreeMap();

   public void add(Iterable<Database> fillData)
   {
      for (Database database : fillData)
      {
         add(database);
      }
   }

   public void add(Database database)
   {
      for (Table table : database.getTable())
      {
         add(table);
      }
   }

   private void add(Table table)
   {
      String tableName = table.getName();
      String tableKey = EntityName.toKey(tableName).toString();
      TableContent tableInfo = fillTableInfos.get(tableKey);
      if (tableInfo == null)
      {
         // The first name seen for a key is the one kept as the table name.
         tableInfo = new TableContent(tableName);
         fillTableInfos.put(tableKey, tableInfo);
      }

      tableInfo.add(table.getRow());
   }

   public Collection<TableContent> getTableContents()
   {
      return fillTableInfos.values();
   }
}
