/*
 * JavaMail store for the Facebook channel that returns one FacebookFolder for every folder lookup.
 * connect wires that folder to the database connection and project id held by the session's
 * FacebookProvider, and to a server-side social channel set up for the login user.
 */
package de.zalronix.mediatrix.facebook;

import de.zalronix.mediatrix.api.factories.SocialChannelFactory;
import de.zalronix.mediatrix.api.interfaces.channel.social.ISSocialChannel;
import de.zalronix.mediatrix.facebook.extension.ServerFacebook;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

public class FacebookStore extends Store {
        
    /**
     * Created together with the store and returned by every getFolder call, whatever name or URL
     * is asked for.
     */
    private FacebookFolder folder = null;
    
    private FacebookStore() {
        super(null, null);
        folder = new FacebookFolder();        
    }
    
    public FacebookStore(Session session, URLName urlname) {
        super(session, urlname);
        folder = new FacebookFolder();
    }
    
    public Folder getDefaultFolder() throws MessagingException {
       return folder;
    }
    
    public Folder getFolder(String string) throws MessagingException {
       return folder;
    }
    
    public Folder getFolder(URLName urlname) throws MessagingException {
        return folder;
    }
    
    /**
     * @param host not used for this store type
     * @param port not used for this store type
     * @see javax.mail.Service#connect(java.lang.String, int,
     *      java.lang.String, java.lang.String)
     */
    public synchronized void connect(String host, int port, String user, String password) throws MessagingException {
        try {
        	ISSocialChannel sc = SocialChannelFactory.getSInstance(ServerFacebook.TYPE);
            
            // Host, port and password are not used. The session must hold a provider under
            // "facebook" that is a FacebookProvider; if the lookup or the cast fails, the error is
            // logged and rethrown as a MessagingException.
            FacebookProvider fprovider  = (FacebookProvider)session.getProvider("facebook"); //$NON-NLS-1$
            folder.setConnection(fprovider.getConnection());
            sc.setProjectId(fprovider.getProjectId());
            sc.setUser(user, fprovider.getConnection());

            folder.setSocialChannel(sc);
        } catch (Exception e) {
            Log.exception(e);
            throw new MessagingException(e.getMessage(), e);
        } 
    }   
}
