package de.zalronix.mediatrix.api.client;

import de.zalronix.mediatrix.data.ContexProcess;
import java.util.List;

/** Client API: The processes of the process engine. */
public interface ICContexProcess {

    List<ContexProcess> loadProcesses(int projectId, int subprojectId, int allProcesses, boolean cache);

    /** @return the type system of the processes */
    ContexProcess loadTPX();
}
