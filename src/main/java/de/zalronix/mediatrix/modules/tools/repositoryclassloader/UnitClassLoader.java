package de.zalronix.mediatrix.modules.tools.repositoryclassloader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader of the running unit: one shared loader over the program's classes, which
 * include the extension jars on the class path. Used as context class loader for Spring and to
 * load classes found by scanning.
 */
public final class UnitClassLoader extends URLClassLoader {

    private static UnitClassLoader instance;

    private UnitClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }

    public static synchronized UnitClassLoader getInstance() {
        if (instance == null) {
            instance = new UnitClassLoader(UnitClassLoader.class.getClassLoader());
        }
        return instance;
    }
}
