package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.Global;
import de.zalronix.base.MXProperties;
import de.zalronix.base.MXString;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.mediatrix.api.server.ISPing;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Diese Klasse bedient die Server-API ISPing
 *
 */
public class ServerPing extends ServerCommon implements ISPing {

    /**
     * Intervall in Millisekunden, nach dem die gesammelten Sessions
     * in die DB geschrieben werden, 2 Minuten.
     */
    private static final long UPDATE_PERIOD = TimeUnit.MINUTES.toMillis(2);
    
    /**
     * Schluessel im Ping-Ergebnis: die Wiedervorlage wurde wegen
     * des Zeitintervalls nicht abgefragt.
     */
    public final static int PING_REQUEUE = -200;
    
    /**
     * Sammlung der Sessions der Clients, die fuer das spaetere
     * Update in die DB zwischengemerkt werden.
     * Die Liste wird als <Unit-Name, <sessionid, timestamp>> gehalten. 
     */
    public static ConcurrentMap<String, ConcurrentMap<String, Long>> collectedSessions = new ConcurrentHashMap<String, ConcurrentMap<String, Long>>();
    
    /**
     * Zeitpunkt des letzten Session-Updates in die DB. 
     */
    public static AtomicLong sessiontime = new AtomicLong(System.currentTimeMillis());
    
    /** Zeitpunkt der letzten Wiedervorlage-Abfrage je Operator (mit Zufallsversatz). */
    public static Hashtable<Integer, Long> mRequeue = new Hashtable<Integer, Long>();

    // Strings der Statements
    private MXString ssetSessionTimestamp = null;
    private MXString sselectRequeue = null;
    
    /**
     * Konstruktor der Klasse ServerPing
     */
    public ServerPing() {
        try {
            MXProperties p = MXProperties.loadForClass(ServerPing.class);
            ssetSessionTimestamp = p.get("setSessionTimestamp");
            sselectRequeue = p.get("selectWiedervorlage");
        }
        catch( Exception ex ) {
            Log.exception( ex, true );
        }
    }
    
    /**
     * Konstruktor der Klasse ServerPing, der keine Statements laedt.
     * 
     * @param b wird nicht verwendet
     */
    private ServerPing(boolean b) {
        
    }
    
    /**
     * Aktualisiert den Zeitstempel der Session und ermittelt die Vorgaenge
     * zur Wiedervorlage.
     *
     *@param operatorId ID des Operators.
     *@param sessionid sessionid des operators
     *@return enthält "Boolean"=true sowie die IDs der Vorgänge zur Wiedervorlage mit der ID des reserviert-für-Operators,
     * oder PING_REQUEUE, wenn die Wiedervorlage wegen des Zeitintervalls nicht abgefragt wurde.
     *
     * Unerwartete Fehler: result(0,false)
     * Verbindungs-Fehler ( wird weitergegeben und kann von API behandelt werden)
     */
    public Hashtable ping(Connection con, int operatorId, String sessionid) throws SQLException {
        Hashtable result = new Hashtable();
        PreparedStatement setSessionTimestamp = null;
        PreparedStatement selectWiedervorlage = null;
        ResultSet wrs = null;
        
        /** true, wenn die Wiedervorlage abgefragt werden darf */
        boolean requeue = true;       
        /** Mindestabstand der Wiedervorlage-Abfragen in Minuten */
        int requeueTime = 10;
        try {

            String requeueProperty = Global.getProperty("requeuetime", "off");

            if (!requeueProperty.equalsIgnoreCase("off")) {
                requeueTime = Integer.parseInt(requeueProperty);
            } else {
                requeueTime = Integer.MAX_VALUE;
            }
        } catch (Exception e) {
            System.err.println("requeueTime in der Konfigurationsdatei not valid");
        }

        /** mögliches Debug der PING-Abfragen 
         */
        Log.debug("PING started for sessionid: " + sessionid);

        try {
            // Wenn es bis hier her kommt, ist alles Ok, ausser es
            // wird nichts anderes geschrieben.
            result.put("Boolean", new Boolean(true));


            /** alternative Variante zum Speichern der benutzten Sessions.
             *  Die Session wird zuerst im Server gehalten. Das Update in die DB erfolgt erst, 
             *  wenn eine Zeit abgelaufen ist. 
             */
            if (!Global.getProperty("altupdate", "no").equals("ping")) {
                setSessionTimestamp = con.prepareStatement(ssetSessionTimestamp.toString());
                setSessionTimestamp.setLong(1, System.currentTimeMillis());

                // Update des vorhandenen Session-Eintrages
                setSessionTimestamp.setString(2, UTFCodec.encode(sessionid));

                setSessionTimestamp.executeUpdate();
                setSessionTimestamp.close();
            } else {
                updateSessions(con, sessionid);
            }

            Log.debug("PING update sessions done for sessionid: " + sessionid);

        } catch (SQLException ex) { // soll weitergereicht werden
            Log.exception(ex);
            throw ex;
        } catch (Exception e) {
            Log.exception(e, true);
            result = new Hashtable();
            result.put(new Integer(0), new Boolean(false));
            return result;
        } finally {
            if (setSessionTimestamp != null)
                setSessionTimestamp.close(); //nur das setsessiontimestamp
        }
        // ///////////////////////////////////////////////////////////
        // HIER wird nachgesehen, ob ein Requeue durchfuehrbar ist
        // ///////////////////////////////////////////////////////////
        try {

            if (mRequeue.containsKey(operatorId)) {
                if (System.currentTimeMillis() - (mRequeue.get(new Integer(operatorId))).longValue() < TimeUnit.MINUTES.toMillis(requeueTime)) {
                    requeue = false;
                    result.put(Integer.valueOf(PING_REQUEUE), Integer.valueOf(0));
                }
            }

            if (requeue && requeueTime < Integer.MAX_VALUE) // ...dann ist der Requeue zugelassen...
            {

                Random random = new Random();
                int rInt = random.nextInt(120000);
                mRequeue.put(operatorId, System.currentTimeMillis() + rInt);

                selectWiedervorlage = con.prepareStatement(sselectRequeue.toString());
                selectWiedervorlage.setInt(1, operatorId);
                selectWiedervorlage.setInt(2, operatorId);
                selectWiedervorlage.setString(3, UTFCodec.encode("wiedervorlage"));
                selectWiedervorlage.setLong(4, System.currentTimeMillis() + 600000);

                // Vorgang-ID -> reserviertfuer
                wrs = selectWiedervorlage.executeQuery();

                while (wrs.next()) {
                    int id = wrs.getInt("id");
                    int fuer = wrs.getInt("reserviertfuer");
                    result.put(new Integer(id), new Integer(fuer));
                }
                wrs.close();
                selectWiedervorlage.close();
            }

            return result;

        } catch (SQLException ex) { // soll weitergereicht werden
            Log.exception(ex);
            throw ex;
        } catch (Exception e) {
            Log.exception(e, true);
            result = new Hashtable();
            result.put(new Integer(0), new Boolean(false));
            return result;
        } finally {
            if (wrs != null)
                wrs.close();
            if (selectWiedervorlage != null)
                selectWiedervorlage.close();
        }
    }
    
    /**
     * Persistiert die gesammelten Sessions, wenn das 
     * definierte Zeit-Intervall erreicht wurde.
     *
     */
    public static void updateSessions(Connection con, String sessionid) throws SQLException {
        /**
         * Aktuelle Name der Unit, die bedient wird
         */
        final String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();

        /** eventuell eine neue Map anlegen */
        ConcurrentMap<String, Long> sessionMap = collectedSessions.get(unitName);
        if (sessionMap == null) {
            sessionMap = new ConcurrentHashMap<String, Long>();
            final ConcurrentMap<String, Long> previousMap = collectedSessions.putIfAbsent(unitName, sessionMap);
            if (previousMap != null) {
                sessionMap = previousMap;
            }
        }
        Log.debug("ServerPing SessionV Size start: " + sessionMap.size());

        Statement st = null;
        /** sessionid einsammeln */
        if (sessionid.trim().length() > 0) {
            sessionMap.put(UTFCodec.encode(sessionid), System.currentTimeMillis());
        }

        /** Zeit seit dem letzten Update mit einer festen Zeitspanne vergleichen.
         */
        final long lastTime = sessiontime.get();

        final boolean isUpdateTime = (System.currentTimeMillis() - lastTime) < UPDATE_PERIOD;
        if (isUpdateTime) {
            Log.debug("sessionid waiting " + sessionid);

            /** erst nach der festgesetzten Zeit werden die gesammelten sessions in die DB persistiert. */
        } else {

            /** nebenläufiges Setzen der neuen Zeit */
            if (sessiontime.compareAndSet(lastTime, System.currentTimeMillis())) {

                /** Kopie der gesammelten Sessions:
                 * Schlüssel: benutzte sessionid
                 * Werte: TimeStamp der Benutzung
                 */
                final HashMap<String, Long> tempMap = new HashMap<String, Long>(sessionMap);

                /**
                 * Liste der eingesammelten sessionid
                 */
                final Set<String> keySet = tempMap.keySet();
                final ArrayList<String> list = new ArrayList<String>(keySet);

                /** bildet die "in"-Bedingung der where-Klausel */
                final String inString = SqlInBuilder.makeSQLInFromList("sessionid", list, true);

                String sql = "";
                if (!keySet.isEmpty()) {
                    st = con.createStatement();
                    try {
                        sql = "update sessions set lasthit=" + System.currentTimeMillis() + " where endtime =0 and" + inString;
                        st.executeUpdate(sql);
                    } finally {
                        if (st != null) {
                            st.close();
                        }
                    }
                }
                Log.debug("sessionIds inserted " + list);

                for (Map.Entry<String, Long> entry : tempMap.entrySet()) {
                    sessionMap.remove(entry.getKey(), entry.getValue());
                }

                Log.debug("ServerPing SessionV Clear");
            }

        }
        Log.debug("ServerPing SessionV Size end: " + sessionMap.size());
    }
}
