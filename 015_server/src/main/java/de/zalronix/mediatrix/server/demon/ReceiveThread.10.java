package de.zalronix.mediatrix.server.demon;

import de.zalronix.base.Global;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.api.interfaces.demon.IDemonMessage;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputChannel;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputProcessor;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeBodyPart;
import org.apache.commons.lang.StringUtils;

public class ReceiveThread extends Thread implements EmailDemonThread, IInputProcessor {
    
    private boolean running;   
    private int num = 0;
    
    protected Connection con;

    protected Vector<IInputChannel> inputChannels = new Vector<>();
    
    private final IDemonMessage demonMessageObject;
    private String logmsgid = "";
    
    /**
     * The key picks which report updateEmailReport sends.
     */
    private final Map<Integer, Integer> reports = new HashMap<>();

    private static final Pattern charsetPattern;
    
    /**
     * The counter advances on every call, even when a fixed name is returned. For other types, the
     * extension is the three characters after '/': "image/png; name=x" gives ".png", and
     * "application/msword" gives ".msw". A subtype shorter than three characters throws, and the
     * catch falls back to ".tt". A MessagingException keeps ".tmp".
     */
    private String getTempNameFromContentType(Part p) {
        String t = ".tmp";
        String name = "attachment_" + (num++);
        try {

            if (p.getContentType() == null) {
                t = ".tmp";
            } else {
                String ct = p.getContentType().toLowerCase();
                if (ct.indexOf("application/pdf") != -1) {
                    t = ".pdf";
                } else if (ct.indexOf("image/jpg") != -1) {
                    t = ".jpg";
                } else if (ct.indexOf("text/html") != -1) {
                    return "temp.tmp";
                } else if (ct.indexOf("message/delivery-status") != -1) {
                    return "message.txt";
                }else if (ct.indexOf("message/rfc822") != -1) {
                    return "message."+Global.getProperty("message.rfc822.suffix","msg");
                } else {
                    t = "." + ct.substring(ct.indexOf("/") + 1, ct.indexOf("/") + 4);
                }
            }

        } catch (MessagingException e) {
            Log.exception(e);
        } catch (Exception ex) {
            Log.exception(ex);
            t=".tt";
        }

        Log.logdebug("Created filename for attachment " + name + t);

        return name + t;
    }

    /**
     * "temp.tmp" means "not found yet". The lookups are tried in order: a double-quoted filename,
     * a single-quoted filename, then the unquoted rest of the header. After that comes the content
     * type, then "attachment.att". A null disposition ends in "attachment.att" through the catch.
     */
    private String correctTempName(String contentdisposition, String contenttype) {

        String fname = "temp.tmp";
        int start = 0;
        int end = 0;
        try {
            start = contentdisposition.indexOf("filename=\"") + 10;
            end = contentdisposition.indexOf("\"", start);
            if (end != -1) {
                fname = contentdisposition.substring(start, end);
            }


            if (fname.equals("temp.tmp")) {
                start = contentdisposition.indexOf("filename='") + 10;
                end = contentdisposition.indexOf("'", start);
                if (end != -1) {
                    fname = contentdisposition.substring(start, end);
                }
            }

            if (fname.equals("temp.tmp")) {
                start = contentdisposition.indexOf("filename=");
                if (start != -1) {
                    fname = contentdisposition.substring(start + 9, contentdisposition.length());
                }
            }

            // Used only when the type has a '/' after its first character and no '-'. For example,
            // "application/pdf" gives "attachment.pdf", while "application/x-zip" is skipped.
            if (fname.equals("temp.tmp") && contenttype.indexOf("/") > 0 && contenttype.indexOf("-") == -1) {
                fname = "attachment." + contenttype.substring(contenttype.indexOf("/") + 1, contenttype.length());
            }

            if (fname.equals("temp.tmp")) {
                fname = "attachment.att";
            }

        } catch (Exception ex) {

            if (fname.equals("temp.tmp")) {
                fname = "attachment.att";
            }

            Log.exception(ex);
        }

        return fname;
    }
 
    /**
     * Flattens a part tree into its leaf parts in document order. Along the way it records the
     * body candidates in bodyWrapper and flags multipart/alternative on question. A null input
     * gives an empty vector.
     */
    private Vector getFlatParts(Object p,IEmail question, BodyWrapper bodyWrapper, Message msg)
                                                throws MessagingException, IOException {
           
        Log.debug("getFlatParts(Object p) Start");
        Vector v = new Vector();
        try{        
        if (p == null){
            Log.debug("getFlatParts(Object p) return ");
            return v;
        }      
        if(p instanceof MimeBodyPart)
        {   try{
                String contentType = ((MimeBodyPart)p).getContentType().trim().toLowerCase();
                // A trailing ';' is removed and the header is rewritten with the trimmed,
                // lowercased value.
                if (contentType.endsWith(";")){
                    contentType = contentType.substring(0,contentType.length()-1);
                    ((MimeBodyPart)p).removeHeader("Content-Type");
                    ((MimeBodyPart)p).setHeader("Content-Type",contentType);
                }
                if (contentType.indexOf("charset=\"x-user-defined\"") > 0){
                    contentType = contentType.replaceAll("charset=\"x-user-defined\"", "charset=\"UTF-8\"");                
                    ((MimeBodyPart)p).removeHeader("Content-Type");
                    ((MimeBodyPart)p).setHeader("Content-Type",contentType);                   
                }
                ((MimeBodyPart)p).getContent();              
            }catch(Exception ex){
                // When probing the content fails, the part is rebuilt by parsing its raw, still
                // transfer-encoded bytes as a new part. Null-pointer and encoding errors then
                // force text/plain, and IO errors also drop Content-Transfer-Encoding so the body
                // is read undecoded. Index errors only log the raw text, and any other exception
                // is rethrown to the outer catch.
                Log.exception(logmsgid,ex,true);
                ByteArrayOutputStream baos = writeTo((MimeBodyPart)p);
                ByteArrayInputStream bis = new ByteArrayInputStream(baos.toByteArray());
                p = new MimeBodyPart(bis);
                if (ex instanceof NullPointerException || ex instanceof UnsupportedEncodingException){
                    Log.message("getContent (): Nullpointer gefangen, setzte Content-Type");
                    Log.message("alter Content-Type: " + ((MimeBodyPart)p).getContentType());
                    ((MimeBodyPart)p).setHeader("Content-Type", "text/plain");
                    Log.message("getFlatParts(Object p) NullPointerException");
                    if (ex instanceof NullPointerException) Log.exception(logmsgid,ex,true);

                    else{
                        String exstr = ex.toString();
                        int pos = exstr.indexOf("UnsupportedEncodingException");
                        if (pos > 0) try{
                            Log.message(exstr.substring(0, exstr.indexOf("at", pos)));
                        }catch(Exception e){
                        }
                    }
                    bis = null;
                }
                else if (ex instanceof IOException){
                    Log.message("getContent (): IOException");
                    Log.message("Fehler in Content-Type und/oder Content-TransferEncoding");
                    Log.message("alter Content-Type: " + ((MimeBodyPart)p).getContentType());
                    String[] TransferEncoding = ((MimeBodyPart)p).getHeader("Content-Transfer-Encoding");
                    Log.message("altes Content-TransferEncoding: " + (TransferEncoding != null && TransferEncoding.length > 0 ? TransferEncoding[0] : "<leer>"));

                    ((MimeBodyPart)p).setHeader("Content-Type", "text/plain");
                    ((MimeBodyPart)p).removeHeader("Content-Transfer-Encoding");
                    Log.message("getFlatParts(Object p) IOException");
                } else if (ex instanceof StringIndexOutOfBoundsException) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Fehler im Aufbau der Mail:\n");
                    sb.append("Die MIME-Parts konnten nicht korrekt eingelesen werden.\n");
                    sb.append("Die einzelnen Mail-Parts konnten nicht separiert werden!\n");
                    sb.append("Im nachfolgenden erscheint der Originalinhalt der fehlerhaften Mail:\n\n\n");
                    sb.append(new String(baos.toByteArray(),"UTF-8"));
                    Log.message(sb.toString());
                    Log.message("getFlatParts(Object p) StringIndexOutOfBoundsException)");
                }
                else {
                    throw ex;
                }
            }
        }
        // The test uses p after a possible rebuild above, so a repaired part is checked, not the
        // original. A multipart nested in a part is flattened recursively.
        if((p instanceof MimeBodyPart) && (((MimeBodyPart)p).getContent() instanceof Multipart))
        {
            // Special Part (Multipart within Part)
            Vector u = getFlatParts(((MimeBodyPart)p).getContent(), question, bodyWrapper, msg);
            v.addAll(u);
        }
        else if(p instanceof Multipart)
        {
            try{
                // This must run before the children are visited so that their text parts are
                // judged with ALTERNATIVE already set. This method never resets the flag, so it
                // stays on for every later part handled with the same wrapper.
                markAlternative(p, bodyWrapper, question);               
                for(int i=0;i<((Multipart)p).getCount();i++)
                {
                    // A failing child is logged and skipped, and the loop continues with the next
                    // child. For the log, the whole multipart is dumped; if that also fails, the
                    // complete message stream is dumped instead.
                    try{
                        Vector u = getFlatParts(((Multipart)p).getBodyPart(i), question, bodyWrapper, msg);
                        v.addAll(u);
                    }catch(Exception exc){
                        Log.exception(logmsgid,exc,true);
                        try{
                            Log.message(logmsgid + "Multipart Nr:" + i);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            ((Multipart)p).writeTo(baos);
                            StringBuffer sb = new StringBuffer();
                            sb.append("Fehler im Aufbau der Mail:\n");
                            sb.append("Nicht korrekte Einhaltung des MIME-Standards.\n");
                            sb.append("Die einzelnen Mail-Parts konnten nicht separiert werden!\n");
                            sb.append("Im nachfolgenden erscheint der Originalinhalt der fehlerhaften Mail:\n\n\n");
                            sb.append(new String(baos.toByteArray(),"UTF-8"));
                            Log.message(sb.toString());
                            baos = null;
                        }catch(Exception ex){
                            try{
                                Log.exception(ex,true);                                
                                Log.logwarn("Exception bei Multipart.writeTo() abgefangen. Versuche mit InputStream",true);
                                StringBuffer sb = new StringBuffer();
                                sb.append("Fehler im Aufbau der Mail:\n");
                                sb.append("Nicht korrekte Einhaltung des MIME-Standards.\n");
                                sb.append("Die einzelnen Mail-Parts konnten nicht separiert werden!\n");
                                sb.append("Im nachfolgenden erscheint der Originalinhalt der fehlerhaften Mail:\n\n\n");
                                InputStream is = msg.getInputStream();
                                StringBuffer sb2 = new StringBuffer();
                                // Each byte is widened to a char on its own, so non-ASCII bytes
                                // appear as Latin-1 characters in the log.
                                for(int ch = is.read(); ch != -1; ch = is.read()){
                                    sb2.append((char)ch);
                                }
                                sb.append(sb2.toString());
                                Log.message(sb.toString());
                            }catch(Exception e){                            
                                Log.exception(e,true);
                            }
                        }                    
                    }
                }
            }catch(Exception ex){
                Log.exception(ex,true);
            }
        }
        else
        {
            // Part (no Multipart)
            markBody(p, bodyWrapper);         
            v.add(p);
        }
        }catch(Exception ex){
            // Errors are not thrown. They are recorded on demonMessageObject under logmsgid, and
            // the parts collected so far are returned.
            Log.exception(logmsgid,ex,true);
            demonMessageObject.setMessageId(logmsgid);
            demonMessageObject.appendErrorMessage(ex.getLocalizedMessage());
            Log.message("getFlatParts(Object p) Exception");
        }finally{
            Log.debug("getFlatParts(Object p) End");
        }
        return v;
    }
   
    private void markAlternative(Object p, BodyWrapper bodyWrapper, IEmail email) {
              
        String contentType = ((Multipart)p).getContentType().toLowerCase();        
        if(contentType != null){
            if(contentType.startsWith("multipart/alternative") == true){
                bodyWrapper.ALTERNATIVE = true;  
                email.setOriginalHTML(true);
            }
        }             
    }
   
    private void markBody(Object p, BodyWrapper bodyWrapper) throws MessagingException {
          
        String contentType = ((Part)p).getContentType().toLowerCase();
        if(contentType != null){
            // Inside an alternative, the first text/plain becomes BODY, and the first other text
            // part (or a later text/plain) becomes FIRST_TEXT. Outside one, the first text part of
            // any subtype becomes BODY. Non-text parts are never recorded.
            if(bodyWrapper.ALTERNATIVE && contentType.startsWith("text/") == true){
                if(bodyWrapper.BODY == null && contentType.startsWith("text/plain") == true){
                    bodyWrapper.BODY = p;
                }
                else if(bodyWrapper.FIRST_TEXT == null){
                    bodyWrapper.FIRST_TEXT = p;
                }
            }else{
                if(contentType.startsWith("text/") == true && bodyWrapper.BODY == null){
                    bodyWrapper.BODY = p;
                }
            }
        }        
    }  

//    Returns the index of the first text/plain part, or else of the first
//    text/* part; a String element is returned at once; -1 if no text part is found.
    private int getMainPartNo(Vector<Object> v) throws MessagingException {
        Log.debug("getMainPartNo(Vector v) Start");
       int firstTextFound=-1;
       for(int i=0; i<v.size(); i++){
           if(v.elementAt(i) instanceof MimeBodyPart){
               String s = ((MimeBodyPart)v.elementAt(i)).getContentType();
               if(s.toLowerCase().startsWith("text/plain")){
                   return i;
               }else{
                  if(firstTextFound==-1){
                      if(s.toLowerCase().startsWith("text/") == true){
                          firstTextFound=i;
                      }
                  }
               }
           }else if (v.elementAt(i) instanceof String){
               Log.debug("getMainPartNo(Vector v) return");
               return i;
           }
       }

       Log.debug("getMainPartNo(Vector v) end");
       return firstTextFound;

    }
    
    /**
     * True only for a top-level multipart/report whose report-type parameter is delivery-status.
     * The values are compared ignoring case, but the key must be exactly "report-type".
     */
    private boolean checkSMTPDelivery(Message msg){
        Log.debug("checkSMTPDelivery(Message msg) Start");
        boolean result = false;
        Hashtable<String,String> content = this.getContentTypeHeader(msg);
        String contentType = content.get("content-type");
        if(contentType != null){
            if(contentType.toLowerCase().equals("multipart/report")){
                String reportType = content.get("report-type");
                if(reportType != null){
                    if(reportType.toLowerCase().equals("delivery-status")){
                        result = true;
                    }
                }
            }
        }
        Log.debug("checkSMTPDelivery(Message msg) End");
        return result;
    }
    
    /**
     * Splits every Content-Type header on ';' and then on '='. A bare token is stored as
     * "content-type"; a name=value pair is stored under its name as written. A token containing
     * more than one '=' is dropped. Example: "multipart/report; report-type=delivery-status" gives
     * {content-type=multipart/report, report-type=delivery-status}. When there are several
     * headers, later values win.
     */
    private Hashtable<String,String> getContentTypeHeader(Message msg){
        Log.debug("getContentTypeHeader(Message msg) Start");
        Hashtable<String,String> content = new Hashtable<>();
        try{
            String[] cType = msg.getHeader("Content-Type");
            if(cType != null){
                for(int i = 0; i < cType.length; i++){
                    String temp = cType[i];
                    StringTokenizer token = new StringTokenizer(temp.trim(),";");
                    if(token != null){
                        while(token.hasMoreTokens()){
                            StringTokenizer tok2 = new StringTokenizer(token.nextToken().trim(),"=");
                            if(tok2 != null){
                                if(tok2.countTokens() == 1){
                                    content.put("content-type",tok2.nextToken().trim());
                                }else if(tok2.countTokens() == 2){
                                    content.put(tok2.nextToken().trim(),tok2.nextToken().trim());
                                }
                            }
                        }
                    }
                }
            }
        }catch(MessagingException ex){
            Log.exception(ex,true);
            Log.message("getContentTypeHeader(Message msg) MessagingException");
        }
        Log.debug("getContentTypeHeader(Message msg) End");
        return content;
    }       
    
    /**
     * Scans the part's text line by line in lowercase, so the recipient and message IDs collected
     * here are lowercase. A line "action: failed" or "action: delayed" makes the result true.
     */
    private boolean isActionField_failed_OR_delayed(Part p, StringBuffer finalRecipient, Vector<String> smtpfailedmessageID){
        Log.debug("isActionField_failed(Part p) Start");
        boolean result = false;
        try{
            String message = this.convertMessage(p);
            if(message != null){
                StringTokenizer action = new StringTokenizer(message,"\n");
                while(action.hasMoreTokens()){
                    String temp = action.nextToken().toLowerCase().trim();                   
                    if(temp.startsWith("action")){ //Action oder action
                        if(temp.endsWith("failed")){ //failed
                            result = true;
                        }else if(temp.endsWith("delayed")){ //delayed
                            result = true;
                            int end = finalRecipient.length() - 1;
                            if(end > 0){
                                finalRecipient.delete(0,end);
                            }
                        }
                    }else if(temp.startsWith("final-recipient")){ //Final-Recipient oder final-recipient
                        String resipient = "";
                        int index = temp.indexOf(";");
                        if(index > 0 && index < temp.length()){
                            resipient = temp.substring(index+1).trim();
                        }
                        finalRecipient.append(resipient);
                    }else if(temp.startsWith("message-id")){ //Message-ID oder message-id
                        int index = temp.indexOf(":");
                        if(index > 0 && index < temp.length()){
                            smtpfailedmessageID.addElement(temp.substring(index+1).trim());
                        }
                    }
                }
            }
        }catch(MessagingException ex){
            Log.exception(logmsgid,ex,true);
            Log.message(logmsgid+"isActionField_failed(Part p) MessagingException");
        }catch(IOException ex){
            Log.exception(logmsgid,ex,true);
            Log.message(logmsgid+"isActionField_failed(Part p) IOException");
        }
        Log.debug("isActionField_failed(Part p) End");
        return result;
    }  

    /**
     * A blank address does nothing. Every customer found with this address is flagged, and SQL
     * errors are logged, not thrown.
     */
    private void setKundeEmailUngueltig(Connection con, String finalRecipient) {
        if( finalRecipient == null || finalRecipient.trim().length() == 0 ){
            return;
        }
        try{
            //Wenn ein Kunde gefunden wurde wird die Emailflag auf ungueltig gesetzt
            //ansonsten nicht.
            List<Customer> kunden =  API.getServerAPI().getCustomerAPI().findCustomerInEmails(con,finalRecipient);
            if(kunden == null || kunden.isEmpty()){
                return;  
            }
            for(Customer kunde: kunden) {
                API.getServerAPI().getCustomerAPI().setCustomerEmailFlags(con,kunde,finalRecipient,true);
            }
        }catch(SQLException ex){
            Log.exception(logmsgid,ex,true);
        }
    }

    @Override
    public boolean isRunning() {
       return this.running;
    }

    /**
     * Reads the whole part into memory one byte at a time. For a MimeBodyPart, the raw stream is
     * used, so the transfer encoding is not undone.
     */
    private ByteArrayOutputStream writeTo(Part o) throws IOException, MessagingException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = null;
        try {

            if(o instanceof MimeBodyPart) is = ((MimeBodyPart)o).getRawInputStream();
            else if(o instanceof javax.mail.Message) is = ((Message)o).getInputStream();
            else if(o instanceof javax.mail.Part) is = ((javax.mail.Part)o).getInputStream();
            else Log.debug("writeTo Parameter not FOUND");

            if (is != null) {

                try {

                    int i=0;
                    while ((i=is.read()) != -1) {
                        baos.write(i);
                    }

                } catch (IOException ex) {
                    throw ex;
                }

            }

            return baos;

        }catch(MessagingException ex){
            throw ex;
        }
    }
    
    
    /**
     * Each ';' segment of the Received header is parsed as a mail date, and the first one that
     * parses is returned. A null email, an empty header or a parse error gives null.
     */
    protected static Date getReceivedDate(Email email) throws IOException {
        if (email == null) { return null; }
        String tag = "Received";
        String headerline = email.getHeader(tag);
        if (StringUtils.isEmpty(headerline)) {
            return null;
        }
        try {
            if (headerline != null) { 
                String [] li = headerline.split(";");
                for(int i = 0;i<li.length;i++) {
                    MailDateFormat mdf = new MailDateFormat();
                    Date d = null;
                    d = mdf.parse(li[i].trim());
                    if (d != null) {
                        return d;
                    }
                }
                return null;
            }
            else {
                return null;
            }
        }
        catch (java.text.ParseException e) {
            Log.exception(e);
            return null;
        }
    }    
    
    /**
     * The headers are lowercased first, so tag must be given in lowercase, and the result is
     * lowercase. Starting at the first line that begins with tag, every ';' segment of that line
     * and the lines after it is tried. The first segment where reg finds a match returns group 1.
     * If none matches, the result is "".
     */
    protected static String getSender(String headers,String reg,String tag) throws IOException {
        BufferedReader br = new BufferedReader(new StringReader(headers.toLowerCase()));
        Pattern pat = null;
        Matcher mat = null;
        String regexpr = reg;  
        String line = br.readLine();
        while (line != null) {          
            if (line.toLowerCase().startsWith(tag)) {
                break;
            }
            line = br.readLine();
        }
        while (line != null) {            
            String [] li = line.split(";");
            for(int i = 0;i<li.length;i++) {
                try {
                    pat = Pattern.compile(regexpr,Pattern.CASE_INSENSITIVE);
                    mat = pat.matcher(li[i].trim());
                    mat.find();
                    // When find fails, group throws. The exception is logged and the next segment
                    // is tried.
                    return mat.group(1); 
                }
                catch(Exception e) {
                    Log.exception(e);
                }               
            }      
            line = br.readLine();
        }
        return "";    
    }
    
    public void addInputChannel(IInputChannel ic) {
        // Channels are compared with equals, so a channel is registered once.
        if (!inputChannels.contains(ic)) {
            inputChannels.add(ic);
        }
    }
    
    
    public static String getCharset(String s) {
        return getCharset(s,"UTF-8");
    }
    
    /**
     * Group 1 of charsetPattern is trimmed and its quotes are removed. GB2312 is widened to its
     * superset GB18030; for example, "\"gb2312\"" gives "GB18030". An illegal or unsupported name
     * throws from Charset.forName to the caller.
     */
    public static String getCharset(String s,String fallback) {
        if (StringUtils.isBlank(s)) {
            return fallback;
        }
        Matcher m = charsetPattern.matcher(s);
        if (m.find()) {
            String charset = m.group(1).trim().replace("\"", "");
            if (Charset.forName(charset).equals(Charset.forName("GB2312"))) {
                charset = Charset.forName("GB18030").name();
            }
            return charset;
        }
        return fallback;
    }

    
    private void updateEmailDate(Email email) {
        if( email != null && Global.isSmtpDate() ) {
            try {
                Date d = getReceivedDate(email);
                // Without a Received date, the time of processing is used.
                email.setEmailDate(d != null ? d.getTime() : System.currentTimeMillis());
            } catch (Exception ex) {
                Log.exception(ex);
            }
        }
    }

    /**
     * Keys 1 to 4 select the reply, completed, incoming and forwarded_auto reports, each with its
     * stored value. The map is cleared only after all calls succeed; after an SQLException, the
     * entries stay for the next run.
     */
    private void updateEmailReport() throws SQLException{
        if(reports.containsKey( 1 )){
            API.getServerAPI().getEmailReport().reply(con, reports.get( 1 ).intValue());
        }
        
        if(reports.containsKey( 2 ))
        {
            API.getServerAPI().getEmailReport().completed(con, reports.get( 2 ).intValue());
        }
       
        if(reports.containsKey( 3 )){
            API.getServerAPI().getEmailReport().incoming(con, reports.get( 3 ).intValue());
        } 

        if(reports.containsKey( 4 )){
            API.getServerAPI().getEmailReport().forwarded_auto(con, reports.get( 4 ).intValue());
        }

        reports.clear();
    }
}
