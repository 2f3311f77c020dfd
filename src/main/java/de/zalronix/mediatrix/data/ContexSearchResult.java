/*
 * Serializable row of a text-analysis search describing one found document. It holds the title,
 * summary, keywords, pages, source, URI, unique id, token, the matching question and a score. All
 * fields are plain values filled through setters, and nothing here ranks or compares results.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** One document found by a text-analysis search. */
public class ContexSearchResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String keywords;
    /**
     * A string here, unlike the boolean pages flag of ContexSearchRequest.
     */
    private String pages;
    private String question;
    private String source;
    private String summary;
    private String title;
    private String token;
    private String uniqueid;
    private String uri;
    /**
     * No ordering is defined on this class, so callers that sort results must compare scores
     * themselves.
     */
    private double score;

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getPages() {
        return pages;
    }

    public void setPages(String pages) {
        this.pages = pages;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUniqueid() {
        return uniqueid;
    }

    public void setUniqueid(String uniqueid) {
        this.uniqueid = uniqueid;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }
}
