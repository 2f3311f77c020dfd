/* Stand-in for the library management of the text-analysis engine (outside code): the service interface. */
package de.zalronix.libraries.server.api;

import de.zalronix.contex.dba.TransactionException;

import java.util.List;

/** Lists and hands out the libraries (jars) stored for a master. */
public interface LibraryManagementService {

    List<LibraryInformation> listLibraries(String masterName, int type) throws TransactionException;

    byte[] getLibrary(LibraryInformation library) throws TransactionException;
}
