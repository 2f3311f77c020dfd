/*
 * Collects tag-to-text replacements for answer texts from an operator, a question, an answer, a
 * case and a customer, each through its own init method; a null argument adds nothing. All init
 * methods write into one shared map through put. Calls therefore accumulate, and a later value for
 * the same tag overwrites an earlier one until clearReplacementsTable empties the map.
 */
package de.zalronix.mediatrix.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Ersetzungstabelle der MX-Tags in Antworttexten. Ein Tag hat die Form {@code <MX:schluessel>}
 * (z.B. {@code <MX:kunde_name>}); steht der Schlüssel im Kunden-Basis-Bundle, gilt auch dessen
 * Text als Tag ({@code <MX:Name>}).
 */
public class MXTagTable {

    /**
     * May be null; then only the key form of each tag is entered.
     */
    private final ResourceBundle bundle;
    /**
     * A LinkedHashMap, so the table lists tags in the order they were first put.
     */
    private final Map<String, String> replacements = new LinkedHashMap<String, String>();

    public MXTagTable(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public void clearReplacementsTable() {
        replacements.clear();
    }

    public Map<String, String> getReplacementsTable() {
        // Returns the live map, not a copy, so changes made by the caller affect later
        // replacements.
        return replacements;
    }

    public void initOperator(Operator operator) {
        if (operator == null) {
            return;
        }
        put("mitarbeiter_name", operator.getName());
        put("mitarbeiter_email", operator.getEmail());
        put("mitarbeiter_login", operator.getLogin());
    }

    /** withBody: auch der Text der Frage wird als Tag eingetragen */
    public void initQuestion(Question question, boolean withBody) {
        if (question == null) {
            return;
        }
        put("frage_id", String.valueOf(question.getId()));
        put("frage_betreff", question.getSubject());
        put("frage_absender", question.getFrom());
        put("frage_empfaenger", question.getTo());
        // A question whose date is 0 or negative gets an empty replacement through formatDate
        // rather than a 1970 date.
        put("frage_datum", formatDate(question.getEmailDate()));
        if (withBody) {
            put("frage_text", question.getBody());
        }
    }

    public void initAnswer(Answer answer) {
        if (answer == null) {
            return;
        }
        put("antwort_id", String.valueOf(answer.getId()));
        put("antwort_betreff", answer.getSubject());
    }

    public void initCase(Case c) {
        if (c == null) {
            return;
        }
        put("vorgang_id", String.valueOf(c.getId()));
        put("vorgang_titel", c.getTitle());
    }

    public void initCustomer(Customer customer) {
        if (customer == null) {
            return;
        }
        put("kunde_anrede", customer.getSalutation());
        put("kunde_vorname", customer.getFirstname());
        put("kunde_name", customer.getName());
        put("kunde_firma", customer.getCompanyName());
        put("kunde_strasse", customer.getStreet());
        put("kunde_plz", customer.getPostcode());
        put("kunde_ort", customer.getCity());
        put("kunde_land", customer.getCountry());
        put("kunde_email", customer.getEmail());
        put("kunde_extid", customer.getExternalId());
        put("kunde_privat_tel", customer.getPrivatePhone());
        put("kunde_tel", customer.getPublicPhone());
        put("kunde_mobil", customer.getMobile());
        put("kunde_fax", customer.getFax());
    }

    private void put(String key, String value) {
        // Null values become empty strings, so every registered tag is replaced by some text and
        // never by the word null.
        String v = value == null ? "" : value;
        replacements.put("<MX:" + key + ">", v);
        if (bundle != null) {
            try {
                // Example: key kunde_name with bundle text " Name " also registers <MX:Name> with
                // the same value, because the text is trimmed. A blank text adds no second tag.
                String label = bundle.getString(key);
                if (label != null && !label.trim().isEmpty()) {
                    replacements.put("<MX:" + label.trim() + ">", v);
                }
            } catch (MissingResourceException e) {
                // kein Text im Bundle, nur der Schlüssel gilt
            }
        }
    }

    private static String formatDate(long time) {
        // A new SimpleDateFormat is built on each call and uses the JVM's default time zone, so
        // the same time can print differently on servers in different zones.
        return time <= 0 ? "" : new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(time));
    }
}
