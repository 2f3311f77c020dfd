package de.zalronix.mediatrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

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
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < mail.length()) {
            String match = null;
            for (String key : keys) {
                if (key == null || key.isEmpty()) {
                    continue;
                }
                if (mail.startsWith(key, i)) {
                    match = key;
                    break;
                }
            }
            if (match == null) {
                result.append(mail.charAt(i));
                i++;
            } else {
                Object value = replacements.get(match);
                result.append(value == null ? "" : value.toString());
                i += match.length();
            }
        }
        return result.toString();
    }
}
