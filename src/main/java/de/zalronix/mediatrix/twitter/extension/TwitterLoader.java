/*
 * Cache loader that maps a subproject id to its accounts keyed by name, fetched through the
 * "twitter_load" client exchange, and falls back to an empty map when the exchange returns null.
 */
package de.zalronix.mediatrix.twitter.extension;

import com.google.common.cache.CacheLoader;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.channel.social.SocialAccount;

import java.util.Collections;
import java.util.Map;

class TwitterLoader extends CacheLoader<Integer, Map<String, SocialAccount>> {
	  @Override
	  public Map<String, SocialAccount> load(Integer key) throws Exception {
	    Map<String, SocialAccount> result = (Map)API.getClientAPI().getConnectionAPI().exchange("twitter_load", "twitter_load", 0, key);
	    if (result == null) {
	      result = Collections.emptyMap();
	    }
	    return result;
	  }
	}
