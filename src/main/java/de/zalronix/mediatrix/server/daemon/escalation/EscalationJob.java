/*
 * Escalates overdue customer questions (`frage` rows) for either a whole project or one
 * subproject, as a job whose `run` is called repeatedly. `execute` pings service control,
 * registers a monitoring status and checks the hour gate in `toExecute`. It then takes one pooled
 * connection with autocommit off and processes each subproject in a fixed order: service level,
 * externally forwarded questions, then time escalation levels 1, 2 and 3. These steps update
 * question rows and write HTML rows into one `EmailWithPrintWriter` per operator, kept in a map
 * shared by all subprojects of the run. `sendMails` then closes and sends those mails.
 * Service-level warning state lives in instance fields, and the hour gate lives in a static map
 * keyed per project or subproject.
 */
package de.zalronix.mediatrix.server.daemon.escalation;

import de.zalronix.base.Global;
import de.zalronix.base.MXProperties;
import de.zalronix.base.MediatrixServerBundle;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.MediatrixServerAPI;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerEscalationDemon;
import de.zalronix.mediatrix.api.interfaces.extensions.IMediatrixExtension;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.OperationalTime;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.rule.Rule;
import de.zalronix.mediatrix.modules.businessrules.ExtensionDirectory;
import de.zalronix.mediatrix.modules.businessrules.tools.RuleHelper;
import de.zalronix.mediatrix.modules.businessrules.tools.ServerRuleInvoker;
import de.zalronix.mediatrix.modules.rmi.servicecontrol.ServiceControlClient;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.connect.SqlInBuilder;
import de.zalronix.mediatrix.server.connect.TransformList;
import de.zalronix.mediatrix.server.daemon.helper.AbstractSubprojectDaemonJob;
import de.zalronix.mediatrix.server.daemon.helper.ProjectSubprojectWrapper;
import de.zalronix.mediatrix.server.util.ServerUtil;
import de.zalronix.monitoring.Monitoring;
import de.zalronix.monitoring.MonitoringStatus;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.mail.EmailException;

/**
 * Job for escalation of questions. One job handles either a whole project with all of its subprojects or a single
 * subproject.
 */
public class EscalationJob extends AbstractSubprojectDaemonJob {
    /**
     * Holds the user-visible texts and header templates. Placeholders such as {0} and {1} in keys
     * like esc.level1.head are filled with plain String.replace, not MessageFormat, so any other
     * placeholder syntax is left untouched.
     */
    private final ResourceBundle bundle = MediatrixServerBundle.getBundle("de/zalronix/mediatrix/server/demon/Demon");
    /**
     * Used only to format timestamps into the log text that checkTimeEscalation builds and that
     * escalateQuestions writes into the question log.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("EEE d. MMM  yyyy, HH:mm:ss ");
    /**
     * Level number 4 selects the yellow service-level header (esc.levelserv.head) in
     * writeEscalationHeader and is the level passed to the rule by reStatusExtern; the header for
     * externally forwarded questions uses level 5 instead.
     */
    private static final int LEVEL_EXTERN = 4;
    // Variablen für Service Levels
    private boolean serviceLevelFlag = false; //true, wenn Servicelevelmail bereits abgeschlickt wurde
    /**
     * Zeitpunkt des Versendens der Service-Level-Warnung für max. 24 Stunden. Damit wird verhindert, dass eine
     * Warnung endlos wiederholt wird, falls das Service-Level nicht erreicht wird!
     */
    private long serviceLevelStartZeit = 0;
    /**
     * The gate set in toExecute, kept per project or subproject. It is static so that it survives
     * the jobs being created anew when the update checker re-initialises them.
     */
    private static final Map<String, Long> ESCALATION_GATES = new HashMap<>();
    /**
     * Fixed at construction: true when the job has no subproject. It picks escalateProject over
     * escalateSubproject and the "P" prefix over the "S" prefix for the gate key.
     */
    private final boolean projectBasedEscalation;

    /**
     * A wrapper whose subproject is null produces a project-wide job covering every subproject
     * that escalateProject loads.
     */
    public EscalationJob(String unitName, ProjectSubprojectWrapper wrapper) {
        this(unitName, wrapper.getProject(), wrapper.getSubproject());
    }

    private EscalationJob(String unitName, Project project, Subproject subproject) {
        super(unitName, project, subproject);
        // A null subproject is the only thing that makes the job project-based; there is no
        // separate switch.
        projectBasedEscalation = subproject == null;
    }

    @Override
    public void run() {
        // Every Exception is logged here, so a failed run does not propagate to whoever calls run,
        // and the next call starts fresh.
        try {
            execute();
        } catch (Exception e) {
            Log.exception(e);
        }
    }


    private void execute() {
        try {
            // The unit name is set on the shared unit info before any logging or database work of
            // this run.
            UnitDirectory.getInstance().getUnitInfo().setUnitName(unitName);
            Log.message("EscalationJob running for unit " + unitName + " and project " + project.getName());

            ServiceControlClient scc = new ServiceControlClient("ityxescalation");
            Monitoring monitoring = Monitoring.getMonitoring();
            // The service-control ping and the monitoring status happen on every call, even when
            // the hour gate stays closed and nothing is escalated.
            scc.ping("");
            // The same status object is added before the work, again at the end, and again inside
            // escalateSubproject for locked subprojects.
            MonitoringStatus mstatus = new MonitoringStatus("EscaltionThread", "", 2, "");
            monitoring.addMonitoringStatus(mstatus);
            // When the gate is closed, no connection is taken from the pool and nothing is
            // queried.
            if (toExecute()) {
                IConnectionPool pool = DBConnectionPoolFactory.getPool();
                Connection con = null;
                try {
                    con = pool.getCon();
                    // With autocommit off, the final commit or rollback covers only the work done
                    // since the most recent intermediate commit. Several steps
                    // (escalateSubproject, escalateQuestions, updateEmailReport,
                    // checkExternServiceLevel) commit on their own, so a rollback here cannot undo
                    // questions that were already escalated.
                    con.setAutoCommit(false);
                    // With cleanescalation=1, questions whose eskalationstart is 0 get the current
                    // time. This runs on a separate pooled connection that commits by itself,
                    // before the escalation queries read eskalationstart.
                    if (Global.getProperty("cleanescalation", "0").equals("1"))
                        updateEskalationsStartFromFrage();

                    if (projectBasedEscalation) {
                        escalateProject(con, monitoring, mstatus, project);
                    } else {
                        escalateSubproject(con, monitoring, mstatus, subroject);
                    }
                    con.commit();
                } catch (Exception ex) {
                    Log.exception(ex, true);
                    Log.debug("escalationDemon.rollBack() START");
                    if (con != null) {
                        try {
                            con.rollback();
                        } catch (SQLException ex1) {
                            Log.debug("Couldn't roll back transaction on database-server");
                            Log.exception(ex1, true);
                            Log.debug("rollBack SQLException 1");
                        }
                    }
                    Log.debug("escalationDemon.rollBack() END");
                } finally {
                    // Runs even when getCon threw, so releaseCon can receive a null connection
                    // here.
                    pool.releaseCon(con);
                }
            }
            monitoring.addMonitoringStatus(mstatus);

        } catch (Exception ex) {
            Log.exception(ex);
        }
    }

    /**
     * Without an "eschour" property, every call runs. Otherwise a run happens only during that
     * hour of day, and opening the gate blocks the same key for 6,000,000 ms (100 minutes).
     * Example: eschour=7; a call at 07:05 stores 08:45 and returns true; a call at 07:30 sees a
     * gate in the future and returns false; from 08:00 the hour no longer matches, so the next run
     * is at 07:00 the next day. A non-numeric eschour throws inside the try and yields true on
     * every call.
     */
    private boolean toExecute() {
        String hour = Global.getProperty("eschour", "");
        if (hour.length() > 0) {
            try {
                int t_hour = Integer.parseInt(hour);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                Log.message("Escalation check, hour: " + cal.get(Calendar.HOUR_OF_DAY));

                // Project and subproject ids are prefixed differently, so project 5 and subproject
                // 5 get separate gates.
                String gateKey = projectBasedEscalation ? "P" + project.getId() : "S" + subroject.getId();
                // The map is static and shared by all job instances, so reading and setting a gate
                // happen under one lock and two jobs for the same key cannot both pass.
                synchronized (ESCALATION_GATES) {
                    Long gate = ESCALATION_GATES.get(gateKey);
                    if (t_hour == cal.get(Calendar.HOUR_OF_DAY) && (gate == null || gate < System.currentTimeMillis())) {
                        ESCALATION_GATES.put(gateKey, System.currentTimeMillis() + 6000000);
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                Log.exception(e);
                return true;
            }

        }
        return true;
    }

    /**
     * Public entry point for a single subproject. It uses its own mail map and sends the mails
     * right after escalating, so the mails cover only this subproject.
     */
    public void escalateSubproject(Connection con, Monitoring monitoring, MonitoringStatus mstatus, Subproject subproject)
            throws SQLException {
        Map<Operator, EmailWithPrintWriter> preparedEmails = new HashMap<>();
        escalateSubproject(con, monitoring, mstatus, subproject, preparedEmails);
        sendMails(con, preparedEmails);
    }

    /**
     * A locked subproject (getLockedAt > 0) is skipped after refreshing the monitoring status. The
     * three escalation person lists are loaded onto the subproject first because every check below
     * reads them. Escalation sets eskstufe but leaves eskalationstart, and level 2 selects
     * eskstufe 1 by eskalationstart. So a question older than both the level-1 and level-2 times
     * can move up two levels in the same pass.
     */
    private void escalateSubproject(Connection con, Monitoring monitoring, MonitoringStatus mstatus, Subproject subproject,
                                    Map<Operator, EmailWithPrintWriter> preparedEmails) throws SQLException {
        if (subproject.getLockedAt() > 0) {
            monitoring.addMonitoringStatus(mstatus);
            return;
        }
        API.getServerAPI().getSubprojectAPI().loadEscalationPersonLevel1(con, subproject);
        API.getServerAPI().getSubprojectAPI().loadEscalationPersonLevel2(con, subproject);
        API.getServerAPI().getSubprojectAPI().loadEscalationPersonLevel3(con, subproject);
        // Must run before checkServiceLevelEscalation: it releases the service-level warning flag
        // once 24 hours have passed.
        markServiceLevelTime();
        // These checks pass the job's `project` field, not a parameter. For a project-based job it
        // is the same object escalateProject received.
        checkServiceLevelEscalation(con, project, subproject, preparedEmails);
        checkExternServiceLevel(con, project, subproject, preparedEmails);
        checkTimeEscalationStufe1(con, project, subproject, preparedEmails);
        checkTimeEscalationStufe2(con, project, subproject, preparedEmails);
        checkTimeEscalationStufe3(con, project, subproject, preparedEmails);
        // Committing per subproject keeps one subproject's updates even if a later subproject
        // throws and execute rolls back.
        con.commit();
    }

    /**
     * insertMissingOperators must run first, because it closes the current table and opens one
     * more. The closing tags written here end whichever table is open last. build copies the
     * collected HTML into the body, so nothing written to the printer afterwards is sent. A
     * failure while sending one mail leaves the rest of the map unsent.
     */
    private void sendMails(Connection con, Map<Operator, EmailWithPrintWriter> preparedEmails) throws SQLException {
        insertMissingOperators(preparedEmails);
        for (EmailWithPrintWriter email : preparedEmails.values()) {
            email.getHtmlPrinter().println("</table>");
            email.getHtmlPrinter().println("</body></html>");
            email.getHtmlPrinter().flush();
            email.build();
            // Every mail is sent through the job's own project id, whichever subproject produced
            // its rows.
            API.getServerAPI().getSendAPI().sendDirectlyFromProject(con, project.getId(), email, false, false, false, false);
            Log.message("===> Mail gesendet an " + email.getTo());
        }
    }


    /**
     * Reloads the subprojects into the project on every run, so subprojects added since the last
     * run are included. Using one shared map means each operator gets a single mail with sections
     * from all subprojects.
     */
    public void escalateProject(Connection con, Monitoring monitoring, MonitoringStatus mstatus, Project project)
            throws SQLException {
        project.setSubprojects(API.getServerAPI().getProjectAPI().loadSubprojects(con, project.getId(), true));
        Map<Operator, EmailWithPrintWriter> preparedEmails = new HashMap<>();
        Log.debug("=> Escalation Projekt " + project.getName());
        for (Subproject subproject : project.getSubprojects()) {
            escalateSubproject(con, monitoring, mstatus, subproject, preparedEmails);
        }
        sendMails(con, preparedEmails);
    }


    /**
     * Appends a list of all operators which are inactive or deleted to the prepared emails of exactly these
     * operators. Such emails are addressed to the admins instead (see initEmail).
     *
     * @param emails the prepared emails by operator
     */
    private void insertMissingOperators(Map<Operator, EmailWithPrintWriter> emails) {
        List<Operator> missingOperators = new ArrayList<>();
        for (Operator operator : emails.keySet()) {
            // An operator counts as missing when inactive or deleted (getDeletedAt != 0).
            // initEmail has already addressed such an operator's mail to the admins.
            if ((operator.isActive() && operator.getDeletedAt() == 0) || missingOperators.contains(operator)) continue;

            missingOperators.add(operator);
        }
        if (!missingOperators.isEmpty()) {
            for (Operator operator : emails.keySet()) {
                if (missingOperators.contains(operator)) {
                    EmailWithPrintWriter email = emails.get(operator);
                    PrintWriter htmlPrinter = email.getHtmlPrinter();
                    // Closes the entry table before writing the heading and a new three-column
                    // table; sendMails closes that new table.
                    htmlPrinter.println("</table>");

                    String string = bundle.getString("escalationDemon.TX71");
                    htmlPrinter.println("<br><h3>" + string + "</h3>");
                    htmlPrinter.println("<table>");
                    htmlPrinter.println("<tr style=\"font-family: Arial; font-size: 12px;\">" + "<td width=50>ID</td>" + "<td width=100>Name</td>" + "<td >E-Mail</td>" + "</tr>");
                    // Each affected mail lists all missing operators found in this run, not only
                    // the one it is keyed by.
                    for (Operator operator1 : missingOperators) {
                        htmlPrinter.println("<tr style=\"font-family: Arial; font-size: 10px;\"><td width=50>" + operator1.getId() + "</td>" + "<td width=100>" + operator1.getName() + "</td>" + "<td >" + operator1.getEmail() + "</td></tr>");
                    }
                }
            }
        }
    }


    /**
     * Collects one mail's HTML in memory while the checks write rows into it. The writers are
     * transient, so serialising the Email would not carry the unfinished HTML. The body stays
     * unset until build is called.
     */
    private static class EmailWithPrintWriter extends Email {
        private static final long serialVersionUID = 4206658438625990713L;
        private final transient StringWriter sw = new StringWriter();
        private final transient PrintWriter pw = new PrintWriter(sw);

        private PrintWriter getHtmlPrinter() {
            return pw;
        }

        /**
         * Takes a snapshot of everything printed so far. sendMails flushes the PrintWriter first
         * so that no buffered text is lost.
         */
        private void build() {
            setBody(sw.toString());
        }
    }

    /**
     * Clears serviceLevelFlag once 86,400,000 ms (24 h) have passed since the last warning, which
     * allows a new warning. The start time itself is never reset. The flag belongs to the job
     * instance, not to a subproject, so in a project-based job one subproject's warning also mutes
     * the others until it is cleared.
     */
    private void markServiceLevelTime() {
        if (serviceLevelStartZeit != 0) {
            if ((serviceLevelStartZeit + 24 * 60 * 60 * 1000) <= System.currentTimeMillis()) {
                serviceLevelFlag = false;
            }
        }
    }

    /**
     * Addresses the mail to the operator when active and not deleted; otherwise it goes to the
     * project admins, or to all admins. Then it writes the opening HTML and the title row. Any
     * exception is only logged, so the mail can still be filled and sent without a recipient or
     * header.
     */
    private void initEmail(Connection con, Project project, EmailWithPrintWriter email, Operator m, String subject) {

        try {

            // With dbg.escmail=1, a stack trace is printed to stderr each time a mail is created,
            // showing which check created it.
            if ("1".equals(Global.getProperty("dbg.escmail", "0")))
                new Exception("WHERE INITED").printStackTrace();

            if ((m.isActive()) && (m.getDeletedAt() == 0)) {
                email.setTo(m.getEmail());
            } else {
                // an dieser Stelle an alle Projektadmins eine e-mail senden.
                setAdminEmails(con, project, email);
            }

            email.setSubject(subject);

            email.getHtmlPrinter().println("<html><body style=\"font-family: Arial; font-size: 10px;\">");
            email.getHtmlPrinter().println("<table cellspacing=\"0\" cellpadding=\"0\" border=\"0\" " + "width=\"800\" style=\"font-family: Arial; font-size: 10px;\">");

            email.getHtmlPrinter().println("<tr><td style=\"background-color: #d4dff3;\" colspan=\"2\">");
            // The layout icon is attached to the mail, and the img tag points at the attachment's
            // absolute path as a file: URL.
            byte[] byteArr = LayoutFactory.getLayout().getResource("ICON");
            String path = ServerUtil.addAttachmentToEmailAndGetAbsolutetPath(email, byteArr, "image/png", ".png");
            email.getHtmlPrinter().println("<img src=\"file:" + path + "\"></td>");
            email.getHtmlPrinter().println("<td colspan=\"6\" style=\"background-color: #d4dff3; font-size: 14px;\">" + "<b>" + subject + "</b></td></tr>");
            email.getHtmlPrinter().println("<tr><td colspan=\"8\">&nbsp;</td></tr>");

        } catch (Exception e) {
            Log.exception(e);
        }

    }

    /**
     * Sets the addresses of the admins of the current project as recipients; if the project has no admins, the
     * addresses of all admins are used.
     *
     * @param con
     * @param project
     * @param email
     *
     * @throws SQLException
     * @throws EmailException
     */
    private void setAdminEmails(Connection con, Project project, EmailWithPrintWriter email) throws SQLException,
            EmailException {
        List<Operator> users;
        users = API.getServerAPI().getOperatorAPI().getProjectAdmin(con, project.getId());
        // A null or empty project-admin list falls back to all admins.
        if (users == null || users.size() == 0) {
            users = API.getServerAPI().getOperatorAPI().getAdmin(con);
        }
        // Builds a list with a leading comma that is then dropped. Example: admins a@x and b@y
        // give ",a@x,b@y", which becomes "a@x,b@y". With no admins the string is empty, and the
        // recipient is not set at all.
        StringBuffer string = new StringBuffer();
        for (Operator operator : users) {
            string.append(",");
            string.append(operator.getEmail());
        }
        String emailAdr = string.toString();
        if (emailAdr.startsWith(",")) {
            email.setTo(emailAdr.substring(1));
        }
    }

    /**
     * Writes a spacer row, then one coloured header row for the level. Levels 1–3 fill {0} with
     * the subproject name and {1} with that level's maximum age. Level 5 reuses the level-1
     * maximum age. Level 4 has no placeholders. Any other level writes only the spacer row.
     */
    public void writeEscalationHeader(EmailWithPrintWriter email, Subproject tp, int level) {
        PrintWriter pw = email.getHtmlPrinter();
        Log.message("ESC:> Write Header Level " + level);
        pw.println("<tr><td colspan=\"8\">&nbsp;</td></tr>");
        if (level == 1) {
            pw.println("<tr><td valign=\"center\" height=\"18\" colspan=\"8\" ");
            pw.println("style=\"border-bottom: 4px solid #ff00ff; font-size: 12px;\">");
            pw.println(bundle.getString("esc.level1.head").replace("{0}", tp.getName()).replace("{1}", tp.getMaxAge() + ""));
            pw.println("</td></tr>");
        } else if (level == 2) {
            pw.println("<tr><td valign=\"center\" height=\"18\" colspan=\"8\" ");
            pw.println("style=\"border-bottom: 4px solid #ff0000; font-size: 12px;\">");
            pw.println(bundle.getString("esc.level2.head").replace("{0}", tp.getName()).replace("{1}", tp.getMaxAge2() + ""));
            pw.println("</td></tr>");
        } else if (level == 3) {
            pw.println("<tr><td valign=\"center\" height=\"18\" colspan=\"8\" ");
            pw.println("style=\"border-bottom: 4px solid #ff0000; font-size: 12px;\">");
            pw.println(bundle.getString("esc.level3.head").replace("{0}", tp.getName()).replace("{1}", tp.getMaxAge3() + ""));
            pw.println("</td></tr>");
        } else if (level == LEVEL_EXTERN) {
            pw.println("<tr><td valign=\"center\" height=\"18\" colspan=\"8\" ");
            pw.println("style=\"border-bottom: 4px solid #FFEA05; font-size: 12px;\">");
            pw.println(bundle.getString("esc.levelserv.head"));
            pw.println("</td></tr>");
        } else if (level == 5) {
            pw.println("<tr><td valign=\"center\" height=\"18\" colspan=\"8\" ");
            pw.println("style=\"border-bottom: 4px solid #ff8800; font-size: 12px;\">");
            pw.println(bundle.getString("esc.levelext.head").replace("{0}", tp.getName()).replace("{1}", tp.getMaxAge() + ""));
            pw.println("</td></tr>");
        }

        pw.flush();
    }

    private void writeEscalationSLEntry(EmailWithPrintWriter email, Subproject tp, float sl, float servicelevel) {
        PrintWriter pw = email.getHtmlPrinter();

        // DecimalFormat with '%' multiplies by 100, and the German symbols use a comma. Example:
        // sl 0.75 prints "75,0%", and a target of 0.8 prints "80,0%".
        NumberFormat nf = new DecimalFormat("#0.0%", new DecimalFormatSymbols(Locale.GERMANY));
        pw.print("<tr><td colspan=2 width=42>");
        pw.println("SL: " + nf.format(sl));
        pw.println("</td><td>");
        pw.println(tp.getName());
        pw.println("</td><td colspan=6>");
        pw.println(bundle.getString("esc.levelserv.note").replace("{0}", nf.format(servicelevel)));
        pw.println("</td></tr>");
    }

    /**
     * Writes one eight-cell row: type icon, priority icon, mail date, sender, subject, raw type
     * number, localised status and question id. Each call attaches its two icons to the mail
     * again, so a mail gains two attachments per row.
     */
    private void writeEscalationEntry(EmailWithPrintWriter email, Question question) throws EmailException, IOException {
        PrintWriter pw = email.getHtmlPrinter();

        // Uses the server's default locale for the mail date, unlike the fixed German number
        // format in writeEscalationSLEntry.
        final DateFormat df = DateFormat
                .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                        Locale.getDefault());

        pw.print("<tr><td width=18>");
        byte[] byteArr;
        // icon by question type: 0 mail, 1 fax, 2 sms, 3 voice, 4 chat, 5 phone, 6 letter, 7 document
        switch (question.getType()) {
            case 0:
                byteArr =
                        LayoutFactory.getLayout().getResource("STATUS_MAIL_N");
                break;
            case 1:
                byteArr =
                        LayoutFactory.getLayout().getResource("STATUS_FAX_N");
                break;
            case 2:
                byteArr =
                        LayoutFactory.getLayout().getResource("STATUS_SMS_N");
                break;
            case 3:
                byteArr =
                        LayoutFactory.getLayout().getResource("STATUS_VOICE_N");
                break;
            case 4:
                byteArr =
                        LayoutFactory.getLayout().getResource("STATUS_CHAT_N");
                break;
            case 5:
                byteArr =
                        LayoutFactory.getLayout().getResource("STATUS_PHONE_N");
                break;
            case 6:
                byteArr =
                        LayoutFactory.getLayout().getResource("STATUS_BRIEF_N");
                break;
            case 7:
                byteArr =
                        LayoutFactory.getLayout().getResource("STATUS_DOC_N");
                break;
            // Types not listed look up a key built from the number itself. Example: type 9 uses
            // "STATUS_9_N".
            default:
                byteArr =
                        LayoutFactory.getLayout().getResource("STATUS_" + question.getType() + "_N");
                break;

        }
        String path =
                ServerUtil.addAttachmentToEmailAndGetAbsolutetPath(email, byteArr, "image/png", ".png");
        pw.println("<img src=\"file:" + path + "\">");
        pw.println("</td><td width=24>");
        // The priority icon key is built directly from the priority number, for example
        // "MX_PRIO_4".
        byte[] priorityIcon = LayoutFactory.getLayout().getResource("MX_PRIO_" + question.getPriority());
        String priorityPath = ServerUtil.addAttachmentToEmailAndGetAbsolutetPath(email, priorityIcon, "image/png", ".png");
        pw.println("<img src=\"file:" + priorityPath + "\">");
        pw.println("</td><td width=100>");
        // getEmailDate is in epoch milliseconds.
        pw.println(df.format(new Date(question.getEmailDate())));
        pw.println("</td><td  width=160>");
        // Sender and subject come from the incoming mail and are escaped before going into the
        // HTML; the other cells are numbers, dates or bundle texts.
        pw.println(escapeHtml(question.getFrom()));
        pw.println("</td><td >");
        pw.println(escapeHtml(question.getSubject()));
        pw.println("</td><td >");
        pw.println(question.getType());
        pw.println("</td><td > ");
        // The status text is looked up as "esc." plus the stored status. A status with no matching
        // key throws MissingResourceException out of this method.
        pw.println(bundle.getString("esc." + question.getStatus()));
        pw.println(" </td><td >");
        pw.println(question.getId());
        pw.println("</td>");
        pw.println("</tr>");
    }

    /**
     * Replaces the five HTML-special characters and keeps everything else. Example: a<b & "c"
     * becomes a&lt;b &amp; &quot;c&quot;. Null input returns null, and PrintWriter.println then
     * prints the text "null".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Selects the subproject's externally forwarded, undeleted questions that also match the
     * escalationsArt SQL fragment, which is inserted verbatim. It builds a text report from them,
     * then resets each question to wiedervorlage with no reservation, a resubmission time of now
     * and priority 4. eskalationstart moves forward by externalAge minutes, for example 120
     * minutes adds 7,200,000 ms. Returns the report, which is just the separator and newline when
     * nothing matched.
     */
    private String reStatusExtern(Connection con, Project project,
                                  Subproject subproject, String escalationsArt) throws SQLException {
        final String update =
                "update frage set status='wiedervorlage', reserviertfuer=0, " +
                        "wiedervorlagezeit=?, eskalationstart = eskalationstart + ?, prioritaet=4 " +
                        "where id=?";
        final String sqlInsertLog = "insert into mitarbeiterlog (mitarbeiterid, " +
                "frageid, antwortid, aktion, parameter, zeit) values ( ?, ?, 0, 2, '', ?)";

        StringBuffer retVal = new StringBuffer();
        retVal.append("\n##########################################################");
        Statement stSelect = null;
        ResultSet rs = null;
        try {
            int frageId;
            List<Integer> qidList = new ArrayList<>();

            stSelect = con.createStatement();
            String externeFrage =
                    "SELECT frage.id, email.sender, email.subject, frage.weitergeleitetan " +
                            "FROM frage, email  WHERE frage.emailid = email.id"
                            + " and frage.status='extern-weitergeleitet'" + " and frage.teilprojektid="
                            + subproject.getId() + " and frage.geloeschtam =0" + " and frage.orgin=0" + " and "
                            + escalationsArt;
            rs = stSelect.executeQuery(externeFrage);
            while (rs.next()) {
                frageId = rs.getInt(1);
                qidList.add(frageId);
                retVal.append(bundle.getString("escalationDemon.TX1"));
                retVal.append(bundle.getString("escalationDemon.TX2") + frageId);
                retVal.append(bundle.getString("escalationDemon.TX3") + rs.getString("sender"));
                retVal.append(bundle.getString("escalationDemon.TX4") + rs.getString("subject"));
                retVal.append(bundle.getString("escalationDemon.TX5") + rs.getString("weitergeleitetan"));
            }
            retVal.append("\n");

            // The result set has already been read into qidList, so the select is closed before
            // the update statements are prepared on the same connection.
            DbUtils.close(rs);
            DbUtils.close(stSelect);
            PreparedStatement stUpdate = con.prepareStatement(update);
            PreparedStatement stInsert = con.prepareStatement(sqlInsertLog);
            for (Integer questionId : qidList) {
                long time = System.currentTimeMillis();
                long addedToEscStart = subproject.getExternalAge() * 60000L;
                stUpdate.setLong(1, time);
                stUpdate.setLong(2, addedToEscStart);
                stUpdate.setInt(3, questionId);
                stUpdate.executeUpdate();

                // Each reset question gets one mitarbeiterlog row with the same timestamp as its
                // update.
                stInsert.setInt(1, 5);
                stInsert.setInt(2, questionId);
                stInsert.setLong(3, time);
                stInsert.executeUpdate();
            }

            DbUtils.closeQuietly(stUpdate);
            DbUtils.closeQuietly(stInsert);

            // The rule is invoked even when qidList is empty. Throwable is caught so that a
            // failing rule does not lose the updates above, which stay in the open transaction.
            Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, project.getId(), RuleHelper.getLongName(IServerEscalationDemon.class));
            try {
                ServerRuleInvoker.ServerEscalationDemon_zwischenbescheidSenden(rule, con, LEVEL_EXTERN, subproject.getId(), qidList);
            } catch (Throwable ex1) {
                Log.exceptionThrowable(ex1);
            }

        } catch (Exception ex) {
            // An SQL error is logged and the partial report is returned; updates already executed
            // remain uncommitted until the caller commits.
            Log.exception(ex, true);
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(stSelect);
        }
        return retVal.toString();
    }

    /**
     * Die Funktion prueft, ob es Fragen gibt, die Kunden warten. Wenn dies der Fall ist, wird diese Frage als
     * Kundenservicelevel gesetzt, damit im QQP solche Fragen hervorgehoben werden.
     *
     * @param con
     * @param teilprojektid
     * @param currentEscalTime
     */
    protected void checkKundenserviceLevel(Connection con, int teilprojektid,
                                           final long currentEscalTime) {
        // Called only by checkTimeEscalation at level 1, with the level-1 cutoff. Here the age is
        // measured by email.emaildate rather than eskalationstart. The flag is set only on
        // questions still at stage 0 with no eskalationsdatum and is never cleared here. Because
        // it runs before the working-time check, flags are set even outside escalation hours.
        Statement st = null;
        ResultSet rs = null;
        try {
            String sql; // hilfsquerystring
            List<Integer> questionIds = new ArrayList<>();
            int frageid;
            // Alle eskalierten Fragen auslesen, die Kunden warrten.
            sql =
                    "SELECT frage.id FROM frage, email "
                            + "WHERE frage.orgin = 0 AND frage.iseskalation = 0 AND "
                            + "frage.servicecenter = 0 AND "
                            + "frage.eskstufe = 0 AND frage.vorgangid > 0 AND "
                            + "frage.teilprojektid = "
                            + teilprojektid
                            + " "
                            + "AND frage.status <> 'erledigt' AND "
                            + "(frage.eskalationsdatum is null or frage.eskalationsdatum = 0) AND frage.geloeschtam = 0 "
                            + "AND frage.gesperrtam = 0 "
                            + "AND frage.emailid = email.id " + "AND email.emaildate <= "
                            + currentEscalTime;

            st = con.createStatement();
            rs = st.executeQuery(sql);
            while (rs.next()) {
                frageid = rs.getInt("id");
                questionIds.add(frageid);
            }
            rs.close();
            st.close();
            if (!questionIds.isEmpty()) {
                // A single UPDATE sets the flag for all collected ids through an IN list; with no
                // ids the update is skipped entirely.
                sql = "UPDATE frage SET kundenservicelevel = 1 WHERE" + SqlInBuilder.makeSQLInFromList("id", TransformList.numbersToStrings(questionIds), true);
                st = con.createStatement();
                st.executeUpdate(sql);
                st.close();
            }
        } catch (SQLException ex) {
            Log.exception(ex, true);
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);
        }
    }


    /**
     * Escalates questions forwarded to external parties that have been out longer than externalAge
     * minutes; an externalAge of 0 disables this check. Example: externalAge 60 sets the cutoff to
     * now − 3,600,000 ms. The selected ids are flagged, listed under a level-5 header in every
     * level-1 person's mail, and then sent back to wiedervorlage by reStatusExtern.
     */
    protected void checkExternServiceLevel(Connection con, Project project, Subproject subproject,
                                           Map<Operator, EmailWithPrintWriter> preparedEmails) {
        /**
         * Eskalation der Fragen, die von Fremdfirmen bearbeitet werden.
         */
        if (subproject.getExternalAge() == 0)
            return;
        long alarmtime = subproject.getExternalAge(); // in Minuten
        alarmtime *= 60 * 1000; // Millisekunden
        long currentEscalTime = System.currentTimeMillis() - alarmtime;
        Statement st = null;
        ResultSet rs = null;
        try {
            String sql; // hilfsquerystring
            List<Integer> qidList = new ArrayList<>();
            sql =
                    "SELECT frage.id FROM frage "
                            + "WHERE frage.orgin = 0 AND frage.iseskalation = 0 AND "
                            + "frage.servicecenter = 0 AND frage.vorgangid > 0 AND "
                            + "frage.teilprojektid = "
                            + subproject.getId()
                            + " "
                            + "AND frage.status = 'extern-weitergeleitet' "
                            + "AND frage.externweitergeleitet = 1  "
                            + "AND frage.geloeschtam = 0 "
                            + "AND frage.gesperrtam = 0 "
                            + (Global.getProperty("extescalation.correct", "true").equals("true") ?
                            " AND ( (frage.bearbeitungsende > 0 AND frage.bearbeitungsende <= " + currentEscalTime + ") OR " +
                                    "(frage.bearbeitungsende = 0 AND frage.eskalationstart <= " + currentEscalTime + ") )"
                            :
                            " AND frage.eskalationstart <= " + currentEscalTime)
                            + " ";
            st = con.createStatement();
            rs = st.executeQuery(sql);
            StringBuffer emailText = new StringBuffer(100 * 1024);
            while (rs.next()) {
                qidList.add(new Integer(rs.getInt("id")));
            }
            rs.close();
            st.close();

            if (!qidList.isEmpty()) {
                // Headers are written before any entry, so each mail shows the level-5 heading
                // above this subproject's rows.
                for (Operator operator : subproject.getEscalationPersonLevel1()) {
                    EmailWithPrintWriter email = preparedEmails.get(operator);
                    if (email == null) {
                        email = new EmailWithPrintWriter();
                        initEmail(con, project, email, operator, bundle.getString("esc.title").replace("{0}", project.getName()));
                        preparedEmails.put(operator, email);
                    }
                    writeEscalationHeader(email, subproject, 5);
                }
                for (Integer id : qidList) {
                    // Loads each question in full to fill the entry row.
                    Question question = API.getServerAPI().getQuestionAPI().load(con, id, false);
                    for (Operator operator : subproject.getEscalationPersonLevel1()) {
                        EmailWithPrintWriter email = preparedEmails.get(operator);
                        if (email == null) {
                            email = new EmailWithPrintWriter();
                            initEmail(con, project, email, operator, bundle.getString("esc.title").replace("{0}", project.getName()));
                            preparedEmails.put(operator, email);
                        }
                        try {
                            writeEscalationEntry(email, question);
                        } catch (EmailException e) {
                            Log.exception(e);
                        } catch (IOException e) {
                            Log.exception(e);
                        }
                    }
                }
                if (!qidList.isEmpty()) {
                    sql = "UPDATE frage SET externservicelevel = 1  WHERE" + SqlInBuilder.makeSQLInFromList("id", TransformList.numbersToStrings(qidList), true);
                    st = con.createStatement();
                    st.executeUpdate(sql);
                    st.close();
                }
                // Passing "externservicelevel = 1" resets every externally forwarded question of
                // the subproject that carries the flag, including the ones just flagged above.
                String externWarnings = reStatusExtern(con, project, subproject, " externservicelevel = 1 ");
                emailText.append(externWarnings);

                // The plain-text alarm mail is assembled here but only sent when oldescalation=1;
                // otherwise only the HTML mails carry the escalation.
                StringBuffer prolog = new StringBuffer();
                prolog.append(bundle.getString("escalationDemon.TX46"));
                prolog.append(project.getName());
                prolog.append(bundle.getString("escalationDemon.TX47"));
                prolog.append(subproject.getName());
                prolog.append('\n');
                prolog.append(qidList.size());
                prolog.append(" " + bundle.getString("escalationDemon.TX49"));
                prolog.append(subproject.getExternalAge());
                prolog.append(" " + bundle.getString("escalationDemon.TX50"));

                emailText.insert(0, prolog.toString());

                Email alarmmail = new Email();
                alarmmail.setSubject(bundle.getString("escalationDemon.TX70") + subproject.getName());
                alarmmail.setBody(emailText.toString());
                alarmmail.setFrom(subproject.getReplyAddress());
                alarmmail.setEmailDate(System.currentTimeMillis());

                Log.debug("Benachrichtigung der Personen:");

                if (Global.getProperty("oldescalation", "0").equals("1"))
                    sendAlarmMail(con, alarmmail, subproject.getEscalationPersonLevel1(), subproject);
                // Commits the flags and resets of this subproject before the time escalation
                // checks run.
                con.commit();
            }
        } catch (SQLException ex) {
            Log.exception(ex, true);
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);
        }
    }

    /**
     * Delegates using the subproject's own externalAge.
     */
    protected boolean testTimeEscalation(Connection con, int level,
                                         Subproject subproject, long currentEscalTime,
                                         long wiederworlagezeit) {
        return testTimeEscalation(con, level, subproject.getId(), currentEscalTime, wiederworlagezeit, subproject.getExternalAge());
    }

    /**
     * ermittelt, ob ueberhaupt eskaliert werden muss.
     */
    protected boolean testTimeEscalation(Connection con, int level,
                                         int teilprojektid, long currentEscalTime,
                                         long wiederworlagezeit, int externalAge) {
        boolean go = false;
        Statement st = null;
        ResultSet rs = null;
        try {
            String sqlStringFrage;
            sqlStringFrage =
                    "SELECT count(frage.id) "
                            + "FROM frage WHERE frage.orgin = 0 "
                            + "AND frage.iseskalation = 0 "
                            + "AND frage.eskstufe = "
                            + (level - 1)
                            + " "
                            + "AND frage.vorgangid > 0 "
                            + "AND frage.servicecenter = 0 "
                            + "AND frage.teilprojektid = "
                            + tosql(teilprojektid)
                            + " "
                            + "AND frage.geloeschtam = 0 "
                            + "AND frage.gesperrtam = 0 "
                            + (level == 1 ? "AND (frage.eskalationsdatum IS NULL OR frage.eskalationsdatum = 0) " : " ")
                            + "AND frage.eskalationstart <= " + tosql(currentEscalTime) + " "
                            + "AND frage.status <> 'erledigt' "
                            + "AND "
                            + "( "
                            + "("
                            + "frage.status <> 'wiedervorlage' "
                            +
                            (externalAge > 0 ? "AND frage.status <> 'extern-weitergeleitet' " : " ")
                            + ") "
                            + "OR "
                            + "("
                            + "frage.wiedervorlagezeit <= " + tosql(wiederworlagezeit) + " "
                            + "AND frage.wiedervorlagezeit > 0 "
                            + "AND frage.status = 'wiedervorlage' "
                            + ") "
                            + ")";
            st = con.createStatement();
            rs = st.executeQuery(sqlStringFrage);
            if (rs.next()) {
                if (rs.getInt(1) > 0)
                    go = true;
            }
            rs.close();
            st.close();
        } catch (Exception e) {
            Log.exception(e, true);
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(st);
        }
        return go;
    }

    /**
     * escaltime is the level's maximum age in minutes; 0 or less disables the level. Without
     * working times, the cutoffs are now − escaltime for eskalationstart and now − escaltime/10
     * for due resubmissions. Example: 60 minutes gives alarmtime 3,600,000 ms, an escalation
     * cutoff 60 minutes back and a resubmission cutoff 6 minutes back.
     */
    protected void checkTimeEscalation(Connection con, int level, Project project,
                                       Subproject subproject, Map<Operator, EmailWithPrintWriter> preparedEmails){
        /**
         * Zeiteskalation without questions, testcases, escalations.
         */
        OperationalTime ewz = subproject.getEscalationWeekTimes();
        int escaltime = getEscalationTime(level, subproject);
        if (escaltime <= 0)
            return;            // keine Eskalation der betreffenden Stufe.
        long alarmtime = escaltime; // in Minuten
        alarmtime *= 60 * 1000; // Millisekunden
        long currentTime = System.currentTimeMillis();
        long requeueTime = currentTime - alarmtime / 10;
        long currentEscalTime = currentTime - alarmtime;
        // Customer service-level flags are set before the working-time check, so they are set even
        // when no escalation happens now.
        if (level == 1)
            checkKundenserviceLevel(con, subproject.getId(),currentEscalTime);
        // With working times configured, nothing escalates outside the escalation window. Inside
        // it, both cutoffs are recomputed by OperationalTime from the minute counts; escaltime /
        // 10L is integer division, so 65 minutes gives 6.
        if (subproject.isWorkTime()) { // testen, ob arbeitszeit
            if (!ewz.isTimeToEscalation(currentTime)) {
                return;
            } else { // Zeitversetzung anwenden
                requeueTime = ewz.getEscalationTime((escaltime / 10L), currentTime);
                currentEscalTime = ewz.getEscalationTime(escaltime, currentTime);
            }
        }
        Statement query = null;
        ResultSet rsfrage = null;
        try {
            String sqlStringFrage;
            query = con.createStatement();
            // With escalation.ignoreEskalationsDatum=1, level 1 also picks questions that already
            // have an eskalationsdatum.
            boolean ignoreEskDatum = Global.getProperty("escalation.ignoreEskalationsDatum", "0").equals("1");

            sqlStringFrage = "SELECT id FROM frage WHERE orgin = 0 "
                    + "AND iseskalation = 0 AND eskstufe = " + (level - 1) + " AND servicecenter = 0 "
                    + "AND teilprojektid = " + tosql(subproject.getId()) + " AND geloeschtam = 0 AND gesperrtam = 0 "
                    + (ignoreEskDatum ? " " : (level == 1 ? "AND (eskalationsdatum IS NULL OR eskalationsdatum = 0) " : " "))
                    + "AND eskalationstart <= " + tosql(currentEscalTime) + " AND status <> 'erledigt' "
                    + "AND ((status <> 'wiedervorlage' "
                    + (subproject.getExternalAge() > 0 ?
                    " AND status <> 'extern-weitergeleitet')"
                    + " " : ") ")
                    + "OR (wiedervorlagezeit <= " + tosql(requeueTime) + " AND wiedervorlagezeit > 0 AND status = 'wiedervorlage'))";

            rsfrage = query.executeQuery(sqlStringFrage);
            List<Question> escalatedQuestions = new ArrayList<>();

            // Loads each id as a short question, one query per row, after the full id list has
            // been read.
            while (rsfrage.next()) {
                int qid = rsfrage.getInt(1);
                Question frg = API.getServerAPI().getQuestionAPI().loadQuestionShort(con, qid);
                escalatedQuestions.add(frg);
            }

            rsfrage.close();
            query.close();


            // With no due questions, nothing is written; in particular, no header is added to any
            // mail.
            if (escalatedQuestions.size() > 0) {
                List<Operator> persons = getEscalationPersons(level, subproject);
                String loginfo = "esctime(minutes): "+escaltime+" \nesctime(computed): "+sdf.format(new Date(currentEscalTime));
                escalateQuestions(con, level, project, subproject, escaltime, persons, escalatedQuestions, preparedEmails,loginfo);
            }
        } catch (Exception ex) {
            Log.debug("\nEskalationsdämon Zeiteskalation Stufe 1: " + ex.toString());
            Log.exception(ex, true);
        } finally {
            DbUtils.closeQuietly(rsfrage);
            DbUtils.closeQuietly(query);
        }
    }

    /**
     * Levels outside 1–3 fall back to the level-1 persons.
     */
    private List<Operator> getEscalationPersons(int level, Subproject subproject) {
        List<Operator> persons;
        switch (level) {
            case 1:
                persons = subproject.getEscalationPersonLevel1();
                break;
            case 2:
                persons = subproject.getEscalationPersonLevel2();
                break;
            case 3:
                persons = subproject.getEscalationPersonLevel3();
                break;
            default:
                persons = subproject.getEscalationPersonLevel1();
        }
        return persons;
    }

    /**
     * Levels outside 1–3 fall back to the level-1 maximum age.
     */
    private int getEscalationTime(int level, Subproject subproject) {
        int escaltime;
        switch (level) {
            case 1:
                escaltime = subproject.getMaxAge();
                break;
            case 2:
                escaltime = subproject.getMaxAge2();
                break;
            case 3:
                escaltime = subproject.getMaxAge3();
                break;
            default:
                escaltime = subproject.getMaxAge();
        }
        return escaltime;
    }


    /**
     * Used by the rule-based checks with escaltime 0 and no log info.
     */
    private void escalateQuestions(final Connection con, final int level, Project project, Subproject subproject, final int escaltime,
                                   final List<Operator> escalationPersonen, List<Question> escalatedQuestions, Map<Operator,
            EmailWithPrintWriter> preparedEmails) throws SQLException, EmailException, IOException {
        escalateQuestions(con,level,project,subproject,escaltime,escalationPersonen,escalatedQuestions,preparedEmails,"");
    }

    /**
     * A null list returns at once; an empty list writes nothing. Each question gets
     * eskalationsdatum = now and eskstufe = level, a log entry and a row in every person's mail,
     * and is committed on its own, so questions escalated earlier stay escalated if a later one
     * fails. The header is written only while handling the first question, before its row.
     */
    private void escalateQuestions(final Connection con, final int level, Project project, Subproject subproject, final int escaltime,
                                   final List<Operator> escalationPersonen, List<Question> escalatedQuestions, Map<Operator,
            EmailWithPrintWriter> preparedEmails, String loginfo) throws SQLException, EmailException, IOException {
        if (escalatedQuestions == null)
            return;
        StringBuffer emailText = new StringBuffer(100 * 1024);
        PreparedStatement ps = con.prepareStatement("update frage set eskalationsdatum=?, eskstufe=? where id = ?");
        boolean first = true;
        List<Integer> escalatedIds = new ArrayList<>();
        try {
            for (Question question : escalatedQuestions) {
                escalatedIds.add(question.getId());
                if (first) {
                    first = false;
                    for (Operator operator : escalationPersonen) {
                        EmailWithPrintWriter email = preparedEmails.get(operator);
                        if (email == null) {
                            email = new EmailWithPrintWriter();
                            initEmail(con, project, email, operator, bundle.getString("esc.title").replace("{0}", project.getName()));
                            preparedEmails.put(operator, email);
                        }
                        writeEscalationHeader(email, subproject, level);
                    }
                }
                ps.setLong(1, System.currentTimeMillis());
                ps.setInt(2, level);
                ps.setInt(3, question.getId());
                ps.executeUpdate();

                // The log text gains the cutoff details and the question's escalation start only
                // when loginfo is non-empty, which is the case on the time-based path.
                String logtmp = loginfo.length()>0 ? " info: "+loginfo+" \nescstart: "+sdf.format(new Date(question.getEscalationStart())) : "";
                API.getServerAPI().getQuestionAPI().writeLog(con, 5, question.getId(), 0, 24,
                        "Level-" + level + logtmp, false);

                for (Operator operator : escalationPersonen) {
                    EmailWithPrintWriter email = preparedEmails.get(operator);
                    if (email == null) {
                        email = new EmailWithPrintWriter();
                        initEmail(con, project, email, operator, bundle.getString("esc.title").replace("{0}", project.getName()));
                        preparedEmails.put(operator, email);
                    }
                    writeEscalationEntry(email, question);
                }
                con.commit();
            }
        } finally {
            DbUtils.closeQuietly(ps);
        }
        try {
            int count = escalatedIds.size();
            if (count > 0) {
                Log.message("-------------------------------------------- ");
                // Runs only when at least one question was escalated. It is followed by the
                // extension call, which receives a table with keys level, escfragen and tproid.
                sendIntermediateReply(con, level, subproject, escalatedIds);

                Hashtable<String, Object> ht = new Hashtable<>(5);
                ht.put("level", new Integer(level));
                ht.put("escfragen",escalatedIds);
                ht.put("tproid",subproject.getId());
                actionInExtension(con,ht);


                // The cleared list is the same object already handed to the rule and the
                // extensions, so anything that kept a reference now sees it empty.
                escalatedIds.clear();
                // When externalAge is 0 or less, checkExternServiceLevel did nothing, so
                // externally forwarded questions at stage 1 or higher are reset to wiedervorlage
                // here instead.
                if (subproject.getExternalAge() <= 0) {
                    String externWarnings = reStatusExtern(con, project, subproject,
                            " eskstufe >= 1 ");
                    emailText.append(externWarnings);
                }

                StringBuffer prolog = new StringBuffer();
                prolog.append(bundle.getString("escalationDemon.TX46"));
                prolog.append(project.getName());
                prolog.append(bundle.getString("escalationDemon.TX47"));
                prolog.append(subproject.getName());
                prolog.append('\n');
                prolog.append(count);
                // The rule-based path passes escaltime 0, so its alarm text has no prolog with
                // count and age.
                if(escaltime>0){
                    prolog.append(" " + bundle.getString("escalationDemon.TX49"));
                    prolog.append(escaltime);
                    prolog.append(" " + bundle.getString("escalationDemon.TX50"));
                    emailText.insert(0, prolog.toString());
                }
                Email alarmmail = new Email();
                alarmmail.setSubject(bundle.getString("escalationDemon.TX51") + level
                        + bundle.getString("escalationDemon.TX52") + subproject.getName());
                alarmmail.setBody(emailText.toString());
                alarmmail.setFrom(subproject.getReplyAddress());
                alarmmail.setEmailDate(System.currentTimeMillis());

                Log.debug("Benachrichtigung der Personen:");
                if (Global.getProperty("oldescalation", "0").equals("1"))
                    sendAlarmMail(con, alarmmail, escalationPersonen, subproject);
                con.commit();
                // Runs after the commit above and commits again itself; an exception in this block
                // is only logged and does not undo the escalation.
                updateEmailReport(con, level, subproject, count);
            }

        } catch (Exception e) {
            Log.exception(e, true);
        }
    }

    /**
     * Adds count to the report counter of levels 1–3 for the subproject; other levels change
     * nothing but still commit.
     */
    private void updateEmailReport(Connection con, int level, Subproject subproject, int count) throws SQLException {
        switch (level) {
            case 1:
                MediatrixServerAPI.getServerAPI().getEmailReport().escalated_1(con, subproject.getId(), count);
                break;
            case 2:
                MediatrixServerAPI.getServerAPI().getEmailReport().escalated_2(con, subproject.getId(), count);
                break;
            case 3:
                MediatrixServerAPI.getServerAPI().getEmailReport().escalated_3(con, subproject.getId(), count);
                break;
                default:
                    break;
        }
        con.commit();
    }

    /**
     * The active rule is looked up by the subproject's project id. Throwable is caught, so none of
     * the declared exceptions actually leave this method.
     */
    private void sendIntermediateReply(final Connection con, int level, Subproject subproject, List<Integer> escfragen) throws SQLException, IOException,
            ClassNotFoundException {
        try {
            Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, subproject.getProjectId(), RuleHelper.getLongName(IServerEscalationDemon.class));
            ServerRuleInvoker.ServerEscalationDemon_zwischenbescheidSenden(rule, con, level, subproject.getId(), escfragen);
        } catch (Throwable ex1) {
            Log.exceptionThrowable(ex1);
        }
    }

    /**
     * With rule-based escalation, the rule picks the level-1 questions and escalateQuestions marks
     * them. That path skips the age cutoff, the working-time window and checkKundenserviceLevel. A
     * null result escalates nothing, and any Throwable is only logged.
     */
    private void checkTimeEscalationStufe1(Connection con, Project project, Subproject subproject,
                                           Map<Operator, EmailWithPrintWriter> preparedEmails) {
        List<Operator> persons1 = subproject.getEscalationPersonLevel1();
        List<Question> escalatedQuestions = null;
        if (subproject.isRuleBasedEscalation()) {
            try {
                Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, subproject.getProjectId(), RuleHelper.getLongName(IServerEscalationDemon.class));
                escalatedQuestions = ServerRuleInvoker.ServerEscalationDemon_escalateLevelOne(rule, con, project, subproject);
                escalateQuestions(con, 1, project, subproject, 0, persons1, escalatedQuestions, preparedEmails);
            } catch (Throwable ex1) {
                Log.exceptionThrowable(ex1);
            }
        } else {
            checkTimeEscalation(con, 1, project, subproject, preparedEmails);
        }
    }


    /**
     * Same as level 1, with the level-2 rule entry point and the level-2 persons.
     */
    private void checkTimeEscalationStufe2(Connection con, Project project, Subproject subproject,
                                           Map<Operator, EmailWithPrintWriter> preparedEmails) {
        List<Operator> persons2 = subproject.getEscalationPersonLevel2();
        List<Question> escalatedQuestions = null;
        if (subproject.isRuleBasedEscalation()) {
            try {
                Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, subproject.getProjectId(), RuleHelper.getLongName(IServerEscalationDemon.class));
                escalatedQuestions = ServerRuleInvoker.ServerEscalationDemon_escalateLevelTwo(rule, con, project, subproject);
                escalateQuestions(con, 2, project, subproject, 0, persons2, escalatedQuestions, preparedEmails);
            } catch (Throwable ex1) {
                Log.exceptionThrowable(ex1);
            }
        } else {
            checkTimeEscalation(con, 2, project, subproject, preparedEmails);
        }
    }


    /**
     * Same as level 1, with the level-3 rule entry point and the level-3 persons.
     */
    private void checkTimeEscalationStufe3(Connection con, Project project, Subproject subproject,
                                           Map<Operator, EmailWithPrintWriter> preparedEmails) {
        List<Operator> persons3 = subproject.getEscalationPersonLevel3();
        List<Question> escalatedQuestions = null;
        if (subproject.isRuleBasedEscalation()) {
            try {
                Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, subproject.getProjectId(), RuleHelper.getLongName(IServerEscalationDemon.class));
                escalatedQuestions = ServerRuleInvoker.ServerEscalationDemon_escalateLevelThree(rule, con, project, subproject);
                escalateQuestions(con, 3, project, subproject, 0, persons3, escalatedQuestions, preparedEmails);
            } catch (Throwable ex1) {
                Log.exceptionThrowable(ex1);
            }
        } else {
            checkTimeEscalation(con, 3, project, subproject, preparedEmails);
        }
    }



    /**
     * Computes the share of last-24-hour questions that are done. Incoming is the distinct count
     * of customer-linked questions (not the customer's standard process) whose mail arrived in
     * that window; outgoing is the same count restricted to status erledigt. Example: 40 in and 30
     * out give 0.75, below a target of 0.8, so a warning is written. A target of 0 or less, or a
     * raised flag, skips the check.
     */
    private void checkServiceLevelEscalation(Connection con, Project projekt, Subproject subproject,
                                             Map<Operator, EmailWithPrintWriter> preparedEmails) {
        int intervall = 24 * 60; // Intervall in Minuten
        float servicelevel = subproject.getServiceLevel();
        if (servicelevel <= 0 || serviceLevelFlag)
            return;
        float sl = 0;
        int in = 0, out = 0; // Anzahl eingehende, ausgehende Fragen
        Statement stmt1 = null, stmt2 = null;
        ResultSet rseingehend = null, rsausgehend = null;
        try {
            long timeoffset = 24 * 60 * 60 * 1000;
            long intervalTime = System.currentTimeMillis() - timeoffset;
            String eingehend;

            stmt1 = con.createStatement();

            // On MySQL, straight_join makes the join read email before frage; the counted rows are
            // the same as in the other query.
            if (MXProperties.isMySql())
                eingehend = "select count(distinct frage.id) as anzahl from email straight_join frage on (email.id = frage.emailid) "
                        + ", vorgang, kunde where frage.vorgangid=vorgang.id and vorgang.id <> kunde.standardvorgangid"
                        + " and frage.vorgangid > 0 and frage.iseskalation=0 and frage.orgin=0 and frage.servicecenter=0"
                        + " and vorgang.kundenid=kunde.id and frage.geloeschtam =0 and frage.teilprojektid=" + tosql(subproject.getId())
                        + " and email.emaildate>=" + tosql(intervalTime);
            else
                eingehend = "select count(distinct frage.id) as anzahl from frage, email , vorgang, kunde where frage.vorgangid=vorgang.id and vorgang.id <> kunde.standardvorgangid"
                        + " and frage.vorgangid > 0 and frage.iseskalation=0 and frage.orgin=0 and frage.servicecenter=0"
                        + " and vorgang.kundenid=kunde.id and frage.emailid=email.id and frage.geloeschtam =0 "
                        + "and frage.teilprojektid=" + tosql(subproject.getId()) + " and email.emaildate>=" + tosql(intervalTime);

            rseingehend = stmt1.executeQuery(eingehend);
            if (rseingehend.next())
                in = rseingehend.getInt("anzahl");
            rseingehend.close();
            stmt1.close();

            stmt2 = con.createStatement();
            String ausgehend;

            if (MXProperties.isMySql())
                ausgehend = "select count(distinct frage.id) as anzahl from email straight_join frage "
                        + " on (email.id = frage.emailid), vorgang, kunde where frage.vorgangid=vorgang.id and vorgang.id <> kunde.standardvorgangid"
                        + " and frage.vorgangid > 0 and frage.iseskalation=0 and frage.orgin=0 and frage.servicecenter=0"
                        + " and vorgang.kundenid=kunde.id and frage.geloeschtam =0 and (frage.status='erledigt')" + " and frage.teilprojektid="
                        + tosql(subproject.getId()) + " and email.emaildate>=" + tosql(intervalTime);
            else
                ausgehend = "select count(distinct frage.id) as anzahl from frage, email , vorgang, kunde where frage.vorgangid=vorgang.id and vorgang.id <> kunde.standardvorgangid"
                        + " and frage.vorgangid > 0 and frage.iseskalation=0 and frage.orgin=0 and frage.servicecenter=0"
                        + " and vorgang.kundenid=kunde.id and frage.emailid=email.id and frage.geloeschtam =0"
                        + " and (frage.status='erledigt') and frage.teilprojektid=" + tosql(subproject.getId()) + " and email.emaildate>=" + tosql(intervalTime);
            rsausgehend = stmt2.executeQuery(ausgehend);
            if (rsausgehend.next()) {
                out = rsausgehend.getInt("anzahl");
            }
            rsausgehend.close();
            stmt2.close();
            // With no incoming questions, nothing is written and the flag is left as it was.
            if (in <= 0)
                return; // Wenn nix eingehendes da ist, keine Mail senden
            Log.debug("ServiceLevel-Eskalation " + subproject.getName());
            sl = (float) out / in; // Service Level berechnen : erledigte Fragen / eingehende
            // Fragen
            if (sl < servicelevel) { // Alarm generieren
                if (serviceLevelFlag) {
                    return;
                }
                // The flag and start time are set before isSendAlarmMail is checked. So a
                // shortfall found outside the working window blocks further warnings for 24 hours
                // without writing any mail rows.
                serviceLevelFlag = true;

                serviceLevelStartZeit = System.currentTimeMillis();
                boolean sendEmail = isSendAlarmMail(subproject);
                if (sendEmail) {
                    // The level-4 header and the service-level row go only to the level-1 persons.
                    for (Operator operator : subproject.getEscalationPersonLevel1()) {
                        EmailWithPrintWriter email = preparedEmails.get(operator);
                        if (email == null) {
                            email = new EmailWithPrintWriter();
                            initEmail(con, projekt, email, operator, bundle.getString("esc.title").replace("{0}", projekt.getName()));
                            preparedEmails.put(operator, email);
                        }
                        writeEscalationHeader(email, subproject, LEVEL_EXTERN);
                        writeEscalationSLEntry(email, subproject, sl, servicelevel);
                    }
                }
                Email alarmmail = new Email();
                alarmmail.setSubject(bundle.getString("escalationDemon.TX64") + subproject.getName());
                alarmmail.setBody(((((((bundle.getString("escalationDemon.TX65") + projekt.getName())
                        + bundle.getString("escalationDemon.TX66")) + subproject.getName())
                        + bundle.getString("escalationDemon.TX67")) + String.valueOf(sl))
                        + " " + bundle.getString("escalationDemon.TX68")) + String.valueOf(servicelevel)
                        + " " + bundle.getString("escalationDemon.TX69"));
                alarmmail.setFrom(subproject.getReplyAddress());
                alarmmail.setEmailDate(System.currentTimeMillis());
                Log.debug("Benachrichtigung von:");

                if (Global.getProperty("oldescalation", "0").equals("1") && sendEmail)
                    sendAlarmMail(con, alarmmail, subproject.getEscalationPersonLevel1(), subproject);
            } else
                serviceLevelFlag = false; // kein Alarm
        } catch (Exception ex) {
            Log.debug("\nEskalationsdämon ServiceLevel Eskalation: " + ex.toString());
            Log.exception(ex, true);
        } finally {
            DbUtils.closeQuietly(rseingehend);
            DbUtils.closeQuietly(stmt1);
            DbUtils.closeQuietly(rsausgehend);
            DbUtils.closeQuietly(stmt2);
        }
    }

    /**
     * Without working times, this always returns true. Otherwise it returns true when the current
     * minute of the day lies strictly inside any of today's windows. Example: 09:30 is 570, which
     * is inside 480–1020; exactly 480 is not.
     */
    private boolean isSendAlarmMail(Subproject currentTeilprojekt) {
        boolean sendEmail = false;
        if (currentTeilprojekt.isWorkTime()) {
            OperationalTime ezw = currentTeilprojekt.getEscalationWeekTimes();
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(System.currentTimeMillis());
            List<OperationalTime.EscalationTime> ez = ezw.getMatchedDay(calendar.get(Calendar.DAY_OF_WEEK));

            for (OperationalTime.EscalationTime escalationTime : ez) {
                int hourminutes = calendar.get(Calendar.HOUR_OF_DAY) * 60;
                int minutes = calendar.get(Calendar.MINUTE);
                int sum = hourminutes + minutes;
                if (sum > escalationTime.getMinTime() && sum < escalationTime.getMaxTime())
                    sendEmail = true;

            }
        } else {
            sendEmail = true;
        }
        return sendEmail;
    }

    /**
     * Renders ids as plain decimal text for concatenation into the SQL strings.
     */
    public String tosql(int field) {
        return Integer.toString(field);
    }

    /**
     * Renders millisecond timestamps as plain decimal text for the SQL strings.
     */
    public String tosql(long l) {
        return "" + l;
    }

    /**
     * Uses its own pooled connection, separate from the escalation connection. It stamps
     * eskalationstart with the current time on questions where it is still 0, for the job's
     * subproject or for every subproject of its project. It commits only if that connection is not
     * in autocommit mode; otherwise each update is already committed.
     */
    private void updateEskalationsStartFromFrage() throws SQLException {
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = null;
        Statement st = null;
        try {
            con = pool.getCon();
            // A project-based job has no subproject: all subprojects of its project are meant.
            List<Subproject> subprojects = subroject != null ? Collections.singletonList(subroject)
                    : API.getServerAPI().getProjectAPI().loadSubprojects(con, project.getId(), true);
            st = con.createStatement();
            for (Subproject sp : subprojects) {
                // The timestamp is taken per subproject, so the subprojects of a project get
                // slightly different start times.
                String sql = "UPDATE frage SET eskalationstart = " + System.currentTimeMillis() + " WHERE eskalationstart = 0 AND teilprojektid =" + sp.getId();
                st.executeUpdate(sql);
            }
            if (!con.getAutoCommit()) {
                con.commit();
            }
        } finally {
            DbUtils.closeQuietly(st);
            pool.releaseCon(con);
        }
    }

    /**
     * Versand einer Alarmmeldung an jeden eingestellten
     * Eskalationsbetreuer.
     */
    private void sendAlarmMail(Connection con, Email alarmmail, List<Operator> personen, Subproject subproject) {
        // One Email object is reused, with its recipient overwritten for each person. A send
        // failure is logged with the person's details and does not stop the mails to the remaining
        // persons.
        for (Operator person : personen) {
            try {
                Log.debug(person.getName());
                alarmmail.setTo(person.getEmail());
                try {

                    API.getServerAPI().getSendAPI().sendDirectly(con, alarmmail, subproject.getId(), true, true,false,false, false,false);
                    Log.message("===> E-Mail an: "+person.getName()+" ["+person.getEmail()+"]");
                } catch (Exception ex1) {
                    Log.debug("xXx");
                    Log.debug("ID :" + person.getId());
                    Log.debug("LOGIN :" + person.getLogin());
                    Log.debug("NAME :" + person.getName());
                    Log.debug("EMAIL :" + person.getEmail());
                    Log.debug("xXx");
                    Log.exception(ex1, true);
                }
            } catch (Exception ex) {
                Log.exception(ex, true);
            }

        }
    }

    /**
     * Loads the extensions registered for the unit's MX name and calls each one's action with the
     * data. An exception in one extension is logged and the others still run; any Throwable from
     * the lookup is logged as well.
     */
    private void actionInExtension(final Connection con, final Object data) {
        try {
            String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
            Set<IMediatrixExtension> extensions = ExtensionDirectory.INSTANCE.getAndRegisterExtensionRulesByUnit(unitName, false);
            for (IMediatrixExtension iMediatrixExtension : extensions) {
                try {
                    iMediatrixExtension.action(con, data, 5, 3);
                } catch (Exception e) {
                    Log.exception(e);
                }
            }
        } catch (Throwable t) {
            Log.exceptionThrowable(t);
        }
    }
}
