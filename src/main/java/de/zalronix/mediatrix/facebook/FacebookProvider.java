/*
 * Registers FacebookStore as a JavaMail store under the lower-cased Facebook channel type and
 * carries the database connection and project id that FacebookStore.connect reads back from the
 * session.
 */
package de.zalronix.mediatrix.facebook;

import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.facebook.extension.ServerFacebook;
import de.zalronix.mediatrix.modules.channel.social.BaseProvider;

import java.sql.Connection;

import javax.mail.Provider;

public class FacebookProvider extends BaseProvider {
    
    public FacebookProvider(Connection con, int projectId) {
        super(Provider.Type.STORE, Email.getType(ServerFacebook.TYPE).toLowerCase(), FacebookStore.class.getName(), "ITyX", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            this.setProjectId(projectId);
            setConnection(con);
    }
}
