/*
 * Holds one customer row of a search result as a serializable bean: name, salutation, postcode,
 * city, up to four mail addresses and the customer id, each read and written through a plain
 * getter and setter pair.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Customer as shown in a search result list. */
public class CustomerPreview implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * String fields default to null, not to an empty string, so code that renders them must handle
     * null.
     */
    private String city;
    private String email;
    /**
     * email2 to email4 are independent slots; nothing here moves a value up when an earlier one is
     * empty.
     */
    private String email2;
    private String email3;
    private String email4;
    private String firstname;
    private String name;
    private String postcode;
    private String salutation;
    /**
     * Defaults to 0 until setId runs.
     */
    private int id;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail2() {
        return email2;
    }

    public void setEmail2(String email2) {
        this.email2 = email2;
    }

    public String getEmail3() {
        return email3;
    }

    public void setEmail3(String email3) {
        this.email3 = email3;
    }

    public String getEmail4() {
        return email4;
    }

    public void setEmail4(String email4) {
        this.email4 = email4;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getSalutation() {
        return salutation;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
