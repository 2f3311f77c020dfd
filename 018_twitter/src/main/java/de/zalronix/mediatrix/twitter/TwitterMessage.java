package de.zalronix.mediatrix.twitter;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class TwitterMessage extends MimeMessage {

	public TwitterMessage(Session session, int msgNum) {
		super(session);
		// msgnum is the protected field of Message. Setting it gives getMessageNumber a value
		// without a folder.
		msgnum = msgNum;
	}

}
