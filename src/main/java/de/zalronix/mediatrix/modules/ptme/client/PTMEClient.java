/*
 * Matches and learns mails against a word-segment index held in database tables. learnEmail stores
 * one row per mail with its segment count, plus one row per segment. routTextOut and
 * categorizeEmail turn a text into segments, let score count the shared segments per learned mail,
 * and keep results whose probability reaches the project's relevance. That relevance comes from
 * getProjectProperties, which reads the newest usable ptmelog entry that setProjectProperties
 * appends. Every method borrows a pooled connection through connect and hands it back before
 * returning; after close, connect refuses, so all database methods then fail with IOException.
 */
package de.zalronix.mediatrix.modules.ptme.client;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.dbutils.DbUtils;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.modules.ptme.data.ProjectData;
import de.zalronix.mediatrix.modules.ptme.engine.WordEncoder;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.utils.HTMLDetection;

/**
 * Client der Text-Engine (PTME), in-process auf dem Textindex der Unit-Datenbank: gelernte Mails
 * stehen mit ihren Wortsegmenten in txtindex/txtsems, die Projekteinstellungen als Eintraege in
 * ptmelog (der neueste gilt).
 */
public class PTMEClient {

    /** Relevanz eines Projekts ohne eigene Einstellung (wie das interne Default der Textbausteinsuche). */
    private static final double DEFAULT_RELEVANCE = 0.3;

    /** Hoechstens so viele passende Mails liefert routTextOut. */
    private static final int MAX_MATCHES = 15;

    /** So viele Segmente gehen hoechstens in eine IN-Liste. */
    private static final int MAX_IN = 1000;

    /**
     * Set only by close and checked in connect; nothing resets it, so a closed client stays
     * closed.
     */
    private boolean closed = false;

    /**
     * Ein Client fuer den genannten Dienst (z.B. "emaildemon"), oder null, wenn die Datenbank der
     * Unit nicht erreichbar ist.
     */
    public static PTMEClient getClient( String name ) {
        PTMEClient client = new PTMEClient();
        try {
            // Borrows one connection and returns it at once, only to test that the pool can
            // deliver one; the name is used only in the log message.
            DBConnectionPoolFactory.getPool().releaseCon( client.connect() );
            return client;
        } catch ( IOException ex ) {
            Log.debug( "PTMEClient fuer " + name + " nicht verfuegbar: " + ex.getMessage() );
            return null;
        }
    }

    /** Die Einstellungen eines Projekts; ohne gespeicherte Einstellung mit der Default-Relevanz. */
    public ProjectData getProjectProperties( int projectid ) throws IOException {
        Connection con = connect();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ProjectData data = new ProjectData();
            data.setProjectid( projectid );
            data.setDailyrel( DEFAULT_RELEVANCE );
            // Newest entry first, so the loop below takes the most recent entry whose text parses
            // as a number.
            ps = con.prepareStatement( "SELECT txt FROM ptmelog WHERE projectid = ? ORDER BY stamp DESC" );
            ps.setInt( 1, projectid );
            rs = ps.executeQuery();
            // If no row parses, the default 0.3 set above stays; a null or non-numeric text throws
            // and that row is skipped.
            while ( rs.next() ) {
                try {
                    data.setDailyrel( Double.parseDouble( rs.getString( 1 ).trim() ) );
                    break;
                } catch ( RuntimeException ex ) {
                    // kein Relevanzwert: naechst aelteren Eintrag nehmen
                }
            }
            return data;
        } catch ( SQLException ex ) {
            throw new IOException( "PTME: Projektdaten " + projectid + " nicht lesbar", ex );
        } finally {
            DbUtils.closeQuietly( rs );
            DbUtils.closeQuietly( ps );
            DBConnectionPoolFactory.getPool().releaseCon( con );
        }
    }

    /** Speichert die Einstellungen eines Projekts als neuen ptmelog-Eintrag. */
    public void setProjectProperties( int projectid, ProjectData data ) throws IOException {
        Connection con = connect();
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement( "INSERT INTO ptmelog (projectid, stamp, txt) VALUES (?, ?, ?)" );
            ps.setInt( 1, projectid );
            // The current time as stamp puts this entry first in the newest-first order that
            // getProjectProperties reads.
            ps.setLong( 2, System.currentTimeMillis() );
            ps.setString( 3, String.valueOf( data.getDailyrel() ) );
            ps.executeUpdate();
            // Commits only when the pooled connection is not in auto-commit mode; otherwise the
            // insert is already committed.
            if ( !con.getAutoCommit() )
                con.commit();
        } catch ( SQLException ex ) {
            throw new IOException( "PTME: Projektdaten " + projectid + " nicht gespeichert", ex );
        } finally {
            DbUtils.closeQuietly( ps );
            DBConnectionPoolFactory.getPool().releaseCon( con );
        }
    }

    /**
     * Die gelernten Mails eines Teilprojekts (bei subproject 0 des ganzen Projekts), die zum Text
     * passen, absteigend nach Wahrscheinlichkeit, hoechstens 15, nur ab der Relevanz des Projekts.
     */
    public Enumeration<PTMEEMailMatch> routTextOut( int project, int subproject, String subject, String body ) throws IOException {
        HashSet<Integer> sems = WordEncoder.createSems( text( subject, body ) );
        Vector<PTMEEMailMatch> result = new Vector<PTMEEMailMatch>();
        // A text without any segment matches nothing, so no database access happens.
        if ( sems.isEmpty() )
            return result.elements();
        double relevance = getProjectProperties( project ).getDailyrel();
        // Passing 0 as the excluded email excludes no learned mail, because learnEmail never
        // stores ids of zero or less.
        List<Match> matches = new ArrayList<Match>( score( sems, project, subproject, 0 ).values() );
        Collections.sort( matches, BEST_FIRST );
        for ( Match match : matches ) {
            // The list is sorted best first, so the first match below the relevance ends the loop;
            // e.g. with relevance 0.3, probabilities 0.8, 0.5 and 0.2 give two results, and at
            // most 15 are ever returned.
            if ( match.probability < relevance || result.size() >= MAX_MATCHES )
                break;
            result.add( new PTMEEMailMatch( match.emailid ) );
        }
        return result.elements();
    }

    /**
     * Lernt eine Mail fuer ihr Teilprojekt: ihre Segmente ersetzen die bisher gelernten. Teilprojekte
     * ausserhalb des Projekts oder mit "nicht PTME" lernen nichts.
     */
    public void learnEmail( int projectid, int subprojectid, int emailid, String subject, String body ) throws IOException {
        // Ids of zero or less are never stored, which lets callers of score use 0 as an exclusion
        // that hits no learned mail.
        if ( emailid <= 0 )
            return;
        Connection con = connect();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = con.prepareStatement( "SELECT notptme FROM teilprojekt WHERE id = ? AND projektid = ?" );
            ps.setInt( 1, subprojectid );
            ps.setInt( 2, projectid );
            rs = ps.executeQuery();
            // Learning needs a subproject row that belongs to the given project and whose notptme
            // is not 1; a missing row counts as not learning.
            boolean learn = rs.next() && rs.getInt( 1 ) != 1;
            DbUtils.closeQuietly( rs );
            DbUtils.closeQuietly( ps );
            // Returning here deletes nothing, so rows already learned for this mail remain.
            if ( !learn ) {
                Log.debug( "PTME: Teilprojekt " + subprojectid + " (Projekt " + projectid + ") lernt nicht, Email " + emailid );
                return;
            }

            HashSet<Integer> sems = WordEncoder.createSems( text( subject, body ) );
            // Both tables are cleared for the mail before inserting, so relearning replaces its
            // segments; with no segments the mail ends up unlearned.
            ps = con.prepareStatement( "DELETE FROM txtindex WHERE emailid = ?" );
            ps.setInt( 1, emailid );
            ps.executeUpdate();
            ps.close();
            ps = con.prepareStatement( "DELETE FROM txtsems WHERE emailid = ?" );
            ps.setInt( 1, emailid );
            ps.executeUpdate();
            ps.close();
            if ( !sems.isEmpty() ) {
                ps = con.prepareStatement( "INSERT INTO txtindex (emailid, subprojectid, semcount, hit) VALUES (?, ?, ?, ?)" );
                ps.setInt( 1, emailid );
                ps.setInt( 2, subprojectid );
                // The number of distinct segments is kept as the mail's denominator in score's
                // probability.
                ps.setInt( 3, sems.size() );
                ps.setLong( 4, System.currentTimeMillis() );
                ps.executeUpdate();
                ps.close();
                ps = con.prepareStatement( "INSERT INTO txtsems (emailid, sem, subprojectid) VALUES (?, ?, ?)" );
                int cnt = 0;
                for ( Integer sem : sems ) {
                    ps.setInt( 1, emailid );
                    ps.setInt( 2, sem.intValue() );
                    ps.setInt( 3, subprojectid );
                    ps.addBatch();
                    // Sends the batch every 100 rows to bound its size, and the call after the
                    // loop sends the rest; e.g. 250 segments go out as 100, 100 and 50.
                    if ( ++cnt % 100 == 0 )
                        ps.executeBatch();
                }
                ps.executeBatch();
            }
            if ( !con.getAutoCommit() )
                con.commit();
            Log.message( "PTME: Email " + emailid + " fuer Teilprojekt " + subprojectid + " gelernt (" + sems.size() + " Segmente)" );
        } catch ( SQLException ex ) {
            throw new IOException( "PTME: Email " + emailid + " nicht gelernt", ex );
        } finally {
            DbUtils.closeQuietly( rs );
            DbUtils.closeQuietly( ps );
            DBConnectionPoolFactory.getPool().releaseCon( con );
        }
    }

    /**
     * Das Teilprojekt der am besten passenden gelernten Mail des Projekts (ohne die Mail selbst),
     * wenn deren Wahrscheinlichkeit die Relevanz des Projekts erreicht; sonst -1.
     */
    public long categorizeEmail( int projectid, int emailid, String subject, String body ) throws IOException {
        HashSet<Integer> sems = WordEncoder.createSems( text( subject, body ) );
        if ( sems.isEmpty() )
            return -1;
        double relevance = getProjectProperties( projectid ).getDailyrel();
        Match best = null;
        // Subproject 0 searches all learning subprojects of the project, and the mail's own id is
        // excluded so an already learned mail does not find itself.
        for ( Match match : score( sems, projectid, 0, emailid ).values() ) {
            // Keeps the element that comes first in BEST_FIRST order without sorting: the highest
            // probability, then the most shared segments.
            if ( best == null || BEST_FIRST.compare( match, best ) < 0 )
                best = match;
        }
        if ( best == null || best.probability < relevance )
            return -1;
        return best.subprojectid;
    }

    /** Beendet den Client; danach ist jeder Aufruf ein Fehler. */
    public void close() {
        closed = true;
    }

    private Connection connect() throws IOException {
        if ( closed )
            throw new IOException( "PTMEClient ist geschlossen" );
        try {
            return DBConnectionPoolFactory.getPool().getCon();
        } catch ( RuntimeException ex ) {
            throw new IOException( "PTME: keine Datenbankverbindung", ex );
        }
    }

    /** Betreff und Text, HTML ohne Tags, mit einem Leerzeichen verbunden (wie beim Indizieren der Textbausteine). */
    private static String text( String subject, String body ) {
        if ( body != null && HTMLDetection.isHTML( body ) )
            body = HTMLDetection.clearHTML( body );
        // Null parts become empty, and the space keeps the last subject word and the first body
        // word apart so their segments stay separate.
        return ( subject == null ? "" : subject ) + " " + ( body == null ? "" : body );
    }

    /**
     * Die gelernten Mails, die Segmente des Texts enthalten: im Teilprojekt, oder bei subproject 0
     * in allen PTME-Teilprojekten des Projekts; excludeEmail bleibt aussen vor.
     */
    private Map<Integer, Match> score( HashSet<Integer> sems, int project, int subproject, int excludeEmail ) throws IOException {
        Map<Integer, Match> matches = new HashMap<Integer, Match>();
        // A list so the segments can be cut into slices of at most MAX_IN for the IN clause.
        List<Integer> all = new ArrayList<Integer>( sems );
        Connection con = connect();
        try {
            // Each segment lands in exactly one slice, so adding a mail's per-slice counts gives
            // its total number of shared segments; e.g. 2500 segments need three queries.
            for ( int from = 0; from < all.size(); from += MAX_IN ) {
                List<Integer> chunk = all.subList( from, Math.min( from + MAX_IN, all.size() ) );
                StringBuilder sql = new StringBuilder( "SELECT txtsems.emailid, txtindex.subprojectid, txtindex.semcount, COUNT(*) AS c FROM txtsems, txtindex"
                        + " WHERE txtindex.emailid = txtsems.emailid AND txtsems.emailid <> ? AND " );
                // Both branches take one parameter: the subproject itself, or the project whose
                // subprojects with notptme = 0 are searched.
                sql.append( subproject > 0 ? "txtsems.subprojectid = ?" : "txtsems.subprojectid IN (SELECT id FROM teilprojekt WHERE projektid = ? AND notptme = 0)" );
                sql.append( " AND txtsems.sem IN (" );
                for ( int i = 0; i < chunk.size(); i++ )
                    sql.append( i == 0 ? "?" : ",?" );
                sql.append( ") GROUP BY txtsems.emailid, txtindex.subprojectid, txtindex.semcount" );

                PreparedStatement ps = con.prepareStatement( sql.toString() );
                ResultSet rs = null;
                try {
                    // Parameters follow the placeholder order in the SQL: the excluded email, then
                    // the subproject or project, then the slice's segments.
                    int p = 1;
                    ps.setInt( p++, excludeEmail );
                    ps.setInt( p++, subproject > 0 ? subproject : project );
                    for ( Integer sem : chunk )
                        ps.setInt( p++, sem.intValue() );
                    rs = ps.executeQuery();
                    while ( rs.next() ) {
                        Integer emailid = Integer.valueOf( rs.getInt( 1 ) );
                        Match match = matches.get( emailid );
                        // The first row of a mail fixes its subproject and segment count; rows
                        // from later slices only add to count.
                        if ( match == null ) {
                            match = new Match( emailid.intValue(), rs.getInt( 2 ), rs.getInt( 3 ) );
                            matches.put( emailid, match );
                        }
                        match.count += rs.getInt( 4 );
                    }
                } finally {
                    DbUtils.closeQuietly( rs );
                    DbUtils.closeQuietly( ps );
                }
            }
        } catch ( SQLException ex ) {
            throw new IOException( "PTME: Textindex nicht lesbar", ex );
        } finally {
            DBConnectionPoolFactory.getPool().releaseCon( con );
        }
        // Wahrscheinlichkeit: der groessere Anteil gemeinsamer Segmente, am Text oder an der Mail
        for ( Iterator<Match> iter = matches.values().iterator(); iter.hasNext(); ) {
            Match match = iter.next();
            // A mail stored without a positive segment count cannot serve as a divisor, so it is
            // dropped from the result.
            if ( match.semcount <= 0 ) {
                iter.remove();
                continue;
            }
            // E.g. a text with 4 segments and a learned mail with 10 that share 2 gives max(0.5,
            // 0.2) = 0.5, so a short mail fully contained in a long text, or the reverse, still
            // scores 1.0.
            match.probability = Math.max( match.count / (double) sems.size(), match.count / (double) match.semcount );
        }
        return matches;
    }

    /** Hoechste Wahrscheinlichkeit zuerst, bei Gleichstand mehr gemeinsame Segmente. */
    private static final Comparator<Match> BEST_FIRST = new Comparator<Match>() {
        public int compare( Match a, Match b ) {
            int c = Double.compare( b.probability, a.probability );
            // Probabilities in descending order; among equal ones, the mail with more shared
            // segments comes first.
            return c != 0 ? c : b.count - a.count;
        }
    };

    /** Eine gelernte Mail mit der Zahl der Segmente, die sie mit dem Text gemeinsam hat. */
    private static final class Match {
        final int emailid;
        final int subprojectid;
        final int semcount;
        /**
         * Shared segments, summed over all slices in score.
         */
        int count;
        /**
         * Set in score from count; 1.0 means all segments of the text or of the mail are shared.
         */
        double probability;

        Match( int emailid, int subprojectid, int semcount ) {
            this.emailid = emailid;
            this.subprojectid = subprojectid;
            this.semcount = semcount;
        }
    }
}
