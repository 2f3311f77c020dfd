package de.zalronix.mediatrix.server.demon;

import de.zalronix.base.Global;
import de.zalronix.base.MediatrixServerBundle;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerEmailDemon;
import de.zalronix.mediatrix.api.interfaces.channel.social.ISSocialChannel;
import de.zalronix.mediatrix.api.interfaces.demon.IDemonMessage;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputProcessor;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.rule.Rule;
import de.zalronix.mediatrix.modules.businessrules.ExtensionDirectory;
import de.zalronix.mediatrix.modules.businessrules.tools.RuleHelper;
import de.zalronix.mediatrix.modules.businessrules.tools.ServerRuleInvoker;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * <b>Modulzusammenhang</b><br>
 * Dieses Modul empfaengt E-Mails und speichert sie in der Datenbank ab.<br>
 */
public class ReceiveThread extends Thread implements EmailDemonThread, IInputProcessor {

    private final EmailDemon parent;
    private final Account account;
    private final Project project;
    protected Connection con;
    private final ResourceBundle bundle = MediatrixServerBundle.getBundle("de/zalronix/mediatrix/server/demon/Demon");
    private final IDemonMessage demonMessageObject;
    /**
     * Set from messageChange and cleared in the finally block of every getMessageBody call.
     */
    private Vector<Object> ruleParameter = null;
    private String logmsgid = "";
    /**
     * Keys 1, 2 and 3 are filled in getMessageBody. Each key holds one subproject id, and a later
     * put for the same key replaces the earlier one.
     */
    private final Map<Integer, Integer> reports = new HashMap<>();

    /**
     * Verarbeitet eine empfangene Nachricht und speichert sie in der Datenbank
     *
     * @param header Welche Nachricht
     * @param inbox Ordner, an dem die Nachricht haengt
     */
    @Override
    public void getMessageBody(Message header, Folder inbox) throws Throwable {
        boolean DELETE_FLAG = true;
        Log.debug("getMessageBody(Message header) START");
        Subproject tmptp = null;
        Customer tempNewKunde = new Customer();
        Question newQuestion = null;
        Customer newKunde = null;
        Case newVorgang = null;
        Question frageZuID = null;
        Answer antwortZuID = null;
        Question tempFrageZuAntwort = null;
        int subProjektID = 0;
        boolean exception = false;
        try {
            Email newEmail = storePart(header, tempNewKunde);
            setTypes(newEmail);
            demonMessageObject.setEmail(newEmail);

            // setEmail has already received null at this point. The message is flagged deleted
            // without storing anything.
            if (newEmail == null) {
                int msgNum = header.getMessageNumber();
                // The range msgNum..msgNum flags exactly one message.
                inbox.setFlags(msgNum, msgNum, new Flags(Flags.Flag.DELETED), true);
                storeReceiveLog(header, Level.INFO, "MARK DELETED", false);
                Log.debug("getMessageBody(Message header) return ");
                return;
            }

            ruleParameter = messageChange(header, newEmail);
            if ("1".equals(Global.getProperty("messagechange.alter_mime", "0"))) {
                try {
                    if (ruleParameter != null) {
                        // A six-element vector carries a replacement message at index 5 and keeps
                        // the first five entries as rule parameters. A one-element vector holds
                        // only the replacement and is emptied. Any other size leaves the header
                        // unchanged.
                        if (ruleParameter.size() == 6) {
                            header = (Message) ruleParameter.remove(5);
                        } else if (ruleParameter.size() == 1) {
                            header = (Message) ruleParameter.remove(0);
                            ruleParameter.clear();
                        }
                    }
                } catch (Exception e) {
                    Log.exception(e);
                }
            }

            // This runs after the swap above, so the headers of the replacement message are the
            // ones prepended.
            newEmail.setHeaders(getAllHeaders(header) + newEmail.getHeaders());
            updateEmailDate(newEmail);

            prepareInternalChannels(newEmail, header);

            Map fax = new HashMap();

            Map<?, ?> filterOpt = prepareForFilter(newEmail, header);
            if (filterOpt != null) {
                fax.putAll(filterOpt);
            }

            if (!checkAnswerAccount(header, newEmail, fax)) {
                return;
            }

            boolean weiterleitungRA = false;
            if (Global.isDefaultReplyTo()) {//sonst nur wenn Betreff die Antwortliefer-ID enthaelt
                // With default reply-to, the question is looked up from the Message-ID for this
                // sender.
                frageZuID = findFrageZurID(header, newEmail.getFrom(), account.getAccountName(), true); //aus Message-ID Blatt suchen
            }
            if (frageZuID == null) {//nicht gefunden->endgueltige Antwort?
                String[] referencesLines = header.getHeader("References");
                // A References entry matching a generated auto-reply id allows a lookup without
                // the sender restriction. The subject id is cut only when both a question and a
                // subject id are found.
                if (Global.isDefaultReplyTo()
                        && findMessageIDAutoReply(referencesLines, newEmail.getFrom())) { //endgueltige Antwort auf erzeugte Antwortliefer-ID?
                    frageZuID = findFrageZurID(header, null, account.getAccountName(), false); //aus Message-ID Blatt suchen
                    if (frageZuID != null && findFromSubject(newEmail.getSubject()) != null) {
                        cutSubjectID(newEmail);
                    }
                }

                if (frageZuID == null) {
                    String subjectId = findFromSubject(newEmail.getSubject()); //aus Subject auslesen
                    if (subjectId != null) {
                        try {
                            int id = Integer.parseInt(subjectId);
                            Question tempFr = API.getServerAPI().getQuestionAPI().load(con, id, false);
                            if (tempFr != null) {
                                // A subject id is accepted for the same account. With
                                // extreply.ignorekonto=1 it is also accepted for any account of
                                // the same project. weiterleitungRA then lets the reply path run
                                // even without default reply-to.
                                if (account.getAccountName().equals(tempFr.getAccountName())
                                        || (Global.getProperty("extreply.ignorekonto", "0").equals("1")
                                        && account.getProjectId() == tempFr.getProjectId())) {
                                    frageZuID = tempFr;
                                    weiterleitungRA = true;
                                }
                            }
                        } catch (NumberFormatException ex) {
                            Log.debug("subject id " + subjectId + "isn't a number in the subject :" + newEmail.getSubject());
                        }
                    }
                }
            }

            antwortZuID = findAntwortZuID(header);
            boolean dontUseDefaultReplyTo = frageZuID != null && frageZuID.getOrginal() > 0;

            // A question with an original id always takes the reply path. Otherwise a found
            // question or answer is used only with default reply-to on, or when the id came from
            // the subject.
            if (dontUseDefaultReplyTo
                    || ((frageZuID != null || antwortZuID != null) && (Global.isDefaultReplyTo() || weiterleitungRA))) {// Wir haben eine Frage fuer die Antwort gefunden
                if ((frageZuID != null) && (antwortZuID == null)) {//verweis auf Frage
                    demonMessageObject.setSubprojectId(frageZuID.getSubprojectId());
                    if (frageZuID.isServicecenter()) {
                        Customer oldKunde = API.getServerAPI().getCustomerAPI().getCustomer(con, newEmail.getFrom(), project.getId()); //Ermittle vorhandenen Kontakt mit Bezug auf Projekt
                        // A sender no longer known in this project starts a new case and contact
                        // instead of a service center reply.
                        if (oldKunde == null) {//ist Kunde nicht mehr Teil von diesem Projekt,dann wird aus eingehender Nachricht ein neuer Vorgang und Kontakt angelegt
                            newKunde = createNewKunde(tempNewKunde, newEmail, fax, true, header);
                            newQuestion = createNewFrage(newEmail, fax, header);
                            newVorgang = createNewVorgang(newQuestion, newKunde, header);
                        } else {
                            createServiceCenterReply(newEmail, frageZuID, oldKunde);
                            subProjektID = frageZuID.getSubprojectId();
                        }
                    } else {
                        int frageID = frageZuID.getOrginal();
                        Answer newAntwort = createNewAntwort(newEmail);
                        Iterator<Attachment> iterator = newAntwort.getAttachments().iterator();
                        while (iterator.hasNext()) {
                            Attachment att = iterator.next();
                            // Attachments named temp.tmp in any case are dropped unless their
                            // index is -1.
                            if (att.getFilename().toLowerCase().equals("temp.tmp")) {
                                if (att.getIndex() != -1) {
                                    iterator.remove();
                                }
                            }
                        }

                        newAntwort.setQuestionId(frageZuID.getId());
                        newAntwort.setReturnPath(clearQP(newAntwort.getFrom()));

                        Question orginFrage = null;
                        // An answer is stored as done, with the current send time, only when the
                        // question has an original id.
                        if (frageZuID.getOrginal() != 0) {
                            newAntwort.setStatus("erledigt");
                            newAntwort.setSendTime(System.currentTimeMillis());
                            API.getServerAPI().getAnswerAPI().store(con, newAntwort);
                            API.getServerAPI().getAnswerAPI().storeAttachments(con, newAntwort);
                            orginFrage = API.getServerAPI().getQuestionAPI().load(con, frageID, false);
                        }

                        newAntwort.setTo(clearQP(frageZuID.getFrom()));

                        /* EXTERNE WEITERLEITUNG */
                        Log.debug("##> newEmail.getFrom()=" + newEmail.getFrom());
                        // A sender that differs from the sender of the original question counts as
                        // an external reply. Only then is the original marked as externally
                        // answered and a fragment answer attached to it.
                        if (orginFrage != null && !newEmail.getFrom().equals(orginFrage.getFrom())) {
                            cutSubjectID(newAntwort);
                            Log.debug("##> orginFrage.getFrom()=" + orginFrage.getFrom());

                            //Zeit setzen, wann externer Antwort einging
                            long currentTime = System.currentTimeMillis();
                            long externeZeit = API.getServerAPI().getQuestionAPI().setExternalTime(con, orginFrage.getId(), currentTime);
                            // The subproject external time is set only when a positive time comes
                            // back.
                            if (externeZeit > 0) {
                                API.getServerAPI().getLockAPI().setSubprojectExternalTime(con, orginFrage.getId(), externeZeit, orginFrage.getType());
                            }

                            cutSubjectID(orginFrage);
                            orginFrage.setStatus("extern-beantwortet");
                            reports.put(1, orginFrage.getSubprojectId());

                            API.getServerAPI().getQuestionAPI().store(con, orginFrage, true, currentTime);
                            API.getServerAPI().getQuestionAPI().setEscalationStart(con, orginFrage.getId(), currentTime);
                            orginFrage.setEscalationStart(currentTime);

                            Answer secondAntwort = new Answer();
                            secondAntwort.copy(newAntwort);
                            secondAntwort.setStatus("fragment");
                            secondAntwort.setQuestionId(orginFrage.getId()); //haengt an Orginalfrage
                            secondAntwort.setEmailId(0);
                            newAntwort.setEmailDate(System.currentTimeMillis());
                            // An id of 0 and an email id of 0 make the fragment a new record
                            // instead of overwriting the answer it was copied from.
                            secondAntwort.setId(0); //Neue Antwort

                            //CC/BCC leeren
                            secondAntwort.setCC("");
                            secondAntwort.setBCC("");
                            Subproject orginalSubproject = API.getServerAPI().getSubprojectAPI().load(con, orginFrage.getSubprojectId());
                            secondAntwort.setFrom(orginalSubproject.getSenderAnswerAddress());
                            secondAntwort.setReturnPath(orginalSubproject.getReplyAddress());

                            StringBuffer anmerkungbuffer = new StringBuffer(secondAntwort.getComment());
                            anmerkungbuffer.append("\n\n");
                            anmerkungbuffer.append(newEmail.getFrom());
                            anmerkungbuffer.append("\n\n");
                            anmerkungbuffer.append(newEmail.getHeaders());
                            secondAntwort.setComment(anmerkungbuffer.toString());

                            //Neuen Filter fuer die externe Antwort erzeugen
                            Filter extanswer = new Filter();
                            // The marker filter has no subproject, priority 1 and no folder. It is
                            // applied to the original question.
                            extanswer.setName("__EXT_ANSWER__");
                            extanswer.setSubprojectId(0);
                            extanswer.setPriority(1);
                            extanswer.setFolder(0); //kein Ordner
                            // Filter auf Originalfrage setzen
                            foundFilter(extanswer, orginFrage);
                            List<Attachment> attac = secondAntwort.getAttachments();
                            for (Attachment item : attac) {
                                item.setId(0);
                                item.setEmailId(0);
                            }

                            API.getServerAPI().getQuestionAPI().writeLog(con, 2, orginFrage.getId(), secondAntwort.getId(), 18, bundle.getString("emailDemon.TX349"), false);
                            API.getServerAPI().getQuestionAPI().writeLog(con, 2, orginFrage.getId(), secondAntwort.getId(), 48, bundle.getString("emailDemon.TX355"), false);
                            API.getServerAPI().getAnswerAPI().store(con, secondAntwort);
                            API.getServerAPI().getAnswerAPI().storeAttachments(con, secondAntwort);
                            try {
                                Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, account.getProjectId(), RuleHelper.getLongName(IServerEmailDemon.class));
                                // On this path newQuestion is still null. A failing rule is only
                                // logged and does not stop processing.
                                ServerRuleInvoker.ServerEmailDemon_externalReplyReceived(rule, con, orginFrage, newQuestion, secondAntwort);
                            } catch (Exception e) {
                                Log.exception(e);
                            }
                        }

                        if (frageZuID.getOrginal() != 0) {
                            frageZuID.setStatus("erledigt");
                            cutSubjectID(frageZuID);
                            API.getServerAPI().getQuestionAPI().store(con, frageZuID, true);
                        }

                        // A new question, case and contact are created only when there is no
                        // original question or the sender matches it. External replies end with
                        // the fragment answer alone.
                        if (orginFrage == null || (orginFrage != null && newEmail.getFrom().equals(orginFrage.getFrom()))) {
                            newKunde = createNewKunde(tempNewKunde, newEmail, fax, true, header);
                            newQuestion = createNewFrage(newEmail, fax, header);
                            newVorgang = createNewVorgang(newQuestion, newKunde, header);
                        }
                    }

                    int msgNum = header.getMessageNumber();
                    // Only positive message numbers are flagged, but the log entry is written
                    // either way.
                    if (msgNum > 0) {
                        inbox.setFlags(msgNum, msgNum, new Flags(Flags.Flag.DELETED), true);
                    }
                    storeReceiveLog(header, Level.INFO, "MARK DELETED", false);
                } else {// Antwort auf Verweis
                    // The case of the earlier question is reused, and the new question is not
                    // filtered.
                    tempFrageZuAntwort = API.getServerAPI().getQuestionAPI().load(con, antwortZuID.getQuestionId(), false);
                    newVorgang = API.getServerAPI().getCaseAPI().load(con, tempFrageZuAntwort.getCaseId());

                    newQuestion = createNewFrage(newEmail, fax, header);
                    /* Speziallfall: Antwort auf Verweisbrief, dann wird eingehende Mail nicht nochmal gefiltert
                     * sondern erhaelt den Wert des Originals
                     */
                    newQuestion.setSubprojectId(tempFrageZuAntwort.getSubprojectId());
                    newQuestion.setIncomingSubproject(tempFrageZuAntwort.getSubprojectId());
                    newQuestion.setPriority(tempFrageZuAntwort.getPriority());
                    if (EmailDemon.FILTER) {
                        Log.message(logmsgid + "Filter: Antwort gefunden -> " + tempFrageZuAntwort.getSubprojectId());
                    }
                }
            } else {//normale Frage
                newKunde = createNewKunde(tempNewKunde, newEmail, fax, true, header);
                newQuestion = createNewFrage(newEmail, fax, header);
                newVorgang = createNewVorgang(newQuestion, newKunde, header);
            }

            // newQuestion stays null for service center replies, for external replies and for a
            // null email. These skip filtering and storage.
            if (newQuestion != null) {//Nur wenn Frage von vorherigen Schritten gueltig ist

                if (newQuestion.getCaseId() == 0) {
                    newQuestion.setCaseId(newVorgang.getId());
                }

                Filter zielFilter = frageFiltern(con, newQuestion, project, account, EmailDemon.FILTER, parent);
                if (zielFilter != null) {
                    logEverymail(newQuestion, zielFilter);
                    // Subprojects are loaded on demand when the project has none cached.
                    if (project.getSubprojects().isEmpty())
                    {
                        project.setSubprojects(API.getServerAPI().getProjectAPI().loadSubprojects(con, project.getId(), true));
                    }
                    int stdTp = -1;
                    StringBuffer sb = new StringBuffer();
                    sb.append("ERROR in Destination Filter {n");
                    sb.append("project " + project.getId() + "n");
                    sb.append("destination " + zielFilter.getSubprojectId() + "n");

                    // With ignorefilterproject=1, a filter from another project is accepted when
                    // that project has the same non-blank alias.
                    if (Global.getProperty("ignorefilterproject", "0").equals("1")
                            && zielFilter.getProjectId() != project.getId()) {
                        Project aliasp = API.getServerAPI().getProjectAPI().load(con, zielFilter.getProjectId(), true);
                        if (aliasp != null && aliasp.getAlias() != null && !aliasp.getAlias().trim().isEmpty()
                                && aliasp.getAlias().equals(project.getAlias())) {
                            stdTp = zielFilter.getSubprojectId();
                        }
                    }

                    // Resolves the target subproject. An exact id match wins and stops the loop.
                    // Otherwise the last default receiver in the list is used, and if there is
                    // none the value stays -1. Example: subprojects 3 (default), 7, 9 (default)
                    // with target 5 give 9, while target 7 gives 7.
                    if (stdTp == -1) {
                        for (Subproject subproject : project.getSubprojects()) {
                            sb.append("Found subproject " + subproject.getId());
                            sb.append("nStandardreceiver " + subproject.isDefaultReceiver() + "n");
                            if (subproject.isDefaultReceiver()) {
                                stdTp = subproject.getId();
                            }
                            if (subproject.getId() == zielFilter.getSubprojectId()) {
                                stdTp = subproject.getId();
                                break;
                            }
                        }
                    }
                    zielFilter.setSubprojectId(stdTp);
                    sb.append("} destination " + stdTp + "n");
                    // A null result only writes the collected trace to the debug log.
                    tmptp = API.getServerAPI().getSubprojectAPI().load(con, zielFilter.getSubprojectId(), true);

                    if (tmptp == null) {
                        Log.debug(sb.toString());
                    }

                    // A reply to a reference letter always stays in the subproject and project of
                    // the earlier question, overriding the filter result.
                    if (tempFrageZuAntwort != null) {
                        if (tempFrageZuAntwort.getSubprojectId() != zielFilter.getSubprojectId()) {
                            zielFilter.setSubprojectId(tempFrageZuAntwort.getSubprojectId());
                            zielFilter.setProjectId(tempFrageZuAntwort.getProjectId());
                            Log.message(logmsgid + "Reply: fr.id=" + tempFrageZuAntwort.getId() + "check");
                        }
                    }
                }

                newQuestion.setStatus(zielFilter.getStatus());
                newQuestion.setSubprojectId(zielFilter.getSubprojectId());
                newQuestion.setProjectId(zielFilter.getProjectId());

                boolean reportErledigt = false;
                // A filter status of "erledigt" closes the question at once. It gets report key 2,
                // a processing end one millisecond after the email date, and zero idle time.
                if (zielFilter.getStatus().equals("erledigt")) {
                    reportErledigt = true;
                    reports.put(2, newQuestion.getSubprojectId());
                    if (Global.isLogEveryMail()) {
                        API.getServerAPI().getQuestionAPI().storeMailComplete(con, newQuestion, "06-FILTER", true);
                    }
                    API.getServerAPI().getQuestionAPI().updateQuestion(con, newQuestion.getId(), "bearbeitungsende", newQuestion.getEmailDate() + 1);
                    API.getServerAPI().getQuestionAPI().updateQuestion(con, newQuestion.getId(), "liegezeit", 0);
                }
                newQuestion.setIncomingSubproject(zielFilter.getSubprojectId());
                // The filter folder is kept only if it exists, otherwise 0.
                de.zalronix.mediatrix.data.Folder test = API.getServerAPI().getFolderAPI().load(con,
                        zielFilter.getFolder());
                if (test != null) {
                    newQuestion.setFolderId(zielFilter.getFolder());
                } else {
                    newQuestion.setFolderId(0);
                }

                if (newQuestion.getCaseId() == 0) {
                    newQuestion.setCaseId(newVorgang.getId());
                }
                newQuestion.setEscalationDate(0);

                Customer kunde = API.getServerAPI().getCustomerAPI().load(con, newVorgang.getCustomerId());

                try {
                    // If the contact belongs to another project, the contact found by sender in
                    // the question's project replaces it. Any failure here, including a null
                    // tmptp, is logged and leaves the original contact in place.
                    if (kunde.getProjectId() != tmptp.getProjectId()) {
                        Customer kundep = null;
                        //Kontakt ermitteln in anderem Projekt
                        kundep = API.getServerAPI().getCustomerAPI().findCustomer2(con, newQuestion.getFrom(), newQuestion.getProjectId());
                        if (kundep != null) {
                            newVorgang.setCustomerId(kundep.getId());
                            kunde = kundep;
                        }
                    }
                } catch (Exception e) {
                    Log.exception(e);
                }

                // The higher of filter and question priority is used. Example: filter 2 and
                // question 4 give 4. Without a contact, 1 is passed as the contact priority.
                int maxPriority = Math.max(zielFilter.getPriority(), newQuestion.getPriority());
                if (kunde != null) {
                    newQuestion.setPriority(maxPriority, kunde.getPriority());
                } else {
                    newQuestion.setPriority(maxPriority, 1);
                }

                //Anrede
                resolveSalutation(con, kunde, newQuestion);

                // Sender fallback order: return path first, then the text between angle brackets
                // in the From: header.
                if (newQuestion.getFrom().length() == 0 && newQuestion.getReturnPath().length() > 0) {
                    newQuestion.setFrom(clearQP(newQuestion.getReturnPath()));
                }
                if (newQuestion.getFrom().length() == 0) {
                    try {
                        String headersFrom = getSender(newQuestion.getHeaders(), "[<](.*)[>]", "from:");
                        if (headersFrom.length() > 0) {
                            newQuestion.setFrom(clearQP(headersFrom));
                        }
                    } catch (Exception e) {
                        Log.exception(e);
                    }
                }

                API.getServerAPI().getQuestionAPI().store(con, newQuestion, true);
                API.getServerAPI().getEmailAPI().storeAttachments(con, newQuestion);
                parent.exportToExternalCategorizer(con, newQuestion, kunde, project, header);
                subProjektID = newQuestion.getSubprojectId();

                if (header.getMessageNumber() > 0) {
                    header.setFlag(Flags.Flag.DELETED, true);
                    storeReceiveLog(header, Level.INFO, "MARK DELETED", false);
                }

                //Verschiedene Antworten verschicken wie z.B. Antwort auf Servicecenter, etc.
                sendExternal(tmptp, newQuestion, reportErledigt, kunde, header.getHeader("References"));
                sendAutoreply(newQuestion, kunde, tmptp, header.getHeader("References"), newVorgang);

                // Nachbearbeitung
                postProcessing(tmptp, newQuestion);
                storeInExtension(newQuestion);
            }
            Log.debug("getMessageBody(Message header) End");
        } catch (Throwable ex) {
            exception = true;
            throw ex;
        } finally {
            if (!exception) {
                if (subProjektID > 0) {
                    reports.put(3, subProjektID);
                }
                correct(newQuestion, newKunde, newVorgang);
                updateEmailReport();
                // An explicit commit is needed only when auto-commit is off.
                if (!con.getAutoCommit()) {
                    con.commit();
                }
            }
            // Cleared even after a failure, so no parameters carry over to the next message.
            if (ruleParameter != null) {
                ruleParameter.clear();
            }
        }
    }

    /**
     * Prueft, ob die Nachricht an ein Antwort-Konto von einem bekannten Absender
     * kommt. Falls ja, wird sie fuer jeden Empfaenger (To/CC) als Antwort zur
     * passenden Frage oder, wenn keine Frage gefunden wird, als Servicecenter-Frage
     * gespeichert und zum Loeschen markiert.
     *
     * @return false, wenn die Nachricht damit erledigt ist und nicht
     * weiterverarbeitet werden soll, sonst true.
     */
    private boolean checkAnswerAccount(Message header, IEmail newEmail, Map<?, ?> fax) throws SQLException, MessagingException {
        // Each To and CC address is handled separately, as an answer to a matching question or as
        // a new service center question. The message is flagged deleted once per address. With no
        // address nothing is stored or flagged, but false is still returned.
        if (account.isAnswerAccount() && checkAbsender(newEmail.getFrom())) {
            Log.debug("##> Antwort-Konto");
            String[] tocc = getToAndCC(header, newEmail);
            for (int i = 0; i < tocc.length; i++) {
                // Each recipient gets a fresh action list, so actions from one lookup do not carry
                // over to the next.
                Vector<String> action = new Vector<String>();
                Question frg = findePassendeFrage(header, tocc[i], action);
                Log.debug("##> Identifizierte Frage:" + frg);
                if (frg != null) {
                    speichereAntwort(header, newEmail, frg, action);
                } else {
                    speichereSCFrage(header, newEmail, tocc[i], fax, action);
                }
                header.setFlag(Flags.Flag.DELETED, true);
                storeReceiveLog(header, Level.INFO, "MARK DELETED", false);
            }
            if (ruleParameter != null && tocc.length > 0) {
                ruleParameter.clear();
            }
            return false;
        }
        return true;
    }

    private void correct(Question newQuestion, Customer newKunde,
            Case newVorgang) throws SQLException {
        // Each argument may be null here, for example when no new question was created.
        correctFrage(newQuestion);
        correctVorgang(newVorgang);
        correctKunde(newKunde);
    }

    private void setTypes(IEmail email) {
        if (email != null) {
            List<ISSocialChannel> extensions = ExtensionDirectory.INSTANCE.getSocialChannelServerExtensions();
            for (ISSocialChannel channel : extensions) {
                // The account protocol is matched to the channel type name without regard to case.
                // The last matching channel wins, and a null email is ignored.
                if (account.getProtocol().toLowerCase().equals(Email.getType(channel.getType()).toLowerCase())) {
                    email.setType(channel.getType());
                }
            }
        }

    }

    private void logEverymail(Question newQuestion, Filter zielFilter) throws SQLException {
        if (Global.isLogEveryMail()) {
            API.getServerAPI().getQuestionAPI().storeMailInput(con, newQuestion, account, zielFilter, newQuestion.getEmailDate());
        }
    }

    private boolean isExternal(Subproject subproject, Question newQuestion, String[] referencesLines) throws MessagingException, SQLException {
        // A blank external address means not external. A reply to a generated auto-reply from the
        // same sender is also never external.
        boolean external = !subproject.getExternalEmail().trim().isEmpty();
        if (external && findMessageIDAutoReply(referencesLines, newQuestion.getFrom())) {
            external = false;
        }

        return external;
    }
}
