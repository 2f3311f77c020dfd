/*
 * Routes questions under routing id 1, named Default, by marking the requesting operator with
 * setRouting(true) and then delegating to the processing API's getNextQuestionDefaultClassic. The
 * fetch and prefetch paths share that sequence and differ only in the final flag: false for a
 * normal fetch and true for a prefetch. Apart from marking the operator, this matches the Classic
 * model.
 */
package de.zalronix.mediatrix.server.routing;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.routing.RoutingModel;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.modules.businessrules.MXRoutingModel;
import de.zalronix.mediatrix.server.connect.NoQuestionsWaitingException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

@MXRoutingModel
public class DefaultRoutingModel implements RoutingModel {
	
	private static final long serialVersionUID = -2520056979896571351L;

	@Override
	public String getName() {
		return "Default";
	}

	public int getRoutingId() {
		return 1;
	}

	@Override
	public Question getNextQuestion(Connection con, int id, Operator miar, String zustaendig, List<Integer> sprachen, List<Integer> doctypen,
			int benachrichtigungOption, int benachrichtigungKundenid, long benachrichtigungFragedate, String rolle) throws SQLException {
		// The flag is set before delegating, so the operator is already marked when the shared
		// selection runs; the Classic model skips this step.
		miar.setRouting(true);
		return API.getServerAPI().getProcessingAPI()
				.getNextQuestionDefaultClassic(con, id, miar, zustaendig, sprachen, doctypen, benachrichtigungOption, benachrichtigungKundenid, benachrichtigungFragedate, rolle, false);
	}

	@Override
	public Question prefetchQuestion(Connection con, int id, Operator miar, String zustaendig, List<Integer> sprachen, List<Integer> doctypen, int benachrichtigungOption,
			int benachrichtigungKundenid, long benachrichtigungFragedate, String rolle) throws SQLException, NoQuestionsWaitingException {
		miar.setRouting(true);
		// The prefetch variant marks the operator in the same way and sets the trailing flag to
		// true.
		return API.getServerAPI().getProcessingAPI()
				.getNextQuestionDefaultClassic(con, id, miar, zustaendig, sprachen, doctypen, benachrichtigungOption, benachrichtigungKundenid, benachrichtigungFragedate, rolle, true);
	}

	public void register() {
		// Do nothing

	}

	public boolean prefetchAllowed() {
		return true;
	}

}
