/*
 * Contract for filling in a JNLP descriptor held as a DOM Document. The set methods write header
 * and launch attributes, the add methods append jar, native library, property and argument
 * entries, and getJNLPDocument exposes the tree being built.
 */
package de.zalronix.mediatrix.server.servlet.jnlp;

import java.net.URL;

import org.w3c.dom.Document;

import de.zalronix.mediatrix.server.servlet.jnlp.JNLPProps.DownloadType;
import de.zalronix.mediatrix.server.servlet.jnlp.JNLPProps.JNLPSpec;

public interface IJNLPCreator {

    Document getJNLPDocument();

    public void setCodeBase(URL codebase);

    public void setJavaParams(String version, String href, String java_vm_args, String initial_heap_size,
	    String max_heap_size);

    public void setTitle(String title);

    public void setVendor(String vendor);

    public void setHomepage(URL homepage);

    public void setDescription(String description);

    public void setIconHref(URL iconreference);

    public void setOffline(boolean allowed);

    public void setSecurity();

    public void addResource(String jarPath, boolean main, DownloadType downlaodType);

    public void addNativeResource(String jarPath, String os, String arch, DownloadType downlaodType);

    /**
     * resourceOs and resourceArch select which platform's resources block receives the property;
     * null for both targets the block without os or arch.
     */
    public void addProperty(String property, String value, String resourceOs, String resourceArch);

    public void addAppDescArgument(String argument);

    public void setMainClass(Class<?> mainClass);

    public void setJNLPSpec(JNLPSpec jnlpspec, boolean orHigher);

}
