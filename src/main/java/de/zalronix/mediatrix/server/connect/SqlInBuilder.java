package de.zalronix.mediatrix.server.connect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Baut IN-Bedingungen " spalte IN (a,b,c) " fuer SQL-Texte. Lange Listen werden in Bloecke zu
 * 1000 Werten geteilt (Grenze von Oracle) und mit OR verbunden. Ein Wert "?" bleibt als Parameter
 * eines PreparedStatement stehen.
 */
public final class SqlInBuilder {

    private static final int MAX_IN = 1000;
    private static final String PLACEHOLDER = "?";

    private SqlInBuilder() {
    }

    /**
     * @param column Spalte
     * @param values Werte
     * @param numeric true: die Werte sind Zahlen und stehen ohne Anfuehrungszeichen; false: Texte
     * @return die Bedingung mit Leerzeichen davor und danach; eine leere Liste ergibt " (1=0) "
     */
    public static String makeSQLInFromList(String column, Collection<?> values, boolean numeric) {
        List<String> literals = new ArrayList<String>();
        if (values != null) {
            for (Object v : values) {
                if (v == null) {
                    continue;
                }
                String s = v.toString().trim();
                if (PLACEHOLDER.equals(s)) {
                    literals.add(s);
                } else if (numeric) {
                    if (!s.matches("-?\\d+(\\.\\d+)?")) {
                        throw new IllegalArgumentException("Not a number: " + s);
                    }
                    literals.add(s);
                } else {
                    literals.add("'" + v.toString().replace("'", "''") + "'");
                }
            }
        }
        if (literals.isEmpty()) {
            return " (1=0) ";
        }
        StringBuilder sb = new StringBuilder(" ");
        boolean split = literals.size() > MAX_IN;
        if (split) {
            sb.append('(');
        }
        for (int start = 0; start < literals.size(); start += MAX_IN) {
            if (start > 0) {
                sb.append(" OR ");
            }
            sb.append(column.trim()).append(" IN (");
            int end = Math.min(start + MAX_IN, literals.size());
            for (int i = start; i < end; i++) {
                if (i > start) {
                    sb.append(',');
                }
                sb.append(literals.get(i));
            }
            sb.append(')');
        }
        if (split) {
            sb.append(')');
        }
        return sb.append(' ').toString();
    }

    /** Wie makeSQLInFromList, mit einer kommagetrennten Werteliste. */
    public static String makeSQLInFromString(String column, String commaSeparated, boolean numeric) {
        List<String> values = new ArrayList<String>();
        if (commaSeparated != null) {
            for (String s : commaSeparated.split(",")) {
                if (!s.trim().isEmpty()) {
                    values.add(s.trim());
                }
            }
        }
        return makeSQLInFromList(column, values, numeric);
    }
}
