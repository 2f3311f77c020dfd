package de.zalronix.mediatrix.modules.contexdesigner;

import de.zalronix.contex.interfaces.designer.IFlowEngine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cluster handler of the process engines on the client: a process that has to wait for a
 * question is parked here under the question id and taken up again by the next run for it.
 */
public class ClusterHaendler {

    private final Map<String, IFlowEngine> waiting = new HashMap<String, IFlowEngine>();

    /** The parked engine of the first of the question ids that has one (it is taken out), or null. */
    public synchronized IFlowEngine loadNextExecutableFlowEngine(List<String> questionIds) {
        for (String id : questionIds) {
            IFlowEngine engine = waiting.remove(id);
            if (engine != null) {
                return engine;
            }
        }
        return null;
    }
}
