/*
 * Connects the server to the PTME text engine. It forwards project settings and learning requests
 * to a PTMEClient, keeps a per-email index of word segments (sems) in the txtindex and txtsems
 * tables, and links emails to text objects through txtlink. Indexing runs through
 * indexEmailForTextobject, which calls writeSemsForTxtEntry, which calls writeSems, and then
 * records the link. getTextObjectsForEmail reverses that path: it turns an incoming text into
 * sems, scores stored emails by the sems they share, keeps the best ones by probability, and maps
 * them to text objects through replaceAnythingWithIds. An extension found once by initExtension
 * can answer the search instead, and when Global.isTBSearch() is set, the mitarbthreads table lets
 * a newer request from the same operator stop an older one.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.Global;
import de.zalronix.base.UnitDirectory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.extensions.IMediatrixExtension;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.api.server.ISPTMEEngine;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.TextObject;
import de.zalronix.mediatrix.modules.businessrules.ExtensionDirectory;
import de.zalronix.mediatrix.modules.ptme.client.PTMEClient;
import de.zalronix.mediatrix.modules.ptme.client.PTMEEMailMatch;
import de.zalronix.mediatrix.modules.ptme.client.PTMEEmail;
import de.zalronix.mediatrix.modules.ptme.data.ProjectData;
import de.zalronix.mediatrix.modules.ptme.data.TxtIndexEntry;
import de.zalronix.mediatrix.modules.ptme.engine.WordEncoder;
import de.zalronix.mediatrix.modules.ptme.mediatrix.ITextObjectEngine;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.Utils;
import de.zalronix.utils.HTMLDetection;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.dbutils.DbUtils;

/**
 * Each instance keeps its own extension and operator-thread state, so the thread check in
 * getTextObjectsForEmail only sees requests that went through the same instance.
 */
public class ServerPTMEEngine implements ISPTMEEngine {

    /**
     * Maps an operator id to the name of the thread that started that operator's latest text
     * object search. It is written only when Global.isTBSearch() is true, and entries are replaced
     * but never removed.
     */
    private final Hashtable<Integer, String> mitarbthreads = new Hashtable<Integer, String>();
    /**
     * Text object engine taken from the unit's extensions by initExtension; it stays null when
     * none is registered, and then the built-in search runs.
     */
    private ITextObjectEngine extension = null;
    /**
     * Set by the first initExtension call even when no extension was found, so the extension
     * lookup is not repeated on later calls.
     */
    private boolean init = false;

    /**
     * Ignores the connection; the methods that use the database take their Connection as a
     * parameter instead.
     */
    public void setConnection(Connection con) {}

    /**
     * Gibt die Daten fuer ein Projekt zurueck.
     */
    @Override
    public ProjectData getDataForProject( int projectid ) {
        try {
            PTMEClient client = new PTMEClient();
            return client.getProjectProperties( projectid );
        } catch ( IOException ex ) {
            // A failure to reach the text server is logged only when the checkptme property is
            // "1"; in either case the caller gets null.
            if ( Global.getProperty( "checkptme", "0" ).equals( "1" ) )
                Log.exception( ex );
        }
        return null;
    }

    /**
     * Setzt die Daten fuer ein Projekt; gibt "ok" zurueck, oder null, wenn der Textserver sie nicht
     * gespeichert hat.
     */
    public String setDataForProject( ProjectData data ) {
        try {
            PTMEClient cl = new PTMEClient();
            // An IOException from the client turns into a null result; other exceptions propagate
            // to the caller.
            cl.setProjectProperties( data.getProjectid(), data );
        } catch ( IOException ex ) {
            return null;
        }
        return "ok";
    }

    /**
     * Holt die passenden Emails vom TxtServer und ergaenzt deren Subjects.
     */
    public Vector<PTMEEMailMatch> getRoutOutResult( Connection con, String cmd ) {

        // Token unit und method abscheiden
        StringTokenizer st = new StringTokenizer( cmd, "|" );
        // cmd has the form "first|subproject|text". The first token is dropped, the second is the
        // subproject id, and the two substring calls strip both tokens so that cmd holds only the
        // text. For "x|12|hello|world", sub is "12" and cmd becomes "hello|world". With fewer than
        // two separators, nextToken throws before the try block, so that exception reaches the
        // caller.
        st.nextToken();
        String sub = st.nextToken();
        cmd = cmd.substring( cmd.indexOf( "|" ) + 1 );
        cmd = cmd.substring( cmd.indexOf( "|" ) + 1 );

        Statement queryProject = null;
        Statement queryEmail = null;
        try {
            // A non-numeric subproject, or any SQL or client error, ends in the catch below, is
            // logged, and yields null.
            int subproject = Integer.parseInt( sub );

            // Projekt holen
            int project = 0;

            queryProject = con.createStatement();
            ResultSet projectResult = queryProject.executeQuery( "select projektid from teilprojekt where id=" + subproject );

            // If the subproject has no row, the project id stays 0 and is still passed to the text
            // server.
            if ( projectResult.next() )
                project = projectResult.getInt( "projektid" );
            projectResult.close();
            queryProject.close();

            // Emailnachrichten holen
            PTMEClient client = new PTMEClient();
            Enumeration<PTMEEMailMatch> enumerate = client.routTextOut( project, subproject, "", cmd );

            // Subjects auslesen
            Vector<PTMEEMailMatch> v = new Vector<PTMEEMailMatch>();
            while ( enumerate.hasMoreElements() ) {
                PTMEEMailMatch match = enumerate.nextElement();
                // A fresh statement per match looks up that email's subject. A match without an
                // email row keeps its subject unset but is still returned.
                queryEmail = con.createStatement();
                ResultSet result = queryEmail.executeQuery( "select subject from email where id=" + match.getEmailid() );

                if ( result.next() ) {
                    String subject = result.getString( "subject" );
                    match.setSubject( subject );
                }
                result.close();
                queryEmail.close();

                v.addElement( match );
            }
            return v;

        } catch ( Exception ex ) {
            Log.exception( ex );
        } finally {
            // Only the last per-match statement is still referenced here; closing a statement that
            // was already closed, or was never created, does no harm with closeQuietly.
            DbUtils.closeQuietly( queryProject );
            DbUtils.closeQuietly( queryEmail );
        }

        return null;
    }

    /**
     * Builds a PTMEEmail from the email row and, when a question references that email, adds the
     * body of the email attached to that question's answer. One Statement serves all three
     * queries, and each result set is closed before the next query runs. A missing email row
     * leaves subject and body unset, but the object is still returned.
     */
    public PTMEEmail getPTMEEmail( Connection con, int emailid ) throws SQLException {
        PTMEEmail email = new PTMEEmail();
        Statement queryEmail = con.createStatement();
        ResultSet result = queryEmail.executeQuery( "select subject,body from email where id=" + emailid );

        if ( result.next() ) {
            String subject = result.getString( "subject" );
            String body = result.getString( "body" );
            email.setSubject( subject );
            email.setBody( body );
        }
        result.close();

        // Zur EMail gehoerige Frage holen
        result = queryEmail.executeQuery( "select id from frage where frage.emailid=" + emailid );

        // Only the first matching question and the first answer row are used; without a question,
        // the answer body stays unset.
        if ( result.next() ) {
            int frageid = result.getInt( "id" );
            result.close();

            // Antwort holen
            result = queryEmail.executeQuery( "select body from email,antwort where email.id=antwort.emailid and frageid=" + frageid );

            if ( result.next() ) {
                String body = result.getString( "body" );
                email.setAnswerBody( body );
            }
            result.close();
            queryEmail.close();

            return email;
        } else {
            result.close();
            queryEmail.close();
            return email;
        }
    }

    /**
     * Rebuilds the index of one email. It removes the email's existing txtindex and txtsems rows,
     * writes one txtindex row holding the number of distinct sems and the current time, and then
     * writes one txtsems row per sem. The method is synchronized, so calls on this instance do not
     * interleave their delete and insert steps.
     */
    private synchronized void writeSems( Connection con, TxtIndexEntry entry, String txt ) throws SQLException {
        Statement queryEmail = null;
        try {
            queryEmail = con.createStatement();
            // createSems yields a set, so each sem is stored at most once per email and semcount
            // matches the number of txtsems rows written.
            HashSet<Integer> sems = WordEncoder.createSems( txt );

            queryEmail.executeUpdate( "delete from txtindex where emailid=" + entry.getEmailID() );
            queryEmail.executeUpdate( "delete from txtsems where emailid=" + entry.getEmailID() );
            PreparedStatement ps = con.prepareStatement( "INSERT INTO txtindex (emailid, subprojectid, semcount, hit) VALUES(?,?,?,?)" );
            ps.setInt( 1, entry.getEmailID() );
            ps.setInt( 2, entry.getSubprojectID() );
            ps.setInt( 3, sems.size() );
            ps.setLong( 4, System.currentTimeMillis() );
            ps.executeUpdate();
            ps.close();

            Iterator<Integer> iter = sems.iterator();
            // evtl ruecksprung auf altes verfahren, wenn erweiterte Optimierung nicht laeuft
            if ( Global.getProperty( "db.optimized", "1" ).equals( "1" ) ) {
                // Batch-Insert
                ps = con.prepareStatement( "INSERT INTO txtsems (emailid, sem, subprojectid) VALUES(?,?,?)" );
                // The batch is flushed every 100 rows and once more after the loop. With 250 sems
                // the flushes send 100, 100 and 50 rows; with exactly 200, the final flush has
                // nothing left to send.
                int cnt = 0;
                while ( iter.hasNext() ) {
                    ps.setInt( 1, entry.getEmailID() );
                    ps.setInt( 2, iter.next().intValue() );
                    ps.setInt( 3, entry.getSubprojectID() );
                    ps.addBatch();
                    cnt++;
                    // Alle 100 Saetze ausfuehren
                    if ( cnt % 100 == 0 )
                        ps.executeBatch();
                }
                // Rest ausfuehren
                ps.executeBatch();
                ps.close();
            } else {
                // herkoemmliches, zeilenweises insert...
                while ( iter.hasNext() ) {
                    // Used when db.optimized is not "1": one unbatched insert per sem, built as
                    // plain SQL text.
                    queryEmail.executeUpdate( "insert into txtsems (emailid, sem, subprojectid) values(" + entry.getEmailID() + "," + iter.next() + "," + entry.getSubprojectID() + ")" );
                }
            }
            queryEmail.close();
        } catch ( Exception ex ) {
            if ( queryEmail != null )
                queryEmail.close();
            // Failures are logged and rethrown, so the caller can tell whether indexing
            // succeeded.
            Log.exception( ex, true );
            // Non-SQL exceptions are wrapped, so the method only ever throws SQLException.
            if ( ex instanceof SQLException )
                throw (SQLException) ex;
            throw new SQLException( ex );
        }
    }

    /**
     * Does nothing; a changed text object leaves the index unchanged.
     */
    public void correctTextbausteinIndex( Connection con, TextObject neu ) throws SQLException {
    }

    public void indexEmailForTextobject( Connection con, TxtIndexEntry entry ) throws SQLException {
        // Passes null as the text, so the sems are taken from the stored email's subject and body.
        indexEmailForTextobject( con, entry, null );
    }

    // Ist der Text bereits bekannt, wird er direkt indiziert statt aus der Email gelesen
    public void indexEmailForTextobject( Connection con, TxtIndexEntry entry, String text ) throws SQLException {
        // With ptme.learnrealtime at its default "1", the email's sems are written first. A false
        // return means the question row is missing, and nothing is linked. Otherwise only the
        // txtlink entry below is handled.
        if ( Global.getProperty( "ptme.learnrealtime", "1" ).equals( "1" ) ) {
            if ( !writeSemsForTxtEntry( con, entry, text ) ) {
                Log.message( "Keine weitere Verarbeitung" );
                return;
            }
        } else {
            Log.debug( "##>\n" + "##> KEIN ECHTZEITLERNEN \n" + "##>" );
        }
        // The question supplies the email and subproject ids again, so the entry is filled even
        // when real-time learning was skipped.
        Question f = API.getServerAPI().getQuestionAPI().load( con, entry.getFrageID(), false );
        entry.setEmailID( f.getEmailId() );
        entry.setSubprojectID( f.getSubprojectId() );
        boolean gefunden = false;

        PreparedStatement prst = null;
        ResultSet prrs = null;
        try {
            prst = con.prepareStatement( "SELECT * FROM txtlink where emailid = ? AND bausteinid = ? " );
            prst.setInt( 1, entry.getEmailID() );
            prst.setInt( 2, entry.getBausteinID() );

            prrs = prst.executeQuery();
            if ( prrs.next() ) {
                gefunden = true;
            }
        } catch ( Exception e ) {
            // A failed lookup is logged and leaves gefunden false, so the insert below is still
            // tried.
            Log.exception( e, true );
        } finally {
            if ( prrs != null )
                prrs.close();
            if ( prst != null )
                prst.close();
        }

        PreparedStatement query = null;
        try {
            // The link is inserted only when this email and text object pair is absent, so
            // indexing the same pair again adds no second row here. An insert failure is logged
            // and not passed on.
            if ( !gefunden ) {
                query = con.prepareStatement( "insert into txtlink (emailid, bausteinid)  values(?, ?)" );
                query.setInt( 1, entry.getEmailID() );
                query.setInt( 2, entry.getBausteinID() );
                query.executeUpdate();
            }
        } catch ( SQLException ex ) {
            Log.exception( ex, true );
            return;
        } finally {
            if ( query != null )
                query.close();
        }
    }



    /**
     * Resolves the entry's email and subproject from its question, then writes sems for that email
     * only when txtsems holds none for it yet. An email that is already indexed is not rewritten,
     * even when different text is passed. Returns false only when the question row does not exist;
     * a missing email row or existing sems still give true.
     */
    public boolean writeSemsForTxtEntry( Connection con, TxtIndexEntry entry, String text ) throws SQLException {

        Statement queryEmail = con.createStatement();
        // Semantische Segmente zaehlen, Eintrag vorhanden?
        ResultSet result = null;
        try {
            ResultSet rs = queryEmail.executeQuery( "select teilprojektid,emailid from frage where id=" + entry.getFrageID() );
            if ( rs.next() ) {
                entry.setEmailID( rs.getInt( "emailid" ) );
                entry.setSubprojectID( rs.getInt( "teilprojektid" ) );
            } else {
                rs.close();
                queryEmail.close();
                return false;
            }
            rs.close();
            result = queryEmail.executeQuery( "select count(*) from txtsems where emailid=" + entry.getEmailID() );

            boolean exists = false;
            if ( result.next() )
                exists = result.getInt( 1 ) > 0;
            result.close();

            // Eintrag vorhanden ?
            if ( !exists ) {
                String whole;
                if ( text != null ) {
                    // Text that is passed in is indexed directly, without reading the email row.
                    queryEmail.close();
                    writeSems( con, entry, text );
                } else {
                    result = queryEmail.executeQuery( "select subject,body from email where id=" + entry.getEmailID() );
                    if ( result.next() ) {
                        String subject = result.getString( "subject" );
                        String body = result.getString( "body" );
                        // HTML bodies are reduced to plain text before subject and body are joined
                        // with a space, so markup does not turn into sems.
                        if ( HTMLDetection.isHTML( body ) )
                            body = HTMLDetection.clearHTML( body );
                        whole = subject + " " + body;
                        result.close();
                        queryEmail.close();
                        Log.message( "Write SEMS for E-Mail " + entry.getFrageID() );
                        writeSems( con, entry, whole );
                    }
                    result.close();
                    queryEmail.close();
                }
            }
            if ( queryEmail != null )
                queryEmail.close();
        } finally {
            if ( result != null )
                result.close();
            if ( queryEmail != null )
                queryEmail.close();
        }
        return true;
    }

    /**
     * Gives the same result as getTextObjectsForEmail, copied into a Vector.
     */
    @Deprecated
    public Vector findTextbausteinForEmail( Connection con, String data, int operatorId ) throws SQLException {
        return new Vector<ITextObject>( getTextObjectsForEmail( con, data, operatorId ) );
    }

    /**
     * Searches text objects for an incoming text given as "subprojectid|text". Unless the
     * extension answers, the text is split into sems, emails of the subproject that share sems are
     * scored, and at most 15 of the best are kept. Their linked, verified text objects are
     * returned, up to 15 of them, in the order set by Utils.sortTextObjects.
     */
    public List<ITextObject> getTextObjectsForEmail( Connection con, String data, int operatorId ) throws SQLException {
        initExtension( con );
        List<ITextObject> resultFromExtension = getTextbausteinFromExtension( con, data, operatorId );
        // A null from the extension, including one caused by an exception inside it, falls through
        // to the built-in search.
        if ( resultFromExtension != null )
            return resultFromExtension;

        // Threadname festhalten!
        if ( Global.isTBSearch() ) {
            // Records which thread holds this operator's newest request; the thread engine below
            // compares against it to drop searches that have been superseded.
            mitarbthreads.put( new Integer( operatorId ), Thread.currentThread().getName() );
        }
        List<ITextObject> textobjects = new ArrayList<ITextObject>(); // Return-Value
        Statement queryEmail = null;
        ResultSet result = null;
        try {
            // Teilprojekt-Id und Text trennen
            int index = data.indexOf( "|" );

            // Teilprojekt-Id aus dem String extrahieren
            int subprojectid = Integer.parseInt( data.substring( 0, index ) );
            // Without a '|', indexOf returns -1 and substring throws. For "12|foo bar", the
            // subproject is 12 and the text is "foo bar".
            String text = data.substring( index + 1 );

            // Jetzt die Wortsegmente bilden
            HashSet<Integer> sems = WordEncoder.createSems( text );

            // Leere Email, dann abbruch-
            if ( sems.size() == 0 )
                return new Vector<ITextObject>();

            boolean first = true;

            // Emailchen, Treffer und deren Wahrscheinlichkeiten
            Hashtable<Integer, Double> matchingEmails = new Hashtable<Integer, Double>();
            // Buckets are indexed by probability in percent. Every slot is filled with an empty
            // Vector up front, so the loop ends with 102 entries and each index from 0 to 101
            // holds a bucket.
            List<Vector<Integer>> verteilung = new ArrayList<Vector<Integer>>( 101 );
            while ( verteilung.size() <= 101 )
                verteilung.add( new Vector() );

            // Relevanz fuer Teilprojekt holen
            int sprelevance = API.getServerAPI().getSubprojectAPI().getSubprojectRelevance( con, subprojectid );
            // The subproject relevance is a percentage: 45 gives a threshold of 0.45, and -1 means
            // none is set, so 0.3 is used.
            double relevanz = 0.3; // Internes Default benutzen
            if ( sprelevance != -1 )
                relevanz = sprelevance / 100.;

            // The IN clause over the query's sems restricts the join to shared segments. The
            // grouped count c is how many of those segments each email holds, and semcount is that
            // email's total number of sems.
            String sqlIn = SqlInBuilder.makeSQLInFromList( "txtsems.sem", sems, true );

            // Welche eMails enthalten so viele der Sems wie Mglich
            String select = "select txtsems.emailid,semcount,count(*) as c from txtindex,txtsems where txtindex.emailid=txtsems.emailid and" + sqlIn + "and txtsems.subprojectid=" + subprojectid
                    + " group by txtsems.emailid,semcount";

            queryEmail = con.createStatement();
            // When Global.isTBSearch() is set and oracle.fetchsize is nonzero, the fetch size and
            // a row cap (oracle.fetchrows, default 50000) limit how many rows are read.
            if ( Global.isTBSearch() && !Global.getProperty( "oracle.fetchsize", "0" ).equals( "0" ) ) {
                queryEmail.setFetchSize( Integer.parseInt( Global.getProperty( "oracle.fetchsize", "1000" ) ) );
                queryEmail.setMaxRows( Integer.parseInt( Global.getProperty( "oracle.fetchrows", "50000" ) ) );
            }
            result = queryEmail.executeQuery( select );
            // Each row is scored as the larger of two shares: A, the part of the query's sems
            // found in the email, and B, the part of the email's sems found in the query. With 20
            // query sems, an email of 50 sems and 15 shared, A is 0.75 and B is 0.3, so the email
            // goes into bucket 75 if 0.75 reaches the threshold.
            if ( !Global.isTBSearch() ) {
                // Classic Engine
                while ( result.next() ) {
                    int id = result.getInt( "emailid" );
                    double semcount = result.getInt( "semcount" ); // Segmente
                                                                   // insgesamt
                    double matchcount = result.getInt( "c" ); // und insgesamt
                                                              // gefunden
                    double emailsems = sems.size();

                    // Berechnen "wahrscheinlichkeit innerhalb dieser Email"

                    double A = matchcount / emailsems;

                    // Oder in dieser Email
                    double B = matchcount / semcount;

                    // Besser geht immer
                    double probability = 0;
                    if ( A > B )
                        probability = A;
                    else
                        probability = B;

                    try {
                        if ( probability >= relevanz ) {
                            // The cast truncates, so 0.759 lands in bucket 75. An index outside
                            // the list throws, and that exception is logged for that row only.
                            int prob = (int) ( probability * 100 );

                            if ( verteilung.get( prob ) != null ) {
                                // Uebernehmen
                                verteilung.get( prob ).add( new Integer( id ) );
                            } else {
                                Vector<Integer> vect = new Vector<Integer>();
                                vect.add( new Integer( id ) );

                                verteilung.add( vect );
                            }
                        }
                    } catch ( Exception exc ) {
                        Log.exception( exc, true );
                    }
                }
            } else {
                // Thread-Engine
                Hashtable<Integer, Vector<Double>> emailinfo = new Hashtable<Integer, Vector<Double>>();
                // Rows are merged per email. The first row stores semcount and c; each further row
                // for the same email keeps the newer semcount and adds one to the stored match
                // count, rather than adding c.
                while ( result.next ()) {
                    int id = result.getInt( "emailid" );
                    double semcount = result.getInt( "semcount" );
                    double matchcount = result.getInt( "c" );

                    if ( emailinfo.get( new Integer( id ) ) == null ) {
                        // Noch nicht da
                        Vector<Double> eminfo = new Vector<Double>();
                        eminfo.add( new Double( semcount ) );
                        eminfo.add( new Double( matchcount ) );
                        emailinfo.put( new Integer( id ), eminfo );
                    } else {
                        // Herauslesen, Matchcount anpassen,
                        // Datenbankinfo wird nehmen, aber ein Segment mehr
                        // gefunden
                        Vector<Double> info = emailinfo.get( new Integer( id ) );
                        double mcount = info.get( 1 ).doubleValue();
                        mcount++;

                        Vector<Double> eminfo = new Vector<Double>();
                        eminfo.add( new Double( semcount ) );
                        eminfo.add( new Double( mcount ) );
                        emailinfo.put( new Integer( id ), eminfo );
                    }
                }

                // Ab hier nur, falls Threadname dem erstellungthread ==
                // aktuellen
                // Thread entspricht. Anfragen nach x Einsortieren und
                // anschliessend
                // die richtigen Vektoren auswaehlen!
                if ( mitarbthreads.get( new Integer( operatorId ) ) != null ) {
                    String threadname = mitarbthreads.get( new Integer( operatorId ) );
                    // A different name means this operator has started a newer search on another
                    // thread, so this one stops with an empty result.
                    if ( !threadname.equalsIgnoreCase( Thread.currentThread().getName() ) ) {
                        Log.message( "act. Thread id = " + Thread.currentThread().getName() );
                        Log.message( "hash. Thread id = " + threadname );
                        Log.message( "act. Thread id != hash. Thread" );
                        return new Vector<ITextObject>();
                    }
                }
                // Scoring and bucketing then follow the classic engine, using the merged counts.
                Enumeration<Integer> enumer = emailinfo.keys();
                while ( enumer.hasMoreElements() ) {
                    Integer item = enumer.nextElement();
                    Vector<Double> vem = emailinfo.get( item );

                    int id = item.intValue();
                    double semcount = vem.get( 0 ).doubleValue();
                    double matchcount = vem.get( 1 ).doubleValue();
                    double emailsems = sems.size();

                    // Berechnen "wahrscheinlichkeit innerhalb dieser Email"

                    double A = matchcount / emailsems;

                    // Oder in dieser Email
                    double B = matchcount / semcount;

                    // Besser geht immer
                    double probability = 0;
                    if ( A > B )
                        probability = A;
                    else
                        probability = B;

                    try {
                        if ( probability >= relevanz ) {
                            int prob = (int) ( probability * 100 );
                            if ( verteilung.get( prob ) != null ) {
                                // Uebernehmen
                                verteilung.get( prob ).add( new Integer( id ) );
                            } else {
                                Vector<Integer> vect = new Vector<Integer>();
                                vect.add( new Integer( id ) );
                                verteilung.add( vect );
                            }
                        }
                    } catch ( Exception exc ) {
                        Log.exception( exc, true );
                    }
                }
                emailinfo.clear();
            }
            // Emails absteigend nach Wahrscheinlichkeit uebernehmen
            int zaehler = 0;
            int control = 14; // nur soviele muessen da sein...

            // Buckets are read from 101 downward, and emails are taken until zaehler reaches 15,
            // because the do-while stops once it exceeds control (14). Empty buckets are skipped
            // with continue, and the rest of the bucket in which the limit is reached is dropped.
            // Each kept email maps to its bucket value, so bucket 75 gives 0.75.
            buckets: for ( int i = verteilung.size() - 1; i >= 0; i-- ) {
                if ( verteilung.get( i ) != null ) {
                    Iterator bucketIter = verteilung.get( i ).iterator();

                    do {
                        if ( bucketIter.hasNext() ) {
                            Integer id = (Integer) bucketIter.next();
                            matchingEmails.put( id, new Double( i / 100. ) );

                            // Emailchen und ptrob sind in den Variablen:
                            zaehler++;
                        } else {
                            continue buckets; // finish this bucket, go to next bucket
                        }
                    } while ( zaehler <= control ); // on finish this bucket
                    break buckets; // quit all buckets
                }
            }

            // Jetzt bekommt man die Textbausteine...
            Hashtable<Integer, ITextObject> matchingBausteine = new Hashtable<Integer, ITextObject>();

            {
                Enumeration enumerate = matchingEmails.keys();

                Vector<Integer> emailids = new Vector<Integer>();

                while ( enumerate.hasMoreElements() ) {
                    Integer id = (Integer) enumerate.nextElement();
                    emailids.add( id );
                }

                // Links the kept emails to text objects; each text object ends up with the highest
                // probability among its linked emails.
                replaceAnythingWithIds( con, emailids, matchingBausteine, matchingEmails );
            }

            Iterator<ITextObject> iter2 = matchingBausteine.values().iterator();

            // Collection mit Bloecken, die Dokumente besitzen
            HashSet<Integer> bausteineMitDocuments = new HashSet<Integer>();
            // Comma-separated ids of the found text objects, used to ask dbfilesys which of them
            // have stored documents.
            StringBuffer ids = new StringBuffer();
            while ( iter2.hasNext() ) {
                TextObject tb = (TextObject) iter2.next();
                if ( ids.length() > 0 )
                    ids.append( "," );
                ids.append( tb.getId() );
            }

            if ( matchingBausteine.size() > 0 ) {
                int documentType = -30;
                String subprojectId = ids.toString();
                String name = "splitted";

                // Rows in dbfilesys with projectid -30 and name "splitted" mark which text object
                // ids have documents; only those text objects get loadDocuments below.
                String sql = "SELECT subprojectid FROM dbfilesys WHERE projectid = ? AND " + SqlInBuilder.makeSQLInFromString( "subprojectid", subprojectId, true ) + "AND name = ?";
                PreparedStatement st = con.prepareStatement( sql );
                st.setInt( 1, -30 );
                st.setString( 2, name );

                ResultSet rs = st.executeQuery();
                while ( rs.next() ) {
                    bausteineMitDocuments.add( new Integer( rs.getInt( 1 ) ) );
                }
                rs.close();
                st.close();
                // The first iterator was used up while building ids, so a fresh one is needed for
                // the pass below. With no text objects, the used-up iterator simply yields
                // nothing.
                iter2 = matchingBausteine.values().iterator();
            }

            // nur soviele Bausteine wie gewuenscht

            int controlr = 14; // nur soviele muessen da sein...

            // Nachbearbeitung: Dokumente laden, nur verifizierte Bausteine uebernehmen
            while ( iter2.hasNext() ) {
                TextObject tb = (TextObject) iter2.next();

                if ( bausteineMitDocuments.contains( new Integer( tb.getId() ) ) ) {
                    tb.setDocuments( API.getServerAPI().getDocumentAPI().loadDocuments( con, -30, tb.getId(), false, 0 ) );
                } else {
                    tb.setDocuments( new Vector<>() );
                }
                // Objects that are not verified at the current time are dropped, after their
                // documents have been set.
                if ( !tb.isVerified( System.currentTimeMillis() ) )
                    continue;
                textobjects.add( tb );
            }
            // The most probable objects are kept; their final order is left to Utils.sortTextObjects.
            Collections.sort( textobjects, new Comparator<ITextObject>() {
                public int compare( ITextObject a, ITextObject b ) {
                    return Double.compare( ( (TextObject) b ).getProbability(), ( (TextObject) a ).getProbability() );
                }
            } );
            // Keeps the 15 (controlr + 1) most probable objects after the descending sort.
            while ( textobjects.size() > controlr + 1 )
                textobjects.remove( textobjects.size() - 1 );
            Utils.sortTextObjects( textobjects );

            return textobjects;
        } finally {
            DbUtils.closeQuietly( result );
            // Unlike closeQuietly, DbUtils.close lets a failure to close propagate as
            // SQLException.
            DbUtils.close( queryEmail );
        }
    }

    /**
     * Returns the extension's list, or null when no extension is set or it throws; any exception
     * it throws is logged.
     */
    private List<ITextObject> getTextbausteinFromExtension( Connection con, String daten, int mitid ) {
        List<ITextObject> v = null;
        if ( extension != null ) {
            try {
                v = extension.getTextObjectsForEmail( con, daten, mitid );
            } catch ( Exception e ) {
                Log.exception( e );
            }
        }
        return v;
    }

    /**
     * Picks the first ITextObjectEngine among the extensions registered for this unit's name, in
     * the set's iteration order.
     */
    private void initExtension( Connection con ) {
        if ( !init ) {
            String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
            Set<IMediatrixExtension> extensions = ExtensionDirectory.INSTANCE.getAndRegisterExtensionRulesByUnit( unitName, false );
            for ( IMediatrixExtension ext : extensions ) {
                if ( ext instanceof ITextObjectEngine ) {
                    extension = (ITextObjectEngine) ext;
                    break;
                }
            }

            init = true;
            return;
        }
    }

    /**
     * Laedt die Textbausteine zu den Email-Ids, in Bloecken zu je 1000 Ids.
     */
    public boolean replaceAnythingWithIds( Connection con, Vector<Integer> vIds, Hashtable<Integer, ITextObject> ht, Hashtable<Integer, Double> matchingEmails ) throws SQLException {
        // Ids are copied into a reused 1000-slot array, which is passed on each time it fills. For
        // example, 2500 ids give calls with 1000, 1000 and 500. The final call runs even when
        // count is 0, and in that case the array overload issues no query. The overload only
        // returns true or throws, so the result is always true.
        final int MAX = 1000;
        int[] tmpArray = new int[MAX];
        int count = 0;
        boolean retVal = true;
        Enumeration<Integer> e = vIds.elements();
        while ( e.hasMoreElements() ) {
            int i = e.nextElement();
            tmpArray[count] = i;
            count++;
            if ( count % MAX == 0 ) {
                retVal = retVal && replaceAnythingWithIds( con, tmpArray, MAX, ht, matchingEmails );
                count = 0;
            }
        }
        retVal = retVal && replaceAnythingWithIds( con, tmpArray, count, ht, matchingEmails );
        return retVal;
    }

    /**
     * Laedt die Textbausteine zu den ersten used Email-Ids und uebernimmt die hoechste Wahrscheinlichkeit.
     */
    public boolean replaceAnythingWithIds( Connection con, int[] ids, int used, Hashtable<Integer, ITextObject> ht, Hashtable<Integer, Double> matchingEmails ) throws SQLException {
        // statementText setzen
        final String statementText1 = "select bausteinid,emailid from txtlink where emailid IN (@)";
        // The ids are joined with commas and put in place of the '@' placeholder, giving for
        // example "... IN (4,9,12)". When used is 0, no query runs and true is returned.
        final StringBuffer statementText = new StringBuffer( statementText1 );
        StringBuffer sb = new StringBuffer();

        for ( int i = 0; i < used; i++ ) {
            sb.append( ',' );
            sb.append( ids[i] );
        }

        if ( sb.length() > 0 ) {
            sb.deleteCharAt( 0 );
            int pos;
            for ( pos = statementText.length() - 1; pos >= 0 && statementText.charAt( pos ) != '@'; pos-- )
                ;
            if ( pos < 0 ) {
                throw new SQLException( "Einfügeposition im Statement nicht vorhanden!" );
            }
            statementText.deleteCharAt( pos );
            statementText.insert( pos, sb.toString() );

            Statement queryEmailnew = null;
            ResultSet resultnew = null;

            Vector<Integer> bidv = new Vector<Integer>();
            Vector<Integer> emailidv = new Vector<Integer>();

            try {
                queryEmailnew = con.createStatement();
                resultnew = queryEmailnew.executeQuery( statementText.toString() );
                while ( resultnew.next() ) {
                    bidv.add( new Integer( resultnew.getInt( "bausteinid" ) ) );
                    emailidv.add( new Integer( resultnew.getInt( "emailid" ) ) );
                }
                // All link rows are read and the statement is closed before any loadShort call is
                // made on the same connection.
                resultnew.close();
                queryEmailnew.close();

                for ( int i = 0; i < bidv.size(); i++ ) {
                    Integer bid = bidv.get( i );
                    Integer emailid = emailidv.get( i );
                    // The email id comes from ids, whose values are keys of matchingEmails on the
                    // search path, so a probability is found there.
                    Double probability = matchingEmails.get( emailid );

                    // A text object linked to several emails keeps the highest probability: links
                    // from emails at 0.8 and 0.6 leave it at 0.8. When loadShort returns null,
                    // that id is left out.
                    if ( !ht.containsKey( bid ) ) {
                        ITextObject tb = API.getServerAPI().getTextObjectAPI().loadShort( con, bid.intValue() );
                        if ( tb != null ) {
                            tb.setId( bid.intValue() );
                            tb.setProbability( probability.doubleValue() );
                            ht.put( bid, tb );
                        }
                    } else {
                        TextObject tb = (TextObject) ht.get( bid );
                        if ( tb.getProbability() < probability.doubleValue() )
                            tb.setProbability( probability.doubleValue() );
                    }
                }

            } finally {
                if ( resultnew != null )
                    resultnew.close();
                if ( queryEmailnew != null )
                    queryEmailnew.close();
                bidv = null;
                emailidv = null;
            }

        }
        return true;
    }

    @Override
    public final void shouldLearn( Question question ) throws IOException {
    	// Sends the question's email to the text server for learning. The client is closed in
    	// every case, and the learn flag is cleared only when learnEmail returns normally.
    	PTMEClient client = new PTMEClient();
		try {
			client.learnEmail(question.getProjectId(),
					question.getSubprojectId(), 
					question.getEmailId(), 
					question.getSubject(), 
					question.getBody() );
		} finally {
			client.close();
		}
		question.setLearn( false );
    }
}
