package de.zalronix.mediatrix.server.demon;

import com.sun.mail.handlers.multipart_mixed;

import de.zalronix.base.Global;
import de.zalronix.base.MediatrixServerBundle;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.DemonMessageFactory;
import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerEmailDemon;
import de.zalronix.mediatrix.api.interfaces.demon.IDemonMessage;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputProcessor;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.rule.Rule;
import de.zalronix.mediatrix.modules.businessrules.tools.RuleHelper;
import de.zalronix.mediatrix.modules.businessrules.tools.ServerRuleInvoker;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.CommandMap;
import javax.activation.DataContentHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.mail.smime.SMIMESigned;

/**
 * Reads and stores incoming mails for the project of one account. Bounces are matched to earlier
 * questions or answers and requeued.
 */
public class ReceiveThread extends Thread implements EmailDemonThread, IInputProcessor {

    private final EmailDemon parent;
    private final Account account;
    private final Project project;
    /**
     * Passed unchanged to both message-id lookups for bounced mails.
     */
    private int[] teilProjektIDs = {0};
    protected Connection con;
    private final ResourceBundle bundle = MediatrixServerBundle.getBundle("de/zalronix/mediatrix/server/demon/Demon");
    private final IDemonMessage demonMessageObject;
    private String logmsgid = "";

    /**
     * Speichert eine einzelne Mail samt Umschlag, Body und Anhaengen ab.
     * Nicht zustellbare Mails (SMTP failed) werden gesondert behandelt.
     */
    public Email storePart(Message p, Customer newKunde) throws SQLException, Throwable {
        Log.debug("storePart(Message p, Kunde newKunde) Start");
        Object o;
        boolean smtpFailed = false;
        StringBuffer finalRecipient = new StringBuffer();
        Vector<String> smtpFailedMessageID = new Vector<String>();
        Email question = createNewEmail(p);
        if (question == null) {
            Log.debug("storePart(Message p, Kunde newKunde) return 1");
            return null;
        }
        try {
            o = p;
            try {
                // Unwraps nested messages. While the content is itself a Message, such as an
                // attached message/rfc822, its content is loaded in turn, so o ends as the
                // innermost String, Multipart, body part or stream.
                while (o instanceof Message) {
                    String mimeType = ((Message) o).getContentType().toLowerCase();
                    DataContentHandler handler = CommandMap.getDefaultCommandMap().createDataContentHandler(mimeType);
                    // With no handler registered for a multipart type, JavaMail's multipart_mixed
                    // handler is called directly on the data source, so the content still arrives
                    // as a Multipart and not as a raw stream.
                    if (handler == null && mimeType.startsWith("multipart/")) {
                        multipart_mixed contentHandler = new multipart_mixed();
                        o = contentHandler.getContent(((Message) o).getDataHandler().getDataSource());
                    } else {
                        //Falls Mail S/MimeTypisiert ist 
                        if (mimeType.startsWith("application/pkcs7-mime") || mimeType.startsWith(
                                "application/x-pkcs7-mime")) {
                            SMIMESigned smime = new SMIMESigned(p);
                            o = smime.getContent();
                        } else {
                            o = ((Message) o).getContent();
                            Log.debug("Content geladen");
                        }
                    }
                }
            } catch (IOException ioe) {
                String message = ioe.getMessage();


                // To recover from an unknown transfer encoding, the message is written out, its
                // header lines are rewritten and the result is parsed again. Example:
                // Content-Transfer-Encoding: "base64" becomes Content-Transfer-Encoding: base64,
                // and the header with no value becomes Content-Transfer-Encoding: 8bit.
                if (message.startsWith("Unknown encoding")) {
                    Log.message("Unknown encoding found, try to recover: Message was: " + message);

                    //Backup original message as string
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ((Message) o).writeTo(baos);
                    String string = new String(baos.toByteArray());

                    //Split message into lines
                    String[] split = string.split("\r\n");

                    //Repair Content-Transfer-Encoding header lines up to the first empty line
                    for (int i = 0; i < split.length; i++) {
                        String s = split[i];
                        System.out.println(s);
                        // The first empty line ends the header block, so body lines are never
                        // altered.
                        if (s.length() == 0) {
                            break;
                        }
                        // matches needs the whole line to fit and is case-sensitive, so only this
                        // exact header spelling is repaired.
                        if (s.matches(
                                "Content-Transfer-Encoding:.*?")) {
                            if (s.matches(
                                    "Content-Transfer-Encoding: \".*?\".*")) {
                                Log.debug(
                                        "Content-Transfer-Encoding contains double-quotes. They will be removed");
                                split[i] = s.replaceFirst("(Content-Transfer-Encoding: )\"(.*)\"(.*)",
                                        "$1$2$3");
                            } else if (s.trim().matches(
                                    "Content-Transfer-Encoding:$")) {
                                Log.debug(
                                        "Content-Transfer-Encoding has no value. 8 bit value is set.");
                                split[i] = s.replaceFirst("Content-Transfer-Encoding:",
                                        "Content-Transfer-Encoding: 8bit");
                            }
                        }
                    }
                    //Write message back to string
                    StringBuilder sb = new StringBuilder();
                    for (String string2 : split) {
                        // Every line gets CRLF back, including the last one.
                        sb.append(string2).append("\r\n");
                    }
                    string = sb.toString();

                    //Create message from changed string and put as content
                    MimeBodyPart mbp = new MimeBodyPart(new ByteArrayInputStream(string.getBytes()));
                    // From here o is the re-parsed content and no longer a Message.
                    o = mbp.getContent();
                } else {
                    Log.exception(ioe);
                    // For any other read failure, the raw message text becomes the content, which
                    // sends it down the plain-text branch below.
                    ByteArrayOutputStream bos = writeTo((Message) o);
                    o = new String(bos.toByteArray(), "UTF-8");
                }
            } catch (Exception ex) {
                // UTF-8 is always supported, so the empty catch does not run. A failing writeTo
                // propagates to the outer handler.
                Log.exception(logmsgid, ex, true);
                try {
                    ByteArrayOutputStream bos = writeTo((Message) o);
                    o = new String(bos.toByteArray(), "UTF-8");
                } catch (UnsupportedEncodingException ignore) {
                }
                Log.message(logmsgid + "storePart(Message p, Kunde newKunde) NullPointerException");
            }

            if (p instanceof Message) {
                storeEnvelope((Message) p, question, newKunde);
            }
            boolean wasEmpty = false;
            String contentType = p.getContentType();
            if (contentType != null && contentType.trim().length() > 0) {
                contentType = contentType.toLowerCase();
            } else {
                wasEmpty = true;
                // A missing Content-Type is treated as octet-stream. wasEmpty lets the body later
                // be converted from the message itself.
                contentType = "application/octet-stream";
            }
            //Content-Type ohne Medientyp, nur mit charset
            if (contentType.toLowerCase().trim().startsWith("charset")) {
                contentType = "text/plain ;" + contentType;
            }
            // Only the media type before the first semicolon is kept; for example, "text/html;
            // charset=UTF-8" gives "text/html".
            StringTokenizer st = new StringTokenizer(contentType, ";");
            if (st.hasMoreTokens()) {
                contentType = st.nextToken();
            }
            question.setContentType(contentType.toLowerCase());
            if (o == null) {
                Log.debug("storePart(Message p, Kunde newKunde) throw Exception");
                // This goes to the outer handler, which records the error and deletes the email.
                throw new Exception(logmsgid + "Content of eMail is null!");

            }
            //bei EMAILS vom typ text/plain ist o ein String, bei MULTIPART typ ist 
            //o ein Javamail-Multipart
            if (o instanceof String) {
                // The body is converted from the whole message p; o only selects this branch.
                String convertedBody = convertMessage(p);
                if (contentType.startsWith("text/html")) {
                    // The body is wrapped only when "<html" appears nowhere in it.
                    if (convertedBody.toLowerCase().indexOf("<html") < 0) {
                        convertedBody = new StringBuffer("<HTML><BODY>").append(
                                convertedBody).append("</BODY></HTML>").
                                toString();
                    }
                }
                question.setBody(convertedBody);
                //bei S/MIME mails vom Typ pkcs7 ist nur ein BodyPart enthalten
            } else if (o instanceof MimeBodyPart && (contentType.startsWith(
                    "application/pkcs7-mime") || contentType.startsWith(
                    "application/x-pkcs7-mime"))) {
                MimeBodyPart mp = (MimeBodyPart) o;
                smtpFailed = setBodyFromMimePart(p, smtpFailed, finalRecipient, smtpFailedMessageID, question, mp);

            } else if (!(o instanceof Multipart) && !contentType.startsWith("text/")) {
                // For a single non-text part, the body is a placeholder, or the converted message
                // when no Content-Type was given. The message itself is stored as an attachment.
                String temp = "-- leer --";
                try {
                    if (wasEmpty) {
                        temp = convertMessage(p);
                    }
                } catch (Exception argh) {
                }
                question.setBody(temp);
                storeMultiPart(p, question);
            } else if (o instanceof Multipart) {
                Multipart mp = (Multipart) o;
                smtpFailed = setBodyFromMimePart(p, smtpFailed, finalRecipient, smtpFailedMessageID, question, mp);

            } else if (o instanceof InputStream) {
                InputStream is = (InputStream) o;
                StringBuffer container = new StringBuffer();
                int c;
                // Each byte becomes one char, with no charset decoding.
                while ((c = is.read()) != -1) {
                    container.append((char) c);
                }
                question.setBody(container.toString());
                IOUtils.closeQuietly(is);
            }
        } catch (Throwable ex) {
            // On any failure, the error and the raw message go into the demon message, and the
            // email is deleted physically before the exception is rethrown.
            Log.exceptionThrowable(logmsgid, ex);
            demonMessageObject.setMessageId(logmsgid);
            demonMessageObject.appendErrorMessage(ex.getLocalizedMessage());

            try {
                ByteArrayOutputStream baos = writeTo(p);
                if (baos != null) {
                    demonMessageObject.appendErrorMessage(new String(baos.toByteArray()));
                }
                baos = null;
            } catch (Exception ignore) {
            }
            API.getServerAPI().getEmailAPI().deletePhysically(con, question);
            Log.debug("storePart(Message p, Kunde newKunde) Exception");
            throw ex;
        }
        if (smtpFailed) {
            if (finalRecipient != null && finalRecipient.length() > 0) {
                // The customer address of the bounced recipient is marked invalid.
                setKundeEmailUngueltig(con, finalRecipient.toString().trim());
            }

            Subproject standard = EmailDemon.getStandardReceiver(con, project);
            IDemonMessage dmo = DemonMessageFactory.getDemonMessage(1, question,
                    project.getId());

            Log.debug(
                    "---------------------------------------------");
            Log.debug("failed :" + new java.util.Date(
                    System.currentTimeMillis()).toString());
            Log.debug("From :" + question.getFrom());
            Log.debug("To :" + question.getTo());
            Log.debug("Subject :" + question.getSubject());
            Log.debug("Body :" + question.getBody());
            Log.debug("Projekt id :" + project.getId());
            Log.debug("Projekt Name :" + project.getName());
            // Only the first collected message id is looked up, first among questions and then
            // among answers. A match is requeued. With no match the mail counts as not failed,
            // though the business rule below may still turn it back.
            if (!smtpFailedMessageID.isEmpty()) {
                Question found_question = null;
                Answer found_answer = null;

                try {
                    found_question = API.getServerAPI().getQuestionAPI().getServiceCenterMsgId(con,
                            smtpFailedMessageID.get(0),
                            finalRecipient.toString(), teilProjektIDs);
                    if (found_question != null) {
                        requeue_question(dmo, found_question,
                                question.getBody());
                    } else {
                        found_answer = API.getServerAPI().getAnswerAPI().searchMsgId(con, smtpFailedMessageID.get(0),
                                false, teilProjektIDs);
                        if (found_answer != null) {
                            requeue_answer(dmo, found_answer, question.getBody());
                        } else {
                            //ansonsten normal ausgeben
                            smtpFailed = false;
                        }
                    }
                    smtpFailed = checkInformationMessages(question, found_question, found_answer, smtpFailed);
                } catch (Exception ex) {
                    // A failing lookup or rule is only logged, and smtpFailed keeps its value.
                    Log.exception(logmsgid, ex, true);
                }
            }


            dmo.setDmoStatus("failed");
            dmo.setType(5);
            dmo.setEmailStatus(parent.FAILED);

            dmo.setProjectName(project.getName());

            if (standard != null) {
                dmo.setSubprojectId(standard.getId());
                dmo.setSubprojectName(standard.getName());
                Log.debug("Teilprojekt id :" + standard.getId());
                Log.debug("Teilprojekt Name :" + standard.getName());
            }
            Log.debug(
                    "---------------------------------------------");
            // The bounce is listed as an error whether or not the requeue worked.
            parent.addErrorListe(dmo);
            Log.debug("storePart(Message p, Kunde newKunde) return 2");
            // A bounce is dropped, returning null without being stored, only while it still counts
            // as failed after the lookups and the rule, and the property showsmtpfailed is unset
            // or "0". Otherwise it is stored like any other mail.
            if (smtpFailed && Global.getProperty("showsmtpfailed", "0").equals("0")) {
                return null;
            }
        }
        API.getServerAPI().getEmailAPI().store(con, question);
        Log.debug("storePart(Message p, Kunde newKunde) End");
        return question;
    }

    //Sonderbehandlung für Multiparts
    private boolean setBodyFromMimePart(Message p, boolean smtpFailed,
            StringBuffer finalRecipient, Vector<String> smtpFailedMessageID, IEmail question, Object mp) throws IOException, MessagingException {
        // mp is either a Multipart or a single MimeBodyPart from S/MIME. The result is true once
        // any flattened part reports a failed or delayed delivery, and is never reset to false
        // here.
        Vector v;
        BodyWrapper bodyWrapper = new BodyWrapper();
        try {
            v = getFlatParts(mp, question, bodyWrapper, p);
        } catch (Exception ex) {
            // If flattening fails, the body becomes an explanation followed by the raw message,
            // each byte as one char, and no parts are kept.
            Log.logwarn("Exception bei Multipart.writeTo() abgefangen. Versuche mit InputStream",
                    true);
            //Etwas Text, warum der Body nur den Originalinhalt enthaelt
            StringBuffer sb2 = new StringBuffer();
            sb2.append("Fehler im Aufbau der Mail:\n");
            sb2.append("Nicht korrekte Einhaltung des MIME-Standards.\n");
            sb2.append("Die einzelnen Mail-Parts konnten nicht separiert werden!\n");
            sb2.append("Im nachfolgenden erscheint der Originalinhalt der fehlerhaften Mail:\n\n\n");
            InputStream is = p.getInputStream();
            StringBuffer sb = new StringBuffer();
            for (int ch = is.read(); ch != -1; ch = is.read()) {
                sb.append((char) ch);
            }
            sb2.append(sb.toString());
            question.setBody(sb2.toString());
            v = new Vector();

        }

        if (v.isEmpty()) {
            InputStream is = p.getInputStream();
            StringBuffer sb = new StringBuffer();
            for (int ch = is.read(); ch != -1; ch = is.read()) {
                sb.append((char) ch);
            }
        }

        int mainPartNo = -1;
        // The main part is chosen from BODY, then FIRST_TEXT, then getMainPartNo. indexOf gives -1
        // when the wrapper's part is not in the list, which falls through to the next choice.
        if (bodyWrapper.BODY != null) {
            mainPartNo = v.indexOf(bodyWrapper.BODY);
        } else if (bodyWrapper.FIRST_TEXT != null) {
            mainPartNo = v.indexOf(bodyWrapper.FIRST_TEXT);
        }
        //wenn der Hauptteil noch nicht gefunden wurde, ueber die Parts ermitteln
        if (mainPartNo < 0) {
            mainPartNo = getMainPartNo(v);

        }
        if (mainPartNo < 0) {
            // Without a main part the body is this placeholder, and every part is stored as an
            // attachment.
            question.setBody("-- kein Text --");
        }
        for (int i = 0; i < v.size(); i++) {
            //Parts einer SMTP-Zustellungsmeldung auf failed/delayed pruefen
            if (checkSMTPDelivery(p)) {
                if (isActionField_failed_OR_delayed(((Part) v.elementAt(i)), finalRecipient,
                        smtpFailedMessageID)) {
                    smtpFailed = true;
                }

            }


            if (i == mainPartNo) {
                String pContentType = ((Part) v.elementAt(i)).getContentType().toLowerCase();

                String convertedBody = convertMessage((Part) v.elementAt(i));
                if (pContentType.startsWith("text/html")) {
                    if (convertedBody.toLowerCase().indexOf("<html>") < 0) {
                        convertedBody = new StringBuffer("<HTML><BODY>").append(
                                convertedBody).append("</BODY></HTML>").
                                toString();
                    }
                }

                question.setBody(convertedBody);
            } else {
                storeMultiPart((Part) v.elementAt(i), question);
            }
        }
        return smtpFailed;
    }

    private boolean checkInformationMessages(IEmail orgin, Question found_question, Answer found_answer, boolean action) {
        // The active rule is looked up by project id and the long name of IServerEmailDemon. Its
        // result replaces action; if anything throws, action comes back unchanged.
        Vector parameter = new Vector();
        parameter.add(new Integer(
                account.getProjectId()));
        parameter.add(
                RuleHelper.
                getLongName(IServerEmailDemon.class));

        try {
            Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con, parameter);
            action = ServerRuleInvoker.
                    ServerEmailDemon_checkInformationMessages(rule, con, orgin, found_question, found_answer);
        } catch (Throwable ex) {
            Log.exceptionThrowable(ex);
        }
        return action;
    }

    /**
     * Puts the question behind a bounced answer back for follow-up. The comment of the answer is
     * set first, but the answer is stored only when its question loads.
     */
    private void requeue_answer(IDemonMessage dmo, Answer answer, String errorMessage) throws SQLException {
        Log.debug("Antwort id :" + answer.getId());
        Log.debug("Mitarbeiter id:" + Math.abs(answer.getOperatorId()));
        dmo.setOperatorId(Math.abs(answer.getOperatorId()));
        dmo.setId(answer.getId());
        dmo.setObjectType(1);
        dmo.addInfo(bundle.getString("ReceiveThread.TX2"));
        dmo.addInfo(bundle.getString("MonitorThread.TX3"));
        answer.setComment(addInfo(dmo));

        Question question = API.getServerAPI().getQuestionAPI().load(con, answer.getQuestionId(), false);
        if (question != null) {
            question.setRequeueTime(System.currentTimeMillis());
            // The question is reserved for the answering operator only in requeue mode, and 0
            // otherwise. Math.abs turns a negative stored operator id into a positive one.
            question.setReservedFor(Global.getRequeueModeOnSMTPFailure() ? Math.abs(answer.getOperatorId()) : 0);
            question.setStatus("wiedervorlage");
            question.setComment(bundle.getString("emailDemon.TX356") + errorMessage);
            // A failing log entry does not stop the question and answer from being stored.
            try {
                API.getServerAPI().getQuestionAPI().writeLog(con, 2, question.getId(), 0, 19,
                        bundle.getString("emailDemon.TXs3") + " " + "_SMTP_FAILED_REQUEUE_", false);
            } catch (Exception e) {
                Log.exception(e, true);
            }
            API.getServerAPI().getQuestionAPI().store(con, question, true);
            API.getServerAPI().getAnswerAPI().store(con, answer);
        }
    }

    /**
     * Requeues a bounced question with status wiedervorlage, reserved as for answers, and prefixes
     * the case comment with _SMTP_FAILED_REQUEUE_. Errors in loading or storing the case or in
     * writing the log are only logged; the question and its attachments are still stored.
     */
    private IEmail requeue_question(IDemonMessage dmo, Question question, String errorMessage) throws SQLException {
        Log.debug("Question id :" + question.getId());
        Log.debug("Operator id:" + Math.abs(question.getOperatorId()));
        dmo.setId(question.getId());
        dmo.setOperatorId(Math.abs(question.getOperatorId()));
        dmo.addInfo(bundle.getString("ReceiveThread.TX1"));
        dmo.addInfo(bundle.getString("MonitorThread.TX3"));
        question.setRequeueTime(System.currentTimeMillis());
        question.setReservedFor(Global.getRequeueModeOnSMTPFailure() ? Math.abs(question.getOperatorId()) : 0);
        question.setStatus("wiedervorlage");
        question.setComment(bundle.getString("emailDemon.TX356") + errorMessage);
        try {
            Case vorg = API.getServerAPI().getCaseAPI().load(con, question.getCaseId());
            vorg.setComment(("_SMTP_FAILED_REQUEUE_\n " + vorg.getComment()) + "\n" + addInfo(dmo));
            API.getServerAPI().getCaseAPI().store(con, vorg);
            API.getServerAPI().getQuestionAPI().writeLog(con, 2, question.getId(), 0, 19,
                    bundle.getString("emailDemon.TXs3") + " " + "_SMTP_FAILED_REQUEUE_", false);
        } catch (Exception e) {
            Log.exception(e, true);
        }
        API.getServerAPI().getQuestionAPI().store(con, question, true);
        API.getServerAPI().getQuestionAPI().storeAttachments(con, question);
        return question;
    }

    /**
     * Builds the report text from the demon message. Labels come from the bundle, and the time is
     * the last error time of dmo, formatted in the default locale.
     */
    private String addInfo(IDemonMessage dmo) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(bundle.getString("emailDemon.TX345"));

        buffer.append("\n-----------------------------------------------------\n");

        SimpleDateFormat sdf = new SimpleDateFormat("EEE d. MMM  yyyy, HH:mm ", Locale.getDefault());
        String date = sdf.format(new java.util.Date(dmo.getLastErrorTime()));

        buffer.append(dmo.getMessageId());
        buffer.append(bundle.getString("emailDemon.TX333") + dmo.
                getEmailSubject());
        buffer.append(dmo.getBody());

        buffer.append(bundle.getString("emailDemon.TX334") + dmo.getEmailFromAddress());
        buffer.append(bundle.getString("emailDemon.TX335") + dmo.getEmailToAddress());
        buffer.append(bundle.getString("emailDemon.TX336") + dmo.getEmailStatus());

        buffer.append(bundle.getString("emailDemon.TX337") + date);
        buffer.append(bundle.getString("emailDemon.TX339") + dmo.
                getErrorMessage());

        buffer.append("\n-----------------------------------------------------\n");
        buffer.append(dmo.toString());
        return buffer.toString();
    }
}
