/*
 * Client-side Twitter channel: publishes new messages and answers through a chosen account, and
 * loads, stores and tests accounts through the server connection. Account maps per subproject are
 * read through a static cache shared by all instances, filled by TwitterLoader and dropped after
 * an hour without access. store clears the whole cache afterwards, so the next load goes back to
 * the loader. Publishing an answer first looks for the account named in the question's User
 * header, falls back to getAccount, prefixes the reply with the sender's name and sends it,
 * queuing the question when a prefetch-mode send fails.
 */
package de.zalronix.mediatrix.twitter.extension;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.channel.social.AbstractSocialChannelPage;
import de.zalronix.mediatrix.api.interfaces.channel.social.ICSocialChannel;
import de.zalronix.mediatrix.api.interfaces.extensions.IAccountPanelInjection;
import de.zalronix.mediatrix.client.dialog.objects.answer.AnswerEmail;
import de.zalronix.mediatrix.client.dialog.objects.answer.AnswerHeader;
import de.zalronix.mediatrix.client.dialog.operate.QuestionAnswer;
import de.zalronix.mediatrix.client.dialog.operate.WaitQueue;
import de.zalronix.mediatrix.client.dialog.util.newmail.NewMailFrame;
import de.zalronix.mediatrix.client.util.AttachedIcon;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.SubprojectInfo;
import de.zalronix.mediatrix.data.channel.social.SocialAccount;
import de.zalronix.mediatrix.modules.businessrules.MXClientExtension;
import de.zalronix.mediatrix.modules.businessrules.MXMediaChannel;
import de.zalronix.mediatrix.modules.channel.social.ClientBaseSocialChannel;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.modules.wizard.account.AccountDataPanel;
import de.zalronix.mediatrix.twitter.SubprojectTwitter;
import de.zalronix.mediatrix.twitter.TwitterAccountPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.InternetAddress;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.lang.StringUtils;

@MXClientExtension(prefix = "twitter_")
@MXMediaChannel
public class ClientTwitter extends ClientBaseSocialChannel implements ICSocialChannel {

    /**
     * Loader behind twitterCache; the cache calls it on a miss for a subproject id.
     */
    private static TwitterLoader INSTANCE_TWITTER_LOADER = new TwitterLoader();
    /**
     * Keyed by subproject id; each entry expires one hour after its last read or write, and store
     * clears all entries.
     */
    private static LoadingCache<Integer, Map<String, SocialAccount>> twitterCache = CacheBuilder
            .newBuilder().expireAfterAccess(1, TimeUnit.HOURS).build(INSTANCE_TWITTER_LOADER);

    /**
     * Channel type id, set on outgoing questions and answers through getType.
     */
    public static int TYPE = 8;

    /**
     * Only acts when the frame's selection is a SubprojectInfo; any other selection, or no account
     * chosen, returns false without sending. The sender is "twitter_" followed by the account
     * name, and the result is whatever frame.sendEmail returns.
     */
    public boolean publish(NewMailFrame frame) throws Exception {
        Object obj = frame.getSelected();
        if (obj instanceof SubprojectInfo) {
            frame.setSubproject((SubprojectInfo) obj);

            SocialAccount account =
                    getAccount(frame, loadAllAccounts(frame.getQuestion().getSubprojectId()),
                            new ImageIcon(LayoutFactory.getLayout().getImage("MX_TWITTER")));
            if (account != null) {
                String email = "twitter_" + account.getName();
                initNewMail(frame, account, email);
                frame.getQuestion().setType(getType());
                return frame.sendEmail();
            }
        }
        return false;
    }

    public boolean publish(QuestionAnswer qanswer) throws Exception {
        boolean success = false;

        // An active account named in the question's headers takes precedence; getAccount over all
        // accounts of the subproject is the fallback.
        SocialAccount account = getAccountFromHeaders(qanswer);
        if (account == null) {
            account =
                    getAccount(qanswer, loadAllAccounts(qanswer.getQuestion().getSubprojectId()),
                            new ImageIcon(LayoutFactory.getLayout().getImage("MX_TWITTER")));
        }

        // With no account at all, nothing is sent and false is returned.
        if (account != null) {
            Answer answer = qanswer.getAnswer();
            initHeadersAndBody(account, answer);
            answer.setType(getType());

            // Sonderfall Twitter: der Antwortstring muss mit @screenamederquestion
            // anfangen
            Question question = qanswer.getQuestion();
            String from = "";
            // Uses the From header when present, else question.getFrom(); the part before the
            // first '@' of the parsed address becomes the "@name " prefix. An unparsable value, or
            // an address without '@' (indexOf gives -1 and substring throws), is logged and the
            // body goes out without the prefix.
            try {
                String header = question.getHeader("From");
                InternetAddress internetAddress =
                        new InternetAddress(StringUtils.isEmpty(header) ? question.getFrom()
                                : header);
                String address = internetAddress.getAddress();
                from = address.substring(0, address.indexOf("@"));
                answer.setBody("@" + from + " " + answer.getBody());
            } catch (Exception e) {
                Log.exception(e);
            }

            success = API.getClientAPI().getAnswerAPI().send(answer);
            // Status and global status are read before queuing so that the exception queue can
            // restore them; outside prefetch mode a failed send only returns false.
            if (!success && qanswer.isPrefetchMode()) {
                // Recover als Vorbereitung für WaitQueue.addToExceptionQueue(...)
                String stateToRecover = qanswer.getQuestion().getStatus();
                String globalStateToRecover = qanswer.getQuestion().getGlobalStatus();
                WaitQueue
                        .addToExceptionQueue(qanswer.getQuestion(), stateToRecover, globalStateToRecover);
            }
        }

        return success;
    }

    /**
     * Reads the first "User:" line of the headers, optionally after one whitespace, and takes
     * everything after the colon and any spaces up to the line end as the account key. The lookup
     * is exact, so the key must equal the map key of an active account, including characters such
     * as a trailing carriage return; no match gives null.
     */
    private SocialAccount getAccountFromHeaders(QuestionAnswer qanswer) throws Exception {
        Map<String, SocialAccount> accounts = loadAllAccounts(qanswer.getQuestion().getSubprojectId());
        Map<String, SocialAccount> activeAccounts = getActiveAccounts(accounts);

        Pattern pat = Pattern.compile("[\\s]?User:\\s*(.*)");
        Log.debug(qanswer.getQuestion().getHeaders());
        Matcher matcher = pat.matcher(qanswer.getQuestion().getHeaders());
        String user = "";
        if (matcher.find()) {
            user = matcher.group(1);
        }

        return activeAccounts.get(user);
    }

    /**
     * Resolves the subproject first and then reads its accounts through the cache by way of load.
     */
    private Map<String, SocialAccount> loadAllAccounts(int subprojectId) throws Exception {
        Subproject sub = API.getClientAPI().getSubprojectAPI().load(subprojectId);
        return load(sub.getId());
    }

    public AbstractSocialChannelPage getSubprojectSocialChannelPage(int subprojectId) {
        return new SubprojectTwitter(subprojectId);
    }

    /**
     * Sends the subproject id and the accounts as a two-element list, and the server's Boolean
     * reply is the result. The cache is cleared in finally, so even a failed or throwing store
     * forces fresh loads.
     */
    @Override
    public boolean store(int subprojectId, List<SocialAccount> accounts) throws Exception {
        try {
            ArrayList<Object> data = new ArrayList<Object>();
            data.add(subprojectId);
            data.add(accounts);
            return (Boolean) API.getClientAPI().getConnectionAPI()
                            .exchange("twitter_store", "twitter_store", 0, data);
        } finally {
            twitterCache.invalidateAll();
        }
    }

    /**
     * Unwraps ExecutionException so that callers see the loader's own exception when it is an
     * Exception; otherwise the ExecutionException itself is thrown.
     */
    @Override
    public Map<String, SocialAccount> load(int subprojectId) throws Exception {
        try {
            return twitterCache.get(subprojectId);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    public int getType() {
        return TYPE;
    }

    /**
     * This override, the other two preView overrides and the one for AccountDataPanel only
     * delegate to the base class.
     */
    @Override
    public boolean preView(NewMailFrame frame) {
        return super.preView(frame);
    }

    @Override
    public boolean preView(AnswerHeader header) {
        return super.preView(header);
    }

    @Override
    public boolean preView(AnswerEmail answerEmail) {
        return super.preView(answerEmail);
    }

    public String getName() {
        return "Twitter";
    }

    /**
     * "def", in any case, falls back to "n". Abbreviation "X" loads
     * /de/zalronix/mediatrix/channel/icon/twitter_x.png.
     */
    public ImageIcon getImageIcon(String abbreviation) {
        // The comparison calls toLowerCase, so abbreviation must not be null.
        if (abbreviation.toLowerCase().equals("def")) {
            Log.debug(getName() + ": abbrevation not found " + abbreviation);
            abbreviation = "n";
        }
        return new ImageIcon(this.getClass().getResource(
                "/de/zalronix/mediatrix/channel/icon/" + getName().toLowerCase() + "_"
                        + abbreviation.toLowerCase() + ".png"));
    }

    /**
     * Overlays the abbreviation's channel icon on the given icon through AttachedIcon.
     */
    public Icon getAttachedIcon(Icon icon, String abbreviation) {
        return new AttachedIcon(icon, getImageIcon(abbreviation));
    }

    /**
     * Filters the cached map for the subproject down to its active accounts through
     * getActiveAccounts.
     */
    public Map<String, SocialAccount> loadActive(int subprojectId) throws Exception {
        return getActiveAccounts(load(subprojectId));
    }

    /**
     * Merges the active accounts of every subproject of the project into one map; when two
     * subprojects share an account key, the one loaded later replaces the earlier one.
     */
    public Map<String, SocialAccount> loadActiveFromProject(int projectId) throws Exception {
        Map<String, SocialAccount> result = new HashMap<String, SocialAccount>();
        for (SubprojectInfo info : API.getClientAPI().getSubprojectAPI()
                .loadSubprojectInfo(projectId, false)) {
            Map<String, SocialAccount> allAccounts = loadActive(info.getId());
            result.putAll(allAccounts);
        }
        return result;
    }

    @Override
    public boolean preView(AccountDataPanel acoountpanel) {
        return super.preView(acoountpanel);
    }

    /**
     * Supplies the Twitter account panel that is injected into the given account data panel.
     */
    public IAccountPanelInjection<Account> getAccountPanel(AccountDataPanel acoountpanel) {
        return new TwitterAccountPanel(acoountpanel);
    }

    /**
     * Sends the project id and the account string as a two-element list to the server's test
     * action and returns its String reply as is; the cache is not touched here.
     */
    public String testAccount(int projectId, String account) {
        List<Object> data = new ArrayList<Object>();
        data.add(projectId);
        data.add(account);
        return (String) API.getClientAPI().getConnectionAPI()
                .exchange("twitter_testaccount", "twitter_testAccount", 0, data);
    }
}
