/*
 * Copies one stream to another in chunks of up to 4096 bytes until end of stream, flushing after
 * each chunk and closing both streams at the end. Every chunk is also handed to syncout. syncout
 * collects bytes into lines per prefix and logs each finished line, so threads with different
 * prefixes keep separate line buffers.
 */
package de.zalronix.mediatrix.modules.tools.mailproxy;

import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class PollThread implements Runnable 
{
	InputStream in;
	OutputStream out;
	String fix;
    
    public PollThread(String fix, InputStream in, OutputStream out) 
    {
        this.in = in;
        this.out = out;
        this.fix = fix;
    }

    public void run() 
    {
        try
        {
	    	int c = 0; 
	        byte[] buffer = new byte[4096];
	        System.out.print(fix);
	        do
	        {
	            // read returns -1 at end of stream, which ends the loop; a zero count writes
	            // nothing. An IOException ends copying silently, and finally closes both streams
	            // either way.
	            c = in.read(buffer);
	            if (c > 0)
	            {
	            	PollThread.syncout(fix, buffer, c);
	                out.write(buffer,0,c);
	                out.flush();
	            }
	        }while(c!=-1);
        }catch(IOException e) {}
        finally
        {
            try { in.close(); } catch(IOException e) {}
            try { out.close(); } catch(IOException e) {}
        }
    }

	private StringBuffer sb;
	
    private static Hashtable ht = new Hashtable();
    /**
     * Static and synchronized, so threads never interleave their updates to the shared table. Byte
     * 10 ends a line: the prefix and the line are logged, and a fresh buffer replaces the old one.
     * Every other byte is appended as a char, so a CR stays in the line. Bytes after the last
     * newline wait for the next call with the same prefix.
     */
    static synchronized void syncout(String prefix, byte[] b, int c)
    {
    	StringBuffer s = (StringBuffer)ht.get(prefix);
    	if(s==null)
    	{
    		s=new StringBuffer();
    		ht.put(prefix,s);
    	}

    	for(int i=0;i<c;i++) 
    	{
    		if(b[i]==10)
        	{
        		Log.message(prefix + " " + s.toString());
        		s = new StringBuffer();
        		ht.remove(prefix);
        		ht.put(prefix,s);
        	}
        	else 
        	{
        		s.append((char)b[i]);
        	}
    	}
    }
}
