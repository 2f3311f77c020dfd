/*
 * Keeps one in-memory Properties set of client GUI settings, loaded from a file in the user's home
 * folder when the single instance is first requested. Each kind of setting gets its own key prefix
 * (check., number., divider., location., size., constraints.), and readers fall back to 0 or a
 * given default. Every setter goes through put, which stores the whole set back to disk at once.
 */
package de.zalronix.base.client;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import de.zalronix.mediatrix.modules.tools.logger.Log;

/**
 * The client user's GUI settings (switches, numbers, dividers, window places, constraints), kept in
 * ~/.mediatrix/userprofile.properties and saved on every change.
 */
public final class UserProfile {

    /**
     * Created on the first call to getUserProfile, which is synchronized so only one instance is
     * built.
     */
    private static UserProfile instance;

    private final File file = new File(new File(System.getProperty("user.home"), ".mediatrix"), "userprofile.properties");

    private final Properties values = new Properties();

    private UserProfile() {
        if (file.isFile()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    values.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Log.exception(e);
            }
        }
        // Fills a missing locale from the client bundle, e.g. Locale.GERMANY gives "de_DE"; this
        // default lives in memory and reaches the file only with the next put.
        if (values.getProperty("constraints.Locale") == null) {
            Locale locale = MediatrixClientBundle.getLocale();
            values.setProperty("constraints.Locale", locale.getLanguage() + "_" + locale.getCountry());
        }
    }

    public static synchronized UserProfile getUserProfile() {
        if (instance == null) {
            instance = new UserProfile();
        }
        return instance;
    }

    /**
     * A missing key gives the default, and so does a value that is not an integer, blank included,
     * instead of throwing.
     */
    private int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(values.getProperty(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Writes the whole property set to the file on every change, creating the folder first; a
     * failed write is logged and the value stays in memory only.
     */
    private synchronized void put(String key, String value) {
        values.setProperty(key, value);
        try {
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                values.store(out, "user profile");
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.exception(e);
        }
    }

    public int getCheck(String key) {
        return getInt("check." + key, 0);
    }

    public void setCheck(String key, int value) {
        put("check." + key, String.valueOf(value));
    }

    public int getNumber(String key) {
        return getInt("number." + key, 0);
    }

    public int getNumber(String key, int defaultValue) {
        return getInt("number." + key, defaultValue);
    }

    public void setNumber(String key, int value) {
        put("number." + key, String.valueOf(value));
    }

    public int getDivider(String key) {
        return getInt("divider." + key, 0);
    }

    public void setDivider(String key, int value) {
        put("divider." + key, String.valueOf(value));
    }

    /** The saved place of a window; (0,0) if none. */
    public Point getLocation(String key) {
        return new Point(getInt("location." + key + ".x", 0), getInt("location." + key + ".y", 0));
    }

    public void setLocation(String key, Point location) {
        put("location." + key + ".x", String.valueOf(location.x));
        put("location." + key + ".y", String.valueOf(location.y));
    }

    /** The saved size of a window; 0 x 0 if none. */
    public Dimension getSize(String key) {
        return new Dimension(getInt("size." + key + ".width", 0), getInt("size." + key + ".height", 0));
    }

    public void setSize(String key, Dimension size) {
        put("size." + key + ".width", String.valueOf(size.width));
        put("size." + key + ".height", String.valueOf(size.height));
    }

    /** Shrinks and moves a saved window place so that it lies on the screen. */
    public void correctLocationAndSize(Point location, Dimension size) {
        // Without a display the values are left as given.
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        // The arguments are changed in place. With a usable screen at 0,0 of 1920 x 1040, size
        // 2000 x 800 becomes 1920 x 800, and location (1500, -10) becomes (0, 0): x is capped at
        // 1920 - 1920 = 0 and y is raised to the top edge 0.
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        size.width = Math.min(size.width, screen.width);
        size.height = Math.min(size.height, screen.height);
        location.x = Math.max(screen.x, Math.min(location.x, screen.x + screen.width - size.width));
        location.y = Math.max(screen.y, Math.min(location.y, screen.y + screen.height - size.height));
    }

    /** A constraint of the user, e.g. "Locale" (language_country of the client). */
    public String getConstraints(String key) {
        // Null when the constraint was never stored; Locale is always present after construction.
        return values.getProperty("constraints." + key);
    }
}
