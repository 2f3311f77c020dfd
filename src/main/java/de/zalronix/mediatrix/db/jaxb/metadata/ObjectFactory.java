package de.zalronix.mediatrix.db.jaxb.metadata;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the de.zalronix.mediatrix.db.jaxb.metadata package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: de.zalronix.mediatrix.db.jaxb.metadata
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Database }
     * 
     */
    public Database createDatabase() {
        // Each factory method returns a new, empty object. Its lists are created by their getters
        // and its attributes stay null until set.
        return new Database();
    }

    /**
     * Create an instance of {@link Table }
     * 
     */
    public Table createTable() {
        return new Table();
    }

    /**
     * Create an instance of {@link PrimaryKey }
     * 
     */
    public PrimaryKey createPrimaryKey() {
        // JAXB uses this @XmlRegistry class to find the bound types of the package. A new element
        // class needs its create method added here.
        return new PrimaryKey();
    }

    /**
     * Create an instance of {@link ExtensionTable }
     * 
     */
    public ExtensionTable createExtensionTable() {
        return new ExtensionTable();
    }

    /**
     * Create an instance of {@link ExtensionIndexColumn }
     * 
     */
    public ExtensionIndexColumn createExtensionIndexColumn() {
        return new ExtensionIndexColumn();
    }

    /**
     * Create an instance of {@link Column }
     * 
     */
    public Column createColumn() {
        return new Column();
    }

    /**
     * Create an instance of {@link ExtensionIndex }
     * 
     */
    public ExtensionIndex createExtensionIndex() {
        return new ExtensionIndex();
    }

    /**
     * Create an instance of {@link Index }
     * 
     */
    public Index createIndex() {
        return new Index();
    }

    /**
     * Create an instance of {@link IndexColumn }
     * 
     */
    public IndexColumn createIndexColumn() {
        return new IndexColumn();
    }

}
