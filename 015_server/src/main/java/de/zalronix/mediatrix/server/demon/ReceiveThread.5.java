package de.zalronix.mediatrix.server.demon;

import de.zalronix.base.Global;
import de.zalronix.base.MediatrixServerBundle;
import de.zalronix.base.tools.encoder.Base64;
import de.zalronix.mediatrix.MailParser;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerEmailDemon;
import de.zalronix.mediatrix.api.interfaces.businessrules.server.IServerMultiChannel;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputChannel;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputProcessor;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.BlacklistData;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.Language;
import de.zalronix.mediatrix.data.MXTagTable;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.rule.Rule;
import de.zalronix.mediatrix.modules.businessrules.tools.RuleHelper;
import de.zalronix.mediatrix.modules.businessrules.tools.ServerRuleInvoker;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.JUnitTestUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.CommandMap;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

public class ReceiveThread extends Thread implements EmailDemonThread, IInputProcessor
{
   /*
    * Maximum number of Messages fetched in one run.
    */
   private static int MAX_MESSAGES = 167;

   private static final Pattern TRANSFERTYPE_REGEX = Pattern
           .compile("(^.*:\\p{Space}*)(.*?)(\\p{Space}*)(;|$)");

   static
   {
      /*
       * Register the custom command map globally.
       */
      CommandMap.setDefaultCommandMap(new ITyXCommandMap());

      if (!JUnitTestUtil.isInTestCase()) {
         MAX_MESSAGES = new Integer(Global.getProperty("mailsperrun",
                 "168")).intValue();
         if(MAX_MESSAGES != 168) {
            Log.loginfo("Configured for " + MAX_MESSAGES + " per run.", true);
         }
      }
   }

   protected Connection con;

   private final EmailDemon parent;

   private final Account account;

   private final Project project;

   protected Vector<IInputChannel> inputChannels = new Vector<IInputChannel>();

   private final ResourceBundle bundle = MediatrixServerBundle
           .getBundle("de/zalronix/mediatrix/server/demon/Demon");

   private Question findePassendeFrage(Message msg, String email, Vector<String> v)
           throws MessagingException, SQLException {
      Question frg = null;
      String qry = "";
      java.sql.PreparedStatement ps;
      java.sql.ResultSet rs;
      int fid;

      Log.debug("$$> serverKunde:" + API.getServerAPI().getCustomerAPI());
      Log.debug("$$> konto:" + account);
      Customer kunde = API.getServerAPI().getCustomerAPI().findCustomer2(
              con, email, account.getProjectId());
      if (kunde == null)
         return null;

      try {
         /*
          * getheader("In-Reply-To")
          *
          * Wenn der In-Reply-To-Header gefuellt ist, suche direkt nach einer passenden Referenz
          */
         if (Global.getProperty("antwortkonto.replyto", "1").equals("1")) {
            String[] hdrs = msg.getHeader("In-Reply-To");
            if (hdrs != null && hdrs.length > 0) {
               String inReplyTo = hdrs[0];
               qry = "SELECT f.id FROM frage f "
                    + " INNER JOIN email e ON f.emailid = e.id "
                    + " INNER JOIN vorgang v ON v.id = f.vorgangid "
                    + " INNER JOIN kunde k ON k.id = v.kundenid "
                    + " WHERE "
                    + "    f.geloeschtam = 0 "
                    + "    AND v.geloeschtam = 0 "
                    + "    AND f.servicecenter = 0 "
                    + "    AND k.id = ? ";
               qry += " AND e.messageid  = ? ORDER BY emaildate DESC";
               ps = con.prepareStatement(qry);
               ps.setInt(1, kunde.getId());
               ps.setString(2, inReplyTo);

               rs = ps.executeQuery();
               fid = -1;
               if (rs.next())
                  fid = rs.getInt(1);
               rs.close();
               ps.close();

               if (fid > 0) {
                  frg = API.getServerAPI().getQuestionAPI().load(con,
                          fid, false);
                  Log.debug("KundenId: " + kunde.getId());
                  Log.debug("Reply.to: " + inReplyTo);
                  Log.debug("fid: " + fid);
                  v.add(new String("replyto"));
                  return frg;
               }
            }
         }
         /*
          * .getheader("References")
          *
          * Ansonsten versuche es beim Parsen der Referenzen.
          */
         if (Global.getProperty("antwortkonto.references", "1").equals("1")) {
            Vector<String> vrefs = getReferencesFromMessage(msg);
            if (vrefs != null && vrefs.size() > 0) {
               qry = "SELECT f.id FROM frage f "
                    + " INNER JOIN email e ON f.emailid = e.id "
                    + " INNER JOIN vorgang v ON v.id = f.vorgangid "
                    + " INNER JOIN kunde k ON k.id = v.kundenid "
                    + " WHERE "
                    + "    f.geloeschtam = 0 "
                    + "    AND v.geloeschtam = 0 "
                    + "    AND f.servicecenter = 0 "
                    + "    AND k.id = ? ";
               if (vrefs.size() > 1) {
                  qry = qry + "AND ( ";
                  for (int i = 0; i < vrefs.size(); i++) {
                     qry = qry + " e.messageid  = ? ";
                     if ((i + 1) < vrefs.size())
                        qry = qry + " OR ";
                  }
                  qry = qry + " ) ";
               } else if (vrefs.size() == 1) {
                  qry = qry + " AND messageid = ? ";
               }
               qry += " ORDER BY emaildate DESC";
               ps = con.prepareStatement(qry);

               ps.setInt(1, kunde.getId());

               for (int i = 0; i < vrefs.size(); i++) {
                  ps.setString(2 + i, vrefs.get(i));
                  Log.debug("vrefs: " + vrefs.get(i));
               }

               rs = ps.executeQuery();

               fid = -1;
               if (rs.next())
                  fid = rs.getInt(1);
               rs.close();
               ps.close();

               if (fid > 0) {
                  frg = API.getServerAPI().getQuestionAPI().load(con,
                          fid, false);
                  Log.debug("fid: " + fid);
                  v.add(new String("references"));
                  return frg;
               }
            }
         }
         /*
          * Wenn beides nicht funktioniert, versuchen wir es mit dem Subject
          */
         if (Global.getProperty("antwortkonto.subject", "1").equals("1")) {
            String sub = clearReRe(msg.getSubject());

            qry = "SELECT f.id FROM frage f "
                    + " INNER JOIN email e ON f.emailid = e.id "
                    + " INNER JOIN vorgang v ON v.id = f.vorgangid "
                    + " INNER JOIN kunde k ON k.id = v.kundenid "
                    + " WHERE "
                    + "    f.geloeschtam = 0 "
                    + "    AND v.geloeschtam = 0 "
                    + "    AND f.servicecenter = 0 "
                    + "    AND k.id = ? ";
            qry += " AND e.subject LIKE ?";
            ps = con.prepareStatement(qry);

            ps.setInt(1, kunde.getId());
            ps.setString(2, "%" + sub + "%");

            rs = ps.executeQuery();

            fid = -1;
            if (rs.next())
               fid = rs.getInt(1);

            rs.close();
            ps.close();

            if (fid > 0) {
               frg = API.getServerAPI().getQuestionAPI().load(con,
                       fid, false);
               Log.debug("KundeId: " + kunde.getId());
               Log.debug("Sub: " + sub);
               Log.debug("fid: " + fid);
               v.add(new String("subject"));
               return frg;
            }
         }
      } catch (SQLException ex) {
         Log.message("findePassendeFrage: " + qry);
         throw ex;
      }
      return frg;
   }

   /**
    * Entfernt re: fwd: aw: wg: vor dem Subject
    */
   public String clearReRe(String subject) {
      if (subject == null)
         subject = "...";

      Pattern pattern = Pattern
              .compile("^((re\\:)|(aw\\:)|(wg\\:)|(fwd\\:)).*");
      Matcher m = pattern.matcher(subject.toLowerCase().trim());
      boolean ok = true;
      while (m.find() && ok) {
         if (m.end(1) + 1 < subject.length()) {
            subject = subject.substring(m.end(1) + 1);
            m = pattern.matcher(subject.toLowerCase().trim());
         } else {
            ok = false;
         }
      }
      return subject.trim();
   }

   /**
    * TO: und CC: Adressen.
    */
   private String[] getToAndCC(Message header, IEmail newEmail) {
      HashSet<String> mails = new HashSet<String>();
      try {
         Address[] adr = header.getAllRecipients();
         if (adr == null)
            return new String[0];
         for (int i = 0; i < adr.length; i++) {
            if (adr[i] instanceof InternetAddress)
               mails.add(((InternetAddress) adr[i]).getAddress()
                       .toLowerCase());
         }
         String ret[] = new String[mails.size()];
         Iterator<String> it = mails.iterator();
         int i = 0;
         Log.debug("##> TO: and CC: ");
         while (it.hasNext()) {
            ret[i++] = (String) it.next();
            Log.debug("##> " + ret[i - 1]);
         }
         return ret;
      } catch (MessagingException e) {
         Log.exception(e);
      }
      StringTokenizer st = new StringTokenizer(newEmail.getTo(), ";,");
      while (st.hasMoreTokens()) {
         mails.add(st.nextToken().toLowerCase());
      }
      st = new StringTokenizer(newEmail.getCC(), ";,");
      while (st.hasMoreTokens())
         mails.add(st.nextToken().toLowerCase());

      {
         String ret[] = new String[mails.size()];
         Iterator<String> it = mails.iterator();
         int i = 0;
         Log.debug("##> TO: and CC: ");
         while (it.hasNext()) {
            ret[i++] = (String) it.next();
            Log.debug("##> " + ret[i - 1]);
         }
         return ret;
      }
   }

   /**
    * Test ob der aktuelle Absender evtl. selbst ein Mitarbeiter ist.
    */
   private boolean checkAbsender(String from) throws SQLException {
      if (from == null)
         return false;

      return parent.getExternalOperatorEmails(con).contains(
              from.toLowerCase());
   }

   /**
    * Ersetzt die MX-Tags im Text der Auto-Reply-Mail.
    */
   private void resolveAutoReplyMX(Question tmpmail, Question frage,
           Customer kunde) {
      try {
         MXTagTable mXTagTable = new MXTagTable(Global.getCustomerBasisBundle());

         mXTagTable.clearReplacementsTable();

         mXTagTable.initQuestion(frage, true);
         if (frage.getCaseId() > 0)
            mXTagTable.initCase(new Case(frage.getCaseId()));
         if (kunde != null)
            mXTagTable.initCustomer(kunde);

         MailParser parser = new MailParser();
         parser.setMail(tmpmail.getBody());
         parser.setReplacements(mXTagTable.getReplacementsTable());

         tmpmail.setBody(parser.getMail());
      } catch (Exception e) {

      }

   }

   // 8-byte Salt
   private final transient byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0 };

   final int iterations = 3;

   private static final transient char[] password = "CHANGE_ME"
           .toCharArray();

   private Cipher encryptCipher;
   private Cipher decryptCipher;

   public void initEncryption(char[] pass, byte[] salt, int iterations)
           throws SecurityException {
      try {
         PBEParameterSpec ps = new PBEParameterSpec(salt, 20);
         SecretKeyFactory kf = SecretKeyFactory
                 .getInstance("PBEWithSHA1AndDESede");
         SecretKey k = kf.generateSecret(new PBEKeySpec(pass));

         encryptCipher = Cipher
                 .getInstance("PBEWithSHA1AndDESede/CBC/PKCS5Padding");
         encryptCipher.init(Cipher.ENCRYPT_MODE, k, ps);
         decryptCipher = Cipher
                 .getInstance("PBEWithSHA1AndDESede/CBC/PKCS5Padding");
         decryptCipher.init(Cipher.DECRYPT_MODE, k, ps);
      } catch (Exception e) {
         throw new SecurityException("Could not initialize CryptoLibrary: "
                 + e.getMessage());
      }

   }

   private void prepareInternalChannels(IEmail newEmail, Message header) {
      Iterator<IInputChannel> it = inputChannels.iterator();
      while (it.hasNext()) {
         IInputChannel ic = it.next();
         if (ic.appliesTo(newEmail, header)) {
            ic.handleConversion(con, newEmail, header);
         }
      }

      if (newEmail.getHeader("X-Mediatrix-Chat") != null
              && newEmail.getHeader("X-Mediatrix-Chat").trim().equals(
                      "Protokoll")) {
         // Chat Log importieren!
         newEmail.setType(4);

         // Entschluesseln:
         initEncryption(password, salt, 3); // Initialisiere Crypto mit dem
         // Salt
         // und dem Passwort. Kann Exception schmeissen.

         String b = newEmail.getBody();
         b = b.replaceAll("<[^>]+>", "");

         String body = decrypt(b); // Entschluesseln

         newEmail.setBody("<html><body>" + body + "</body></html>");
         newEmail.setType(4);
      }
   }

   public synchronized String decrypt(String str) throws SecurityException {
      try { // Decode base64 to get the encrypted bytes
         byte[] dec = Base64.decode(str.getBytes());

         byte[] b = decryptCipher.doFinal(dec);

         return new String(b, "UTF-16");

      } catch (Exception e) {
         throw new SecurityException("Could not decrypt: " + e.getMessage());
      }
   }

   /*
    * Helper functions.
    */
   public static void foundFilter(Connection con, Filter filter,
           Question question, Account konto) {
      try {
         Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con,
                 konto.getProjectId(),
                 RuleHelper.getLongName(IServerEmailDemon.class));

         Vector filterparam = ServerRuleInvoker
                 .ServerEmailDemon_foundFilter(rule, con, filter, question);

         if (filterparam != null && filterparam.size() == 4) {
            filter.setSubprojectId(((Integer) filterparam.get(0)).intValue());
            filter.setFolder(((Integer) filterparam.get(1)).intValue());
            filter.setStatus((String) filterparam.get(2));
            filter.setPriority(((Integer) filterparam.get(3)).intValue());
         }
      } catch (Throwable ex1) {
         Log.exceptionThrowable(ex1);
      }
   }

   /**
    * Ruft <code>foundFilter</code> auf.
    */
   public void foundFilter(Filter filter, Question question) {
      try {
         Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con,
                 account.getProjectId(),
                 RuleHelper.getLongName(IServerEmailDemon.class));

         Vector filterparam = ServerRuleInvoker
                 .ServerEmailDemon_foundFilter(rule, con, filter, question);

         if (filterparam != null && filterparam.size() == 4) {
            filter.setSubprojectId(((Integer) filterparam.get(0)).intValue());
            filter.setFolder(((Integer) filterparam.get(1)).intValue());
            filter.setStatus((String) filterparam.get(2));
            filter.setPriority(((Integer) filterparam.get(3)).intValue());
         }
      } catch (Throwable ex1) {
         Log.exceptionThrowable(ex1);
      }
   }

   private boolean checkBlacklist(Email newQuestion) throws SQLException {
      /*
       * Blacklistcheck
       */
      List<BlacklistData> result = API.getServerAPI().getBlacklistAPI()
              .loadBlacklistdata(con);
      for (BlacklistData data : result) {
         String buffer = data.getEmail();
         if (buffer == null || buffer.equals(""))
            buffer = ".*";
         Pattern pattern = Pattern.compile(buffer);
         String buffer2 = newQuestion.getFrom();
         if (buffer2 == null)
            buffer2 = "";

         boolean check;
         check = pattern.matcher(buffer2).find();
         if (check) {
            if (newQuestion instanceof Question) {
               Question question = (Question) newQuestion;
               try {
                  API
                          .getServerAPI()
                          .getQuestionAPI()
                          .writeLog(
                                  con,
                                  2,
                                  question.getId(),
                                  0,
                                  19,
                                  bundle.getString("emailDemon.TXs3")
                                  + " "
                                  + "_AUTOREPLY_SENT_"
                                  + bundle.getString("emailDemon.TXs6")
                                  + " (" + buffer + ")", false);
               } catch (Exception e) {
                  Log.exception(e, true);
               }

            }

            return false;
         }
      }

      return true;
   }

   private HashMap prepareForFilter(IEmail newEmail, Message message) {
      try {
         Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con,
                 account.getProjectId(),
                 RuleHelper.getLongName(IServerMultiChannel.class));

         return ServerRuleInvoker.ServerMultiChannel_prepareForFilter(rule,
                 con, (Email) newEmail, account, project);
      } catch (Exception ex) {
         Log.exception(ex, true);
      } catch (Throwable e) {
         Log.exceptionThrowable(e);
      }
      return null;
   }

   private boolean preAutoReplySend(Subproject tmptp, Question newQuestion,
           Customer kunde, Question tmpmail, boolean autoreplysend) {

      try {
         Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con,
                 account.getProjectId(),
                 RuleHelper.getLongName(IServerEmailDemon.class));

         HashMap<String, Object> paramHM = new HashMap<String, Object>();
         paramHM.put("autoreplysend", new Boolean(autoreplysend));

         HashMap<String, Object> autoreplyparam = ServerRuleInvoker
                 .ServerEmailDemon_preAutoReplySend(rule, con, newQuestion,
                         tmpmail, kunde, tmptp, paramHM);
         if (autoreplyparam != null && (!autoreplyparam.isEmpty())
                 && autoreplyparam.get("action") != null) {
            return ((Boolean) autoreplyparam.get("action")).booleanValue();
         }

      } catch (Throwable ex1) {
         Log.exceptionThrowable(ex1);
         return autoreplysend;
      }
      return autoreplysend;
   }

   private void postAutoReplySend(Subproject tmptp, Question newQuestion,
           Customer kunde, Question tmpmail) {

      try {
         Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con,
                 account.getProjectId(),
                 RuleHelper.getLongName(IServerEmailDemon.class));

         try {
            ServerRuleInvoker.ServerEmailDemon_postAutoReplySend(rule, con,
                    newQuestion, tmpmail, kunde, tmptp, null);
         } catch (Throwable ex1) {
            Log.exceptionThrowable(ex1);
         }
      } catch (Exception ex) {
         Log.exception(ex, true);
      }
   }

   private boolean postProcessing(Subproject tmptp, Question newQuestion) {

      try {
         Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con,
                 account.getProjectId(),
                 RuleHelper.getLongName(IServerEmailDemon.class));

         try {
            HashMap<String, Object> hm = ServerRuleInvoker
                    .ServerEmailDemon_postProcessing(rule, con, newQuestion,
                            tmptp, null);
            if (hm != null && hm.get("result") != null)
               return ((Boolean) hm.get("result")).booleanValue();
            else
               return true;
         } catch (Throwable ex1) {
            Log.exceptionThrowable(ex1);
            return true;
         }
      } catch (Exception ex) {
         Log.exception(ex, true);
         return true;
      }
   }

   private Vector messageChange(Message header, IEmail newEmail) {
      try {
         Rule rule = API.getServerAPI().getRuleAPI().getActiveRule(con,
                 account.getProjectId(),
                 RuleHelper.getLongName(IServerEmailDemon.class));

         try {
            String body = newEmail.getBody();
            Vector vect = new Vector();
            vect.add(header);
            vect.add(new Integer(project.getId()));
            vect.add(new Integer(account.getId()));
            vect.add(newEmail);
            return ServerRuleInvoker.ServerEmailDemon_messageChange(rule,
                    con, vect, body);
         } catch (Throwable ex1) {
            Log.exceptionThrowable(ex1);
            return null;
         }
      } catch (Exception ex) {
         Log.exception(ex, true);
         return null;
      }
   }

   public void resolveSalutation(Connection conn, Customer kunde,
           Question frage) {
      if (Global.isSearchnames() && kunde != null) {
         String vorname = kunde.getFirstname();
         String anrede = kunde.getSalutation();
         if ((anrede == null || anrede.trim().length() == 0) && vorname != null
                 && vorname.trim().length() > 0 &&
                 Global.getProperty("ExpandCustomerTitel", "1").equals("1")) {
            int sprache = frage.getLanguage();
            try {
               PreparedStatement ps = conn
                       .prepareStatement("SELECT vorname FROM vornamen WHERE (sprache = ? OR sprache = -1) AND vorname = ?");
               ps.setInt(1, sprache);
               ps.setString(2, vorname.toLowerCase());
               ResultSet rs = ps.executeQuery();

               Log.debug("##> Suche Vorname fuer: '" + vorname.toLowerCase()
                       + "'");
               if (rs.next()) {
                  Log.debug("##> Gefunden: "
                          + Language.SALUTATION_WOMAN[sprache] + ": "
                          + rs.getString("vorname"));
                  kunde.setSalutation(Language.SALUTATION_WOMAN[sprache]);
               } else {
                  Log.debug("##> Nicht gefunden: "
                          + Language.SALUTATION_MAN[sprache]);
                  kunde.setSalutation(Language.SALUTATION_MAN[sprache]);
               }
               API.getServerAPI().getCustomerAPI().store(con, kunde, true);
               Log.debug("resolveSalutation: Anrede (" + kunde.getId()
                       + "): " + kunde.getSalutation());

               rs.close();
               ps.close();
            } catch (Exception e) {
               Log.exception(e);
            }
         }
      }

   }

   /**
    * Siehe RFC 1522
    */
   private static final Pattern QP_HeaderRegEx = Pattern
           .compile("^(.*?)(=\\?)(.+?)\\?([qQbB])(\\?)(.*?)(\\?=)(.*)$");
   private static final Pattern charsetPattern = Pattern
           .compile("(?si)charset=([^; ]*)");

}
