package de.zalronix.mediatrix.modules.businessrules.tools;

/**
 * Hilfsmethoden fuer Business-Rules.
 */
public final class RuleHelper {

    private RuleHelper() {
    }

    /** @return der voll qualifizierte Name eines Rule-Interfaces, unter dem Regeln gespeichert werden */
    public static String getLongName(Class<?> ruleInterface) {
        return ruleInterface.getName();
    }
}
