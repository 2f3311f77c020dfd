package de.zalronix.mediatrix.api.interfaces.textobjects;

/** Short information on a text module: id, title and categories. */
public interface ITextObjectInfo {

    void addCategory(int value);

    int getId();

    String getShortDescription();

    void setId(int id);

    void setShortDescription(String shortDescription);
}
