/*
 * Node of a keyword tree whose children may be further categories or keywords, both typed as
 * AbstractKeywordCategory.
 */
package de.zalronix.mediatrix.data;

import java.util.ArrayList;
import java.util.List;

/** Category of the keyword tree; holds categories and keywords. */
public class KeywordCategory extends AbstractKeywordCategory {
    private static final long serialVersionUID = 1L;

    /**
     * Kept in addChild order with duplicates allowed; getChildren hands out this live list, not a
     * copy.
     */
    private List<AbstractKeywordCategory> children = new ArrayList<AbstractKeywordCategory>();

    public List<AbstractKeywordCategory> getChildren() {
        return children;
    }

    public void addChild(AbstractKeywordCategory child) {
        children.add(child);
    }
}
