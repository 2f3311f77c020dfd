/*
 * Defines the four mode names that are appended as "[o:mode]" to account keys, and hands them out
 * as one lazily built list in a fixed order: direct messages, mentions, user timeline, search.
 */
package de.zalronix.mediatrix.twitter;

import java.util.ArrayList;
import java.util.List;

public class TwitterGlobal {
	private static List<String> allModes = null;
	public static final String  TWITTER_DEFAULT     = "directmessages"; 
	public static final String  TWITTER_MENTIONS    = "mentions"; 
	public static final String  TWITTER_USERTIMELINE    = "usertimeline"; 
	public static final String  TWITTER_SEARCH    = "search"; 
	
	/**
	 * Returns the same shared list instance every time, so a caller that changes it changes what
	 * later callers see.
	 */
	public static List<String> getAllModes() {
		if (allModes == null) {
			allModes = new ArrayList<String>();
			allModes.add(TWITTER_DEFAULT);
			allModes.add(TWITTER_MENTIONS);
			allModes.add(TWITTER_USERTIMELINE);
			allModes.add(TWITTER_SEARCH);
		}
		
		return allModes;
	}
	
	
}
