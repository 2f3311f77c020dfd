package de.zalronix.mediatrix.server.connect;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sammelt Bedingungen (mit ihren ?-Parametern), verknuepft sie mit AND oder OR und setzt sie
 * hinter das erste WHERE eines Statements.
 */
public class ComplexConditionBuilder {

    private static final Pattern TRAILING_AND = Pattern.compile("(?i)\\s+and\\s*$");
    private static final Pattern LEADING_AND = Pattern.compile("(?i)^\\s*and\\s+");
    private static final Pattern WHERE = Pattern.compile("(?i)\\bwhere\\b");
    private static final Pattern TAIL = Pattern.compile("(?i)\\b(group\\s+by|order\\s+by)\\b");

    private final String operator;
    private final List<String> conditions = new ArrayList<String>();
    private final List<IParameterSetter> setters = new ArrayList<IParameterSetter>();

    /** Verknuepfung mit AND. */
    public ComplexConditionBuilder() {
        this("AND");
    }

    private ComplexConditionBuilder(String operator) {
        this.operator = operator;
    }

    public static ComplexConditionBuilder withAnd() {
        return new ComplexConditionBuilder("AND");
    }

    public static ComplexConditionBuilder withOr() {
        return new ComplexConditionBuilder("OR");
    }

    public void add(String condition) {
        add(condition, new IParameterSetter[0]);
    }

    public void add(String condition, IParameterSetter setter) {
        add(condition, new IParameterSetter[] { setter });
    }

    /** Fuegt eine Bedingung an; ein AND am Anfang oder Ende des Textes wird entfernt. */
    public void add(String condition, IParameterSetter[] parameterSetters) {
        if (condition == null) {
            return;
        }
        String c = TRAILING_AND.matcher(" " + condition).replaceFirst("");
        c = LEADING_AND.matcher(c).replaceFirst("").trim();
        if (c.isEmpty()) {
            return;
        }
        conditions.add(c);
        setters.addAll(Arrays.asList(parameterSetters));
    }

    /** Fuegt die Bedingungen eines anderen Builders als geklammerte Gruppe an. */
    public void add(ComplexConditionBuilder group) {
        if (group == null || group.isEmpty()) {
            return;
        }
        conditions.add(group.toString());
        setters.addAll(group.setters);
    }

    public boolean isEmpty() {
        return conditions.isEmpty();
    }

    /** @return true, wenn eine der Bedingungen den Text enthaelt (z.B. einen Tabellennamen "email."). */
    public boolean search(String text) {
        for (String c : conditions) {
            if (c.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Setzt die Bedingungen direkt hinter das erste WHERE ("WHERE (...) AND ..."). Hat das Statement
     * kein WHERE, wird eines vor GROUP BY / ORDER BY bzw. am Ende eingefuegt.
     */
    public String insertAfterWhere(String sql) {
        if (conditions.isEmpty()) {
            return sql;
        }
        Matcher m = WHERE.matcher(sql);
        if (m.find()) {
            return sql.substring(0, m.end()) + " " + toString() + " AND " + sql.substring(m.end());
        }
        Matcher t = TAIL.matcher(sql);
        if (t.find()) {
            return sql.substring(0, t.start()) + " WHERE " + toString() + " " + sql.substring(t.start());
        }
        return sql + " WHERE " + toString();
    }

    /**
     * Setzt die Parameter der Bedingungen ab dem Index start.
     * @return der naechste freie Index
     */
    public int setParameters(PreparedStatement ps, int start) throws SQLException {
        int index = start;
        for (IParameterSetter setter : setters) {
            setter.set(ps, index++);
        }
        return index;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < conditions.size(); i++) {
            if (i > 0) {
                sb.append(' ').append(operator).append(' ');
            }
            sb.append('(').append(conditions.get(i)).append(')');
        }
        return sb.append(')').toString();
    }
}
