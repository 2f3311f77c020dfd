package de.zalronix.mediatrix.api.interfaces.routing;

import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.server.connect.NoQuestionsWaitingException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/** Decides which waiting question an operator gets next. */
public interface RoutingModel {

    String getName();

    /** @return the id under which the model is chosen in the project settings */
    int getRoutingId();

    Question getNextQuestion(Connection con, int id, Operator operator, String subprojectIds, List<Integer> languages,
            List<Integer> doctypes, int notificationOption, int notificationCustomerId, long notificationQuestionDate,
            String role) throws SQLException, NoQuestionsWaitingException;

    Question prefetchQuestion(Connection con, int id, Operator operator, String subprojectIds, List<Integer> languages,
            List<Integer> doctypes, int notificationOption, int notificationCustomerId, long notificationQuestionDate,
            String role) throws SQLException, NoQuestionsWaitingException;
}
