package de.zalronix.mediatrix.db.jaxb.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}extensionIndexColumn" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "extensionIndexColumn"
})
@XmlRootElement(name = "extensionIndex")
public class ExtensionIndex {

    // The schema requires at least one extensionIndexColumn per index, but the field is null until
    // the getter or unmarshalling creates it.
    @XmlElement(required = true)
    protected List<ExtensionIndexColumn> extensionIndexColumn;
    // The name is required by the schema and is null on a new object until setName is called.
    @XmlAttribute(name = "name", required = true)
    protected String name;

    /**
     * Gets the value of the extensionIndexColumn property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the extensionIndexColumn property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getExtensionIndexColumn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ExtensionIndexColumn }
     * 
     * 
     */
    public List<ExtensionIndexColumn> getExtensionIndexColumn() {
        // The list is created on first access, so the getter never returns null. Changes go
        // through the returned live list.
        if (extensionIndexColumn == null) {
            extensionIndexColumn = new ArrayList<ExtensionIndexColumn>();
        }
        return this.extensionIndexColumn;
    }

    /**
     * Gets the value of the name property.
     * 
     * possible object is
     * {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * allowed object is
     * {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

}
