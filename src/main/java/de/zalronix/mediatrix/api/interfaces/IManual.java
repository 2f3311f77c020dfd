package de.zalronix.mediatrix.api.interfaces;

import javax.swing.JComponent;

/** The online manual of the client: when active, a click on a component shows its help. */
public interface IManual {

    void initialize(JComponent comp);

    boolean isActive();

    void setActive(boolean active);
}
