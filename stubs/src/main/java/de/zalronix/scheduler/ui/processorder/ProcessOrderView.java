/* Stand-in for the scheduler of the text-analysis engine (outside code): the view of the process orders. */
package de.zalronix.scheduler.ui.processorder;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** The tab of the process orders. No scheduler is connected here, so it says so. */
public class ProcessOrderView {

    private final JPanel view = new JPanel(new BorderLayout());

    public ProcessOrderView() {
        view.add(new JLabel("No scheduler is connected: no process orders.", SwingConstants.CENTER), BorderLayout.CENTER);
    }

    public Component getView() {
        return view;
    }
}
