/*
 * The constructor starts its own accept thread, so creating an instance is enough to run the
 * server, as main does. Each accepted client gets a fresh socket to the relay and two PollThreads,
 * one per direction. Those threads copy and log bytes until their stream ends.
 */
package de.zalronix.mediatrix.modules.tools.mailproxy;

import de.zalronix.base.MediatrixServerSocket;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on port 25 (system property debugsmtp.port) and relays each connection to the SMTP host
 * debugsmtp.relay:debugsmtp.relayport, logging the traffic in both directions.
 */
public class DebugSMTPServer implements Runnable 
{
	boolean pop = true;
	
	public DebugSMTPServer() 
	{
		new Thread(this).start();
	}

	public void run() 
	{
		ServerSocket ss;
		try 
		{
			ss = MediatrixServerSocket.getServerSocket(Integer.getInteger("debugsmtp.port", 25));
			while(true)
			{
				// An error on a single connection is logged and accepting goes on. Only failing to
				// obtain the server socket ends run.
				try{
				Socket s = ss.accept();
				Log.message("New Pop Connection! (" + s.getInetAddress().getHostAddress() + "/" + s.getInetAddress().getHostName() + ")");
				newSMTPThread(s);
				}catch(Exception ex)
				{
					Log.exception(ex, true);
				}
			}
		} catch (Exception e) 
		{
			Log.exception(e, true);
			return;
		}
	}
	
	/**
	 * relays the local connection to the remote mail server, logging both directions
	 */
	private void newSMTPThread(Socket s) throws IOException 
	{
		
		Socket venus;
		try
		{
			// If the relay cannot be reached, the client socket is closed before the exception is
			// rethrown. The accept loop then logs it, and no half-open client is kept.
			venus = new Socket(System.getProperty("debugsmtp.relay", "smtp-relay.example"),Integer.getInteger("debugsmtp.relayport", 25));
		}catch(IOException e)
		{
			try{ s.close(); }catch(IOException ignored){}
			throw e;
		}
		InputStream invenus = venus.getInputStream();
		OutputStream outvenus= venus.getOutputStream();
		
		InputStream inlocal = s.getInputStream();
		OutputStream outlocal = s.getOutputStream();
		
		// The prefix tags the direction in the log: "->Relay: " is client to relay and "<-Relay: "
		// is relay to client. Both threads meet only in PollThread.syncout.
		new Thread(new PollThread("->Relay: ",inlocal, outvenus)).start();
		new Thread(new PollThread("<-Relay: ",invenus, outlocal)).start();
	}

	public static void main(String[] args) 
	{
		new DebugSMTPServer();
	}
	
}
