/*
 * Declares the client's calls for subprojects: loading one by id or by question, info lists of a
 * project, the subproject's operators, and storing.
 */
package de.zalronix.mediatrix.api.client;

import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.SubprojectInfo;
import java.util.List;

/** Client API: Subprojects as the client reads them. */
public interface ICSubproject {

    Subproject load(int subprojectId);

    SubprojectInfo loadinfo(int subprojectId);

    List<SubprojectInfo> loadSubprojectInfo(int projectId);

    List<SubprojectInfo> loadSubprojectInfo(int projectId, boolean all);

    List<SubprojectInfo> loadSubprojectInfo(ProjectInfo project);

    /**
     * Works on the given Subproject and reports only a boolean, unlike the loads that return a
     * list.
     */
    boolean loadOperator(Subproject subproject);

    Subproject loadSubprojectFromQuestion(Question question);

    boolean store(Subproject subproject);
}
