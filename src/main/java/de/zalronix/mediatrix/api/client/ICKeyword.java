/*
 * Declares the client's single call, which loads a keyword by its id.
 */
package de.zalronix.mediatrix.api.client;

import de.zalronix.mediatrix.data.Keyword;

/** Client API: Keywords. */
public interface ICKeyword {

    Keyword load(int keywordId);
}
