/*
 * Fills a caller's Properties with the ConTex properties loaded through the client API. Loaded
 * values replace existing entries that have the same key, and an IOException passes up to the
 * caller.
 */
package de.zalronix.mediatrix.servicecenterpanel.properties;

import de.zalronix.contex.properties.PropertyConfigurator;
import de.zalronix.mediatrix.api.API;

import java.io.IOException;
import java.util.Properties;

public class MXClientPropertiesConfigurator implements PropertyConfigurator {

	@Override
	public void configureProperties(Properties properties) throws IOException {
		Properties cxProperties = API.getClientAPI().getContexAPI()
				.loadContexProperties();
		properties.putAll(cxProperties);

	}

}
