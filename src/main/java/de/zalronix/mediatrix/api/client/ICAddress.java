package de.zalronix.mediatrix.api.client;

import de.zalronix.mediatrix.data.Address;
import java.util.List;

/** Client API: The address book of a project. */
public interface ICAddress {

    List<Address> loadAddressbook(int projectId);
}
