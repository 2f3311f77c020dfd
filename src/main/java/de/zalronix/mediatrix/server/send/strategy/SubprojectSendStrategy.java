/*
 * Adapts the send strategy base to a Subproject. When the subproject's own outgoing mail account
 * is incomplete, it borrows the account from its owning Project. prepareProperties fills
 * writeMessage, which isWriteMessage exposes, so it must run before that flag is read. The other
 * hooks take sender, reply and answer addresses directly from the Subproject.
 */
package de.zalronix.mediatrix.server.send.strategy;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.SQLException;

import javax.mail.internet.AddressException;

import org.antlr.runtime.RecognitionException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.EmailException;

public class SubprojectSendStrategy extends AbstractSendStrategy<Subproject> {

	/**
	 * @param helperInformationObject
	 */
	public SubprojectSendStrategy(Subproject helperInformationObject, boolean smtpDebug, String smtpProxyHost,
			int smtpProxyPort) {
		super(helperInformationObject, smtpDebug, smtpProxyHost, smtpProxyPort);
	}

	@Override
	public void prepareProperties() {
		if (helperInformationObject != null) {
			String passwordOutPlain = helperInformationObject.getPasswordOutPlain();
			String emailIn = helperInformationObject.getEmailIn();
			String emailOut = helperInformationObject.getEmailOut();
			// If any one of the three values is blank, all three are replaced together from the
			// Project. A subproject's settings are therefore never mixed with its project's.
			// Example: password set but emailIn blank → password, emailIn and emailOut all come
			// from the Project.
			if (StringUtils.isBlank(passwordOutPlain) || StringUtils.isBlank(emailIn) || StringUtils.isBlank(emailOut)) {
				IConnectionPool pool = DBConnectionPoolFactory.getPool();
				Connection con = null;
				try {
					con = pool.getCon();
					Project p = API.getServerAPI().getProjectAPI().load(con, helperInformationObject.getProjectId());
					passwordOutPlain = p.getPasswordOutPlain();
					emailIn = p.getEmailServerIn();
					emailOut = p.getEmailOut();
				} catch (SQLException e) {
					Log.exception(e);
				} finally {
					// Runs in finally so the pooled connection is handed back even when loading
					// the Project throws.
					pool.releaseCon(con);
				}
			}
			this.writeMessage = prepareProperties(emailOut, passwordOutPlain, emailIn);
		}
	}

	@Override
	public void prepareReceipients(IEmail email, boolean fromEmaildeamonForForwarding) throws RecognitionException,
			AddressException, EmailException {
		// Forwarding handling is requested only when the caller asks for it, the subproject has a
		// non-empty external e-mail and external reply is enabled. In every other case false is
		// passed.
		super.prepareReceipients(email, fromEmaildeamonForForwarding && !StringUtils.isEmpty(helperInformationObject.getExternalEmail()) && helperInformationObject.isExternalReply(),
				helperInformationObject.getSenderName(), helperInformationObject.getReplyAddress(),
				helperInformationObject.useSenderAddress());
	}

	/**
	 * @return the writeMessage
	 */
	public boolean isWriteMessage() {
		return writeMessage;
	}

	@Override
	public void createHTMLMessage(IEmail email) throws EmailException, AddressException, RecognitionException {
		createHTMLMessage(email, helperInformationObject.getReplyAddress(),
				helperInformationObject.getSenderAnswerAddress(), helperInformationObject.getSenderName());
	}

}
