package de.zalronix.mediatrix.facebook;

import javax.mail.MessagingException;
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
    
    /** Keeps the channel's own Message-ID when the message is saved (writeTo saves it before it is stored). */
    @Override
    protected void updateMessageID() throws MessagingException {
    }

}
