/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.data.idig;

import java.io.Serializable;

/** A document found by a query of a master's document index. */
public class DocumentMatch implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The summary of a match: the passages of the document that fit the query. */
    public static class Summary implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String summary;

        public Summary(String summary) {
            this.summary = summary;
        }

        public String getSummary() {
            return summary;
        }
    }

    private final String uniqueid;
    private final String uri;
    private final String title;
    private final String source;
    private final String question;
    private final String keywords;
    private final String pages;
    private final String token;
    private final double score;
    private final Summary summary;

    public DocumentMatch(String uniqueid, String uri, String title, String source, String question, String keywords, String pages,
            String token, double score, Summary summary) {
        this.uniqueid = uniqueid;
        this.uri = uri;
        this.title = title;
        this.source = source;
        this.question = question;
        this.keywords = keywords;
        this.pages = pages;
        this.token = token;
        this.score = score;
        this.summary = summary;
    }

    public String getUniqueid() {
        return uniqueid;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getSource() {
        return source;
    }

    public String getQuestion() {
        return question;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getPages() {
        return pages;
    }

    public String getToken() {
        return token;
    }

    public double getScore() {
        return score;
    }

    public Summary getSummary() {
        return summary;
    }
}
