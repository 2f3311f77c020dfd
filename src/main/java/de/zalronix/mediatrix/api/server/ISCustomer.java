/*
 * Declares customer persistence over a caller-supplied Connection: building a Customer from a
 * ResultSet, lookup by email and project, question, external id or id, stepping through a
 * project's customers, session locking, storing, single-column updates, email flags, keywords and
 * case listings. Every method declares SQLException.
 */
package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Keyword;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/** Server API of ServerCustomer, as its callers use it. */
public interface ISCustomer {

    Customer createCustomer(Connection con, ResultSet rs) throws SQLException;

    boolean delete(Connection con, Customer customer) throws SQLException;

    /**
     * Takes the same parameters as findCustomer2 but returns an int instead of a Customer.
     */
    int findCustomer(Connection con, String emailaddress, int projectId) throws SQLException;

    Customer findCustomer2(Connection con, String emailaddress, int projectId) throws SQLException;

    List<Customer> findCustomerInEmails(Connection con, String email) throws SQLException;

    Customer findFromQuestion(Connection con, int questionId, int projectId) throws SQLException;

    Customer getCustomer(Connection con, String emailaddress, int projectId) throws SQLException;

    int getFirstCustomerByProject(Connection con, int projectId) throws SQLException;

    /**
     * Takes a customer id and returns an int. Together with getFirstCustomerByProject, a caller
     * traverses a project's customers one call at a time.
     */
    int getNextCustomerByProject(Connection con, int projectId, int customerId) throws SQLException;

    Customer load(Connection con, int id) throws SQLException;

    /**
     * subprojectId is a String here, while the other ids are ints. The three booleans are
     * positional, so swapping withConstraint, openedCases and export still compiles.
     */
    List<Case> loadCases(Connection con, int customerId, String subprojectId, boolean withConstraint, boolean openedCases, boolean export) throws SQLException;

    Customer loadExtID(Connection con, String externalId) throws SQLException;

    Customer releaseLock(Connection con, Customer customer, String sessionid) throws SQLException;

    void setCustomerEmailFlags(Connection con, Customer customer, String email, boolean onOff) throws SQLException;

    /**
     * setLock and releaseLock take the session id as a String and return a Customer rather than a
     * flag.
     */
    Customer setLock(Connection con, Customer customer, String sessionid) throws SQLException;

    /**
     * The deamon boolean is passed positionally with the Customer.
     */
    boolean store(Connection con, Customer myCustomer, boolean deamon) throws SQLException;

    /**
     * The column is named by a String and the value passed as Object, so the compiler checks
     * neither the column name nor the value type.
     */
    boolean updateCustomer(Connection con, int customerid, String column, Object value) throws SQLException;

    List<Keyword> getKeywords(Connection con, int id) throws SQLException;

    int getFirstCustomerByEmail(Connection con, String emailAddress) throws SQLException;
}
