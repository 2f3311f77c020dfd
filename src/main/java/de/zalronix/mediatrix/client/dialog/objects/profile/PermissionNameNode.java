package de.zalronix.mediatrix.client.dialog.objects.profile;

import java.util.ArrayList;
import java.util.List;

/** A node of the permission tree an extension offers: a permission key with its label, or a named group of nodes. */
public class PermissionNameNode {

    private String key;
    private String name;
    private final List<PermissionNameNode> children = new ArrayList<PermissionNameNode>();

    public PermissionNameNode() {
    }

    /** A group node with a label and no key of its own. */
    public PermissionNameNode(String name) {
        this.name = name;
    }

    /** A permission: key as stored in the profile, label as shown. */
    public PermissionNameNode(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public List<PermissionNameNode> getChildren() {
        return children;
    }

    public void addChild(PermissionNameNode child) {
        children.add(child);
    }

    public void addChildren(List<PermissionNameNode> list) {
        children.addAll(list);
    }

    public String toString() {
        return name;
    }
}
