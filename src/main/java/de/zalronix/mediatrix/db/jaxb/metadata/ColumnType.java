package de.zalronix.mediatrix.db.jaxb.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for columnType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="columnType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}token">
 *     &lt;enumeration value="INT"/>
 *     &lt;enumeration value="LONGINT"/>
 *     &lt;enumeration value="STRING"/>
 *     &lt;enumeration value="BLOB"/>
 *     &lt;enumeration value="TEXT"/>
 *     &lt;enumeration value="BOOL"/>
 *     &lt;enumeration value="DOUBLE"/>
 *     &lt;enumeration value="DATE"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "columnType")
@XmlEnum
public enum ColumnType {

    /**
     * Each constant name is its XML token, so renaming a constant changes the accepted document
     * format.
     */
    INT, LONGINT, STRING, BLOB, TEXT, BOOL, DOUBLE, DATE;

    public String value() {
        return name();
    }

    public static ColumnType fromValue(String v) {
        // Lookup is exact and case-sensitive. An unknown token throws IllegalArgumentException,
        // and null throws NullPointerException.
        return valueOf(v);
    }

}
