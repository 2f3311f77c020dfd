package de.zalronix.mediatrix.api.client;

import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ProjectInfo;
import java.util.List;

/** Client API: Projects as the client reads them. */
public interface ICProject {

    Project load(int projectId);

    ProjectInfo loadinfo(int projectId);

    List<ProjectInfo> loadProjectInfos();

    List<Project> loadProjects();

    boolean isAllHTMLeMailSendAllowed();

    boolean store(Project project);

    /** Puts the project's mail accounts into it (Project.getAccounts); store keeps exactly those. */
    boolean loadAccounts(Project project);
}
