package de.zalronix.mediatrix.api.interfaces.channel.social;

import de.zalronix.mediatrix.client.dialog.objects.answer.AnswerEmail;
import de.zalronix.mediatrix.client.dialog.objects.answer.AnswerHeader;
import de.zalronix.mediatrix.client.dialog.operate.QuestionAnswer;
import de.zalronix.mediatrix.client.dialog.util.newmail.NewMailFrame;
import de.zalronix.mediatrix.data.channel.social.SocialAccount;
import de.zalronix.mediatrix.modules.wizard.account.AccountDataPanel;

import java.util.List;
import java.util.Map;

/** The client side of a social channel: its accounts per subproject and how the mail windows show it. */
public interface ICSocialChannel {

    int getType();

    Map<String, SocialAccount> load(int subprojectId) throws Exception;

    boolean store(int subprojectId, List<SocialAccount> accounts) throws Exception;

    /** @return the channel's tab in the subproject settings: its accounts of the subproject */
    AbstractSocialChannelPage getSubprojectSocialChannelPage(int subprojectId);

    /** Sends the page's answer from one of the channel's accounts; true when it was sent. */
    boolean publish(QuestionAnswer qanswer) throws Exception;

    /** Sends the window's new message from one of the channel's accounts; true when it was sent. */
    boolean publish(NewMailFrame frame) throws Exception;

    boolean preView(NewMailFrame frame);

    boolean preView(AnswerHeader header);

    boolean preView(AnswerEmail answerEmail);

    boolean preView(AccountDataPanel accountPanel);
}
