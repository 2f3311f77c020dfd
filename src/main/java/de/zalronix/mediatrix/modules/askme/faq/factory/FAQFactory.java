/*
 * Stores FAQ answers and their question wordings, and answers free-text requests by keyword
 * matching. Writing a question also writes one faqkey row per distinct word of it; findAnswer
 * splits the request the same way, counts how many of each question's keys occur, scales that by
 * weight and keeps the best question per answer. Every method works on the caller's connection and
 * closes only the statements it opens. Several methods issue more than one statement, so whether
 * these apply together depends on the connection's commit mode.
 */
package de.zalronix.mediatrix.modules.askme.faq.factory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.dbutils.DbUtils;

import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.modules.askme.faq.FAQAnswer;
import de.zalronix.mediatrix.modules.askme.faq.FAQQuestion;
import de.zalronix.mediatrix.modules.askme.faq.FAQResult;

/**
 * Die FAQ-Engine: Antworten (faqanswer) mit Fragen (faqquestion), deren Woerter in faqkey stehen.
 * Eine Anfrage findet die Antworten, deren Fragen die meisten ihrer Woerter enthalten (mal Gewicht).
 */
public final class FAQFactory {

    /**
     * Shared instance; the class has no mutable fields, so callers share nothing but the
     * connections they pass.
     */
    private static final FAQFactory ENGINE = new FAQFactory();
    /**
     * Upper bound on the arrays returned by both getBestQuestions methods.
     */
    private static final int BEST_QUESTIONS = 10;
    /**
     * Words shorter than this are dropped both when keys are written and when a request is split,
     * so they never count toward a match.
     */
    private static final int MIN_WORD = 3;

    private FAQFactory() {
    }

    public static FAQFactory getEngine() {
        return ENGINE;
    }

    private static Set<String> words(String text) {
        Set<String> words = new LinkedHashSet<String>();
        if (text != null) {
            for (String w : text.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
                if (w.length() >= MIN_WORD) {
                    words.add(w);
                }
            }
        }
        return words;
    }

    /**
     * Returns one result per matching answer, highest score first, and counts a hit for the top
     * result's question; a null or wordless text gives an empty array and no hit is counted.
     */
    public FAQResult[] findAnswer(Connection con, int projectId, int subprojectId, String text) throws SQLException {
        Set<String> words = words(text);
        Map<Integer, FAQResult> best = new HashMap<Integer, FAQResult>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The join yields one row per stored key of each question in the subproject; questions
            // without faqkey rows never appear.
            ps = con.prepareStatement("SELECT q.id, q.answerid, q.question, q.weight, q.hits, k.keyword"
                    + " FROM faqquestion q, faqanswer a, faqkey k"
                    + " WHERE q.answerid = a.id AND k.questionid = q.id AND a.projectid = ? AND a.subprojectid = ?");
            ps.setInt(1, projectId);
            ps.setInt(2, subprojectId);
            rs = ps.executeQuery();
            Map<Integer, FAQQuestion> questions = new HashMap<Integer, FAQQuestion>();
            Map<Integer, Integer> hits = new HashMap<Integer, Integer>();
            while (rs.next()) {
                int id = rs.getInt("id");
                // The first row of a question builds its object and starts its counter at 0; later
                // rows of the same question only add to the counter.
                if (!questions.containsKey(id)) {
                    questions.put(id, createQuestion(rs));
                    hits.put(id, 0);
                }
                // Both the stored keys and the request went through words(), so an exact
                // comparison suffices.
                if (words.contains(rs.getString("keyword"))) {
                    hits.put(id, hits.get(id) + 1);
                }
            }
            for (Map.Entry<Integer, Integer> e : hits.entrySet()) {
                if (e.getValue() == 0) {
                    continue;
                }
                FAQQuestion q = questions.get(e.getKey());
                // Matching words times weight, with weights below 1 counted as 1: two matching
                // words give 6 on a question of weight 3 and 2 on one of weight 0.
                int score = e.getValue() * Math.max(1, q.getWeight());
                FAQResult old = best.get(q.getAnswerID());
                // Only the best-scoring question per answer is kept; on equal scores, the question
                // met first in the map's iteration stays. The answer row is loaded each time a
                // better question replaces the entry.
                if (old == null || old.getScore() < score) {
                    best.put(q.getAnswerID(), new FAQResult(getAnswer(con, q.getAnswerID()), q, score));
                }
            }
        } finally {
            // Apache DbUtils closes quietly, so a failing close cannot replace an exception from
            // the query or from getAnswer.
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
        List<FAQResult> results = new ArrayList<FAQResult>(best.values());
        Collections.sort(results, new Comparator<FAQResult>() {
            public int compare(FAQResult a, FAQResult b) {
                return b.getScore() - a.getScore();
            }
        });
        if (!results.isEmpty()) {
            // Only the question behind the top answer gets its hit counted, and only in the
            // database; the returned object keeps the old count.
            countHit(con, results.get(0).getQuestion());
        }
        return results.toArray(new FAQResult[results.size()]);
    }

    private void countHit(Connection con, FAQQuestion q) throws SQLException {
        PreparedStatement ps = con.prepareStatement("UPDATE faqquestion SET hits = hits + 1 WHERE id = ?");
        try {
            ps.setInt(1, q.getId());
            ps.executeUpdate();
        } finally {
            DbUtils.closeQuietly(ps);
        }
    }

    /**
     * Reads columns by name, so every query passed here must select id, answerid, question, weight
     * and hits.
     */
    private static FAQQuestion createQuestion(ResultSet rs) throws SQLException {
        return new FAQQuestion(rs.getInt("id"), rs.getInt("answerid"), rs.getString("question"), rs.getInt("weight"),
                rs.getInt("hits"));
    }

    /** @return die Antwort oder null */
    public FAQAnswer getAnswer(Connection con, int answerId) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = con.prepareStatement("SELECT id, projectid, subprojectid, answer FROM faqanswer WHERE id = ?");
            ps.setInt(1, answerId);
            rs = ps.executeQuery();
            if (rs.next()) {
                return new FAQAnswer(rs.getInt("id"), rs.getInt("projectid"), rs.getInt("subprojectid"), rs.getString("answer"));
            }
            return null;
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
    }

    public FAQAnswer createAnswer(Connection con, int projectId, int subprojectId, String text) throws SQLException {
        // The id is taken from ServerSequencer for faqanswer before the insert, so the returned
        // object already carries the id that is written.
        FAQAnswer answer = new FAQAnswer(ServerSequencer.GetId("faqanswer"), projectId, subprojectId, text);
        PreparedStatement ps = con.prepareStatement("INSERT INTO faqanswer (id, projectid, subprojectid, answer) VALUES (?, ?, ?, ?)");
        try {
            ps.setInt(1, answer.getId());
            ps.setInt(2, projectId);
            ps.setInt(3, subprojectId);
            ps.setString(4, text);
            ps.executeUpdate();
        } finally {
            DbUtils.closeQuietly(ps);
        }
        return answer;
    }

    /** @return true, wenn die Antwort existierte und gespeichert wurde */
    public boolean storeAnswer(Connection con, FAQAnswer answer) throws SQLException {
        PreparedStatement ps = con.prepareStatement("UPDATE faqanswer SET answer = ? WHERE id = ?");
        try {
            ps.setString(1, answer.getAnswer());
            ps.setInt(2, answer.getId());
            // Only the text is updated; the stored project and subproject stay as they are. A row
            // count of zero yields false.
            return ps.executeUpdate() > 0;
        } finally {
            DbUtils.closeQuietly(ps);
        }
    }

    /**
     * Questions of one answer in ascending id order; their keys are not loaded.
     */
    public FAQQuestion[] getQuestions(Connection con, FAQAnswer answer) throws SQLException {
        return queryQuestions(con, "SELECT id, answerid, question, weight, hits FROM faqquestion WHERE answerid = ? ORDER BY id",
                answer.getId());
    }

    /**
     * Binds each int to the placeholder at the same position, starting at 1, and maps every row
     * through createQuestion.
     */
    private FAQQuestion[] queryQuestions(Connection con, String sql, int... params) throws SQLException {
        List<FAQQuestion> result = new ArrayList<FAQQuestion>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = con.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                ps.setInt(i + 1, params[i]);
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                result.add(createQuestion(rs));
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
        return result.toArray(new FAQQuestion[result.size()]);
    }

    public FAQQuestion createQuestion(Connection con, FAQAnswer answer, String text, int weight) throws SQLException {
        // A new question starts with zero hits, both in the object and in the row.
        FAQQuestion question = new FAQQuestion(ServerSequencer.GetId("faqquestion"), answer.getId(), text, weight, 0);
        PreparedStatement ps = con.prepareStatement("INSERT INTO faqquestion (id, answerid, question, weight, hits) VALUES (?, ?, ?, ?, 0)");
        try {
            ps.setInt(1, question.getId());
            ps.setInt(2, answer.getId());
            ps.setString(3, text);
            ps.setInt(4, weight);
            ps.executeUpdate();
        } finally {
            DbUtils.closeQuietly(ps);
        }
        // Keys are written after the question row, using the same word splitting that findAnswer
        // applies to requests.
        writeKeys(con, question);
        return question;
    }

    private void writeKeys(Connection con, FAQQuestion question) throws SQLException {
        // Old keys are deleted first, so rewriting after an edit leaves only the words of the
        // current text and no duplicates.
        deleteKeys(con, question.getId());
        PreparedStatement ps = con.prepareStatement("INSERT INTO faqkey (questionid, keyword) VALUES (?, ?)");
        try {
            // One insert per distinct word; a text with no word of three or more characters leaves
            // the question without keys, so findAnswer can never return it.
            for (String word : words(question.getQuestion())) {
                ps.setInt(1, question.getId());
                ps.setString(2, word);
                ps.executeUpdate();
            }
        } finally {
            DbUtils.closeQuietly(ps);
        }
    }

    private void deleteKeys(Connection con, int questionId) throws SQLException {
        PreparedStatement ps = con.prepareStatement("DELETE FROM faqkey WHERE questionid = ?");
        try {
            ps.setInt(1, questionId);
            ps.executeUpdate();
        } finally {
            DbUtils.closeQuietly(ps);
        }
    }

    public void storeQuestion(Connection con, FAQQuestion question) throws SQLException {
        // Hits are not written, so the counter kept by countHit is preserved.
        PreparedStatement ps = con.prepareStatement("UPDATE faqquestion SET question = ?, weight = ? WHERE id = ?");
        try {
            ps.setString(1, question.getQuestion());
            ps.setInt(2, question.getWeight());
            ps.setInt(3, question.getId());
            ps.executeUpdate();
        } finally {
            DbUtils.closeQuietly(ps);
        }
        // Rebuilds the keys, since the text may have changed.
        writeKeys(con, question);
    }

    public void removeQuestion(Connection con, FAQQuestion question) throws SQLException {
        // Keys go first, before the question row they refer to.
        deleteKeys(con, question.getId());
        PreparedStatement ps = con.prepareStatement("DELETE FROM faqquestion WHERE id = ?");
        try {
            ps.setInt(1, question.getId());
            ps.executeUpdate();
        } finally {
            DbUtils.closeQuietly(ps);
        }
    }

    /** Loescht die Antwort mit ihren Fragen. */
    public void removeAnswer(Connection con, FAQAnswer answer) throws SQLException {
        // Each question is removed with its keys before the answer row itself.
        for (FAQQuestion q : getQuestions(con, answer)) {
            removeQuestion(con, q);
        }
        PreparedStatement ps = con.prepareStatement("DELETE FROM faqanswer WHERE id = ?");
        try {
            ps.setInt(1, answer.getId());
            ps.executeUpdate();
        } finally {
            DbUtils.closeQuietly(ps);
        }
    }

    /** @return die meistgefragten Fragen des Teilprojekts */
    public FAQQuestion[] getBestQuestions(Connection con, int projectId, int subprojectId) throws SQLException {
        // Ordered by hit count, highest first, with ties by ascending id; all rows are read and
        // then cut to BEST_QUESTIONS.
        return limit(queryQuestions(con, "SELECT q.id, q.answerid, q.question, q.weight, q.hits FROM faqquestion q, faqanswer a"
                + " WHERE q.answerid = a.id AND a.projectid = ? AND a.subprojectid = ? ORDER BY q.hits DESC, q.id",
                projectId, subprojectId));
    }

    /** @return die meistgefragten Fragen des Projekts */
    public FAQQuestion[] getBestQuestions(Connection con, int projectId) throws SQLException {
        // Same as the subproject variant, but over every subproject of the project.
        return limit(queryQuestions(con, "SELECT q.id, q.answerid, q.question, q.weight, q.hits FROM faqquestion q, faqanswer a"
                + " WHERE q.answerid = a.id AND a.projectid = ? ORDER BY q.hits DESC, q.id", projectId));
    }

    /**
     * Keeps the first BEST_QUESTIONS entries: 25 questions give 10, while 7 return the same array
     * unchanged.
     */
    private static FAQQuestion[] limit(FAQQuestion[] questions) {
        if (questions.length <= BEST_QUESTIONS) {
            return questions;
        }
        FAQQuestion[] result = new FAQQuestion[BEST_QUESTIONS];
        System.arraycopy(questions, 0, result, 0, BEST_QUESTIONS);
        return result;
    }
}
