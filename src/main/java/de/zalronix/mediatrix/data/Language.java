/*
 * Maps a small integer id to a language code and to salutations for a man and a woman, and builds
 * Language objects named in German. Every static lookup sends unknown ids to 0 first, and equality
 * rests on the id alone.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.util.Locale;

/** Language of questions and text objects; ids index the tables below. */
public class Language implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String[] SHORT = {"de", "en", "fr", "it", "es", "nl"};
    public static final String[] SALUTATION_MAN = {"Herr", "Mr.", "Monsieur", "Signor", "Señor", "Heer"};
    public static final String[] SALUTATION_WOMAN = {"Frau", "Mrs.", "Madame", "Signora", "Señora", "Mevrouw"};

    private final int id;
    private final String name;

    public Language(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    /** A known language id, else 0 (German). */
    public static int checkLanguage(int id) {
        // Example: id 3 stays 3, while -1 or 6 become 0, so SHORT is never indexed out of range.
        return id >= 0 && id < SHORT.length ? id : 0;
    }

    public static String getLanguageShort(int id) {
        return SHORT[checkLanguage(id)];
    }

    public static Language valueOf(int id) {
        int i = checkLanguage(id);
        // The name comes from the JDK's locale data rendered in German, so index 1 yields the
        // German word for English.
        return new Language(i, new Locale(SHORT[i]).getDisplayLanguage(Locale.GERMAN));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Language && ((Language) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
