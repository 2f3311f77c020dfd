package de.zalronix.mediatrix.db.instance.metadata.reader;

/**
 * Indexed
 */
class Indexed<ValueType> implements Comparable<Indexed<ValueType>> {

    private final Integer index;
    private final ValueType value;


    /**
     * Constructor.
     *
     * @param index index
     * @param value value to index
     */
    public Indexed(int index, ValueType value) {
        this.index = index;
        this.value = value;
    }


    /**
     * Getter of the property <tt>index</tt>
     *
     * @return Returns the index.
     */
    public Integer getIndex() {
        return index;
    }

    /**
     * Getter of the property <tt>value</tt>
     *
     * @return Returns the value.
     */
    public ValueType getValue() {
        return value;
    }

    /**
     * Compares by index only, so sorting yields ascending index order. The value takes no part,
     * and equal indexes compare as 0.
     */
    public int compareTo(Indexed<ValueType> o) {
        return index.compareTo(o.index);
    }

}
