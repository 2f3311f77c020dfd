/*
 * Offers the keys of the customer base resource bundle in a popup below the button; choosing one
 * writes it as an <MX:key> tag into the target's editor at the caret.
 */
package de.zalronix.mediatrix.client.dialog.util;

import de.zalronix.mediatrix.api.interfaces.IEditorContainer;
import de.zalronix.mediatrix.api.interfaces.textobjects.IActionCodes;
import de.zalronix.mediatrix.client.util.Misc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/** Button "MX": a menu of the MX tags (variables); the chosen tag is inserted at the caret of the editor. */
public class MXTagsButton extends JButton {

    private static final long serialVersionUID = 1L;

    private final IActionCodes target;

    public MXTagsButton(IActionCodes target) {
        super("MX");
        this.target = target;
        setToolTipText("MX-Tag einfügen");
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showTags();
            }
        });
    }

    private void showTags() {
        ResourceBundle bundle = Misc.getCustomerBasisBundle();
        List<String> keys = new ArrayList<String>();
        // The menu is rebuilt on every click from the sorted keys, so entries follow key order and
        // reflect the bundle at click time.
        for (Enumeration<String> e = bundle.getKeys(); e.hasMoreElements();) {
            keys.add(e.nextElement());
        }
        Collections.sort(keys);
        JPopupMenu menu = new JPopupMenu();
        for (final String key : keys) {
            // The menu shows the bundle's value for each key, but the key is what gets inserted,
            // e.g. key x yields <MX:x>.
            JMenuItem item = new JMenuItem(bundle.getString(key));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The editor is looked up at click time; nothing is inserted when there is
                    // none or it is not editable.
                    IEditorContainer editor = target.getEditorContainer();
                    if (editor != null && editor.isEditable()) {
                        editor.insert("<MX:" + key + ">", editor.getCaretPosition());
                        editor.requestFocus();
                    }
                }
            });
            menu.add(item);
        }
        // Offset (0, height) opens the menu right below the button.
        Misc.showPopup(menu, this, 0, getHeight());
    }
}
