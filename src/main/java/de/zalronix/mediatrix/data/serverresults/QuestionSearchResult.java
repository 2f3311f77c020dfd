/*
 * Serializable container for the outcome of a question search, filled through three independent
 * setters.
 */
package de.zalronix.mediatrix.data.serverresults;

import de.zalronix.mediatrix.data.Case;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** Ergebnis einer Fragensuche: gefundene Vorgänge, Anzahl der Fragen und je Vorgang die anzuzeigenden Fragen. */
public class QuestionSearchResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<Case> listOfCases;
    private int numberOfQuestions;
    /**
     * Maps an Integer key to a list of Integer ids; like the list of cases, it stays null until
     * its setter is called.
     */
    private Map<Integer,List<Integer>> showHt;

    public void setListOfCases(List<Case> listOfCases) {
        this.listOfCases = listOfCases;
    }

    public void setNumberOfQuestions(int numberOfQuestions) {
        this.numberOfQuestions = numberOfQuestions;
    }

    public void setShowHt(Map<Integer,List<Integer>> showHt) {
        this.showHt = showHt;
    }

}
