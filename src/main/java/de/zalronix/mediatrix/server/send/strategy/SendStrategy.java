package de.zalronix.mediatrix.server.send.strategy;

import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.api.interfaces.IMerge;

import java.io.IOException;
import java.sql.Connection;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

import org.antlr.runtime.RecognitionException;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

public interface SendStrategy<T> {

	/**
	 * Route the receipients tags in to/cc/bcc and merge them to the prepared
	 * lists of receipients in onefield If the e-mail is from the deamon do the
	 * replace from the external reply address, if there is one
	 * 
	 * @param email
	 * @param fromEmaildeamonForForwarding
	 * @throws Exception
	 */
	public abstract void prepareReceipients(IEmail email, boolean fromEmaildeamonForForwarding) throws Exception;

	/**
	 * prepare the properties variable
	 */
	public abstract void prepareProperties();

	public abstract void createHTMLMessage(IEmail email) throws EmailException, AddressException, RecognitionException;
	
	public abstract void sendMail(IEmail email) throws MessagingException, RecognitionException, IOException;

	public abstract HtmlEmail getHtmlEmail();

	public abstract EmailMergeInformationWrapper emailMerge(Connection con, IMerge mailText, IEmail email,
			boolean useEnvelopeFrom, boolean customEnvelopeFrom, boolean blobArguments) throws Exception;

}
