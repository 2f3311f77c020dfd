/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.interfaces.designer;

/** What the service center calls on the host client for a document of the pool. */
public interface IClientContex {

    void deleteByDocumentPoolId(long documentPoolId) throws Exception;

    void undeleteByDocumentPoolId(long documentPoolId) throws Exception;

    void changePrioByDocumentPoolId(long documentPoolId, int priority) throws Exception;
}
