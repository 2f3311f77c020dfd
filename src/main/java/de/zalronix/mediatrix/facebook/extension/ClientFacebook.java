/*
 * Connects the Facebook social channel to the client: it picks a Facebook account for a new post
 * or a reply, marks the outgoing message with that account and this channel's type, and sends it
 * through the client API. Account maps for each subproject come from the server through a static
 * cache that all instances share. FacebookLoader fills the cache, and store empties it. Replies
 * first try the account named in the question's User header and fall back to getAccount. Failed
 * replies in prefetch mode go to the exception queue.
 */
package de.zalronix.mediatrix.facebook.extension;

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
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.SubprojectInfo;
import de.zalronix.mediatrix.data.channel.social.SocialAccount;
import de.zalronix.mediatrix.facebook.FacebookAccountPanel;
import de.zalronix.mediatrix.facebook.SubprojectFacebook;
import de.zalronix.mediatrix.modules.businessrules.MXClientExtension;
import de.zalronix.mediatrix.modules.businessrules.MXMediaChannel;
import de.zalronix.mediatrix.modules.channel.social.ClientBaseSocialChannel;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.modules.wizard.account.AccountDataPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;

@MXMediaChannel
@MXClientExtension(prefix = "facebook_")
public class ClientFacebook extends ClientBaseSocialChannel implements ICSocialChannel {
	static private FacebookLoader INSTANCE_FACEBOOK_LOADER = new FacebookLoader();
	/**
	 * The key is a subproject id. An entry is dropped one hour after its last read or write, so
	 * idle account lists are fetched again from the server.
	 */
	static private LoadingCache<Integer, Map<String, SocialAccount>> facebookCache = CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).build(INSTANCE_FACEBOOK_LOADER);
	static public int TYPE = 9;

	/**
	 * This sends only when the selected item is a SubprojectInfo and an account is chosen;
	 * otherwise it returns false without sending.
	 */
	public boolean publish(NewMailFrame frame) throws Exception {
		Object obj = frame.getSelected();
		if (obj instanceof SubprojectInfo) {
			frame.setSubproject((SubprojectInfo) obj);
			SocialAccount account = getAccount(frame, loadAllAccounts(frame.getQuestion().getSubprojectId()), new ImageIcon(LayoutFactory.getLayout().getImage("MX_FACEBOOK")));
			if (account != null) {
				// The sender address is built from the account name, so an account named "MyPage"
				// gives "facebook_MyPage".
				String email = "facebook_" + account.getName();
				initNewMail(frame, account, email);
				frame.getQuestion().setType(getType());
				return frame.sendEmail();
			}
		}
		return false;
	}

	public boolean publish(QuestionAnswer qanswer) throws Exception {
		boolean success = false;
		// A reply reuses the active account named in the original question's headers, so the user
		// is only asked through getAccount when no such account is found.
		SocialAccount account = getAccountFromHeaders(qanswer);
		if (account == null) {
			account = getAccount(qanswer, loadAllAccounts(qanswer.getQuestion().getSubprojectId()), new ImageIcon(LayoutFactory.getLayout().getImage("MX_FACEBOOK")));
		}
		if (account != null) {
			Answer answer = qanswer.getAnswer();
			initHeadersAndBody(account, answer);
			// This appends a CRLF-terminated Comment header holding the question's message id with
			// every "@" removed, so "abc@def" becomes "Comment:abcdef".
			answer.setHeaders(answer.getHeaders() + "Comment:" + qanswer.getQuestion().getMessageId().replaceAll("@", "") + "\r\n");
			answer.setType(getType());
			success = API.getClientAPI().getAnswerAPI().send(answer);
			// A failed send in prefetch mode is not lost. The question is queued together with its
			// current workflow and global status, so that those states can be restored.
			if (!success && qanswer.isPrefetchMode()) {
				// Put to Exception Queue
				String stateToRecover = qanswer.getQuestion().getStatus(); // Workflow Status
				String globalStateToRecover = qanswer.getQuestion().getGlobalStatus();
				WaitQueue.addToExceptionQueue(qanswer.getQuestion(), stateToRecover, globalStateToRecover);
			}
		}
		return success;
	}

	private SocialAccount getAccountFromHeaders(QuestionAnswer qanswer) throws Exception {
		Map<String, SocialAccount> accounts = loadAllAccounts(qanswer.getQuestion().getSubprojectId());
		Map<String, SocialAccount> activeAccounts = getActiveAccounts(accounts);
		Log.debug(qanswer.getQuestion().getHeaders());
		// Java's "." does not cross line terminators, so the capture ends at the line break. Only
		// the first User line is used: "User: MyPage\r\n" yields "MyPage".
		Pattern pat = Pattern.compile("[\\s]?User:\\s*(.*)");
		Matcher matcher = pat.matcher(qanswer.getQuestion().getHeaders());
		String user = "";
		if (matcher.find()) {
			user = matcher.group(1);
		}
		// Only active accounts are searched. If no name was found, the empty string is looked up,
		// and a null result sends publish to its fallback.
		return activeAccounts.get(user);
	}

	public AbstractSocialChannelPage getSubprojectSocialChannelPage(int subprojectId) {
		return new SubprojectFacebook();
	}

	public void register() {
		Log.debug("Facebook registered");
	}

	@Override
	public boolean store(int subprojectId, List<SocialAccount> channels) throws Exception {
		try {
			List<Object> data = new ArrayList<Object>();
			data.add(subprojectId);
			data.add(channels);
			return (Boolean) API.getClientAPI().getConnectionAPI().exchange("facebook_store", "facebook_store", 0, data);
		} finally {
			// This runs in finally, so the cache is cleared even when the exchange throws. The
			// next load fetches fresh data from the server.
			facebookCache.invalidateAll();
		}
	}

	@Override
	public Map<String, SocialAccount> load(int subprojectId) throws Exception {
		try {
			return facebookCache.get(subprojectId);
		} catch (ExecutionException e) {
			// Checked exceptions from the loader arrive wrapped in ExecutionException. Rethrowing
			// the cause gives callers the server exception itself.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;

		}
	}

	public int getType() {
		return TYPE;
	}

	public Map<String, SocialAccount> loadAllAccounts(int subprojectId) throws Exception {
		// The subproject is loaded first, and the id it reports becomes the cache key.
		Subproject sub = API.getClientAPI().getSubprojectAPI().load(subprojectId);
		return load(sub.getId());
	}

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

		return "Facebook";
	}

	public ImageIcon getImageIcon(String abbreviation) {
		// Any casing of "def" is mapped to the standard image "n".
		if (abbreviation.toLowerCase().equals("def")) {
			Log.debug(getName() + ": abbrevation not found " + abbreviation);
			// Abbreviation for standard image
			abbreviation = "n";
		}

		// For example, "X" loads /de/zalronix/mediatrix/channel/icon/facebook_x.png.
		return new ImageIcon(getClass().getResource("/de/zalronix/mediatrix/channel/icon/" + getName().toLowerCase() + "_" + abbreviation.toLowerCase() + ".png"));

	}

	public Icon getAttachedIcon(Icon icon, String abbreviation) {

		return new AttachedIcon(icon, getImageIcon(abbreviation));
	}

	public Map<String, SocialAccount> loadActive(int subprojectId) throws Exception {

		return getActiveAccounts(load(subprojectId));
	}

	@Override
	public boolean preView(final AccountDataPanel acoountpanel) {

		return super.preView(acoountpanel);
	}

	public IAccountPanelInjection<Account> getAccountPanel(final AccountDataPanel acoountpanel) {

		return new FacebookAccountPanel(acoountpanel);
	}

	/**
	 * Merges the active accounts of every subproject of the project. When a name occurs in several
	 * subprojects, the account from the last one wins.
	 */
	public Map<String, SocialAccount> loadActiveFromProject(int projectId) throws Exception {
		Map<String, SocialAccount> result = new HashMap<String, SocialAccount>();
		for (SubprojectInfo info : API.getClientAPI().getSubprojectAPI().loadSubprojectInfo(projectId, false)) {
			Map<String, SocialAccount> allAccounts = loadActive(info.getId());
			result.putAll(allAccounts);
		}

		return result;
	}

	public String testAccount(int projectId, String account) {
		List<Object> data = new ArrayList<Object>();
		data.add(projectId);
		data.add(account);
		// The server checks the account name for the given project and returns its result as a
		// string.
		return (String) API.getClientAPI().getConnectionAPI().exchange("facebook_testaccount", "facebook_testAccount", 0, data);
	}

}
