/*
 * Holds the service center's settings, kept as attributes keyed by name, and its list of projects.
 * Name lookups return -1 when no attribute matches, and setType creates missing attributes.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Die Einstellungen des Service Centers (Attribute nach Namen) und die Projekte. */
public class ServiceCenter implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * LinkedHashMap keeps the order in which the names were first added, which getAttributes
     * returns.
     */
    private Map<String,ServiceCenterAttribute> attributesContainer = new LinkedHashMap<String,ServiceCenterAttribute>();
    private List<Project> projects = new ArrayList<Project>();

    public Collection<ServiceCenterAttribute> getAttributes() {
        return attributesContainer.values();
    }

    public void addAttribute(ServiceCenterAttribute attribute) {
        // An attribute with a name already present replaces the old one in place.
        attributesContainer.put(attribute.getName(), attribute);
    }

    public void removeAttribute(String name) {
        attributesContainer.remove(name);
    }

    /** Id des Attributs, -1 wenn es keines mit diesem Namen gibt */
    public int getAttributeId(String name) {
        ServiceCenterAttribute attribute = attributesContainer.get(name);
        return attribute == null ? -1 : attribute.getId();
    }

    /** Setzt den Wert eines Attributs; ein neues Attribut wird angelegt. */
    public void setType(String name, String value) {
        // Despite its name, this sets the attribute's value; a new attribute keeps id 0 and the
        // default type "String".
        ServiceCenterAttribute attribute = attributesContainer.get(name);
        if (attribute == null) {
            attribute = new ServiceCenterAttribute();
            attribute.setName(name);
            attributesContainer.put(name, attribute);
        }
        attribute.setValue(value);
    }

    public void addProject(Project project) {
        projects.add(project);
    }

    public Map<String,ServiceCenterAttribute> getAttributesContainer() {
        // Returns the live map, so changes made through it change this object.
        return attributesContainer;
    }

    public List<Project> getProjects() {
        return projects;
    }

    public void setProjects(List<Project> projects) {
        this.projects = projects;
    }

}
