package de.zalronix.mediatrix.client.connect;

import de.zalronix.contex.interfaces.designer.IClientContex;
import de.zalronix.mediatrix.api.API;

/**
 * Aktionen des Service-Centers auf den Fragen eines Dokuments des Pools (manuelle Nachbearbeitung): loeschen,
 * wiederherstellen, Prioritaet aendern. Wird vom Designer-Pool per Klassenname erzeugt.
 */
public class ClientContexActions implements IClientContex {

    public void deleteByDocumentPoolId(long documentPoolId) {
        API.getClientAPI().getConnectionAPI().exchange("Question", "setDeletedByExtra1", 1,
                new Object[] { documentPoolId });
    }

    public void undeleteByDocumentPoolId(long documentPoolId) {
        API.getClientAPI().getConnectionAPI().exchange("Question", "setUndeletedByExtra1", 1,
                new Object[] { documentPoolId });
    }

    public void changePrioByDocumentPoolId(long documentPoolId, int priority) {
        API.getClientAPI().getConnectionAPI().exchange("Question", "changePriorityByExtra2", 1,
                new Object[] { documentPoolId, priority });
    }
}
