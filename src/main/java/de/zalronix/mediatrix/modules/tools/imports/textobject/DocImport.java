package de.zalronix.mediatrix.modules.tools.imports.textobject;

import de.zalronix.mediatrix.api.factories.TextObjectFactory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.extractor.WordExtractor;

public class DocImport extends ImportFolderBase implements IImportTextobject {
    
	@SuppressWarnings("unused")
	private DocImport() {
		super();
	}

    public DocImport(Connection con, String path, String projectname) throws SQLException {
        super(con, path, projectname);
    }

	@Override
	public void start() throws Exception {
		RandomAccessFile in = null;
		
		Log.message("====================================================================================================");
		Log.message("\n\t\t\tStart Textobjects creation please wait ..............\n\n");

        String path = getPath();
        Project pro = loadProject();

        for (File file : readFiles(path))
        {
            if( file.getName().endsWith(".doc") )
            {
                Log.message("filename: " + convertString(file.getName()));
                
                ITextObject textObject = TextObjectFactory.getTextObject();
                
                String text = getText(file);
                textObject.setShortDescription(convertString(file.getName().substring(0, file.getName().indexOf("."))));
                textObject.setLongDescription(text);
                textObject.setProjectId(pro.getId());
                textObject.setStatus(4);
                
                saveTextObject(textObject);
            }
        }
        
        Log.message("\n\t\t\tTextobjects creation is completed!\n\n");
        Log.message("=====================================================================================================");
	}
	
    private String getText(File file) throws Exception{
        StringBuilder text=null;
        FileInputStream fis = null;
        try
        {
            text = new StringBuilder();
            StringBuilder sb= new StringBuilder();
            WordExtractor extractor = null;

            fis = null;
            
            fis = new FileInputStream(file);
            HWPFDocument document = new HWPFDocument(fis);
            extractor = new WordExtractor(document);
            String[] fileData = extractor.getParagraphText();

            for (int i = 0; i < fileData.length; i++)
            {
                if (fileData[i] != null)
                {
                    fileData[i] = fileData[i].replace('\u000b','\n').replace('\u0007','\n');
                    text.append(fileData[i]);
                }
            }           
        }
        catch (Exception e)
        {
        	Log.exception(e);
        	
            throw e;
        }
        finally
        {
            if (fis != null)
            {
                fis.close();
                fis=null;
            }   
          
        }
        return text == null ? null : text.toString();
    }

}
