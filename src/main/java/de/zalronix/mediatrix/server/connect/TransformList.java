/*
 * Helpers that turn numbers, keywords or any collection into lists of strings for building SQL IN
 * lists. The first two skip a null input and null elements. toSqlPlaceholder yields only "?"
 * entries, which SqlInBuilder keeps as statement parameters.
 */
package de.zalronix.mediatrix.server.connect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import de.zalronix.mediatrix.data.Keyword;

/**
 * Wandelt Listen in Listen von Texten (fuer SqlInBuilder).
 */
public final class TransformList {

    private TransformList() {
    }

    public static List<String> numbersToStrings(Collection<? extends Number> numbers) {
        List<String> result = new ArrayList<String>();
        if (numbers != null) {
            for (Number n : numbers) {
                if (n != null) {
                    // The number's own toString is used, e.g. Long 42 becomes "42".
                    result.add(n.toString());
                }
            }
        }
        return result;
    }

    public static List<String> keywordsToIdStrings(List<Keyword> keywords) {
        List<String> result = new ArrayList<String>();
        if (keywords != null) {
            for (Keyword k : keywords) {
                if (k != null) {
                    result.add(String.valueOf(k.getId()));
                }
            }
        }
        return result;
    }

    /** @return je Element ein "?", fuer eine IN-Liste mit Parametern */
    public static List<String> toSqlPlaceholder(Collection<?> values) {
        List<String> result = new ArrayList<String>();
        // One "?" is added per element, null elements included since only the size counts: three
        // values give "?", "?", "?".
        for (int i = 0; i < values.size(); i++) {
            result.add("?");
        }
        return result;
    }
}
