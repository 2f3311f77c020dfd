package de.zalronix.mediatrix.db.jaxb.metadata;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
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
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="type" use="required" type="{}columnType" />
 *       &lt;attribute name="nullable" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="size" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *       &lt;attribute name="default" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "column")
public class Column {

    /**
     * Unlike the nullable attribute, the required name attribute is null on a new object until
     * set.
     */
    @XmlAttribute(name = "name", required = true)
    protected String name;
    /**
     * The XML token must match a ColumnType constant name exactly. Otherwise the value cannot be
     * bound to the enum.
     */
    @XmlAttribute(name = "type", required = true)
    protected ColumnType type;
    /**
     * The nullable flag is kept as a free string, not a boolean. This class neither checks nor
     * converts its value.
     */
    @XmlAttribute(name = "nullable", required = true)
    protected String nullable;
    /**
     * Size is optional and null when absent. BigInteger accepts any integer the schema allows,
     * with no int range limit.
     */
    @XmlAttribute(name = "size")
    protected BigInteger size;
    /**
     * The field is named _default because default is a Java keyword. It still maps to the XML
     * attribute default, and its anySimpleType value is kept as raw text.
     */
    @XmlAttribute(name = "default")
    @XmlSchemaType(name = "anySimpleType")
    protected String _default;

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

    /**
     * Gets the value of the type property.
     * 
     * possible object is
     * {@link ColumnType }
     *     
     */
    public ColumnType getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * allowed object is
     * {@link ColumnType }
     *     
     */
    public void setType(ColumnType value) {
        this.type = value;
    }

    /**
     * Gets the value of the nullable property.
     * 
     * possible object is
     * {@link String }
     *     
     */
    public String getNullable() {
        return nullable;
    }

    /**
     * Sets the value of the nullable property.
     * 
     * allowed object is
     * {@link String }
     *     
     */
    public void setNullable(String value) {
        this.nullable = value;
    }

    /**
     * Gets the value of the size property.
     * 
     * possible object is
     * {@link BigInteger }
     *     
     */
    public BigInteger getSize() {
        return size;
    }

    /**
     * Sets the value of the size property.
     * 
     * allowed object is
     * {@link BigInteger }
     *     
     */
    public void setSize(BigInteger value) {
        this.size = value;
    }

    /**
     * Gets the value of the default property.
     * 
     * possible object is
     * {@link String }
     *     
     */
    public String getDefault() {
        return _default;
    }

    /**
     * Sets the value of the default property.
     * 
     * allowed object is
     * {@link String }
     *     
     */
    public void setDefault(String value) {
        this._default = value;
    }

}
