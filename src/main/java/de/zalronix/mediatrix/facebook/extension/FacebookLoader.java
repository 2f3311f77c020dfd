/*
 * Fetches the account map of one subproject from the server, keyed by account name, whenever the
 * static cache in ClientFacebook misses.
 */
package de.zalronix.mediatrix.facebook.extension;

import com.google.common.cache.CacheLoader;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.channel.social.SocialAccount;

import java.util.Collections;
import java.util.Map;

class FacebookLoader extends CacheLoader<Integer, Map<String, SocialAccount>> {
	@Override
	public Map<String, SocialAccount> load(Integer key) throws Exception {
		Map<String, SocialAccount> result = (Map<String, SocialAccount>) API.getClientAPI().getConnectionAPI().exchange("facebook_load", "facebook_load", 0, key);
		// A null reply is replaced by an empty map, because a Guava LoadingCache rejects null
		// values.
		if (result == null) {
			result = Collections.emptyMap();
		}
		return result;
	}
}
