package de.zalronix.mediatrix.api.interfaces.channel.social;

import de.zalronix.mediatrix.client.dialog.objects.answer.AnswerEmail;
import de.zalronix.mediatrix.client.dialog.objects.answer.AnswerHeader;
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

    boolean preView(NewMailFrame frame);

    boolean preView(AnswerHeader header);

    boolean preView(AnswerEmail answerEmail);

    boolean preView(AccountDataPanel accountPanel);
}
