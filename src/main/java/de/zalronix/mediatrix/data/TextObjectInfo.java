/*
 * Carries a text object's id, short description and a list of category ids kept free of
 * duplicates. toString returns the short description, which is null until set.
 */
package de.zalronix.mediatrix.data;

import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObjectInfo;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Kurzinfo eines Textbausteins: Id, Titel und Kategorien. */
public class TextObjectInfo implements Serializable, ITextObjectInfo {
    private static final long serialVersionUID = 1L;
    private int id;
    private String shortDescription;
    private List<Integer> categories = new ArrayList<Integer>();

    public void addCategory(int value) {
        // contains compares boxed Integers by value, so adding 7 twice keeps a single 7. The list
        // keeps the order of first insertion.
        if (!categories.contains(value)) {
            categories.add(value);
        }
    }

    @Override
    public String toString() {
        return shortDescription;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

}
