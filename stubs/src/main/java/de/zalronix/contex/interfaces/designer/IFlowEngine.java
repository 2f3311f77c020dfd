/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.interfaces.designer;

import de.zalronix.contex.impl.designer.state.StateResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

/** Runs one process flow on the client, with its type system and flow object. */
public interface IFlowEngine extends Serializable {

    /** The data a flow works on: its named input and output maps. */
    interface IFlowObject extends Serializable {

        IParameterMap getOutputMap(String name);
    }

    /** The type system documents loaded so far. */
    List<String> getTypeSystem();

    /** Replaces the type system by the one read from the stream. */
    void initTypeSystem(InputStream typeSystem) throws IOException;

    /** Adds the type system read from the stream. */
    void addTypeSystem(InputStream typeSystem) throws IOException;

    /** Starts a new flow object with the given id for the flow read from the stream. */
    void initFlowObject(long id, InputStream flow) throws IOException;

    void loadFlow(String flow);

    void setClusterHandler(Object clusterHandler);

    IFlowObject getFlowObject();

    StateResult execute() throws Exception;
}
