/*
 * Stand-in for Facebook's Graph API server (outside service, graph.facebook.com): answers the calls restfb 1.49.0
 * makes for the Facebook channel (read a feed with its comments, read a user, publish a post or a comment) from
 * what it was given. restfb's DefaultFacebookClient(token) always calls https://graph.facebook.com and reads no
 * setting of its own, so the JVM that runs the channel is pointed here by the JVM's settings only: jvmOptions()
 * names them (this server as its https proxy, which tunnels graph.facebook.com:443 to the stand-in, and a trust
 * store holding the stand-in's self-signed certificate for graph.facebook.com).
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
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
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

    static final String PASSWORD = "standin";

    private final HttpsServer server;

    private final ServerSocket proxy;

    private final File keyStore;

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
     * @param dir folder for the key store (created if missing)
     * @param port port of the https proxy that the channel's JVM is given (0: a free one)
     */
    public FacebookServer(File dir, int port) throws Exception {
        keyStore = prepare(dir);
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
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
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

    /** Creates the key store (self-signed certificate for graph.facebook.com) if missing. */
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
        return keyStore;
    }

    /** @return the JVM options that point restfb in another JVM at this stand-in */
    public String jvmOptions() {
        return "-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + proxy.getLocalPort()
                + " -Djavax.net.ssl.trustStore=" + keyStore.getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12";
    }

    public void start() {
        server.start();
        Thread accept = new Thread("facebook stand-in proxy") {
            public void run() {
                while (!proxy.isClosed()) {
                    try {
                        tunnel(proxy.accept());
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() {
        server.stop(0);
        try {
            proxy.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Answers CONNECT graph.facebook.com:443 and relays the tunnel's bytes to the HTTPS server. */
    private void tunnel(final Socket client) {
        Thread t = new Thread("facebook stand-in tunnel") {
            public void run() {
                try {
                    InputStream in = client.getInputStream();
                    StringBuilder head = new StringBuilder();
                    for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1;) {
                        head.append((char) c);
                    }
                    OutputStream out = client.getOutputStream();
                    if (!head.toString().startsWith("CONNECT " + HOST + ":443 ")) {
                        out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
                        client.close();
                        return;
                    }
                    Socket target = new Socket("127.0.0.1", server.getAddress().getPort());
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
                    out.flush();
                    relay(target.getInputStream(), client);
                    relay(in, target);
                } catch (IOException e) {
                    try {
                        client.close();
                    } catch (IOException ignore) {
                        // nothing left to close
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** Copies from in to the socket until in ends, then ends the socket's output. */
    private static void relay(final InputStream in, final Socket to) {
        Thread t = new Thread("facebook stand-in relay") {
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    OutputStream out = to.getOutputStream();
                    for (int n; (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                    to.shutdownOutput();
                } catch (IOException e) {
                    try {
                        to.close();
                    } catch (IOException ignore) {
                        // nothing left to close
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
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
     * Arguments: folder for the key store, then users as token:id:first:last[:email].
     * System property facebook.port: the proxy's port (default 8443).
     */
    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "target/social-standin");
        FacebookServer fs = new FacebookServer(dir, Integer.getInteger("facebook.port", 8443));
        for (int i = 1; i < args.length; i++) {
            String[] u = args[i].split(":");
            fs.addUser(u[0], u[1], u[2], u[3], u.length > 4 ? u[4] : null);
        }
        fs.start();
        System.out.println("Facebook stand-in running; start the channel's JVM with: " + fs.jvmOptions());
    }
}
