/*
 * Reads the first existing file among mediatrix.properties, ityx/db.conf and dzconf/db.conf in the
 * user's home directory as a Properties file. For each numbered entry arsf_port<i>, arsf_path<i>
 * and arsf_name<i>, it starts an ARSFThread that watches the application's local port and runs the
 * script at arsf_path when the connection drops. The optional arsf_times<i> and arsf_wait<i>
 * values set the restart count and the delay.
 */
package de.zalronix.mediatrix.modules.tools.arsf;

import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class ARSFProtector {

  public ARSFProtector( ) {
    init();
  }

  private void init() {
    String path = System.getProperty("user.home");
    File erps = new File(path, "/mediatrix.properties");

    //Fallback auf weitere Konfigurationsdateien innerhalb des Home-Directorys
    if(!erps.exists()) {
      erps = new File(path, "ityx/db.conf");
      if(!erps.exists()) {
        erps = new File(path, "dzconf/db.conf");
        if(!erps.exists()) {
          // This is thrown outside the try block, so it escapes the constructor and main.
          throw new RuntimeException("No configuration File found!");
        }
      }
    }
    Properties p = new Properties();
    try {
      try (FileInputStream in = new FileInputStream(erps)) {
        p.load(in);
      }

      // Indices run from 1 to 49. A fully empty index ends the scan, so a gap hides any later
      // entries.
      for(int i=1;i<50;i++) {

        String ping_port= p.getProperty("arsf_port"+i);
        String ping_path          = p.getProperty("arsf_path"+i);
        String ping_app           = p.getProperty("arsf_name"+i);
        String times              = p.getProperty("arsf_times"+i);
        String wait               = p.getProperty("arsf_wait"+i);
        // The scan stops only when port, path and name are all absent. A partly filled index logs
        // a message and the scan goes on to the next index.
        if(ping_port==null&&ping_app==null&&ping_path==null) break;
        if(ping_port!=null&&ping_app!=null&&ping_path!=null) {

          try {
            // A non-numeric port is caught below and logged, and the loop continues with the next
            // index.
            int port = Integer.parseInt(ping_port);
            File autoRebootFile      = new File(ping_path);
            // An entry whose script file does not exist is skipped without a log message.
            if(autoRebootFile.exists()) {
              Log.message("ARSF is protecting "+ping_app);

              // Defaults are 30 attempts and 30 seconds. A value that fails to parse keeps the
              // default silently.
              int itimes = 30;
              int iwait = 30;

              try {
                if(times!=null) itimes = Integer.parseInt(times);
              }
              catch (Exception ex) {
              }

              try {
                if(wait!=null) iwait = Integer.parseInt(wait);
              }
              catch (Exception ex2) {

              }

              // The ARSFThread constructor starts its own thread, so no reference is kept. For
              // example, arsf_port1=5000 with no times or wait gives ARSFThread(name, file, 5000,
              // 30, 30).
              new ARSFThread(ping_app, autoRebootFile,port, itimes,iwait);
            }
          }
          catch(Exception ex) {
            Log.exception(ex,true);
          }
        }
        else {
          Log.message("Found incomplete information for arsf "+i);
        }
      }
    }
    catch(Exception ex) {
      Log.exception(ex,true);
    }
  }
  
  


  public static void main(String[] args) {
    new ARSFProtector();
  }
}
