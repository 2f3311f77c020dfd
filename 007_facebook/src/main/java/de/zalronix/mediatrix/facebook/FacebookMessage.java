package de.zalronix.mediatrix.facebook;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class FacebookMessage extends MimeMessage {
   
    /**
     * msgnum is MimeMessage's message number, so getMessageNumber returns msgno.
     */
    public FacebookMessage(Session sess, int msgno) {
        super(sess);
        this.msgnum = msgno;
    }
    
}
