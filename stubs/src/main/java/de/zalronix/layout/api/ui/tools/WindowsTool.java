/* Stand-in for the layout library (outside code): its window tools, those of the view tools library. */
package de.zalronix.layout.api.ui.tools;

/** Centres windows; the work is done by {@link de.zalronix.tools.view.WindowsTool}. */
public final class WindowsTool extends de.zalronix.tools.view.WindowsTool {

    private WindowsTool() {
    }
}
