package de.zalronix.mediatrix.twitter;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class TwitterMessage extends MimeMessage {

	public TwitterMessage(Session session, int msgNum) {
		super(session);
		// msgnum is the protected field of Message. Setting it gives getMessageNumber a value
		// without a folder.
		msgnum = msgNum;
	}

	/** Keeps the channel's own Message-ID when the message is saved (writeTo saves it before it is stored). */
	@Override
	protected void updateMessageID() throws MessagingException {
	}

}
