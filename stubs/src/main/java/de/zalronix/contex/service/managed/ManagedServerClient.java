/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.service.managed;

import de.zalronix.contex.data.extag.ExtagTreeDescriptor;
import de.zalronix.contex.data.mcat.MCatTreeDescriptor;
import de.zalronix.contex.dba.TransactionException;
import de.zalronix.contex.dbo.adminstration.Contex_master;
import de.zalronix.contex.dbo.adminstration.Contex_subcat;
import de.zalronix.contex.dbo.designer.Designer_processdata;
import de.zalronix.contex.dbo.idig.IDig_namespaces;
import de.zalronix.contex.interfaces.management.IManagedServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the engine's administration. The stand-in engine holds no masters: the master list is
 * empty, no name or id is known, and asking for the contents of a master fails.
 */
public class ManagedServerClient implements IManagedServer {

    public List<Contex_master> getMasterList() {
        return new ArrayList<Contex_master>();
    }

    public long getIdForMasterName(String name) {
        return -1;
    }

    public String getMasterNameForId(long id) {
        return null;
    }

    public void renameMaster(long id, String name) throws TransactionException {
        throw unknown(id);
    }

    public List<Contex_subcat> getSubcatList(long master) throws TransactionException {
        throw unknown(master);
    }

    public List<ExtagTreeDescriptor> getExtagTrees(long master) throws TransactionException {
        throw unknown(master);
    }

    public List<MCatTreeDescriptor> getMCatTrees(long master) throws TransactionException {
        throw unknown(master);
    }

    public List<Designer_processdata> getContexProcesses(long master) throws TransactionException {
        throw unknown(master);
    }

    public List<IDig_namespaces> getIDigNamespaceList(long master) throws TransactionException {
        throw unknown(master);
    }

    private static TransactionException unknown(long master) {
        return new TransactionException("No master with id " + master);
    }
}
