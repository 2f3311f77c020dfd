package de.zalronix.mediatrix.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

/**
 * Eine HTML-Mail, deren HTML- und Text-Teil nach und nach ueber PrintWriter geschrieben werden;
 * beim Aufbau der Nachricht werden beide Teile uebernommen.
 */
public class HtmlEmailWithPrintWriter extends HtmlEmail {

    private final StringWriter html = new StringWriter();
    private final StringWriter text = new StringWriter();
    private final PrintWriter htmlPrinter = new PrintWriter(html);
    private final PrintWriter textPrinter = new PrintWriter(text);

    public HtmlEmailWithPrintWriter() {
        // the port of the SMTP server (setHostName) is a setting, 25 unless given
        setSmtpPort(Integer.getInteger("mail.smtp.port", 25));
    }

    public PrintWriter getHtmlPrinter() {
        return htmlPrinter;
    }

    public PrintWriter getTextPrinter() {
        return textPrinter;
    }

    @Override
    public void buildMimeMessage() throws EmailException {
        htmlPrinter.flush();
        textPrinter.flush();
        setHtmlMsg(html.toString());
        if (text.getBuffer().length() > 0) {
            setTextMsg(text.toString());
        }
        super.buildMimeMessage();
    }
}
