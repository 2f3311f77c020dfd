/*
 * Keeps an SMTP host and port, which default to localhost and 25, and turns them into JavaMail
 * session properties. From those properties it builds an SMTPMessage that allows 8-bit MIME, and
 * send runs these two steps in order.
 */
package de.zalronix.mediatrix.modules.tools.easysend;

import com.sun.mail.smtp.SMTPMessage;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;

public class SendSMTP {
	
	private int smtpPort = 25;
	private String smtpServer = "localhost";

	public void send(String subject, String body, String from, String to) throws AddressException, MessagingException
	{
		Properties p = prepareProperties();
		createSMTPMessage(p);
		
		
	}
	
	 private Properties prepareProperties() {
	    	// System.getProperties returns the JVM's own property set, so the values written here
	    	// stay set for the whole process.
	    	Properties props = System.getProperties();
	    	String mailhost = smtpServer;
	        String port = null;
			props.setProperty("mail.smtp.host", mailhost);  //Property with server
	        props.setProperty("mail.smtp.port", ""+smtpPort); //Property with port
	        props.setProperty("mail.smtp.allow8bitmime", "true");
	        // Each timeout is read from a JVM system property with a shorter name and falls back
	        // to 60000 when that property is unset.
	        props.setProperty("mail.smtp.connectionTimeout", System.getProperty("smtp.connection.timeout", "60000"));
	        props.setProperty("mail.smtp.timeout", System.getProperty("smtp.timeout", "60000"));
	        return props;
	    }

	 
	 private SMTPMessage createSMTPMessage(Properties props) throws AddressException, MessagingException
	 {
		 Session session = Session.getInstance(props, null);
		 SMTPMessage msg = new SMTPMessage(session);
		 msg.setAllow8bitMIME(true);
		 return msg;
	 }
	 
	 public int getSmtpPort() {
		return smtpPort;
	}

	public String getSmtpServer() {
		return smtpServer;
	}

	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	public void setSmtpServer(String smtpServer) {
		this.smtpServer = smtpServer;
	}

}
