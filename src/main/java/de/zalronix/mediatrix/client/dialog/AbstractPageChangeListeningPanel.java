package de.zalronix.mediatrix.client.dialog;

import java.awt.event.ActionEvent;

import javax.swing.JPanel;

/** A page of the main window that is asked before the window changes to another page. */
public abstract class AbstractPageChangeListeningPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Called before the page is left because of the given action.
     * @return true if the page may be left, false to stay on it
     */
    public abstract boolean queryChangePanel(ActionEvent e);
}
