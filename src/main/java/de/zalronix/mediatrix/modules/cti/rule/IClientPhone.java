/*
 * A contract for client-side phone business rules, registered through BRAnnotation under the
 * display name "Phone". Implementations add their own buttons and tab panels to the phone dialog.
 * They also receive paired hooks around committing, inserting and requeueing a call, inserting a
 * text module, and running a process. Every pre hook returns a boolean. Every post hook returns
 * nothing, except postProcess, which returns a String.
 */
package de.zalronix.mediatrix.modules.cti.rule;

import de.zalronix.contex.interfaces.designer.IFlowEngine;
import de.zalronix.contex.interfaces.designer.IParameterMap;
import de.zalronix.mediatrix.api.interfaces.IQuestionCreator;
import de.zalronix.mediatrix.api.interfaces.businessrules.client.BRAnnotation;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.TextObject;
import de.zalronix.mediatrix.modules.businessrules.data.RuleHeader;

import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Setting isServer to false marks this as a rule that runs on the client.
 */
@BRAnnotation(displayName = "Phone", 
		      isServer = false)
public interface IClientPhone 
{
    /**
     * Supplies extra buttons for the dialog of the given project, returned as a Vector.
     */
    public Vector<AbstractButton> getCustomButtons(IQuestionCreator client, ProjectInfo projectinfo);
    /**
     * Supplies panels for the dialog's phone tabs in the given project, returned as a Vector.
     */
    public Vector<JPanel> getTelefonTabs(IQuestionCreator client, ProjectInfo projectinfo);
    
    
    /**
     * The commit, insert and requeue pairs below all take the same client, project, customer and
     * question arguments.
     */
    public boolean preCallCommit(IQuestionCreator client, ProjectInfo projectinfo, Customer customer, Question question);
    public void postCallCommit(IQuestionCreator client, ProjectInfo projectinfo, Customer customer, Question question);
    
    public boolean preCallInsert(IQuestionCreator client, ProjectInfo projectinfo, Customer customer, Question question);
    public void postCallInsert(IQuestionCreator client, ProjectInfo projectinfo, Customer customer, Question question);
    
    public boolean preCallRequeue(IQuestionCreator client, ProjectInfo projectinfo, Customer customer, Question question);
    public void postCallRequeue(IQuestionCreator client, ProjectInfo projectinfo, Customer customer, Question question);
    
    /**
     * The text-module pair takes the target TextObject in place of a customer.
     */
    public boolean preInsertTextModule(IQuestionCreator client, ProjectInfo projectinfo, Question question, TextObject targetTextObject);
    public void postInsertTextModule(IQuestionCreator client, ProjectInfo projectinfo, Question question, TextObject targetTextObject);
    
    /**
     * Receives the dialog's customer fields, namely number, names, company, zip, place, street and
     * agent, along with the subproject, customer and question, and returns a boolean.
     */
    public boolean checkCustom(IQuestionCreator client, ProjectInfo projectinfo, Subproject subproject, Customer customer, Question question, JTextField customerNo, JTextField lastname, JTextField company, JTextField firstname, JTextField zip, JTextField place, JTextField street, JTextField mediatrixAgent);
    /**
     * Takes the same fields as checkCustom, plus one more field for question infos, and returns
     * nothing.
     */
    public void unlock(IQuestionCreator client, ProjectInfo projectinfo, Subproject subproject, Customer customer, Question question, JTextField customerNo, JTextField lastname, JTextField company, JTextField firstname, JTextField zip, JTextField place, JTextField street, JTextField mediatrixAgent, JTextField questioninfos);
    
    /**
     * The five names in params match the five parameters in order: dialog for client, project for
     * projectinfo, and so on.
     */
    @RuleHeader(documentation = "Called before the process is running", 
    		    params = {"dialog", "project", "customer", "question", "flowengine"})
    public boolean preProcess(IQuestionCreator client, ProjectInfo projectinfo, Customer customer, Question question, IFlowEngine flowengine);
    /**
     * The params list adds map and result, which match the IParameterMap and the incoming result
     * string.
     */
    @RuleHeader(documentation = "Called after the process is running", 
		    params = {"dialog", "project", "customer", "question", "map", "result"})
    public String postProcess(IQuestionCreator client, ProjectInfo projectinfo, Customer customer, Question question, IParameterMap map, String result);
}
