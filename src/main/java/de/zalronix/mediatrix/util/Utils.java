package de.zalronix.mediatrix.util;

import java.io.File;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.PropertyConfigurator;

import de.zalronix.base.Global;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObjectInfo;

/** Small helpers of server, client and tools: log set-up, text limits, text module order. */
public final class Utils {

    /** The log4j configuration of a unit home, beside its mediatrix.properties. */
    private static final String LOG_PROPERTIES = "log4j.properties";

    private Utils() {
    }

    /**
     * Configures log4j from the log4j.properties in the unit home (Global.getPathToConfig()). Without
     * that file log4j stays as it is (Log.init then logs to the console).
     */
    public static void loadLogProperties() {
        String home = Global.getPathToConfig();
        if (home == null) {
            return;
        }
        File file = new File(home, LOG_PROPERTIES);
        if (file.isFile()) {
            PropertyConfigurator.configure(file.getAbsolutePath());
        }
    }

    /** The text cut to at most max characters (e.g. to fit a column); null stays null. */
    public static String setLimit(String text, int max) {
        if (text == null || text.length() <= max) {
            return text;
        }
        return text.substring(0, Math.max(0, max));
    }

    /**
     * The text cut to at most max characters; a cut text ends with the suffix (e.g. "..."), which
     * counts to the limit. Null stays null.
     */
    public static String setLimit(String text, int max, String suffix) {
        if (text == null || text.length() <= max) {
            return text;
        }
        if (suffix == null || suffix.length() >= max) {
            return setLimit(text, max);
        }
        return text.substring(0, max - suffix.length()) + suffix;
    }

    /**
     * Sorts text modules (ITextObject or ITextObjectInfo) by their title, ignoring case and
     * accents, equal titles by id.
     */
    public static void sortTextObjects(List<?> textObjects) {
        if (textObjects == null || textObjects.size() < 2) {
            return;
        }
        final Collator collator = Collator.getInstance(Locale.GERMAN);
        collator.setStrength(Collator.SECONDARY);
        Collections.sort(textObjects, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                int result = collator.compare(title(o1), title(o2));
                return result != 0 ? result : Integer.compare(id(o1), id(o2));
            }
        });
    }

    private static String title(Object textObject) {
        String title = null;
        if (textObject instanceof ITextObject) {
            title = ((ITextObject) textObject).getShortDescription();
        } else if (textObject instanceof ITextObjectInfo) {
            title = ((ITextObjectInfo) textObject).getShortDescription();
        }
        return title == null ? "" : title;
    }

    private static int id(Object textObject) {
        if (textObject instanceof ITextObject) {
            return ((ITextObject) textObject).getId();
        }
        if (textObject instanceof ITextObjectInfo) {
            return ((ITextObjectInfo) textObject).getId();
        }
        return 0;
    }
}
