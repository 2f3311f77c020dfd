/*
 * Exports stored emails into plain text files for a learn/test split, grouped by the numeric
 * sprache value of their frage row. For each value 0 to 17 it runs one query and writes the first
 * 149 matching rows to learn/<value>/<n>.txt. The following rows, up to number 499, go to
 * test/<value>/<n>.txt. Each file holds the decoded subject line followed by the decoded body. The
 * output root is the first program argument, or contex/language/ relative to the working
 * directory.
 */
package de.zalronix.mediatrix.modules.tools.contex;

import de.zalronix.base.Global;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.dbutils.DbUtils;

public class ExportLanguageLearnData
{

    public static void main( String[] args )
    {

        try
        {
            // The unit name is set before the first connection is taken from the pool.
            UnitDirectory.getInstance().getUnitInfo()
                    .setUnitName( Global.DEFAULT_MANDANT_NAME );

            File dir = new File( args.length > 0 ? args[0] : "contex/language/" );
            // The result of mkdirs is ignored, so an existing directory is reused and files with
            // the same numbers are overwritten by FileOutputStream.
            dir.mkdirs();

            Connection con = DBConnectionPoolFactory.getPool().getCon();
            PreparedStatement ps = null;
            ResultSet rs = null;
            try
            {

            // Prepared once and run again for every language value; only the parameter changes
            // between runs.
            ps = con.prepareStatement( "SELECT e.subject, e.body FROM email e INNER JOIN frage f ON f.emailid = e.id WHERE f.sprache = ?" );
            for ( int i = 0; i < 18; i++ )
            {
	            File ldir = new File( dir, "learn" + File.separator + i  );
	            ldir.mkdirs();
	            File tdir = new File( dir, "test" + File.separator + i  );
	            tdir.mkdirs();

	            ps.setInt(1, i);
	            rs = ps.executeQuery();

	            // Both loops below share cnt, and it is reset for each language, so file numbering
	            // restarts at 1 in each value's folders.
	            int cnt = 0;
	            // Rows 1 to 149 go into learn/; the loop stops before it reads row 150.
	            while( cnt < 149 && rs.next() )
	            {
	                if ( ++cnt < 150 ) {
	                    File lf = new File( ldir, "" + cnt + ".txt" );
	                    FileOutputStream fo = new FileOutputStream( lf );
	                    try {
	                    PrintWriter pw = new PrintWriter( fo );
	                    pw.println(UTFCodec.decode( rs.getString( 1 ) ));
	                    pw.println(UTFCodec.decode( rs.getString( 2 ) ));
	                    pw.flush();
	                    pw.close();
	                    } finally {
	                    fo.close();
	                    }
	                } else {
	                    break;
	                }
	            }

	            // This loop reads on from the same ResultSet and counter, so test/ files are
	            // numbered 150 to 499. A language with 149 rows or fewer gets no test files.
	            while( rs.next() )
	            {
	                if ( ++cnt < 500 ) {
	                    File lf = new File( tdir, "" + cnt + ".txt" );
	                    FileOutputStream fo = new FileOutputStream( lf );
	                    try {
	                    PrintWriter pw = new PrintWriter( fo );
	                    pw.println(UTFCodec.decode( rs.getString( 1 ) ));
	                    pw.println(UTFCodec.decode( rs.getString( 2 ) ));
	                    pw.flush();
	                    pw.close();
	                    } finally {
	                    fo.close();
	                    }
	                } else {
	                    break;
	                }
	            }

                DbUtils.closeQuietly( rs );
            }

            }
            finally
            {
                DbUtils.closeQuietly( rs );
                DbUtils.closeQuietly( ps );
                DbUtils.closeQuietly( con );
            }

        }
        catch ( Exception e )
        {
            // Any exception ends the whole export, including the language values not yet
            // processed, and is only logged.
            Log.exception( e );
        }

    }

}
