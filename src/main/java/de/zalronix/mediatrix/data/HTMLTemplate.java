/*
 * Keeps a template's HTML and plain-text code, its lock data and a persistent flag, plus
 * attachments stored by name. Each attachment has its bytes in one map and its path in a second
 * map. addAttachement fills both maps under the same name, and getReplacedHTMLCode walks the paths
 * map to swap each path in the HTML for a cid: reference. Both maps are LinkedHashMaps, so names
 * come back in insertion order.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** HTML template of a subproject with its embedded files. */
public class HTMLTemplate implements Serializable {
    private static final long serialVersionUID = 1L;

    private String htmlCode;
    private int id;
    private long lockedAt;
    private int lockedBy;
    private String plainTextTemplate;
    private int subprojectId;
    private boolean persistent;

    public String getHTMLCode() {
        return htmlCode;
    }

    public void setHTMLCode(String htmlCode) {
        this.htmlCode = htmlCode;
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public long getLockedAt() {
        return lockedAt;
    }

    public void setLockedAt(long lockedAt) {
        this.lockedAt = lockedAt;
    }

    public int getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(int lockedBy) {
        this.lockedBy = lockedBy;
    }

    public String getPlainTextTemplate() {
        return plainTextTemplate;
    }

    public void setPlainTextTemplate(String plainTextTemplate) {
        this.plainTextTemplate = plainTextTemplate;
    }

    public int getSubprojectId() {
        return subprojectId;
    }

    public void setSubprojectId(int subprojectId) {
        this.subprojectId = subprojectId;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    private Map<String, byte[]> attachements = new LinkedHashMap<String, byte[]>();
    private Map<String, String> attachementPaths = new LinkedHashMap<String, String>();

    /**
     * Adding a name twice overwrites both its data and its path, but the entry keeps the position
     * of its first insertion.
     */
    public void addAttachement(String name, String path, byte[] data) {
        attachements.put(name, data);
        attachementPaths.put(name, path);
    }

    public byte[] getAttachementData(String name) {
        return attachements.get(name);
    }

    /**
     * Returns the live key view of the data map, not a copy.
     */
    public Set<String> getAttachmentNames() {
        return attachements.keySet();
    }

    /** The HTML code with its embedded files referred to by content id. */
    public String getReplacedHTMLCode() {
        // A null htmlCode yields an empty string. Empty or null paths are skipped, because
        // replacing an empty string would insert the cid text between every character. Replacement
        // is literal and done in insertion order: a path images/a.png stored under name a becomes
        // cid:a everywhere in the text.
        String res = htmlCode == null ? "" : htmlCode;
        for (Map.Entry<String, String> e : attachementPaths.entrySet()) {
            String path = e.getValue();
            if (path != null && path.length() > 0) {
                res = res.replace(path, "cid:" + e.getKey());
            }
        }
        return res;
    }
}
