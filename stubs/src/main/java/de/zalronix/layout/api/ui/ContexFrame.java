/* Stand-in for the layout library (outside code): the application frame with the program icon. */
package de.zalronix.layout.api.ui;

import de.zalronix.layout.api.LayoutFactory;

import javax.swing.JFrame;

/** A frame carrying the layout's program icon. */
public class ContexFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    public ContexFrame() {
        setIconImage(LayoutFactory.getLayout().getImage("ICON"));
    }
}
