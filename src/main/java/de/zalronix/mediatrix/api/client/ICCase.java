package de.zalronix.mediatrix.api.client;

import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.CheckList;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import java.util.List;

/** Client API: Cases as the client reads and stores them. */
public interface ICCase {

    Case load(int caseId);

    List<Case> load(Subproject subproject);

    boolean store(Case vorgang);

    boolean delete(Case vorgang);

    /** Keeps the case in the client's cache. */
    void putCaseToCache(Case vorgang);

    Case loadCaseFromQuestion(Question question);

    List<CheckList> loadActiveCheckListsForCase(int caseId);

    List<CheckList> loadPossibleCheckListsForCase(int caseId);
}
