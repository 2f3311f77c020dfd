package de.zalronix.mediatrix.client.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * Werkzeugleiste eines Dialogs: Knoepfe und Trenner in einer Zeile; Eingabefelder (z.B. Sprache, Prioritaet)
 * liegen in einem Menue, das der Knopf am rechten Rand oeffnet.
 */
public class ToolBarPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JPanel jPanelMain = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
    private final JPopupMenu menu = new JPopupMenu();
    private final JButton menuButton = new JButton("...");

    public ToolBarPanel() {
        super(new BorderLayout());
        add(jPanelMain, BorderLayout.CENTER);
        menuButton.setVisible(false);
        menuButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                menu.show(menuButton, 0, menuButton.getHeight());
            }
        });
        add(menuButton, BorderLayout.EAST);
    }

    /** @return wo die Leiste im BorderLayout des Dialogs liegt */
    public Object getConstraints() {
        return BorderLayout.NORTH;
    }

    public JPanel getJPanelMain() {
        return jPanelMain;
    }

    public JPopupMenu getMenu() {
        return menu;
    }

    /** Fuegt einen Knopf in seiner eigenen Gestalt an. */
    public void addButton(AbstractButton button) {
        addButton(button, true);
    }

    /**
     * @param keepLook true: der Knopf bleibt, wie er ist; false: flacher Leistenknopf mit schmalem Rand
     */
    public void addButton(AbstractButton button, boolean keepLook) {
        if (!keepLook) {
            button.setFocusable(false);
            button.setMargin(new Insets(1, 3, 1, 3));
        }
        jPanelMain.add(button);
    }

    /** @return der angefuegte Trenner, damit er wieder entfernt werden kann */
    public JComponent addSeparator() {
        JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
        separator.setPreferredSize(new java.awt.Dimension(2, 24));
        jPanelMain.add(separator);
        return separator;
    }

    /** Legt ein Eingabefeld in das Menue der Leiste. */
    public void addEditComponent(JComponent component) {
        menu.add(component);
        menuButton.setVisible(true);
    }
}
