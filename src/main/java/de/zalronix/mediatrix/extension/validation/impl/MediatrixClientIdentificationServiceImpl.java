/*
 * Answers identification lookups on the client by fetching category elements and descriptors from
 * the server, either through the connection API's exchange or through the "validation" extension.
 * Three Guava LoadingCaches, keyed by master or by master plus path, hold the results. An entry
 * expires 30 minutes after its last access. Because a loader must not return null, a missing
 * element is cached as an EmptyCategoryElement sentinel and turned back into null on lookup.
 * storeDocumentDescriptor empties all three caches before forwarding the descriptor, and loader
 * failures reach callers as IllegalStateException.
 */
package de.zalronix.mediatrix.extension.validation.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import de.zalronix.contex.dbo.identification.CategoryElement;
import de.zalronix.contex.dbo.identification.DocumentDescriptor;
import de.zalronix.contex.impl.identification.service.IdentificationServiceBean;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.modules.businessrules.DefaultMediatrixClientExtension;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Client side implementation of the {@link IdentificationServiceBean} interface.
 * Gets the information of the document descriptors from the server 
 */
public class MediatrixClientIdentificationServiceImpl implements IdentificationServiceBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Composite cache key; equals and hashCode both cover master and path and allow a null path,
	 * so equal pairs hit the same entry.
	 */
	private static class Key {
		private final long master;
		private final String path;
		
		public Key(long master, String path) {
			this.master = master;
			this.path = path;
		}
		
		protected long getMaster() {
			return master;
		}
		protected String getPath() {
			return path;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((path == null) ? 0 : path.hashCode());
			// Folds the 64-bit master into the hash by XOR-ing its upper and lower halves.
			result = prime * result + (int) (master ^ (master >>> 32));
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Key other = (Key) obj;
			if (path == null) {
				if (other.path != null)
					return false;
			} else if (!path.equals(other.path))
				return false;
			if (master != other.master)
				return false;
			return true;
		}
		
	}
	
	/**
	 * Sentinel for "server returned nothing": Guava rejects a null result from a loader, so
	 * absence is cached as this instance.
	 */
	private static class EmptyCategoryElement extends CategoryElement {
		
	}

	/**
	 * A null answer becomes an immutable empty list, which is cached like any other result, so
	 * callers cannot add to it.
	 */
	@SuppressWarnings("unchecked")
	private static class AvailableCategoriesLoader extends CacheLoader<Long, List<CategoryElement>> {
		@Override
		public List<CategoryElement> load(Long master) throws Exception {
			List<CategoryElement> result = (List<CategoryElement>) API.getClientAPI().getConnectionAPI().exchange(
					"", "val_getAvailableCategories", 0, master);
			if(result == null) {
				result =  Collections.emptyList();
			}
			return result;
		}
	}
	
	/**
	 * Master and path go to the server together in one Object array.
	 */
	private static class CategoriesByMasterAndPathLoader extends CacheLoader<Key, CategoryElement> {
		@Override
		public CategoryElement load(Key key) throws Exception {
			long master = key.getMaster();
			String path = key.getPath();
			
			Object result = API.getClientAPI().getConnectionAPI().exchange(
					"", "val_getCategoryElementByMasterAndPath", 0, 
					new Object[] {master, path});
			if(result != null) {
				return (CategoryElement) result;
			}
			return new EmptyCategoryElement();
		}
		
	}

	/**
	 * Same null handling as the categories loader, but the request goes through the extension's
	 * callMethod instead of exchange.
	 */
	@SuppressWarnings("unchecked")
	private static class AvailableDescriptorsLoader extends CacheLoader<Long, List<CategoryElement>> {
		@Override
		public List<CategoryElement> load(Long master) throws Exception {
			List<CategoryElement> result = (List<CategoryElement>) DefaultMediatrixClientExtension.callMethod("validation", 
					"val_getAvailableCategoryDescriptors", new Object[] {master});
			if(result == null) {
				result =  Collections.emptyList();
			}
			return result;
		}
	}
	
	/**
	 * The loaders hold no state, so one instance per cache is shared.
	 */
	private static final CacheLoader<Long, List<CategoryElement>> AVAILABLE_CATEGORIES_LOADER = new AvailableCategoriesLoader();

	private static final CacheLoader<Key, CategoryElement> CATEGORIES_BY_MASTER_AND_PATH_LOADER = new CategoriesByMasterAndPathLoader();

	private static final CacheLoader<Long, List<CategoryElement>> AVAILABLE_DESCRIPTORS_LOADER = new AvailableDescriptorsLoader();

	/**
	 * At most 100 masters. Because expiry counts from the last access, an entry read often stays
	 * until size eviction or invalidation, and it is not refreshed in that time.
	 */
	private static final LoadingCache<Long, List<CategoryElement>> AVAILABLE_CATEGORIES_CACHE =
			CacheBuilder
			.newBuilder()
			.expireAfterAccess(30, TimeUnit.MINUTES)
			.maximumSize(100)
			.build(AVAILABLE_CATEGORIES_LOADER);

	/**
	 * Allows 1000 entries, since keys combine master and path.
	 */
	private static final LoadingCache<Key, CategoryElement> CATEGORIES_BY_MASTER_AND_PATH_CACHE =
			CacheBuilder
			.newBuilder()
			.expireAfterAccess(30, TimeUnit.MINUTES)
			.maximumSize(1000)
			.build(CATEGORIES_BY_MASTER_AND_PATH_LOADER);

	private static final LoadingCache<Long, List<CategoryElement>> AVAILABLE_DESCRIPTORS_CACHE =
			CacheBuilder
			.newBuilder()
			.expireAfterAccess(30, TimeUnit.MINUTES)
			.maximumSize(100)
			.build(AVAILABLE_DESCRIPTORS_LOADER);
	
	/**
	 * The first get for a master loads it; a checked loader failure arrives as ExecutionException
	 * and is rewrapped, while Guava wraps unchecked ones in UncheckedExecutionException, which
	 * passes through.
	 */
	@Override
	public List<CategoryElement> getAvailableCategories(long master) {
		try {
			return AVAILABLE_CATEGORIES_CACHE.get(master);
		} catch (ExecutionException e) {
			throw new IllegalStateException("Avaliable categories could not be loaded for master "+master, e);
		}
	}

	@Override
	public CategoryElement getCategoryElementByMasterAndPath(long master, String path) {
		Key key = new Key(master, path);
		try {
			CategoryElement result = CATEGORIES_BY_MASTER_AND_PATH_CACHE.get(key);
			// A path the server did not find is also cached, so it keeps returning null until it
			// expires or storeDocumentDescriptor clears the caches.
			if(result instanceof EmptyCategoryElement) {
				return null;
			}
			return result;
		} catch (ExecutionException e) {
			throw new IllegalStateException("Category element could not be loaded for master "+master
					+" and path: "+path, e);
		}
	}

	@Override
	public List<CategoryElement> getAvailableCategoryDescriptors(long master) {
		try {
			return AVAILABLE_DESCRIPTORS_CACHE.get(master);
		} catch (ExecutionException e) {
			throw new IllegalStateException("Avaliable descriptors could not be loaded for master "+master, e);
		}
	}

	@Override
	public void storeDocumentDescriptor(long master, long subcat, DocumentDescriptor docType,
			String parentPath) {
		/* Clear all caches if content might be modified */
		AVAILABLE_CATEGORIES_CACHE.invalidateAll();
		// invalidateAll drops the entries of every master, not only the one being stored; the next
		// lookups reload from the server.
		AVAILABLE_DESCRIPTORS_CACHE.invalidateAll();
		CATEGORIES_BY_MASTER_AND_PATH_CACHE.invalidateAll();
		
		DefaultMediatrixClientExtension.callMethod("validation", "val_storeDocumentDescriptor", 
				new Object[] {master, subcat, docType, parentPath});
	}

	

}
