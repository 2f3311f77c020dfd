package de.zalronix.mediatrix.client.dialog.util.split;

import javax.swing.JPanel;

/** The empty left side of the main window's split screen, shown while a page uses only the right side. */
public class SplitScreenLeerLinks extends JPanel {

    private static final long serialVersionUID = 1L;

    public SplitScreenLeerLinks() {
        setName("SplitScreenLeerLinks");
    }
}
