package de.zalronix.mediatrix.server.send.strategy;

import de.zalronix.base.Global;
import de.zalronix.essentials.rfc2822.EmailUtils;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.api.interfaces.IMerge;
import de.zalronix.mediatrix.client.util.Misc;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Emaillist;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.base.MXException;
import de.zalronix.mediatrix.modules.tools.HTMLParser;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.connect.DBDataSource;
import de.zalronix.mediatrix.server.connect.ServerSend;
import de.zalronix.mediatrix.util.EmbeddedImageManager;
import de.zalronix.utils.HTMLDetection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.antlr.runtime.RecognitionException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * implementation of most commen tasks in sending email
 *
 * @param <T> a type of bean which holds information for merges and other things
 */
abstract class AbstractSendStrategy<T> implements SendStrategy<T> {

	protected final HtmlEmail htmlEmail = new HtmlEmail();

	protected final T helperInformationObject;

	protected final boolean smtpDebug;

	protected final String smtpProxyHost;

	protected final int smtpProxyPort;

	protected boolean writeMessage = false;

	public AbstractSendStrategy(final T helperInformationObject, final boolean smtpDebug,
			final String smtpProxyHost, final int smtpProxyPort) {
		super();
		if (helperInformationObject == null)
			throw new IllegalArgumentException();
		this.helperInformationObject = helperInformationObject;
		this.smtpDebug = smtpDebug;
		this.smtpProxyHost = StringUtils.trimToEmpty(smtpProxyHost);
		this.smtpProxyPort = smtpProxyPort <= 0 ? 2525 : smtpProxyPort;
		htmlEmail.setCharset("UTF-8");
	}

	/**
	 * parses and returns Addresses
	 *
	 * @param possibleAdressList String with match a valid address list
	 * @return an array of InternetAdresses for each address at the string
	 * @throws AddressException wenn an adress can't be parsed
	 */
	static InternetAddress[] parseAddresses(final String possibleAdressList)
			throws AddressException {
		return InternetAddress.parse(possibleAdressList, false);
	}

	/**
	 * returns the email
	 * {@inheritDoc}
	 */
	@Override
	public HtmlEmail getHtmlEmail() {
		return htmlEmail;
	}

	///
	/// helper functions
	///

	boolean prepareProperties(final String emailOut, final String passwordOut, String mailhost) {
		boolean writeMessage = false;
		if (!StringUtils.isBlank(emailOut) && !StringUtils.isBlank(passwordOut)) {
			htmlEmail.setAuthenticator(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(emailOut, passwordOut);
				}
			});
		}

		String port = null;
		boolean ssl = false;
		boolean tls = false;
		if (mailhost.indexOf(':') > 0) {
			final String[] parts = mailhost.split(":");
			mailhost = parts[0];
			port = parts[1];
			if (parts.length >= 3) {
				final String security = parts[2].toLowerCase().trim();
				ssl = security.equals("ssl");
				tls = security.equals("tls");
			}
		}

		if (smtpDebug && mailhost.trim().equals(smtpProxyHost.trim())) {
			// localhost as mailserver activates the option to write to a file
			mailhost = "localhost";
			port = String.valueOf(smtpProxyPort);
			writeMessage = true;
		}

		htmlEmail.setHostName(mailhost);

		if (!StringUtils.isBlank(port)) {
			if (!ssl) {
				htmlEmail.setSmtpPort(Integer.parseInt(port));
			} else {
				htmlEmail.setSslSmtpPort(port);
			}
		} else {
			htmlEmail.setSmtpPort(25);
		}
		htmlEmail.setSSLOnConnect(ssl);
		htmlEmail.setStartTLSRequired(tls);

		// SMTP-Timeout 60 Seconds
		htmlEmail.setSocketConnectionTimeout(1000 * 60);

		// SMTP-Timeout 60 Seconds
		htmlEmail.setSocketTimeout(1000 * 60);

		// Setzt den Client auf 8bit, falls das Setting nicht auf Quoted Printable steht
		if (Global.getProperty("encodeqp", "0").equals("0")) {
			try {
				htmlEmail.getMailSession().getProperties().put("mail.smtp.allow8bitmime", "true");
			} catch (final EmailException e) {
				Log.exception(e);
			}
		}

		// let's try to set some more setting into mail-session
		try {
			if (ssl || tls)
				htmlEmail.getMailSession().getProperties().put("mail.smtp.auth", "true");

			htmlEmail.getMailSession()
					.getProperties()
					.put("mail.smtp.connectionTimeout",
							System.getProperty("smtp.connection.timeout", "60000"));
			htmlEmail.getMailSession().getProperties()
					.put("mail.smtp.timeout", System.getProperty("smtp.timeout", "60000"));
		} catch (final EmailException e) {
			Log.exception(e);
		}
		return writeMessage;
	}

	final void prepareReceipients(final IEmail email,
			final boolean fromEmaildeamonForForwarding, final String senderName,
			final String replyAddress, final boolean useSenderAddress)
			throws RecognitionException, AddressException, EmailException {

		final String from = getCleandFrom(EmailUtils.toPunyCode(email.getFrom(), true));
		final String returnpath = EmailUtils.toPunyCode(email.getReturnPath(), true);

		if (email instanceof Question && email instanceof Emaillist == false) {// antwort email
			if (((Question) email).isServicecenter()) {
				final InternetAddress[] emails = parseAddresses(EmailUtils.toPunyCode(
						email.getTo(), true));
				htmlEmail.getToAddresses().clear();
				for (final InternetAddress internetAddress : emails) {
					htmlEmail.addTo(internetAddress.getAddress(), internetAddress.getPersonal());
				}

				htmlEmail.getReplyToAddresses().clear();
				if (from != null && !from.trim().isEmpty()) {
					makeFullFromLine(email, htmlEmail, from, senderName);
					htmlEmail.addReplyTo(from);
				}
				if (useSenderAddress && !StringUtils.isBlank(returnpath)) {
					htmlEmail.getReplyToAddresses().clear();
					htmlEmail.addReplyTo(returnpath);
				}
			} else {
				if (!((Question) email).isWaitForReply()) {
					makeFullFromLine(email, htmlEmail, from, senderName);
					htmlEmail.getReplyToAddresses().clear();
					htmlEmail.addReplyTo(from);
				}

				if (fromEmaildeamonForForwarding) {
					((Question) email).setWaitForReply(true);
					makeFullFromLine(email, htmlEmail, replyAddress, senderName);
					htmlEmail.getReplyToAddresses().clear();
					htmlEmail.addReplyTo(replyAddress);
				} else {
					((Question) email).setFullName(false);
					makeFullFromLine(email, htmlEmail, from, senderName);
					htmlEmail.getReplyToAddresses().clear();
					htmlEmail.addReplyTo(from);
				}

				// internal forward to inbox of supporters
				final InternetAddress[] emails = InternetAddress.parse(
						((Question) email).getForwardedTo(), false);
				htmlEmail.getToAddresses().clear();
				for (final InternetAddress internetAddress : emails) {
					htmlEmail.addTo(EmailUtils.toPunyCode(internetAddress.getAddress()),
							internetAddress.getPersonal());
				}

			}

			if (((Question) email).getStatus().equals("extern-weitergeleitet-teilprojekt")) {
				htmlEmail.getReplyToAddresses().clear();
				htmlEmail.addReplyTo(EmailUtils.toPunyCode(
						((Question) email).getReturnPath(), true));
			}

		} else {// all others: send email
			final InternetAddress[] emails = parseAddresses(EmailUtils.toPunyCode(email.getTo(),
					true));
			htmlEmail.getToAddresses().clear();
			for (final InternetAddress internetAddress : emails) {
				htmlEmail.addTo(internetAddress.getAddress(), internetAddress.getPersonal());
			}
		}
	}

	final void makeFullFromLine(final IEmail email, final HtmlEmail anMessage, final String from,
			final String senderName) throws AddressException, EmailException {
		if (StringUtils.isBlank(from)) {
			throw new MXException("from address is empty");
		}
		final InternetAddress address = new InternetAddress(getCleandFrom(from));
		if (((Email) email).isFullName()) {
			final String absenderName = senderName;
			try {
				address.setPersonal(absenderName);
			} catch (final UnsupportedEncodingException ex) {
			}
		}
		anMessage.setFrom(address.getAddress(), address.getPersonal());

	}

	final String getCleandFrom(final String from) {
		return from.replaceAll("[\u0000-\u001F]", "");
	}

	/**
	 * sets sender, reply-to and additional headers of the mail based on the given email.
	 *
	 * @param email email which represents the base for the new email
	 * @param replyToAddress
	 * @param senderAnswerAddress
	 * @param senderName
	 * @throws EmailException
	 * @throws AddressException
	 * @throws RecognitionException
	 */
	public void createHTMLMessage(final IEmail email, final String replyToAddress,
			final String senderAnswerAddress, final String senderName)
			throws EmailException, AddressException, RecognitionException {

		// enabling DEBUG as option
		if (Global.isSMPTTrace()) {
			htmlEmail.setDebug(true);
			htmlEmail.getMailSession().setDebugOut(Log.getLogger().getPrintStream());

			final Properties properties = htmlEmail.getMailSession().getProperties();
			if (properties == null) {
				Log.message("SMTP-Session is empty (shrug)");
			} else {
				for (final Map.Entry<?, ?> property : properties.entrySet()) {
					if (property.getKey().equals("mail.smtp.host"))
						Log.message("SMTP-Session created with: " + property.getKey() + "->"
								+ property.getValue());
				}
			}

		}

		// Setzt den Client auf 8bit, falls das Setting nicht auf Quoted Printable steht

		if (Global.getProperty("encodeqp", "0").equals("0")) {
			htmlEmail.getMailSession().getProperties().put("mail.smtp.allow8bitmime", "true");
		}

		final boolean supressreplyTo = Global.getProperty("supressreplyto", "0").equals("1");

		if (email instanceof Question) {
			if (!StringUtils.isBlank(replyToAddress)) {
				makeFullFromLine(email, htmlEmail, replyToAddress, senderName);
				if (!supressreplyTo || !replyToAddress.equals(senderAnswerAddress)) {
					htmlEmail.getReplyToAddresses().clear();
					htmlEmail.addReplyTo(replyToAddress);
				}
			}
		} else {
			String tempFrom = EmailUtils.toPunyCode(email.getFrom(), true);

			if (StringUtils.isEmpty(tempFrom)) {
				tempFrom = EmailUtils.toPunyCode(email.getReturnPath(), true);
			}

			makeFullFromLine(email, htmlEmail, tempFrom, senderName);

			if (!email.getReturnPath().trim().isEmpty()
					&& (!supressreplyTo || !email.getReturnPath().equals(email.getFrom()))) {
				htmlEmail.getReplyToAddresses().clear();
				htmlEmail.addReplyTo(EmailUtils.toPunyCode(email.getReturnPath(), true));
			}

		}

		// string mögliche header in email übernehmen
		try {
			final String headers = email.getHeaders();

			// header format @@@@@Feld1:value1@@Feld2:value2@@
			int pos = headers.indexOf("@@@@@");
			if (pos >= 0) {
				String zusHeader = headers.substring(pos + 5, headers.length());
				if (zusHeader.length() > 0) {
					do {
						final String feld = zusHeader.substring(0, zusHeader.indexOf(":"));
						final String value = zusHeader.substring(zusHeader.indexOf(":") + 1,
								zusHeader.indexOf("@@"));
						htmlEmail.addHeader(feld, value);
						zusHeader = zusHeader.substring(zusHeader.indexOf("@@") + 2,
								zusHeader.length());
					} while (zusHeader.length() > 0);
				}
			}
			htmlEmail.addHeader("X-Mailer", ServerSend.MX__X_MAILER);

		} catch (final Exception ex) {
			Log.exception(ex, true);
			Log.message("Format: @@@@@Feld1:value1@@Feld2:value2@@");
		}
	}

	void createHeader(final Connection con, final IEmail emailToSend, final HtmlEmail msg)
			throws MessagingException, SQLException {
		// EMail-Header
		if (emailToSend instanceof Question) {
			final int vorgangid = ((Question) emailToSend).getCaseId(); // Standard-Vorgangnummer
			msg.addHeader("X-vorgangid", String.valueOf(vorgangid));
		} else if (emailToSend instanceof Answer) {
			final int frageid = ((Answer) emailToSend).getQuestionId(); // zugehörige Frage
			final Question fr = API.getServerAPI().getQuestionAPI().loadQuestionShort(con, frageid);
			final int vorgangid = fr.getCaseId();
			msg.addHeader("X-vorgangid", String.valueOf(vorgangid));
		}
	}

	void insertContentType(final IEmail emailToSend, final boolean forward,
			final String contettype, final HtmlEmail msg) throws MessagingException {

		if (forward && !((Email) emailToSend).isManipulated()
				&& emailToSend.getContentType().equals("multipart/report")) {
			String reporttype = "report-type=";

			final Pattern p = Pattern.compile("report-type=([a-zA-Z-]*)\\s",
					Pattern.CASE_INSENSITIVE);
			final Matcher m = p.matcher(emailToSend.getHeaders());

			if (m.find())
				reporttype += m.group(1);
			else
				reporttype += "delivery-status";
			msg.updateContentType(contettype + ";" + reporttype);

		}
	}

	@Override
	public EmailMergeInformationWrapper emailMerge(final Connection con, final IMerge emailMerge,
			final IEmail emailToSend, final boolean cc, final boolean bcc,
			final boolean forwarding) throws Exception {
		htmlEmail.setSubject(emailMerge.getSubject());

		// for needed identification: add references from old email
		insertReferences(emailToSend, htmlEmail);

		final EmailMergeInformationWrapper wrapper = doEmailMerge(con, emailMerge, cc, bcc);

		htmlEmail.setSentDate(new java.util.Date(System.currentTimeMillis()));

		// Weiter SMTP für Antwort-Email

		createHeader(con, emailToSend, htmlEmail);
		insertContentType(emailToSend, forwarding, emailMerge.getEmail().getContentType(),
				htmlEmail);

		htmlEmail.buildMimeMessage();

		showAllHeaders(htmlEmail);
		return wrapper;
	}

	private void insertReferences(final IEmail emailToSend, final HtmlEmail msg)
			throws MessagingException {
		if (!StringUtils.isBlank(emailToSend.getReferences())) {
			msg.addHeader("References", emailToSend.getReferences());
		}
	}

	private EmailMergeInformationWrapper doEmailMerge(final Connection con,
			final IMerge emailMerge, final boolean cc, final boolean bcc) throws Exception {
		final EmailMergeInformationWrapper wrapper = new EmailMergeInformationWrapper();
		final Map<String, Integer> customerIds = new HashMap<String, Integer>();

		// in mergecc schauen, ob im emailstring
		String sendCC = emailMerge.getCC(customerIds, cc);
		if (!StringUtils.isBlank(sendCC)) {
			htmlEmail.getCcAddresses().clear();
			final InternetAddress[] ccs = parseAddresses(sendCC);
			EmailUtils.addCcWithPersonal(htmlEmail, ccs);
		}

		// wie bei cc
		String sendBCC = emailMerge.getBCC(customerIds, bcc);
		if (!StringUtils.isBlank(sendBCC)) {
			htmlEmail.getBccAddresses().clear();
			final InternetAddress[] bccs = parseAddresses(sendBCC);
			EmailUtils.addBccWithPersonal(htmlEmail, bccs);
		}

		sendBCC = emailMerge.getEmail().getBCC();

		emailMerge.mergeBody(false);

		createEmail(con, emailMerge);

		wrapper.setSendBcc(sendBCC);
		wrapper.setSendCc(sendCC);
		wrapper.setCustomerIds(customerIds);

		return wrapper;
	}

	private void showAllHeaders(final HtmlEmail msg) {
		if (Global.getProperty("applog.emailinformation", "0").equals("1")) {
			try {
				Log.debug("=== SHOW-ALL-HEADERS ===");
				final Enumeration<?> en = msg.getMimeMessage().getAllHeaderLines();
				while (en.hasMoreElements()) {
					Log.debug(en.nextElement().toString());
				}

				final Object o = msg.getMimeMessage().getContent();
				if (o instanceof MimeBodyPart) {
					final MimeBodyPart body = (MimeBodyPart) o;
					showAllHeaders(body);
				} else if (o instanceof MimeMultipart) {
					final MimeMultipart mm = (MimeMultipart) o;
					showAllHeaders(mm);
				}
			} catch (final Exception e) {
				Log.exception(e);
			}
		}
	}

	private void showAllHeaders(final MimeBodyPart body) throws Exception {
		if (Global.getProperty("applog.emailinformation", "0").equals("1")) {
			Log.debug("=== BODY-PART ===");
			final Enumeration<?> en = body.getAllHeaderLines();
			while (en.hasMoreElements()) {
				Log.debug(en.nextElement().toString());
			}
			if (body.getContent() instanceof MimeMultipart) {
				showAllHeaders((MimeMultipart) body.getContent());
			}
		}
	}

	private void showAllHeaders(final MimeMultipart mm) throws Exception {
		if (Global.getProperty("applog.emailinformation", "0").equals("1")) {
			Log.debug("=== MULTI-PART ===");
			for (int i = 0; i < mm.getCount(); i++) {
				final MimeBodyPart mp = (MimeBodyPart) mm.getBodyPart(i);
				showAllHeaders(mp);
			}
		}
	}

	private void createEmail(final Connection con, final IMerge emailMerge) throws Exception {
		emailMerge.getEmail().setContentTransferEncoding(
				Global.getProperty("encodeqp", "0").equals("1") ? "quoted-printable" : "8bit");

		final Iterator<Attachment> iterator = emailMerge.getEmail().getAttachments().iterator();

		htmlEmail.setCharset("utf-8");

		// HTML-Body or simple
		if (emailMerge.getEmail().getContentType() != null
				&& (emailMerge.getEmail().getContentType().equalsIgnoreCase("text/html") ||
				// we may have generated html mail for non html allowed by project settings
				// we check this with a simple test if there are simple html tags in it
						(emailMerge.getBody() != null && HTMLDetection.isHTML(emailMerge.getBody())))
				&& emailMerge.getProject().isHTMLeMailSend()) {

			checkEmbeddedImage(con, emailMerge, htmlEmail);

			// need a nice clean alternative-plain-Text for whom ever
			htmlEmail.setTextMsg(emailMerge.getAlternative().isEmpty() ? " "
					: emailMerge.getAlternative());

			// ... and the correct html
			htmlEmail.setHtmlMsg(emailMerge.getBody().isEmpty() ? " " : emailMerge.getBody());

		} else {
			htmlEmail.setTextMsg(emailMerge.getPlain().isEmpty() ? " " : emailMerge.getPlain());
		}

		// Anhänge
		while (iterator.hasNext()) {
			Attachment att = iterator.next();
			if (att == null)
				continue;
			final int attId = att.getId();
			final String attName = att.getClientFilename();

			if (API.getServerAPI().getSendAPI().isHistory(att) && !att.hasFullBuffer()) {
				Email email;
				if (API.getServerAPI().getSendAPI().isQuestionHistory(att)) {
					String number = att.getFilename().substring(
							att.getFilename().indexOf("(question_") + 10,
							att.getFilename().indexOf(").msg"));
					final int id = Integer.parseInt(number);
					email = API.getServerAPI().getQuestionAPI().load(con, id, true);
				} else {
					String number = att.getFilename().substring(
							att.getFilename().indexOf("(answer_") + 8,
							att.getFilename().indexOf(").msg"));
					final int id = Integer.parseInt(number);
					email = API.getServerAPI().getAnswerAPI().load(con, id, true);
				}
				final Attachment historyAtt = API.getServerAPI().getSendAPI()
						.createSMTPMessageAttachment(con, email, emailMerge.getProject().getId());
				historyAtt.setEmailId(att.getEmailId());
				att = historyAtt;
				API.getServerAPI().getAttachmentAPI().store(con, att);
			}

			// add's only if attachment is not-internal and also not embedded-attachment (see body)
			if (att != null && att.isNotInternal()
					&& att.getEmbeddedInfo().isEmpty()) {
				if (!att.hasFullBuffer())
					att = API.getServerAPI().getAttachmentAPI().load(con, att.getId());

				// file must be set in Message
				if (att != null) {
					htmlEmail.attach(new DBDataSource(att), att.getFilename(), EmailAttachment.ATTACHMENT);
				}
			}

			if (att == null) {
				Log.message("Att: " + attId + "AttName: " + attName + " - NULL");
			}
		}
	}

	private boolean checkEmbeddedImage(final Connection con, final IMerge merge,
			final HtmlEmail email) throws Exception {
		boolean embedded = false;
		final List<Attachment> atts = merge.getEmail().getAttachments();
		int i = 0;
		String body = merge.getBody();
		if (Global.getProperty("checksend", "0").equals("1"))
			Log.message("embedded begin: " + body);
		for (Attachment att : atts) {
			if (att == null)
				continue;

			if (StringUtils.isEmpty(att.getContentType())) {
				Misc.initContentType(att, att.getFilename());
			}

			if (API.getServerAPI().getSendAPI().isHistory(att)) {
				continue;
			} else {
				if (!att.hasFullBuffer()) {
					att.copy(API.getServerAPI().getAttachmentAPI().load(con, att.getId()));
				}
			}

			final StringBuilder sb = new StringBuilder();
			if (att.isNotInternal() && EmbeddedImageManager.checkBodyForPath(body, att
					.getFilename(), sb)) {
				final String target = sb.toString();
				final DocumentFragment fragment = HTMLParser.getInstance().convertToDOM(body);
				final List<Node> list = HTMLParser.getInstance()
						.searchNodesInDOMByValue(fragment, target);
				for (final Node node : list) {
					if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
						final Node parentNode = ((org.apache.xerces.dom.AttrImpl) node)
								.getOwnerElement();
						if (parentNode.getNodeType() == Node.ELEMENT_NODE) {
							if (parentNode.getNodeName().toLowerCase().equals("img")) {
								// replace the image source by a content-id reference
								node.setNodeValue("cid:"
									+ email.embed(new DBDataSource(att), att.getFilename(),
											"embedded" + i));

								att.setEmbeddedInfo("embedded" + i);

								if (att.getContentTransferEncoding().isEmpty())
									att.setContentTransferEncoding("embedded" + i);

								embedded = true;
								i++;

							}
						}
					}
				}
				// regenerating HTML-Body
				body = HTMLParser.getInstance().convertFromDom(fragment, "html");
			}
		}
		merge.setBody(body);
		if (Global.getProperty("checksend", "0").equals("1"))
			Log.message("embedded end: " + body);
		return embedded;
	}

	private void writeTo(final MimeMessage mimeMessage) throws IOException, MessagingException {
		if (smtpDebug && writeMessage) {
			FileOutputStream fos = null;
			ByteArrayOutputStream baos = null;
			try {
				baos = new ByteArrayOutputStream();
				mimeMessage.writeTo(baos);
				final File dir = new File(Global.getLogpath(), "SMTPProxy");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				final File file = new File(dir, "" + System.currentTimeMillis() + ".Mediatrix.txt");
				fos = new FileOutputStream(file);
				fos.write(baos.toByteArray());
				fos.flush();
			} catch (final Exception e) {
				Log.exception(e);
			} finally {
				IOUtils.closeQuietly(baos);
				IOUtils.closeQuietly(fos);
			}
		}
	}

	@Override
	public void sendMail(final IEmail emailToSend) throws MessagingException, RecognitionException,
			IOException {
		htmlEmail.setCharset("UTF-8");

		writeTo(htmlEmail.getMimeMessage());

		if (((Email) emailToSend).isSendToCC()) {
			Transport.send(htmlEmail.getMimeMessage());
		} else {
			Transport.send(htmlEmail.getMimeMessage(),
					parseAddresses(EmailUtils.toPunyCode(emailToSend.getTo(), true)));
		}
	}
}
