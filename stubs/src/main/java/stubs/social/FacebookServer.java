/*
 * Stand-in for Facebook's Graph API server (outside service, graph.facebook.com): answers the calls restfb 1.49.0
 * makes for the Facebook channel (read a feed with its comments, read a user, publish a post or a comment) from
 * what it was given. restfb's DefaultFacebookClient(token) always calls https://graph.facebook.com, so the JVM
 * that runs the channel is pointed here by settings only: jvmOptions(dir) names them (a hosts file mapping
 * graph.facebook.com to 127.0.0.1, and a trust store holding this server's self-signed certificate).
 */
package stubs.social;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** A Graph API stand-in over HTTPS; users, posts and comments live in memory. */
public class FacebookServer {

    public static final String HOST = "graph.facebook.com";

    static final String KEYSTORE = "facebook-standin.p12";

    static final String HOSTS = "facebook-standin.hosts";

    static final String PASSWORD = "standin";

    private final HttpsServer server;

    private final Map<String, User> usersByToken = new LinkedHashMap<String, User>();

    private final Map<String, User> usersById = new LinkedHashMap<String, User>();

    private final Map<String, Post> posts = new LinkedHashMap<String, Post>();

    private final Map<String, Comment> comments = new LinkedHashMap<String, Comment>();

    private long sequence = 1000;

    private long lastTime = 0;

    static class User {
        String id;
        String firstName;
        String lastName;
        String email;

        String name() {
            return firstName + " " + lastName;
        }
    }

    static class Post {
        String id;
        String feedOwner;
        User from;
        String message;
        String picture;
        long created;
        List<Comment> comments = new ArrayList<Comment>();
    }

    static class Comment {
        String id;
        Post post;
        User from;
        String message;
        long created;
    }

    /**
     * @param dir folder for the key store and the hosts file (created if missing)
     * @param port 443 for restfb; another port only for looking at the server by hand
     */
    public FacebookServer(File dir, int port) throws Exception {
        File keyStore = prepare(dir);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keyStore);
        try {
            ks.load(in, PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    answer(ex);
                } catch (RuntimeException e) {
                    StandInHttp.send(ex, 500, error(e.toString(), "GraphMethodException", 1));
                }
            }
        });
    }

    /** Creates the key store (self-signed certificate for graph.facebook.com) and the hosts file if missing. */
    public static File prepare(File dir) throws Exception {
        dir.mkdirs();
        File keyStore = new File(dir, KEYSTORE);
        if (!keyStore.exists()) {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "graph", "-keyalg", "RSA", "-keysize",
                    "2048", "-validity", "3650", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                    "-storetype", "PKCS12", "-keystore", keyStore.getAbsolutePath(), "-storepass", PASSWORD,
                    "-keypass", PASSWORD).inheritIO().start();
            if (p.waitFor() != 0 || !keyStore.exists()) {
                throw new IOException("keytool could not create " + keyStore);
            }
        }
        File hosts = new File(dir, HOSTS);
        if (!hosts.exists()) {
            PrintWriter w = new PrintWriter(hosts, "UTF-8");
            w.println("127.0.0.1 localhost " + HOST);
            w.println("::1 localhost");
            w.close();
        }
        return keyStore;
    }

    /** @return the JVM options that point restfb in another JVM at this stand-in */
    public static String jvmOptions(File dir) {
        return "-Djdk.net.hosts.file=" + new File(dir, HOSTS).getAbsolutePath()
                + " -Djavax.net.ssl.trustStore=" + new File(dir, KEYSTORE).getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12";
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers the user an access token stands for. */
    public synchronized void addUser(String token, String id, String firstName, String lastName, String email) {
        User u = new User();
        u.id = id;
        u.firstName = firstName;
        u.lastName = lastName;
        u.email = email;
        usersByToken.put(token, u);
        usersById.put(id, u);
    }

    private synchronized void answer(HttpExchange ex) throws IOException {
        String body = StandInHttp.body(ex);
        Map<String, String> params = StandInHttp.params(ex, body);
        String path = ex.getRequestURI().getPath().replaceFirst("^/(v[0-9]+\\.[0-9]+/)?", "");
        String[] parts = path.split("/");
        User me = usersByToken.get(params.get("access_token"));
        if (me == null) {
            StandInHttp.send(ex, 400, error("Invalid OAuth access token.", "OAuthException", 190));
            return;
        }
        String object = "me".equals(parts[0]) ? me.id : parts[0];
        String connection = parts.length > 1 ? parts[1] : null;
        boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());

        if (connection == null && !post) {
            String json = objectJson(object);
            if (json == null) {
                StandInHttp.send(ex, 404, error("Unsupported get request. Object with ID '" + object + "' does not exist", "GraphMethodException", 100));
            } else {
                StandInHttp.send(ex, 200, json);
            }
        } else if (("feed".equals(connection) || "posts".equals(connection)) && !post) {
            StringBuilder sb = new StringBuilder();
            List<Post> feed = new ArrayList<Post>(posts.values());
            for (int i = feed.size() - 1; i >= 0; i--) {
                if (feed.get(i).feedOwner.equals(object)) {
                    sb.append(sb.length() == 0 ? "" : ",").append(postJson(feed.get(i)));
                }
            }
            StandInHttp.send(ex, 200, "{\"data\":[" + sb + "]}");
        } else if ("feed".equals(connection) && post) {
            Post p = new Post();
            p.id = object + "_" + (++sequence);
            p.feedOwner = object;
            p.from = me;
            p.message = params.get("message");
            p.picture = params.get("picture");
            p.created = nextTime();
            posts.put(p.id, p);
            StandInHttp.send(ex, 200, "{\"id\":" + StandInHttp.quote(p.id) + "}");
        } else if ("comments".equals(connection)) {
            Post p = posts.get(object);
            if (p == null && comments.containsKey(object)) {
                // a reply to a comment joins the comments of its post
                p = comments.get(object).post;
            }
            if (p == null) {
                StandInHttp.send(ex, 404, error("Unsupported request. Object with ID '" + object + "' does not exist", "GraphMethodException", 100));
            } else if (post) {
                Comment c = new Comment();
                c.id = p.id.substring(p.id.indexOf('_') + 1) + "_" + (++sequence);
                c.post = p;
                c.from = me;
                c.message = params.get("message");
                c.created = nextTime();
                p.comments.add(c);
                comments.put(c.id, c);
                StandInHttp.send(ex, 200, "{\"id\":" + StandInHttp.quote(c.id) + "}");
            } else {
                StandInHttp.send(ex, 200, commentsJson(p));
            }
        } else {
            StandInHttp.send(ex, 400, error("Unknown path components: /" + connection, "OAuthException", 2500));
        }
    }

    /** Creation times go up by at least a second, as the channel keeps second-exact watermarks. */
    private long nextTime() {
        long now = System.currentTimeMillis() / 1000 * 1000;
        lastTime = Math.max(now, lastTime + 1000);
        return lastTime;
    }

    private String objectJson(String id) {
        if (usersById.containsKey(id)) {
            User u = usersById.get(id);
            return "{\"id\":" + StandInHttp.quote(u.id) + ",\"name\":" + StandInHttp.quote(u.name())
                    + ",\"first_name\":" + StandInHttp.quote(u.firstName) + ",\"last_name\":"
                    + StandInHttp.quote(u.lastName) + (u.email != null ? ",\"email\":" + StandInHttp.quote(u.email) : "")
                    + "}";
        }
        if (posts.containsKey(id)) {
            return postJson(posts.get(id));
        }
        if (comments.containsKey(id)) {
            return commentJson(comments.get(id));
        }
        return null;
    }

    private String postJson(Post p) {
        return "{\"id\":" + StandInHttp.quote(p.id) + ",\"from\":" + fromJson(p.from) + ",\"message\":"
                + StandInHttp.quote(p.message) + (p.picture != null ? ",\"picture\":" + StandInHttp.quote(p.picture) : "")
                + ",\"created_time\":" + StandInHttp.quote(time(p.created)) + ",\"updated_time\":"
                + StandInHttp.quote(time(p.created)) + ",\"comments\":" + commentsJson(p) + "}";
    }

    private String commentsJson(Post p) {
        StringBuilder sb = new StringBuilder();
        for (Comment c : p.comments) {
            sb.append(sb.length() == 0 ? "" : ",").append(commentJson(c));
        }
        return "{\"data\":[" + sb + "]}";
    }

    private String commentJson(Comment c) {
        return "{\"id\":" + StandInHttp.quote(c.id) + ",\"from\":" + fromJson(c.from) + ",\"message\":"
                + StandInHttp.quote(c.message) + ",\"created_time\":" + StandInHttp.quote(time(c.created)) + "}";
    }

    private String fromJson(User u) {
        return "{\"id\":" + StandInHttp.quote(u.id) + ",\"name\":" + StandInHttp.quote(u.name()) + "}";
    }

    private static String time(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static String error(String message, String type, int code) {
        return "{\"error\":{\"message\":" + StandInHttp.quote(message) + ",\"type\":" + StandInHttp.quote(type)
                + ",\"code\":" + code + "}}";
    }

    /**
     * Arguments: folder for key store and hosts file, then users as token:id:first:last[:email].
     * System property facebook.port (default 443).
     */
    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "target/social-standin");
        FacebookServer fs = new FacebookServer(dir, Integer.getInteger("facebook.port", 443));
        for (int i = 1; i < args.length; i++) {
            String[] u = args[i].split(":");
            fs.addUser(u[0], u[1], u[2], u[3], u.length > 4 ? u[4] : null);
        }
        fs.start();
        System.out.println("Facebook stand-in running; start the channel's JVM with: " + jvmOptions(dir));
    }
}
