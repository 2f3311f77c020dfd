package de.zalronix.mediatrix.modules.businessrules;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import de.zalronix.mediatrix.api.interfaces.IErpsData;
import de.zalronix.mediatrix.api.interfaces.demon.input.IInputProcessor;
import de.zalronix.mediatrix.api.interfaces.extensions.IMediatrixExtension;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.Question;

/**
 * Basisklasse der Server-Extensions: jede Erweiterung ueberschreibt nur, was sie braucht; die
 * Vorgaben tun nichts.
 */
public abstract class DefaultMediatrixExtension implements IMediatrixExtension {

    /** Wird beim Start des Servers je Unit einmal aufgerufen. */
    public void register(Connection con) {
    }

    /** Ergaenzt ein geladenes Datenobjekt um die Daten der Extension. */
    public IErpsData load(Connection con, IErpsData data) {
        return data;
    }

    /** Speichert die Daten der Extension zu einem Datenobjekt. */
    public void store(Connection con, IErpsData data, int storedBy) {
    }

    public void store(Connection con, IErpsData data, int service, int storedBy) {
    }

    /** @return die Business-Rule-Interfaces, die die Extension anbietet */
    public List<Class<?>> getBRules() {
        return new ArrayList<Class<?>>();
    }

    /** Meldet die Eingangskanaele der Extension beim Empfang an. */
    public void registerChannels(Connection con, IInputProcessor processor) {
    }

    /** Ein Ereignis des Servers zu einem Datenobjekt. */
    public void action(Connection con, Object data, int service, int action) throws Exception {
    }

    /** @return false, wenn der Filter nicht auf die Frage angewendet werden darf */
    public boolean checkFilterCondition(Connection con, Filter filter, Question question) {
        return true;
    }

    /** Darf das Ergebnis eines gefundenen Filters fuer eine Frage noch aendern. */
    public void assignFilter(Connection con, Filter filter, Question question, StringBuffer log) {
    }
}
