/*
 * Factory methods that each return an anonymous IParameterSetter holding one captured value. The
 * statement index is supplied only when set is called, so a setter can be created while a
 * condition is built and bound later, as ComplexConditionBuilder.setParameters does by counting up
 * from its start index.
 */
package de.zalronix.mediatrix.server.connect;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Erzeugt IParameterSetter fuer die einfachen Typen.
 */
public final class ParameterSetterFactory {

    private ParameterSetterFactory() {
    }

    public static IParameterSetter create(final String value) {
        return new IParameterSetter() {
            public void set(PreparedStatement ps, int index) throws SQLException {
                ps.setString(index, value);
            }
        };
    }

    public static IParameterSetter create(final int value) {
        return new IParameterSetter() {
            public void set(PreparedStatement ps, int index) throws SQLException {
                ps.setInt(index, value);
            }
        };
    }

    public static IParameterSetter create(final long value) {
        return new IParameterSetter() {
            public void set(PreparedStatement ps, int index) throws SQLException {
                ps.setLong(index, value);
            }
        };
    }

    /** Wahrheitswerte stehen in der Datenbank als 1 / 0. */
    public static IParameterSetter create(final boolean value) {
        return new IParameterSetter() {
            public void set(PreparedStatement ps, int index) throws SQLException {
                // For example, true is bound as setInt(index, 1) and false as setInt(index, 0).
                ps.setInt(index, value ? 1 : 0);
            }
        };
    }
}
