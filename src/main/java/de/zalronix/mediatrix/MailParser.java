package de.zalronix.mediatrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Setzt in einen Mailtext die Werte der Platzhalter (Tags) ein: jedes Vorkommen eines Schluessels
 * der Ersetzungstabelle wird durch seinen Wert ersetzt, laengere Schluessel zuerst.
 */
public class MailParser {

    private String mail = "";
    private Map<String, ?> replacements;

    public void setMail(String mail) {
        this.mail = mail == null ? "" : mail;
    }

    public void setReplacements(Map<String, ?> replacements) {
        this.replacements = replacements;
    }

    /** @return der Text mit eingesetzten Werten */
    public String getMail() {
        if (replacements == null || replacements.isEmpty()) {
            return mail;
        }
        List<String> keys = new ArrayList<String>(replacements.keySet());
        Collections.sort(keys, new Comparator<String>() {
            public int compare(String a, String b) {
                return b.length() - a.length();
            }
        });
        String[] values = new String[keys.size()];
        for (int i = 0; i < values.length; i++) {
            Object value = replacements.get(keys.get(i));
            values[i] = value == null ? "" : value.toString();
        }
        // one pass: at each place the longest key wins, and inserted values are not searched again
        return StringUtils.replaceEach(mail, keys.toArray(new String[values.length]), values);
    }
}
