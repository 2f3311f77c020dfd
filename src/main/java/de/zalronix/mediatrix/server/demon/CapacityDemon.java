/*
 * Background thread that, every 30 minutes, fetches the capacity report for the preceding 30
 * minutes and writes it as a quoted comma-separated file into baseDir. The constructor opens the
 * one database connection that every cycle uses, and run closes it when the loop ends. suicide
 * stops the loop by setting the flag and interrupting the sleep; a failed file write also calls
 * it. A monitoring status is registered once the loop has ended.
 */
package de.zalronix.mediatrix.server.demon;

import de.zalronix.base.dbpooling.DBConnection;
import de.zalronix.mediatrix.data.ReportData;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.report.ReportCapacity;
import de.zalronix.monitoring.Monitoring;
import de.zalronix.monitoring.MonitoringStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

public class CapacityDemon extends Thread {

  //
  // Constructor
  //

  public CapacityDemon ( String projektname, String baseName ) {
    reporter = new ReportCapacity( projektname );
    this.projektname = projektname;
    baseDir = new File( baseName );
    doSuicide = false;
    try {
        // A failure is only logged, leaving con null for the whole run.
        con = new DBConnection().getConnection();
      }
      catch( Exception ex ) {
        Log.message( "Fehler in der Erzeugung der Datenbank Verbindung!" );
        Log.exception( ex, true );
      }

  }

  //
  // Thread Methods
  //

  @Override
  public void run() {
    // Clears the flag on each start, so a suicide call made before the thread runs does not stop
    // the loop.
    doSuicide = false;
    MonitoringStatus mstatus = new MonitoringStatus("CapacityThread_"+projektname, "", 2, "");
    Monitoring monitoring = Monitoring.getMonitoring();

    try {
      while( doSuicide == false ) {
        ReportData.Client clientData = new ReportData.Client( projektname );

                // With SLEEPTIME 30 the window is 30 * 60 * 1000 = 1,800,000 ms, covering the last
                // 30 minutes up to now.
                long start = System.currentTimeMillis() - SLEEPTIME * 60 * 1000;
                long end = System.currentTimeMillis();
                try {
                    ReportData rd = reporter.getReportTable(con, start, end, clientData.getEmailTyp() );
                    fileOutData( rd, start, end );
                }
                catch (SQLException ex) {
                    Log.exception( ex, true );
                }
                // Interrupting this sleep throws InterruptedException, which leaves the loop
                // through the outer catch.
                sleep( SLEEPTIME * 60 * 1000 );
      }
    }
    catch( InterruptedException ex ) {}

    monitoring.addMonitoringStatus(mstatus);
    if( con != null ) {
      try {
        con.close();
      }
      catch( SQLException ex ) {
        Log.exception( ex, true );
      }
    }
  }

  /**
   * Sets the stop flag and interrupts, so a sleeping thread wakes up and ends at once.
   */
  public void suicide() {
    doSuicide = true;
    interrupt();
  }

  //
  // File Data
  //

  protected void fileOutData( ReportData rd, long start, long end ) {
    PrintWriter pw = null;
    try {
      // The file name is the project name, then the start date and start time, separated by
      // dashes.
      String fileName = projektname + '-' +  toDate( start ) + '-' +  toTime( start );
      File f = new File( baseDir, fileName );
      pw = new PrintWriter( new FileOutputStream( f ));
      pw.println( "\"" + toDate( start )+ "\"" );
      pw.println( "\"" + toTime( start )+ "\",\"" + toTime( end )+ "\"" );
      pw.print( "\""+rd.getColumnName( 0 ) + "\"" );
      // Starts at 1 because column 0 was written above without a leading comma.
      for( int i=1; i < rd.getColumnCount(); i++ ) {
        pw.print( ",\""+rd.getColumnName( i ) + "\"" );
      }
      pw.println();
      Enumeration e = rd.rows();
      while( e.hasMoreElements() ) {
        ReportData.ReportRow rw = (ReportData.ReportRow)e.nextElement();
        pw.println( rw.toString() );
      }
      pw.close();
    }
    catch( Exception ex ) {
      Log.exception( ex, true );
      // Any write failure stops the whole thread, not just this cycle.
      suicide();
    }
    finally {
      if( pw != null ) {
        pw.close();
      }
    }
  }


    protected static String toDate( long time ) {
        // Day-of-week, day, month and year in the default locale; built anew per call because
        // SimpleDateFormat is not thread-safe.
        SimpleDateFormat tf = new SimpleDateFormat( "EEE d. MMM  yyyy", Locale.getDefault() );
        StringBuffer sb = new StringBuffer();
        FieldPosition fp = new FieldPosition(0);
        sb = tf.format( new Date(time), sb, fp );
        return sb.toString();
    }

    protected static String toTime( long time ) {
        // 24-hour hours and minutes in the default locale.
        SimpleDateFormat tf = new SimpleDateFormat( "HH:mm", Locale.getDefault() );
        StringBuffer sb = new StringBuffer();
        FieldPosition fp = new FieldPosition(0);
        sb = tf.format( new Date(time), sb, fp );
        return sb.toString();
    }


  //
  // Data
  //
  protected String projektname;
  protected File baseDir;
  protected ReportCapacity reporter;
  protected Connection con;
  private boolean doSuicide;

  /**
   * Minutes between cycles, also the length of each reporting window.
   */
  private static final long SLEEPTIME = 30;

}
