/*
 * Declares the escalation rule hooks: three methods, one per level, each return a List<Question>
 * for a given Project and Subproject, and zwischenbescheidSenden takes a level number together
 * with ids.
 */
package de.zalronix.mediatrix.api.interfaces.businessrules.server;

import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import java.sql.Connection;
import java.util.List;
import de.zalronix.mediatrix.api.interfaces.businessrules.client.BRAnnotation;

/** Rules of the escalation daemon: which questions escalate and interim replies. */
@BRAnnotation(displayName = "EscalationDemon", isServer = true)
public interface IServerEscalationDemon {

    List<Question> escalateLevelOne(Connection con, Project project, Subproject subproject) throws Exception;

    List<Question> escalateLevelTwo(Connection con, Project project, Subproject subproject) throws Exception;

    List<Question> escalateLevelThree(Connection con, Project project, Subproject subproject) throws Exception;

    /**
     * Unlike the escalateLevel methods, this receives only ints: the level, the subproject id and
     * a List<Integer> of question ids, so a rule that needs the objects must load them through con
     * itself.
     */
    void zwischenbescheidSenden(Connection con, int level, int subprojectId, List<Integer> questionIds) throws Exception;
}
