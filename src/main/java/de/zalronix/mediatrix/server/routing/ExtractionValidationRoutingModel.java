/*
 * Picks the next question for extraction validation, identified by routing id 6 and a display name
 * read from the Routing resource bundle. Both fetch paths delegate to the inherited internal
 * helpers of AbstractValidationRoutingModel with the status pair wiedervorlage-extraktion and
 * extraktion. A normal fetch also drops the returned question's id from the inherited
 * uncompletedQuestions collection, while a prefetch leaves it there.
 */
package de.zalronix.mediatrix.server.routing;

import de.zalronix.base.MediatrixServerBundle;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.modules.businessrules.MXRoutingModel;
import de.zalronix.mediatrix.server.connect.NoQuestionsWaitingException;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.ResourceBundle;

@MXRoutingModel
public class ExtractionValidationRoutingModel extends AbstractValidationRoutingModel {

	private static final long serialVersionUID = 8721874154180725215L;
	/**
	 * Loaded through the shared class loader from ERPSUtil; getName reads the Routing.ExtVal key
	 * from it, and a missing key makes getName throw MissingResourceException.
	 */
	private final ResourceBundle bundle = MediatrixServerBundle.getBundle("de/zalronix/mediatrix/server/routing/Routing", ERPSUtil.myClassLoader);

	@Override
	public String getName() {
		return bundle.getString("Routing.ExtVal");
	}

	@Override
	public int getRoutingId() {
		return 6;
	}

	@Override
	public Question getNextQuestion(Connection con, int id, Operator miar, String zustaendig, List<Integer> sprachen, List<Integer> doctypen,
			int benachrichtigungOption, int benachrichtigungKundenid, long benachrichtigungFragedate, String rolle) throws SQLException, NoQuestionsWaitingException {
		Question nextQuestionInternal = super
				.getNextQuestionInternal(con, id, miar, zustaendig, sprachen, doctypen, benachrichtigungOption, benachrichtigungKundenid, benachrichtigungFragedate, rolle,
						"wiedervorlage-extraktion", "extraktion");
		if (nextQuestionInternal != null) {
			// Boxing the id makes the call remove by value, which matters if the collection is a
			// List, where remove(int) would remove by index.
			uncompletedQuestions.remove(Integer.valueOf(nextQuestionInternal.getId()));
		}
		return nextQuestionInternal;
	}

	@Override
	public Question prefetchQuestion(Connection con, int id, Operator miar, String zustaendig, List<Integer> sprachen, List<Integer> doctypen, int benachrichtigungOption,
			int benachrichtigungKundenid, long benachrichtigungFragedate, String rolle) throws SQLException, NoQuestionsWaitingException {
		// Unlike getNextQuestion, this path does not remove the prefetched question from
		// uncompletedQuestions.
		return super.prefetchQuestionInternal(con, id, miar, zustaendig, sprachen, doctypen, benachrichtigungOption, benachrichtigungKundenid, benachrichtigungFragedate, rolle,
				"wiedervorlage-extraktion", "extraktion");
	}

	public void register() {
		// Do nothing

	}

	public boolean prefetchAllowed() {
		return true;
	}

}
