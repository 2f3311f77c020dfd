/*
 * Loads, runs and saves scheduled reports kept in the scheduledreport table, each with one
 * configuration row in reportelement. Each read method maps the matching rows with
 * getScheduledReport and then calls loadElements, which wraps the element query in the pre- and
 * post-load control rules and parses the stored configuration blob into Properties. generateReport
 * builds the report data through ScheduledReportElement and can mail it under an HTML header from
 * initEmailNew, write it to a file, or both. It then advances the schedule with
 * calculateNextExceution and saves it through store, which rewrites the element row from the
 * object on every save.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.base.MXProperties;
import de.zalronix.base.sql.BlobHandlerFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.api.server.ISScheduledReport;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ReportData;
import de.zalronix.mediatrix.data.ReportElement;
import de.zalronix.mediatrix.data.ScheduledReport;
import de.zalronix.mediatrix.data.ScheduledReportElement;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.util.ServerObjectsControlRules;
import de.zalronix.mediatrix.server.util.ServerUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.IOUtils;

public class ServerScheduledReport extends ServerCommon implements ISScheduledReport {

    /**
     * Suffix passed to the blob handler both when the configuration blob is read and when it is
     * written, so both sides use the same key.
     */
    private static final String BLOB_HANDLER_SUFFIX = "SSR";

    /**
     * Returns the non-deleted reports that are due at time. firstexec holds the next execution
     * (see getScheduledReport), and both it and lastexec must lie strictly before time. A report
     * whose run did not advance its schedule is returned again on every call. Each row costs one
     * more query in loadElements.
     */
    public List<ScheduledReport> getScheduled(Connection con, long time) throws SQLException {
        List<ScheduledReport> result = new ArrayList<ScheduledReport>();

        String qry = "SELECT * from scheduledreport WHERE lastexec < ? AND firstexec < ? AND geloeschtam = 0";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = con.prepareStatement(qry);
            ps.setLong(1, time);
            ps.setLong(2, time);
            rs = ps.executeQuery();

            while (rs.next()) {
                ScheduledReport sched = this.getScheduledReport(rs);
                loadElements(con, sched);
                result.add(sched);
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
        return result;
    }

    /**
     * Attaches the report's element from reportelement between the pre- and post-load control
     * rules. postReportLoad runs after the element is set, so it sees the loaded element.
     */
    public void loadElements(Connection con, ScheduledReport sched) throws SQLException {
        ServerObjectsControlRules.preReportLoad(con, sched.getId());

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = con.prepareStatement("SELECT * FROM reportelement WHERE reportid = ?");
            ps.setInt(1, sched.getId());
            rs = ps.executeQuery();

            // Daten lesen
            if (rs.next()) {
                ReportElement elem = getReportElement(rs);
                sched.setReportElement(elem);
            }

            ServerObjectsControlRules.postReportLoad(con, sched);

        } catch (SQLException e) {
            throw e;
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
    }

    /**
     * Builds an element from the current row. The blob handler fetches the configuration blob
     * keyed by element id, report id and the suffix, the same key that store uses for writing on
     * Oracle.
     */
    private ReportElement getReportElement(ResultSet rs) throws SQLException {
        ReportElement re = new ReportElement();
        re.setId(rs.getInt("id"));
        re.setClassName(rs.getString("classname"));

        try {
            Properties prop = new Properties();
            byte[] conf = BlobHandlerFactory.getBlobHandler().readBlob(rs, "configuration",
                    rs.getInt("id"),
                    rs.getInt("reportid"),
                    BLOB_HANDLER_SUFFIX);
            prop.load(new ByteArrayInputStream(conf));
            re.setConfiguration(prop);
            Log.debug("Saved configuration for Report-Element: " + prop.toString());
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            Log.exception(e);
        }
        return re;
    }

    /**
     * Maps one scheduledreport row. firstexec becomes the next execution time, and intervall is
     * read as long and narrowed to int.
     */
    private ScheduledReport getScheduledReport(ResultSet rs) throws SQLException {
        ScheduledReport sr = new ScheduledReport();
        sr.setId(rs.getInt("id"));
        sr.setNextExecution(rs.getLong("firstexec"));
        sr.setLastExecution(rs.getLong("lastexec"));
        sr.setInterval((int) rs.getLong("intervall"));
        sr.setDeletedAt(rs.getLong("geloeschtam"));
        sr.setLockedAt(rs.getLong("gesperrtam"));
        sr.setLockedBy(rs.getInt("gesperrtvon"));
        sr.setName(rs.getString("name"));
        sr.setChangedAt(rs.getLong("changedat"));
        sr.setChangedBy(rs.getInt("changedby"));
        return sr;
    }

    /**
     * Runs one report on a copy of scheduledReport, so the caller's object keeps its old times.
     * Exceptions are logged here and do not reach the caller.
     */
    @Override
    public void generateReport(Connection con, ScheduledReport scheduledReport, Project project) throws SQLException {
        try {
            ScheduledReport sr = new ScheduledReport();
            sr.copy(scheduledReport);

            ReportElement re = sr.getReportElement();

            ScheduledReportElement sre = new ScheduledReportElement();
            sre.init(sr);
            ReportData.Client clientReportData = sre.getClientReportData();
            ReportData reportData = sre.getReportData(con, sr, clientReportData);

            // With no data nothing is sent or written and store is never reached. lastexec stays
            // unchanged, so getScheduled returns this report again.
            if (reportData == null) {
                return;
            }

            // Email and file output are separate switches on the element, so a run may produce
            // both, either or neither.
            if (re.isEmailEnabled()) {
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);

                    Email email = new Email();
                    // The header is printed before doReport, so the report body follows it in sw.
                    // The body is taken from sw only after both have written.
                    this.initEmailNew(email, pw, sr);
                    sre.doReport(con, pw, sr, reportData);
                    List<Attachment> atts = sre.attachOnMail(sr, reportData);
                    for (Attachment attachment : atts) {
                        email.addAttachment(attachment);
                    }
                    email.setBody(sw.toString());

                    // An element-level subproject is used as sender first, then the given project.
                    // With neither, only a warning is logged and no mail is sent.
                    if (re.getEmailFromSubprojectId() != -1) {
                        // The project id is looked up from the subproject only when the email has
                        // none and no project was passed.
                        if (email.getProjectId() <= 0 && project == null) {
                            int projectId = -1;
                            projectId = API.getServerAPI().getSubprojectAPI().load(con, re.getEmailFromSubprojectId(), true).getProjectId();
                            email.setProjectId(projectId);
                        }
                        API.getServerAPI().getSendAPI().sendDirectly(con, email, re.getEmailFromSubprojectId(),
                                false, false, false, false, false, // signiert, verschlüsselt etc. sind false!
                                false);
                    } else if (project != null) {
                        API.getServerAPI().getSendAPI().sendDirectlyFromProject(con, project.getId(), email,
                                false, false, false, false);
                    } else {
                        Log.logwarn("No EmailSettings definied!!! for report " + sr.getName());
                    }
                } catch (Exception e) {
                    Log.exception(e);
                }
            }
            if (re.isFileEnabled()) {
                sre.createFile(con, reportData, sr);
            }

            // The schedule advances even when mailing failed, so a failed mail is not retried on
            // the next poll.
            sr = calculateNextExceution(sr);
            store(con, sr);
        } catch (Exception e) {
            e.printStackTrace();
            Log.exception(e);
        }
    }

    /**
     * Moves the planned time into lastExecution before asking calcNextExecution for the following
     * one. lastExecution therefore gets the scheduled time, not the actual run time: with a next
     * execution of 1000 and a run at 1005, lastExecution becomes 1000. The same object is changed
     * and returned.
     */
    static ScheduledReport calculateNextExceution(ScheduledReport sr) {
        long lastExecution = sr.getNextExecution();
        sr.setLastExecution(lastExecution);
        long calculatedNextExecution = sr.calcNextExecution();
        sr.setNextExecution(calculatedNextExecution);
        return sr;
    }

    /**
     * Saves the report and its single element between the pre- and post-store control rules.
     * Reports with id 0 or an archive id above 0 are inserted under a new sequencer id. All others
     * are updated by id.
     */
    public void store(Connection con, ScheduledReport sr) throws SQLException
    {
        ServerObjectsControlRules.preReportStore(con, sr);

        if (sr.getId() == 0 || sr.getArchiveId() > 0) { // neu
            int newId = ServerSequencer.GetId("scheduledreport");
            // The insert does not write geloeschtam, while the update below writes the deleted
            // time from the object.
            String upd = "INSERT INTO scheduledreport (firstexec, lastexec, intervall, name, id) "
                    + " VALUES (?, ?, ?, ?, ?)";

            PreparedStatement ps = con.prepareStatement(upd);
            try {
                ps.setLong(1, sr.getNextExecution());
                ps.setLong(2, sr.getLastExecution());
                ps.setLong(3, sr.getInterval());
                ps.setString(4, sr.getName());
                ps.setInt(5, newId);
                // The new id is put on the object here, so the element statements below use it as
                // reportid.
                sr.setId(newId);

                ps.executeUpdate();
            } finally {
                DbUtils.closeQuietly(ps);
            }
        } else { // update
            String upd = "UPDATE scheduledreport "
                    + "SET firstexec = ?, lastexec = ?, intervall = ?, name = ?, geloeschtam = ? "
                    + "WHERE ID = ?";

            PreparedStatement ps = con.prepareStatement(upd);
            try {
                ps.setLong(1, sr.getNextExecution());
                ps.setLong(2, sr.getLastExecution());
                ps.setLong(3, sr.getInterval());
                ps.setString(4, sr.getName());
                ps.setLong(5, sr.getDeletedAt());
                ps.setInt(6, sr.getId());

                ps.executeUpdate();
            } finally {
                DbUtils.closeQuietly(ps);
            }
        }

        // The old element rows are deleted before one row is inserted again, so after a successful
        // save the report has exactly one element row.
        PreparedStatement del = con.prepareStatement("DELETE FROM reportelement WHERE reportid = ?");
        try {
            del.setInt(1, sr.getId());
            del.executeUpdate();
        } finally {
            DbUtils.closeQuietly(del);
        }

        // Element speichern.
        PreparedStatement ins;
        if(!MXProperties.isOracle()) {
            ins = con.prepareStatement("INSERT INTO reportelement(id, reportid, classname, configuration) VALUES (?, ?, ?, ?)");
        } else {
            // Oracle: Blob wird nach dem Insert separat gesetzt
            ins = con.prepareStatement("INSERT INTO reportelement(id, reportid, classname, configuration) VALUES (?, ?, ?, empty_blob())");
        }
        try {
            ReportElement re = sr.getReportElement();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                // A missing configuration is replaced on the element by empty Properties, so a
                // Properties text without entries is stored.
                if (re.getConfiguration() == null) {
                    re.setConfiguration(new Properties());
                }
                re.getConfiguration().store(baos, "");
            } catch (IOException e) {
                Log.exception(e);
            }
            ins.setInt(1, 1); // für ein reportElement reicht die eins
            ins.setInt(2, sr.getId()); // scheduled report id
            String className = re.getClassName();
            byte[] buffer = baos.toByteArray();
            IOUtils.closeQuietly(baos);
            if (!MXProperties.isOracle()) {
                ins.setString(3, className);
                ins.setBytes(4, buffer);
                ins.executeUpdate();
            } else {
                // Oracle stores an empty string as NULL, so a single space is written instead.
                className = className.isEmpty() ? " " : className;
                ins.setString(3, className);
                ins.executeUpdate();

                // The element id is fixed at 1 to match the row inserted above. The blob handler
                // binds the buffer as parameter 1 under the same key that getReportElement reads
                // with.
                String upd = "UPDATE reportelement SET configuration=? WHERE id=1 and reportid="
                        + sr.getId();

                PreparedStatement blobStmt = con.prepareStatement(upd);
                try {
                    BlobHandlerFactory.getBlobHandler().insertBlob(blobStmt, 1, buffer, 1, sr.getId(), BLOB_HANDLER_SUFFIX);
                    blobStmt.executeUpdate();
                } finally {
                    DbUtils.closeQuietly(blobStmt);
                }
            }
        } finally {
            DbUtils.closeQuietly(ins);
        }

        ServerObjectsControlRules.postReportStore(con, sr);
    }

    /**
     * Sets recipients and subject and writes the HTML header into pw. Semicolon-separated
     * addresses become comma-separated, the subject is the report name, and the title cell prints
     * sr through its toString. The layout's ICON resource is attached as a PNG and referenced by
     * its absolute file path in an img tag.
     */
    private final IEmail initEmailNew(IEmail email, PrintWriter pw, ScheduledReport sr) throws IOException {
        email.setTo(sr.getReportElement().getEmailTo().replaceAll(";", ","));
        email.setSubject(sr.getName());

        PrintWriter htmlPrinter = pw;

        htmlPrinter.println("<html><body style=\"font-family: Arial; font-size: 10px;\">");
        htmlPrinter.println("<table cellspacing=\"0\" cellpadding=\"0\" border=\"0\" width=\"800\" style=\"font-family: Arial; font-size: 10px;\">");
        htmlPrinter.println("<tr><td style=\"background-color: #d4dff3;\">");

        byte[] byteArr = LayoutFactory.getLayout().getResource("ICON");
        String path = ServerUtil.addAttachmentToEmailAndGetAbsolutetPath(email, byteArr, "image/png", ".png");
        htmlPrinter.println("<img src=\"file:" + path + "\"></td>");
        htmlPrinter.println("<td colspan=\"2\" style=\"background-color: #d4dff3; font-size: 14px;\"><b>"
                + sr + "</b></td></tr>");
        htmlPrinter.println("<tr><td colspan=\"3\">&nbsp;</td></tr>");

        return email;
    }

    /**
     * Returns every non-deleted report with its element loaded, each through one extra query in
     * loadElements.
     */
    @Override
    public List<ScheduledReport> getReportListe(Connection con, int operatorId) throws SQLException {
        List<ScheduledReport> result = new ArrayList<ScheduledReport>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = con.prepareStatement("SELECT sr.* from scheduledreport sr WHERE sr.geloeschtam = 0");
            rs = ps.executeQuery();

            while (rs.next()) {
                ScheduledReport sched = this.getScheduledReport(rs);
                loadElements(con, sched);
                result.add(sched);
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
        return result;
    }

    /**
     * Searches non-deleted reports by name. param must hold the search text as its first element.
     * setWildCards turns that text into the LIKE pattern, which is encoded with UTFCodec before
     * binding.
     */
    public List<ScheduledReport> getReport(Connection con, List<Object> param) throws SQLException {
        List<ScheduledReport> result = new ArrayList<ScheduledReport>();

        String qry = "SELECT sr.* from scheduledreport sr WHERE sr.geloeschtam = 0 AND sr.name LIKE ?";
        String text = setWildCards((String) param.get(0), true);
        PreparedStatement ps = con.prepareStatement(qry);
        ResultSet rs = null;
        try {
            ps.setString(1, UTFCodec.encode(text));
            rs = ps.executeQuery();

            while (rs.next()) {
                ScheduledReport sched = this.getScheduledReport(rs);
                loadElements(con, sched);
                result.add(sched);
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
        return result;
    }
}
