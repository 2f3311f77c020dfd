package de.zalronix.mediatrix.api.client;

import de.zalronix.mediatrix.data.Call;

import java.util.List;

/** Client API: Calls of a customer. */
public interface ICCall {

    List<Call> loadCallsFromCustomer(int customerId);
}
