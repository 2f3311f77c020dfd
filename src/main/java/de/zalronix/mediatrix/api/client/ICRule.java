package de.zalronix.mediatrix.api.client;

import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.rule.Rule;

/** Client API: The active business rules of a project for a rule interface. */
public interface ICRule {

    Rule loadActiveRule(int projectId, String interfaceName);

    Rule loadActiveRule(int projectId, String interfaceName, int type);

    Rule loadActiveRule(ProjectInfo project, String interfaceName);

    Rule loadActiveRule(ProjectInfo project, Class<?> ruleInterface);
}
