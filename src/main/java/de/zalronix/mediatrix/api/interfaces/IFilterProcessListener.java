package de.zalronix.mediatrix.api.interfaces;

import de.zalronix.mediatrix.data.Filter;

/** Follows the filtering of a question: the checks of each filter and the errors that occurred. */
public interface IFilterProcessListener {

    void errorOccured(Filter filter, String error);

    void calculatedFilter(Filter filter, boolean passedCheck, boolean accountBased, boolean senderBased,
            boolean typeBased, boolean detailBased, boolean keywordBased, boolean headerBased,
            boolean keyword, boolean businessRules);
}
