package de.zalronix.mediatrix.api.client;

/** Client API: The service center's global settings. */
public interface ICServiceCenter {

    boolean getGlobalBoolean(String key);

    boolean getGlobalBoolean(String key, boolean defaultValue);

    String getGlobalString(String key, String defaultValue);

    String getDateFormat();
}
