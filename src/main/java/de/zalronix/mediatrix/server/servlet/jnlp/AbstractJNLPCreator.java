/*
 * Builds a JNLP launch descriptor as a DOM tree. The constructor copies a template source into a
 * Document through an identity transform, and every other method edits that one Document in place.
 * Lookups take the first jnlp, resources or application-desc element in document order. Only
 * platform-specific resources elements and application-desc are created when missing. Native
 * libraries and properties go to the resources element whose os and arch attributes match the
 * request, so entries for one platform collect under one element. Callers read the finished tree
 * through getJNLPDocument, and subclasses supply the template and the remaining header setters.
 */
package de.zalronix.mediatrix.server.servlet.jnlp;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import de.zalronix.mediatrix.server.servlet.jnlp.JNLPProps.DownloadType;
import de.zalronix.mediatrix.server.servlet.jnlp.JNLPProps.JNLPSpec;

public abstract class AbstractJNLPCreator implements IJNLPCreator {

    /**
     * The single tree that all methods change; getJNLPDocument hands out this same reference, so
     * callers see every later edit.
     */
    private final Document document;

    public AbstractJNLPCreator(Source source, DOMResult result) throws TransformerFactoryConfigurationError,
	    TransformerException {
	// A transformer built without a stylesheet copies the source unchanged into the result.
	Transformer transformer = TransformerFactory.newInstance().newTransformer();
	transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	transformer.transform(source, result);
	// The cast holds when the DOMResult was created without a node, because the transform then
	// creates a new Document and stores it there.
	this.document = (Document) result.getNode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document getJNLPDocument() {
	return document;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCodeBase(URL codebase) {
	// Overwrites any codebase attribute from the template with the full URL text from
	// toExternalForm.
	Element jnlpElement = (Element) document.getElementsByTagName("jnlp").item(0);
	jnlpElement.setAttribute("codebase", codebase.toExternalForm());
    }

    private Element getJNLPElement() {
	// NodeList.item returns null when the template has no jnlp element.
	return (Element) document.getElementsByTagName("jnlp").item(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setJavaParams(String version, String href, String java_vm_args, String initial_heap_size,
	    String max_heap_size) {

	// Both sizes are checked before the tree is touched, so a rejected value leaves the document
	// unchanged.
	checkMemorySize(initial_heap_size);
	checkMemorySize(max_heap_size);

	Element resourcesElement = getResourcesElement();
	// A new j2se element is appended on every call, so calling twice leaves two entries under the
	// first resources element.
	Element j2seElement = document.createElement("j2se");
	j2seElement.setAttribute("version", version);
	j2seElement.setAttribute("href", href);
	j2seElement.setAttribute("java-vm-args", java_vm_args);
	j2seElement.setAttribute("initial-heap-size", initial_heap_size);
	j2seElement.setAttribute("max-heap-size", max_heap_size);
	resourcesElement.appendChild(j2seElement);
    }

    private void checkMemorySize(String size) {
	if (size == null || size.isEmpty())
	    return;

	// Accepts digits followed by m or g in either case: "512m" and "2G" pass, while "512", "1.5g"
	// and "512mb" throw. A null or empty size returns early and is allowed.
	Pattern p = Pattern.compile("(?i)\\d+[mg]");
	Matcher m = p.matcher(size);
	if (!m.matches())
	    throw new IllegalArgumentException("illegal memory size: " + size);
    }

    private Element getResourcesElement() {
	// The first resources element in document order, whatever its os or arch attributes.
	return (Element) document.getElementsByTagName("resources").item(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addResource(String jarPath, boolean main, DownloadType downlaodType) {
	Element resourcesElement = getResourcesElement();
	Element jarElement = document.createElement("jar");
	// The download attribute is left off when type is null.
	jarElement = setDownloadType(jarElement, downlaodType);
	jarElement.setAttribute("href", jarPath);
	// main is written only when true; false leaves the attribute absent.
	if (main)
	    jarElement.setAttribute("main", "true");
	resourcesElement.appendChild(jarElement);
    }

    private Element setDownloadType(Element elem, DownloadType type) {
	if (type != null) {
	    elem.setAttribute("download", type.getDownlaodMethod());
	}
	return elem;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addNativeResource(String jarPath, String os, String arch, DownloadType downlaodType) {
	// Native libraries go under the resources element for this os/arch pair, which is created on
	// first use.
	Element element = getResourceElementByParameter(os, arch);
	Element nativeLibElement = document.createElement("nativelib");
	nativeLibElement = setDownloadType(nativeLibElement, downlaodType);
	nativeLibElement.setAttribute("href", jarPath);
	element.appendChild(nativeLibElement);
    }

    private Element getResourceElementByParameter(String os, String arch) {

	NodeList resourcesElements = document.getElementsByTagName("resources");
	// An element matches when its os and arch attributes equal the arguments, with an absent
	// attribute counting as null. For example, os=null and arch=null picks the first element that
	// has neither attribute.
	for (int i = 0; i < resourcesElements.getLength(); i++) {
	    Element resElem = (Element) resourcesElements.item(i);
	    if (nativeResourcesElementEqualsAnother(resElem, os, arch)) {
		return resElem;
	    }
	}

	// create when not existing
	Element newResources = document.createElement("resources");
	// A null or empty os or arch is left off the new element rather than written as an empty
	// attribute.
	newResources = setAttributeIfValueNotNullOrEmpty(newResources, "os", os);
	newResources = setAttributeIfValueNotNullOrEmpty(newResources, "arch", arch);
	Element element = getJNLPElement();
	// The new element is appended at the end of the jnlp element, after the template's existing
	// children.
	element.appendChild(newResources);

	return newResources;
    }

    private Element setAttributeIfValueNotNullOrEmpty(Element elem, String name, String value) {
	if (value != null && !value.isEmpty()) {
	    elem.setAttribute(name, value);
	}
	return elem;
    }

    private String getAttributeWithNull(Element elem, String attribute) {
	// hasAttribute is checked because DOM getAttribute does not return null for a missing
	// attribute, and matching relies on null meaning absent.
	return elem.hasAttribute(attribute) ? elem.getAttribute(attribute) : null;
    }

    private boolean nativeResourcesElementEqualsAnother(Element resElement, String osB, String archB) {
	NativeResourcesElement nElementA = new NativeResourcesElement(resElement);
	NativeResourcesElement nElemenB = new NativeResourcesElement(osB, archB);
	return nElementA.equals(nElemenB);
    }

    public void addProperty(String property, String value) {
	// Null os and arch target the resources element carrying neither attribute.
	addProperty(property, value, null, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addProperty(String property, String value, String resourceOs, String resourceArch) {
	Element resourcesElement = getResourceElementByParameter(resourceOs, resourceArch);
	Element propertyElement = document.createElement("property");
	propertyElement.setAttribute(property, value);
	resourcesElement.appendChild(propertyElement);
    }

    private Element getAppDescElement() {
	NodeList result = document.getElementsByTagName("application-desc");
	// Reuses the first application-desc when one exists, otherwise appends one to jnlp, so
	// argument and main-class calls in any order share one element.
	if (result.getLength() > 0) {
	    return (Element) result.item(0);
	} else {
	    Element elem = document.createElement("application-desc");
	    getJNLPElement().appendChild(elem);
	    return elem;
	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addAppDescArgument(String argument) {
	Element appDescElem = getAppDescElement();
	Element newArgument = document.createElement("argument");
	// The argument is stored as a text node, so markup characters such as < are escaped when the
	// tree is serialized.
	newArgument.appendChild(document.createTextNode(argument));
	appDescElem.appendChild(newArgument);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMainClass(Class<?> mainClass) {
	Element appDescElem = getAppDescElement();
	// getName gives the binary name, so a nested class appears as Outer$Inner.
	appDescElem.setAttribute("main-class", mainClass.getName());
    }

    @Override
    public void setJNLPSpec(JNLPSpec jnlpspec, boolean orHigher) {
	Element jnlpElem = getJNLPElement();
	String spec = jnlpspec.getSpec();

	// SPEC_1_5 with orHigher gives spec="1.5+"; without it the value is "1.5".
	jnlpElem.setAttribute("spec", spec + (orHigher ? "+" : ""));
    }

    /**
     * Holds an os/arch pair, with null meaning the attribute is absent, and is used only to
     * compare a resources element with the requested values.
     */
    private class NativeResourcesElement {
	private final String os;
	private final String arch;

	public NativeResourcesElement(Element elem) {
	    this.os = getAttributeWithNull(elem, "os");
	    this.arch = getAttributeWithNull(elem, "arch");
	}

	public NativeResourcesElement(String os, String arch) {
	    this.os = os;
	    this.arch = arch;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
	    final int prime = 31;
	    int result = 1;
	    // Includes the enclosing creator to match equals; both instances compared in
	    // nativeResourcesElementEqualsAnother share the same outer object, so this part never
	    // decides a comparison there.
	    result = prime * result + getOuterType().hashCode();
	    result = prime * result + ((arch == null) ? 0 : arch.hashCode());
	    result = prime * result + ((os == null) ? 0 : os.hashCode());
	    return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
	    if (this == obj)
		return true;
	    if (obj == null)
		return false;
	    if (getClass() != obj.getClass())
		return false;
	    NativeResourcesElement other = (NativeResourcesElement) obj;
	    if (!getOuterType().equals(other.getOuterType()))
		return false;
	    // Null equals only null, so an element without arch matches only a null arch argument.
	    if (arch == null) {
		if (other.arch != null)
		    return false;
	    } else if (!arch.equals(other.arch))
		return false;
	    if (os == null) {
		if (other.os != null)
		    return false;
	    } else if (!os.equals(other.os))
		return false;
	    return true;
	}

	private AbstractJNLPCreator getOuterType() {
	    return AbstractJNLPCreator.this;
	}
    }
}
