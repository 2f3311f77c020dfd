package de.zalronix.mediatrix.utils.log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;

/**
 * This Appender creates a new log file (name-dd-MM-yyyy HH-mm-ss.extension)
 * for each run of the programm
 */
public class NewLogForEachRunFileAppender extends FileAppender {
	
    /**
     * Constructor
     *
     * @param   layout    	Layout of the log
     * @param   fileName    Name of the log
     */

    public NewLogForEachRunFileAppender(Layout layout, String fileName) throws IOException {
        this.layout = layout;
        // fileName must be set before activateOptions, which opens the file. A null name stays
        // null.
        this.fileName = getNewLogFileName(fileName);
        activateOptions();
    }
    
    /**
     * generates a new Log file.
     * @param fileName Path and the name of the log file given in the log4j
     * @return Path and name of the new log file
     */
    private String getNewLogFileName(String fileName) {
	String newFileName = null;
	if (fileName != null){
	    final String DOT = ".";
	    final String HIPHEN ="-";

	    File f = new File(fileName);
	    // deletes the old log file to get a clean new one
	    if (f.exists()) {
		// The configured file itself is removed and never written; the result of delete is
		// ignored.
		f.delete();
	    }

	    String aktFileName = f.getName();


	    Date now = new Date();
	    // Second resolution: two runs in the same second get the same name.
	    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss");
	    // The split is at the first dot. Example: "a.b.log" becomes "a-<stamp>.b.log", and a name
	    // without a dot gets "-<stamp>" appended.
	    int firstIndex = aktFileName.indexOf(DOT);
	    // build the new logfile name
	    if (firstIndex !=-1) {
		newFileName = aktFileName.substring(0, firstIndex)
			+ HIPHEN + sdf.format(now) + DOT
			+ aktFileName.substring(firstIndex+1);
	    }
	    else {
		newFileName = aktFileName + HIPHEN + sdf.format(now);
	    }
	    // build into log folder
	    if (f.getParent() != null) {
		newFileName =  f.getParent() + File.separator + newFileName;
	    }
	}

        return newFileName;
    }

}
