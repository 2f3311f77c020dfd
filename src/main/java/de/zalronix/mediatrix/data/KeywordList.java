/*
 * Serializable pair of a keyword's numeric id and its name, used on its own and as the base of
 * KeywordAction.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Keyword assigned to an operator. */
public class KeywordList implements Serializable {
    private static final long serialVersionUID = 1L;

    private int keywordId;
    private String keywordName;

    public int getKeywordId() {
        return keywordId;
    }

    public void setKeywordId(int keywordId) {
        this.keywordId = keywordId;
    }

    public String getKeywordName() {
        return keywordName;
    }

    public void setKeywordName(String keywordName) {
        this.keywordName = keywordName;
    }
}
