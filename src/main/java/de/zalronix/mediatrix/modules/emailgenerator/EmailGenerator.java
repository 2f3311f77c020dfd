package de.zalronix.mediatrix.modules.emailgenerator;

import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Email generator for test purpose only
 */
public class EmailGenerator implements Runnable {
    /**
     * Shared by all instances; each new instance reseeds it from the current time.
     */
    private static Random generator;
    private final String[] sender = { "mx3@testhost.example", "mx4@testhost.example" };
    private final String[] receiver = { "mx13@testhost.example" };
    private final String smtphost = System.getProperty("mail.smtp.host", "testhost.example");
    private final int minTime = 1;
    private final int maxTime = 1;

    /**
     * Creates a new instance.
     */
    public EmailGenerator() {
        Log.init("emailgenerator");
        Date d = new Date();
        generator = new Random(d.getTime());

        // The sending thread starts from inside the constructor. The fields above must therefore
        // be set before this point.
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Sends EMails in a loop, waiting a random time between them.
     */
    @Override
    public void run() {
        // Sends 20000 mails and then the thread ends. The inner loop below runs exactly once per
        // mail.
        for (int i = 0; i < 20000; i++) {
            Log.message("Mail-Nr: " + i);
            Log.message("Mail-Nr: " + i);

            for (int j = 0; j < 1; j++) {
                // warte eine Zufallszeit bis zur naechsten Email
                int wait = generateRandomInt();
                // Integer.MIN_VALUE stays negative after negation. Its remainder can then be zero
                // or negative, which is why the result is clamped to minTime below.
                wait = (wait < 0) ? -wait : wait;
                // For a non-negative value the wait lies in minTime..minTime+maxTime-1 seconds.
                // With both set to 1 it is always 1 second, e.g. 1234 % 1 + 1 = 1.
                wait = (wait % maxTime) + minTime;
                if (wait < minTime) {
                    wait = minTime;
                }
                try {
                    Thread.sleep(wait * 1000);
                } catch (InterruptedException ignore) {
                }
                try {
                    // Every mail goes from sender[0] to receiver[0]. A failure is only logged, so
                    // the loop keeps going.
                    generateEMail(sender[0]);
                } catch (Exception ex) {
                    Log.exception(ex, true);
                }
            }
        }
    }

    private final int maxTextFile = 6;
    private final int maxAttachments = 1;

    /**
     * Sends an EMail with a random text file as body.
     */
    private void generateEMail(String sender) throws Exception {
        // den Namen der Textdatei generieren

        // damit aus den Dateien 1-6 ausgewählt wird, wird immer zum
        // zufälligen int-Wert eine 1 hinzugefügt!

        // Zufallszahl erzeugen
        int n = generateRandomInt();

        // die Zufallszahl auf den Wertebereich einschränken
        n = (n % maxTextFile);

        // der Wertebereich kann negativ sein, deswegen umkehren
        n = (n < 0) ? -n : n;

        // zum generierten int-Wert wird eine 1 hinzugaddiert
        n = n + 1;

        InputStream is = getClass().getClassLoader().getResourceAsStream("de/zalronix/mediatrix/server/demon/testFile" + n + ".ggggggg");
        if (is == null) {
            is = getClass().getResourceAsStream("/de/zalronix/mediatrix/server/demon/testFile.txt");
        }
        if (is == null) {
            is = new FileInputStream("/home/user/tmp/1.txt");
        }
        DataInputStream dis = new DataInputStream(is);

        // Holds 10 * 64 * 1024 = 655360 bytes. A longer file throws out of this method and is only
        // logged by run.
        byte[] b = new byte[10 * 64 * 1024];

        int i = 0;
        try {
            while (is.available() > 0) {
                b[i] = (byte) is.read();
                ++i;
            }
        } finally {
            dis.close();
        }

        // The bytes are decoded with the platform default charset.
        String msg = new String(b, 0, i);

        // zufällig wird eine Anzahl von über 0 bis zur Maximalanzahl von
        // Attachments bestimmt
        int a = generateRandomInt() % maxAttachments;

        a = (a < 0) ? -a : a;
        // maxAttachments is 1, so a is always 1. The attachments vector stays empty, so the mail
        // has only the text part.
        a = a + 1; // 1 addieren, damit auf keinen Fall ein Attachment 0
                    // verschickt wird
        Vector attachments = new Vector();

        int receiver = generateRandomInt() % this.receiver.length;
        if (receiver < 0)
            receiver = -receiver;

        // die Email wird versendet
        sendEMail(this.receiver[0], sender, this.smtphost, "Test1 " + n, msg, attachments);
    }

    private int generateRandomInt() {
        return generator.nextInt();
    }

    /**
     * Sends the email.
     *
     * @param receiver the {@link java.lang.String} containing the receiver
     * @param sender the {@link java.lang.String} containing the sender
     * @param smtpmailerhost the {@link java.lang.String} SMTP host
     * @param subject the {@link java.lang.String} value
     * @param text the {@link java.lang.String} containing the text
     * @param attachments the {@link java.util.Vector} vector containing the list of attachments
     */
    private void sendEMail(String receiver, String sender, String smtpmailerhost, String subject, String text, Vector attachments) {
        // Properties
        Properties props = new Properties(System.getProperties());

        // Host-Rechner
        props.put("mail.smtp.host", smtpmailerhost);

        props.setProperty("mail.smtp.auth", "true");


        Authenticator auth = null;
        Session session;

        auth = new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("mx3@testhost.example" , "<password>");
            }
        };
        // A new session with SMTP authentication is built for every mail.
        session = Session.getInstance(props, auth);

            try {
                // Message erzeugen
                MimeMessage msg = new MimeMessage(session);
                msg.setFrom(new InternetAddress(sender));

                InternetAddress[] address = { new InternetAddress(receiver) };
                msg.setRecipients(Message.RecipientType.TO, address);
                msg.setSubject(subject);

                // der Teil des Textkörpers
                MimeBodyPart mbp1 = new MimeBodyPart();
                mbp1.setText(text);

                // das Package des Hauptteiles wird erzeugt
                Multipart mp = new MimeMultipart();

                // Zusammensetzen des Email
                mp.addBodyPart(mbp1);

                File f = null;

                // The vector must hold java.io.File objects only; anything else fails the cast.
                // Each file becomes its own part after the text part.
                for (Enumeration e = attachments.elements(); e.hasMoreElements();) {
                    f = (File) e.nextElement();

                    // der Anhang als neuer MimeBodyPart
                    MimeBodyPart mbp2 = new MimeBodyPart();

                    // die Datei fuer den Anhang
                    FileDataSource fds = new FileDataSource(f);

                    // setzen des Handlers
                    mbp2.setDataHandler(new DataHandler(fds));
                    // The attachment is named after the file's own name.
                    mbp2.setFileName(fds.getName());

                    mp.addBodyPart(mbp2);
                }

                msg.setContent(mp);

                // Set-Dateangabe
                msg.setSentDate(new Date());

                // senden
                Transport.send(msg);
            } catch (MessagingException mex) {
                Log.exception(mex, true);

                // Ausnahmebehandlung
                Exception ex = null;

                // The nested exception often carries the underlying transport error, so it is
                // logged as well.
                if ((ex = mex.getNextException()) != null) {
                    Log.exception(ex, true);
                }
            }
    }

    /**
     * Main method; starts the generator. Arguments are ignored.
     */
    public static void main(String[] args) {
        new EmailGenerator();
    }
}
