package de.zalronix.mediatrix.server.connect;

import com.sun.mail.smtp.SMTPMessage;

import de.zalronix.base.Global;
import de.zalronix.base.MediatrixServerBundle;
import de.zalronix.base.TableLog;
import de.zalronix.base.UnitDirectory;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.base.tools.timer.RequestStopWatch;
import de.zalronix.essentials.rfc2822.EmailUtils;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.MergeEmailFactory;
import de.zalronix.mediatrix.api.factories.SocialChannelFactory;
import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.api.interfaces.IMerge;
import de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerMonitor;
import de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerMultiChannel;
import de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerSystem;
import de.zalronix.mediatrix.api.interfaces.channel.social.ISSocialChannel;
import de.zalronix.mediatrix.api.server.ISSend;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.HTMLTemplate;
import de.zalronix.mediatrix.data.MXTagTable;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Permission;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.base.MXException;
import de.zalronix.mediatrix.data.rule.Rule;
import de.zalronix.mediatrix.modules.businessrules.tools.RuleHelper;
import de.zalronix.mediatrix.modules.businessrules.tools.ServerRuleInvoker;
import de.zalronix.mediatrix.modules.events.AQMessage;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.send.strategy.EmailMergeInformationWrapper;
import de.zalronix.mediatrix.server.send.strategy.ProjectSendStrategy;
import de.zalronix.mediatrix.server.send.strategy.SendStrategy;
import de.zalronix.mediatrix.server.send.strategy.SubprojectSendStrategy;
import de.zalronix.mediatrix.util.AddressValidator;
import de.zalronix.mediatrix.util.CharsetDetector;
import de.zalronix.utils.HTMLDetection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.activation.CommandMap;
import javax.activation.DataContentHandler;
import javax.activation.DataHandler;
import javax.activation.MailcapCommandMap;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;

import org.antlr.runtime.RecognitionException;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

public class ServerSend extends ServerCommon implements ISSend
{
    private final ResourceBundle bundle = MediatrixServerBundle.getBundle("de/zalronix/mediatrix/server/connect/Connectb");

    public static final String SUBTYPE_RELATED = "related";

    public static final String SUBTYPE_REPORT = "report";

    public static final String SUBTYPE_MIXED = "mixed";

    public static String MX__X_MAILER = "Mediatrix ERMS";

    private String smtpProxyHost = "";

    private int smtpProxyPort = Integer.valueOf("2525");

    private boolean smtpDebug = false;

    private boolean writeMessage = false;

    /**
     * Definiere DataHandler und lies die SMTP-Proxy-Einstellungen fuer den Debug-Modus.
     */
    public ServerSend()
    {
        super();
        setDataContentHandler();
        smtpDebug = Global.isSMTPDebug();
        if (smtpDebug) {
            String smtpproxy = Global.getSMTPProxy();
            if (!StringUtils.isBlank(smtpproxy)) {
                if (StringUtils.trim(smtpproxy).indexOf(":") > 0) {
                    String[] split = smtpproxy.split(":");
                    smtpProxyHost = split[0];
                    if (split.length > 1) {
                        try {
                            smtpProxyPort = Integer.valueOf(split[1]);
                        } catch (Exception ex) {
                            Log.exception(ex);
                        }
                    }
                } else {
                    smtpDebug = false;
                }
            } else {
                smtpDebug = false;
            }
        }
    }

    /**
     * Behandelt alle MIME-Typen, die mit "text/" beginnen, ausser text/html und text/xml wie "text/plain".
     */
    private void setDataContentHandler()
    {
        MailcapCommandMap cmap = new MailcapCommandMap() {
            @Override
            public DataContentHandler createDataContentHandler(final String mimeType)
            {
                if (mimeType.toLowerCase().startsWith("text/")
                        && (!mimeType.toLowerCase().startsWith("text/html") && !mimeType.toLowerCase().startsWith(
                                "text/xml"))) {
                    return super.createDataContentHandler("text/plain");
                }
                return super.createDataContentHandler(mimeType);
            }
        };
        CommandMap.setDefaultCommandMap(cmap);
    }

    public boolean sendMonitored(final Connection con, final Email email, int subprojectId, final boolean save, boolean cc, boolean bcc) throws SQLException
    {
        Operator operator = (Operator) API.getServerAPI().getOperatorAPI().load(con, email.getOperatorId());
        if (operator == null) {
            throw new MXException(bundle.getString("ServerSend.TX212"), new IllegalArgumentException(bundle.getString("ServerSend.TX2")));
        }
        boolean send_direct = false;

        checkEmailAddress(con, email);

        subprojectId = getSubprojectId(con, email, subprojectId);
        Subproject tp = API.getServerAPI().getSubprojectAPI().load(con, subprojectId);

        if (tp == null || tp.getEmailIn() == null || tp.getEmailIn().trim().length() == 0) {
            throw new MXException(bundle.getString("ServerSend.TX1"), new IllegalArgumentException(bundle.getString("ServerSend.TX2")));
        }

        send_direct = operator.hasPermission(new Permission("administrator", true, 0));
        if (email instanceof Answer && !send_direct) {
            Answer answer = (Answer) email;
            Question question = API.getServerAPI().getQuestionAPI().load(con, answer.getQuestionId(), true);

            send_direct |= operator.hasPermission(new Permission("supervisor", true, ((question != null) ? question.getSubprojectId() : 0)));
            send_direct |= operator.isProjectAdmin(question);
            send_direct |= answer.getStatus().equals("zwischenbescheid");
            send_direct |= answer.getStatus().equals("clon");
            send_direct |= answer.getStatus().equals("extern-weitergeleitet");
        } else if (email instanceof Question && !send_direct) {
            Question question = (Question) email;
            send_direct |= operator.isProjectAdmin(question);
            send_direct |= operator.hasPermission(new Permission("supervisor", true, ((question != null) ? question.getSubprojectId() : 0)));
        }

        if (send_direct || (email.getOperatorId() == 0 || !operator.isMonitored()) && (tp == null || !tp.isMonitored())) {
            return sendDirectly(con, email, subprojectId, save, true, false, cc, bcc, false);
        }

        long maxMonitoredTime = Math.max(tp.getMaxMonitoringDuration(), operator.getMaxMonitorDuration()) + System.currentTimeMillis();

        new AQMessage().questionMonitoringStarted(tp.getProjectId(), (email instanceof Question) ? ((Question) email).getId() : ((Answer) email).getQuestionId(),
                (email instanceof Answer) ? ((Answer) email).getId() : 0, maxMonitoredTime);

        preMonitorEnter(con, email, tp, operator);
        postMonitorEnter(con, email, tp, operator);

        return false;
    }

    private HashMap<String, Object> postMonitorEnter(Connection con, IEmail email, Subproject tp, Operator operator) throws SQLException
    {
        try {
            Rule postrule = API.getServerAPI().getRuleAPI().getActiveRule(con, tp.getProjectId(), RuleHelper.getLongName(IServerMonitor.class));

            try {
                HttpServletRequest request = UnitDirectory.getInstance().getUnitInfo().getHttpRequest();

                if (postrule != null) {
                    RequestStopWatch.addSplit(request, "before ServerMonitor_postMonitorEnter");
                }

                HashMap<String, Object> hm = ServerRuleInvoker.ServerMonitor_postMonitorEnter(postrule, con, (Email) email, operator, tp);

                if (postrule != null) {
                    RequestStopWatch.addSplit(request, "after ServerMonitor_postMonitorEnter");
                }

                return hm;
            } catch (Throwable ex1) {
                Log.exceptionThrowable(ex1);
                return null;
            }
        } catch (Exception post) {
            Log.exception(post, true);
        }
        return null;
    }

    private HashMap<String, Object> preMonitorEnter(Connection con, IEmail email, Subproject tp, Operator operator) throws SQLException
    {
        try {
            Rule prerule = API.getServerAPI().getRuleAPI().getActiveRule(con, tp.getProjectId(), RuleHelper.getLongName(IServerMonitor.class));

            try {
                HttpServletRequest request = UnitDirectory.getInstance().getUnitInfo().getHttpRequest();

                if (prerule != null) {
                    RequestStopWatch.addSplit(request, "before ServerMonitor_preMonitorEnter");
                }

                HashMap<String, Object> hm = ServerRuleInvoker.ServerMonitor_preMonitorEnter(prerule, con, (Email) email, operator, tp);

                if (prerule != null) {
                    RequestStopWatch.addSplit(request, "after ServerMonitor_preMonitorEnter");
                }

                return hm;
            } catch (Throwable ex1) {
                Log.exceptionThrowable(ex1);
                return null;
            }

        } catch (Exception pre) {
            Log.exception(pre, true);
        }
        return null;
    }

    private void createParserHashtable(final Connection con, final IEmail email, MXTagTable mXTagTable) throws SQLException
    {
        if (email.getOperatorId() != 0) {
            String sql = "SELECT id, name, email, user_id FROM mitarbeiter WHERE id = ?";
            PreparedStatement ps = con.prepareStatement(sql);
            ResultSet rs = null;
            try {
                ps.setInt(1, Math.abs(email.getOperatorId()));
                rs = ps.executeQuery();
                if (rs.next()) {
                    Operator operator = new Operator();
                    operator.setId(rs.getInt("id"));
                    operator.setName(UTFCodec.decode(rs.getString("name")));
                    operator.setUserId(UTFCodec.decode(rs.getString("user_id")));
                    operator.setEmail(UTFCodec.decode(rs.getString("email")));
                    mXTagTable.initOperator(operator);
                }
            } finally {
                DbUtils.closeQuietly(rs);
                DbUtils.closeQuietly(ps);
            }
        }

        if (email instanceof Answer) {
            mXTagTable.initAnswer((Answer) email);
            Question afq = API.getServerAPI().getQuestionAPI().loadQuestionShort(con, ((Answer) email).getQuestionId());
            mXTagTable.initQuestion(afq, true);
            int vorgangid = afq.getCaseId();
            if (vorgangid > 0) {
                mXTagTable.initCase(new Case(vorgangid));
            }
        } else if (email instanceof Question) {
            Question question = (Question) email;
            int vorgangid = question.getCaseId();
            mXTagTable.initQuestion(question.getOrginal() != 0 ? API.getServerAPI().getQuestionAPI().loadQuestionShort(con, question.getOrginal()) : question, true);
            if (vorgangid > 0) {
                mXTagTable.initCase(new Case(vorgangid));
            }
        }
    }

    private Customer createParserHashtable(final Connection con, Customer customer, final IEmail email, int projectId, MXTagTable mXTagTable) throws SQLException
    {
        // Wenn customer == null, dann wieter nach dem Customer suchen
        if (customer == null) {
            if (email instanceof Answer) {
                customer = API.getServerAPI().getCustomerAPI().findFromQuestion(con, ((Answer) email).getQuestionId(), projectId);
            }

            if (email instanceof Question) {
                customer = API.getServerAPI().getCustomerAPI().findFromQuestion(con, ((Question) email).getId(), projectId);
            }

            if (customer == null) {
                customer = API.getServerAPI().getCustomerAPI().findCustomer2(con, email.getTo(), projectId);
            }
        }
        mXTagTable.initCustomer(customer);
        return customer;
    }

    /**
     * Reingung des Absenders von Steuerzeichen
     * 
     * @param from
     * @return
     */
    private String getCleandFrom(String from)
    {
        return from.replaceAll("[\u0000-\u001F]", "");
    }

    /**
     * Setzt den Absender. Ist isFullName() gesetzt, wird der Absendername des Teilprojekts als Name verwendet.
     * 
     * @param anMessage
     * @param email
     * @throws UnsupportedEncodingException
     * @throws AddressException
     * @throws MessagingException
     */
    protected void makeFullFromLine(IEmail email, final HtmlEmail anMessage, final String from, Subproject subproject) throws Exception
    {
        if (from == null || from.trim().isEmpty()) {
            throw new MXException("from address is empty");
        }

        InternetAddress m_InternetFrom = new InternetAddress(getCleandFrom(from));
        if (subproject == null) {
        }
        else {
            if (((Email) email).isFullName()) {
                String absender_name = null;
                absender_name = subproject.getSenderName();
                try {
                    m_InternetFrom.setPersonal(absender_name);
                } catch (UnsupportedEncodingException ex) {
                }
            }
        }
        anMessage.setFrom(m_InternetFrom.getAddress(), m_InternetFrom.getPersonal());
    }

    /**
     * Setzt den Absender einer Commons-Mail.
     * 
     * @param email
     * @param commonsEmail
     * @param from
     * @param subproject
     * @return
     * @throws AddressException
     * @throws MessagingException
     * @throws SQLException
     * @throws UnsupportedEncodingException
     * @throws EmailException
     */
    protected org.apache.commons.mail.Email makeFullFromLine(Email email, final org.apache.commons.mail.Email commonsEmail, final String from, Subproject subproject) throws AddressException, MessagingException, SQLException,
            EmailException
    {
        if (from == null || from.trim().length() == 0) {
            throw new MXException("from ist leer");
        }

        InternetAddress m_InternetFrom = new InternetAddress(getCleandFrom(from));
        if (subproject == null) {
        } else {
            if (email.isFullName()) {
                String absender_name = null;
                absender_name = subproject.getSenderName();
                try {
                    m_InternetFrom.setPersonal(absender_name);
                } catch (UnsupportedEncodingException ex) {
                }
            }
        }
        commonsEmail.setFrom(m_InternetFrom.getAddress(), m_InternetFrom.getPersonal());
        return commonsEmail;
    }

    @Override
    public boolean sendDirectly(final Connection con, final Email email, final int subprojectId, final boolean save, final boolean wantsError, final boolean fromEmaildeamonForForwarding, boolean cc, boolean bcc, boolean forwarding)
            throws SQLException
    {
        return send(con, email, subprojectId, save, wantsError, fromEmaildeamonForForwarding, cc, bcc, null, forwarding);
    }

    /**
     * Ermittelt das Projekt einer E-Mail
     * 
     * @param con
     * @param emailToSend
     * @param subprojectId
     * @param mXTagTable
     * @return
     * @throws SQLException
     */
    protected Project getProjectFromMail(final Connection con, final Email emailToSend, final int subprojectId, MXTagTable mXTagTable) throws SQLException
    {
        createParserHashtable(con, emailToSend, mXTagTable);

        Subproject teilprojekt = API.getServerAPI().getSubprojectAPI().load(con, getSubprojectId(con, emailToSend, subprojectId));
        return API.getServerAPI().getProjectAPI().load(con, teilprojekt.getProjectId(), true);
    }

    @Override
    public boolean send(final Connection con, final Email emailToSend, final int subprojectId, final boolean save, final boolean wantsError, final boolean fromEmaildeamonForForwarding, boolean cc, boolean bcc,
            final Customer customer) throws SQLException
    {
        return send(con, emailToSend, subprojectId, save, wantsError, fromEmaildeamonForForwarding, cc, bcc, customer, false);
    }

    /**
     * Liefert die Nachricht ggf. ueber einen Multi-Channel aus. Gibt false zurueck, wenn sie dort zugestellt wurde oder
     * nicht gesendet werden darf.
     * 
     * @param con
     * @param emailToSend
     * @return
     * @throws Throwable
     */
    private boolean checkMultichannel(final Connection con, final IEmail emailToSend) throws Throwable
    {
        boolean ok = false;
        boolean ret = true;
        if (emailToSend.getType() != 0) {
            ok = true;
        }
        if (ok) {
            int pid = getProjectId(con, emailToSend);
            if (preSendEmail(con, emailToSend, null, pid)) {
                try {
                    HashMap hm = deliverToChannel(con, emailToSend, pid);
                    if (hm != null && "true".equals(hm.get("result"))) {
                        postSendEmail(con, emailToSend, null, pid);
                        return false;
                    }
                } catch (Exception e) {
                    Log.exception(e, true);
                    throw e;
                }
            } else {
                Log.message("PreSendEmail war wohl falsch...");
                return false;
            }
        }
        return ret;
    }

    /**
     * Pre-Send-Rule
     * 
     * @param con
     * @param emailToSend
     * @param pid
     * 
     * @return
     */
    private boolean preSendEmail(final Connection con, final IEmail emailToSend, final MimeMessage mimeMessage, final int pid)
    {
        try {
            Rule prerule = API.getServerAPI().getRuleAPI().getActiveRule(con, pid, RuleHelper.getLongName(IServerSystem.class));
            try {
                HttpServletRequest request = UnitDirectory.getInstance().getUnitInfo().getHttpRequest();

                if (prerule != null) {
                    RequestStopWatch.addSplit(request, "before ServerSystem_preSendEmai");
                }

                boolean canbesend = ServerRuleInvoker.ServerSystem_preSendEmail(con, prerule, mimeMessage, (Email) emailToSend);

                if (prerule != null) {
                    RequestStopWatch.addSplit(request, "after ServerSystem_preSendEmai");
                }

                return canbesend;
            } catch (Throwable ex1) {
                Log.exceptionThrowable(ex1);
                return true;
            }
        } catch (Exception pre) {
            Log.exception(pre, true);
            return true;
        }
    }

    /**
     * Prueft To, CC und BCC auf nicht erlaubte Zeichen. Die Methode geht von einer kommaseperierten Liste
     * RFC 2822 konformer Adressen aus.
     * 
     * @param con
     * @param email
     * @throws SQLException
     */
    private void checkEmailAddress(final Connection con, final IEmail email) throws SQLException
    {
        String currentMail = "";
        try {
            for (int i = 0; i < 3; i++) {
                String addressesToCheck = null;
                switch (i) {
                case 0:
                    addressesToCheck = email.getTo();
                    break;
                case 1:
                    addressesToCheck = email.getCC();
                    break;
                case 2:
                    addressesToCheck = email.getBCC();
                    break;
                }
                if (StringUtils.isEmpty(addressesToCheck)) {
                    continue;
                }

                addressesToCheck = addressesToCheck.replaceAll("\\{\\d+", "");
                AddressValidator.validateEmailAddresses(addressesToCheck);

            }
        } catch (Exception e) {
            if (email instanceof Question) {
                Question question = (Question) email;
                question.setStatus("wiedervorlage");
                question.setRequeueTime(0);
                question.setReservedFor(email.getOperatorId());
            } else {
                Answer answer = (Answer) email;
                answer.setStatus("fragment");
                ServerQuestion serverFrage = new ServerQuestion();
                Question frage = serverFrage.load(con, answer.getQuestionId(), false);
                frage.setStatus("teilbeantwortet");
                serverFrage.store(con, frage);
            }

            throw new MXException("Invalid email Address: " + e.getMessage(), e);

        }
    }

    private final void preCheckSendParameter(Connection con, IEmail emailToSend, int subprojectId)
    {
        if (con == null || emailToSend == null || subprojectId <= 0) {
            IllegalArgumentException illegalArgumentException = new IllegalArgumentException();
            Log.exception(illegalArgumentException);
            throw illegalArgumentException;
        }
    }

    /**
     * Versendet eine Email
     * 
     * @param con
     * @param emailToSend
     * @param subprojectId
     *            wird aus der E-Mail ermittelt, wenn &lt;= 0
     * @param save
     *            Frage/Antwort in DB speichern
     * @param wantsError
     * @param fromEmaildeamonForForwarding
     * @param cc
     * @param bcc
     * @param customer
     * @param forwarding
     * @return
     * @throws SQLException
     */
    @Override
    public boolean send(final Connection con, final Email emailToSend, int subprojectId, final boolean save, final boolean wantsError, final boolean fromEmaildeamonForForwarding, boolean cc, boolean bcc,
            Customer customer, boolean forwarding) throws SQLException
    {
        if (subprojectId <= 0) {
            subprojectId = getSubprojectId(con, emailToSend, subprojectId);
        }
        preCheckSendParameter(con, emailToSend, subprojectId);

        try {
            if (sendChannels(con, subprojectId, emailToSend)) {
                return true;
            }
        } catch (Exception e) {
            Log.exception(e);
        }

        Subproject teilprojekt = API.getServerAPI().getSubprojectAPI().load(con, subprojectId, true);
        SendStrategy<Subproject> subprojectSendStrategy = new SubprojectSendStrategy(teilprojekt, forwarding, smtpProxyHost, smtpProxyPort);
        Project project = API.getServerAPI().getProjectAPI().load(con, teilprojekt.getProjectId(), true);

        if (!project.isHTMLeMailSend()) {
            emailToSend.setBody(HTMLDetection.clearHTML(emailToSend.getBody()));
        }

        if (StringUtils.isBlank(emailToSend.getFrom())) {
            emailToSend.setFrom(teilprojekt.getSenderAnswerAddress());
        }

        return sendInternally(subprojectSendStrategy, con, emailToSend, forwarding, cc, bcc, fromEmaildeamonForForwarding, customer, teilprojekt, project, save);

    }

    /**
     * maintains session map
     * 
     * @param con
     * @return
     */
    private Map<String, Object> putSession(Connection con)
    {
        Map<String, Object> session = new HashMap<>();
        if (con != null) {
            session.put("db.connection", con);
        }
        return session;
    }

    /**
     * Ermittelt die Project-ID zur der E-Mail-Nachricht
     * 
     * @param con
     * @param emailToSend
     * @return
     * @throws SQLException
     */
    private int getProjectId(Connection con, final IEmail emailToSend) throws SQLException
    {
        int pid = 0;
        String sql = "SELECT teilprojekt.projektid FROM teilprojekt INNER JOIN frage on frage.teilprojektid = teilprojekt.id WHERE frage.id = ?";
        PreparedStatement ps = con.prepareStatement(sql);
        ResultSet rs = null;
        try {
            if (emailToSend instanceof Answer) {
                ps.setInt(1, ((Answer) emailToSend).getQuestionId());
            } else if (emailToSend instanceof Question) {
                ps.setInt(1, ((Question) emailToSend).getId());
            }
            rs = ps.executeQuery();
            if (rs.next()) {
                pid = rs.getInt(1);
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
        return pid;
    }

    /**
     * Ermittelt die SubProject-ID zur der E-Mail-Nachricht
     * 
     * @param con
     * @param emailToSend
     * @param subproject_id
     * @return
     * @throws SQLException
     */
    private int getSubprojectId(Connection con, final IEmail emailToSend, int subproject_id) throws SQLException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            if (emailToSend instanceof Answer) {
                String sql = "SELECT teilprojektid FROM frage WHERE id = ?";
                ps = con.prepareStatement(sql);
                ps.setInt(1, ((Answer) emailToSend).getQuestionId());
                rs = ps.executeQuery();
                if (rs.next()) {
                    subproject_id = rs.getInt("teilprojektid");
                }
            } else if (emailToSend instanceof Question) {
                subproject_id = ((Question) emailToSend).getSubprojectId();
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
        return subproject_id;
    }

    /**
     * Verschickt eine Nachricht an einen anderen Channel
     * 
     * @param con
     * @param subprojectId
     * @param emailToSend
     * @throws Exception
     */
    private boolean sendChannels(Connection con, final int subprojectId, final IEmail emailToSend) throws Exception
    {
        ISSocialChannel sn = SocialChannelFactory.getSInstance(emailToSend.getType());

        if (sn == null) {
            return false;
        }

        List<Object> data = new ArrayList<Object>();
        data.add(emailToSend);
        data.add(subprojectId);

        return sn.publish(data, con);
    }

    /**
     * Speichert Frage bzw. Antwort
     * 
     * @param con
     * @param emailToSend
     * @param save
     * @param emailmerge
     * @param projectId
     * @throws SQLException
     * @throws AddressException
     */
    private void storeQuestion(Connection con, final IEmail emailToSend, final boolean save, final IMerge emailmerge, int projectId, boolean sendFailed, EmailMergeInformationWrapper wrapper) throws SQLException, AddressException
    {
        Map<String, Integer> customerIds = wrapper.getCustomerIds();
        String sendCC = wrapper.getSendCc();
        String sendBCC = wrapper.getSendBcc();
        if (emailToSend instanceof Question) {
            if (save) {
                Question aQuestion = (Question) emailToSend;
                if (emailmerge.checkQuestion()) {
                    aQuestion.setContentType("text/plain");
                    aQuestion.setContentTransferEncoding(Global.getProperty("encodeqp", "0").equals("1") ? "quoted-printable" : "8bit");
                    aQuestion.setBody(emailmerge.getTempBodyForAnswerInDataBase());
                    aQuestion.setStatus("erledigt");
                } else {
                    if (sendFailed) {
                        aQuestion.setStatus("teilbeantwortet");
                        aQuestion.setReservedFor(0);
                        aQuestion.setRequeueTime(0);
                    } else {
                        aQuestion.setStatus("erledigt");
                    }
                }
                API.getServerAPI().getQuestionAPI().store(con, aQuestion);
                API.getServerAPI().getQuestionAPI().storeQuestionCase(con, aQuestion, null);
                if (!StringUtils.isEmpty(sendCC)) {
                    InternetAddress[] internetAddress = InternetAddress.parse(sendCC, false);
                    saveExtraCustomers(con, customerIds, internetAddress, aQuestion, projectId, emailmerge.getTempBodyForAnswerInDataBase());
                }
                if (!StringUtils.isEmpty(sendBCC)) {
                    InternetAddress[] internetAddress = InternetAddress.parse(sendBCC, false);
                    saveExtraCustomers(con, customerIds, internetAddress, aQuestion, projectId, emailmerge.getTempBodyForAnswerInDataBase());
                }
                if (aQuestion.getTo().indexOf(",") > 0) {
                    InternetAddress[] internetAddress = InternetAddress.parse(aQuestion.getTo(), false);
                    saveExtraCustomers(con, customerIds, internetAddress, aQuestion, projectId, emailmerge.getTempBodyForAnswerInDataBase());
                }
            }
        } else {
            if (emailToSend instanceof Answer) {
                if (save) {
                    Answer anAnswer = (Answer) emailToSend;
                    anAnswer.setContentType("text/plain");
                    anAnswer.setContentTransferEncoding(Global.getProperty("encodeqp", "0").equals("1") ? "quoted-printable" : "8bit");
                    if (sendFailed) {
                        Question questionForAnswer = API.getServerAPI().getQuestionAPI().load(con, anAnswer.getQuestionId(), true);
                        if (questionForAnswer != null) {
                            questionForAnswer.setStatus("teilbeantwortet");
                            questionForAnswer.setReservedFor(0);
                            questionForAnswer.setRequeueTime(0);
                            API.getServerAPI().getQuestionAPI().store(con, questionForAnswer, false);
                        }
                        anAnswer.setStatus("fragment");
                    } else {
                        if (!anAnswer.getStatus().equals("extern-weitergeleitet")) {
                            anAnswer.setStatus("erledigt");
                        }
                        anAnswer.setSendTime(System.currentTimeMillis());
                    }
                    API.getServerAPI().getAnswerAPI().store(con, anAnswer);
                }
            }
        }
    }

    private MXException createMXException(final Project project, final Subproject teilprojekt, javax.mail.MessagingException ex)
    {
        MXException m_MXException;
        if (teilprojekt != null && StringUtils.isBlank(teilprojekt.getEmailIn())) {
            m_MXException = new MXException(bundle.getString("ServerSend.TX126") + getLogCompact(project, teilprojekt), ex);
        } else {
            m_MXException = new MXException(bundle.getString("ServerSend.TX127") + ex.getMessage() + getLogCompact(project, teilprojekt), ex);
        }
        return m_MXException;
    }

    /**
     * Fuellt Text
     * 
     * @param project
     * @param teilprojekt
     * @return
     */
    public String getLogCompact(final Project project, final Subproject teilprojekt)
    {
        return "\nProject: " + ((project != null) ? project.getName() : "null") + " Subproject: " + ((teilprojekt != null) ? teilprojekt.getName() : "null");
    }

    /**
     * Post-Send-Rule if an exception occured
     * 
     * @param con
     * @param emailToSend
     * @param mimeMessage
     * @param pid
     * @param ex
     */
    private void postSendEmailExceptionCheck(Connection con, final IEmail emailToSend, final MimeMessage mimeMessage, final int pid, javax.mail.MessagingException ex)
    {
        try {
            Rule postexcrule = API.getServerAPI().getRuleAPI().getActiveRule(con, pid, RuleHelper.getLongName(IServerSystem.class));
            try {
                HttpServletRequest request = UnitDirectory.getInstance().getUnitInfo().getHttpRequest();

                if (postexcrule != null) {
                    RequestStopWatch.addSplit(request, "before ServerSystem_postSendEmailExceptionCheck");
                }

                ServerRuleInvoker.ServerSystem_postSendEmailExceptionCheck(con, postexcrule, ex, mimeMessage, (Email) emailToSend);

                if (postexcrule != null) {
                    RequestStopWatch.addSplit(request, "after ServerSystem_postSendEmailExceptionCheck");
                }
            } catch (Throwable ex1) {
                Log.exceptionThrowable(ex1);
            }
        } catch (Exception exs) {
            Log.exceptionThrowable(exs);
        }
    }

    /**
     * Logs "Message sent" when the checksend property is set
     */
    private void postCheckSend()
    {
        if (Global.getProperty("checksend", "0").equals("1")) {
            Log.message("Message sent");
        }
    }

    private boolean checkMultiChannelForwarding(Connection con, IEmail emailToSend, boolean forwarding) throws Throwable
    {
        boolean result = true;
        if (!forwarding) {
            // Wenn ich gerade ein Forwarding mache, dann nicht testen, ob MultiChannel....
            boolean cm = checkMultichannel(con, emailToSend);
            if (!cm) {
                result = false;
            }
        } else {
            if (forwarding) {
                Log.message("Weiterleitung, deshalb kein Multi-Channel");
            }
        }

        return result;
    }

    /**
     * returns <code>true</code> when attachment is an internal question-history-attachment
     * 
     * @param att
     * @return
     */
    @Override
    public boolean isQuestionHistory(Attachment att)
    {
        return att.getFilename().indexOf("(question_") >= 0 && att.getFilename().indexOf(").msg") > 0;
    }

    /**
     * returns <code>true</code> when attachment is an internal answer-history-attachment
     * 
     * @param att
     * @return
     */
    public boolean isAnswerHistory(Attachment att)
    {
        return att.getFilename().indexOf("(answer_") >= 0 && att.getFilename().indexOf(").msg") > 0;
    }

    /**
     * returns <code>true</code> an attachment is either a question or an answer history attachment
     * 
     * @param att
     * @return
     */
    @Override
    public boolean isHistory(Attachment att)
    {
        return isQuestionHistory(att) || isAnswerHistory(att);
    }

    private void checkSend(IMerge emailmerge)
    {
        if (Global.getProperty("checksend", "0").equals("1")) {
            try {
                if (emailmerge.getEmail() instanceof Question) {
                    Log.message("a FrageId: " + ((Question) emailmerge.getEmail()).getId() + " Body: " + emailmerge.getAlternative() + " text/plain; charset=" + CharsetDetector.getEncoding(emailmerge.getAlternative()));
                    Log.message("b FrageId: " + ((Question) emailmerge.getEmail()).getId() + " Body: " + emailmerge.getBody() + " text/html; charset=" + CharsetDetector.getEncoding(emailmerge.getBody()));
                } else {
                    if (emailmerge.getEmail() instanceof Answer) {
                        Log.message("a AntwortId: " + ((Answer) emailmerge.getEmail()).getId() + " Body: " + emailmerge.getAlternative() + " text/plain; charset=" + CharsetDetector.getEncoding(emailmerge.getAlternative()));
                        Log.message("b AntwortId: " + ((Answer) emailmerge.getEmail()).getId() + " Body: " + emailmerge.getBody() + " text/html; charset=" + CharsetDetector.getEncoding(emailmerge.getBody()));
                    }
                }
            } catch (Exception e) {
                Log.exception(e);
            }
        }
    }

    /**
     * Dont remove the Throwable because the Rules are throwing any exception.
     * 
     * @param con
     * @param emailToSend
     * @param pid
     * @return
     * @throws Throwable
     */
    private HashMap deliverToChannel(Connection con, final IEmail emailToSend, final int pid) throws Throwable
    {
        HashMap hm = null;
        try {
            Rule postrule = API.getServerAPI().getRuleAPI().getActiveRule(con, pid, RuleHelper.getLongName(IServerMultiChannel.class));

            try {
                HttpServletRequest request = UnitDirectory.getInstance().getUnitInfo().getHttpRequest();

                if (postrule != null) {
                    RequestStopWatch.addSplit(request, "before ServerMultiChannel_deliverToChannel");
                }

                hm = ServerRuleInvoker.ServerMultiChannel_deliverToChannel(postrule, con, (Email) emailToSend);

                if (postrule != null) {
                    RequestStopWatch.addSplit(request, "after ServerMultiChannel_deliverToChannel");
                }
            } catch (Throwable ex1) {
                Log.exceptionThrowable(ex1);
            }
        } catch (Exception post) {
            Log.exception(post, true);
        }

        if (hm == null) {
            throw new RuntimeException(bundle.getString("ServerSend.NO_MULTICHANEL"));
        }

        Object object = hm.get("exception");
        if (object != null) {
            throw (Throwable) object;
        }

        return hm;
    }

    /**
     * Post-Send-Rule, if no exception occured
     * 
     * @param con
     * @param emailToSend
     * @param mimeMessage
     * @param pid
     */
    private void postSendEmail(Connection con, final IEmail emailToSend, final MimeMessage mimeMessage, final int pid)
    {
        try {
            Rule postrule = API.getServerAPI().getRuleAPI().getActiveRule(con, pid, RuleHelper.getLongName(IServerSystem.class));

            try {
                HttpServletRequest request = UnitDirectory.getInstance().getUnitInfo().getHttpRequest();

                if (postrule != null) {
                    RequestStopWatch.addSplit(request, "before ServerSystem_postSendEmail");
                }

                ServerRuleInvoker.ServerSystem_postSendEmail(con, postrule, mimeMessage, (Email) emailToSend);

                if (postrule != null) {
                    RequestStopWatch.addSplit(request, "after ServerSystem_postSendEmail");
                }
            } catch (Throwable ex1) {
                Log.exceptionThrowable(ex1);
            }
        } catch (Exception post) {
            Log.exception(post, true);
        }
    }

    /**
     * Logging fuer Fehlerhafte E-Mail adressen
     * 
     * @param address
     * @param message
     * @return
     */
    private String logErrorAddresses(Address[] address, String message)
    {
        StringBuffer buf = new StringBuffer();
        if (address != null && address.length > 0) {
            buf.append(message);
            Log.message(message);
            for (int i = 0; i < address.length; i++) {
                buf.append("\n---" + address[i].toString());
                Log.message(address[i].toString());
            }
        }
        return buf.toString();
    }

    /**
     * Spichert Cc, BCC, To Kunden.
     * 
     * @param con
     * @param customerIds
     * @param internetaddress
     * @param aQuestion
     * @param projectId
     * @param orginalText
     * @throws SQLException
     */
    private void saveExtraCustomers(Connection con, Map<String, Integer> customerIds, final InternetAddress[] internetaddress, final Question aQuestion, int projectId, String orginalText) throws SQLException
    {
        if (internetaddress != null) {
            int length = internetaddress.length;
            for (int i = 0; i < length; i++) {
                Question newFrage = new Question();
                newFrage.copy(aQuestion);
                newFrage.setContentType("text/plain");
                newFrage.setContentTransferEncoding(Global.getProperty("encodeqp", "0").equals("1") ? "quoted-printable" : "8bit");
                newFrage.setBody(orginalText);
                newFrage.setId(0);
                newFrage.setEmailId(0);
                newFrage.setMessageId("");
                newFrage.setServicecenter(true);
                String email = internetaddress[i].getAddress();

                if (StringUtils.isBlank(email)) {
                    continue;
                }
                Customer kunde = null;
                if (customerIds.containsKey(email)) {
                    int id = customerIds.get(email);
                    kunde = API.getServerAPI().getCustomerAPI().load(con, id);
                } else {
                    kunde = API.getServerAPI().getCustomerAPI().getCustomer(con, email, projectId);
                }

                if (kunde == null) {
                    kunde = new Customer();
                    kunde.setEmail(email);
                    String personal = internetaddress[i].getPersonal();
                    // Ohne Anzeigenamen wird der Name aus der Adresse abgeleitet
                    if (StringUtils.isBlank(personal)) {
                        int index = email.indexOf("@");
                        if (index > 0) {
                            personal = email.substring(0, email.indexOf("@"));
                        }
                    }
                    if (StringUtils.isBlank(personal)) {
                        personal = email;
                    }

                    kunde.setName(personal);
                    kunde.setComment(bundle.getString("ServerSend.TX182") + newFrage.getFrom());
                    kunde.setProjectId(projectId);
                    API.getServerAPI().getCustomerAPI().store(con, kunde, false);
                }
                if (kunde.getDefaultCaseId() <= 0) {
                    Case stdVorgang = new Case();
                    stdVorgang.createServiceCenter(kunde.getId());
                    API.getServerAPI().getCaseAPI().store(con, stdVorgang);
                    kunde.setDefaultCaseId(stdVorgang.getId());
                    API.getServerAPI().getCustomerAPI().store(con, kunde, false);
                }
                // Diese neue Frage an den Standardvorgang seines Customer zuordnen. Und den Status auf
                // "erledigt setzen
                if (newFrage.getCaseId() != kunde.getDefaultCaseId()) {
                    newFrage.setCaseId(kunde.getDefaultCaseId());
                    newFrage.setStatus("erledigt");
                    newFrage.setLockedBy(0);
                    API.getServerAPI().getQuestionAPI().store(con, newFrage, false);
                    API.getServerAPI().getQuestionAPI().writeLog(con, Math.abs(newFrage.getOperatorId()), newFrage.getId(), newFrage.getTempIDforLOG(),
                            1, newFrage.getExtendedParameter(), false);
                    StringBuffer buffer = new StringBuffer();
                    if (!StringUtils.isEmpty(newFrage.getTo())) {
                        buffer.append("TO:" + newFrage.getTo() + " ");
                    }
                    if (!StringUtils.isEmpty(newFrage.getBCC())) {
                        buffer.append("BCC:" + newFrage.getBCC() + " ");
                    }
                    if (!StringUtils.isEmpty(newFrage.getCC())) {
                        buffer.append("CC:" + newFrage.getCC() + " ");
                    }
                    new AQMessage().questionSendAndComplete(newFrage.getProjectId(), newFrage.getId(), newFrage.getOperatorId(), buffer.toString());

                    // Anhaenge als neue Eintraege speichern, damit keine Attachment-ID doppelt vergeben wird
                    List<Attachment> attach = newFrage.getAttachments();
                    if (attach != null && !attach.isEmpty()) {
                        for (Attachment item : attach) {
                            item.setId(0);
                            item.setEmailId(0);
                        }
                        API.getServerAPI().getQuestionAPI().storeAttachments(con, newFrage);
                    }

                    // Abspeichern der Zuordnung zum Standard-Vorgang des Kunden
                    API.getServerAPI().getQuestionAPI().storeQuestionCase(con, newFrage, null);
                }
            }
        }
    }

    /**
     * Parst Kommaseperiote Liste von E-Mail-Adressen.
     * 
     * @param possibleAdressList
     * @return
     * @throws javax.mail.internet.AddressException
     */
    private static InternetAddress[] parseAddresses(String possibleAdressList) throws AddressException
    {
        return InternetAddress.parse(possibleAdressList, false);
    }

    @Override
    public Attachment createSMTPMessageAttachment(Connection con, Object obj, int projectId) throws AddressException, MessagingException, SQLException, IOException
    {
        Email email = (Email) obj;
        byte[] buf = null;
        Attachment att = new Attachment();
        try {
            Rule srule = API.getServerAPI().getRuleAPI().getActiveRule(con, projectId, RuleHelper.getLongName(IServerSystem.class));
            try {
                HttpServletRequest request = UnitDirectory.getInstance().getUnitInfo().getHttpRequest();

                if (srule != null) {
                    RequestStopWatch.addSplit(request, "before ServerSystem_getEmailRfc822");
                }

                buf = ServerRuleInvoker.ServerSystem_getEmailRfc822(con, srule, email);

                if (srule != null) {
                    RequestStopWatch.addSplit(request, "after ServerSystem_getEmailRfc822");
                }

                if (buf != null && buf.length != 0) {
                    att.setBuffer(buf);
                    if (obj instanceof Question) {
                        att.setFilename(email.getSubject().replaceAll("[:/\\\\ ]+", "_") + "(question_" + ((Question) obj).getId() + ").msg");
                    } else {
                        if (obj instanceof Answer) {
                            att.setFilename(email.getSubject().replaceAll("[:/\\\\ ]+", "_") + "(answer_" + ((Answer) obj).getId() + ").msg");
                        }
                    }
                    att.setContentType("message/rfc822");
                    att.setLength(buf.length);
                    return att;
                }
            } catch (Throwable ex1) {
                Log.exceptionThrowable(ex1);
            }
        } catch (Exception e) {
            Log.exception(e, true);
        }

        SMTPMessage msg = new SMTPMessage(Session.getInstance(new Properties(), null));

        if (Global.getProperty("encodeqp", "0").equals("0")) {
            msg.setAllow8bitMIME(true);
        }

        try {
            if (email.getFrom().trim().length() != 0) {
                InternetAddress fromaddress = new InternetAddress(EmailUtils.toPunyCode(email.getFrom(), true));
                msg.setFrom(fromaddress);
            }
        } catch (Exception e) {
            Log.exception(e);
        }

        String returnpath = null;
        try {
            returnpath = EmailUtils.toPunyCode(email.getReturnPath(), true);
        } catch (RecognitionException e1) {
            Log.exception(e1);
        }

        returnpath = EmailUtils.toPunyCode(email.getReturnPath());

        if (returnpath != null && !returnpath.trim().isEmpty()) {
            /* this overrides the header values of the MimeMessage */
            msg.setHeader("Reply-To", returnpath);
        }

        if (obj instanceof Question) {
            try {
                msg.setRecipients(Message.RecipientType.TO, parseAddresses(EmailUtils.toPunyCode(email.getTo(), true)));
            } catch (Exception e) {
                Log.exception(e);
            }

            msg.setHeader("Reply-To", ((Question) email).getReturnPath());
        } else if (obj instanceof Answer) {
            try {
                msg.setRecipients(Message.RecipientType.TO, parseAddresses(EmailUtils.toPunyCode(((Answer) email).getTo(), true)));
            } catch (Exception e) {
                Log.exception(e);
            }

            msg.setHeader("Reply-To", EmailUtils.toPunyCode(((Answer) email).getReturnPath()));
        }

        msg.setSentDate(new Date(email.getEmailDate()));

        String cc = email.getCC();
        if (cc != null && !cc.equals("")) {
            try {
                msg.addRecipients(Message.RecipientType.CC, parseAddresses(EmailUtils.toPunyCode(cc, true)));
            } catch (Exception e) {
                Log.exception(e);
            }
        }

        msg.setSubject(email.getSubject(), CharsetDetector.getEncoding(email.getSubject()));
        String mailAlternativBody = null;

        String readyToSendEmail = email.getBody();
        List<Attachment> emailAttachments = email.getAttachments();
        loadFullAttachments(con, emailAttachments);
        Iterator<Attachment> iterator = emailAttachments.iterator();

        MimeBodyPart bp = null;
        MimeMultipart alternativeMessageMP = null;
        for (Attachment attach : emailAttachments) {
        	if (!attach.isNotInternal() && attach.hasFullBuffer()) {
                mailAlternativBody = new String(attach.getBuffer());
                break;
            }
        }

        boolean isHTMLMail = false;
        String emailContentType = email.getContentType();
        isHTMLMail = emailContentType.equalsIgnoreCase("text/html") || ((email.getBody() != null) && (email.getBody().toUpperCase().indexOf("<HTML>") >= 0));
        boolean isMultiPartMail = emailContentType.startsWith("multipart");
        boolean isCorrectMultiPartMail = emailContentType.startsWith("multipart") && mailAlternativBody != null;

        if (emailContentType != null && (isHTMLMail || isMultiPartMail)) {
            // alternativeMessageMP enthaelt nun eine HTML-Email (multipart/alternative)
            alternativeMessageMP = new MimeMultipart("alternative");
            bp = new MimeBodyPart();
            String body = readyToSendEmail;
            if (mailAlternativBody == null) {
                // Kein alternativer Teil vorhanden, daher Klartext aus dem HTML erzeugen
                mailAlternativBody = StringEscapeUtils.unescapeHtml(HTMLDetection.clearHTML(body));
            } else {
                // Es kam - wie zu erwarten - richtiges HTML
                body = mailAlternativBody;
                mailAlternativBody = readyToSendEmail;
            }

            bp.setContent(mailAlternativBody, "text/plain; charset=" + CharsetDetector.getEncoding(mailAlternativBody));
            alternativeMessageMP.addBodyPart(bp);

            bp = new MimeBodyPart();
            bp.setContent(body, "text/html; charset=" + CharsetDetector.getEncoding(body));
            alternativeMessageMP.addBodyPart(bp);
            msg.setContent(body, "text/html; charset=" + CharsetDetector.getEncoding(body));
            email.setContentTransferEncoding(Global.getProperty("encodeqp", "0").equals("1") ? "quoted-printable" : "8bit");
            msg.setHeader("Content-Transfer-Encoding", email.getContentTransferEncoding());
        }

        if (!iterator.hasNext() && alternativeMessageMP == null) {
            // if there are no atachments and it is no Html-Mail
            String body = readyToSendEmail;
            msg.setContent(body, "text/plain; charset=" + CharsetDetector.getEncoding(body));
            email.setContentTransferEncoding(Global.getProperty("encodeqp", "0").equals("1") ? "quoted-printable" : "8bit");
            msg.setHeader("Content-Transfer-Encoding", email.getContentTransferEncoding());
        } else {
            MimeMultipart mp = null;
            bp = null;
            String body;
            if (alternativeMessageMP == null) {
                // es handelt sich nicht um Html-Mail
                mp = new MimeMultipart("mixed");
                body = readyToSendEmail;
                // normale Mail
                bp = new MimeBodyPart();
                bp.setText(body, CharsetDetector.getEncoding(body));
                mp.addBodyPart(bp);
            } else {
                // wenn es sich (wahrscheinlich) um eine multipart/alternative-Mail (html-mail) handelt
                if (iterator.hasNext() && (emailAttachments.size() > 1 || !isCorrectMultiPartMail)) {
                    // Wenn es mehrere Attachments gibt
                    mp = new MimeMultipart("mixed");
                    bp = new MimeBodyPart();
                    bp.setContent(alternativeMessageMP);
                    mp.addBodyPart(bp);
                } else {
                    mp = alternativeMessageMP;
                }
            }
            Attachment att2 = null;
            while (iterator.hasNext()) {
                // es sind Anhaenge vorhanden
                att2 = iterator.next();
                MimeBodyPart bpa2 = new MimeBodyPart();
                int attid = att2.getId();
                String attname = att2.getClientFilename();

                if (!(att2.hasFullBuffer())) {
                    att2 = API.getServerAPI().getAttachmentAPI().load(con, att2.getId());
                }
                if (att2 != null) {
                	if (att2.isNotInternal()) {
                        bpa2.setDataHandler(new DataHandler(new DBDataSource(att2)));
                        bpa2.setFileName(att2.getFilename());
                        mp.addBodyPart(bpa2);
                    }
                } else {
                    Log.message("Att: " + attid + "AttName: " + attname + " - NULL");
                }
            }
            msg.setContent(mp);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        msg.writeTo(baos);
        att.setBuffer(baos.toByteArray());

        if (obj instanceof Question) {
            att.setFilename(email.getSubject().replaceAll("[:/\\\\ ]+", "_") + "(question_" + ((Question) obj).getId() + ").msg");
        } else if (obj instanceof Answer) {
            att.setFilename(email.getSubject().replaceAll("[:/\\\\ ]+", "_") + "(answer_" + ((Answer) obj).getId() + ").msg");
        }

        att.setContentType("message/rfc822");
        IOUtils.closeQuietly(baos);
        return att;

    }

    /**
     * Loads the attachments of an email
     * 
     * @param con
     * @param emailAttachments
     * @throws SQLException
     */
    private static void loadFullAttachments(Connection con, List<Attachment> emailAttachments) throws SQLException
    {
        for (Attachment attachment : emailAttachments) {
            if (!(attachment.hasFullBuffer())) {
                Attachment fullAttachment = API.getServerAPI().getAttachmentAPI().load(con, attachment.getId());
                if (fullAttachment != null) {
                    attachment.setBuffer(fullAttachment.getBuffer());
                }
            }
        }
    }

    /**
     * Uses a send strategy to internally prepare and send an email
     * 
     * @param sendStrategy
     * @param con
     * @param emailToSend
     * @param forward
     * @param cc
     * @param bcc
     * @param fromEmaildeamonForForwarding
     * @param customer
     * @param teilprojekt
     * @param project
     * @param save
     * @return
     * @throws SQLException
     */
    private boolean sendInternally(SendStrategy<?> sendStrategy, Connection con, Email emailToSend, boolean forward, boolean cc, boolean bcc, boolean fromEmaildeamonForForwarding, Customer customer, Subproject teilprojekt,
            Project project, boolean save) throws SQLException
    {
        MXException m_MXException = null;
        IMerge emailmerge = null;
        String invalidInfo = "";
        boolean sendFailed = false;
        EmailMergeInformationWrapper wrapper = null;
        try {
            if (!checkMultiChannelForwarding(con, emailToSend, forward)) {
                return false;
            }

            // create a new table for Parser
            MXTagTable mXTagTable = new MXTagTable(Global.getCustomerBasisBundle());
            // Lokale Liste loeschen
            mXTagTable.clearReplacementsTable();

            createParserHashtable(con, emailToSend, mXTagTable);
            
            HTMLTemplate htmlTemplate = null;
            boolean isClone = false;
            if (emailToSend instanceof Answer) {
                Answer a = (Answer) emailToSend;
                isClone = ((a.getStatus().equals("clon")) || !(a.getMessageId().isEmpty()));
            }
            int htmlTemplateId = MergeEmailFactory.getHTMLTemplateId(emailToSend, project, teilprojekt);
            if (htmlTemplateId > 0 && !isClone) {
                htmlTemplate = API.getServerAPI().getHTMLTemplateAPI().loadFromSubproject(con, htmlTemplateId);
            }

            customer = createParserHashtable(con, null, emailToSend, project.getId(), mXTagTable);
            sendStrategy.prepareProperties();
            sendStrategy.createHTMLMessage(emailToSend);
            sendStrategy.prepareReceipients(emailToSend, fromEmaildeamonForForwarding);

            try {
                emailmerge = MergeEmailFactory.getMergeEmail(putSession(con), emailToSend, project, teilprojekt, htmlTemplate, mXTagTable, customer, Global.getProperty("encodeqp", "0").equals("1") ? "quoted-printable" : "8bit");
                wrapper = sendStrategy.emailMerge(con, emailmerge, emailToSend, cc, bcc, forward);
                if (!preSendEmail(con, emailToSend, sendStrategy.getHtmlEmail().getMimeMessage(), project.getId())) {
                    // Exit if not Send
                    return false;
                }

                checkSend(emailmerge);

                long start = System.currentTimeMillis();

                sendStrategy.sendMail(emailToSend);

                TableLog.getCurrentCall().addSmtpTime(System.currentTimeMillis() - start);

                // Es trat keine Exception auf.
                postCheckSend();

                // Rule Post Send Message aufrufen
                postSendEmail(con, emailToSend, sendStrategy.getHtmlEmail().getMimeMessage(), project.getId());
                // Variable Setzen, dass verschicken geklappt hat.
                writeMessage = false;

                // Emailflags der CustomersTabelle auf Received setzen
                API.getServerAPI().getCustomerAPI().setCustomerEmailFlags(con, customer, emailToSend.getTo(), false);
            } catch (javax.mail.MessagingException ex) {
                Log.exception(ex, true);
                
                postSendEmailExceptionCheck(con, emailToSend, sendStrategy.getHtmlEmail().getMimeMessage(), project.getId(), ex);
                sendFailed = true;
                // Emailflags der CustomersTabelle auf Send setzen
                API.getServerAPI().getCustomerAPI().setCustomerEmailFlags(con, customer, emailToSend.getTo(), true);

                if (ex instanceof SendFailedException) {
                    SendFailedException sfe = (SendFailedException) ex;
                    if ((sfe.getInvalidAddresses() != null && sfe.getInvalidAddresses().length != 0)) {
                        invalidInfo += logErrorAddresses(sfe.getInvalidAddresses(), bundle.getString("ServerSend.TX211"));
                    }
                    if ((sfe.getValidUnsentAddresses() != null && sfe.getValidUnsentAddresses().length != 0)) {
                        invalidInfo += logErrorAddresses(sfe.getValidUnsentAddresses(), bundle.getString("ServerSend.TX210"));
                    }

                    if ((sfe.getValidSentAddresses() != null && sfe.getValidSentAddresses().length != 0)) {
                        invalidInfo += logErrorAddresses(sfe.getValidSentAddresses(), bundle.getString("ServerSend.TX209"));
                    }
                }

                m_MXException = createMXException(project, null, ex);
                emailToSend.setContentType("text/plain");
                emailToSend.setContentTransferEncoding(Global.getProperty("encodeqp", "0").equals("1") ? "quoted-printable" : "8bit");
                emailToSend.setBody(emailmerge.getTempBodyForAnswerInDataBase());
                if (wrapper != null) {
                    storeQuestion(con, emailToSend, save, emailmerge, project.getId(), sendFailed, wrapper);
                }

                throw m_MXException;
            }
                        
            emailToSend.setMessageId(sendStrategy.getHtmlEmail().getMimeMessage().getMessageID());
            storeQuestion(con, emailToSend, save, emailmerge, project.getId(), sendFailed, wrapper);
        } catch (SQLException ex) {
            throw ex;
        } catch (Exception e) {
            e.printStackTrace();
            Log.exception(e, true);
            if (e instanceof AddressException) {
                Log.message("AddressException " + ((AddressException) e).getRef());
                // Emailflags der CustomersTabelle auf Send setzen
                API.getServerAPI().getCustomerAPI().setCustomerEmailFlags(con, customer, emailToSend.getTo(), true);

            }
            Log.message("ServerSend: send " + e.toString());
            if (!StringUtils.isBlank(invalidInfo)) {
                m_MXException = new MXException(bundle.getString("ServerSend.TX127") + invalidInfo + getLogCompact(project, null), e);
            } else {
                m_MXException = new MXException(bundle.getString("ServerSend.TX127") + e.getMessage(), new RuntimeException(e));
            }
        } catch (Throwable e) {
            m_MXException = new MXException(e.getMessage());
        }

        if (m_MXException != null) {
            throw m_MXException;
        }
        return true;
    }

    /**
     * Verschickt eine direkt aus einem Projekt erzeugte Antwort.
     */
    @Override
    public boolean sendDirectlyFromProject(Connection con, int projectId, Email emailToSend, boolean fromEmaildeamonForForwarding, boolean cc, boolean bcc, boolean forward) throws SQLException
    {
        if (projectId <= 0) {
            throw new IllegalArgumentException("Not a valid projectid. " + projectId);
        }

        Project project = API.getServerAPI().getProjectAPI().load(con, projectId, true);
        ProjectSendStrategy projectSendStrategy = new ProjectSendStrategy(project, forward, smtpProxyHost, smtpProxyPort);

        if (StringUtils.isBlank(emailToSend.getFrom())) {
            emailToSend.setFrom(project.getEmailSenderAddress());
        }

        return sendInternally(projectSendStrategy, con, emailToSend, forward, cc, bcc, fromEmaildeamonForForwarding, null, null, project, false);
    }

}
