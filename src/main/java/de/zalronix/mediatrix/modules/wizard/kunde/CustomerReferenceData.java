/*
 * A Swing form panel with fifteen labelled text fields for a customer's master data, laid out in
 * two columns with GridBagLayout. init copies a Customer's values into the fields and commit
 * writes every field's text back through the Customer setters. check accepts the entries when a
 * name, company or e-mail is given, and setElementsEnabled switches editing for all fields. The
 * fields list, filled in constructor order, both numbers the grid rows and drives
 * setElementsEnabled.
 */
package de.zalronix.mediatrix.modules.wizard.kunde;

import de.zalronix.mediatrix.data.Customer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Wizard page "Stammdaten": the master data of a customer (name, address, phones, e-mail). */
public class CustomerReferenceData extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JTextField salutation = new JTextField(20);
    private final JTextField firstname = new JTextField(20);
    private final JTextField name = new JTextField(20);
    private final JTextField company = new JTextField(20);
    private final JTextField position = new JTextField(20);
    private final JTextField street = new JTextField(20);
    private final JTextField postcode = new JTextField(20);
    private final JTextField city = new JTextField(20);
    private final JTextField country = new JTextField(20);
    private final JTextField email = new JTextField(20);
    private final JTextField privatePhone = new JTextField(20);
    private final JTextField publicPhone = new JTextField(20);
    private final JTextField mobile = new JTextField(20);
    private final JTextField fax = new JTextField(20);
    private final JTextField externalId = new JTextField(20);
    /**
     * Holds the fields in the order row was called; its size before each append is the next free
     * grid row.
     */
    private final List<JTextField> fields = new ArrayList<JTextField>();

    public CustomerReferenceData() {
        super(new GridBagLayout());
        row("Anrede", salutation);
        row("Vorname", firstname);
        row("Name", name);
        row("Firma", company);
        row("Position", position);
        row("Straße", street);
        row("PLZ", postcode);
        row("Ort", city);
        row("Land", country);
        row("E-Mail", email);
        row("Telefon privat", privatePhone);
        row("Telefon geschäftlich", publicPhone);
        row("Mobil", mobile);
        row("Fax", fax);
        row("Kundennummer", externalId);
    }

    private void row(String label, JTextField field) {
        GridBagConstraints gbc = new GridBagConstraints();
        // The row index comes from the list size before the field is appended, so the first call
        // lands in row 0 and "Kundennummer" in row 14; appending before the add calls would push
        // label and field down one row.
        gbc.gridy = fields.size();
        gbc.insets = new Insets(2, 4, 2, 4);
        gbc.anchor = GridBagConstraints.WEST;
        add(new JLabel(label), gbc);
        // The same constraints object is reused, so the field keeps the label's row, insets and
        // anchor; only the column, the horizontal fill and the weight that lets the field column
        // take the extra width are changed.
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(field, gbc);
        fields.add(field);
    }

    /** Shows the customer's data. */
    public void init(Customer c) {
        // A null value from the customer leaves the field empty, because setText with null just
        // deletes the old text.
        salutation.setText(c.getSalutation());
        firstname.setText(c.getFirstname());
        name.setText(c.getName());
        company.setText(c.getCompanyName());
        position.setText(c.getPosition());
        street.setText(c.getStreet());
        postcode.setText(c.getPostcode());
        city.setText(c.getCity());
        country.setText(c.getCountry());
        email.setText(c.getEmail());
        privatePhone.setText(c.getPrivatePhone());
        publicPhone.setText(c.getPublicPhone());
        mobile.setText(c.getMobile());
        fax.setText(c.getFax());
        externalId.setText(c.getExternalId());
    }

    /** Writes the entries into the customer; the customer marks itself changed where a value differs. */
    public void commit(Customer c) {
        // Every field is written, changed or not; an empty field is written as an empty string,
        // not as null.
        c.setSalutation(salutation.getText());
        c.setFirstname(firstname.getText());
        c.setName(name.getText());
        c.setCompanyName(company.getText());
        c.setPosition(position.getText());
        c.setStreet(street.getText());
        c.setPostcode(postcode.getText());
        c.setCity(city.getText());
        c.setCountry(country.getText());
        c.setEmail(email.getText());
        c.setPrivatePhone(privatePhone.getText());
        c.setPublicPhone(publicPhone.getText());
        c.setMobile(mobile.getText());
        c.setFax(fax.getText());
        c.setExternalId(externalId.getText());
    }

    /** A new customer needs at least a name, a company or an e-mail address. */
    public boolean check() {
        // Blank text counts as missing because of trim: name "  ", company "" and e-mail "a@b"
        // pass, while all three blank fail.
        return !(name.getText().trim().isEmpty() && company.getText().trim().isEmpty() && email.getText().trim().isEmpty());
    }

    /**
     * Uses setEditable rather than setEnabled, so the fields can still be focused and their text
     * selected and copied; the labels are not touched.
     */
    public void setElementsEnabled(boolean enabled) {
        for (JTextField f : fields) {
            f.setEditable(enabled);
        }
    }
}
