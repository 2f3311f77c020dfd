/*
 * Wraps the engine returned by FAQFactory.getEngine(). Each method forwards its arguments to that
 * engine and returns the engine's result. Several methods take a command string of the form
 * "a|b|text", split into two integers and a free text, while the store and remove methods return
 * the constant "ok" after delegating.
 */
package de.zalronix.mediatrix.server.connect;

import de.zalronix.mediatrix.api.server.ISFAQEngine;
import de.zalronix.mediatrix.modules.askme.faq.FAQAnswer;
import de.zalronix.mediatrix.modules.askme.faq.FAQContainer;
import de.zalronix.mediatrix.modules.askme.faq.FAQQuestion;
import de.zalronix.mediatrix.modules.askme.faq.FAQResult;
import de.zalronix.mediatrix.modules.askme.faq.factory.FAQFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

public class ServerFAQEngine implements ISFAQEngine {
  public FAQResult[] findAnswer(Connection con, String cmd) throws SQLException {
    // The first two '|'-separated tokens must be integers. A missing token throws
    // NoSuchElementException and a non-number throws NumberFormatException; since StringTokenizer
    // skips empty tokens, "3||x" tries to parse "x".
    StringTokenizer st = new StringTokenizer(cmd, "|");
    String pro = st.nextToken();
    String sub = st.nextToken();
    // The text is everything after the second '|', so it may itself contain '|'. Example:
    // "3|12|a|b" gives 3, 12 and "a|b".
    String question = StringUtils.substringAfter(StringUtils.substringAfter(cmd, "|"), "|");
    FAQResult[] result = FAQFactory.getEngine().findAnswer(con, Integer.parseInt(pro), Integer.parseInt(sub), question);
    for (int i = 0; i < result.length; i++) {

    }
    return result;
  }

  public FAQAnswer getAnswer(Connection con, int answerid) throws SQLException {
    return FAQFactory.getEngine().getAnswer(con, answerid);
  }

  public FAQAnswer createAnswer(Connection con, String cmd) throws SQLException {
    StringTokenizer st = new StringTokenizer(cmd, "|");
    String pro = st.nextToken();
    String sub = st.nextToken();
    String answer = StringUtils.substringAfter(StringUtils.substringAfter(cmd, "|"), "|");
    // Same command format as findAnswer; the text after the second '|' becomes the answer text.
    return FAQFactory.getEngine().createAnswer(con, Integer.parseInt(pro), Integer.parseInt(sub), answer);
  }

  public boolean storeAnswer(Connection con, FAQAnswer answer) throws SQLException {
    return FAQFactory.getEngine().storeAnswer(con, answer);
  }

  public FAQQuestion[] getQuestions(Connection con, FAQAnswer answer) throws SQLException {
    return FAQFactory.getEngine().getQuestions(con, answer);
  }

  public FAQQuestion createQuestion(Connection con, FAQContainer container) throws SQLException {
    return FAQFactory.getEngine().createQuestion(con, container.getAnswer(), container.getQuestion(), container.getWeight());
  }

  public String storeQuestion(Connection con, FAQQuestion question) throws SQLException {
    FAQFactory.getEngine().storeQuestion(con, question);
    // "ok" is returned whenever the engine call does not throw; exceptions from the engine
    // propagate.
    return "ok";
  }

  public String removeQuestion(Connection con, FAQQuestion question) throws SQLException {
    FAQFactory.getEngine().removeQuestion(con, question);
    return "ok";
  }

  public String removeAnswer(Connection con, FAQAnswer answer) throws SQLException {
    FAQFactory.getEngine().removeAnswer(con, answer);
    return "ok";
  }

  public FAQQuestion[] getBestQuestions(Connection con, String cmd) throws SQLException {
    StringTokenizer st = new StringTokenizer(cmd, "|");
    String pro = st.nextToken();
    String sub = st.nextToken();
    // Only the first two tokens are used; any text after them is ignored.
    return FAQFactory.getEngine().getBestQuestions(con, Integer.parseInt(pro), Integer.parseInt(sub));
  }

  public FAQQuestion[] getBestQuestions(Connection con, int projectid) throws SQLException {
    return FAQFactory.getEngine().getBestQuestions(con, projectid);
  }
}
