package de.zalronix.mediatrix.extension.validation.impl.model;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Model for validation extags in mediatrix designer
 */
public class ValidationExtagModel {
	private static final Logger logger = Logger.getLogger(ValidationExtagModel.class);
	final Properties props = new Properties();

	/**
	 * Initialize a Property object from a serialized data
	 * 
	 * @param utf8Bytes
	 *            a data array of byte
	 */
	public ValidationExtagModel(byte[] utf8Bytes) {
		try {
			ByteArrayInputStream inStream = new ByteArrayInputStream(utf8Bytes);
			props.load(inStream);
			inStream.close();
		} catch (IOException e) {
			logger.fatal(e);
		}
	}

	/**
	 * Returns null for an absent key.
	 */
	public String getValue(String key) {
		return (String) props.get(key);
	}

}
