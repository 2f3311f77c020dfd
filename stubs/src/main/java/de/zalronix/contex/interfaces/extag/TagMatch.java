/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.interfaces.extag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A value found (or set) for a tag. A grouping match holds further matches as children; a plain
 * match holds its identifier and value. Page 0 means the whole document.
 */
public class TagMatch implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String identifier;
    private String tagValue;
    private String caption;
    private String type;
    private boolean metatag;
    private int page;
    private final List<TagMatch> children = new ArrayList<TagMatch>();

    public TagMatch(String identifier, String tagValue) {
        this.identifier = identifier;
        this.tagValue = tagValue;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTagValue() {
        return tagValue;
    }

    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
    }

    public String getCaption() {
        return caption;
    }

    public String getType() {
        return type;
    }

    public boolean isMetatag() {
        return metatag;
    }

    public int getPage() {
        return page;
    }

    public boolean isGrouping() {
        return !children.isEmpty();
    }

    public Iterator<TagMatch> children() {
        return Collections.unmodifiableList(children).iterator();
    }

    /** This match if it is a plain one, else the plain matches below it, depth first. */
    public Collection<TagMatch> nongrouping() {
        List<TagMatch> result = new ArrayList<TagMatch>();
        if (!isGrouping()) {
            result.add(this);
        } else {
            for (TagMatch child : children) {
                result.addAll(child.nongrouping());
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return identifier + "=" + tagValue;
    }
}
