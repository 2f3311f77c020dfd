/*
 * Declares a JavaMail store provider whose protocol is the lower-cased result of Email.getType for
 * the Twitter server type, and whose implementing class is TwitterStore. It also carries the
 * database connection and project id that TwitterStore.connect reads back.
 */
package de.zalronix.mediatrix.twitter;

import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.modules.channel.social.BaseProvider;
import de.zalronix.mediatrix.twitter.extension.ServerTwitter;

import java.sql.Connection;

import javax.mail.Provider;

/**
 * Defines a TwitterProvider.<br>
 *
 */
public class TwitterProvider extends BaseProvider {

		/**
		 * Constructor.<br>
		 * 
		 * 
		 * 
		 */
		public TwitterProvider(Connection con, int projectId) {
			super(
					Provider.Type.STORE, 
					Email.getType(ServerTwitter.TYPE).toLowerCase(), 
					"de.zalronix.mediatrix.twitter.TwitterStore", 
					"ITyX", 
					"1.0");
			setProjectId(projectId);
			setConnection(con);
		}		
		
}
