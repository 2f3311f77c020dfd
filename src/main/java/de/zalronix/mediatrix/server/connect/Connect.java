package de.zalronix.mediatrix.server.connect;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;

import de.zalronix.dao.dbutil.DBInitBuilder;
import de.zalronix.mediatrix.data.search.EmaillistDatabaseSearchParameters;

/**
 * Basisklasse der Serverklassen: Hilfsmethoden fuer SQL-Texte (Wildcards, Literale, Listen).
 */
public class Connect {

    public Connect() {
    }

    /**
     * Setzt Wildcards fuer LIKE: '*' wird '%', '?' wird '_'. Ohne Wildcard wird ein '%' an das Ende
     * (bei fullTextSearch auch an den Anfang) gesetzt; ein fuehrendes '\' verhindert das.
     */
    public String setWildCards(String text, boolean fullTextSearch) {
        if (text != null && text.indexOf("'") >= 0) {
            text = text.replace('\'', ' ');
        }
        String ergebnis;
        if (text == null || text.trim().equals("") || text.trim().equals("*")) {
            ergebnis = "%";
        } else {
            ergebnis = text.replace('*', '%').replace('?', '_');
            if (ergebnis.indexOf('%') == -1 && ergebnis.indexOf('_') == -1 && ergebnis.charAt(0) != '\\') {
                ergebnis = fullTextSearch ? ('%' + ergebnis + '%') : (ergebnis + '%');
            } else if (ergebnis.charAt(0) == '\\') {
                ergebnis = ergebnis.substring(1);
            }
        }
        return ergebnis;
    }

    /**
     * Suchbegriff fuer CONTAINS (Volltextsuche): ein Praefix-Term in doppelten Anfuehrungszeichen,
     * z.B. "abc*". '?' und '%' werden wie '*' behandelt; CONTAINS kennt nur den Stern am Wortende.
     */
    public String setWildCardsC(String text, boolean fullTextSearch) {
        String ergebnis = text == null ? "" : text.replace('"', ' ').replace('?', '*').replace('%', '*').trim();
        boolean escaped = ergebnis.startsWith("\\");
        if (escaped) {
            ergebnis = ergebnis.substring(1);
        }
        while (ergebnis.startsWith("*")) {
            ergebnis = ergebnis.substring(1);
        }
        if (!escaped && fullTextSearch && !ergebnis.isEmpty() && !ergebnis.endsWith("*")) {
            ergebnis = ergebnis + "*";
        }
        return "\"" + ergebnis + "\"";
    }

    /**
     * Macht aus einem Text ein SQL-Literal in einfachen Anfuehrungszeichen; null wird NULL.
     */
    public String tosql(String text) throws SQLException {
        if (text == null) {
            return "NULL";
        }
        if (text.indexOf('\0') >= 0) {
            throw new SQLException("Invalid character in SQL literal");
        }
        return "'" + text.replace("'", "''") + "'";
    }

    /**
     * @return Zeitpunkt (ms) des heutigen Tagesbeginns, 00:00 Uhr lokale Zeit
     */
    public long getDayStartTime() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Liste von Zahlen als kommagetrennter Text fuer IN (...), z.B. "1,2,3"; leere Liste ergibt "".
     */
    public static String listToString(Collection<?> list) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (Object o : list) {
                if (o == null) {
                    continue;
                }
                String value = o.toString().trim();
                if (!value.matches("-?\\d+")) {
                    throw new IllegalArgumentException("Not a number: " + value);
                }
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(value);
            }
        }
        return sb.toString();
    }

    /**
     * Liste von Objekten als kommagetrennte SQL-Literale, z.B. "'a','b'"; leere Liste ergibt "".
     */
    public static String listOfObjectsToString(Collection<?> list) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (Object o : list) {
                if (o == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append('\'').append(o.toString().replace("'", "''")).append('\'');
            }
        }
        return sb.toString();
    }

    /**
     * Oeffnet eine Verbindung zu einer fremden Datenbank (Import von Empfaengern einer Emailliste);
     * Treiber und URL zum dbAppendix liefert der DBInitBuilder.
     */
    public static Connection getConnection(EmaillistDatabaseSearchParameters parameters)
            throws IOException, ClassNotFoundException, SQLException {
        DBInitBuilder builder = new DBInitBuilder(parameters.getDbAppendix());
        Class.forName(builder.getDriver());
        String url = builder.getDatabaseURL(parameters.getHost(), parameters.getPort(), parameters.getDbName());
        return DriverManager.getConnection(url, parameters.getUser(), parameters.getPassword());
    }
}
