/*
 * Runs a scheduled report and writes out its result. After init, getReportData looks up the report
 * API method whose name is the element's class name by reflection. It calls that method with a
 * request built from the configuration and the schedule's time window. The returned ReportData can
 * then be printed as an HTML table, attached to a mail as CSV, or written as a CSV file. In the
 * HTML form, each row is printed by parsing its CSV text back into cells, and the summary line is
 * added last.
 */
package de.zalronix.mediatrix.data;

import de.zalronix.base.MediatrixServerBundle;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Führt einen geplanten Report aus: die Report-Art (className) ist der Name der Methode des
 * Report-API, die (Connection, ReportData.Client) nimmt. Die Anfrage kommt aus der Konfiguration
 * des Report-Elements ("param1", "param2", "param4", "emailtyp", "emailkind", "userid"); der
 * Zeitraum reicht von der letzten bis zur geplanten Ausführung. Dateien gehen in das Verzeichnis
 * "filepath".
 */
public class ScheduledReportElement {

    private ScheduledReport report;
    private ReportElement element;
    /**
     * Starts as an empty Properties object so that lookups work before init or when the element
     * has no configuration.
     */
    private Properties configuration = new Properties();

    public void init(ScheduledReport sr) {
        report = sr;
        element = sr.getReportElement();
        if (element != null && element.getConfiguration() != null) {
            // The element's Properties object itself is used, not a copy.
            configuration = element.getConfiguration();
        }
    }

    public ReportData.Client getClientReportData() {
        return clientFor(report);
    }

    private ReportData.Client clientFor(ScheduledReport sr) {
        // By default the window is the last 24 hours up to now.
        long end = System.currentTimeMillis();
        long start = end - 86400000L;
        if (sr != null) {
            // A planned run already in the past becomes the end. For example, with now 1000000000,
            // next 999000000 and last 913000000, the range is 913000000 to 999000000; a next run
            // in the future leaves the end at now.
            if (sr.getNextExecution() > 0 && sr.getNextExecution() < end) {
                end = sr.getNextExecution();
            }
            if (sr.getLastExecution() > 0 && sr.getLastExecution() < end) {
                start = sr.getLastExecution();
            }
        }
        // Missing keys give null text parameters; emailtyp, emailkind and userid default to 0.
        return new ReportData.Client(configuration.getProperty("param1"), configuration.getProperty("param2"),
                configuration.getProperty("param4"), intProperty("emailtyp", 0), intProperty("emailkind", 0),
                intProperty("userid", 0), new ReportData.Client.TimeRange(start, end));
    }

    /** Der Report, oder null, wenn es die Report-Art nicht gibt oder sie nichts liefert */
    public ReportData getReportData(Connection con, ScheduledReport sr, ReportData.Client client) {
        if (element == null || element.getClassName() == null) {
            return null;
        }
        // A client passed in takes precedence over one built from sr.
        ReportData.Client request = client != null ? client : clientFor(sr);
        Object reportApi = API.getServerAPI().getReportAPI();
        try {
            // getMethod finds only public methods, including inherited ones, with exactly the
            // parameters (Connection, ReportData.Client); the name is trimmed first.
            Method method = reportApi.getClass().getMethod(element.getClassName().trim(), Connection.class, ReportData.Client.class);
            Object result = method.invoke(reportApi, con, request);
            // A method that returns something other than ReportData, or returns null, gives null.
            return result instanceof ReportData ? (ReportData) result : null;
        } catch (NoSuchMethodException e) {
            Log.logwarn("Unknown report " + element.getClassName() + " in " + sr);
            return null;
        } catch (Exception e) {
            Log.exception(e);
            return null;
        }
    }

    /** Schreibt den Report als HTML-Tabelle in pw */
    public void doReport(Connection con, PrintWriter pw, ScheduledReport sr, ReportData data) {
        // String.valueOf turns a null name into the text "null"; the name and all cells are
        // HTML-escaped.
        pw.println("<h3>" + StringEscapeUtils.escapeHtml(String.valueOf(sr.getName())) + "</h3>");
        pw.println("<table border=\"1\" cellspacing=\"0\" cellpadding=\"2\">");
        pw.print("<tr>");
        for (int i = 0; i < data.getColumnCount(); i++) {
            pw.print("<th>" + StringEscapeUtils.escapeHtml(header(data, i)) + "</th>");
        }
        pw.println("</tr>");
        for (ReportData.ReportRow row : rows(data)) {
            pw.print("<tr>");
            // The cells come from parsing the row's CSV text, so the HTML table shows the same
            // values as the CSV output.
            for (String cell : cells(row)) {
                pw.print("<td>" + StringEscapeUtils.escapeHtml(cell) + "</td>");
            }
            pw.println("</tr>");
        }
        pw.println("</table>");
        pw.flush();
    }

    /** Der Report als CSV-Anhang */
    public List<Attachment> attachOnMail(ScheduledReport sr, ReportData data) {
        List<Attachment> result = new ArrayList<Attachment>();
        // UTF-8 bytes; the length set below is the byte count, not the character count.
        byte[] csv = toCsv(data).getBytes(StandardCharsets.UTF_8);
        Attachment attachment = new Attachment();
        attachment.setFilename(fileName(sr));
        attachment.setContentType("text/csv");
        attachment.setBuffer(csv);
        attachment.setLength(csv.length);
        result.add(attachment);
        return result;
    }

    /** Schreibt den Report als CSV-Datei in das Verzeichnis "filepath" */
    public void createFile(Connection con, ReportData data, ScheduledReport sr) {
        // Without "filepath" the file goes to the JVM's temp directory.
        String dir = configuration.getProperty("filepath", System.getProperty("java.io.tmpdir"));
        File file = new File(dir, fileName(sr));
        try {
            // Creates any missing directories; when the directory already exists this changes
            // nothing. Write errors are logged, not thrown.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), toCsv(data).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.exception(e);
        }
    }

    private static String fileName(ScheduledReport sr) {
        // Characters other than letters A-Z, digits, _, . and - become _, so "Monat Ä" gives
        // "Monat__".
        String name = sr.getName() == null ? "report" : sr.getName().replaceAll("[^A-Za-z0-9_.-]", "_");
        // The timestamp is precise to the minute, so two runs in the same minute give the same
        // name, and Files.write replaces the earlier file.
        return name + "-" + new SimpleDateFormat("yyyyMMdd-HHmm").format(new Date()) + ".csv";
    }

    private static String toCsv(ReportData data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.getColumnCount(); i++) {
            // Headers are quoted the same way ReportRow.toString quotes values.
            sb.append(i > 0 ? "," : "").append('"').append(header(data, i).replace("\"", "\"\"")).append('"');
        }
        // Lines end in CRLF.
        sb.append("\r\n");
        for (ReportData.ReportRow row : rows(data)) {
            sb.append(row.toString()).append("\r\n");
        }
        return sb.toString();
    }

    /** Die Zeilen des Reports, danach seine Summenzeile */
    private static List<ReportData.ReportRow> rows(ReportData data) {
        // Collections.list copies the rows into a new ArrayList, so adding the summary line does
        // not change the report.
        List<ReportData.ReportRow> rows = Collections.list(data.rows());
        if (data.getSummaryLine() != null) {
            rows.add(data.getSummaryLine());
        }
        return rows;
    }

    /** Der Text einer Spaltenüberschrift aus dem Bundle ReportData; ein Name, der kein Schlüssel ist, bleibt. */
    private static String header(ReportData data, int column) {
        // The bundle is looked up on each call.
        ResourceBundle texts = MediatrixServerBundle.getBundle("de/zalronix/mediatrix/data/ReportData");
        String key = data.getColumnName(column);
        // Keys with no entry in the bundle are shown as the key itself.
        return texts.containsKey(key) ? texts.getString(key) : key;
    }

    /** Die Zellen einer Zeile aus ihrer CSV-Form */
    private static List<String> cells(ReportData.ReportRow row) {
        List<String> cells = new ArrayList<String>();
        String line = row.toString();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                // Inside quotes, a doubled quote stands for one quote: "a""b","" gives the cells
                // a"b and an empty cell.
                if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == ',' && !quoted) {
                cells.add(cell.toString());
                cell.setLength(0);
            } else {
                cell.append(c);
            }
        }
        // A row with no values gives no cells instead of one empty cell.
        if (line.length() > 0) {
            cells.add(cell.toString());
        }
        return cells;
    }

    private int intProperty(String key, int def) {
        try {
            // Spaces are trimmed; a missing key uses def, and text that is not a number also gives
            // def.
            return Integer.parseInt(configuration.getProperty(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
