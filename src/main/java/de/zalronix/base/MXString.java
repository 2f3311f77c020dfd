/*
 * Wraps the text of one SQL statement; equality and hash code come from that text, so two wrappers
 * of the same statement are equal.
 */
package de.zalronix.base;

/**
 * An SQL statement read by {@link MXProperties}.
 */
public final class MXString {

    private final String value;

    public MXString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MXString && value.equals(((MXString) obj).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
