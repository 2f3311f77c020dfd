/*
 * Collects diagnostic material in memory and writes it on demand into one zip archive. register
 * stores objects with an optional name, addFile stores file references, createFile stores byte
 * contents, and writeLine fills a fixed-size ring buffer; nothing is written until a dump method
 * runs. Every dump overload ends in the four-argument dump. That method writes coredump.txt with
 * the time, caller, message and sorted system properties, then dumpcall.txt with the current stack
 * and an optional exception.txt. Next come per-object .jpg/.dmp/.odp entries, directory.txt,
 * files/, userfiles/ and queue.txt. Registered objects and added files are kept for later dumps,
 * while clearCreatedFiles empties the created files.
 */
package de.zalronix.mediatrix.modules.tools.dump;

import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFrame;

public class TemporaryDump {

  /**
   * Kept in registration order, which is the order of the object entries and of the directory.txt
   * lines.
   */
  private final Vector registeredDumpables = new Vector();
  /**
   * Keyed by the object itself, so lookup uses its equals and hashCode; Hashtable takes no null
   * keys or values, so a null name throws NullPointerException.
   */
  private final Hashtable dumpableNames = new Hashtable();
  /**
   * Maps a mnemonic to a File; each mnemonic becomes the entry files/<mnemonic>, and adding the
   * same mnemonic again replaces the earlier file.
   */
  private final Hashtable files = new Hashtable();
  /**
   * Maps a name to raw bytes, written as userfiles/<name>; Hashtable iteration gives no defined
   * order.
   */
  private final Hashtable createdFiles = new Hashtable();

  /**
   * Ring buffer of the last lines passed to writeLine; it holds 10 lines until initMessageQueue
   * sets another size.
   */
  private String[] queue = new String[10];
  /**
   * The slot the next line goes into. Once queueFull is true the buffer has wrapped, and this
   * index also marks the oldest line.
   */
  private int queuePointer = 0;
  private boolean queueFull = false;

  public void initMessageQueue( int size )
  {
      // Earlier lines are discarded. The size must be at least 1, or the next writeLine indexes
      // outside the array.
      queue = new String[size];
      queuePointer = 0;
      queueFull = false;
  }

  public void writeLine( String message )
  {
      // Once the buffer is full, each new line overwrites the oldest one. With size 3, lines a, b,
      // c, d leave the array as d, b, c with queuePointer 1.
      queue[queuePointer] = message;
      queuePointer++;
      if ( queuePointer >= queue.length )
      {
          queuePointer = 0;
          queueFull = true;
      }
  }

  private void writeQueue(ZipOutputStream out) throws IOException
  {
      // Nichts zu tun?
      if ( queuePointer == 0 && !queueFull )
          return;

      ZipEntry entry = new ZipEntry( "queue.txt" );
      out.putNextEntry(entry);

      StringBuffer sb = new StringBuffer();
      // Writes the lines oldest first, one per line. In the size 3 example it reads from
      // queuePointer to the end (b, c), then from 0 up to queuePointer (d).
      if ( queueFull )
      {
          for ( int i = queuePointer; i < queue.length; i++ )
          {
              sb.append ( queue[i] );
              sb.append ( "\n" );
          }
          for ( int i = 0; i < queuePointer; i++ )
          {
              sb.append ( queue[i] );
              sb.append ( "\n" );
          }
      }
      else
      {
          // Not wrapped yet: slots 0 up to queuePointer hold every line written so far, in order.
          for ( int i = 0; i < queuePointer; i++ )
          {
              sb.append ( queue[i] );
              sb.append ( "\n" );
          }
      }
      writeString( out, sb.toString() );
  }

  public void createFile(String file, String content)
  {
      // getBytes uses the platform default charset. A later call with the same name replaces the
      // earlier content.
      createdFiles.put(file, content.getBytes());
  }

  public void createFile(String file, byte[] content)
  {
      createdFiles.put(file, content);
  }

  private void writeCreatedFiles(ZipOutputStream out) throws IOException
  {
    Iterator i = createdFiles.keySet().iterator();
    while(i.hasNext())
    {
      String name = (String)i.next();
      byte[] content = (byte[])createdFiles.get(name);

      // The entry name is userfiles/ followed by the given name unchanged.
      ZipEntry entry = new ZipEntry( "userfiles/" + name );
      out.putNextEntry(entry);
      out.write(content);
    }
  }

  public void clearCreatedFiles()
  {
      createdFiles.clear();
  }

  public void register( Object obj )
  {
      // contains compares with equals, so an object equal to one already registered is not added a
      // second time.
      if ( registeredDumpables.contains( obj ) )
            return;

      registeredDumpables.add( obj );
  }

  public void register( String name, Object obj )
  {
      // The object is added at most once, but the name is put every time, so registering again
      // with another name renames it.
      register( obj );
      dumpableNames.put( obj, name );
  }

  public void addFile( String mnemonic, String filename )
  {
      // The path is not checked here; writeFiles tests for existence only when the dump is
      // written.
      File f = new File( filename );
      files.put( mnemonic, f );
  }

  public void addFile( String mnemonic, File file )
  {
      files.put( mnemonic, file );
  }

  public void dump ( String file, String caller, String message )
  {
      dump( file, caller, message, null );
  }

  public void dump( String file, Exception ex )
  {
      dump( file, null, null, ex );
  }

  public void dump ( String caller, String message, Exception ex )
  {
      // Writes coredump.zip in the user's home directory, replacing an archive of that name from
      // an earlier dump.
      String path = System.getProperty("user.home");
      File f = new File( path );
      f = new File( f, "coredump.zip" );

      dump( f.getAbsolutePath(), caller, message, ex );
  }

  public void dump( Exception ex )
  {
      dump( null, null, ex );
  }

  public void dump( String file, String caller, String message, Exception ex )
  {
      // file must not be null. new File(null) throws NullPointerException here, before the try, so
      // the error reaches the caller instead of the log.
      File f = new File( file );
      FileOutputStream out = null;
      ZipOutputStream output = null;
      try
      {
        out = new FileOutputStream( f );
        output = new ZipOutputStream(out);

        ZipEntry entry = new ZipEntry( "coredump.txt" );
        output.putNextEntry(entry);

        writeCoreDump( output, caller, message );

        entry = new ZipEntry( "dumpcall.txt" );
        output.putNextEntry(entry);

        // The exception is created only to capture the current call stack, so dumpcall.txt shows
        // where dump was invoked from.
        writeException( output, new RuntimeException( "Dump Called from" ) );

        if ( ex != null ) {
	        entry = new ZipEntry( "exception.txt" );
	        output.putNextEntry(entry);

	        writeException( output, ex );
        }

        // Filled while the objects are written and stored as directory.txt afterwards, once every
        // line is known.
        StringBuffer hashCodes = new StringBuffer();
        Enumeration enumerate = registeredDumpables.elements();
        while( enumerate.hasMoreElements() )
        {
          Object item = enumerate.nextElement();

          writeObjectDump(output, item, hashCodes);
        }

        entry = new ZipEntry( "directory.txt" );
        output.putNextEntry(entry);

        writeString( output, hashCodes.toString() );

        writeFiles( output );
        writeCreatedFiles(output);
        writeQueue(output);
        output.close();
      }
      catch ( Exception exc )
      {
          // Any failure, such as an unreadable file or a duplicate entry name, stops the archive
          // at that point. What was written so far is still closed in the finally block.
          Log.exception(exc, true);
      }
      finally
      {
          if ( output != null )
              try { output.close(); } catch ( IOException e ) { }
          if ( out != null )
              try { out.close(); } catch ( IOException e ) { }
      }
  }

  private void writeFiles( ZipOutputStream output ) throws IOException
  {
      Enumeration enumerate = files.keys();
      while ( enumerate.hasMoreElements() )
      {
          String name = (String) enumerate.nextElement();
          File file = (File)files.get( name );
          Log.message( "Writing " + file );

          // Files that do not exist are skipped without an entry, after the "Writing" log line.
          if ( file == null || !file.exists() )
              continue;

          ZipEntry entry = new ZipEntry( "files/" + name );
          output.putNextEntry(entry);

          FileInputStream fis = new FileInputStream( file );
          try
          {
          Log.message( "Copying..." );
          // Copies one byte per read call until read returns -1 at end of file.
          while( true )
          {
            int i = fis.read();
            if ( i == -1 )
            {
              break;
            }
            else
              output.write( i );
          }
          }
          finally
          {
              fis.close();
          }
      }
  }

  /**
   * Paints the component at its current size into a BGR image, encodes it as JPEG in memory and
   * writes the bytes into the open entry. A component with zero width or height makes the
   * BufferedImage constructor throw IllegalArgumentException, which ends the dump.
   */
  private void snapshot( ZipOutputStream output, Component comp ) throws IOException
  {
      int width  = comp.getWidth();
      int height = comp.getHeight();

      BufferedImage bi = new BufferedImage( width, height, BufferedImage.TYPE_3BYTE_BGR );
      comp.paint( bi.getGraphics() );

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ImageIO.write( bi, "jpeg", baos );
      byte[] byteArray = baos.toByteArray();

      output.write( byteArray );
  }

  private void writeObjectDump( ZipOutputStream output, Object ob, StringBuffer hashCodes ) throws IOException
  {
      // An object without a name falls back to its hash code as entry name. For example, an
      // unnamed JPanel with hashCode 12345 yields 12345.jpg, 12345.odp and the directory line
      // "12345 : javax.swing.JPanel @ 12345". Entry names must be unique in a zip, so two objects
      // with the same name make the dump fail.
      String name = (String)dumpableNames.get( ob );
      String hash = "" + ob.hashCode();
      String className = ob.getClass().getName();

      if ( name == null )
          name = hash;

      hashCodes.append( hash );
      hashCodes.append( " : " );
      hashCodes.append(className);
      hashCodes.append( " @ " );
      hashCodes.append( name );
      hashCodes.append( "\n" );

      // For frames and dialogs only the content pane is painted into the image.
      if (ob instanceof JFrame)
      {
        ZipEntry entry = new ZipEntry( name + ".jpg" );
        output.putNextEntry(entry);
        snapshot( output, ((JFrame)ob).getContentPane() );
      }
      else if (ob instanceof JDialog)
      {
        ZipEntry entry = new ZipEntry( name + ".jpg" );
        output.putNextEntry(entry);
        snapshot( output, ((JDialog)ob).getContentPane() );
      }
      else if (ob instanceof Component)
      {
        ZipEntry entry = new ZipEntry( name + ".jpg" );
        output.putNextEntry(entry);
        snapshot( output, (Component)ob );
      }

      // This branch does not exclude the component branch, so one object can produce a .jpg, a
      // .dmp and an .odp entry.
      if (ob instanceof Dumpable)
      {
          ZipEntry entry = new ZipEntry( name + ".dmp" );
          output.putNextEntry(entry);
          writeDumpable( output, (Dumpable)ob );
      }

      ZipEntry entry = new ZipEntry( name + ".odp" );
      output.putNextEntry(entry);
      writeObject( output, ob );
  }


  /**
   * Compares Class.getName values. Primitives appear by keyword, and anything in java.lang, such
   * as String and the wrapper types, passes the prefix test. Arrays, short, void and other classes
   * are rejected.
   */
  private boolean isAcceptedReturnValue( String name )
  {
      if ( name.equals("String") ||
           name.equals("int") ||
           name.equals("boolean") ||
           name.equals("float") ||
           name.equals("double") ||
           name.equals("char") ||
           name.equals("byte") ||
           name.equals("long") ||
           name.equals("java.util.Date") ||
           name.equals("java.sql.Date") ||
           name.startsWith("java.lang.") )
           return true;

      return false;
  }


  /**
   * Walks from the object's class up through its superclasses and stops after the first class
   * whose name starts with java.lang. In each class it calls every declared no-argument get, is or
   * has method with an accepted return type, private ones included, and writes "Name = value (
   * class )". The toString output comes last.
   */
  public void dumpObject( Object obj, StringBuffer sb )
  {
      sb.append( "Object dump of instance " + obj.hashCode() +
                 " class " + obj.getClass().getName() + "\n\n" );

      Class actual = obj.getClass();
      do {
	      Method[] m = actual.getDeclaredMethods();

          sb.append( "Introspecting class " + actual.getName()  + "\n" );
	      for (int i=0; i<m.length; i++)
	      {
                  m[i].setAccessible(true);
                  Log.message("");
		  if ((m[i].getName().startsWith("get") || m[i].getName().startsWith("is") || m[i].getName().startsWith("has")) &&
                      m[i].getParameterTypes().length == 0 &&
			  isAcceptedReturnValue( m[i].getReturnType().getName()) )
		  {
                          try
                          {
			     Object o = m[i].invoke(obj);

                             // The label drops the prefix: isVisible gives Visible, getName gives
                             // Name and hasFocus gives Focus.
                             if ( m[i].getName().startsWith("is") )
                                 sb.append( m[i].getName().substring(2) );
                             else
                                 sb.append( m[i].getName().substring(3) );

                             sb.append( " = " );

			     if ( o != null ) {
	                        sb.append( o.toString() );
        	                sb.append(" ( ");
        	                sb.append(o.getClass().getName());
        	                sb.append(" )\n");
			     } else {
                                sb.append( "null\n" );
			     }
                          }
                          catch ( Exception ex )
                          {
                              // A getter that throws is logged and skipped, and the introspection
                              // goes on with the next method.
                              Log.exception( ex, true );
                          }
		  }
	      }
              // The loop test runs after the superclass is taken, so a class directly below
              // java.lang.Object is the last one introspected.
              actual = actual.getSuperclass();
          sb.append( "\n" );
      } while ( !actual.getName().startsWith( "java.lang" ) );

      sb.append( "\ntoString() ->\n" );
      sb.append(obj.toString());
      sb.append( "\n<-" );
  }

  private void writeObject(ZipOutputStream output, Object ob) throws IOException
  {
        StringBuffer sb = new StringBuffer();
        dumpObject( ob, sb );

        writeString( output, sb.toString());
  }

  private void writeDumpable(ZipOutputStream output, Dumpable ob) throws IOException
  {
      StringBuffer sb = new StringBuffer();
      // The object's own dump() text is written unchanged except for a trailing line break.
      writeString( output, ob.dump() );
  }

  /**
   * Encodes the text with the platform default charset through an in-memory buffer and appends a
   * line separator. The bytes then go into whichever zip entry is open.
   */
  private void writeString( ZipOutputStream output, String str ) throws IOException
  {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(out));
        writer.write(str);
        writer.newLine();
        writer.flush();

        byte[] b = out.toByteArray();
        output.write(b);
  }

  private void writeException( ZipOutputStream output, Exception ex ) throws IOException
  {
      StringBuffer sb = new StringBuffer();
      // Only this exception's message and stack frames are written; a null message appears as
      // "null".
      sb.append( "Exception dumped: " + ex.getMessage() + "\n" );

      StackTraceElement[] tr = ex.getStackTrace();
      for ( int i = 0; i < tr.length; i++ )
      {
          sb.append( tr[i].toString() );
          sb.append( "\n" );
      }

      writeString( output, sb.toString() );
  }

  private void writeCoreDump( ZipOutputStream output, String caller, String message ) throws IOException
  {
      StringBuffer sb = new StringBuffer();
      sb.append("CoreDump " + new java.util.Date());
      sb.append( "\n======================================\n" );
      if ( caller != null )
              sb.append( "Caller  : " + caller + "\n" );
      if ( message != null )
              sb.append( "Message : " + message + "\n\n======================================\n\n" );

      sb.append("Registered Parameters:\n");
      sb.append("======================================\n");

      Properties p = System.getProperties();
      Enumeration keys = p.propertyNames();

      // maxLength becomes the longest key plus one and sets the padding: a key of length L gets
      // maxLength - L + 1 spaces. With a longest key of 20, maxLength is 21, os.name (7) gets 15
      // spaces and the longest key gets 2, so every "=" lands in column 23.
      int maxLength = 0;
      Vector theKeys = new Vector();
      while ( keys.hasMoreElements() )
      {
        String key = (String)keys.nextElement();
	if ( key != null && key.length() > maxLength )
		maxLength = key.length();
	theKeys.addElement( key );
      }
      maxLength++;

      // Sorted so that properties appear alphabetically, whatever order the Properties enumeration
      // gives.
      Collections.sort(theKeys);

      keys = theKeys.elements();

      while ( keys.hasMoreElements() )
      {
        String key = (String)keys.nextElement();
        String value = p.getProperty( key );

	sb.append(key);
	int i = maxLength - key.length();
	while( i >= 0 )
	{
		sb.append(" ");
		i--;
	}
	sb.append("= ");
          // The separator is printed as character codes so it stays visible; for example, "\r\n"
          // becomes "13 10 ".
          if ( key.equals("line.separator") )
          {
              for ( i = 0; i < value.length(); i++ ) {
                  int x = value.charAt(i);
                  sb.append( x );
                  sb.append( " " );
              }

          }
          else
          {
	    sb.append(value);
          }
	sb.append("\n");
      }

      writeString( output, sb.toString() );
  }
}
