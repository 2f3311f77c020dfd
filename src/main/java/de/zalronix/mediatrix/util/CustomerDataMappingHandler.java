/*
 * Copies tag values into a customer by reflection. For each mapping entry it takes the value of
 * the first tag whose identifier equals the entry's value. It writes that value through every
 * writable String property whose name equals the key, ignoring case. The customer is changed in
 * place and returned; a null mapping or tag list, or failed introspection, leaves it unchanged.
 */
package de.zalronix.mediatrix.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.List;
import java.util.Map;

import de.zalronix.contex.interfaces.extag.TagMatch;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.CustomerDataMapping;
import de.zalronix.mediatrix.modules.tools.logger.Log;

/**
 * Uebertraegt Werte erkannter Tags in Kundenfelder. Die Abbildung nennt je Kundenfeld (Name einer
 * Text-Eigenschaft von Customer, z.B. "firstname", "postcode") den Tag, dessen Wert es bekommt.
 */
public enum CustomerDataMappingHandler {

    /**
     * Single shared instance; map keeps no state between calls.
     */
    INSTANCE;

    public Customer map(Customer customer, CustomerDataMapping mapping, List<TagMatch> tags) {
        if (mapping == null || tags == null) {
            return customer;
        }
        PropertyDescriptor[] properties;
        try {
            BeanInfo info = Introspector.getBeanInfo(Customer.class);
            properties = info.getPropertyDescriptors();
        } catch (IntrospectionException e) {
            Log.exception(e);
            return customer;
        }
        for (Map.Entry<String, String> entry : mapping.entrySet()) {
            String value = null;
            for (TagMatch tag : tags) {
                if (tag.getIdentifier() != null && tag.getIdentifier().equals(entry.getValue())) {
                    value = tag.getTagValue();
                    break;
                }
            }
            // An entry with no matching tag, or whose tag value is null, leaves the field as it
            // was.
            if (value == null) {
                continue;
            }
            for (PropertyDescriptor p : properties) {
                // Only String setters qualify: "postcode" mapped to a tag with value "12345" is
                // written only if Customer has a String postcode setter. A failing setter is
                // logged, and the remaining entries still run.
                if (p.getName().equalsIgnoreCase(entry.getKey()) && p.getWriteMethod() != null
                        && p.getPropertyType() == String.class) {
                    try {
                        p.getWriteMethod().invoke(customer, value);
                    } catch (Exception e) {
                        Log.exception(e);
                    }
                }
            }
        }
        return customer;
    }
}
