package de.zalronix.mediatrix.api.interfaces;

import java.util.Vector;

import javax.swing.Action;

/** A component whose context menu takes additional actions. */
public interface IPopupExtender {

    void addPopupAction(Action action);

    void removePopupAction(Action action);

    Vector getPopupActions();
}
