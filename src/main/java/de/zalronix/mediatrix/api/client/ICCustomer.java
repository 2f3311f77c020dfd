/*
 * Declares the client's calls for customers: loading by id, e-mail or question, storing, reading
 * their cases, and setting and releasing a customer's lock.
 */
package de.zalronix.mediatrix.api.client;

import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Question;
import java.util.List;

/** Client API: Customers as the client reads, stores and locks them. */
public interface ICCustomer {

    Customer load(int customerId);

    boolean store(Customer customer);

    List<Customer> loadCustomerByEmail(String email);

    Customer loadCustomerFromQuestion(Question question);

    List<Case> loadCases(Customer customer, boolean withConstraint, boolean openedCases);

    List<Case> getOpenCases(Customer customer);

    /**
     * Gives an id as an int, not a loaded Customer.
     */
    int firstCustomerByProject(int projectId);

    boolean setLock(Customer customer);

    boolean releaseLock(Customer customer);
}
