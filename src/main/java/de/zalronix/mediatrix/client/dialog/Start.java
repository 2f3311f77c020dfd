package de.zalronix.mediatrix.client.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import de.zalronix.mediatrix.client.dialog.util.split.SplitScreenLeerLinks;
import de.zalronix.mediatrix.client.util.Repository;
import de.zalronix.mediatrix.modules.chat.FastAccessBar;

/**
 * Hauptfenster des Clients: Hauptmenue, links Shortcut-Leiste und Schnellzugriff, rechts der geteilte
 * Arbeitsbereich.
 */
public class Start extends JFrame {

    private static final long serialVersionUID = 1L;

    /** Schluessel der aktuellen Arbeit im Repository; clearRepository() entfernt sie. */
    private static final String[] WORK_KEYS = { "dieFrage", "Frage_Sperrung", "EditMod" };

    private static Start instance;

    private final MainMenu mainMenu;
    private final MediaTrixShortCutPanel shortCutPanel = new MediaTrixShortCutPanel();
    private final FastAccessBar fastAccessBar = new FastAccessBar();
    private final JSplitPane splitScreen = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    /** Die leere linke Seite des Arbeitsbereichs; die Erweiterungen holen sie aus dem Repository. */
    private final SplitScreenLeerLinks leerLinks = new SplitScreenLeerLinks();

    /**
     * @param title Fenstertitel
     * @param mainMenu das Hauptmenue
     * @param welcome Text im leeren Arbeitsbereich
     */
    public Start(String title, MainMenu mainMenu, String welcome) {
        super(title);
        // the plug-ins' tables size their rows by the look and feel's "defaultFont", which Metal lacks
        UIManager.put("defaultFont", UIManager.getFont("Label.font"));
        this.mainMenu = mainMenu;
        setJMenuBar(mainMenu);

        JPanel left = new JPanel(new BorderLayout());
        left.add(shortCutPanel, BorderLayout.NORTH);
        left.add(fastAccessBar, BorderLayout.CENTER);
        getContentPane().add(left, BorderLayout.WEST);
        getContentPane().add(splitScreen, BorderLayout.CENTER);
        Repository.putObject("SplitScreenLeerLinks", leerLinks);
        splitScreen.setLeftComponent(leerLinks);
        splitScreen.setRightComponent(new JLabel(welcome, SwingConstants.CENTER));
        splitScreen.setDividerLocation(250);

        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setSize(new Dimension(1024, 700));
        instance = this;
    }

    public static Start getInstance() {
        return instance;
    }

    public MainMenu getMainMenu() {
        return mainMenu;
    }

    public MediaTrixShortCutPanel getShortCutPanel() {
        return shortCutPanel;
    }

    public FastAccessBar getFastAccessBar() {
        return fastAccessBar;
    }

    public JSplitPane getSplitScreen() {
        return splitScreen;
    }

    /** @return true, solange eine Bearbeitung die Navigation sperrt (Misc.enableModalDialog) */
    public boolean getModal() {
        return !shortCutPanel.isEnabled();
    }

    /** Entfernt die aktuelle Arbeit aus dem Repository. */
    public void clearRepository() {
        for (String key : WORK_KEYS) {
            Repository.removeObject(key);
        }
    }
}
