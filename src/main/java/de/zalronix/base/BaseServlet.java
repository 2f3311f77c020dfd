package de.zalronix.base;

/**
 * Common settings of the servlets: CLOUD_MODE (system property mediatrix.cloudmode) serves the jars of the cluster and keeps the units' settings as they are.
 */
public final class BaseServlet {

    public static final boolean CLOUD_MODE = Boolean.getBoolean("mediatrix.cloudmode");

    private BaseServlet() {
    }
}
