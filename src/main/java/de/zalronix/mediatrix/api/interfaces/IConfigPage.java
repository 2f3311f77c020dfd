package de.zalronix.mediatrix.api.interfaces;

import javax.swing.JPanel;

/** A configuration tab that a client extension adds to the project, subproject or service center settings. */
public abstract class IConfigPage extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Shows the settings of the given object (project, subproject or service center). */
    public abstract void init(Object o);

    /** Writes the entered settings into the given object. */
    public abstract void datatransfer(Object o);

    public abstract void enableElements();

    public abstract void disableElements();

    public abstract String getTabName();
}
