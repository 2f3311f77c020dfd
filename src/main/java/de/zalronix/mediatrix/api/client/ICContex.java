package de.zalronix.mediatrix.api.client;

import de.zalronix.mediatrix.data.ContexMaster;

import java.util.List;
import java.util.Properties;

/** Client API: Settings and masters of the text analysis engine. */
public interface ICContex {

    Properties loadContexProperties();

    List<ContexMaster> loadContexMaster(int master, String projectName);
}
