/*
 * Contract for objects that take in XML documents, one source per call.
 */
package de.zalronix.mediatrix.xml.db;

import java.io.IOException;

import javax.xml.bind.JAXBException;
import javax.xml.transform.Source;

import org.xml.sax.SAXException;

public interface DbXmlCollector {

	public void appendXml(Source source) throws JAXBException, SAXException, IOException;

}
