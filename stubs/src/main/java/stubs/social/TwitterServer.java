/*
 * Stand-in for Twitter's REST API server (outside service, api.twitter.com/1.1): answers the calls twitter4j 4.0.6
 * makes for the Twitter channel (verify credentials, mentions, user timeline, search, show user, update status,
 * direct messages) from what it was given. twitter4j is pointed here by its own setting:
 * twitter4j.restBaseURL=http://localhost:PORT/1.1/ (system property, or restBaseURL in twitter4j.properties).
 */
package stubs.social;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A Twitter REST API stand-in over HTTP; users (by access token), tweets and direct messages live in memory. */
public class TwitterServer {

    private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

    private static final Pattern MENTION = Pattern.compile("@([A-Za-z0-9_]+)");

    private final HttpServer server;

    private final Map<String, User> usersByToken = new LinkedHashMap<String, User>();

    private final List<User> users = new ArrayList<User>();

    private final List<Tweet> tweets = new ArrayList<Tweet>();

    private final List<Dm> dms = new ArrayList<Dm>();

    private long sequence = 1000;

    static class User {
        long id;
        String screenName;
        String name;
    }

    static class Tweet {
        long id;
        User user;
        String text;
        long inReplyToStatusId = -1;
        String inReplyToScreenName;
        long created;
    }

    static class Dm {
        long id;
        User sender;
        User recipient;
        String text;
        long created;
    }

    public TwitterServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/1.1/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    answer(ex);
                } catch (RuntimeException e) {
                    StandInHttp.send(ex, 500, error(131, e.toString()));
                }
            }
        });
    }

    /** @return the value for twitter4j.restBaseURL */
    public String getRestBaseURL() {
        return "http://localhost:" + server.getAddress().getPort() + "/1.1/";
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers the user an access token stands for. */
    public synchronized void addUser(String token, long id, String screenName, String name) {
        User u = new User();
        u.id = id;
        u.screenName = screenName;
        u.name = name;
        usersByToken.put(token, u);
        users.add(u);
    }

    private synchronized void answer(HttpExchange ex) throws IOException {
        String body = StandInHttp.body(ex);
        Map<String, String> params = StandInHttp.params(ex, body);
        String path = ex.getRequestURI().getPath().substring("/1.1/".length());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = auth == null ? null : OAUTH_TOKEN.matcher(auth);
        // Only the oauth_token value in the Authorization header is looked up. The OAuth
        // signature, consumer key, timestamp and nonce are ignored, whereas Twitter rejects a
        // request whose signature does not verify.
        User me = m != null && m.find() ? usersByToken.get(StandInHttp.decode(m.group(1))) : null;
        if (me == null) {
            StandInHttp.send(ex, 401, error(89, "Invalid or expired token."));
            return;
        }
        long sinceId = params.containsKey("since_id") ? Long.parseLong(params.get("since_id")) : 0;
        long maxId = params.containsKey("max_id") ? Long.parseLong(params.get("max_id")) : Long.MAX_VALUE;
        // count is used as given, with no upper bound, while Twitter caps the count on each
        // endpoint and returns at most that many items.
        int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 20;

        if (path.equals("account/verify_credentials.json")) {
            StandInHttp.send(ex, 200, userJson(me));
        } else if (path.equals("users/show.json")) {
            User u = findUser(params);
            if (u == null) {
                StandInHttp.send(ex, 404, error(50, "User not found."));
            } else {
                StandInHttp.send(ex, 200, userJson(u));
            }
        } else if (path.equals("statuses/update.json")) {
            Tweet t = new Tweet();
            t.id = ++sequence;
            t.user = me;
            t.text = params.get("status");
            t.created = System.currentTimeMillis();
            if (params.containsKey("in_reply_to_status_id")) {
                t.inReplyToStatusId = Long.parseLong(params.get("in_reply_to_status_id"));
            }
            Matcher mention = MENTION.matcher(t.text);
            if (t.text.startsWith("@") && mention.find()) {
                t.inReplyToScreenName = mention.group(1);
            }
            // Any status text is stored, including a repeat of an earlier status or text over the
            // length limit. Twitter refuses a duplicate or over-long status with an error instead.
            tweets.add(t);
            StandInHttp.send(ex, 200, tweetJson(t));
        } else if (path.equals("statuses/mentions_timeline.json") || path.equals("statuses/user_timeline.json")
                || path.equals("search/tweets.json")) {
            boolean mentions = path.startsWith("statuses/mentions");
            boolean search = path.startsWith("search");
            User owner = mentions || search ? me : (findUser(params) != null ? findUser(params) : me);
            StringBuilder sb = new StringBuilder();
            long newest = 0;
            int n = 0;
            for (int i = tweets.size() - 1; i >= 0 && n < count; i--) {
                Tweet t = tweets.get(i);
                if (t.id <= sinceId || t.id > maxId) {
                    continue;
                }
                boolean match;
                if (mentions) {
                    match = t.user != me && mentions(t, me);
                } else if (search) {
                    match = matches(t, params.get("q"));
                } else {
                    match = t.user == owner;
                }
                if (match) {
                    sb.append(n++ == 0 ? "" : ",").append(tweetJson(t));
                    newest = Math.max(newest, t.id);
                }
            }
            if (search) {
                StandInHttp.send(ex, 200, "{\"statuses\":[" + sb + "],\"search_metadata\":{\"completed_in\":0.001,"
                        + "\"max_id\":" + newest + ",\"max_id_str\":\"" + newest + "\",\"query\":"
                        + StandInHttp.quote(params.get("q")) + ",\"refresh_url\":\"\",\"count\":" + count
                        + ",\"since_id\":" + sinceId + ",\"since_id_str\":\"" + sinceId + "\"}}");
            } else {
                StandInHttp.send(ex, 200, "[" + sb + "]");
            }
        } else if (path.equals("direct_messages/new.json")) {
            User recipient = findUser(params);
            if (recipient == null) {
                StandInHttp.send(ex, 404, error(50, "User not found."));
                return;
            }
            Dm dm = new Dm();
            dm.id = ++sequence;
            dm.sender = me;
            dm.recipient = recipient;
            dm.text = params.get("text");
            dm.created = System.currentTimeMillis();
            dms.add(dm);
            StandInHttp.send(ex, 200, dmJson(dm));
        } else if (path.equals("direct_messages.json") || path.equals("direct_messages/sent.json")) {
            boolean sent = path.startsWith("direct_messages/sent");
            StringBuilder sb = new StringBuilder();
            int n = 0;
            for (int i = dms.size() - 1; i >= 0 && n < count; i--) {
                Dm dm = dms.get(i);
                if (dm.id > sinceId && dm.id <= maxId && (sent ? dm.sender == me : dm.recipient == me)) {
                    sb.append(n++ == 0 ? "" : ",").append(dmJson(dm));
                }
            }
            StandInHttp.send(ex, 200, "[" + sb + "]");
        } else {
            StandInHttp.send(ex, 404, error(34, "Sorry, that page does not exist."));
        }
    }

    private User findUser(Map<String, String> params) {
        for (User u : users) {
            if (u.screenName.equalsIgnoreCase(params.get("screen_name"))
                    || String.valueOf(u.id).equals(params.get("user_id"))) {
                return u;
            }
        }
        return null;
    }

    private static boolean mentions(Tweet t, User u) {
        Matcher m = MENTION.matcher(t.text);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(u.screenName)) {
                return true;
            }
        }
        return false;
    }

    /** Every word of the query is in the text; "from:name" and "to:name"/"@name" match the author and mentions. */
    private boolean matches(Tweet t, String q) {
        if (q == null || q.trim().isEmpty()) {
            return false;
        }
        String text = t.text.toLowerCase(Locale.ROOT);
        for (String word : q.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (word.startsWith("from:")) {
                if (!t.user.screenName.equalsIgnoreCase(word.substring(5))) {
                    return false;
                }
            } else if (word.startsWith("to:")) {
                if (!text.contains("@" + word.substring(3))) {
                    return false;
                }
            } else if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private String tweetJson(Tweet t) {
        StringBuilder mentions = new StringBuilder();
        Matcher m = MENTION.matcher(t.text);
        while (m.find()) {
            for (User u : users) {
                if (u.screenName.equalsIgnoreCase(m.group(1))) {
                    mentions.append(mentions.length() == 0 ? "" : ",").append("{\"screen_name\":")
                            .append(StandInHttp.quote(u.screenName)).append(",\"name\":").append(StandInHttp.quote(u.name))
                            .append(",\"id\":").append(u.id).append(",\"id_str\":\"").append(u.id)
                            .append("\",\"indices\":[").append(m.start()).append(',').append(m.end()).append("]}");
                }
            }
        }
        return "{\"created_at\":" + StandInHttp.quote(time(t.created)) + ",\"id\":" + t.id + ",\"id_str\":\"" + t.id
                + "\",\"text\":" + StandInHttp.quote(t.text) + ",\"truncated\":false,\"source\":\"stand-in\""
                + (t.inReplyToStatusId > 0 ? ",\"in_reply_to_status_id\":" + t.inReplyToStatusId : "")
                + (t.inReplyToScreenName != null ? ",\"in_reply_to_screen_name\":" + StandInHttp.quote(t.inReplyToScreenName) : "")
                + ",\"user\":" + userJson(t.user) + ",\"entities\":{\"hashtags\":[],\"symbols\":[],\"urls\":[],\"user_mentions\":["
                + mentions + "]},\"retweet_count\":0,\"favorite_count\":0,\"favorited\":false,\"retweeted\":false}";
    }

    private String userJson(User u) {
        int statuses = 0;
        for (Tweet t : tweets) {
            if (t.user == u) {
                statuses++;
            }
        }
        return "{\"id\":" + u.id + ",\"id_str\":\"" + u.id + "\",\"name\":" + StandInHttp.quote(u.name)
                + ",\"screen_name\":" + StandInHttp.quote(u.screenName) + ",\"protected\":false,\"verified\":false"
                + ",\"followers_count\":0,\"friends_count\":0,\"favourites_count\":0,\"statuses_count\":" + statuses + "}";
    }

    private String dmJson(Dm dm) {
        return "{\"id\":" + dm.id + ",\"id_str\":\"" + dm.id + "\",\"text\":" + StandInHttp.quote(dm.text)
                + ",\"sender_id\":" + dm.sender.id + ",\"recipient_id\":" + dm.recipient.id + ",\"created_at\":"
                + StandInHttp.quote(time(dm.created)) + ",\"sender_screen_name\":" + StandInHttp.quote(dm.sender.screenName)
                + ",\"recipient_screen_name\":" + StandInHttp.quote(dm.recipient.screenName) + ",\"sender\":"
                + userJson(dm.sender) + ",\"recipient\":" + userJson(dm.recipient)
                + ",\"entities\":{\"hashtags\":[],\"symbols\":[],\"user_mentions\":[],\"urls\":[]}}";
    }

    private static String time(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static String error(int code, String message) {
        return "{\"errors\":[{\"code\":" + code + ",\"message\":" + StandInHttp.quote(message) + "}]}";
    }

    /** Arguments: users as token:id:screenname:name. System property twitter.port (default 8899). */
    public static void main(String[] args) throws Exception {
        TwitterServer ts = new TwitterServer(Integer.getInteger("twitter.port", 8899));
        for (String arg : args) {
            String[] u = arg.split(":");
            ts.addUser(u[0], Long.parseLong(u[1]), u[2], u[3]);
        }
        ts.start();
        System.out.println("Twitter stand-in running; start the channel's JVM with -Dtwitter4j.restBaseURL=" + ts.getRestBaseURL());
    }
}
