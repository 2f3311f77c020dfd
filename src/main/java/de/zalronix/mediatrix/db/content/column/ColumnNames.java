/*
 * Holds the column names of one row, in the order the caller sorted them, as an immutable list;
 * equal lists make equal keys in TableContent.
 */
package de.zalronix.mediatrix.db.content.column;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.zalronix.mediatrix.db.jaxb.defaults.Column;

public class ColumnNames extends DefaultForwardingList<String>
{
   private enum ColumnName implements Function<Column, String>
   {
      GET;

      @Override
      public String apply(Column input)
      {
         return input.getName();
      }

      public static Iterable<String> of(Iterable<Column> sortedColumns)
      {
         return Iterables.transform(sortedColumns, GET);
      }
   }

   public ColumnNames(Iterable<Column> sortedColumns)
   {
      // The copy turns the lazily transformed names into a fixed list and rejects null names.
      super(ImmutableList.copyOf(ColumnName.of(sortedColumns)));
   }
}
