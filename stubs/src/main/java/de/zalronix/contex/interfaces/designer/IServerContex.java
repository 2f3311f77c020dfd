/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.interfaces.designer;

import de.zalronix.contex.impl.document.CDocumentContainer;
import de.zalronix.contex.interfaces.document.CDocument;
import de.zalronix.contex.interfaces.extag.TagMatch;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.List;

/** What the engine's processes call on the host program: store results, hold and release them. */
public interface IServerContex {

    boolean deleteByProcessId(long processId);

    int getEmailIdByProcessId(long processId);

    boolean holdByProcessId(long processId);

    boolean unholdByProcessId(long processId);

    boolean store(Connection con, String unitName, String proname, String subproname, String title, String body, TagMatch tagMatch,
            String docType, String kundenID, int ref, byte[] xml, Hashtable<String, String> keywords, String brackets, String header,
            CDocumentContainer<CDocument> imgDokContainer) throws Exception;

    int storeForException(Connection con, String unitName, String projectName, String subprojectName, String title, String body,
            TagMatch tagMatch, String customerId, int stateId, byte[] xml, Hashtable<String, String> keywords, String bracket,
            String tempHeader, CDocumentContainer<CDocument> imgCDokument, String clusterHandler, String profileId, Long orderId,
            String initParameter, String exceptionType) throws Exception;

    boolean storeMail(Connection con, String unitName, String proname, String subproname, String bodytext, String customerId, int ref,
            String title, Hashtable keywords, List<String> imagenames, List<byte[]> imagebytes, int type, TagMatch tagmatch)
            throws Exception;

    CDocumentContainer<CDocument> loadFromException(Connection con, int questionId) throws Exception;
}
