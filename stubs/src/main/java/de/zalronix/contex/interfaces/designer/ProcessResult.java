/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.interfaces.designer;

/** The outcome of a designer process: its parameters after the run. */
public interface ProcessResult {

    IParameterMap getParameter();
}
