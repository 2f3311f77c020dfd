/*
 * Static helpers for KeyMapped collections. They provide a single shared empty instance, an
 * ordered key comparison of two collections, and emptiness and membership tests by key.
 */
package de.zalronix.mediatrix.db.metadata.util;

import de.zalronix.mediatrix.db.metadata.HasEntityName;
import de.zalronix.mediatrix.db.metadata.KeyMapped;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public enum KeyMappedUtils {

    ;

    /**
     * A fixed empty list: size is 0, getByKey gives null for any key, and get throws for every
     * index.
     */
    private static class EmptyKeyMapped<E extends HasEntityName> extends AbstractList<E> implements KeyMapped<E> {

        @Override
        public List<E> asList() {
            // The list is its own list view, so no copy is made.
            return this;
        }

        @Override
        public E getByKey(Object key) {
            return null;
        }

        @Override
        public E get(int index) {
            throw new IndexOutOfBoundsException("Index: " + index);
        }

        @Override
        public int size() {
            return 0;
        }
    }

    /**
     * One instance serves every element type through empty().
     */
    private static KeyMapped<HasEntityName> EMPTY = new EmptyKeyMapped<HasEntityName>();

    @SuppressWarnings("unchecked")
    public static <E extends HasEntityName> KeyMapped<E> empty() {
        // The unchecked cast holds because the list never contains an element, so no caller can
        // receive one of the wrong type.
        return (KeyMapped<E>)EMPTY;
    }

    public static boolean hasEqualKeys(Collection<? extends HasEntityName> lhs, Collection<? extends HasEntityName> rhs) {
        // If the sizes differ the result is false at once; this also guarantees that
        // iterator.next() below never runs past the end of rhs.
        if (lhs.size() != rhs.size()) {
            return false;
        }

        Iterator<? extends HasEntityName> iterator = rhs.iterator();
        for (HasEntityName entity : lhs) {
            // Walks both collections in step and compares keys by position. For example, lhs [a,
            // b] and rhs [a, c] fail at the second pair, and a null key on the lhs side throws.
            if (!entity.getKey().equals(iterator.next().getKey())) {
                return false;
            }
        }

        return true;
    }

    public static boolean hasEntries(KeyMapped<?> keyMapped) {
        return !keyMapped.isEmpty();
    }

    public static boolean hasEntry(KeyMapped<?> keyMapped, HasEntityName entity) {
        // A null from getByKey means the key is absent, so a stored null entry would also count as
        // absent.
        return keyMapped.getByKey(entity.getKey()) != null;
    }
}
