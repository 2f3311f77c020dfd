/*
 * Concrete JNLP creator backed by a classpath template. newInstance loads the template, the base
 * class copies it into a DOM and edits it, and getJNLPAsString serializes the current tree to
 * indented XML text. The constructor is private, so newInstance is the only way to get an
 * instance. Each call copies the template into a new Document, so two creators never share a tree.
 */
package de.zalronix.mediatrix.server.servlet.jnlp;

import java.io.StringWriter;
import java.net.URL;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.NotImplementedException;
import org.w3c.dom.Document;

public class MediatrixJNLPCreator extends AbstractJNLPCreator {

    private MediatrixJNLPCreator(Source source, DOMResult result) throws TransformerFactoryConfigurationError,
	    TransformerException {
	super(source, result);
    }

    public static MediatrixJNLPCreator newInstance() throws TransformerFactoryConfigurationError,
	    TransformerException {
	// The class loader resolves this path from the classpath root, so it has no leading slash.
	Source resource = new StreamSource(MediatrixJNLPCreator.class.getClassLoader().getResourceAsStream(
		"de/zalronix/mediatrix/server/servlet/jnlptemplate.xml"));
	// An empty DOMResult makes the transform create a new Document, which the base constructor
	// casts to.
	DOMResult result = new DOMResult();
	return new MediatrixJNLPCreator(resource, result);
    }

    /**
     * Serializes the tree as it stands at call time, so call this after all set and add calls.
     */
    public String getJNLPAsString() {
	String output = null;
	try {
	    Document doc = getJNLPDocument();
	    // A new identity transformer is built on each call.
	    Transformer transformer = TransformerFactory.newInstance().newTransformer();
	    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	    StringWriter writer = new StringWriter();
	    transformer.transform(new DOMSource(doc), new StreamResult(writer));
	    // Returns null when any transform step fails; the exception is only printed to standard
	    // error.
	    output = writer.getBuffer().toString();
	} catch (TransformerConfigurationException e) {
	    e.printStackTrace();
	} catch (TransformerFactoryConfigurationError e) {
	    e.printStackTrace();
	} catch (TransformerException e) {
	    e.printStackTrace();
	}
	return output;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTitle(String title) {
	throw new NotImplementedException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setVendor(String vendor) {
	throw new NotImplementedException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHomepage(URL homepage) {
	throw new NotImplementedException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDescription(String description) {
	throw new NotImplementedException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setIconHref(URL iconreference) {
	throw new NotImplementedException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOffline(boolean allowed) {
	throw new NotImplementedException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSecurity() {
	throw new NotImplementedException();
    }

}
