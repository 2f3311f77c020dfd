/*
 * Guesses a text's language by counting how many of its words appear in small per-language sets of
 * common words, and returns the index of the set with the most hits.
 */
package de.zalronix.mediatrix.modules.language;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Erkennt die Sprache eines Textes an haeufigen Woertern. Die Ergebnisse sind die Sprach-Ids von
 * data.Language: 0 Deutsch, 1 Englisch, 2 Franzoesisch, 3 Italienisch, 4 Spanisch, 5 Niederlaendisch.
 */
public final class LanguageDetector {

    /**
     * The list index is the returned language id, so the order of these sets must match those ids;
     * a word present in several sets, such as "la", scores for each of them.
     */
    private static final List<Set<String>> STOP_WORDS = Arrays.asList(
            words("der die das und ist nicht ich sie wir ein eine mit fuer für auf den dem zu von bitte ihr ihre sehr geehrte danke"),
            words("the and is not you we a an with for on to of please your dear thank thanks this that are"),
            words("le la les et est ne pas je vous nous un une avec pour sur de des merci votre bonjour madame monsieur"),
            words("il lo la gli e è non io voi noi un una con per su di grazie vostro gentile buongiorno"),
            words("el la los las y es no yo usted nosotros un una con para en de gracias su estimado hola"),
            words("de het een en is niet ik u wij met voor op van bedankt uw geachte dank"));

    private LanguageDetector() {
    }

    private static Set<String> words(String list) {
        return new HashSet<String>(Arrays.asList(list.split(" ")));
    }

    /** @return die Sprach-Id mit den meisten Treffern; ohne Treffer 0 (Deutsch) */
    public static int detectLanguage(String text) {
        if (text == null) {
            return 0;
        }
        int[] hits = new int[STOP_WORDS.size()];
        // Lower-casing first matches the lower-case sets, and splitting on runs of non-letters
        // drops digits and punctuation, so "Danke!" is counted as "danke".
        for (String word : text.toLowerCase().split("[^\\p{L}]+")) {
            for (int i = 0; i < hits.length; i++) {
                if (STOP_WORDS.get(i).contains(word)) {
                    hits[i]++;
                }
            }
        }
        int best = 0;
        // Starting at index 0 and replacing only on a strictly higher count means ties go to the
        // lower id; with no hits at all, id 0 is returned.
        for (int i = 1; i < hits.length; i++) {
            if (hits[i] > hits[best]) {
                best = i;
            }
        }
        return best;
    }
}
