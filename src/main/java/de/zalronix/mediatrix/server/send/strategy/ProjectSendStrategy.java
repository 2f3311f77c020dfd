/*
 * Adapts the shared send strategy base to a Project. Each hook reads the mail account, sender and
 * reply settings from the Project held in helperInformationObject and passes them to the base
 * class's parameterized helper of the same name.
 */
package de.zalronix.mediatrix.server.send.strategy;

import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.data.Project;

import javax.mail.internet.AddressException;

import org.antlr.runtime.RecognitionException;
import org.apache.commons.mail.EmailException;

public class ProjectSendStrategy extends AbstractSendStrategy<Project> {

	/**
	 * @param helperInformationObject
	 */
	public ProjectSendStrategy(Project helperInformationObject, boolean smtpDebug, String smtpProxyHost, int smtpProxyPort) {
		super(helperInformationObject, smtpDebug, smtpProxyHost, smtpProxyPort);
	}

	@Override
	public void prepareProperties() {
		if (helperInformationObject != null) {
			// The helper's result is stored in writeMessage. With no Project the flag keeps
			// whatever value it already had.
			this.writeMessage = prepareProperties(helperInformationObject.getEmailOut(),
					helperInformationObject.getPasswordOutPlain(), helperInformationObject.getEmailServerIn());
		}
	}

	@Override
	public void prepareReceipients(IEmail email, boolean fromEmaildeamonForForwarding) throws Exception {
		// A Project always passes false as the last argument, whereas the subproject strategy
		// passes its useSenderAddress setting.
		super.prepareReceipients(email, fromEmaildeamonForForwarding, helperInformationObject.getSenderName(),
				helperInformationObject.getReplyToAddress(), false);
	}

	@Override
	public void createHTMLMessage(IEmail email) throws EmailException, AddressException, RecognitionException {
		createHTMLMessage(email, helperInformationObject.getReplyToAddress(),
				helperInformationObject.getEmailSenderAddress(), helperInformationObject.getSenderName());

	}

}
