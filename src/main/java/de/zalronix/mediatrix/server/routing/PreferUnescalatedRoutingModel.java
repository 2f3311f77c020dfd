/*
 * Prefers questions that have not been escalated, under routing id 3 and the name Unescalated.
 * loadNextQuestion serves both getNextQuestion and prefetchQuestion, which pass false and true
 * respectively as its prefetchMode flag. It first runs the processing API's classic selection with
 * an extra condition on frage.eskstufe. Only if that finds nothing does it repeat the selection
 * without the condition.
 */
package de.zalronix.mediatrix.server.routing;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.routing.RoutingModel;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.modules.businessrules.MXRoutingModel;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.server.connect.NoQuestionsWaitingException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

@MXRoutingModel
public class PreferUnescalatedRoutingModel implements RoutingModel {

    private static final long serialVersionUID = 6064755829327078596L;

    @Override
    public String getName() {
	return "Unescalated";
    }

    public int getRoutingId() {
	return 3;
    }

    @Override
    public Question getNextQuestion(Connection con, int id, Operator miar, String zustaendig, List<Integer> sprachen, List<Integer> doctypen, int benachrichtigung_option, int benachrichtigung_kundenid,
	    long benachrichtigung_fragedate, String rolle) throws SQLException {
	return loadNextQuestion(con, id, miar, zustaendig, sprachen, doctypen, benachrichtigung_option, benachrichtigung_kundenid, benachrichtigung_fragedate, rolle, false);
    }

    public Question loadNextQuestion(Connection con, int id, Operator miar, String zustaendig, List<Integer> sprachen, List<Integer> doctypen, int benachrichtigung_option, int benachrichtigung_kundenid,
	    long benachrichtigung_fragedate, String rolle, boolean prefetchMode) throws SQLException {
	Question ergebnis = null;
	Log.message("UE:> UnescalatedRouting");
	// The fragment frage.eskstufe = 0 AND limits the search to escalation level 0; it ends in AND
	// so further conditions can follow it.
	ergebnis = API.getServerAPI().getProcessingAPI().getNextQuestionDefaultClassic(con, id, miar, zustaendig, sprachen, doctypen, benachrichtigung_option, benachrichtigung_kundenid, benachrichtigung_fragedate,
		rolle, "frage.eskstufe = 0 AND", prefetchMode);
	if (ergebnis == null) {
	    // Fallback
	    return API.getServerAPI().getProcessingAPI().getNextQuestionDefaultClassic(con, id, miar, zustaendig, sprachen, doctypen, benachrichtigung_option, benachrichtigung_kundenid, benachrichtigung_fragedate,
		    rolle, prefetchMode);
	} else {
	    // Only a filtered hit is logged; a fallback result returns before this line without
	    // logging.
	    Log.message("Nicht eskalierte gefunden: " + ergebnis.getSubject());
	}
	return ergebnis;
    }

    @Override
    public Question prefetchQuestion(Connection con, int id, Operator miar, String zustaendig, List<Integer> sprachen, List<Integer> doctypen, int benachrichtigungOption, int benachrichtigungKundenid,
	    long benachrichtigungFragedate, String rolle) throws SQLException, NoQuestionsWaitingException {
	return loadNextQuestion(con, id, miar, zustaendig, sprachen, doctypen, benachrichtigungOption, benachrichtigungKundenid, benachrichtigungFragedate, rolle, true);
    }

    public void register() {
	// Do nothing

    }

    public boolean prefetchAllowed() {
	return true;
    }

}
