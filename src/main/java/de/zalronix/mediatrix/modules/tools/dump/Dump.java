package de.zalronix.mediatrix.modules.tools.dump;

import java.io.File;

/**
 * This is a Dumping utility for Java. It is used to create Java core dumps
 * containing any kind of equipment related to the application state at a specific
 * point of time. The output of the dump process is always an archive file
 * (zip) containing a structured content. The TemporaryDump class can be used
 * to support debugging on system tests which cannot be done in a debugging
 * session.<br>
 * The output core dump contains
 * 1) The caller and message as passed in
 * 2) System properties
 * 3) Attached artificial file contents
 * 4) Real files (copied)
 * 5) Content views of all passed user interface components as JPEG files
 * (Only if User interface components can be casted to Component class)
 * 6) Object properties (Java Beans notation) and toString() output
 * 7) Directory
 *
 * The content of the created archive is determined by the informations
 * registered in the TemporaryDump class. All registered informations are written
 * on Dump.dump() according to the following table:
 *
 * ++++++++++++++++++++++++++++++++++++++
 * | Registration type | File type      |
 * ++++++++++++++++++++++++++++++++++++++
 * | register()        | *.jpg          |
 * ++++++++++++++++++++++++++++++++++++++
 * | Dumpable          | *.dmp          |
 * ++++++++++++++++++++++++++++++++++++++
 * | (Object)          | *.odp          |
 * ++++++++++++++++++++++++++++++++++++++
 * | addFile()         | Existing files |
 * ++++++++++++++++++++++++++++++++++++++
 * | createFile        | Temporary files|
 * ++++++++++++++++++++++++++++++++++++++
 * | initMessageQueue  | queue.txt      |
 * ++++++++++++++++++++++++++++++++++++++
 *
 * Temporary files can be created from a byte[] or a simple string.
 * A third variant provides the automation of Strings introspection by using the corresponding
 * dump() function. This function returns a string exactly written to the referred file.
 * This variant expects that your Object implements the Dumpable interface. It
 * provides an additional functionality. The corresponding object has its own
 * dump content method. the content you write with this is exactly seen in
 * the resulting zipped file under a file <your tag name>.dmp. This can be used if you need
 * to display the content of a big table and not only the table cursor position
 * as you get with the introspection.
 *
 * USE:
 *
 * Add an instance of the static singleton class Dump
 * Dump.register("[TAG_NAME]", any object or component);
 * <br>
 * Add a previously unnamed object
 * Dump.register(any object or component);
 * <br>
 * Add an artificial file (maybe containing created content based on application informations)
 * Dump.createFile("[TAG_NAME]", String fileContent);
 * Dump.createFile("[TAG_NAME]", byte[] fileContent);
 * <br>
 * Add a file
 * Dump.addFile("[TAG_NAME]", String filename)
 * Dump.addFile("[TAG_NAME]", File file)
 * <br>
 * Add a Dumpable object
 * Dump.register("[TAG_NAME]", Dumpable)
 * <br>
 * Write dump (all conditions met). Filename contains the fully qualified local filename
 * of the expected file output. Caller and message describe the caller and the
 * core dump message. Exception is an optional parameter which can be used if an
 * error occured moments before the dump.
 * Dump.dump(String filename, String caller, String message, Exception ex)
 * <br>
 * Write dump (no exception stored)
 * Dump.dump(String filename, String caller, String message)
 * <br>
 * Write dump to coredump.zip in the user's home directory
 * Dump.dump(String caller, String message, Exception ex)
 * <br>
 * Write dump (minimal dump)
 * Dump.dump(Exception ex)
 * <br>
 * Create a temporary file from its content (stored under userfiles/ in the archive)
 * Dump.createFile(String name, byte[] content)
 * <br>
 * To use the message queue function, do first init the message queue like follows
 * Dump.initMessageQueue(20);
 * <br>
 * Now the message queue can be used to write lines into the debugging queue
 * Dump.writeLine("[DUMP_LINE]");
 * <br>
 *
 * Created files are kept in memory until Dump.clearCreatedFiles() is called.
 */
public class Dump {

  /**
   * A single shared instance receives every static call. Registrations, added files and queue
   * lines therefore persist between dumps, and only created files can be cleared.
   */
  private static TemporaryDump dump = new TemporaryDump();

  public static void createFile( String file, String content ) {
    dump.createFile(file, content);
  }

  public static void createFile( String file, byte[] content ) {
    dump.createFile(file, content);
  }

  /**
   * Only createFile content is dropped here. Registered objects and added files stay in the next
   * dump.
   */
  public static void clearCreatedFiles() {
    dump.clearCreatedFiles();
  }

  public static void register( Object obj ) {
    dump.register(obj);
  }

  public static void register( String name, Object obj ) {
    dump.register(name, obj);
  }

  /**
   * The path is not checked here. A file that does not exist when dump runs is left out of the
   * archive.
   */
  public static void addFile( String mnemonic, String filename ) {
    dump.addFile(mnemonic, filename);
  }

  public static void addFile( String mnemonic, File file ) {
    dump.addFile(mnemonic, file);
  }

  /**
   * The exception is passed as null, so the archive has no exception.txt entry.
   */
  public static void dump( String file, String caller, String message ) {
    dump.dump(file, caller, message, null);
  }

  /**
   * Caller and message are null, so coredump.txt holds neither the Caller nor the Message line.
   */
  public static void dump( String file, Exception ex ) {
    dump.dump(file, null, null, ex);
  }

  /**
   * This writes coredump.zip in the user.home directory, replacing the archive of any earlier
   * call.
   */
  public static void dump( String caller, String message, Exception ex ) {
    dump.dump(caller, message, ex);
  }

  public static void dump( Exception ex ) {
    dump.dump(null, null, ex);
  }

  public static void dump( String file, String caller, String message, Exception ex ) {
    dump.dump(file, caller, message, ex);
  }

  /**
   * This appends introspection text to sb and writes no archive.
   */
  public static void dumpObject( Object obj, StringBuffer sb )
  {
      dump.dumpObject( obj, sb );
  }

  /**
   * Earlier queued lines are discarded. Size must be at least 1, otherwise the first writeLine
   * indexes past the array.
   */
  public static void initMessageQueue( int size )
  {
      dump.initMessageQueue( size );
  }

  /**
   * The queue keeps only the most recent lines up to its size, overwriting the oldest.
   */
  public static void writeLine( String message )
  {
     dump.writeLine( message );
  }
}
