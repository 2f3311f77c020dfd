/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.impl.designer.exflow.maps;

import de.zalronix.contex.interfaces.designer.IParameterMap;

import java.util.HashMap;
import java.util.Map;

/** Named process parameters, each held as an ObjectParameter. */
public class ParameterMap implements IParameterMap {

    private static final long serialVersionUID = 1L;

    private final Map<String, ObjectParameter> parameters = new HashMap<String, ObjectParameter>();

    /** A map of the given values, each wrapped in an ObjectParameter. */
    public ParameterMap(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            parameters.put(String.valueOf(entry.getKey()), new ObjectParameter(entry.getValue()));
        }
    }

    public Object getParameter(String name) {
        return parameters.get(name);
    }
}
