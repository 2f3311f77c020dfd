/*
 * Links a Facebook feed to the case system: it stores and loads account rows in the
 * facebookaccount table, publishes replies, and reads new posts and comments as MIME messages.
 * setUser must run before readMessages, createMessage and the isOwn checks, because it picks the
 * account and builds the shared FacebookClient they use. readMessages fills the messages vector,
 * which getMessageCount and getMessage then expose with one-based numbers. Per-account watermarks
 * in the psince and csince columns limit each read to newer items. findCase links an incoming
 * message to an earlier case by matching the X-Facebook-Post header written during reading.
 */
package de.zalronix.mediatrix.facebook.extension;

import com.restfb.DefaultFacebookClient;
import com.restfb.FacebookClient;
import com.restfb.Parameter;
import com.restfb.types.Comment;
import com.restfb.types.FacebookType;
import com.restfb.types.Post;
import com.restfb.types.User;

import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.UTFCodec;
import de.zalronix.check.SyncFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.api.interfaces.channel.social.ISSocialChannel;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputChannel;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputProcessor;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.channel.social.SocialAccount;
import de.zalronix.mediatrix.facebook.FacebookMessage;
import de.zalronix.mediatrix.facebook.FacebookProvider;
import de.zalronix.mediatrix.modules.businessrules.MXExtension;
import de.zalronix.mediatrix.modules.businessrules.MXMediaChannel;
import de.zalronix.mediatrix.modules.channel.social.BaseProvider;
import de.zalronix.mediatrix.modules.channel.social.ServerBaseSocialChannel;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.EmbeddedImageManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * The prefix matches what getMethodPrefix returns: getName() gives "Facebook", which lower-cased
 * plus "_" is "facebook_".
 */
@MXExtension(prefix = "facebook_")
@MXMediaChannel
public class ServerFacebook
        extends ServerBaseSocialChannel
        implements ISSocialChannel, IInputChannel
{

    private static final String TABLE_NAME = "facebookaccount";

    /**
     * Anchored at the start and captures two digit runs joined by one underscore. For
     * "123_456_789" it captures "123_456", and for "abc_1" it finds nothing.
     */
    private static Pattern post_pattern = Pattern.compile("^([0-9]+_[0-9]+)");

    /**
     * getType returns this value, and appliesTo compares an email's type against it.
     */
    public static int TYPE = 9;

    /**
     * Graph path used when an account's outgoing or incoming path is blank, and the path
     * testAccount fetches.
     */
    private static final String FACEBOOK_DEFAULT = "me/feed";

    /**
     * Account name left after setUser strips any "[s:...]" marker. It is the key for choosing the
     * account and the value of each read message's User header.
     */
    private String userparam = "";
    private int projectId = 0;
    /**
     * Zero means no subproject was named, so getAccount searches every subproject of projectId.
     */
    private int subprojectId = 0;

    /**
     * Built in setUser from the chosen account's token. readMessages uses it to fetch the feed,
     * and createMessage uses it to fetch authors.
     */
    private FacebookClient facebookClient;

    private SocialAccount account;

    /**
     * Expects data[0] as the Email and data[1] as the subproject id. The account is the one whose
     * name equals the message's Account header, among that subproject's loaded accounts.
     */
    public boolean publish(List<Object> data, Connection con) throws Exception {
        try {
            Email message = (Email) data.get(0);
            int subprojectId = (Integer) data.get(1);
            Map<String, SocialAccount> map = load(subprojectId, con);
            String comment = message.getHeader("Comment");
            // Trims a reference such as "123_456@social-channel.example" down to the post id
            // "123_456", so it can be used as a Graph path.
            comment = getPostID(comment);

            SocialAccount account = map.get(message.getHeader("Account"));
            FacebookClient fc = new DefaultFacebookClient(account.getToken());

            String outgoing = account.getOutgoing();
            if (outgoing.trim().length() == 0)
                outgoing = FACEBOOK_DEFAULT;
            // A non-empty comment reference overrides the account path: "123_456" gives
            // "123_456/comments", so the reply lands under that post instead of on the feed.
            if ((comment != null) && (comment.length() > 0))
                outgoing = comment + "/comments";

            FacebookType publishMessageResponse = fc.publish(outgoing, FacebookType.class,
                    new Parameter[] { Parameter.with("message", message.getBody()) });

            // Uses the same id-plus-suffix form that createMessage writes into Message-ID headers,
            // and the email is stored only after the publish call returns.
            message.setMessageId(publishMessageResponse.getId() + "@social-channel.example");
            API.getServerAPI().getEmailAPI().store(con, message);

            Log.debug("Facebook sent(" + account.getName() + ": " + publishMessageResponse + " message:" + message.getBody());
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    // Extracts the leading "<number>_<number>" post id, otherwise returns the value unchanged
    private String getPostID(String comment){
        if (comment == null)
            return null;
        // Because of the ^ anchor, find succeeds only on a leading id. Anything else, such as a
        // full reference without digits at the front, is returned unchanged.
        Matcher m = post_pattern.matcher(comment);
        if (m.find()) { 
            return m.group(1);
         } else {
            return comment;
         }
    }

    /**
     * Parses an optional "[s:name]" marker out of the user string. For "Support[s:Sales]" it finds
     * the marker at 7, loads subproject "Sales", stores its id, and keeps "Support" as the account
     * name.
     */
    @Override
    public void setUser(String user, Connection con) throws Exception {
        Log.debug("user" + user);

        int ssubproject = user.indexOf("[s:");
        int esubproject = -1;
        if (ssubproject >= 0)
            esubproject = user.indexOf("]", ssubproject);
        // The ssubproject > 0 test means a marker at the very start of the string is not parsed
        // and stays part of the name.
        if (ssubproject > 0 && esubproject > 0) {
            String sname = user.substring(ssubproject + 3, esubproject);
            Subproject subpro = API.getServerAPI().getSubprojectAPI().loadByName(con, sname);
            subprojectId = subpro.getId();
            user = user.replace("[s:" + sname + "]", "");
        }
        userparam = user;

        // getAccount reads userparam and subprojectId, so both must be set before this call.
        account = getAccount(con);

        facebookClient = new DefaultFacebookClient(this.account.getToken());

    }

    public String getName() {
        return "Facebook";
    }

    /**
     * The type argument is ignored. msgnum is one-based against the vector filled by the last
     * readMessages, so msgnum 1 maps to index 0.
     */
    @Override
    public Message getMessage(String type, int msgnum, Connection con) throws Exception {
        return messages.get(msgnum-1);
    }

    /**
     * Cache of fetched authors keyed by Facebook user id. It lives as long as this instance, so an
     * author is fetched at most once across runs.
     */
    protected Hashtable<String, User> knownUsers = new Hashtable<>();

    /**
     * Size of the vector built by the last readMessages call.
     */
    @Override
    public int getMessageCount(String type, Connection con) throws Exception {
        return messages.size();
    }

    /**
     * data[0] is the subproject id and data[1] is the complete list of accounts wanted for it.
     * Rows not in the list are deleted, rows with id 0 are inserted under a new sequencer id, and
     * the rest are updated by id.
     */
    public boolean store(ArrayList<Object> data, Connection con) throws Exception {
        int subprojectId = (Integer) data.get(0);
        ArrayList<SocialAccount> accounts = (ArrayList<SocialAccount>) data.get(1);

        Subproject subproject = API.getServerAPI().getSubprojectAPI().load(con, subprojectId);

        // The whole replace step runs inside a block synchronized on the object SyncFactory
        // returns for this key, connection and subproject.
        synchronized (SyncFactory.getSync().getSyncObject("storeFacebook", new Object[] { con, subproject })) {
            PreparedStatement bs = null;
            try {

                Map<String, SocialAccount> oldAccounts = load(subprojectId, con);

                // Deletion runs first, against the rows that existed before this call, so accounts
                // inserted below are never candidates for removal.
                for (SocialAccount account : oldAccounts.values()) {
                    if (!isIdInList(account, accounts)) {
                        delete(con, "facebookaccount", account.getId());
                    }
                }

                for (SocialAccount account : accounts) {
                    // Each pass prepares a fresh statement, so the previous one is closed before
                    // it is replaced.
                    if (bs != null)
                        bs.close();
                    if (account.getId() == 0) {

                        int newId = ServerSequencer.GetId("facebookaccount");

                        bs = con.prepareStatement(
                                "INSERT INTO facebookaccount(id, projectid, subprojectid, pos, fuser, login, password, appkey, secretkey, accesstoken, active, incoming, outgoing) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                        bs.setInt(1, newId);
                        bs.setInt(2, subproject.getProjectId());
                        bs.setInt(3, subproject.getId());
                        bs.setInt(4, account.getPosition());

                        // Every text column goes through UTFCodec.encode, and load decodes the
                        // same columns with UTFCodec.decode, so the two lists must stay paired
                        // column by column.
                        bs.setString(5, UTFCodec.encode(account.getName()));

                        bs.setString(6, UTFCodec.encode(account.getLogin()));
                        bs.setString(7, UTFCodec.encode(account.getPassword()));
                        bs.setString(8, UTFCodec.encode(account.getConsumerkey()));
                        bs.setString(9, UTFCodec.encode(account.getConsumersecret()));
                        bs.setString(10, UTFCodec.encode(account.getToken()));
                        bs.setBoolean(11, account.isActive());
                        bs.setString(12, UTFCodec.encode(account.getIncoming()));
                        bs.setString(13, UTFCodec.encode(account.getOutgoing()));

                        bs.executeUpdate();

                    } else {

                        bs = con.prepareStatement(
                                "update facebookaccount set projectid = ?, subprojectid= ?, pos= ?, fuser= ?, login= ?, password= ?, appkey= ?, secretkey= ?, accesstoken= ?, active= ?, incoming=?, outgoing=? where id = ?");

                        bs.setInt(1, subproject.getProjectId());
                        bs.setInt(2, subproject.getId());
                        bs.setInt(3, account.getPosition());

                        bs.setString(4, UTFCodec.encode(account.getName()));

                        bs.setString(5, UTFCodec.encode(account.getLogin()));
                        bs.setString(6, UTFCodec.encode(account.getPassword()));
                        bs.setString(7, UTFCodec.encode(account.getConsumerkey()));
                        bs.setString(8, UTFCodec.encode(account.getConsumersecret()));
                        bs.setString(9, UTFCodec.encode(account.getToken()));
                        bs.setBoolean(10, account.isActive());
                        bs.setString(11, UTFCodec.encode(account.getIncoming()));
                        bs.setString(12, UTFCodec.encode(account.getOutgoing()));
                        bs.setInt(13, account.getId());
                        bs.executeUpdate();
                    }

                }
            } catch (SQLException e) {
                // SQL errors are logged, and the statement is closed before the exception is
                // passed on to the caller.
                Log.exception(e, true);
                if (bs != null)
                    bs.close();
                throw e;
            } finally {
                if (bs != null)
                    bs.close();
            }
        }

        return true;
    }

    /**
     * Returns active rows for one subproject, keyed by decoded account name. A subproject id of 0
     * returns an empty map without querying.
     */
    public Map<String, SocialAccount> load(Integer subprojectId, Connection con) throws Exception {
        Map<String, SocialAccount> accounts = new HashMap<>();

        if (subprojectId == 0)
            return accounts;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Rows with a non-zero deletedat are left out.
            ps = con.prepareStatement("SELECT * FROM facebookaccount WHERE subprojectid = ? and deletedat = 0");
            ps.setInt(1, subprojectId);
            rs = ps.executeQuery();

            while (rs.next()) {

                SocialAccount account = new SocialAccount();
                account.setId(rs.getInt("id"));
                account.setProjectid(rs.getInt("projectid"));
                account.setSubprojectid(rs.getInt("subprojectid"));
                account.setPosition(rs.getInt("pos"));
                account.setName(UTFCodec.decode(rs.getString("fuser")));

                account.setLogin(UTFCodec.decode(rs.getString("login")));
                account.setPassword(UTFCodec.decode(rs.getString("password")));
                account.setConsumerkey(UTFCodec.decode(rs.getString("appkey")));
                account.setConsumersecret(UTFCodec.decode(rs.getString("secretkey")));
                account.setToken(UTFCodec.decode(rs.getString("accesstoken")));
                // active is read as an int, and only the value 1 counts as true.
                account.setActive(rs.getInt("active") == 1);
                account.setIncoming(UTFCodec.decode(rs.getString("incoming")));
                account.setOutgoing(UTFCodec.decode(rs.getString("outgoing")));
                // Keyed by name, so if two rows share a name, the row read last replaces the
                // earlier one.
                accounts.put(account.getName(), account);

            }
        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null)
                rs.close();
            if (ps != null)
                ps.close();
        }
        return accounts;
    }

    public void register(Connection con) {
        Log.debug(getName() + " registered");
    }

    public int getType() {
        return TYPE;
    }

    /**
     * Yields "facebook_", which also prefixes the From header of every read message.
     */
    public String getMethodPrefix() {
        return getName().toLowerCase() + "_";
    }

    @Override
    public void setProjectId(int id) {
        this.projectId = id;
    }

    /**
     * With no subproject set, walks the project's subprojects in the order loadSubprojects returns
     * them and takes the first account named userparam. Returns null when no subproject has one.
     */
    private SocialAccount getAccount(Connection con) throws Exception {
        SocialAccount result = null;

        if (subprojectId == 0) {
            Project project = API.getServerAPI().getProjectAPI().load(con, projectId, true);
            for (Subproject subpro : API.getServerAPI().getProjectAPI().loadSubprojects(con, project.getId(),
                    true)) {
                Map<String, SocialAccount> load = load(subpro.getId(), con);
                result = getAccountFromSubproject(load);
                if (result != null)
                    break;
            }

        } else {
            Map<String, SocialAccount> load = load(subprojectId, con);
            result = getAccountFromSubproject(load);
        }

        return result;
    }

    /**
     * Looks up the account whose name equals userparam. It returns null when the map is null or
     * has no such name.
     */
    private SocialAccount getAccountFromSubproject(Map<String, SocialAccount> accounts) {
        if (accounts != null)
            return accounts.get(userparam);
        return null;
    }

    public BaseProvider getProvider(Connection con, int projectId) {
        return new FacebookProvider(con, projectId);
    }

    /**
     * data[0] is the project id and data[1] the account name. Returns "" after a successful feed
     * fetch, or when no account matches and nothing is fetched. Any exception is returned as its
     * stack trace text instead of being thrown.
     */
    public String testAccount(ArrayList<Object> data, Connection con) throws Exception {
        try {
            int projectId = (Integer) data.get(0);
            String acc = (String) data.get(1);
            Project project = API.getServerAPI().getProjectAPI().load(con, projectId, true);
            for (Subproject subpro : API.getServerAPI().getProjectAPI().loadSubprojects(con, project.getId(),
                    true)) {
                Map<String, SocialAccount> load = load(subpro.getId(), con);
                for (String account : load.keySet()) {
                    if (account.equals(acc)) {
                        FacebookClient fc = new DefaultFacebookClient(load.get(account).getToken());
                        fc.fetchConnection(FACEBOOK_DEFAULT, Post.class, new Parameter[0]);
                        // The break leaves only the inner loop, so the same name in a later
                        // subproject is tested again.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            return sw.toString();
        }
        return "";
    }

    /**
     * Reads the watermark column named by sinceId for one account row. It returns 0 when there is
     * no row or the query fails, so every item then counts as new.
     */
    public long readSince(Connection con, int accountId, String sinceId) {
        long since = 0;
        try {
            PreparedStatement ps = con.prepareStatement(
                    "SELECT " + sinceId + " FROM " + TABLE_NAME + " WHERE id = ?");
            ps.setInt(1, accountId);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
                since = rs.getLong(1);
            rs.close();
            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return since;
    }

    /**
     * Writes one watermark column. A failed update is only printed, so the old value stays and the
     * same items are read again next run.
     */
    public void updateSince(Connection con, int accountId, String sinceId, long since) {
        try {
            PreparedStatement ps = con
                    .prepareStatement("UPDATE " + TABLE_NAME + " SET " + sinceId + " = ? WHERE id = ?");
            ps.setLong(1, since);
            ps.setInt(2, accountId);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    protected long latestPost = 0;
    protected long latestComment = 0;

    /**
     * Replaced by a new vector on each readMessages run.
     */
    protected Vector<MimeMessage> messages;

    /**
     * Builds a message for a post. Returns null on any failure, and readMessages then skips it and
     * keeps its watermark below the post, so the next run reads it again.
     */
    protected MimeMessage createMessage(Post post, int msgnum) {

        MimeMessage msg = new FacebookMessage(Session.getInstance(new Properties()), msgnum);

        try {
            String text = post.getMessage();

            // The Message-ID has the same form publish gives stored replies, and comment messages
            // reference posts through this value.
            msg.setHeader("Message-ID", post.getId() + "@social-channel.example");
            msg.setHeader("From", getMethodPrefix() + post.getFrom().getId());
            msg.setHeader("User", userparam);

            msg.addHeader("X-Facebook-Post", post.getId());
            msg.addHeader("X-Mediatrix-Type", "Facebook-Post");

            // The subject keeps at most the first 255 characters; a 300-character post still keeps
            // all 300 in the body part.
            if (text != null)
                msg.setSubject(text.length() > 255 ? text.substring(0, 255) : text);
            else {
                // A post without text gets this sentence as both subject and body, so the body
                // part is never built from null.
                String subject = "This post contains no text.";
                msg.setSubject(subject);
                text = subject;
            }

            User user = (knownUsers.containsKey(post.getFrom().getId()) ? knownUsers.get(post.getFrom().getId())
                    : facebookClient.fetchObject(post.getFrom().getId(), User.class, new Parameter[0]));
            knownUsers.put(post.getFrom().getId(), user);

            // Without an email on the profile, the address becomes "<user id>@facebook.mediatrix".
            InternetAddress internetAddress = new InternetAddress(user.getEmail() != null ? user.getEmail()
                    : user.getId() + "@" + getName().toLowerCase() + ".mediatrix");
            String firstName = user.getFirstName();
            String lastName = user.getLastName();
            internetAddress.setPersonal(firstName + " " + lastName);
            msg.setFrom(internetAddress);

            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setText(text, "utf-8");

            Multipart mp = new MimeMultipart();
            mp.addBodyPart(textPart);

            MimeBodyPart attachFilePart = new MimeBodyPart();
            // Only posts with a picture get the second part. Its data comes from the picture URL,
            // and EmbeddedImageManager derives its file name.
            if (!(post.getPicture() == null)) {
                attachFilePart.setDataHandler(new DataHandler(new URL(post.getPicture())));
                attachFilePart.setFileName(EmbeddedImageManager.getFileName(post.getPicture()));
                mp.addBodyPart(attachFilePart);
            }
            msg.setContent(mp);

            return msg;

        } catch (Exception e) {
            // Any failure is printed, and the method returns null.
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Builds a message for one comment, threaded to its post. previousComment is the comment just
     * before this one on the same post, or null for the first.
     */
    protected MimeMessage createMessage(Comment post, Post relatedPost, Comment previousComment, int msgnum) {

        MimeMessage msg = new FacebookMessage(Session.getInstance(new Properties()), msgnum);

        try {
            String text = post.getMessage();

            msg.setHeader("Message-ID", post.getId() + "@social-channel.example");
            msg.setHeader("From", getMethodPrefix() + post.getFrom().getId());
            msg.setHeader("User", userparam);

            msg.addHeader("X-Facebook-Post", relatedPost.getId());
            // References always names the post, so every comment message points back to it.
            msg.addHeader("References", relatedPost.getId() + "@social-channel.example");
            msg.addHeader("X-Mediatrix-Type", "Facebook-Comment");

            // In-Reply-To is set only when the parent was written by this account. For post P by
            // the page and comments A by a customer, B by the page and C by a customer, A replies
            // to P, and C references P and B and replies to B.
            if (previousComment != null) {
                msg.addHeader("References", previousComment.getId() + "@social-channel.example");

                if (isOwn(previousComment))
                    msg.addHeader("In-Reply-To", previousComment.getId() + "@social-channel.example");

            } else if (isOwn(relatedPost)) {
                msg.addHeader("In-Reply-To", relatedPost.getId() + "@social-channel.example");
            }

            if (text != null)
                msg.setSubject(text.length() > 255 ? text.substring(0, 255) : text);
            else {
                String subject = "This comment contains no text.";
                msg.setSubject(subject);
                text = subject;
            }

            User user = (knownUsers.containsKey(post.getFrom().getId()) ? knownUsers.get(post.getFrom().getId())
                    : facebookClient.fetchObject(post.getFrom().getId(), User.class, new Parameter[0]));
            knownUsers.put(post.getFrom().getId(), user);

            InternetAddress internetAddress = new InternetAddress(user.getEmail() != null ? user.getEmail()
                    : user.getId() + "@" + getName().toLowerCase() + ".mediatrix");
            String firstName = user.getFirstName();
            String lastName = user.getLastName();
            internetAddress.setPersonal(firstName + " " + lastName);
            msg.setFrom(internetAddress);

            MimeBodyPart bp = new MimeBodyPart();
            bp.setText(text, "utf-8");
            Multipart mp = new MimeMultipart();
            mp.addBodyPart(bp);
            // Comments get only the text part; no picture is attached.
            msg.setContent(mp);

            return msg;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Posts and comments are filtered by two separate watermarks, psince and csince, holding
     * creation times in epoch milliseconds. Own items still advance the watermark but are never
     * queued, and both watermarks are written back only after the whole list was walked, so an
     * exception leaves them unchanged and the next run reads the same items again. An item whose
     * message fails to build holds its watermark just below it, so the next run reads it again.
     */
    @Override
    public void readMessages(Connection con) {

        System.out.println("FACEBOOK:> Now Read All Posts and Comments");

        // If not the first run, read the created_time of the last read post
        long latestPostCreatedAt = readSince(con, account.getId(), "psince");
        // If not the first run, read the created_time of the last read comment
        long latestCommentCreatedAt = readSince(con, account.getId(), "csince");

        // The new values start at the stored watermarks, so they never move backward. With a
        // stored 1000 and items at 900 and 1200, the result is 1200.
        long updateLatestPostCreatedAt = latestPostCreatedAt;
        long updateLatestCommentCreatedAt = latestCommentCreatedAt;
        // Long.MAX_VALUE means nothing failed: MAX_VALUE - 1 then loses every min below, and the
        // watermark is the highest time seen.
        long failedPostCreatedAt = Long.MAX_VALUE;
        long failedCommentCreatedAt = Long.MAX_VALUE;

        System.out.println("FACEBOOK:> Last post: " + latestPostCreatedAt);
        System.out.println("FACEBOOK:> Last comment: " + latestCommentCreatedAt);

        try {

            String incoming = account.getIncoming();
            int msgNum = 0;
            if (incoming.trim().length() == 0)
                incoming = FACEBOOK_DEFAULT;

            // Each run starts a new vector, so getMessage and getMessageCount see only items from
            // this run.
            messages = new Vector<>();
            System.out.println("Check Connections on: " + incoming);

            // Only the first page of the connection is read
            com.restfb.Connection<Post> list = facebookClient.fetchConnection(incoming, Post.class, new Parameter[0]);
            System.out.println("FB:> List contains " + list.getData().size() + " items ");

            for (Post post : list.getData()) {

                long postTime = post.getCreatedTime().getTime();
                // The comparison is strict, so an item created exactly at the stored watermark is
                // skipped.
                if (postTime > latestPostCreatedAt) {
                    if (postTime > updateLatestPostCreatedAt)
                        updateLatestPostCreatedAt = postTime;
                    System.out.println("FB:> Check Post " + post.getId());
                    // Own posts still raise the watermark above but are never turned into
                    // messages.
                    if (!isOwn(post)) {
                        msgNum++;
                        MimeMessage createMessage = createMessage(post, msgNum);
                        if (createMessage != null) {
                            messages.add(createMessage);
                        } else {
                            failedPostCreatedAt = Math.min(failedPostCreatedAt, postTime);
                        }
                    }
                }
                // Reset per post, so a post's first comment is threaded to the post itself.
                Comment previousComment = null;
                // A post without a comments connection is treated as having no comments.
                for (Comment comment : post.getComments() != null ? post.getComments().getData() : new ArrayList<Comment>()) {
                    long commentTime = comment.getCreatedTime().getTime();
                    if (commentTime > latestCommentCreatedAt) {
                        if (commentTime > updateLatestCommentCreatedAt)
                            updateLatestCommentCreatedAt = commentTime;
                        System.out.println("FB:> Check Comment post id: " + post.getId() + " comment id: " + comment.getId());
                        if (!isOwn(comment)) {
                            msgNum++;
                            MimeMessage createMessage = createMessage(comment, post, previousComment, msgNum);
                            if (createMessage != null) {
                                messages.add(createMessage);
                            } else {
                                failedCommentCreatedAt = Math.min(failedCommentCreatedAt, commentTime);
                            }
                        }
                    }
                    // Set for every comment, including old and own ones, so threading follows the
                    // actual preceding comment.
                    previousComment = comment;
                }
            }

            // Example: stored csince 1000, comments at 1100 and 1300 built and one at 1200 failed.
            // Then min(1300, 1199) stores 1199, and the next run reads 1200 and 1300 again.
            updateSince(con, account.getId(), "csince", Math.min(updateLatestCommentCreatedAt, failedCommentCreatedAt - 1));
            updateSince(con, account.getId(), "psince", Math.min(updateLatestPostCreatedAt, failedPostCreatedAt - 1));


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A post counts as own when the account login equals the author's id or the author's name.
     */
    protected boolean isOwn(Post post) {
        return account.getLogin().equals(post.getFrom().getId()) || account.getLogin().equals(post.getFrom().getName());
    }

    /**
     * Comments follow the same rule as posts: the login is compared with the author's id and name.
     */
    protected boolean isOwn(Comment comment) {
        return account.getLogin().equals(comment.getFrom().getId()) || account.getLogin().equals(comment.getFrom().getName());
    }

    /**
     * Adds this instance to the processor's input channels.
     */
    public void registerChannels(Connection con, IInputProcessor proc) {
        proc.addInputChannel(this);
    }

    /**
     * Matches only emails whose type equals TYPE, which is 9.
     */
    public boolean appliesTo(IEmail email, Message msg) {
        return email.getType() == TYPE;
    }

    /**
     * Leaves the email and message unchanged.
     */
    public void handleConversion(Connection con, IEmail email, Message msg) {
    }

    public void assignLanguage(Connection con, IEmail newQuestion, Message msg) {

    }

    /**
     * Returns null, so no customer is chosen by this channel.
     */
    public Customer findCustomerForChannel(Connection con, Customer customer, Project project, IEmail email, Message msg) {
        return null;
    }

    /**
     * Uses the first X-Facebook-Post header as the handle. For comments it holds the related post
     * id, so a post and its comments resolve to the same case.
     */
    public Case findCase(Connection con, IEmail question, Customer customer, Message header) {
        try {

            String[] handles = header.getHeader("X-Facebook-Post");
            // Without the header, a fixed marker string is compared instead of a post id.
            String handle = handles != null && handles.length>0 ? handles[0] : "--no--facebook--handle--";

            // The question's envelope gets the handle, or "" when the header is missing.
            if (question instanceof Question)
                ((Question) question).setEnvelope(handles != null && handles.length>0 ? handles[0] : "");

            PreparedStatement ps = con.prepareStatement(
                    "SELECT c.id FROM vorgang c INNER JOIN frage f on f.vorgangid = c.id WHERE c.kundenid = ? AND f.klammer = ? order by ID desc");
            ps.setInt(1, customer.getId());
            ps.setString(2, handle);

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                int cid = rs.getInt(1);
                Case ca = API.getServerAPI().getCaseAPI().load(con, cid);
                rs.close();
                ps.close();
                return ca;
            }
            rs.close();
            ps.close();

        } catch (Exception e) {
            // Any failure is printed, and the method returns null as if no case matched.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null, so no question is built by this channel.
     */
    public Question createQuestion(Connection con, IEmail email, Message msg) {
        return null;

    }

    /**
     * Returns null, so no email is built by this channel.
     */
    public Email createEmail(Connection con, Message msg) {
        return null;
    }

    /**
     * Returns null, so this channel supplies no business rule classes.
     */
    public List<Class<?>> getBRules() {
        return null;
    }
}
