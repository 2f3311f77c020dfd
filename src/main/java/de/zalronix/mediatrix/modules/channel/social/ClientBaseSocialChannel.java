package de.zalronix.mediatrix.modules.channel.social;

import de.zalronix.mediatrix.api.interfaces.extensions.IAccountPanelInjection;
import de.zalronix.mediatrix.client.dialog.objects.answer.AnswerEmail;
import de.zalronix.mediatrix.client.dialog.objects.answer.AnswerHeader;
import de.zalronix.mediatrix.client.dialog.operate.QuestionAnswer;
import de.zalronix.mediatrix.client.dialog.util.newmail.NewMailFrame;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.channel.social.SocialAccount;
import de.zalronix.mediatrix.modules.businessrules.DefaultMediatrixClientExtension;
import de.zalronix.mediatrix.modules.wizard.account.AccountDataPanel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Client side base of a social channel extension: choosing the account to publish with and
 * preparing the message for the server, which finds the account again by the "Account" header.
 */
public abstract class ClientBaseSocialChannel extends DefaultMediatrixClientExtension {

    /** @return the active accounts of the map, under the same names */
    protected Map<String, SocialAccount> getActiveAccounts(Map<String, SocialAccount> accounts) {
        Map<String, SocialAccount> result = new LinkedHashMap<String, SocialAccount>();
        for (Map.Entry<String, SocialAccount> entry : accounts.entrySet()) {
            if (entry.getValue() != null && entry.getValue().isActive()) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /** Account for a new message: the only active one, or the one the user picks; null if none. */
    protected SocialAccount getAccount(NewMailFrame frame, Map<String, SocialAccount> accounts, ImageIcon icon) {
        return chooseAccount(frame, accounts, icon);
    }

    /** Account for an answer: the only active one, or the one the user picks; null if none. */
    protected SocialAccount getAccount(QuestionAnswer qanswer, Map<String, SocialAccount> accounts, ImageIcon icon) {
        return chooseAccount(null, accounts, icon);
    }

    private SocialAccount chooseAccount(Component parent, Map<String, SocialAccount> accounts, ImageIcon icon) {
        Map<String, SocialAccount> active = getActiveAccounts(accounts);
        if (active.isEmpty()) {
            JOptionPane.showMessageDialog(parent, "No active " + getName() + " account", getName(),
                    JOptionPane.WARNING_MESSAGE, icon);
            return null;
        }
        if (active.size() == 1) {
            return active.values().iterator().next();
        }
        List<String> names = new ArrayList<String>(active.keySet());
        Collections.sort(names);
        Object selected = JOptionPane.showInputDialog(parent, "Account", getName(), JOptionPane.QUESTION_MESSAGE,
                icon, names.toArray(), names.get(0));
        return selected == null ? null : active.get(selected);
    }

    /** Marks the new message of the frame as sent from the account (sender address email). */
    protected void initNewMail(NewMailFrame frame, SocialAccount account, String email) {
        Question question = frame.getQuestion();
        question.setFrom(email);
        question.setHeaders(accountHeader(account));
    }

    /** Marks the answer as sent from the account and makes its body plain text, as posts are. */
    protected void initHeadersAndBody(SocialAccount account, Answer answer) {
        answer.setFrom(getName().toLowerCase() + "_" + account.getName());
        answer.setHeaders(accountHeader(account));
        String contentType = answer.getContentType();
        if (contentType != null && contentType.toLowerCase().contains("html") && answer.getBody() != null) {
            Document doc = Jsoup.parse(answer.getBody());
            doc.select("br").append("\\n");
            doc.select("p, div").prepend("\\n");
            answer.setBody(doc.text().replace("\\n", "\n").trim());
            answer.setContentType("text/plain");
        }
    }

    private String accountHeader(SocialAccount account) {
        return "Account:" + account.getName() + "\r\n";
    }

    /** Hook before the host shows a new-message window of this channel; true: show it (nothing to adapt). */
    public boolean preView(NewMailFrame frame) {
        return true;
    }

    /** Hook before the host shows the answer header of this channel; true: show it (nothing to adapt). */
    public boolean preView(AnswerHeader header) {
        return true;
    }

    /** Hook before the host shows an answer of this channel; true: show it (nothing to adapt). */
    public boolean preView(AnswerEmail answerEmail) {
        return true;
    }

    /** Hook before the host shows the account wizard page of this channel; true: show it (nothing to adapt). */
    public boolean preView(AccountDataPanel accountPanel) {
        return true;
    }

    /** The channel's rows on the account page (a mail account with the channel's protocol). */
    public abstract IAccountPanelInjection<Account> getAccountPanel(AccountDataPanel accountPanel);
}
