/*
 * Runs one Facebook job per JVM. main points Global at the unit's configuration, takes a pooled
 * connection, runs read, publish or check, commits and exits with status 0. read posts as the
 * customer and the brand, stores an account and runs the e-mail fetcher job for it. publish sends
 * two answers through the social channel and reads the network back. check tests each named
 * account. Every outcome is printed as a RESULT key=value line, which ServerFacebookTest.run()
 * collects.
 */
package de.zalronix.mediatrix.facebook.extension;

import com.restfb.DefaultFacebookClient;
import com.restfb.FacebookClient;
import com.restfb.Parameter;
import com.restfb.types.Comment;
import com.restfb.types.FacebookType;
import com.restfb.types.Post;

import de.zalronix.base.Global;
import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.SocialChannelFactory;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputChannel;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.server.daemon.email.EMailFetcherJob;
import de.zalronix.mediatrix.server.daemon.email.EmailDistributionDaemon;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * The Facebook jobs, run in a JVM of their own: restfb always calls https://graph.facebook.com, so only a JVM
 * started with FacebookServer.jvmOptions() (the stand-in as its https proxy, the stand-in's trust store) reaches
 * the stand-in. Arguments: unit home, job, then the job's values; results are printed as "RESULT key=value".
 */
public final class FacebookJobs {

    private FacebookJobs() {
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the configuration directory and is set before the pool is requested. args[1]
        // chooses the job, and args[2] onwards are that job's values.
        Global.changePathToConfig(args[0]);
        String job = args[1];
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            // Any other job name runs nothing but still commits and exits with 0.
            if (job.equals("read")) {
                read(con, Integer.parseInt(args[2]), args[3], args[4], args[5], args[6]);
            } else if (job.equals("publish")) {
                publish(con, Integer.parseInt(args[2]), args[3], args[4], args[5]);
            } else if (job.equals("check")) {
                ServerFacebook channel = (ServerFacebook) SocialChannelFactory.getSInstance(ServerFacebook.TYPE);
                // For each account name from args[3] on, testAccount gets the project id and the
                // name. An empty answer prints ok, otherwise the first line of the answer. With
                // the names brandX and staleX, this prints check.brandX=ok and check.staleX
                // followed by the refusal's first line.
                for (int i = 3; i < args.length; i++) {
                    List<Object> data = new ArrayList<Object>();
                    data.add(Integer.valueOf(args[2]));
                    data.add(args[i]);
                    String result = channel.testAccount(new ArrayList<Object>(data), con);
                    result("check." + args[i], result.isEmpty() ? "ok" : result.split("\r?\n")[0]);
                }
            }
            // Commits only when the connection is not in auto-commit, so what the job wrote is
            // visible to the test JVM's own connections.
            if (!con.getAutoCommit()) {
                con.commit();
            }
        } finally {
            pool.releaseCon(con);
        }
        System.exit(0);
    }

    /** The customer posts on the brand's feed and comments on the brand's post; then the account is fetched. */
    private static void read(Connection con, int projectId, String accountName, String brandToken, String brandId,
            String customerToken) throws Exception {
        FacebookClient brand = new DefaultFacebookClient(brandToken);
        FacebookClient customer = new DefaultFacebookClient(customerToken);
        // The customer's question on the brand's feed, the brand's own post and the customer's
        // comment on that post; their ids are printed for the test to compare.
        String question = customer.publish(brandId + "/feed", FacebookType.class,
                Parameter.with("message", "Where is my parcel?")).getId();
        String news = brand.publish("me/feed", FacebookType.class, Parameter.with("message", "Our news")).getId();
        String comment = customer.publish(news + "/comments", FacebookType.class,
                Parameter.with("message", "When does it start?")).getId();
        result("post", question);
        result("news", news);
        result("comment", comment);

        Account account = new Account();
        account.setProjectId(projectId);
        account.setName("facebook" + System.nanoTime());
        account.setServer("graph.facebook.com");
        account.setProtocol("facebook");
        account.setAccountName(accountName);
        account.setPassword("");
        account.setActive(true);
        API.getServerAPI().getAccountAPI().store(con, account);
        // The account is committed before the fetcher job runs.
        if (!con.getAutoCommit()) {
            con.commit();
        }
        // Overrides addNewDistributionJob to print each scheduled id instead of handing it on, so
        // the test can read those rows from emailscheduling.
        EmailDistributionDaemon distribution = new EmailDistributionDaemon(new Vector<IInputChannel>(), 1,
                Collections.<String>emptyList(), null) {
            @Override
            public void addNewDistributionJob(String unit, int id) {
                result("scheduled", String.valueOf(id));
            }
        };
        // run() executes the fetcher on this thread, so every scheduled id is printed before main
        // commits and exits.
        new EMailFetcherJob(Global.DEFAULT_MANDANT_NAME, new Project(projectId), account, distribution).run();
    }

    /**
     * The customer posts a question; it is answered as the client addresses an answer (a comment on the
     * question's post, named by its Message-ID without "@"), and a new post is published. Both are read back.
     */
    private static void publish(Connection con, int subprojectId, String accountName, String brandId,
            String customerToken) throws Exception {
        FacebookClient customer = new DefaultFacebookClient(customerToken);
        String question = customer.publish(brandId + "/feed", FacebookType.class,
                Parameter.with("message", "Is the shop open on Sunday?")).getId();
        result("post", question);

        Answer comment = new Answer();
        // The Account header selects the sending account. The Comment header carries the
        // question's post id with the Message-ID domain appended, which makes this answer a
        // comment on that post.
        comment.setHeaders("Account:" + accountName + "\r\nComment:" + question + "social-channel.example\r\n");
        comment.setBody("Yes, from ten to four.");
        comment.setType(ServerFacebook.TYPE);
        result("comment.published", String.valueOf(publish(con, subprojectId, comment)));
        // The message id is read after publishing; the test expects it to end in the Message-ID
        // domain and to appear in the email table.
        result("comment.id", comment.getMessageId());

        Answer post = new Answer();
        // With only an Account header, this answer goes out as a new post.
        post.setHeaders("Account:" + accountName + "\r\n");
        post.setBody("Opening hours are changing.");
        post.setType(ServerFacebook.TYPE);
        result("post.published", String.valueOf(publish(con, subprojectId, post)));
        result("post.id", post.getMessageId());

        // Reads the question's comments and the feed back as the customer, one line each in the
        // form sender id:message.
        for (Comment c : customer.fetchConnection(question + "/comments", Comment.class).getData()) {
            result("comments", c.getFrom().getId() + ":" + c.getMessage());
        }
        for (Post p : customer.fetchConnection(brandId + "/feed", Post.class).getData()) {
            result("feed", p.getFrom().getId() + ":" + p.getMessage());
        }
    }

    /**
     * Hands the answer and the subproject id, in that order, to the channel registered for the
     * answer's type, and returns that channel's result.
     */
    private static boolean publish(Connection con, int subprojectId, Answer answer) throws Exception {
        List<Object> data = new ArrayList<Object>();
        data.add(answer);
        data.add(Integer.valueOf(subprojectId));
        return SocialChannelFactory.getSInstance(answer.getType()).publish(data, con);
    }

    private static void result(String key, String value) {
        // run() splits each line at its first equals sign, so a key must not contain one.
        System.out.println("RESULT " + key + "=" + value);
    }
}
