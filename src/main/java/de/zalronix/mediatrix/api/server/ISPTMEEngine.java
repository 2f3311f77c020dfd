package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.modules.ptme.data.ProjectData;
import java.io.IOException;

/** Server API of ServerPTMEEngine, as its callers use it. */
public interface ISPTMEEngine {

    ProjectData getDataForProject(int projectid);

    void shouldLearn(Question question) throws IOException;
}
