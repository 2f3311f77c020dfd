/*
 * Resolves validation resources by id from configuration text fetched per subproject and keeps
 * that text in a shared cache. getResource calls loadInternal, which builds a Key from the
 * context's Subproject property and the id and reads the static Guava LoadingCache; on a miss
 * ContentLoader fetches the text through the connection API. Empty text is treated as not found,
 * so getResource retries with the id's last extension removed and finally falls back to the parent
 * context. Because the cache is static, all instances share entries, each kept for 30 minutes
 * after last access, up to 10000 keys.
 */
package de.zalronix.mediatrix.extension.validation.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.validation.support.DefaultValidationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

/**
 * Derived impl for {@link ValidationContext} from mediatrix package.
 */
public class MediatrixValidationContext extends DefaultValidationContext {

	public static class ContentLoader extends CacheLoader<Key, String> {
		@Override
		public String load(Key key) throws Exception
		{
			// Parameter order is subproject id first, then resource id.
			List<Object> params = new ArrayList<Object>();
			params.add(Integer.valueOf(key.getSubprojectId()));
			params.add(key.getId());
			Log.message("Loading Configuration for: " + key);
			@SuppressWarnings("unchecked")
			List<Object> result = (List<Object>) API.getClientAPI().getConnectionAPI()
				.exchange("validation_ConfigPath", "val_loadAnyConfiguration", 0, params);
			// An empty result yields "" rather than null because a Guava LoadingCache rejects null
			// loads; as a result, a missing configuration is also cached and is not fetched again
			// until the entry expires.
			if (result.size() >= 1)
			{
				return (String) result.get(0);
			}
			else
			{
				return "";
			}
		}
	}

	/**
	 * Equality and hash cover both fields, so the same id in two subprojects gets two separate
	 * cache entries; a null id is handled by both methods.
	 */
	public static class Key {
		private final int subproject;
		private final String id;

		public Key(int subproject, String id)
		{
			this.subproject = subproject;
			this.id = id;

		}

		protected int getSubprojectId()
		{
			return subproject;
		}

		protected String getId()
		{
			return id;
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			result = prime * result + subproject;
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Key other = (Key) obj;
			if (id == null)
			{
				if (other.id != null)
					return false;
			} else if (!id.equals(other.id))
				return false;
			if (subproject != other.subproject)
				return false;
			return true;
		}

		@Override
		public String toString()
		{
			return "MediatrixValidationContext.Key [subproject=" + subproject + ", id=" + id + "]";
		}

	}

	private static final CacheLoader<Key, String> INSTANCE_CONTENT_LOADER = new ContentLoader();
	static final LoadingCache<Key, String> CONTENT_CACHE = CacheBuilder.newBuilder()
		.expireAfterAccess(30, TimeUnit.MINUTES).maximumSize(10000).build(INSTANCE_CONTENT_LOADER);

	private String loadInternal(String id)
	{
		try
		{
			// A missing or non-numeric Subproject property makes parseInt throw
			// NumberFormatException, which is logged, and the method returns null.
			Integer subproject = Integer.parseInt(getProperty(Subproject.class.getName()));
			Key key = new Key(subproject, id);
			String result = CONTENT_CACHE.get(key);
			// Empty cached text maps to null, so callers see not-found and load failure the same
			// way.
			if (StringUtils.isEmpty(result))
			{
				return null;
			}
			return result;
		}
		catch (NumberFormatException e)
		{
			Log.logerror(e);
		}
		catch (ExecutionException e)
		{
			Log.logerror(e);
		}

		return null;
	}

	@Override
	public Resource getResource(String id)
	{
		String content = loadInternal(id);
		if (StringUtils.isNotBlank(content))
		{
			// getBytes uses the platform default charset.
			return new ByteArrayResource(content.getBytes());
		}

		// Strips the last dot and everything after it, e.g. "rules/check.xml" becomes
		// "rules/check"; since the class also matches '/', "a.b/c" becomes "a". The checks below
		// skip ids with no dot and ids like ".xml" that would become empty.
		String withoutExtension = id.replaceFirst("\\.[^.]*$", "");
		if (!withoutExtension.equals(id) && withoutExtension.length() > 0)
		{
			content = loadInternal(withoutExtension);
			if (StringUtils.isNotBlank(content))
			{
				return new ByteArrayResource(content.getBytes());
			}
		}

		return super.getResource(id);
	}

	public ClassLoader getClassLoader()
	{
		return this.getClass().getClassLoader();
	}

}
