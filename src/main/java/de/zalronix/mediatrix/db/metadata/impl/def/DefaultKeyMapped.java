/*
 * Stores entities in insertion order in an ArrayList and by key in a HashMap; append, clear and
 * removeByKey change both together. Positional reads come from the list and key lookups from the
 * map. Mutators inherited from AbstractList, such as add or set, are not overridden and throw
 * UnsupportedOperationException.
 */
package de.zalronix.mediatrix.db.metadata.impl.def;

import com.google.common.base.Function;
import com.google.common.base.Functions;

import de.zalronix.mediatrix.db.metadata.HasEntityName;
import de.zalronix.mediatrix.db.metadata.abstr.AbstractKeyMapped;
import de.zalronix.mediatrix.db.metadata.functor.EntityKeyMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultKeyMapped < E extends HasEntityName > extends AbstractKeyMapped < E> {

	private final Map < Object, E> map = new HashMap < Object, E>();
	private final ArrayList < E> list = new ArrayList < E>();

	/**
	 * Resolves any named entity to this collection's element with the same key, or throws
	 * IllegalArgumentException if there is none.
	 */
	private final Function < HasEntityName, E> mapper = new EntityKeyMapper < HasEntityName, E>(this);

	public DefaultKeyMapped() {
		super();
	}

	public DefaultKeyMapped(List < E> entities) {
		super();
		list.ensureCapacity(entities.size());
		for (E entity : entities) {
			append(entity);
		}
	}

	@Override
	public E get(int index) {
		return list.get(index);
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public E getByKey(Object key) {
		return map.get(key);
	}

	public boolean append(E entity) {
		Object key = entity.getKey();
		// Null keys and keys already present are refused with false, so the first entity for a key
		// wins: appending "ID" and then "Id" keeps only "ID".
		if (key == null || map.containsKey(key))
			return false;
		list.add(entity);
		map.put(key, entity);
		return true;
	}

	public int appendAll(Iterable < ? extends E> entities) {
		return appendAll(entities, Functions.<E> identity());
	}

	public < F> int appendAll(Iterable < ? extends F> inputs, Function < ? super F, ? extends E> getEntity) {
		int count = 0;
		for (F input : inputs) {
			E entity = getEntity.apply(input);
			if (append(entity))
				count++;
		}
		return count;
	}

	public void ensureCapacity(int minCapacity) {
		list.ensureCapacity(minCapacity);
	}

	@Override
	public void clear() {
		list.clear();
		map.clear();
	}

	/**
	 * Call after renaming an element that is still stored under oldKey. It moves the map entry to
	 * the new key, leaves list order unchanged, and refuses a key already held by another element.
	 */
	public void handleRenameFrom(Object oldKey) {
		E element = map.get(oldKey);
		Object newKey = element.getKey();
		if (!newKey.equals(oldKey)) {
			if (map.containsKey(newKey))
				throw new IllegalArgumentException("Key already in use: " + newKey);
			map.remove(oldKey);
			map.put(newKey, element);
		}
	}

	public E removeByKey(Object key) {
		final E entity = map.remove(key);
		if (entity != null)
			list.remove(entity);
		return entity;
	}

	public Function < HasEntityName, E> getMapper() {
		return mapper;
	}

}
