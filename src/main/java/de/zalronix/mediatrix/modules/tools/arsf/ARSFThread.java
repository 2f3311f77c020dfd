package de.zalronix.mediatrix.modules.tools.arsf;

import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Watches one application through a localhost socket. Any return from the blocking read (a byte,
 * end of stream, or an exception) is treated as the application having stopped, and the reboot
 * file is then executed.
 */
public class ARSFThread implements Runnable {

  private final int times;
  private final File rebootFile;
  private final String appName;
  private InputStream in;
  private final int port;
  private int wait;

  /**
   * Starts a protector thread for the specified application
   * @param app String Name of the application
   * @param rebootFile File Script which will reboot the application
   * @param port int Port to connect to
   * @param times int How many times to reboot
   * @param wait int Wait X Seconds
   */
  public ARSFThread(String app, File rebootFile,int port, int times, int wait) {
    this.appName = app;
    this.rebootFile = rebootFile;
    this.times = times;
    this.wait = wait;
    this.port = port;
    try {
      // If no provider is listening yet, in stays null, and run() goes straight to the reboot
      // attempts.
      Socket s = new Socket("localhost", port);
      in = s.getInputStream();
    }
    catch(Exception ex) {
      in=null;
    }
    new Thread(this).start();
  }

  /**
   * When an object implementing interface <code>Runnable</code> is used
   * to create a thread, starting the thread causes the object's
   * <code>run</code> method to be called in that separately executing
   * thread.
   * <p>
   * The general contract of the method <code>run</code> is that it may
   * take any action whatsoever.
   *
   * @see java.lang.Thread#run()
   */
  @Override
  public void run() {
    while(true) {
      try {
        Log.message("ok : Observing "+appName);
        if(in!=null) in.read();
        else Log.message("ARFSProvider for "+appName+" not found ... Trying to boot!");
      } catch(Exception ex) {

       Log.message("System died "+appName);
       Log.message("ARSF - Is trying to reboot ...");
      }

      Log.message("File is "+rebootFile.getAbsolutePath());
      Log.message("We will try "+times+" times");
      // A wait of 0 becomes 1 second, so the attempts below do not run back to back.
      if(wait==0) wait = 1;
      Log.message("Every "+wait+" seconds!");
      Log.message("Now waiting 5 seconds ...");
      // With the defaults of 30 tries at 30 s, a full failed round takes about 5 s + 30 × 30 s =
      // 905 s.
      try { Thread.sleep(5*1000); } catch(InterruptedException ignore) {}
      // At most `times` attempts, each one running the file, sleeping, then connecting. The first
      // successful connection replaces in and returns to observing. If times is 0 or less, nothing
      // is attempted.
      for(int i=0;i<times;i++) {
        Log.message("Trying "+appName);
        try {
          Runtime.getRuntime().exec(rebootFile.getAbsolutePath());
        } catch(IOException ex) {
          Log.exception(ex,true);
          Log.message("Problems ... bailing out for "+appName);
          // A failure to launch the file ends this thread for good; the application is no longer
          // watched.
          return;
        }
        Log.message("Waiting ...");
        try { Thread.sleep(wait*1000); } catch(InterruptedException ignore) {}
        Log.message("Connecting "+appName);
        try {
          Socket s = new Socket("localhost", port);
          if(in!=null) try { in.close(); } catch(IOException ignore) {}
          in = s.getInputStream();
          Log.message("Success ... System "+appName+" is running!");
          break;
        } catch(Exception ex) {
          Log.message("Failure for "+appName);
        }
      }
    }
  }
}
