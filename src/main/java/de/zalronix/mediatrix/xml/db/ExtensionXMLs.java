/*
 * Looks up a named XML resource under META-INF in every jar on the JVM class path and passes each
 * one it finds to a DbXmlCollector, in class path order. A jar without the entry is skipped with a
 * debug message. Other read errors are logged and that jar is skipped.
 */
package de.zalronix.mediatrix.xml.db;

import de.zalronix.mediatrix.db.updater.log.SQLUpdateLoggerFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public enum ExtensionXMLs {
	;
	private static final Logger logger = Logger.getLogger(ExtensionXMLs.class.getName(), new SQLUpdateLoggerFactory());

	public static final void readTo(final DbXmlCollector target, final String xmlFile) throws Exception {

		final String classpath = System.getProperty("java.class.path");
		if (classpath == null) {
			return;
		}
		final String pathSeparator = System.getProperty("path.separator");

		final String[] classpathParts = classpath.split(pathSeparator);
		for (final String classpathPart : classpathParts) {
			// Only jar entries are searched; directories on the class path are ignored.
			if (classpathPart.endsWith(".jar")) {
				final InputStream is = openExtensionXML(classpathPart, xmlFile);

				try {
					if (is != null) {
						target.appendXml(new StreamSource(is));
					}
				} finally {
					// This runs even when appendXml throws, and closeQuietly accepts the null
					// returned for a jar without the entry.
					IOUtils.closeQuietly(is);
				}

			}
		}
	}

	private static final InputStream openExtensionXML(final String jarPath, final String nameInJar) {
		final String dbFillPath = "jar:file:" + jarPath + "!/META-INF/" + nameInJar;
		try {
			final URL url = new URL(dbFillPath);
			return url.openStream();
		} catch (final FileNotFoundException e) {
			logger.debug("openExtensionXML: " + "No " + nameInJar + " in " + jarPath);
		} catch (final IOException e) {
			logger.error("unable to read extension " + nameInJar + " in " + jarPath, e);
		}
		return null;

	}
}
