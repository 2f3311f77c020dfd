/*
 * Builds one CSV line per customer with 21 fields in fixed order. Keywords are joined by commas
 * into one field. Each field is quoted, with inner quotes doubled and line breaks turned into
 * spaces.
 */
package de.zalronix.mediatrix.util;

import java.io.UnsupportedEncodingException;

import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Keyword;

/**
 * Schreibt einen Kunden als eine CSV-Zeile (Felder in Anfuehrungszeichen, durch ';' getrennt).
 */
public final class CustomerExportUtil {

    private CustomerExportUtil() {
    }

    public static String create(Customer c) throws UnsupportedEncodingException {
        StringBuilder keywords = new StringBuilder();
        if (c.getKeywords() != null) {
            for (Keyword k : c.getKeywords()) {
                if (keywords.length() > 0) {
                    keywords.append(',');
                }
                keywords.append(k.getName());
            }
        }
        // This order defines the columns; the keywords builder is one element and is written
        // through its toString.
        Object[] fields = { c.getId(), c.getExternalId(), c.getSalutation(), c.getFirstname(), c.getName(),
                c.getCompanyName(), c.getPosition(), c.getStreet(), c.getPostcode(), c.getCity(), c.getCountry(),
                c.getEmail(), c.getPublicPhone(), c.getPrivatePhone(), c.getMobile(), c.getFax(), c.getHomepage(),
                c.getProjectName(), c.getSubprojectName(), keywords, c.getComment() };
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(';');
            }
            // Null fields become empty quoted fields; e.g. the comment She said "hi" followed by a
            // newline and bye is written as "She said ""hi"" bye".
            String value = fields[i] == null ? "" : fields[i].toString();
            sb.append('"').append(value.replace("\"", "\"\"").replace("\r", " ").replace("\n", " ")).append('"');
        }
        return sb.toString();
    }
}
