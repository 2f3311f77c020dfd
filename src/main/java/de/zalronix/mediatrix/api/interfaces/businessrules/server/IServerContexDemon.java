/*
 * Declares server rule hooks around each stage of text analysis for a question: processing,
 * extraction, categorisation and multi-categorisation each come as a pre/post pair. In each pair
 * the pre method receives the stage's input (a document container, a StringDocument or a
 * CDocument), and the post method receives what the stage produced (a parameter map, tag matches
 * or a Category array), each alongside the same Filter, Question and Project. Every method takes
 * the caller's JDBC Connection first and declares throws Exception, so a failing rule passes its
 * exception on to whoever runs the stage.
 */
package de.zalronix.mediatrix.api.interfaces.businessrules.server;

import de.zalronix.contex.data.icat.Category;
import de.zalronix.contex.impl.document.CDocumentContainer;
import de.zalronix.contex.impl.document.text.string.StringDocument;
import de.zalronix.contex.impl.mcat.MCatFlowObject;
import de.zalronix.contex.interfaces.designer.IParameterMap;
import de.zalronix.contex.interfaces.document.CDocument;
import de.zalronix.contex.interfaces.extag.TagMatch;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import de.zalronix.mediatrix.api.interfaces.businessrules.client.BRAnnotation;

/** Rules around the text analysis of a question. */
@BRAnnotation(displayName = "ContexDemon", isServer = true)
public interface IServerContexDemon {

    boolean add(Connection con, Question question, String doctype, HashMap<String, String> formTypes) throws Exception;

    void preProcess(Connection con, CDocumentContainer<CDocument> container, Filter filter, Question question, Project project) throws Exception;

    void postProcess(Connection con, IParameterMap parameter, Filter filter, Question question, Project project) throws Exception;

    void preExtraction(Connection con, StringDocument doc, long master, Filter filter, Question question, Project project) throws Exception;

    void postExtraction(Connection con, List<TagMatch> matches, long master, Filter filter, Question question, Project project) throws Exception;

    void preCategorize(Connection con, CDocument doc, long master, Filter filter, Question question, Project project) throws Exception;

    void postCategorize(Connection con, Category[] categories, long master, Filter filter, Question question, Project project) throws Exception;

    /**
     * Both multi-categorisation hooks receive the same MCatFlowObject type, so a rule sees the
     * flow before and after categorising.
     */
    void preMcategorize(Connection con, CDocument doc, MCatFlowObject flow, long master, Filter filter, Question question, Project project) throws Exception;

    void postMcategorize(Connection con, Category[] categories, MCatFlowObject flow, long master, Filter filter, Question question, Project project) throws Exception;
}
