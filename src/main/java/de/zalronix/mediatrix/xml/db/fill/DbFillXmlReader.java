/*
 * Reads fill-data XML documents, validated against the defaults.xsd schema on the class path. Each
 * parsed Database is merged into one DatabaseContent, which getFillContent exposes.
 */
package de.zalronix.mediatrix.xml.db.fill;

import de.zalronix.mediatrix.db.content.DatabaseContent;
import de.zalronix.mediatrix.db.jaxb.defaults.Database;
import de.zalronix.mediatrix.xml.db.AbstractDbXmlCollector;
import de.zalronix.mediatrix.xml.db.structure.DbStructureXmlReader;

import java.net.URL;

import javax.xml.bind.JAXBException;
import javax.xml.transform.Source;

import org.xml.sax.SAXException;

public class DbFillXmlReader extends AbstractDbXmlCollector<Database> {

	private final DatabaseContent fillContent;

	public DbFillXmlReader() throws JAXBException, SAXException {
		this(new DatabaseContent());
	}

	/**
	 * Passing an existing DatabaseContent lets earlier loads and this reader fill the same
	 * content; the no-argument constructor starts with a fresh one.
	 */
	public DbFillXmlReader(final DatabaseContent fillContent) throws JAXBException, SAXException {
		super(Database.class, getSchemaURL());
		this.fillContent = fillContent;
	}

	private static URL getSchemaURL() {
		return DbStructureXmlReader.class.getClassLoader().getResource("de/zalronix/mediatrix/defaults.xsd");
	}

	@Override
	public void appendXml(final Source source) throws JAXBException {
		final Database inputDB = this.unmarshaller.unmarshal(source, Database.class).getValue();
		// Each call adds to the content rather than replacing it.
		this.fillContent.add(inputDB);
	}

	public DatabaseContent getFillContent() {
		return this.fillContent;
	}

}
