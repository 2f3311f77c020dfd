package de.zalronix.mediatrix.db.jaxb.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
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
 *       &lt;attribute name="column" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "primaryKey")
public class PrimaryKey {

    /**
     * Each primaryKey element names exactly one column. A key over several columns takes several
     * primaryKey entries in Table.
     */
    @XmlAttribute(name = "column", required = true)
    protected String column;

    /**
     * Gets the value of the column property.
     * 
     * possible object is
     * {@link String }
     *     
     */
    public String getColumn() {
        // This returns null on a new object until setColumn is called.
        return column;
    }

    /**
     * Sets the value of the column property.
     * 
     * allowed object is
     * {@link String }
     *     
     */
    public void setColumn(String value) {
        this.column = value;
    }

}
