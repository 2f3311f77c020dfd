package de.zalronix.mediatrix.modules.chat;

import javax.swing.JTabbedPane;

/** Schnellzugriff des Hauptfensters: Reiter, die Erweiterungen dort einhaengen. */
public class FastAccessBar extends JTabbedPane {

    private static final long serialVersionUID = 1L;
}
