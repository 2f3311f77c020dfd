/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contexdesigner.servicecenter.view;

import de.zalronix.contex.servicecenter.interfaces.IFuzzyMatcherView;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** The fuzzy matcher tab of the service center. The stand-in engine has no fuzzy matcher index, so it says so. */
public class DefaultFuzzyMatcherView extends JPanel implements IFuzzyMatcherView {
    private static final long serialVersionUID = 1L;

    public DefaultFuzzyMatcherView() {
        super(new BorderLayout());
        add(new JLabel("No fuzzy matcher index: nothing to show.", SwingConstants.CENTER), BorderLayout.CENTER);
    }

    /** Nothing in the stand-in engine reacts to commands. */
    public void dispatch(String command) {
    }
}
