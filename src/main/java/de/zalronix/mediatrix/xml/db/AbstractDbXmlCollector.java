/*
 * Base for collectors that parse XML into JAXB objects of type E. Each constructor builds an
 * unmarshaller for that class. The schema-taking forms also compile a W3C XML Schema and attach
 * it, so every later unmarshal is validated against it.
 */
package de.zalronix.mediatrix.xml.db;

import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public abstract class AbstractDbXmlCollector<E> implements DbXmlCollector {
	protected final Unmarshaller unmarshaller;

	public AbstractDbXmlCollector(final Class<E> clazz) throws JAXBException {
		final JAXBContext ctx = JAXBContext.newInstance(clazz);
		this.unmarshaller = ctx.createUnmarshaller();
	}

	public AbstractDbXmlCollector(final Class<E> clazz, final Source schemaSource) throws JAXBException, SAXException {
		this(clazz);

		final SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		final Schema schema = schemaFactory
				.newSchema(schemaSource);
		// Once a schema is set, input that breaks it makes unmarshalling fail with an exception
		// instead of returning objects.
		this.unmarshaller.setSchema(schema);
	}

	public AbstractDbXmlCollector(Class<E> clazz, URL url) throws JAXBException, SAXException {
		this(clazz, new StreamSource(url.toExternalForm()));
	}

}
