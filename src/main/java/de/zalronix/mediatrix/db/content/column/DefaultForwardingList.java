/*
 * A ForwardingList over a fixed list, so equals, hashCode and every other call go to that list.
 */
package de.zalronix.mediatrix.db.content.column;

import com.google.common.collect.ForwardingList;

import java.util.List;

public class DefaultForwardingList<E> extends ForwardingList<E>
{
   private final List<E> target;

   protected DefaultForwardingList(List<E> target)
   {
      this.target = target;
   }

   @Override
   protected List<E> delegate()
   {
      return target;
   }
}
