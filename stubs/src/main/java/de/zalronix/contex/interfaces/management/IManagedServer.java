/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.interfaces.management;

import de.zalronix.contex.data.extag.ExtagTreeDescriptor;
import de.zalronix.contex.data.mcat.MCatTreeDescriptor;
import de.zalronix.contex.dba.TransactionException;
import de.zalronix.contex.dbo.adminstration.Contex_master;
import de.zalronix.contex.dbo.adminstration.Contex_subcat;
import de.zalronix.contex.dbo.designer.Designer_processdata;
import de.zalronix.contex.dbo.idig.IDig_namespaces;

import java.util.List;

/** Administration of the engine: its masters and what each master holds. */
public interface IManagedServer {

    List<Contex_master> getMasterList() throws TransactionException;

    /** The id of the master of that name, or -1 when there is none. */
    long getIdForMasterName(String name) throws TransactionException;

    /** The name of the master with that id, or null when there is none. */
    String getMasterNameForId(long id) throws TransactionException;

    void renameMaster(long id, String name) throws TransactionException;

    List<Contex_subcat> getSubcatList(long master) throws TransactionException;

    List<ExtagTreeDescriptor> getExtagTrees(long master) throws TransactionException;

    List<MCatTreeDescriptor> getMCatTrees(long master) throws TransactionException;

    List<Designer_processdata> getContexProcesses(long master) throws TransactionException;

    List<IDig_namespaces> getIDigNamespaceList(long master) throws TransactionException;
}
