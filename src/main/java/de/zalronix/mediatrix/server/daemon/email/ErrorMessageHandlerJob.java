/*
 * Turns the error messages collected for one unit into per-project alarm emails. Each run takes
 * the unit's message list from the unit model and groups it by project id, then by message type,
 * in projectTable. It logs the messages of project 0 and, when EmailDaemon.ALARM is set, builds
 * one digest per project and sends a copy to each recipient, then clears the list. projectTable is
 * rebuilt on every run, while recipient sets in adminEmails are cached for the lifetime of the
 * instance.
 */
package de.zalronix.mediatrix.server.daemon.email;

import de.zalronix.base.Global;
import de.zalronix.base.MediatrixServerBundle;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.api.interfaces.demon.IDemonMessage;
import de.zalronix.mediatrix.data.AlarmSettings;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.OperatorShort;
import de.zalronix.mediatrix.data.Permission;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.daemon.IDaemonJob;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.EmailException;

public class ErrorMessageHandlerJob implements IDaemonJob {
    private final ResourceBundle bundle = MediatrixServerBundle.getBundle("de/zalronix/mediatrix/server/demon/Demon");
    /**
     * Maps project id to message type to messages; cleared and refilled by each run, so it holds
     * only the current batch.
     */
    private final Map<Integer, HashMap<Integer, List<IDemonMessage>>> projectTable = Collections.synchronizedMap(new HashMap<>());
    /**
     * Recipient addresses per project id, filled on first use and not refreshed afterwards, empty
     * sets included.
     */
    private final Map<Integer, Set<String>> adminEmails = new HashMap<>();
    private final UnitModel unitModel;
    private final String unitName;

    public ErrorMessageHandlerJob(String unitName, UnitModel unitModel) {
        this.unitName = unitName;
        this.unitModel = unitModel;
    }

    @Override
    public void run() {
        try {
            execute();
        } catch (Exception e) {
            Log.exception(e);
        }
    }

    private void execute() {
        // The unit name is set before the connection is taken and before that unit's messages are
        // read.
        UnitDirectory.getInstance().getUnitInfo().setUnitName(unitName);
        final Connection con = DBConnectionPoolFactory.getPool().getCon();
        clearErrorTable(con);
        DBConnectionPoolFactory.getPool().releaseCon(con);
    }

    private void clearErrorTable(Connection con) {
        Log.debug("clearErrorTable(Vector projekte) Start");
        try {
            final List<IDemonMessage> errorlist = unitModel.getErrorMessages(unitName);
            Log.debug("ERROR SIZE: " + errorlist.size());
            projectTable.clear();
            final Iterator<IDemonMessage> enumerate = errorlist.iterator();
            while (enumerate.hasNext()) {
                sortDMO(enumerate.next());
            }
            // Mails go out before the list is cleared; if any step above throws, the catch skips
            // the clear and the messages stay in the list.
            preperateAlarmMail(con);
            errorlist.clear();
        } catch (Exception ex) {
            Log.exception(ex, true);
            Log.message("clearErrorTable(Vector projekte) Exception");
        }
        Log.debug("clearErrorTable(Vector projekte) End");
    }

    /**
     * Renders one message as a numbered block from bundle labels. Email and operator ids appear
     * only when non-zero, and the object id only when positive, labelled TX342 for object type 0
     * and TX343 otherwise. Message ids and body are included unless their properties are set to
     * something other than 1, and headers only when emaildemon.log.headers is 1. Types 1 to 4 add
     * a closing label; any other type adds none.
     */
    private String demonMessageToString(int count, IDemonMessage dm) {
        final StringBuffer body = new StringBuffer();
        final SimpleDateFormat sdf = new SimpleDateFormat("EEE d. MMM  yyyy, HH:mm ", Locale.getDefault());
        final String date = sdf.format(new Date(dm.getLastErrorTime()));
        body.append("\n------------------------ " + count + " ------------------------");
        body.append(bundle.getString("emailDemon.TX330") + dm.getProjectName());
        body.append(bundle.getString("emailDemon.TX331") + dm.getSubprojectName());
        if (dm.getEmailId() != 0)
            body.append(bundle.getString("emailDemon.TX332") + dm.getEmailId());
        if (dm.getId() > 0)
            body.append((dm.getObjectType() == 0 ? bundle.getString("emailDemon.TX342") : bundle.getString("emailDemon.TX343"))
                    + dm.getId());
        if (dm.getOperatorId() != 0) {
            body.append(bundle.getString("emailDemon.TX344") + dm.getOperatorId());
        }
        if (Global.getProperty("emaildemon.log.messageid", "1").equals("1")) {
            body.append(dm.getMessageId());

            if (dm.getNewMessageId().length() > 0) {
                body.append("The Message-ID has been changed to a new unique identifier (" + dm.getNewMessageId() + ")");
            }

            if (dm.getNotFoundMessageId().length() > 0) {
                body.append("\n" + dm.getNotFoundMessageId() + " exists\n?");
            }
        }
        if (Global.getProperty("emaildemon.log.body", "1").equals("1"))
            body.append(dm.getBody());
        if (Global.getProperty("emaildemon.log.headers", "0").equals("1"))
            body.append(dm.getHeaders());

        body.append(bundle.getString("emailDemon.TX333") + dm.getEmailSubject());
        body.append(bundle.getString("emailDemon.TX334") + dm.getEmailFromAddress());
        body.append(bundle.getString("emailDemon.TX335") + dm.getEmailToAddress());
        body.append(bundle.getString("emailDemon.TX336") + dm.getEmailStatus());
        body.append(bundle.getString("emailDemon.TX337") + date);

        body.append(bundle.getString("emailDemon.TX339") + dm.getErrorMessage());
        switch (dm.getType()) {
        case 1:
            body.append(bundle.getString("emailDemon.TX346"));
            break;
        case 2:
            body.append(bundle.getString("emailDemon.TX347"));
            break;
        case 3:
            body.append(bundle.getString("emailDemon.TX353"));
            break;
        case 4:
            body.append(bundle.getString("emailDemon.TX354"));
            break;
        }
        body.append("\n-----------------------------------------------------\n");
        return body.toString();
    }

    /**
     * Groups by project id, then by type, creating the inner map and list on first sight. For
     * example, messages a (project 5, type 1), b (5, 1) and c (5, 3) give {5: {1: [a, b], 3:
     * [c]}}, in arrival order.
     */
    private void sortDMO(IDemonMessage dmo) {
        Log.debug("sortDMO(DemonMessageObject dmo) Start");
        final int projectid = dmo.getProjectId();
        if (projectTable.containsKey(projectid)) {
            HashMap<Integer, List<IDemonMessage>> status = projectTable.get(projectid);
            if (status.containsKey(dmo.getType())) {
                final List<IDemonMessage> first = status.get(dmo.getType());
                first.add(dmo);
            } else {
                List<IDemonMessage> first = new ArrayList<>();
                first.add(dmo);
                status.put(dmo.getType(), first);
            }
        } else {
            List<IDemonMessage> first = new ArrayList<>();
            first.add(dmo);
            HashMap<Integer, List<IDemonMessage>> status = new HashMap<>();
            status.put(dmo.getType(), first);
            projectTable.put(projectid, status);
        }
        Log.debug("sortDMO(DemonMessageObject dmo) End");
    }

    /**
     * Each project runs in its own try, so a failure while logging or mailing one project is
     * logged and the rest are still handled. Logging happens regardless of EmailDaemon.ALARM; only
     * mailing depends on it.
     */
    private void preperateAlarmMail(Connection con) {
        if (EmailDaemon.ALARM) {
            Log.debug("preperateAlarmMail(Vector projekte) Start");
        }
        for (Integer proId : projectTable.keySet()) {
            try {
                logErrors(proId);
                if (EmailDaemon.ALARM) {
                    alarmMailToProject(con, proId);
                }
            } catch (Exception e) {
                Log.exception(e);
            }
        }
        if (EmailDaemon.ALARM) {
            Log.debug("preperateAlarmMail(Vector projekte) End");
        }
    }

    private void logErrors(int projectId) {
        // Only messages grouped under project id 0 are written to the log; every other project
        // returns here at once.
        if (projectId != 0) {
            return;
        }
        final HashMap<Integer, List<IDemonMessage>> dmo_hm = projectTable.get(projectId);
        final Iterator<Integer> i = dmo_hm.keySet().iterator();
        while (i.hasNext()) {
            Integer type = i.next();
            List<IDemonMessage> mails = dmo_hm.get(type);
            for (IDemonMessage item : mails) {
                Log.message(item.getErrorMessage());
            }
        }
    }

    /**
     * Returns before loading the project when there are no messages or no recipients. The body has
     * one section per type, and each message in it gets the project name, a type label for types
     * 1, 3 and 4, its info text and its rendered block. Every recipient gets the same sender,
     * subject and body.
     */
    private void alarmMailToProject(Connection con, int projectId) throws EmailException, SQLException {
        final HashMap<Integer, List<IDemonMessage>> dmo_hm = projectTable.get(projectId);
        if (dmo_hm == null || dmo_hm.isEmpty()) {
            return;
        }
        Set<String> emailaddresses = getAdminsEmailAddresses(con, projectId);
        if (emailaddresses == null || emailaddresses.isEmpty()) {
            return;
        }

        Log.debug("alarmMailToProjekt(Vector projekte, Hashtable pro, int projektid) Start");
        Project project = API.getServerAPI().getProjectAPI().load(con, projectId, true);
        final String from = getFrom(project);
        StringBuffer body = new StringBuffer();
        body.append("\n");

        Iterator<Integer> i = dmo_hm.keySet().iterator();
        while (i.hasNext()) {
            Integer type = i.next();
            final List<IDemonMessage> mails = dmo_hm.get(type);
            // The type is appended as its raw number, so a section of three type-1 messages starts
            // with "3 1" followed by the TX326 label; messages in each section are numbered from
            // 1.
            body.append("\n\n\n    " + mails.size() + " " + type);
            body.append(bundle.getString("emailDemon.TX326"));
            int count = 1;
            for (IDemonMessage item : mails) {
                item.setProjectName(project.getName());
                switch (item.getType()) {
                case 1:
                    body.append(bundle.getString("emailDemon.TX351"));
                    break;
                case 3:
                    body.append(bundle.getString("emailDemon.TX350"));
                    break;
                case 4:
                    body.append(bundle.getString("emailDemon.TX352"));
                    break;
                }
                body.append(item.getInfo());

                body.append(demonMessageToString(count, item));
                count++;
            }
            body.append(bundle.getString("emailDemon.TX341"));
        }

        Email em = new Email();
        em.setBody(body.toString());
        em.setFrom(from);
        em.setSubject(bundle.getString("emailDemon.TX320"));
        sendAlarmMail(con, project, em, emailaddresses);
        Log.debug("alarmMailToProjekt(Vector projekte, Hashtable pro, int projektid) End");
    }

    /**
     * Builds the recipient set on the first call for a project and caches it. Without stored alarm
     * settings only default recipients are used. With extra enabled, stored addresses are split on
     * commas without trimming, so "a, b" yields "a" and " b". Default recipients are operators
     * with projektadministrator permission on this project, or, when none exist, operators with
     * administrator permission on project 0; the set drops duplicates.
     */
    private Set<String> getAdminsEmailAddresses(Connection con, int projectId) throws SQLException {
        if (adminEmails.get(projectId) == null) {
            Set<String> addresses = new HashSet<>();
            boolean paramDefault = true;
            boolean paramExtra = false;
            AlarmSettings alarmSettings = API.getServerAPI().getProjectAPI().loadAlarmSettings(con, projectId);
            if (alarmSettings != null) {
                paramDefault = alarmSettings.isDefault();
                paramExtra = alarmSettings.isExtra();
                if (paramExtra) {
                    String extraAddresses = alarmSettings.getAddresses();
                    StringTokenizer tok = new StringTokenizer(extraAddresses, ",");
                    while (tok.hasMoreElements()) {
                        addresses.add((String) tok.nextElement());
                    }
                }
            }
            if (paramDefault) {
                List<OperatorShort> admins = API.getServerAPI().getOperatorAPI()
                        .getOperatorShortWithPermission(con, new Permission("projektadministrator", true, projectId));
                if (admins == null || admins.isEmpty()) {
                    admins = API.getServerAPI().getOperatorAPI()
                            .getOperatorShortWithPermission(con, new Permission("administrator", true, 0));
                }
                if (admins != null) {
                    for (OperatorShort operator : admins) {
                        addresses.add(operator.getEmail());
                    }
                }
            }
            adminEmails.put(projectId, addresses);
        }
        return adminEmails.get(projectId);
    }

    /**
     * Uses the project's sender address when it is not blank after trimming, otherwise its
     * reply-to address. If the result is still blank, a system property with a built-in default
     * supplies the sender.
     */
    private String getFrom(Project project) {
        String from = project.getReplyToAddress();
        if (!project.getEmailSenderAddress().trim().equals("")) {
            from = project.getEmailSenderAddress();
        }
        if (StringUtils.isBlank(from)) {
            from = System.getProperty("emaildemon.noreply.1", "noreply@daemon.example");
            Log.debug("from-parameter was empty(r).");
        }
        return from;
    }

    /**
     * Each recipient gets a fresh Email copy, so a failed send is logged with sender, body and
     * subject and the loop moves on to the next address. The default receiving subproject sends
     * when one exists and emaildemon.use.project.smtp is 0 or unset; otherwise the project-level
     * send path is used.
     */
    private void sendAlarmMail(Connection con, Project project, IEmail email, Set<String> emailaddresses) {
        if (!CollectionUtils.isEmpty(emailaddresses)) {
            Log.debug("sendAlarmMail  Start");
            for (final String address : emailaddresses) {
                try {
                    Email alarmMail = new Email();
                    alarmMail.setFrom(email.getFrom());
                    alarmMail.setTo(address);
                    alarmMail.setSubject(email.getSubject());
                    alarmMail.setBody(email.getBody());

                    // Looked up again for every address; once the first lookup has loaded
                    // subprojects into the project, later calls reuse them.
                    Subproject standard = getStandardReceiver(con, project);

                    if (standard != null && Global.getProperty("emaildemon.use.project.smtp", "0").equals("0")) {
                        API.getServerAPI().getSendAPI().sendDirectly(con, alarmMail, standard.getId(), false, false, false, false,
                                false, false);
                    } else {
                        API.getServerAPI().getSendAPI().sendDirectlyFromProject(con, project.getId(), alarmMail, false, false, false,
                                false);
                    }
                } catch (Throwable throwable) {
                    Log.message("sendAlarmMail Exception");
                    Log.exceptionThrowable(throwable);
                    Log.message("FROM " + email.getFrom());
                    Log.message("BODY " + email.getBody());
                    Log.message("SUBJECT " + email.getSubject());
                }
            }
            Log.debug("sendAlarmMail  End");
        }
    }
    
    /**
     * Loads subprojects lazily under the project's lock, so concurrent callers do not both load
     * them, and returns the first one flagged as default receiver. Returns null for a null
     * project, a failed load, or when no subproject is flagged.
     */
    private Subproject getStandardReceiver(Connection con, Project project) {
        Log.debug("getStandardReceiver(Projekt project) Start");
        if (project != null) {
            synchronized (project) {
                if (project.getSubprojects().isEmpty()) {
                    try {
                        project.setSubprojects(API.getServerAPI().getProjectAPI().loadSubprojects(con, project.getId(), true));
                    } catch (SQLException ex) {
                        Log.debug("getStandardReceiver(Projekt project) SQLException");
                        return null;
                    }
                }

                final List<Subproject> tps = project.getSubprojects();
                for (Subproject item : tps) {
                    if (item.isDefaultReceiver()) {
                        Log.debug("getStandardReceiver(Projekt project) return");
                        return item;
                    }
                }
            }
        }
        Log.debug("getStandardReceiver(Projekt project) End");
        return null;
    }



}
