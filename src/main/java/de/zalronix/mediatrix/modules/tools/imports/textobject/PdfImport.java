package de.zalronix.mediatrix.modules.tools.imports.textobject;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.TextObjectFactory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextDocument;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.data.Document;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is type of IImportTextobject-metohd and is for the import of
 * PDF-files from a folder. Every textobject can be saved as a document. Every
 * document is a pdf-file from folder.
 */
public class PdfImport extends ImportFolderBase implements IImportTextobject {

	public PdfImport(Connection con, String path, String projectname) throws SQLException {
		super(con, path, projectname);
	}

	@Override
	public void start() throws Exception {
		//init the path and project from important attributs of this class
		String path = getPath();
		Project pro = loadProject();
		for (File file : readFiles(path)) {
			// The suffix match is case-sensitive, so a file named "A.PDF" is skipped.
			if (file.getName().endsWith(".pdf")) {
				Log.message("filename: " + convertString(file.getName()));
				ITextObject to = TextObjectFactory.getTextObject();
				// The name is cut at the first dot: "offer.v2.pdf" becomes "offer".
				to.setShortDescription(convertString(file.getName().substring(0, file.getName().indexOf("."))));
				List<ITextDocument> documents = new ArrayList<ITextDocument>();
				Document document = new Document();
				document.setName(file.getName());
				document.setPath(file.getAbsolutePath());
				document.markNew();
				// The whole file is read into memory. The int cast limits a file to under 2 GB.
				try (RandomAccessFile in = new RandomAccessFile(new File(file.getPath()), "r")) {
					document.setBuffer(new byte[(int) in.length()]);
					in.readFully(document.getBuffer());
				}
				((List) documents).add(document);
				to.setDocuments(documents);
				to.setProjectId(pro.getId());
				//set the status of to to 4
				to.setStatus(4);
				//save the textobjects
				saveTextObject(to);
				//save the Documents of to
				API.getServerAPI().getDocumentAPI()
				.storeDocuments(con, -30, to.getId(), to.getDocuments());
			}
		}		
	}
}
