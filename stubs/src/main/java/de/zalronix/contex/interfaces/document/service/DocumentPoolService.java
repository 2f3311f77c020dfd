/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.interfaces.document.service;

import de.zalronix.contex.dba.TransactionException;
import de.zalronix.contex.dbo.designer.STATUS;

/** The pool of documents waiting for or done with processing. */
public interface DocumentPoolService {

    void setUser(long documentPoolId, String loginName) throws TransactionException;

    void setStatus(long documentPoolId, STATUS status, boolean force) throws TransactionException;

    boolean setComment(long documentPoolId, String comment) throws TransactionException;
}
