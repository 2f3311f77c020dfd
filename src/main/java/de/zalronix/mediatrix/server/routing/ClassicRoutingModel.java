/*
 * Hands question selection for this routing model, identified by routing id 0 and the name
 * Classic, to the processing API's getNextQuestionDefaultClassic. Both getNextQuestion and
 * prefetchQuestion pass every argument through unchanged and differ only in the final flag: false
 * for a normal fetch and true for a prefetch. The model keeps no state of its own.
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
public class ClassicRoutingModel implements RoutingModel {

	private static final long serialVersionUID = 4316552847777125236L;

	@Override
	public String getName() {
		return "Classic";
	}

	public int getRoutingId() {
		return 0;
	}

	@Override
	public Question getNextQuestion(Connection con, int id, Operator miar, String zustaendig, List<Integer> sprachen, List<Integer> doctypen,
			int benachrichtigung_option, int benachrichtigung_kundenid, long benachrichtigung_fragedate, String rolle) throws SQLException {
		// The trailing false marks a normal fetch rather than a prefetch.
		return API.getServerAPI().getProcessingAPI().getNextQuestionDefaultClassic(con, id, miar, zustaendig, sprachen, doctypen, benachrichtigung_option, benachrichtigung_kundenid, benachrichtigung_fragedate, rolle, false);
	}

	@Override
	public Question prefetchQuestion(Connection con, int id, Operator miar, String zustaendig, List<Integer> sprachen, List<Integer> doctypen, int benachrichtigungOption,
			int benachrichtigungKundenid, long benachrichtigungFragedate, String rolle) throws SQLException, NoQuestionsWaitingException {
		// This is the same call as getNextQuestion with the trailing flag set to true, so the
		// selection runs in prefetch mode.
		return API.getServerAPI().getProcessingAPI().getNextQuestionDefaultClassic(con, id, miar, zustaendig, sprachen, doctypen, benachrichtigungOption, benachrichtigungKundenid, benachrichtigungFragedate, rolle,
				true);
	}

	public void register() {
		// Do nothing
		
	}

	/**
	 * Always permits prefetching, so callers may use prefetchQuestion with this model.
	 */
	public boolean prefetchAllowed() {
		return true;
	}
}
