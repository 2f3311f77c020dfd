/*
 * Serializable description of a text-analysis master with its id, name, project and load time,
 * plus a map from namespace ids to namespace names.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** Master (knowledge base) of the text-analysis engine. */
public class ContexMaster implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private long loadTime;
    private int projectId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    /**
     * A LinkedHashMap keeps namespaces in the order they were first added. Adding an existing id
     * replaces its name but keeps its original position.
     */
    private Map<Long, String> namespaces = new LinkedHashMap<Long, String>();

    public void addNamespace(long id, String name) {
        namespaces.put(id, name);
    }
}
