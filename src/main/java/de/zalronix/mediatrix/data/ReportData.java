/*
 * Holds the result of one report: column header keys, up to MAX_ROWS rows and an optional summary
 * row. It also nests the request (Client) and the row types of the individual reports. The request
 * carries text and number parameters and a list of time ranges, which computeEarlierstStartAndEnd
 * can merge into one. Each row type lists its values through values(), and ReportRow.toString
 * turns that list into one CSV line. Each row type's column keys are built by columns() as
 * "ReportData.<name>.<nr>".
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Ergebnis eines Reports: Spaltenüberschriften (Bundle-Schlüssel), Zeilen und eine Summenzeile.
 * Die inneren Klassen sind die Anfrage des Clients (Client) und die Zeilenarten der einzelnen Reports.
 */
public class ReportData implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Höchstzahl der Zeilen eines Reports; weitere Zeilen werden abgelehnt. */
    public static final int MAX_ROWS = 10000;

    /**
     * Header keys in column order; getColumnName(i) returns the i-th one added, so headers must be
     * added in the same order as the row values.
     */
    private final Vector<String> columnHeaders = new Vector<String>();
    private final Vector<ReportRow> rows = new Vector<ReportRow>();
    private ReportRow summaryLine;

    public void addColumnHeader(String header) {
        columnHeaders.add(header);
    }

    public int getColumnCount() {
        return columnHeaders.size();
    }

    public String getColumnName(int column) {
        return columnHeaders.get(column);
    }

    /** @return false, wenn die Zeile fehlt oder der Report schon MAX_ROWS Zeilen hat */
    public boolean addRow(ReportRow row) {
        // The limit is checked before adding, so with MAX_ROWS = 10000 the rows at positions 0 to
        // 9999 are accepted and the 10001st call returns false.
        if (row == null || rows.size() >= MAX_ROWS) {
            return false;
        }
        rows.add(row);
        return true;
    }

    public Enumeration<ReportRow> rows() {
        // A Vector enumeration over the stored rows in insertion order; the summary line is not
        // part of it.
        return rows.elements();
    }

    /** @return die Summenzeile, oder null; bei nur einem Zeitraum die Zeile dieses Zeitraums */
    public ReportRow getSummaryLine() {
        return summaryLine;
    }

    public void setSummaryLine(ReportRow summaryLine) {
        this.summaryLine = summaryLine;
    }

    /** Die Anfrage eines Reports: Parameter, E-Mail-Typ und die Zeiträume. */
    public static class Client implements Serializable {
        private static final long serialVersionUID = 1L;

        /** Ein Zeitraum von start bis end (ms) */
        public static class TimeRange implements Serializable {
            private static final long serialVersionUID = 1L;
            private final long start;
            private final long end;

            public TimeRange(long start, long end) {
                this.start = start;
                this.end = end;
            }

            public long getStart() {
                return start;
            }

            public long getEnd() {
                return end;
            }
        }

        private String param1;
        private String param2;
        private String param4;
        private int emailTyp;
        private int emailKind;
        private int userID;
        /**
         * Starts empty and is only filled by the full constructor, so Client() and Client(String)
         * have no time range.
         */
        private Vector<TimeRange> timeRanges = new Vector<TimeRange>();

        public Client() {
        }

        public Client(String param1) {
            this.param1 = param1;
        }

        /** Anfrage mit allen Werten und einem Zeitraum */
        public Client(String param1, String param2, String param4, int emailTyp, int emailKind, int userID, TimeRange range) {
            this.param1 = param1;
            this.param2 = param2;
            this.param4 = param4;
            this.emailTyp = emailTyp;
            this.emailKind = emailKind;
            this.userID = userID;
            // The one range given here becomes the only entry of the list.
            timeRanges.add(range);
        }

        public String getParam1() {
            return param1;
        }

        public String getParam2() {
            return param2;
        }

        public String getParam4() {
            return param4;
        }

        public int getEmailTyp() {
            return emailTyp;
        }

        public int getEmailKind() {
            return emailKind;
        }

        public int getUserID() {
            return userID;
        }

        public Enumeration<TimeRange> iterator() {
            // Walks the Vector that is current at the time of the call; after
            // computeEarlierstStartAndEnd an enumeration taken earlier still walks the old ranges.
            return timeRanges.elements();
        }

        /** Fasst alle Zeiträume zu einem vom frühesten Beginn bis zum spätesten Ende zusammen. */
        public void computeEarlierstStartAndEnd() {
            // With no ranges there is nothing to merge, and the list stays empty.
            if (timeRanges.isEmpty()) {
                return;
            }
            // Start from the extreme values so that the first range always replaces both bounds.
            long start = Long.MAX_VALUE;
            long end = Long.MIN_VALUE;
            // Gaps are covered too: (100, 200) and (300, 400) become (100, 400), and (100, 200)
            // with (50, 150) becomes (50, 200).
            for (TimeRange tr : timeRanges) {
                start = Math.min(start, tr.getStart());
                end = Math.max(end, tr.getEnd());
            }
            // A new Vector replaces the old one instead of clearing it, so the merged range is the
            // only entry.
            timeRanges = new Vector<TimeRange>();
            timeRanges.add(new TimeRange(start, end));
        }
    }

    /** Eine Zeile eines Reports; toString liefert sie als CSV-Zeile. */
    public static class ReportRow implements Serializable {
        private static final long serialVersionUID = 1L;

        /** Die Werte der Spalten in ihrer Reihenfolge */
        protected List<Object> values() {
            // Returns a new mutable list so that subclasses can append their own values after
            // calling super.values().
            return new ArrayList<Object>();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (Object value : values()) {
                // Each value writes at least its two quote characters, so after the first value
                // the length is never zero and a comma goes before every later value.
                if (sb.length() > 0) {
                    sb.append(',');
                }
                // Every value is quoted and inner quotes are doubled; the values 3, a"b and null
                // give "3","a""b","".
                sb.append('"').append(value == null ? "" : value.toString().replace("\"", "\"\"")).append('"');
            }
            return sb.toString();
        }
    }

    /** Spalten eines Reports als Bundle-Schlüssel "ReportData.<name>.<nr>" */
    private static String[] columns(String name, int count) {
        // For a count of 0 the array is empty; columns("WelcomeTwo", 2) gives
        // ReportData.WelcomeTwo.0 and ReportData.WelcomeTwo.1.
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = "ReportData." + name + "." + i;
        }
        return result;
    }

    /** Spaltenaufbau des E-Mail-Reports eines Teilprojekts */
    public static class EmailReport extends ReportRow {
        private static final long serialVersionUID = 1L;
        /**
         * Number of header keys built for this report, numbered 0 to 9.
         */
        public static final int COL_MAX = 10;
        private static final String[] COLUMNS = columns("EmailReport", COL_MAX);

        public String getColumnName(int column) {
            // Index must be 0 to COL_MAX - 1; any other index throws
            // ArrayIndexOutOfBoundsException.
            return COLUMNS[column];
        }
    }

    /** Zeile des E-Mail-Reports eines Projekts: je Teilprojekt */
    public static class EmailReport2 extends EmailReport {
        private static final long serialVersionUID = 1L;
        private String subprojectName;

        public void setSubprojectName(String subprojectName) {
            this.subprojectName = subprojectName;
        }

        @Override
        protected List<Object> values() {
            // Adds the subproject name after whatever the inherited values() lists.
            List<Object> values = super.values();
            values.add(subprojectName);
            return values;
        }
    }

    /** Zeile des Eskalations-Reports eines Projekts: je Teilprojekt */
    public static class EscalationReport extends ReportRow {
        private static final long serialVersionUID = 1L;
        private static final String[] COLUMNS = columns("EscalationReport", 6);
        private String subprojectName;

        public String getColumnHeader(int column) {
            // Valid indexes are 0 to 5.
            return COLUMNS[column];
        }

        public void setSubprojectName(String subprojectName) {
            this.subprojectName = subprojectName;
        }

        @Override
        protected List<Object> values() {
            // The subproject name is appended to the inherited list, which the base class creates
            // new on each call.
            List<Object> values = super.values();
            values.add(subprojectName);
            return values;
        }
    }

    /** Spaltenaufbau der Aktivitäts-Reports (16 Spalten) */
    public static class ServerActivity extends ReportRow {
        private static final long serialVersionUID = 1L;
        private static final String[] COLUMNS = columns("ServerActivity", 16);

        public String getColumnName(int column) {
            // Valid indexes are 0 to 15.
            return COLUMNS[column];
        }
    }

    /** Spaltenaufbau des Teilprojekt-Aktivitäts-Reports 2 (9 Spalten) */
    public static class ServerActivity4 extends ReportRow {
        private static final long serialVersionUID = 1L;
        private static final String[] COLUMNS = columns("ServerActivity4", 9);

        public String getColumnName(int column) {
            // Valid indexes are 0 to 8.
            return COLUMNS[column];
        }
    }

    /** Willkommens-Report 1: Eingang, erledigt, Eskalationsstufe 1 und 2 */
    public static class WelcomeOne extends ReportRow {
        private static final long serialVersionUID = 1L;
        private static final String[] COLUMNS = columns("WelcomeOne", 4);
        private int incoming;
        private int completed;
        private int escalation1;
        private int escalation2;

        public String getColumnHeader(int column) {
            return COLUMNS[column];
        }

        public void setIncoming(int incoming) {
            this.incoming = incoming;
        }

        public void setCompleted(int completed) {
            this.completed = completed;
        }

        public void setEscalation1(int escalation1) {
            this.escalation1 = escalation1;
        }

        public void setEscalation2(int escalation2) {
            this.escalation2 = escalation2;
        }

        @Override
        protected List<Object> values() {
            // The fixed-size list from Arrays.asList is copied into an ArrayList so that callers
            // and subclasses can still append to it; the order matches the four header keys.
            return new ArrayList<Object>(Arrays.<Object>asList(incoming, completed, escalation1, escalation2));
        }
    }

    /** Willkommens-Report 2: eigene und Team-Wiedervorlagen */
    public static class WelcomeTwo extends ReportRow {
        private static final long serialVersionUID = 1L;
        private static final String[] COLUMNS = columns("WelcomeTwo", 2);
        private int ownRequeued;
        private int teamRequeued;

        public String getColumnHeader(int column) {
            return COLUMNS[column];
        }

        public void setOwnRequeued(int ownRequeued) {
            this.ownRequeued = ownRequeued;
        }

        public void setTeamRequeued(int teamRequeued) {
            this.teamRequeued = teamRequeued;
        }

        @Override
        protected List<Object> values() {
            // Own count comes first and team count second, as in the header keys.
            return new ArrayList<Object>(Arrays.<Object>asList(ownRequeued, teamRequeued));
        }
    }

    /** Willkommens-Report 3: eigene und Team-Bearbeitungszeit im Mittel */
    public static class WelcomeThree extends ReportRow {
        private static final long serialVersionUID = 1L;
        private static final String[] COLUMNS = columns("WelcomeThree", 2);
        private int ownAvgTime;
        private int teamAvgTime;

        public String getColumnHeader(int column) {
            return COLUMNS[column];
        }

        public void setOwnAvgTime(int ownAvgTime) {
            this.ownAvgTime = ownAvgTime;
        }

        public void setTeamAvgTime(int teamAvgTime) {
            this.teamAvgTime = teamAvgTime;
        }

        @Override
        protected List<Object> values() {
            // Own average comes first and team average second; the copy into an ArrayList keeps
            // the list appendable.
            return new ArrayList<Object>(Arrays.<Object>asList(ownAvgTime, teamAvgTime));
        }
    }
}
