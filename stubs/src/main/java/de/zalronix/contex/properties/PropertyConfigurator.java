/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.properties;

import java.io.IOException;
import java.util.Properties;

/** Fills in the engine's settings before its services start. */
public interface PropertyConfigurator {

    void configureProperties(Properties properties) throws IOException;
}
