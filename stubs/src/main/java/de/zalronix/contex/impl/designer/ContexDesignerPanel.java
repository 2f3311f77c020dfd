/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.impl.designer;

import de.zalronix.contex.interfaces.designer.IFlowEngine;
import de.zalronix.contexdesigner.exflow.engine.FlowEngine;

import javax.swing.JPanel;

/** The process designer's panel. */
public class ContexDesignerPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** A new flow engine with nothing loaded. */
    public static IFlowEngine instantiateFlowEngine() {
        return new FlowEngine();
    }
}
