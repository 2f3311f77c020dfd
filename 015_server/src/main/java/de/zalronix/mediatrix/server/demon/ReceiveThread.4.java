package de.zalronix.mediatrix.server.demon;
import de.zalronix.base.MediatrixServerBundle;
import de.zalronix.base.UnitDirectory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputProcessor;
import de.zalronix.mediatrix.api.interfaces.extensions.IMediatrixExtension;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.ErpsData;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.metainformation.MetaInformationInt;
import de.zalronix.mediatrix.modules.businessrules.ExtensionDirectory;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.daemon.receive.ReceiveUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import javax.mail.Message;
import javax.mail.MessagingException;

// Receive thread doing the actual work storing questions into database.

public class ReceiveThread extends Thread implements EmailDemonThread, IInputProcessor {

    /**
     * Indexed by the project's auto-reply max count setting, so that setting must be 0 to 6. Index
     * 0 yields 0, which disables the count limit; for example index 4 allows 20 auto-replies per
     * day.
     */
    private static final int[] countA = {0, 5, 10, 15, 20, 25, 30};
    /**
     * Indexed by the project's auto-reply max time setting, which must be 0 to 9. Values are
     * minutes between auto-replies, and 0 disables the limit; for example index 8 gives 60 * 60 *
     * 1000 = 3,600,000 ms.
     */
    private static final int[] timeA = {0, 1, 2, 3, 4, 5, 15, 30, 60, 120};
    private final EmailDemon parent;
    private final Account account;
    private final Project project;
    protected Connection con;
    private final ResourceBundle bundle = MediatrixServerBundle.getBundle("de/zalronix/mediatrix/server/demon/Demon");
    private String logmsgid = "";
    private final Map<Integer, Integer> reports = new HashMap<Integer, Integer>();

    /**
     *
     * Send the email directly to an external side.
     *
     * @param subproject the subproject which has the answer.
     * @param question the question.
     * @param reportCompleted if the answer of the subproject is completed.
     * @param customer the customer.
     * @param referencesLines
     * @throws java.sql.SQLException
     * @throws javax.mail.MessagingException
     */
    private void sendExternal(final Subproject subproject, final Question question, final boolean reportCompleted, final Customer customer, final String[] referencesLines) throws SQLException, MessagingException {
        final boolean externeStelle = isExternal(subproject, question, referencesLines);
        // The question's To is replaced by the external address for sending and must be restored
        // from this value after each sendDirectly call.
        final String oldTo = question.getTo();
        // preExternalSend is called only when the question is external and the project allows
        // external forwarding. The subproject id is checked after that call, so postExternalSend
        // runs only when both pass.
        if (externeStelle && project.isExternalForwarding() && (this.preExternalSend(subproject, question, customer))
                && question.getSubprojectId() > 0) {
            try {
                boolean reserviertFLAG = false;

                // When this check holds, nothing is forwarded. Only an alarm copy of the question
                // is handed to createDemonMessageObject.
                if (ReceiveUtil.checkMyAddress(this.con, this.logmsgid, project, subproject.getExternalEmail())) {
                    final Question alarm = new Question();
                    alarm.copy(question);
                    alarm.setSubject(bundle.getString("emailDemon.TX184") + project.getName());
                    final String error = bundle.getString("emailDemon.TX185") + bundle.getString("emailDemon.TX186") + bundle.getString("emailDemon.TX187") + bundle.getString("emailDemon.TX188") + subproject.getName() + ".\n\n" +
                            bundle.getString("emailDemon.TX190") + bundle.getString("emailDemon.TX191") + bundle.getString("emailDemon.TX192") + question.getSubject() + "\n" + question.getBody();
                    createDemonMessageObject(parent.FORWARD_EXTERNAL, alarm, subproject.getName(), "", error);
                } else {
                    if (ReceiveUtil.checkgetWeitergeleitetAnProjekt(this.con, subproject.getExternalEmail())) {
                        reserviertFLAG = true;
                    }

                    question.setForwardedTo(subproject.getExternalEmail());
                    question.setTo(subproject.getExternalEmail());
                    // Each key holds one subproject id, so a later put with the same key replaces
                    // the earlier one.
                    this.reports.put(4, question.getSubprojectId());
                    question.setSendToCC(!subproject.isIgnoreCC_Ext());
                    if (subproject.isExternalReply()) {
                        question.setReserved(reserviertFLAG);
                        question.setStatus("extern-weitergeleitet");

                        // Stored before sending, so the log entry, the report and the escalation
                        // start below have a valid question id.
                        API.getServerAPI().getQuestionAPI().store(this.con, question, true);
                        API.getServerAPI().getQuestionAPI().writeLog(this.con, 2, question.getId(), 0, 11, subproject.getExternalEmail(), false);
                        ReceiveUtil.fakeReportTeilprojektExternStelle(this.con, this.logmsgid, question.getId());
                        // A copied question has a non-zero original id. Escalation then starts on
                        // the original, and the in-memory question is updated only when it is the
                        // original itself.
                        int frageid = 0;
                        if (question.getOrginal() != 0) {
                            frageid = question.getOrginal();
                        } else {
                            frageid = question.getId();
                        }
                        API.getServerAPI().getQuestionAPI().setEscalationStart(this.con, frageid, System.currentTimeMillis());
                        if (frageid == question.getId()) {
                            question.setEscalationStart(System.currentTimeMillis());
                        }

                        // Taken before sending. Metadata ids are reset to 0, and CC and BCC are
                        // cleared, so the copy is stored as new records.
                        final Question fakeFrage = new Question();
                        fakeFrage.copy(question);
                        for (final MetaInformationInt meta : fakeFrage.getMetaInformationList()) {
                            meta.setId(0);
                        }
                        fakeFrage.setCC("");
                        fakeFrage.setBCC("");

                        boolean r = true;
                        final StringBuffer exBuffer = ReceiveUtil.sendDirectly(this.con, question, 0, false, false, true, false, false);
                        question.setTo(oldTo);

                        // A non-empty error buffer means the send failed.
                        if (exBuffer.length() > 0) {
                            r = false;
                        }
                        if (r) {
                            // Takes the message id that the question holds after sending.
                            fakeFrage.setMessageId(question.getMessageId());
                            API.getServerAPI().getQuestionAPI().store(this.con, fakeFrage, true);
                            try {
                                API.getServerAPI().getAutoReplyAPI().store(this.con, question.getMessageId(), subproject.getExternalEmail(), false);
                            } catch (IllegalArgumentException e) {
                                Log.logwarn(e.getMessage());
                            }
                        } else {
                            // On failure the question returns to "neu", with the error text in its
                            // comment.
                            question.setStatus("neu");
                            question.setComment("Error while forwarding this question:\n" + exBuffer.toString());
                            API.getServerAPI().getQuestionAPI().store(this.con, question, true);
                            createDemonMessageObject(parent.FORWARDE_EXTERNAL_RESPONSE, question, subproject.getName(), bundle.getString("MonitorThread.TX4"), exBuffer.toString());
                        }
                    } else {
                        final StringBuffer exBuffer = ReceiveUtil.sendDirectly(this.con, question, 0, false, false, true, false, false);
                        question.setTo(oldTo);

                        // On success the status becomes "erledigt". Report key 2 is set only when
                        // the subproject answer is not already reported as completed. On failure
                        // the status is left unchanged, and the question is stored in both cases.
                        if (exBuffer.length() == 0) {
                            question.setStatus("erledigt");
                            if (!reportCompleted) {
                                reports.put(2, question.getSubprojectId());
                            }
                            ReceiveUtil.fakeReportTeilprojektExternStelle(this.con, this.logmsgid, question.getId());
                        } else {
                            question.setComment("Error while forwarding this question:\n" + exBuffer.toString());
                            createDemonMessageObject(parent.FORWARD_EXTERNAL, question, subproject.getName(), bundle.getString("MonitorThread.TX4"), exBuffer.toString());
                        }
                        API.getServerAPI().getQuestionAPI().store(this.con, question, true);
                    }
                }
            }
            finally {
                this.postExternalSend(subproject, question, customer);
            }
        }
    }

    private void kontoWriteLog(final Question question) throws SQLException {
        if (question != null) {
            // Does nothing for a null question. Without an account, "DEFAULT" is logged as the
            // account name.
            API.getServerAPI().getQuestionAPI().writeLog(con, 2, question.getId(), 0, 20, bundle.getString("emailDemon.TXs4") + " " + ((account != null) ? account.getAccountName() : "DEFAULT"), false);
        }
    }

    private boolean sendAutoreply(final Question newQuestion, final Customer kunde, final Subproject subproject) throws SQLException, MessagingException {
        final String header = newQuestion.getHeader("References");
        // Only the single References header is passed on, and the element is null when the header
        // is absent.
        final String[] referencesLine = {header};
        Log.loginfo("sendAutoreply found this references-lines in header-field: " + Arrays.toString(referencesLine));
        return sendAutoreply(newQuestion, kunde, subproject, referencesLine, null);
    }

    /**
     *
     * Sends a simple autoreply to the customer.
     *
     * @param newQuestion the question.
     * @param kunde the customer to reply.
     * @param subproject the subproject that sends this.
     * @param referencesLine
     * @param ccase
     * @return true if the autoreply was sent.
     * @throws java.sql.SQLException
     * @throws javax.mail.MessagingException
     */
    private boolean sendAutoreply(final Question newQuestion, final Customer kunde, final Subproject subproject,
            final String[] referencesLine, final Case ccase) throws SQLException, MessagingException {

        boolean r = false;

        final String[] myReferencesLine;
        // A null array is treated like "no references".
        if (referencesLine == null) {
            myReferencesLine = new String[0];
        } else {
            myReferencesLine = referencesLine;
        }
        // Replies only when quittance mail is active, the question has a subproject, and
        // findMessageIDAutoReply returns false for the references and sender.
        if (subproject.getAutoReplyConfiguration().isQuittanceMailActive() //Auto Antwort eingestellt
                && (newQuestion.getSubprojectId() > 0) // keine Selbstgeladene Quittenz
                && !findMessageIDAutoReply(myReferencesLine, newQuestion.getFrom()) //wenn Email sich auf bereits empfangen Mails bezieht, an den selben Absender ...
                ) // .. nicht antworten
        {
            boolean access = false;

            // Customers with auto-answer switched off only get a log entry. A failure to write
            // that entry is logged and ignored.
            if (!kunde.isAutoAnswer()) {
                try {
                    API.getServerAPI().getQuestionAPI().writeLog(con, 2,
                            newQuestion.getId(), 0, 19, bundle.getString("emailDemon.TXs3") + " " + "_AUTOREPLY_SENT_" + bundle.getString("emailDemon.TXs5"), false);
                } catch (Exception e) {
                    Log.exception(e, true);
                }
                access = false;
            } else {
                access = checkBlacklist(newQuestion);
            }
            if (access) {
                Question autoreply = null;

                final Question tmpmail = new Question();
                autoreply = this.loadQuittanceMail(subproject);
                // The stored quittance is used only as a template. Ids and metadata ids are reset
                // to 0, so nothing overwrites it.
                tmpmail.copy(autoreply);
                for (final MetaInformationInt meta : tmpmail.getMetaInformationList()) {
                    meta.setId(0);
                }
                tmpmail.setGlobalStatus("in Bearbeitung");
                tmpmail.setId(0);
                tmpmail.setEmailId(0);

                tmpmail.setSubprojectId(subproject.getId());
                // Return-Path, when non-blank, takes precedence over From as the recipient.
                if (newQuestion.getReturnPath().trim().length() > 0) {
                    tmpmail.setTo(clearQP(newQuestion.getReturnPath()));
                } else {
                    tmpmail.setTo(clearQP(newQuestion.getFrom()));
                }

                tmpmail.setFrom(clearQP(subproject.getReplyAddress()));

                tmpmail.setEmailDate(newQuestion.getEmailDate());

                tmpmail.setCaseId(newQuestion.getCaseId());
                tmpmail.setAutoAnswer(true);
                if (newQuestion.getSubject() != null) {
                    tmpmail.setAutoAnswerSubject(newQuestion.getSubject());

                } else {
                    tmpmail.setAutoAnswerSubject("");

                }
                tmpmail.setForwardedTo(tmpmail.getTo());
                tmpmail.setSendToCC(!subproject.getAutoReplyConfiguration().isIgnoreCC());
                if (!subproject.getAutoReplyConfiguration().isIgnoreCC()) {
                    tmpmail.setCC(newQuestion.getCC());
                }

                // The rate limit and the preAutoReplySend hook must both agree before anything is
                // sent.
                final boolean autoreplysend = this.isAutoReplyAllowed(newQuestion, kunde, subproject, tmpmail);

                if (autoreplysend) {

                    this.resolveAutoReplyMX(tmpmail, newQuestion, kunde);

                    final Email em = tmpmail;
                    em.setReferences(newQuestion.getMessageId());
                    em.setOperatorId(0);// System

                    try {
                        // r starts true and becomes false when the error buffer is non-empty.
                        r = true;
                        final StringBuffer exBuffer = ReceiveUtil.sendDirectly(con, em, 0, false, false, true, false, false, kunde);

                        if (exBuffer.length() > 0) {
                            r = false;
                        }

                        if (r) {
//Anzahl gesendeter AutoMails an den Kunden erhöhen
                            if ((project.getAutoReplayMaxCount() != 0) || (project.getAutoReplyMaxTime() != 0)) {
                                kunde.setAutoReplyCount(kunde.getAutoReplyCount() + 1);
                                kunde.setAutoReplyTime(System.currentTimeMillis());
                                API.getServerAPI().getCustomerAPI().store(con, kunde, true);
                            }

                            try {
                                API.getServerAPI().getAutoReplyAPI().store(con, em.getMessageId(), newQuestion.getFrom(), true);
                            } catch (Exception e) {
                                Log.logwarn(e.getMessage());
                            }

                            final Answer fakeAntwort = new Answer();
                            fakeAntwort.setQuestionId(newQuestion.getId());
                            fakeAntwort.setEmailId(newQuestion.getEmailId());

                            fakeAntwort.setFrom(clearQP(tmpmail.getFrom()));

                            fakeAntwort.setTo(clearQP(tmpmail.getTo()));

                            fakeAntwort.setBody(tmpmail.getBody());

                            fakeAntwort.setEmailDate(System.currentTimeMillis());
                            fakeAntwort.setSendTime(System.currentTimeMillis());
                            try {
                                API.getServerAPI().getQuestionAPI().writeLog(con, 2, newQuestion.getId(), 0, 19, bundle.getString("emailDemon.TXs3") + " " + "_AUTOREPLY_SENT_", false);
                            } catch (Exception e) {
                                Log.exception(e, true);
                            }
                        } else {
                            final String info = bundle.getString("ReceiveThread.TX3") + bundle.getString("MonitorThread.TX3") + bundle.getString("MonitorThread.TX4");
                            createDemonMessageObject(parent.AUTOREPLY, tmpmail, subproject.getName(), info, exBuffer.toString());
                        }
                    } catch (final Exception ex2) {
                        Log.exception(ex2, true);
                    }
                }

                // Called whenever access was granted, even if the reply was not allowed or sending
                // failed.
                this.postAutoReplySend(subproject, newQuestion, kunde, tmpmail);
            }
        }
        return r;
    }

    private Question loadQuittanceMail(final Subproject subproject) throws SQLException {
        this.initQuittances(subproject);
        // The alternative quittance is used only when it is filled. With sendOffWorkingTime set,
        // it needs subproject work times and the current time outside the escalation working time.
        // Otherwise the configuration's own off-working-time rule decides.
        if (subproject.isAlternativeQuittanceFilled()) {
            final long currentTimeMillis = System.currentTimeMillis();
            if (subproject.getAutoReplyConfiguration().isSendOffWorkingTime()) {
                if (subproject.isWorkTime()) {
                    if (!subproject.getEscalationWeekTimes().isWorkingTime(currentTimeMillis)) {
                        return subproject.getAlternativeQuittance();
                    }
                }
            } else {
                if (subproject.getAutoReplyConfiguration().isOffWorkingTime(currentTimeMillis)) {
                    return subproject.getAlternativeQuittance();
                }

            }
        }
        return subproject.getQuittance();
    }

    private void initQuittances(final Subproject subproject) throws SQLException {

        // Loads both quittances once per Subproject object. They are reloaded while the regular
        // quittance is still null. A value of -1 means there is no alternative quittance.
        if (subproject.getQuittance() == null) {
            final int alternativeQuittanceMail = subproject.getAutoReplyConfiguration().getAlternativeQuittanceMail();
            if (alternativeQuittanceMail != -1) {
                subproject.setAlternativeQuittance(API.getServerAPI().getQuestionAPI().load(this.con, alternativeQuittanceMail, true));
            }
            subproject.setQuittance(API.getServerAPI().getQuestionAPI().load(this.con, subproject.getAutoReplyConfiguration().getQuittanceMail(), true));
        }
    }

    private boolean isAutoReplyAllowed(final Question newQuestion, final Customer kunde,
            final Subproject subproject, final Question tmpmail) throws SQLException {

        final boolean autoreplysend = this.checkProjektAutoReply(kunde);
        // if mail is allowed continue
        return this.preAutoReplySend(subproject, newQuestion, kunde, tmpmail, autoreplysend);
    }

    private void storeInExtension(final ErpsData data) {
        try {
            final String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
            final Set<IMediatrixExtension> extensions = ExtensionDirectory.INSTANCE.getAndRegisterExtensionRulesByUnit(unitName, false);
            // A failing extension is logged and the loop continues with the rest. The outer catch
            // keeps any Throwable from leaving this method.
            for (final IMediatrixExtension iMediatrixExtension : extensions) {
                try {
                    iMediatrixExtension.store(con, data, 2, 1);
                } catch (Exception e) {
                    Log.exception(e);
                }
            }
        } catch (final Throwable t) {
            Log.exceptionThrowable(t);
        }
    }

    public boolean checkProjektAutoReply(final Customer kunde) throws SQLException {

        // Without a customer no limits apply.
        if (kunde == null) {
            return true;
        }

        //Wählt die 'project.getAutoReplyMaxCount()-Zahl' aus dem Array aus
        final int maxCount = countA[project.getAutoReplayMaxCount()];
        final int maxTime = timeA[project.getAutoReplyMaxTime()];
        if ((maxCount != 0) || (maxTime != 0)) {
            Log.message("maxCount: " + maxCount + " maxTime:" + maxTime);
            final int kundeAutoReplySent = kunde.getAutoReplyCount();
            final long kundeAutoReplyTime = kunde.getAutoReplyTime();
            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(kundeAutoReplyTime);
            final int lasttimed = cal.get(Calendar.DAY_OF_YEAR);

            final Calendar aktcal = Calendar.getInstance();
            aktcal.setTimeInMillis(System.currentTimeMillis());
            final int aktdayd = aktcal.get(Calendar.DAY_OF_YEAR);
            //Wenn Mail nicht vom selben Datum ist, Setze den Counter auf 0

            if (lasttimed != aktdayd) {
                kunde.setAutoReplyCount(0);
                kunde.setAutoReplyTime(0);
                API.getServerAPI().getCustomerAPI().store(con, kunde, true);
            } //Wenn MaxCount erreicht ist oder MaxTime seit der letzten Auto-Antwort noch nicht vergangen ist
            else if (((maxCount != 0) && (kunde.getAutoReplyCount() >= maxCount)) || ((maxTime != 0) && (System.currentTimeMillis() - kunde.getAutoReplyTime()) <= (maxTime * 60 * 1000))) {
                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE d. MMM  yyyy, HH:mm");
                final String time = simpleDateFormat.format(new Date(kundeAutoReplyTime));
                Log.message("KundeID:" + kunde.getId() + " Sent: " + kundeAutoReplySent + " Time:" + time);
                return false;
            }
        }

        return true;
    }

    private void correctFrage(final Question newQuestion) throws SQLException {
        // Only persisted records (id > 0) are touched. The lock is cleared in memory and in the
        // lock columns, and the deleted-at value is written back.
        if ((newQuestion != null) && (newQuestion.getId() > 0)) {
            Log.debug("update the question: " + newQuestion.getId());
            newQuestion.setLockedAt(0);
            newQuestion.setLockedBy(0);
            API.getServerAPI().getQuestionAPI().updateQuestion(con, newQuestion.getId(), "gesperrtam", new Long(0));
            API.getServerAPI().getQuestionAPI().updateQuestion(con, newQuestion.getId(), "gesperrtvon", new Integer(0));
            API.getServerAPI().getQuestionAPI().updateQuestion(con, newQuestion.getId(), "geloeschtam", newQuestion.getDeletedAt());
        }
    }

    private void correctVorgang(Case newVorgang) throws SQLException {
        // Only persisted cases (id > 0) are touched, with the same lock clearing as for questions.
        if ((newVorgang != null) && (newVorgang.getId() > 0)) {
            Log.debug("update the case: " + newVorgang.getId());
            newVorgang.setLockedAt(0);
            newVorgang.setLockedBy(0);
            API.getServerAPI().getCaseAPI().updateCase(con, newVorgang.getId(), "gesperrtam", new Long(0));
            API.getServerAPI().getCaseAPI().updateCase(con, newVorgang.getId(), "gesperrtvon", new Integer(0));
            API.getServerAPI().getCaseAPI().updateCase(con, newVorgang.getId(), "geloeschtam", newVorgang.getDeletedAt());
        }
    }

    private void correctKunde(final Customer newKunde) throws SQLException {
        // Only persisted customers (id > 0) are touched, with the same lock clearing as for
        // questions.
        if ((newKunde != null) && (newKunde.getId() > 0)) {
            Log.debug("update the customer: " + newKunde.getId());
            newKunde.setLockedAt(0);
            newKunde.setLockedBy(0);
            API.getServerAPI().getCustomerAPI().updateCustomer(con, newKunde.getId(), "gesperrtam", new Long(0));
            API.getServerAPI().getCustomerAPI().updateCustomer(con, newKunde.getId(), "gesperrtvon", new Integer(0));
            API.getServerAPI().getCustomerAPI().updateCustomer(con, newKunde.getId(), "geloeschtam", newKunde.getDeletedAt());
        }
    }

    private void speichereSCFrage(final Message header, final IEmail newEmail, final String email,
            final Map fax, final Vector<String> action) throws SQLException {
        // Looks up the customer by address within the account's project, and creates one when none
        // exists.
        Customer kunde = API.getServerAPI().getCustomerAPI().findCustomer2(con, email, account.getProjectId());
        if (kunde == null) {
            Log.debug("##> Neuen Kunden anlegen");
            Customer tempKunde = new Customer();
            tempKunde.setEmail(email);
            kunde = this.createNewKunde(tempKunde, newEmail, fax, false, header); // neuen Kunden anlegen
            Log.debug("##> Neuer Kunde angelegt " + kunde.getEmail());
        }

        // An empty map is passed here instead of the fax map.
        final Question scfrage = createNewFrage(newEmail, new HashMap(), header);

        scfrage.setServicecenter(true);
        // Stored as already done, in the project's default subproject and the customer's default
        // case.
        scfrage.setSubprojectId(getDefaultTP(project).getId());

        scfrage.setCaseId(kunde.getDefaultCaseId());
        scfrage.setStatus("erledigt");

        Log.debug("##>\n##>Als ServiceCenter-Frage gespeichert.");

        API.getServerAPI().getQuestionAPI().store(con, scfrage, true);
        this.kontoWriteLog(scfrage);
        // Only the first action is logged.
        if ((action != null) && (action.size() > 0)) {
            API.getServerAPI().getQuestionAPI().writeLog(this.con, 2, scfrage.getId(), 0, 19, "action : " + action.get(0), false);
        }

        this.correctFrage(scfrage);
        // Attachments are stored after the question has its id.
        API.getServerAPI().getEmailAPI().storeAttachments(con, newEmail);
    }

    private void speichereAntwort(final Message header, final IEmail newEmail, final Question frage, final Vector<String> action) throws SQLException {

        final Answer ans = new Answer();
        //Answer kopieren
        ans.copy(newEmail);
        ans.setQuestionId(frage.getId());
        ans.setSendTime(System.currentTimeMillis());
        ans.setEmailDate(System.currentTimeMillis());
        ans.setStatus("erledigt");
        // Only a question in status "neu" or "weitergeleitet" is closed by an incoming answer.
        // Other statuses are left as they are.
        if ("neu".equals(frage.getStatus())
                || "weitergeleitet".equals(frage.getStatus())
                || "weitergeleitet".equals(frage.getStatus())) {
            frage.setStatus("erledigt");
            API.getServerAPI().getQuestionAPI().store(this.con, frage, false);
            Log.debug("##>\n##>Ursprüngliche Frage erledigt.");
        }
        Log.debug("##>\n##>Als Antwort gespeichert.");

        if ((action != null) && (action.size() > 0)) {
            API.getServerAPI().getQuestionAPI().writeLog(this.con, 2, frage.getId(), 0, 19, "action : " + action.get(0), false);
        }
        API.getServerAPI().getAnswerAPI().store(con, ans);
        API.getServerAPI().getEmailAPI().storeAttachments(con, newEmail);
    }

}
