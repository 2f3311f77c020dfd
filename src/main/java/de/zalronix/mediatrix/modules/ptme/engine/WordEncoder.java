package de.zalronix.mediatrix.modules.ptme.engine;

import java.util.HashSet;

/**
 * Zerlegt einen Text in Wortsegmente ("Sems"): je Wort (Buchstaben und Ziffern, klein geschrieben,
 * mindestens drei Zeichen) ein Hashwert.
 */
public final class WordEncoder {

    private static final int MIN_LENGTH = 3;

    private WordEncoder() {
    }

    public static HashSet<Integer> createSems(String text) {
        HashSet<Integer> sems = new HashSet<Integer>();
        if (text == null) {
            return sems;
        }
        for (String word : text.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
            if (word.length() >= MIN_LENGTH) {
                sems.add(Integer.valueOf(word.hashCode()));
            }
        }
        return sems;
    }
}
