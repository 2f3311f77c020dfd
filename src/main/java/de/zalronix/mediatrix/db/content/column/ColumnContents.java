/*
 * Holds one row's column values, in the sorted column order, as an immutable list of strings with
 * one enclosing single quote removed from each end.
 */
package de.zalronix.mediatrix.db.content.column;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.zalronix.mediatrix.db.jaxb.defaults.Column;

import org.apache.commons.lang.StringUtils;

public class ColumnContents extends DefaultForwardingList<String>
{
   public enum ColumnContent implements Function<Column, String>
   {
      INSTANCE;

      @Override
      public String apply(Column input)
      {
         String content = input.getContent();
         // Each end is stripped on its own, so "'abc'" and "'abc" both become abc.
         content = StringUtils.removeStart(content, "'");
         content = StringUtils.removeEnd(content, "'");
         return content;
      }

      public static Iterable<String> of(Iterable<Column> sortedColumns)
      {
         return Iterables.transform(sortedColumns, INSTANCE);
      }
   }

   public ColumnContents(Iterable<Column> sortedColumns)
   {
      // Copies eagerly because Iterables.transform only gives a lazy view; a null content would
      // make ImmutableList.copyOf throw.
      super(ImmutableList.copyOf(ColumnContent.of(sortedColumns)));
   }
}
