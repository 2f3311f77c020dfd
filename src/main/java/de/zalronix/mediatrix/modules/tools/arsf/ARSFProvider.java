/*
 * Runs inside the watched application and is the counterpart of ARSFThread. init reads the same
 * home-directory config as ARSFProtector and looks for the entry whose arsf_name equals the given
 * application name. If that entry's script file exists, it starts a thread that listens on the
 * entry's port. run accepts one connection from the local host and blocks reading it. While that
 * socket is open, the protector sees the application as alive, and the socket closes when the
 * process ends. The fields are set by init before the thread starts and are only read by run
 * afterwards.
 */
package de.zalronix.mediatrix.modules.tools.arsf;

import de.zalronix.base.MediatrixServerSocket;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * Listens on a Server Socket
 */

public class ARSFProvider implements Runnable {

  /**
   * Matched against arsf_name<i> in the config with an exact, case-sensitive equals.
   */
  String applicationName;
  File autoRebootFile;
  int ping_port;

  /**
   * Creates a new ARSFProvider with the applicationName provided
   * @param applicationName String
   */
  public ARSFProvider(String applicationName) {
    this.applicationName  = applicationName;
    init();
  }

  private void init() {
    String path     = System.getProperty("user.home");
    File erps       = new File(path,"/mediatrix.properties");

    //Fallback auf weitere Konfigurationsdateien innerhalb des Home-Directorys
    if(!erps.exists()) {
      erps = new File(path,"ityx/db.conf");
      if(!erps.exists()) {
        erps = new File(path,"dzconf/db.conf");
        if(!erps.exists()) {
          // This is thrown outside the try block, so it propagates out of the constructor.
          throw new RuntimeException("No configuration File found!");
        }
      }
    }
    Properties p = new Properties();
    try {
      try (FileInputStream in = new FileInputStream(erps)) {
        p.load(in);
      }

      for(int i=1;i<50;i++) {

        String ping_port= p.getProperty("arsf_port"+i);
        String ping_path          = p.getProperty("arsf_path"+i);
        String ping_app           = p.getProperty("arsf_name"+i);

        // Unlike ARSFProtector, any index missing one of the three keys ends the search. Entries
        // after the first incomplete index are therefore never considered.
        if(ping_port!=null&&ping_app!=null&&ping_path!=null) {
          // If the name matches but the script file is missing, the loop keeps scanning, so a
          // later entry with the same name can still be used.
          if(ping_app.equals(applicationName)) {
            // A non-numeric port throws and jumps to the outer catch, which ends the search.
            this.ping_port = Integer.parseInt(ping_port);
            autoRebootFile      = new File(ping_path);
            if(autoRebootFile.exists()) {
              // This is the only place the listener thread starts. The return skips the
              // "unavailable" messages below.
              new Thread(this).start();
              return;
            }
            Log.message("ARSF for "+autoRebootFile.getAbsolutePath()+" not available!");
            Log.message("File not found!");
          }
        }
        else {
          Log.message("port "+ping_port);
          Log.message("path "+ping_path);
          Log.message("app "+ping_app);
          Log.message("ARSF-Information for application "+applicationName+" incomplete!");
          break;
        }
      }
    }
    catch(Exception ex) {
      Log.exception(ex,true);
    }
    // Reached when no usable entry is found, when the loop ends at index 49, or after an
    // exception.
    Log.message("ARSF unavailable!");
    Log.message("Please contact your System Administrator if this is an error!");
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

    Log.message("Starting ARSF (Auto Reboot on System Failure)");
    Log.message("Enabled for "+applicationName);
    Log.message("Waiting for ARSF-Protector");
    try {

      // Any failure here or in accept is caught below and terminates the whole process.
      ServerSocket ss = MediatrixServerSocket.getServerSocket(ping_port);
      // accept is called once, so only the first connecting client is handled during the thread's
      // lifetime.
      Socket s    = ss.accept();
      // The peer must equal either the local host's address or the address "localhost" resolves
      // to. Other clients are logged and closed.
      if(s.getInetAddress().equals(InetAddress.getLocalHost())||s.getInetAddress().equals(InetAddress.getByName("localhost"))) {
        Log.message("ARSF connected and available!");
        try {
          // This blocks until the peer sends a byte or closes the connection. ARSFThread only
          // reads, so in practice the call returns when the protector disconnects.
          s.getInputStream().read();
          s.close();
        }
        catch(Exception ex) {
          Log.message("ARSF Protector closed connection!");
          IOUtils.closeQuietly(s);
        }
      }
      else {
        Log.message("Access denied for "+s.getInetAddress());
        IOUtils.closeQuietly(s);
      }


    }
    catch(Exception ex) {
      Log.exception(ex,true);
      // The exit code is 0 even though the process ends because of an error.
      System.exit(0);
    }


  }


  public static void main(String[] args) {
    new ARSFProvider("testapp");
  }
}
