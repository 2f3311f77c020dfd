/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.interfaces.designer;

import de.zalronix.contex.dba.TransactionException;

import java.util.Hashtable;

/** Runs designer processes of a master. */
public interface IRemoteDesigner {

    /** Runs the process with the given id on the given parameters. */
    ProcessResult execute(long processId, String masterName, Hashtable parameters) throws TransactionException;
}
