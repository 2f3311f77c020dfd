/* Stand-in for the library management of the text-analysis engine (outside code): the service, found through ServiceLoader. */
package de.zalronix.libraries.server.impl;

import de.zalronix.contex.dba.TransactionException;
import de.zalronix.libraries.server.api.LibraryInformation;
import de.zalronix.libraries.server.api.LibraryManagementService;

import java.util.ArrayList;
import java.util.List;

/** The stand-in engine stores no libraries for any master: the lists are empty, no library can be fetched. */
public class LibraryManagementServiceImpl implements LibraryManagementService {

    public List<LibraryInformation> listLibraries(String masterName, int type) {
        return new ArrayList<LibraryInformation>();
    }

    public byte[] getLibrary(LibraryInformation library) throws TransactionException {
        throw new TransactionException("No library " + library.getUniqueIdentifier() + " is stored");
    }
}
