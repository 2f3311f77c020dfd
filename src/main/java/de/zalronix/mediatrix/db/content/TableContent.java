/*
 * Groups a table's rows by the exact list of column names they carry, each name list mapping to
 * the distinct value lists seen with it. add sorts each row's columns by EntityName key, so rows
 * listing the same columns in any order land under one ColumnNames key. The class itself is a
 * read-only set of those groups.
 */
package de.zalronix.mediatrix.db.content;

import com.google.common.collect.ForwardingSet;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Multimap;

import de.zalronix.mediatrix.db.content.column.ColumnContents;
import de.zalronix.mediatrix.db.content.column.ColumnNames;
import de.zalronix.mediatrix.db.jaxb.defaults.Column;
import de.zalronix.mediatrix.db.jaxb.defaults.Row;
import de.zalronix.mediatrix.db.metadata.EntityName;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

public class TableContent extends ForwardingSet<Map.Entry<ColumnNames,Collection<ColumnContents>>>
{
   private final String tableName;

   private enum Columns implements Comparator<Column>
   {
      COMPARE_BY_KEY;

      @Override
      public int compare(Column o1, Column o2)
      {
         String v1 = EntityName.toKey(o1.getName()).toString();
         String v2 = EntityName.toKey(o2.getName()).toString();
         return v1.compareTo(v2);
      }
   }

   /**
    * A HashMultimap keeps each name/value pair once, so two identical rows are stored as a single
    * entry.
    */
   private final Multimap<ColumnNames, ColumnContents> tableData = HashMultimap.create();

   public TableContent(String tableName)
   {
      this.tableName = tableName;
   }

   public void add(Iterable<Row> rows)
   {
      for (Row row : rows)
      {
         add(row);
      }
   }

   public void add(Row row)
   {
      // Columns whose keys compare equal under COMPARE_BY_KEY collapse to one element of the set.
      ImmutableSortedSet<Column> set = ImmutableSortedSet.copyOf(Columns.COMPARE_BY_KEY, row.getColumn());
      tableData.put(new ColumnNames(set), new ColumnContents(set));
   }

   public String getTableName()
   {
      return tableName;
   }

   public Map<ColumnNames, Collection<ColumnContents>> getContent()
   {
      return Collections.unmodifiableMap(tableData.asMap());
   }

   @Override
   protected Set<Map.Entry<ColumnNames, Collection<ColumnContents>>> delegate()
   {
      // Rebuilt on every call, so the set reflects rows added later; it is unmodifiable, so
      // mutating calls throw UnsupportedOperationException.
      return getContent().entrySet();
   }
}
