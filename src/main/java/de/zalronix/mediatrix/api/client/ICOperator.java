package de.zalronix.mediatrix.api.client;

/** Client API: Login, logout and pause of the logged-in operator. */
public interface ICOperator {

    boolean login(String loginName, String password, boolean force);

    boolean logout();

    boolean operatorPause(int subprojectId);

    boolean operatorReStart(int subprojectId, int questionId, int emailType);
}
