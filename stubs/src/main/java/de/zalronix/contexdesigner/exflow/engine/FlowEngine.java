/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contexdesigner.exflow.engine;

import de.zalronix.contex.impl.designer.exflow.maps.ParameterMap;
import de.zalronix.contex.impl.designer.state.StateResult;
import de.zalronix.contex.interfaces.designer.IFlowEngine;
import de.zalronix.contex.interfaces.designer.IParameterMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a flow, its type systems and its flow object. The stand-in has no states to run: a flow
 * ends at once, with no message and empty output maps.
 */
public class FlowEngine implements IFlowEngine {

    private static final long serialVersionUID = 1L;

    /** The flow object: one id, and named maps that stay empty since no state writes to them. */
    static class FlowObject implements IFlowObject {

        private static final long serialVersionUID = 1L;

        private final long id;
        private final Map<String, IParameterMap> outputMaps = new HashMap<String, IParameterMap>();

        FlowObject(long id) {
            this.id = id;
        }

        public IParameterMap getOutputMap(String name) {
            IParameterMap map = outputMaps.get(name);
            if (map == null) {
                map = new ParameterMap(Collections.emptyMap());
                outputMaps.put(name, map);
            }
            return map;
        }
    }

    private final List<String> typeSystem = new ArrayList<String>();
    private String flow;
    private FlowObject flowObject = new FlowObject(0L);
    private transient Object clusterHandler;

    public List<String> getTypeSystem() {
        return typeSystem;
    }

    public void initTypeSystem(InputStream in) throws IOException {
        typeSystem.clear();
        addTypeSystem(in);
    }

    public void addTypeSystem(InputStream in) throws IOException {
        typeSystem.add(read(in));
    }

    public void initFlowObject(long id, InputStream in) throws IOException {
        flow = read(in);
        flowObject = new FlowObject(id);
    }

    public void loadFlow(String flow) {
        this.flow = flow;
    }

    public void setClusterHandler(Object clusterHandler) {
        this.clusterHandler = clusterHandler;
    }

    public IFlowObject getFlowObject() {
        return flowObject;
    }

    public StateResult execute() {
        if (flow == null) {
            throw new IllegalStateException("No flow loaded");
        }
        return new StateResult(null);
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("No input");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
