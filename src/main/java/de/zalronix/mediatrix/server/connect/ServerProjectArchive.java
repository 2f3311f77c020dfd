/*
 * Moves a case's e-mails between the database and one serialized file on disk. putIntoArchive
 * loads each question of the case plus its answers, serializes the list in binary and writes it to
 * the case's file; restoreFromArchive reads that file back, stores each mail again through the
 * question or answer API, clears the archived flag and deletes the file. Both load the project's
 * archive settings first when absent, because archiveFile reads them.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.server.ISProjectArchive;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.ArchiveMessage;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.utils.Serializer;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ServerProjectArchive extends ServerCommon implements
		ISProjectArchive {

	@Override
	@SuppressWarnings("unchecked")
	public ArchiveMessage restoreFromArchive(Connection con, Project project,
			Case vorgang) throws SQLException {
		if (project.getArchiveSettings() == null) {
			API.getServerAPI().getProjectAPI().loadArchiveSettings(con, project);
		}
		File file = archiveFile(project, vorgang);
		// A missing or non-regular file yields a message, not an exception.
		if (file == null || !file.isFile()) {
			return new ArchiveMessage("Kein Archiv für Vorgang {0} gefunden", String.valueOf(vorgang.getId()));
		}
		List<Email> mails;
		try {
			mails = (List<Email>) Serializer.deserializeBinary(FileUtils.readFileToByteArray(file));
		} catch (IOException | ClassNotFoundException e) {
			// Read and class errors are wrapped as SQLException, the one checked type the
			// interface declares.
			throw new SQLException("Archiv nicht lesbar: " + file, e);
		}
		// Questions and answers are written again under their old ids (the archive ids).
		for (Email mail : mails) {
			mail.setArchiveId(mail.getId());
			mail.setArchiveEmailId(mail.getEmailId());
			for (Attachment att : mail.getAttachments()) {
				att.setArchiveId(att.getId());
			}
			// Any mail that is not a Question is cast to Answer; putIntoArchive writes only these
			// two kinds.
			if (mail instanceof Question) {
				API.getServerAPI().getQuestionAPI().store(con, (Question) mail);
				API.getServerAPI().getQuestionAPI().storeAttachments(con, mail);
			} else {
				API.getServerAPI().getAnswerAPI().store(con, (Answer) mail);
				API.getServerAPI().getAnswerAPI().storeAttachments(con, mail);
			}
		}
		vorgang.setArchived(false);
		API.getServerAPI().getCaseAPI().store(con, vorgang);
		// The file is deleted only after every mail and the case are stored, so an SQLException
		// above leaves the archive on disk.
		file.delete();
		return new ArchiveMessage("Vorgang {0} aus {1} wiederhergestellt: {2} E-Mails", String.valueOf(vorgang.getId()), file, mails.size());
	}

	@Override
	public boolean putIntoArchive(Connection con, Project project, Case vorgang)
			throws SQLException {
		if (project.getArchiveSettings() == null) {
			API.getServerAPI().getProjectAPI().loadArchiveSettings(con, project);
		}
		File file = archiveFile(project, vorgang);
		if (file == null) {
			// With file-system archiving off, nothing is written and true is still returned.
			return true;
		}
		// The questions with their answers, attachments included, go into one file per case.
		List<Email> mails = new ArrayList<Email>();
		for (Question question : API.getServerAPI().getCaseAPI().loadQuestion(con, vorgang.getId())) {
			mails.add(API.getServerAPI().getQuestionAPI().load(con, question.getId(), true));
			mails.addAll(API.getServerAPI().getQuestionAPI().loadAnswers(con, question.getId(), true));
		}
		try {
			// FileUtils creates missing parent directories, such as the per-project folder.
			FileUtils.writeByteArrayToFile(file, Serializer.serializeBinary(mails));
		} catch (IOException e) {
			throw new SQLException("Archiv nicht schreibbar: " + file, e);
		}
		return true;
	}

	/** The case's file under the base path when the project archives to the file system, else null. */
	private File archiveFile(Project project, Case vorgang) {
		if (!project.getArchiveSettings().isFileSystemActive() || project.getArchiveSettings().getBasePath() == null) {
			return null;
		}
		// Example: project 7, case 42 gives basePath/7/42.case.
		return new File(project.getArchiveSettings().getBasePath(), project.getId() + File.separator + vorgang.getId() + ".case");
	}

}
