/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.interfaces.designer;

import java.io.Serializable;

/** Named parameters going into or coming out of a process. */
public interface IParameterMap extends Serializable {

    /** The parameter of that name, or null. */
    Object getParameter(String name);
}
