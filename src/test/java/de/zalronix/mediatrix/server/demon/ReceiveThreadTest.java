/*
 * Feeds handcrafted MIME messages into ReceiveThread.getMessageBody and checks the database
 * afterwards, covering bounces, replies to external forwards, duplicate Message-IDs, S/MIME
 * opaque-signed mail, and subjects in an unknown charset with html parts. It also covers the
 * auto-reply sent over a local GreenMail SMTP server. Before each test a fresh account, project
 * and subproject are created and one pooled connection is taken. receiver() gives that same
 * connection to every ReceiveThread, so writes of a refused, uncommitted transaction can still be
 * read on it, while committed state is checked on separate TestUnit connections. After each test
 * the SMTP server is stopped and the connection returned to the pool.
 */
package de.zalronix.mediatrix.server.demon;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.zalronix.base.MediatrixServerBundle;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.server.daemon.DaemonFixture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The receive logic of the legacy mail daemon, driven behind its licence check: the parent daemon is
 * made without running its constructor (which refuses without a licence), the rest is the program's
 * own code on the test database.
 */
public class ReceiveThreadTest {

    /**
     * Unique per test, used to build every address, subject and Message-ID, so queries find only
     * this test's rows.
     */
    private String name;
    private Account account;
    private Project project;
    private Subproject subproject;
    /**
     * The one pooled connection shared by the test and the receive logic for the whole test.
     */
    private Connection con;
    private GreenMail smtp;

    @BeforeClass
    public static void unit() throws Exception {
        TestUnit.home();
    }

    @Before
    public void data() throws Exception {
        name = "receive" + System.nanoTime();
        int port = DaemonFixture.freePort();
        smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        smtp.start();
        // The account gets the GreenMail address, so mail the receive logic sends, such as the
        // auto-reply, is captured by smtp.
        account = DaemonFixture.account(name, "pop3", "127.0.0.1:" + port);
        con = DBConnectionPoolFactory.getPool().getCon();
        project = API.getServerAPI().getProjectAPI().load(con, account.getProjectId(), true);
        subproject = DaemonFixture.subproject(project, name, 0);
        // The subproject is created after the project was loaded, so the project's subproject list
        // is reloaded to include it.
        project.setSubprojects(API.getServerAPI().getProjectAPI().loadSubprojects(con, project.getId(), true));
    }

    @After
    public void release() {
        smtp.stop();
        // Returns the shared connection to the pool; without this each test would hold one more
        // pooled connection.
        DBConnectionPoolFactory.getPool().releaseCon(con);
    }

    /**
     * A bounce of a sent answer marks the customer's address invalid and is dropped, not stored as a
     * question; putting the answer's question back for follow-up is a question store, which the
     * licence refuses (logged only).
     */
    @Test
    public void bounceMarksTheAddressInvalid() throws Throwable {
        String bounced = name + "@customer.example.org";
        String messageId = "<" + name + "@mail.example.org>";
        int customer = ServerSequencer.GetId("kunde");
        // A sent answer's question; it is 'beantwortet', and the bounce must leave it so.
        int question = insertQuestion(0, bounced, "Parcel", "");
        int answerMail = ServerSequencer.GetId("email");
        int answer = ServerSequencer.GetId("antwort");
        try (Connection c = TestUnit.connect()) {
            // A customer with the bounced address and emailgueltig 0, meaning no address slot is
            // marked invalid yet.
            TestUnit.execute(c, "INSERT INTO kunde (id, projektid, name, vorname, email, emailgueltig) VALUES (?, ?, ?, '', ?, 0)", customer,
                    project.getId(), name, bounced);
            // The sent answer's mail carries messageId, which the bounce quotes to tie itself to
            // this answer.
            TestUnit.execute(c, "INSERT INTO email (id, sender, receiver, subject, body, messageid) VALUES (?, ?, ?, 'Re: Parcel', 'Sent.', ?)",
                    answerMail, name + "@example.org", bounced, messageId);
            TestUnit.execute(c, "INSERT INTO antwort (id, frageid, emailid, status, sendtime) VALUES (?, ?, ?, 'gesendet', ?)", answer,
                    question, answerMail, System.currentTimeMillis());
        }
        // The delivery-status part names the bounced recipient with a permanent failure (5.1.1),
        // and the text/rfc822-headers part returns the answer's Message-ID.
        MimeMessage dsn = parse("From: MAILER-DAEMON@mail.example.org\r\n"
                + "To: " + name + "@example.org\r\n"
                + "Subject: Undelivered Mail Returned to Sender\r\n"
                + "Message-ID: <dsn" + name + "@mail.example.org>\r\n"
                + "MIME-Version: 1.0\r\n"
                + "Content-Type: multipart/report; report-type=delivery-status; boundary=\"b1\"\r\n\r\n"
                + "--b1\r\nContent-Type: text/plain\r\n\r\nThe mail could not be delivered.\r\n"
                + "--b1\r\nContent-Type: message/delivery-status\r\n\r\n"
                + "Reporting-MTA: dns; mail.example.org\r\n\r\n"
                + "Final-Recipient: rfc822; " + bounced + "\r\nAction: failed\r\nStatus: 5.1.1\r\n"
                + "--b1\r\nContent-Type: text/rfc822-headers\r\n\r\n"
                + "Message-ID: " + messageId + "\r\nSubject: Re: Parcel\r\n"
                + "--b1--\r\n");

        // Unlike the other tests, no SQLException is expected here, because the refused question
        // store is only logged.
        receiver().getMessageBody(dsn, null);

        try (Connection c = TestUnit.connect()) {
            // a set bit marks the address of that slot (bit 0: email) invalid
            assertEquals("1", string(c, "SELECT emailgueltig FROM kunde WHERE id = ?", customer));
            assertEquals("beantwortet", string(c, "SELECT status FROM frage WHERE id = ?", question));
            // The bounce itself must not be kept as a mail.
            assertEquals("0", string(c, "SELECT COUNT(*) FROM email WHERE messageid = ?", "<dsn" + name + "@mail.example.org>"));
        }
    }

    /**
     * A reply to a question forwarded to an external address (the subject carries the forward's id)
     * is stored as the forward's answer, done; marking the original as answered externally is a
     * question store, which the licence refuses.
     */
    @Test
    public void externalReplyIsStoredAsAnswer() throws Throwable {
        int original = insertQuestion(0, name + "@customer.example.org", "Parcel", "");
        // The forward points at the original through orgin and carries this test's account name.
        int forward = insertQuestion(original, name + "@customer.example.org", "Parcel", account.getAccountName());
        // The subject's EmailID tag carries the forward's id, which is how the reply is matched to
        // it.
        MimeMessage reply = parse("From: " + name + "@partner.example.org\r\n"
                + "To: " + name + "@example.org\r\n"
                + "Subject: Re: Parcel <.:|EmailID=" + forward + ">\r\n"
                + "Message-ID: <reply" + name + "@partner.example.org>\r\n"
                + "Content-Type: text/plain\r\n\r\nIt left our store today.\r\n");

        // Reaching fail() would mean the licence let a question store through; the expected path
        // is the SQLException below.
        try {
            receiver().getMessageBody(reply, null);
            fail("a question was stored without a licence");
        } catch (SQLException refused) {
            assertEquals("License expired or invalid. Please check.", refused.getMessage());
        }

        // the refused transaction is not committed: read it on the receiver's connection
        assertEquals("1", string(con, "SELECT COUNT(*) FROM antwort, email WHERE antwort.emailid = email.id AND antwort.frageid = ?"
                + " AND antwort.status = 'erledigt' AND email.sender = ?", forward, name + "@partner.example.org"));
        // The reply must not also have become a new question with its own mail.
        assertEquals("0", string(con, "SELECT COUNT(*) FROM frage, email WHERE frage.emailid = email.id AND email.messageid = ?",
                "<reply" + name + "@partner.example.org>"));
    }

    /**
     * A mail whose Message-ID is already a question's is a duplicate: it is kept under a new
     * Message-ID, and storing it as a new question ends in the licence refusal.
     */
    @Test
    public void duplicateIsRenamedAndItsStoreRefused() throws Throwable {
        int question = insertQuestion(0, name + "@customer.example.org", "Parcel", "");
        String messageId;
        try (Connection c = TestUnit.connect()) {
            // Reads back the Message-ID that insertQuestion gave the question's mail, so the
            // incoming mail repeats it exactly.
            messageId = string(c, "SELECT email.messageid FROM email, frage WHERE frage.emailid = email.id AND frage.id = ?", question);
        }
        MimeMessage again = parse("From: " + name + "@customer.example.org\r\n"
                + "To: " + name + "@example.org\r\n"
                + "Subject: Parcel\r\n"
                + "Message-ID: " + messageId + "\r\n"
                + "Content-Type: text/plain\r\n\r\nWhere is my parcel?\r\n");

        try {
            receiver().getMessageBody(again, null);
            fail("a new question was stored without a licence");
        } catch (SQLException refused) {
            assertEquals("License expired or invalid. Please check.", refused.getMessage());
        }
        try (Connection c = TestUnit.connect()) {
            // Only the original mail keeps the Message-ID, so the duplicate was not stored under
            // it.
            assertEquals("1", string(c, "SELECT COUNT(*) FROM email WHERE messageid = ?", messageId));
            assertEquals("1", string(c, "SELECT COUNT(*) > 0 FROM email WHERE messageid LIKE ? AND messageid <> ?",
                    "<%" + messageId.substring(1), messageId));
        }
    }

    /**
     * An S/MIME signed mail (opaque, application/pkcs7-mime) from a known customer: its signed text
     * becomes the body and a case is opened for that customer; storing the new question is then
     * refused by the licence.
     */
    @Test
    public void signedMailOfKnownCustomer() throws Throwable {
        String sender = name + "@customer.example.org";
        int customer = ServerSequencer.GetId("kunde");
        try (Connection c = TestUnit.connect()) {
            // The sender is a known customer; no case exists for this customer row yet, so the
            // count checked at the end comes from the receive logic.
            TestUnit.execute(c, "INSERT INTO kunde (id, projektid, name, vorname, email) VALUES (?, ?, ?, '', ?)", customer, project.getId(), name,
                    sender);
        }
        // A fresh RSA key pair and a self-signed certificate for the sender, valid from a minute
        // ago to an hour ahead; subject and issuer are the same name.
        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(2048);
        KeyPair pair = keys.generateKeyPair();
        X500Name subject = new X500Name("CN=" + sender);
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                BigInteger.ONE, new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), subject,
                pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        SMIMESignedGenerator generator = new SMIMESignedGenerator();
        // One signer, using SHA256withRSA with the new key and certificate.
        generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", pair.getPrivate(), certificate));
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Signed: where is my parcel?");
        // generateEncapsulated wraps the text part inside the signature, giving an opaque
        // application/pkcs7-mime part rather than multipart/signed.
        MimeBodyPart signed = generator.generateEncapsulated(text);
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
        mail.setFrom(new InternetAddress(sender));
        mail.setRecipients(Message.RecipientType.TO, name + "@example.org");
        mail.setSubject("Signed " + name);
        // The signed part's content and content type become the whole message body.
        mail.setContent(signed.getContent(), signed.getContentType());
        // saveChanges fills in the derived headers, such as Message-ID, before the message is
        // written out.
        mail.saveChanges();

        try {
            // Round-tripping through bytes gives the receiver a message parsed from a stream, as a
            // received mail would be.
            receiver().getMessageBody(parse(mail), null);
            fail("a new question was stored without a licence");
        } catch (SQLException refused) {
            assertEquals("License expired or invalid. Please check.", refused.getMessage());
        }
        // the refused transaction is not committed: read it on the receiver's connection
        assertTrue(string(con, "SELECT body FROM email WHERE subject = ?", "Signed " + name).contains("Signed: where is my parcel?"));
        // Exactly one case now belongs to the known customer, opened for the signed mail.
        assertEquals("1", string(con, "SELECT COUNT(*) FROM vorgang WHERE kundenid = ?", customer));
    }

    /**
     * A subject encoded in a charset the JVM lacks is read as UTF-8, and an html part whose html tag
     * carries attributes is kept as written, not put in a second HTML/BODY envelope; storing the new
     * question is then refused by the licence.
     */
    @Test
    public void unknownCharsetSubjectAndHtmlPartAreImported() throws Throwable {
        String subject = "Parcel " + name;
        // The attribute on the html tag is what must not cause a second HTML/BODY envelope around
        // the text.
        String html = "<html lang=\"en\"><body>Where is my parcel?</body></html>";
        // The subject is Base64 of its UTF-8 bytes under the charset label x-unknown; the body
        // lookup below finds the mail by the decoded subject, so it only succeeds if the subject
        // was read as UTF-8.
        MimeMessage mail = parse("From: " + name + "@customer.example.org\r\n"
                + "To: " + name + "@example.org\r\n"
                + "Subject: =?x-unknown?B?" + Base64.getEncoder().encodeToString(subject.getBytes("UTF-8")) + "?=\r\n"
                + "Message-ID: <html" + name + "@customer.example.org>\r\n"
                + "MIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
                + "--b1\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n" + html + "\r\n"
                + "--b1\r\nContent-Type: text/plain; name=\"note.txt\"\r\nContent-Disposition: attachment; filename=\"note.txt\"\r\n\r\n"
                + "A note.\r\n"
                + "--b1--\r\n");

        try {
            receiver().getMessageBody(mail, null);
            fail("a new question was stored without a licence");
        } catch (SQLException refused) {
            assertEquals("License expired or invalid. Please check.", refused.getMessage());
        }
        // the refused transaction is not committed: read it on the receiver's connection
        assertEquals(html, string(con, "SELECT body FROM email WHERE subject = ?", subject).trim());
    }

    /**
     * A new question's sender gets the subproject's receipt by SMTP and is recorded as auto-replied;
     * a sender on the blacklist gets none.
     */
    @Test
    public void autoReplyIsSentUnlessBlacklisted() throws Exception {
        Question receipt = new Question();
        receipt.setSubject("Received");
        receipt.setBody("We have your mail.");
        // These settings change only the subproject object in memory, which is passed straight to
        // sendAutoreply below.
        subproject.setQuittance(receipt);
        subproject.setReplyAddress(name + "@example.org");
        subproject.getAutoReplyConfiguration().setQuittanceMailActive(true);
        String sender = name + "@customer.example.org";
        String blocked = name + "@spam.example.org";
        try (Connection c = TestUnit.connect()) {
            // The blacklist entry is the blocked address anchored with ^ and $.
            TestUnit.execute(c, "INSERT INTO blacklist (id, address) VALUES (?, ?)", ServerSequencer.GetId("blacklist"), "^" + blocked + "$");
        }
        ReceiveThread receiver = receiver();
        // sendAutoreply is private, so it is called by reflection with its exact parameter types.
        Method send = ReceiveThread.class.getDeclaredMethod("sendAutoreply", Question.class, Customer.class, Subproject.class);
        send.setAccessible(true);

        // TRUE means a receipt was sent; FALSE means none was sent because the sender is
        // blacklisted.
        assertEquals(Boolean.TRUE, send.invoke(receiver, question(sender), customer(sender), subproject));
        assertEquals(Boolean.FALSE, send.invoke(receiver, question(blocked), customer(blocked), subproject));

        // Only one mail reached GreenMail, the one to the allowed sender.
        MimeMessage[] sent = smtp.getReceivedMessages();
        assertEquals(1, sent.length);
        assertEquals(sender, sent[0].getAllRecipients()[0].toString());
        try (Connection c = TestUnit.connect()) {
            // The allowed sender is recorded with autoflag 1; the blocked one has no record at
            // all.
            assertEquals("1", string(c, "SELECT COUNT(*) FROM autoreply WHERE kundeemail = ? AND autoflag = 1", sender));
            assertEquals("0", string(c, "SELECT COUNT(*) FROM autoreply WHERE kundeemail = ?", blocked));
        }
    }

    private Question question(String sender) throws Exception {
        // Loads the inserted question through the API on the shared connection; the subproject id
        // is then set on the loaded object only.
        Question question = API.getServerAPI().getQuestionAPI().load(con, insertQuestion(0, sender, "Parcel", ""), false);
        question.setSubprojectId(subproject.getId());
        return question;
    }

    private Customer customer(String email) throws Exception {
        int id = ServerSequencer.GetId("kunde");
        try (Connection c = TestUnit.connect()) {
            // automantw 1 is set on this customer; the row is committed on its own connection, so
            // the shared connection can load it.
            TestUnit.execute(c, "INSERT INTO kunde (id, projektid, name, vorname, email, automantw) VALUES (?, ?, ?, '', ?, 1)", id, project.getId(),
                    name, email);
        }
        return API.getServerAPI().getCustomerAPI().load(con, id);
    }

    /** A question of the test's subproject, from sender, with its own mail (Message-ID made from its id). */
    private int insertQuestion(int original, String sender, String subject, String accountName) throws Exception {
        int question = ServerSequencer.GetId("frage");
        int mail = ServerSequencer.GetId("email");
        int customer = ServerSequencer.GetId("kunde");
        int ccase = ServerSequencer.GetId("vorgang");
        try (Connection c = TestUnit.connect()) {
            TestUnit.execute(c, "INSERT INTO email (id, sender, receiver, subject, body, messageid, kontoname, headers, returnpath, cc, bcc, referenz,"
                    + " contenttype) VALUES (?, ?, ?, ?, 'Where is it?', ?, ?, '', '', '', '', '', 'text/plain')",
                    mail, sender, name + "@example.org", subject, "<q" + question + name + "@customer.example.org>", accountName);
            TestUnit.execute(c, "INSERT INTO kunde (id, projektid, name, vorname, email) VALUES (?, ?, ?, '', ?)", customer, project.getId(), name, sender);
            TestUnit.execute(c, "INSERT INTO vorgang (id, kundenid, titel) VALUES (?, ?, ?)", ccase, customer, subject);
            TestUnit.execute(c, "INSERT INTO frage (id, emailid, vorgangid, teilprojektid, status, globalerstatus, orgin, whitekey)"
                    + " VALUES (?, ?, ?, ?, 'beantwortet', 'beantwortet', ?, 'registered')", question, mail, ccase, subproject.getId(), original);
        }
        return question;
    }

    private ReceiveThread receiver() throws Exception {
        // A new ReceiveThread for every use, built with an empty set, a fresh parent daemon and
        // false.
        ReceiveThread receiver = new ReceiveThread(project, account, Collections.<String>emptySet(), parent(), false);
        // Points the receiver at the shared connection, so its uncommitted writes can be read on
        // con afterwards.
        receiver.setCon(con);
        return receiver;
    }

    /** The parent daemon, made without its constructor (the licence check), with the fields the receive logic reads. */
    static EmailDemon parent() throws Exception {
        // Allocates an EmailDemon through the JDK-internal serialization constructor, which runs
        // only Object's constructor, so every EmailDemon field starts at its default and must be
        // set below; this needs a JDK where sun.reflect.ReflectionFactory can be reached.
        Class<?> factoryClass = Class.forName("sun.reflect.ReflectionFactory");
        Object factory = factoryClass.getMethod("getReflectionFactory").invoke(null);
        Constructor<?> constructor = (Constructor<?>) factoryClass.getMethod("newConstructorForSerialization", Class.class,
                Constructor.class).invoke(factory, EmailDemon.class, Object.class.getDeclaredConstructor());
        EmailDemon demon = (EmailDemon) constructor.newInstance();
        // The daemon's texts come from its bundle, and the collections are synchronized maps and
        // lists.
        ResourceBundle bundle = MediatrixServerBundle.getBundle("de/zalronix/mediatrix/server/demon/Demon");
        set(demon, "bundle", bundle);
        set(demon, "errorListe", Collections.synchronizedList(new ArrayList<Object>()));
        set(demon, "projectTable", Collections.synchronizedMap(new HashMap<Object, Object>()));
        set(demon, "adminEmails", new HashMap<Object, Object>());
        // Order matters: the i-th field gets the bundle key emailDemon.TX(i+1), so POP takes TX1
        // and FAILED takes TX6.
        String[] texts = {"POP", "MONITORED", "AUTOREPLY", "FORWARDE_EXTERNAL_RESPONSE", "FORWARD_EXTERNAL", "FAILED"};
        for (int i = 0; i < texts.length; i++) {
            set(demon, texts[i], bundle.getString("emailDemon.TX" + (i + 1)));
        }
        return demon;
    }

    private static void set(Object target, String field, Object value) throws Exception {
        // Looks only at fields declared on EmailDemon itself; a renamed field fails with
        // NoSuchFieldException.
        Field f = EmailDemon.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static MimeMessage parse(MimeMessage mail) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        mail.writeTo(bytes);
        // ISO-8859-1 maps each byte to one char and back, so the serialized bytes survive the
        // String round trip unchanged.
        return parse(new String(bytes.toByteArray(), "ISO-8859-1"));
    }

    private static MimeMessage parse(String raw) throws Exception {
        // The same charset turns the raw text back into exactly the bytes it was written as.
        return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.getBytes("ISO-8859-1")));
    }

    private static String string(Connection con, String sql, Object... values) throws Exception {
        try (PreparedStatement st = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // Binds values to the placeholders in order, starting at index 1.
                st.setObject(i + 1, values[i]);
            }
            ResultSet rs = st.executeQuery();
            // A missing row fails the test here instead of throwing on getString; numbers come
            // back as text, hence the comparisons with "1" and "0".
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }
}
