package de.zalronix.mediatrix.client.dialog;

import java.util.List;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import de.zalronix.mediatrix.api.interfaces.IMenuExtension;

/**
 * Hauptmenue: Start (endet mit Trenner und Beenden), Operator (endet mit Trenner und Abmelden) und Extras
 * mit den Menue-Erweiterungen. Erweiterungen fuegen ihre Eintraege vor den letzten beiden ein.
 */
public class MainMenu extends JMenuBar {

    private static final long serialVersionUID = 1L;

    private final JMenu startMenu = new JMenu("Start");
    private final JMenu operatorMenu = new JMenu("Operator");

    /**
     * @param exit Aktion "Beenden"
     * @param logout Aktion "Abmelden"
     */
    public MainMenu(Action exit, Action logout) {
        startMenu.addSeparator();
        startMenu.add(exit);
        operatorMenu.addSeparator();
        operatorMenu.add(logout);
        add(startMenu);
        add(operatorMenu);
    }

    public JMenu getStartMenu() {
        return startMenu;
    }

    public JMenu getOperatorMenu() {
        return operatorMenu;
    }

    /** Haengt die sichtbaren Menue-Erweiterungen in das Menue Extras. */
    public void addMenuExtensions(List<IMenuExtension> extensions) {
        JMenu extras = new JMenu("Extras");
        for (IMenuExtension extension : extensions) {
            if (extension.isVisible()) {
                extras.add(extension.getMenuItem());
            }
        }
        if (extras.getItemCount() > 0) {
            add(extras);
        }
    }

    /** @return true, solange das Menue gesperrt ist (Misc.enableModalDialog) */
    public boolean isMenuDisabled() {
        return !startMenu.isEnabled();
    }
}
