/*
 * Serves the .eml files of one directory over a small POP3 dialect, with one thread per client
 * socket started from main. run reads one command per line, matches it with a single regex and
 * moves through three states. USER with a directory name leads to AUTH, and PASS with any
 * parameter loads the mail list and leads to OP, where STAT, RETR, TOP and DELE work. readMails
 * fills mails, purge and size for those commands; DELE only marks files, and QUIT or EXIT delete
 * the marked ones.
 */
package de.zalronix.mediatrix.modules.tools.eml;

import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class Pop3EmlServer implements Runnable {
    protected BufferedReader        in = null;

    protected OutputStream          out = null;

    protected int                   state = STATE_NONE;

    /**
     * Filled at PASS and not changed afterwards; message number n is the entry at index n-1.
     */
    protected List<File>            mails = null;

    /**
     * Files marked by DELE; the same file can be added more than once, and nothing leaves the disk
     * until purge runs.
     */
    protected List<File>            purge = null;

    protected int                   size = 0;

    /**
     * Path as the client sent it with USER; it is set only when USER passed every check, so it
     * stays null after a failed USER.
     */
    protected String                dir = null;

    /**
     * NONE waits for USER, AUTH waits for PASS, and OP allows the mailbox commands; no command
     * moves the state back.
     */
    public static final int  STATE_NONE = 0;
    public static final int  STATE_AUTH = 1;
    public static final int  STATE_OP = 2;

    public Pop3EmlServer(Socket sock, BufferedReader br, OutputStream out) {
        in = br;
        this.out = out;
        state = STATE_NONE;
    }

    public static void main(String[] args) {
        int port = 8110;
        try {
            if (args.length > 0) {
                // A missing or unparsable argument leaves the port at 8110, because the exception
                // is dropped.
                port = new Integer(args[0]).intValue();
            }
        }
        catch (Exception e) {}
        try {
            ServerSocket servsock = new ServerSocket(port);
            Socket sock = servsock.accept();
            // accept blocks until the next client arrives, so this loop ends only when an
            // exception leaves it.
            while (sock != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                new Thread(new Pop3EmlServer(sock, br, sock.getOutputStream())).start();
                sock = servsock.accept();
            }
        }
        catch (Exception e) {
            Log.exception(e);
        }
    }

    private final void printLine(String textToPrint) {
        printBytes(textToPrint.getBytes());
    }

    /**
     * Writes the bytes followed by CR LF (13, 10); an IOException is only logged, so the caller
     * goes on as if the write had worked.
     */
    private final void printBytes(final byte[] bytes) {
        try {
            IOUtils.write(bytes, out);
            out.write(13);
            out.write(10);
        }
        catch (IOException e) {
            Log.exception(e);
        }
    }

    @Override
    public void run() {
        String command = "";
        try {
            printLine("+OK Mediatrix POP3 Eml-Server ready. Send directory as user-name");
            Log.message("+OK Mediatrix POP3 Eml-Server ready. Send directory as user-name");
            out.flush();
            command = in.readLine();
            while (command != null) {
            	 Log.message(command);
                // Matches the command word in any case, then up to two whitespace-separated
                // arguments. For example, "top 2 5" gives "top", "2" and "5", while a third
                // argument makes the match fail and gets BAD COMMAND. The space after the word may
                // be missing, so "RETR1" reads as RETR with 1.
                Pattern pat = Pattern.compile("^(?i)(USER|PASS|STAT|RETR|TOP|DELE|NOOP|QUIT|EXIT)\\s*([^\\s]+)?\\s*([^\\s]+)?\\s*$");
                Matcher match = pat.matcher(command);
                if (match.matches()) {
                    String cmd = match.group(1);
                    String parm = "";
                    boolean hasParameter = (match.group(2) != null);
                    if (hasParameter) parm = match.group(2);
                    if ("NOOP".equalsIgnoreCase(cmd)) {
                        printLine("+OK");
                    }
                    else if ("USER".equalsIgnoreCase(cmd) && state == STATE_NONE) {
                        if (hasParameter) {
                            try {
                                File fd = new File(match.group(2)).getCanonicalFile();
                                // The canonical path must lie under the canonical working
                                // directory, compared by whole path elements. From /srv,
                                // "mails/in" resolves to /srv/mails/in and passes, while "../x"
                                // resolves outside and fails.
                                boolean inside = fd.toPath().startsWith(new File("").getCanonicalFile().toPath());
                                if (!inside) {
                                    printLine("-ERR EML directory lies outside the server's folder");
                                }
                                else if (!fd.exists()) {
                                    boolean mkdirs = fd.mkdirs();
                                    if (!mkdirs) {
                                        printLine("-ERR EML directory could not be created");
                                    }
                                }
                                // These checks run again after mkdirs, so a directory created just
                                // now is accepted; a failed mkdirs or an outside path never gets
                                // +OK.
                                if (inside && fd.exists() && !fd.isDirectory()) {
                                    printLine("-ERR EML directory is a file");
                                }
                                if (inside && fd.exists() && fd.isDirectory()) {
                                    printLine("+OK Hello " + match.group(2) + ". Send any password please");
                                    Log.message("+OK Hello " + match.group(2) + ". any your password please");
                                    dir = match.group(2);
                                }
                            }
                            catch (Exception e) {}
                            // The state moves to AUTH whenever a parameter was given, whatever the
                            // checks found, and exceptions from those checks are dropped. After a
                            // failed check dir stays null, so PASS answers with an error.
                            state = STATE_AUTH;
                        }
                        else {
                            printLine("-ERR USER/PASS required.");
                        }
                    }
                    else if ("PASS".equalsIgnoreCase(cmd) && state == STATE_AUTH) {
                        if(StringUtils.isEmpty(dir)){
                            printLine("-ERR Authentification error");
                        }
                        else if (hasParameter) {
                            // readMails must run before the state becomes OP, because every OP
                            // command reads mails and size.
                            readMails();
                            printLine("+OK Welcome. You have " + mails.size() + " messages waiting, size is " + size + " octets");
                            Log.message("+OK Welcome. You have " + mails.size() + " messages waiting, size is " + size + " octets");
                            state = STATE_OP;
                        }
                        else {
                            printLine("-ERR USER/PASS required.");
                        }
                    }
                    else if ("STAT".equalsIgnoreCase(cmd) && state == STATE_OP) {
                        printLine("+OK " + mails.size() + " " + size);
                    }
                    else if ("RETR".equalsIgnoreCase(cmd) && state == STATE_OP) {
                        // Allowing at most nine digits keeps the value within int range, so the
                        // parse cannot overflow.
                        if (hasParameter && parm.matches("\\d{1,9}")) {
                            int pos = new Integer(parm).intValue();
                            if (pos > 0 && pos <= mails.size()) {
                                printLine("+OK Message content follows");
                                Log.message("+OK Message Content follows");
                                File file = mails.get(pos - 1);
                                // The next step decodes and re-encodes the bytes as ISO-8859-1,
                                // which maps each byte to one char and back, so only the added
                                // dots change them. (?d) makes only \n end a line.
                                byte[] fileBytes = Files.readAllBytes(file.toPath());
                                // a line beginning with "." gets a second one (dot-stuffing), so it does not end the mail
                                printBytes(new String(fileBytes, "ISO-8859-1").replaceAll("(?md)^\\.", "..").getBytes("ISO-8859-1"));
                                // printBytes already ended the content with CR LF, so this dot
                                // stands on its own line and ends the reply.
                                printLine(".");
                            }
                            else {
                                printLine("-ERR bad message number");
                            }
                        }
                        else {
                            printLine("-ERR Please specify message number");
                        }
                    }
                    else if ("TOP".equalsIgnoreCase(cmd) && state == STATE_OP) {
                        if (hasParameter && parm.matches("\\d{1,9}") && (match.group(3) == null || match.group(3).matches("\\d{1,9}"))) {
                            int pos = new Integer(parm).intValue();
                            int lines = match.group(3) != null ? new Integer(match.group(3)).intValue() : 10;
                            if (pos > 0 && pos <= mails.size()) {
                                BufferedReader br = new BufferedReader(new FileReader(mails.get(pos - 1)));
                                printLine("+OK Showing first " + lines + " lines with the header.");
                                Log.message("+OK Showing first " + lines + " lines with the header.");
                                String line = br.readLine();
                                boolean headerend = false;
                                int lcnt = 0;
                                while (line != null && lcnt <= lines) {
                                    if (line.trim().length() == 0) {
                                        headerend = true;
                                    }
                                    // Each line goes out with CR LF, and a line starting with a
                                    // dot gets a second dot; FileReader decodes with the platform
                                    // charset.
                                    printLine(line.startsWith(".") ? "." + line : line);
                                    line = br.readLine();
                                    if (headerend) {
                                        lcnt++;
                                    }
                                }
                                printLine(".");
                                br.close();
                            }
                            else {
                                printLine("-ERR bad message number");
                            }
                        }
                        else {
                            printLine("-ERR Please specify message number");
                        }
                    }
                    else if ("DELE".equalsIgnoreCase(cmd) && state == STATE_OP) {
                        if (hasParameter && parm.matches("\\d{1,9}")) {
                            int pos = new Integer(parm).intValue();
                            if (pos > 0 && pos <= mails.size()) {
                                printLine("+OK Marked message " + pos + " for deletion.");
                                Log.message("+OK Marked message " + pos + " for deletion.");
                                // The file stays in mails, so numbering does not shift and a
                                // marked message can still be retrieved until the session ends.
                                purge.add(mails.get(pos - 1));
                            }
                            else {
                                printLine("-ERR bad message number");
                            }
                        }
                        else {
                            printLine("-ERR Please specify message number");
                        }
                    }
                    else if ("QUIT".equalsIgnoreCase(cmd)) {
                        if (state == STATE_OP) {
                            // purge exists only after PASS, so marked files are deleted only from
                            // state OP.
                            purge();
                        }
                        printLine("+OK");
                        out.close();
                        in.close();
                        break;
                    }
                    else if ("EXIT".equalsIgnoreCase(cmd)) {
                        if (state == STATE_OP) {
                            purge();
                        }
                        printLine("+OK");
                        out.close();
                        in.close();
                        if (hasParameter && "ALL".equalsIgnoreCase(parm)) {
                            // EXIT ALL ends the whole JVM after the reply, which stops every other
                            // session and the accept loop in main.
                            System.exit(0);
                        }
                        break;
                    }
                    else {
                        // Known commands sent in the wrong state also end up here, for example
                        // STAT before PASS or USER after a first USER.
                        printLine("-ERR BAD COMMAND");
                    }
                }
                else {
                    printLine("-ERR BAD COMMAND");
                }
                out.flush();
                command = in.readLine();
            }
        }
        catch (Exception e) {
            Log.exception(e);
        }
        finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
        }
    }

    private void purge() {
        Iterator<File> it = purge.iterator();
        while (it.hasNext()) {
            File file = it.next();
            file.delete();
        }
    }

    private void readMails() {
        mails = new Vector<File>();
        purge = new Vector<File>();
        size = 0;
        File dirs = new File(dir);
        File[] files = dirs.listFiles();
        for (int i = 0; i < files.length; i++) {
            // Only plain files whose name ends in .eml in any case are counted, such as A.EML.
            // listFiles gives no fixed order, so message numbers follow whatever order the file
            // system returns.
            if (!files[i].isDirectory() && files[i].getName().toLowerCase().endsWith(".eml")) {
                mails.add(files[i]);
                size += files[i].length();
            }
        }
    }
}
