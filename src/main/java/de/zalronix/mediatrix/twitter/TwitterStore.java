/*
 * Implements a JavaMail Store that returns one TwitterFolder for every folder request, whatever
 * name or URL is asked for. connect gets the server-side Twitter social channel and takes the
 * connection and project id from the session's "twitter" provider. It then configures the channel
 * for the user and hands both the connection and the channel to the folder, so the folder only
 * receives them once connect has run.
 */
package de.zalronix.mediatrix.twitter;

import de.zalronix.mediatrix.api.factories.SocialChannelFactory;
import de.zalronix.mediatrix.api.interfaces.channel.social.ISSocialChannel;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.twitter.extension.ServerTwitter;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

/**
 * Defines the TwitterStore.<br>
 * 
 * 
 */
public class TwitterStore extends Store {
	/**
	 * Created once in the constructor and shared by all three getFolder variants.
	 */
	TwitterFolder folder = null;

	public TwitterStore(Session session, URLName urlname) throws Exception {
		super(session, urlname);
		folder = new TwitterFolder();
	}

	@Override
	public Folder getDefaultFolder() throws MessagingException {
		return folder;
	}

	/**
	 * The name is ignored, and the single folder is returned.
	 */
	@Override
	public Folder getFolder(String name) throws MessagingException {
		return folder;
	}

	@Override
	public Folder getFolder(URLName url) throws MessagingException {
		return folder;
	}

	/**
	 * Host, port and password are ignored; only user is passed to the channel.
	 */
	@Override
	public synchronized void connect(String host, int port, String user, String password) throws MessagingException {
		try {
			Log.debug("twitter: " + user);
			ISSocialChannel sc = SocialChannelFactory.getSInstance(ServerTwitter.TYPE);
			
			// The session must hold a TwitterProvider under "twitter". Anything else throws, and
			// the exception is logged and rethrown as a MessagingException.
			TwitterProvider tprovider = (TwitterProvider) session.getProvider("twitter");
			Log.debug("twitter provider: " + tprovider + " user: "+ user);
			
			folder.setConnection(tprovider.getConnection());
			
			sc.setProjectId(tprovider.getProjectId());
			
			sc.setUser(user, tprovider.getConnection());
			
			folder.setSocialChannel(sc);
		} catch (Exception e) {
			Log.exception(e);
			// Keeps the original exception as the cause of the MessagingException.
			throw new MessagingException(e.getMessage(), e);
		}
	}

}
