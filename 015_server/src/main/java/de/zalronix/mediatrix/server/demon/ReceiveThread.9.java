package de.zalronix.mediatrix.server.demon;

import de.zalronix.base.Global;
import de.zalronix.base.tools.encoder.Base64;
import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.api.interfaces.demon.IDemonMessage;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputProcessor;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * Dient zum Empfangen von Nachrichten.
 */
public class ReceiveThread
        extends Thread
        implements EmailDemonThread, IInputProcessor {

    private static final Pattern TRANSFERTYPE_REGEX;

    private final IDemonMessage demonMessageObject;

    private String logmsgid = "";

    private int n = 1;

    /**
     * Fills the customer name and e-mail, and the question's From, reply path, To and subject from
     * the envelope. The From block must run before the reply-to block, because the reply path
     * falls back to question.getFrom().
     */
    public String storeEnvelope(Message m, IEmail question,
            Customer newKunde)
            throws Exception {
        Log.debug("storeEnvelope(Message m, Email question, Kunde newKunde) Start");

        Address adresses[] = null;

        try {
            adresses = m.getFrom();
        } catch (Exception e) {
            Log.exception(this.logmsgid, e, true);
        }

        if (adresses != null && adresses.length > 0) {
            parseKundenName(newKunde, adresses);

            try {
                newKunde.setEmail(clearQP(getAddress(adresses)));
            } catch (AddressException ex) {
                Log.exception(this.logmsgid, ex, true);
                if (adresses[0] instanceof InternetAddress) {
                    newKunde.setEmail(clearQP(getAddress(adresses)));
                } else {
                    newKunde.setEmail(clearQP(adresses[0].toString()));
                }
                Log.message(this.logmsgid + newKunde.getEmail());
            }

            Log.debug("FROM: " + clearQP(getAddress(adresses)));

            try {
                if (adresses[0] instanceof InternetAddress) {
                    question.setFrom(clearQP(getAddress(adresses)));
                } else {
                    question.setFrom(clearQP(new InternetAddress(adresses[0].toString()).getAddress()));
                }
            } catch (AddressException ex) {
                Log.exception(this.logmsgid, ex, true);
                question.setFrom(clearQP(adresses[0].toString()));
                Log.message(this.logmsgid + question.getFrom());
            }
        }

        try {
            adresses = m.getReplyTo();
            if (adresses != null && adresses.length > 0) {
                try {
                    question.setReturnPath(clearQP(getAddress(adresses)));
                    Log.debug("replyTo: " + adresses[0].toString());
                } catch (Exception ex) {
                    Log.exception(this.logmsgid, ex, true);

                    question.setReturnPath(clearQP(adresses[0].toString()));
                    Log.message(this.logmsgid + question.getFrom());
                }
            } else {
                // With no Reply-To, or when reading it fails, the reply path is a copy of the From
                // already stored above.
                question.setReturnPath(clearQP(question.getFrom()));
            }
        } catch (Exception replyex) {
            question.setReturnPath(clearQP(question.getFrom()));
            Log.exception(this.logmsgid, replyex, true);
        }

        try {
            adresses = m.getRecipients(Message.RecipientType.TO);
            if (adresses != null && adresses.length > 0) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < adresses.length; ++i) {
                    sb.append(clearQP(((InternetAddress) adresses[i]).getAddress().trim()));
                    if (i < adresses.length - 1) {
                        sb.append(',');
                    }
                }
                question.setTo(sb.toString());
                Log.debug("TO: " + sb.toString());
            }
        } catch (Exception ex) {
            Log.exception(this.logmsgid, ex, true);
        }

        // The raw Subject header is read instead of m.getSubject() so that decodeQP does the
        // unfolding and encoded-word decoding itself. changeTypeFromSubject must run after this,
        // since it works on the stored subject.
        question.setSubject(decodeQP(getSubjectFromHeaders(m)));

        Email.changeTypeFromSubject(question);

        Flags f = m.getFlags();
        StringBuffer sb = new StringBuffer();
        Flags.Flag sf[] = f.getSystemFlags();

        boolean first = true;
        for (int i = 0; i < sf.length; i++) {
            String flag;
            Flags.Flag business = sf[i];

            if (business == Flags.Flag.ANSWERED) {
                flag = "\\Answered";
            } else if (business == Flags.Flag.DELETED) {
                flag = "Deleted";
            } else if (business == Flags.Flag.DRAFT) {
                flag = "Draft";
            } else if (business == Flags.Flag.FLAGGED) {
                flag = "Flagged";
            } else if (business == Flags.Flag.RECENT) {
                flag = "Recent";
            } else if (business == Flags.Flag.SEEN) {
                flag = "Seen";
                Log.debug("storeEnvelope(Message m, Email question, Kunde newKunde) return 1");
                // The method returns "Seen" only when the SEEN system flag is set. In every other
                // case it returns the empty string at the end, whatever was collected in sb.
                return flag;
            } else {
                continue;
            }

            if (first) {
                first = false;
            } else {
                sb.append(' ');
            }
            sb.append(flag);
        }

        String userflags[] = f.getUserFlags();
        for (int i = 0; i < userflags.length; i++) {
            if (first) {
                first = false;
            } else {
                sb.append(' ');
            }
            sb.append(userflags[i]);
        }

        Log.debug("storeEnvelope(Message m, Email question, Kunde newKunde) End");
        return "";
    }

    private String getAddress(Address adresses[]) throws AddressException {
        String address = ((InternetAddress) adresses[0]).getAddress().trim();
        // Wenn die FROM Adresse ein Name trägt und als Personal eine Mail-Adresse hat, das ist dann wohl die richtige FROM
        if (((InternetAddress) adresses[0]).getPersonal() != null
                && ((InternetAddress) adresses[0]).getPersonal().indexOf("@") > 0
                && address.indexOf("@") == -1) {
            address = ((InternetAddress) adresses[0]).getPersonal();
        }
        return address;
    }

    /**
     * A comma means "surname, first names": "\"Last, First\"" gives name "Last" and first name
     * "First", with quotes removed. Without a comma the last word is the surname: "First Second
     * Last" gives first name "First Second" and name "Last". A single word sets only the name. No
     * personal part sets both to empty. The caller must pass at least one address.
     */
    public static void parseKundenName(Customer newKunde, Address adresses[]) {
        // parst Kundennamen aus InternetAddress.getPersonal() nach Nachname und Vorname

        String vorName = "";  // kann mehr als 1 Wort haben
        String name = "";     // genau ein Wort
        String fullName;

        try {
            if (adresses[0] instanceof InternetAddress) {
                fullName = ((InternetAddress) adresses[0]).getPersonal();
            } else {
                fullName = (new InternetAddress(adresses[0].toString())).getPersonal();
            }
        } catch (AddressException ignore) {
            Log.exception(ignore, true);
            fullName = "";
        }

        if (fullName == null) // Keinen Namen geliefert worden
        {
            fullName = "";
        }

        int p;
        p = fullName.indexOf(","); // bedeutet Nachname,Vorname
        if (p != -1) {
            name = (fullName.substring(0,p)).replaceAll("\"", "").trim();
            vorName = (fullName.substring(p + 1)).replaceAll("\"", "").trim();
        } else { // bedeutet Vorname Nachname
            StringTokenizer token = new StringTokenizer(fullName);
            int count = token.countTokens();

            int i;
            for (i = 0; i < count - 1; i++) { // alle Wörter bis auf das letzte bilden den Vornamen
                if (token.hasMoreElements()) {
                    vorName = vorName + token.nextElement() + " ";
                }
            }

            if (token.hasMoreElements()) {
                name = (name + (token.nextElement()));
            }
        }

        newKunde.setFirstname(vorName.trim());
        newKunde.setName(name.trim());
    }

    /**
     * Returns the value of the first header named Subject, matched case-insensitively, still
     * folded and undecoded. Returns "(none given)" when there is none.
     */
    private String getSubjectFromHeaders(Message m) throws MessagingException {
        Log.debug("getSubjectFromHeaders (Message m) Start");

        Enumeration en = m.getAllHeaders();

        while (en.hasMoreElements()) {
            Header h = (Header) en.nextElement();
            if (h.getName().equalsIgnoreCase("Subject")) {
                Log.debug("getSubjectFromHeaders (Message m) return");
                return h.getValue();
            }
        }

        Log.debug("getSubjectFromHeaders (Message m) End");

        return "(none given)";
    }

    private static final Pattern QP_HeaderRegEx;

    public String decodeQP(String s) {
        Log.debug("decodeQP(String s) Start");

        if (s == null || s.length() == 0) {
            Log.debug("decodeQP(String s) return 1");
            return "";
        }

        StringBuffer sb = new StringBuffer();
        // Starts as true, so leading blanks of the whole string are dropped too. CR is removed, LF
        // becomes one space, and blanks right after a line break are skipped, e.g. "a\r\n  b"
        // becomes "a b".
        boolean wasNl = true;

        for (int i = 0; i < s.length(); i++) {
            switch (s.charAt(i)) { // drop whitespace at line starts, join lines
                case '\n':
                    wasNl = true;
                    sb.append(" ");
                    break;
                case '\r':
                    wasNl = true;
                    break;
                case ' ':
                case '\t':
                    if (!wasNl) {
                        sb.append(s.charAt(i));
                    }
                    break;
                default:
                    wasNl = false;
                    sb.append(s.charAt(i));
            }
        }
        s = sb.toString();

        Matcher m = QP_HeaderRegEx.matcher(s);
        String dPrefix = null;
        String charset = null;
        String scheme = null;
        String decoded = null;
        String dPostfix = null;

        // The whole unfolded string must match. Group 1 is kept as the prefix, group 3 is the
        // charset, group 4 the scheme, group 6 the encoded text, and group 8 the rest, which is
        // decoded recursively. A null rest yields "" through the check at the top.
        if (m.matches()) {
            dPrefix = m.group(1);
            charset = m.group(3);
            scheme = m.group(4);
            decoded = m.group(6);
            dPostfix = m.group(8);

            if (scheme.equalsIgnoreCase("q")) {
                // Underscores are turned into blanks before decoding, so an encoded "=5F" still
                // ends up as a literal underscore.
                decoded = decoded.replace('_', ' '); // nach RFC sind Blanks immer
                // QP-codiert
                decoded = dPrefix + filterQuotedPrintable(decoded, charset) + decodeQP(dPostfix);
            } else if (scheme.equalsIgnoreCase("b")) {
                String binDecoded = "";
                try {
                    // GB18030 is a superset of GB2312, so text labelled GB2312 is decoded with the
                    // wider charset.
                    if (Charset.forName(charset).equals(Charset.forName("GB2312"))) {
                        charset = Charset.forName("GB18030").name();
                    }
                    binDecoded = new String(Base64.decode(decoded.getBytes(charset)), charset);
                } catch (UnsupportedEncodingException ex) {
                    try {
                        // When the named charset is unsupported, the Base64 bytes are decoded as
                        // UTF-8.
                        binDecoded = new String(Base64.decode(decoded.getBytes()), "UTF-8");
                    } catch (UnsupportedEncodingException ignore) {
                    }
                }
                decoded = dPrefix + binDecoded + decodeQP(dPostfix);
            } else {
                // An unknown scheme leaves the unfolded string as it is.
                decoded = s;
            }
            return decoded;
        }
        return s;
    }

    private String filterQuotedPrintable(String s, String charset) {
        Log.debug("filterQuotedPrintable(String input, boolean isUTF8) Start");

        // The output never outgrows the input. Each escape writes at most as many bytes as it
        // consumed, e.g. "=4Z" writes the three bytes "=4Z".
        byte b[] = new byte[s.length()];
        char c; // working character
        int p = 0;
        int q;
        byte x;
        byte y;

        for (q = 0; q < s.length(); q++) {
            c = s.charAt(q);

            if (c != '=') {
                b[p++] = (byte) c;
            } else { // process special
                q++; // skip the '='
                if (q >= s.length()) {
                    break;
                }

                // Soft line break: all following control characters are skipped, and the index is
                // stepped back once so that the loop's q++ lands on the next printable character.
                // For example, "ab=\r\ncd" becomes "abcd".
                if (s.charAt(q) == '\r' || s.charAt(q) == '\n') { // soft newline?
                    for (; q < s.length(); q++) { // skip subsequent control chars
                        if (s.charAt(q) >= 32) {
                            break;
                        }
                    }
                    if (q < s.length()) {
                        q--; // pushback to next char
                    }
                    continue;
                }
                c = s.charAt(q);

                // high nibble
                x = (byte) c;
                if ('0' <= x && x <= '9') {
                    x = (byte) (x - '0');
                } else if ('A' <= x && x <= 'F') {
                    x = (byte) (x - 'A' + 10);
                } else if ('a' <= x && x <= 'f') {
                    x = (byte) (x - 'a' + 10);
                } else {
                    // A non-hex character after '=' is copied literally together with the '='. For
                    // example, "=G1" gives "=G" and then '1' is handled normally.
                    b[p++] = '=';
                    b[p++] = (byte) s.charAt(q);
                    continue;
                }
                q++; // next byte
                if (q >= s.length()) {
                    // A trailing "=" or "=X" at the end of the input is dropped.
                    break;
                }
                c = s.charAt(q);

                // low nibble
                y = (byte) c;
                if ('0' <= y && y <= '9') {
                    y = (byte) (y - '0');
                } else if ('A' <= y && y <= 'F') {
                    y = (byte) (y - 'A' + 10);
                } else if ('a' <= y && y <= 'f') {
                    y = (byte) (y - 'a' + 10);
                } else {
                    b[p++] = '=';
                    b[p++] = (byte) s.charAt(q - 1);
                    b[p++] = (byte) s.charAt(q);
                    continue;
                }
// set the decoded byte
                byte decoded = (byte) (((x) << 4) + y);
                // The decoded byte is (high << 4) + low, e.g. "=C3" gives 0xC3. For charsets
                // starting with "ISO-", the byte values -109 and -124 are replaced by '"'.
                if (charset.toUpperCase().startsWith("ISO-") && (decoded == -109 || decoded == -124)) {
                    decoded = 0x22;
                }
                b[p++] = decoded;
            }
        }
        try {
            Log.debug("filterQuotedPrintable(String input, boolean isUTF8) End");
            // Runs over the whole array, including the unused tail past p. Only the first p bytes
            // are turned into text.
            convertNulls(b, charset.toUpperCase());

            return convertQuadrads(new String(b, 0, p, charset.toUpperCase()));
        } catch (UnsupportedEncodingException ex) {
            Log.message(this.logmsgid + "filterQuotedPrintable(String input, boolean isUTF8) "
                    + "UnsupportedEncodingException: " + charset.toUpperCase());
            // Unsupported charset: the bytes are decoded as UTF-8 instead. If even that fails, the
            // undecoded input is returned.
            try {
                return convertQuadrads(new String(b, 0, p, "UTF-8"));
            } catch (UnsupportedEncodingException ignore) {
            }
            return s;
        }
    }

    protected String convertMessage(Part p) throws MessagingException, IOException {
        Log.debug("convertMessage(Part p) Start");

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        p.writeTo(bos);
        // writeTo includes the part's own headers, so the text is split back into header lines and
        // body lines below.
        String mailContent = new String(bos.toByteArray(), getCharset(p.getContentType()));

        StringBuffer mData = new StringBuffer();
        String[] lines = mailContent.split("\\r?\\n");
        Vector<String> header = new Vector<>();
        boolean in_header = true;

        for (int i = 0; i < lines.length; i++) {
            if (in_header == true) {
                String line = lines[i];
                // A header line starting with a blank or tab continues the previous one and is
                // joined to it, with tabs turned into blanks.
                if (line.startsWith("\t") || line.startsWith(" ")) {
                    String prevLine = header.lastElement();
                    header.removeElement(prevLine);
                    line = prevLine + line.replace('\t', ' ');
                }
                header.add(line);
            } else {
                // Body lines are rejoined with CRLF, so the body always ends with a CRLF.
                mData.append(lines[i] + "\r\n");
            }
            // The header ends at the first empty line other than line 0. That empty line itself is
            // kept in the header list, and all later lines are body lines.
            if (in_header == true && lines[i].length() == 0 && i != 0) {
                in_header = false;
            }
        }

        String transfertype = "";
        String charset = "UTF-8";
        // When headers repeat, the last Content-Transfer-Encoding and the last Content-Type win.
        // Without a Content-Type the charset stays UTF-8.
        for (String headerline : header) {
            if (headerline.toLowerCase().startsWith("content-transfer-encoding:")) {
                Matcher m = TRANSFERTYPE_REGEX.matcher(headerline);
                if (m.find()) {
                    transfertype = m.group(2);
                }
            } else if (headerline.toLowerCase().startsWith("content-type:")) {
                charset = getCharset(headerline);
            }
        }

        String newText = mData.toString();
        byte[] writeContent;

        if (transfertype.equalsIgnoreCase("quoted-printable")) {
            newText = filterQuotedPrintable(newText, charset);
        } else if (transfertype.equalsIgnoreCase("base64")) {
            // Base64 text is ASCII, so the default charset is enough to get its bytes.
            writeContent = Base64.decode(newText.getBytes());
            convertNulls(writeContent, charset);
            newText = convertQuadrads(encodedMessageBody(writeContent, charset));
        } else {
            writeContent = newText.getBytes(charset);
            convertNulls(writeContent, charset);
            newText = convertQuadrads(encodedMessageBody(writeContent, charset));
        }

        Log.debug("convertMessage(Part p) End");

        return newText;
    }

    private String encodedMessageBody(byte[] writeContent, String charset) {
        String newText = "";

        try {
            newText = new String(writeContent, charset);
        } catch (UnsupportedEncodingException ex) {
            try {
                // If the charset is unsupported, UTF-8 is used. If that fails too, the result is
                // "".
                newText = new String(writeContent, "UTF-8");
            } catch (UnsupportedEncodingException ignore) {
            }
        }
        return newText;
    }

    /**
     * Changes the array in place, and only when the charset is blank or starts with ISO-8859. -124
     * becomes 0x1c and -111 becomes 0x1e, which convertQuadrads then turns into U+201C and U+201D.
     * It must therefore run on the bytes before they are decoded into a String.
     */
    private void convertNulls(byte[] b, String charset) {
        if (charset.trim().length() == 0 || charset.toUpperCase().startsWith("ISO-8859")) {
            for (int i = 0; i < b.length; ++i) {
                switch (b[i]) {
                    case -124:
                        b[i] = 0x1c;
                        break;
                    case -111:
                        b[i] = 0x1e;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private String convertQuadrads(String s) {
        Log.debug("ReceiveThread.convertQuadrads(buffer) Start");

        try {
            // Each character maps to exactly one character, so the result has the input's length.
            // The 1.2 factor only sizes the buffer.
            StringBuffer sb = new StringBuffer((int) (s.length() * 1.2));
            for (int i = 0; i < s.length(); ++i) {
                char c = s.charAt(i);
                switch (c) {
                    case 0x1c: // FILE SEPARATOR (INFORMATION SEPARATOR 4)
                        sb.append('\u201C');
                        break;
                    case 0x1e: // RECORD SEPARATOR (INFORMATION SEPARATOR 2)
                        sb.append('\u201D');
                        break;
                    case 0x80:
                        sb.append('\u20AC');
                        break;
                    default:
                        sb.append(c);
                        break;
                }
            }

            Log.debug("ReceiveThread.convertQuadrads(buffer) Return");
            return sb.toString();
        } catch (OutOfMemoryError ex) {
            Log.exception(this.logmsgid, new RuntimeException("OutOfMemory caught", ex), true);
            Log.message(this.logmsgid + "ReceiveThread.convertQuadrads(buffer) Exception caught and return");
            return s;
        }
    }

    /**
     * Always returns null. Errors are logged and appended to demonMessageObject under logmsgid
     * instead of being thrown.
     */
    public Object storeMultiPart(Part p, IEmail question) {
        Log.debug("storeMultiPart(Part p, Email question, Kunde newKunde, int i) Start");

        try {
            if (p != null) {
                // With storeattheaders=1, the part's headers are appended to the question's
                // headers as a block starting with "==ATTACHMENT==".
                if ((Global.getProperty("storeattheaders", "0")).equals("1")) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    Enumeration<Header> e = p.getAllHeaders();
                    pw.println("==ATTACHMENT==");
                    while (e.hasMoreElements()) {
                        Header head = e.nextElement();
                        pw.println(head.getName() + ": " + head.getValue());
                    }
                    pw.flush();

                    Log.message(sw.getBuffer().toString());
                    Log.message("MessageID: " + question.getMessageId()
                            + "Header: " + question.getHeaders() + sw.getBuffer().toString());
                    question.setHeaders(question.getHeaders() + sw.getBuffer().toString());
                }

                Attachment newattachment = new Attachment();

                if (p.getHeader("Content-Disposition") != null) {
                    newattachment.setContentDisposition("Content-Disposition: " + p.getHeader("Content-Disposition")[0]);
                }

                // Content-ID takes precedence over Content-Location. Either one is stored with its
                // header name as a prefix.
                if (p.getHeader("Content-ID") != null) {
                    newattachment.setContentTransferEncoding("Content-ID: " + p.getHeader("Content-ID")[0]);
                } else if (p.getHeader("Content-Location") != null) {
                    newattachment.setContentTransferEncoding("Content-Location: " + p.getHeader("Content-Location")[0]);
                }

                String fname = "";
                try {
                    if (p.getFileName() != null) {
                        fname = (p.getFileName()).trim();
                        // A part that is literally named temp.tmp is marked with markNoInternal.
                        if (fname.equalsIgnoreCase("temp.tmp")) {
                            newattachment.markNoInternal();
                        }
                    } else {
                        fname = getTempNameFromContentType(p);
                    }
                } catch (Exception exn) {
                    Log.exception(this.logmsgid, exn, true);
                    Log.message(this.logmsgid + "fname");
                    fname = "temp.tmp";
                }

                try {
                    if (fname != null) {
                        // Names may be a bare encoded word, handled by decodeQP, or several MIME
                        // words, handled by decodeText. A failure keeps the name as far as it was
                        // decoded.
                        fname = decodeQP(fname);
                        fname = MimeUtility.decodeText(fname).trim();
                    }
                } catch (Exception ex) {
                    Log.exception(this.logmsgid, ex, true);
                }

                // From here on an empty name is always treated as temp.tmp.
                if (fname.equals("")) {
                    fname = "temp.tmp";
                }

                if (fname.equalsIgnoreCase("temp.tmp")
                        && p != null
                        && p.getContentType().toLowerCase().indexOf("text/html") == -1 && newattachment.getContentDisposition().indexOf("filename=\"") >= 0) {
                    fname = correctTempName(newattachment.getContentDisposition(), p.getContentType().toLowerCase());
                }

                newattachment.setFilename(fname);

                String mycontentType = p.getContentType().toLowerCase();

                if (mycontentType != null) {
                    // Only the type before the first ';' is kept, e.g. "text/plain; charset=utf-8"
                    // becomes "text/plain".
                    StringTokenizer stringTokenizer = new StringTokenizer(mycontentType, ";");

                    if (stringTokenizer.hasMoreTokens()) {
                        mycontentType = stringTokenizer.nextToken();
                    }
                } else {
                    mycontentType = "application/octet-stream";
                }

                if (newattachment.getFilename().trim().length() == 0 && mycontentType.equalsIgnoreCase("text/html")) {
                    newattachment.setFilename("Attachment.html");
                }

                // Ist es ein rfc822 Anhang und der Dateiname fehlt, dann diesen kreieren
                if ((newattachment.getFilename().equalsIgnoreCase("temp.tmp")
                        || newattachment.getFilename().equalsIgnoreCase("attachment.att")) && mycontentType.equalsIgnoreCase("message/rfc822")) {
                    // Endung aus message.rfc822.suffix, sonst msg
                    String attachment_suffix = Global.getProperty("message.rfc822.suffix", "msg");
                    try {
                        MimeMessage subMessage = new MimeMessage(Session.getInstance(System.getProperties()), p.getInputStream());

                        String subject = subMessage.getSubject();

                        // An embedded message without a usable name is named after its subject
                        // plus the suffix, e.g. "Report.msg".
                        newattachment.setFilename(subject + "." + attachment_suffix);
                    } catch (Exception fath) {
                        // If the embedded message cannot be parsed, a per-thread counter gives
                        // "1.msg", "2.msg", and so on.
                        newattachment.setFilename(String.valueOf(this.n++) + "." + attachment_suffix);
                    }
                }

                try {
                    newattachment.setContentType(mycontentType.toLowerCase());
                } catch (IllegalArgumentException ex) {
                    newattachment.setContentType("application/octet-stream");
                }

                // The attachment is added before its content is read. A read failure below leaves
                // it attached without a filled buffer.
                question.addAttachment(newattachment);

                try {
                    InputStream tstream = p.getInputStream();

                    ByteArrayOutputStream output=new ByteArrayOutputStream();
                    
                    int read=0;
                    byte [] barray=new byte[4096];
                    while ((read=tstream.read(barray))!=-1) {
                        output.write(barray,0,read);
                    }
                    output.flush();

                    // Text, HTML and RTF parts that declare a charset are re-encoded to UTF-8
                    // bytes. All other parts keep their raw bytes.
                    if ((p.getContentType().toLowerCase().startsWith("text/html")
                            || p.getContentType().toLowerCase().startsWith("text/rtf")
                            || p.getContentType().toLowerCase().startsWith("text/plain"))
                            && p.getContentType().toLowerCase().indexOf("charset=") > 0) {
                        String charSet = getCharset(p.getContentType());
                        try {
                            String temp = null;
                            try {
                                temp = new String(output.toByteArray(),charSet);
                            } catch (UnsupportedEncodingException ex) {
                                try {
                                    // Some charset names are only accepted in upper case. If that
                                    // also fails, the bytes are read as UTF-8.
                                    temp = new String(output.toByteArray(),charSet.toUpperCase());
                                } catch (UnsupportedEncodingException ignore) {
                                    temp = new String(output.toByteArray(), "UTF-8");
                                }
                            }
                            newattachment.setBuffer(temp.getBytes("UTF-8"));
                        } catch (Exception utf8ex) {
                            newattachment.setBuffer(output.toByteArray());
                        }
                    } else {
                        newattachment.setBuffer(output.toByteArray());
                    }

                    newattachment.setLength(newattachment.getBuffer().length);
                    output.close();
                } catch (Exception ex) {
                    Log.exception(this.logmsgid, ex, true);
                    this.demonMessageObject.setMessageId(this.logmsgid);
                    this.demonMessageObject.appendErrorMessage(ex.getLocalizedMessage());
                    Log.message(this.logmsgid + "storeMultiPart(Part p, Email question, Kunde newKunde, int i) Exception 1");
                }
            } else {
                Log.message(this.logmsgid + "Part p is empty");
            }
        } catch (Exception ex) {
            Log.exception(this.logmsgid, ex, true);
            this.demonMessageObject.setMessageId(this.logmsgid);
            this.demonMessageObject.appendErrorMessage(ex.getLocalizedMessage());
            Log.message(this.logmsgid + "storeMultiPart(Part p, Email question, Kunde newKunde, int i) Exception 2");
        }

        Log.debug("storeMultiPart(Part p, Email question, Kunde newKunde, int i) End");

        return null;
    }
}
