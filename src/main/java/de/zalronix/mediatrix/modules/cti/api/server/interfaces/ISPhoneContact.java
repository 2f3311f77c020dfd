/*
 * Declares the server-side data operations of the phone contact module: loading and storing a
 * PhoneContactConfig, text object id assignments and forms, and several customer lookups. Every
 * method takes an open JDBC Connection from the caller. Only the config, text-object-id and
 * form-loading methods declare SQLException.
 */
package de.zalronix.mediatrix.modules.cti.api.server.interfaces;

import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObjectInfo;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.modules.cti.PhoneContactConfig;
import de.zalronix.mediatrix.modules.cti.PhoneContactSearchCustomer;
import de.zalronix.mediatrix.modules.cti.dialog.FormularStore;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ISPhoneContact
{

  public PhoneContactConfig loadPhoneContactConfig (Connection con,int configid) throws SQLException;
  public boolean storePhoneContactConfig (Connection con,PhoneContactConfig obj) throws SQLException;
  public boolean storeTextObjectIds (Connection con,Map<Integer,Set<Integer>> newtextObjectIds) throws SQLException;
  public List<ITextObjectInfo> loadFormsInfo (Connection con,int projectid) throws SQLException;
  public List<ITextObject> loadForms (Connection con,int projectid) throws SQLException;
  public Customer loadCustomerFromCaseId (Connection con, PhoneContactSearchCustomer sc);
  public Customer getCustomerFromQuestionId (Connection con, PhoneContactSearchCustomer sc);  
  public List<Customer> getCustomerFromPosition (Connection con, PhoneContactSearchCustomer sc);
  public List<Customer> getCustomerByCompany (Connection con,PhoneContactSearchCustomer sc);
  /**
   * Unlike most lookups, getCustomerByPhone and getCustomerFromExtId take a Customer as the search
   * template rather than a PhoneContactSearchCustomer.
   */
  public List<Customer> getCustomerByPhone (Connection con,Customer customer);
  public boolean storeForms (Connection con,FormularStore store) ;
  public List<Customer> getCustomerByCountry (Connection con,PhoneContactSearchCustomer sc);
  public List<Customer> getCustomerFromExtId (Connection con,Customer customer);

  /**
   * Takes untyped search parameters as an Object array, so their order and types are not fixed by
   * this signature.
   */
  public List<Customer> searchCustomerAnd (Connection con,Object[] param);
}
