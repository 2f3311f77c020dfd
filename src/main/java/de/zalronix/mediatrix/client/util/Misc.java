package de.zalronix.mediatrix.client.util;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IEditorContainer;
import de.zalronix.mediatrix.api.interfaces.IInfo;
import de.zalronix.mediatrix.api.interfaces.textobjects.IActionCodes;
import de.zalronix.mediatrix.client.dialog.Start;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Language;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/** Small helpers of the client's dialogs. */
public final class Misc {

    /** How languages are shown in a language box. */
    public enum CELLRENDERER {
        /** short code, e.g. "de" */
        SHORT,
        /** name, e.g. "Deutsch" */
        LONG
    }

    /** Orders infos (projects, subprojects) by name, ignoring case. */
    public static class IInfoCompare implements Comparator<IInfo> {
        public int compare(IInfo o1, IInfo o2) {
            return String.valueOf(o1).compareToIgnoreCase(String.valueOf(o2));
        }
    }

    /** Bundle with the customer field names used as MX tags (keys kunde_...). */
    private static final String CUSTOMER_BASIS_BUNDLE = "de/zalronix/mediatrix/client/util/CustomerBasis";
    private static final Pattern MX_TAG = Pattern.compile("<MX:[^>]*>");
    /** A sort number in front of a subproject name, e.g. "010 " or "10_". */
    private static final Pattern SORT_NUMBER = Pattern.compile("^\\d+[ _.\\-]+");

    private Misc() {
    }

    public static void showErrorDialog(Component parent, String text, String title) {
        JOptionPane.showMessageDialog(parent, text, title, JOptionPane.ERROR_MESSAGE);
    }

    /** Asks a yes/no question (HTML allowed); 1 for yes, 0 for no. */
    public static int ConfirmDialog(Component parent, String text) {
        int answer = JOptionPane.showConfirmDialog(parent, "<html>" + text + "</html>", "Bestätigung", JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        return answer == JOptionPane.YES_OPTION ? 1 : 0;
    }

    /** Shows the menu at the point of the component, kept inside the screen. */
    public static void showPopup(JPopupMenu popup, Component invoker, int x, int y) {
        Dimension size = popup.getPreferredSize();
        Point p = new Point(x, y);
        if (invoker.isShowing()) {
            Point onScreen = invoker.getLocationOnScreen();
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            if (onScreen.x + x + size.width > screen.width) {
                p.x = Math.max(0, screen.width - size.width - onScreen.x);
            }
            if (onScreen.y + y + size.height > screen.height) {
                p.y = Math.max(-onScreen.y, y - size.height);
            }
        }
        popup.show(invoker, p.x, p.y);
    }

    /** Shows the menu where the mouse was, or for a key in the middle of the component. */
    public static void showPopup(JPopupMenu popup, Component invoker, InputEvent e) {
        if (e instanceof MouseEvent) {
            showPopup(popup, invoker, ((MouseEvent) e).getX(), ((MouseEvent) e).getY());
        } else {
            Rectangle r = invoker.getBounds();
            showPopup(popup, invoker, r.width / 2, r.height / 2);
        }
    }

    /** The context menu key or Shift+F10. */
    public static boolean isContextMenu(KeyEvent e) {
        return e.getKeyCode() == KeyEvent.VK_CONTEXT_MENU || (e.getKeyCode() == KeyEvent.VK_F10 && e.isShiftDown());
    }

    /** Sorts the list by the text of its entries, ignoring case, and returns it. */
    public static <T> List<T> sortDataAsString(List<T> list) {
        if (list != null) {
            Collections.sort(list, new Comparator<T>() {
                public int compare(T o1, T o2) {
                    return String.valueOf(o1).compareToIgnoreCase(String.valueOf(o2));
                }
            });
        }
        return list;
    }

    /** The value of the key, or the default when the map is null or has no value for it. */
    public static Object getFromHashtable(Map<?, ?> map, String key, Object defaultValue) {
        if (map == null) {
            return defaultValue;
        }
        Object value = map.get(key);
        return value == null ? defaultValue : value;
    }

    public static ResourceBundle getCustomerBasisBundle() {
        return MediatrixClientBundle.getBundle(CUSTOMER_BASIS_BUNDLE);
    }

    /** The display name of a customer field (e.g. "kunde_extid"), or the default. */
    public static String getCustomerBasisBundle(String key, String defaultValue) {
        try {
            String value = getCustomerBasisBundle().getString(key);
            return value == null || value.trim().isEmpty() ? defaultValue : value;
        } catch (MissingResourceException e) {
            return defaultValue;
        }
    }

    /** Fixes the button to its preferred size, so a layout cannot stretch it. */
    public static void fixButtonSize(JButton button) {
        Dimension d = button.getPreferredSize();
        button.setMinimumSize(d);
        button.setMaximumSize(d);
        button.setPreferredSize(d);
    }

    /**
     * While a page is being edited the operator must not leave it: the shortcut bar, the fast
     * access bar and, with menuToo, the main menu of the main window are disabled.
     */
    public static void enableModalDialog(boolean menuToo) {
        setNavigationEnabled(false, menuToo);
    }

    /** Ends enableModalDialog: the navigation of the main window works again. */
    public static void disableModalDialog() {
        setNavigationEnabled(true, true);
    }

    private static void setNavigationEnabled(boolean enabled, boolean menuToo) {
        Start start = Start.getInstance();
        if (start == null) {
            return;
        }
        setEnabledDeep(start.getShortCutPanel(), enabled);
        setEnabledDeep(start.getFastAccessBar(), enabled);
        JMenuBar bar = start.getJMenuBar();
        if (menuToo && bar != null) {
            for (int i = 0; i < bar.getMenuCount(); i++) {
                if (bar.getMenu(i) != null) {
                    bar.getMenu(i).setEnabled(enabled);
                }
            }
        }
    }

    private static void setEnabledDeep(Component c, boolean enabled) {
        if (c == null) {
            return;
        }
        c.setEnabled(enabled);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                setEnabledDeep(child, enabled);
            }
        }
    }

    /**
     * Removes MX tags that are still unresolved from the editor text of the component (an
     * IActionCodes). With ask the operator confirms first; false if he declines.
     */
    public static boolean cutMX(boolean ask, Component c) {
        if (!(c instanceof IActionCodes)) {
            return true;
        }
        IEditorContainer editor = ((IActionCodes) c).getEditorContainer();
        if (editor == null || editor.getText() == null || !MX_TAG.matcher(editor.getText()).find()) {
            return true;
        }
        if (ask && JOptionPane.showConfirmDialog(c, "Der Text enthält nicht aufgelöste MX-Tags. Sollen sie entfernt werden?", "MX-Tags",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return false;
        }
        editor.setText(MX_TAG.matcher(editor.getText()).replaceAll(""));
        return true;
    }

    /**
     * Fills the box with an empty first entry and the languages (all, or the given ids), selects
     * the language and shows the entries as the renderer names (CELLRENDERER SHORT or LONG).
     */
    public static void initLanguage(JComboBox box, List<Integer> languageIds, int selected, String renderer) {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        model.addElement("");
        if (languageIds == null) {
            for (int id = 0; Language.checkLanguage(id) == id; id++) {
                model.addElement(Language.valueOf(id));
            }
        } else {
            for (Integer id : languageIds) {
                model.addElement(Language.valueOf(id));
            }
        }
        box.setModel(model);
        box.setSelectedItem(Language.valueOf(selected));
        final boolean shortNames = CELLRENDERER.SHORT.toString().equals(renderer);
        box.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Object shown = value;
                if (shortNames && value instanceof Language) {
                    shown = Language.getLanguageShort(((Language) value).getId());
                }
                return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
            }
        });
    }

    /** Words may only be added to the user dictionary by a logged-in operator (it is his dictionary). */
    public static boolean isCanAdd() {
        return API.isClient() && API.getClientAPI().getConnectionAPI().getCurrentOperator() != null;
    }

    /** Sets the content type of the attachment from its file name (application/octet-stream if unknown). */
    public static void initContentType(Attachment att, String filename) {
        String type = filename == null ? null : URLConnection.guessContentTypeFromName(filename.toLowerCase());
        att.setContentType(type == null ? "application/octet-stream" : type);
    }

    /** The subproject name without a leading sort number ("010 Support" gives "Support"). */
    public static String getSubprojectNameWithoutSortNumber(String name) {
        return name == null ? null : SORT_NUMBER.matcher(name).replaceFirst("");
    }

    /** Centres the window over the component on screen; without a visible component, on the screen. */
    public static void centerWindowToParentAbs(Window window, Component parent) {
        Dimension w = window.getSize();
        Rectangle area;
        if (parent != null && parent.isShowing()) {
            Point p = parent.getLocationOnScreen();
            area = new Rectangle(p, parent.getSize());
        } else {
            area = new Rectangle(new Point(0, 0), Toolkit.getDefaultToolkit().getScreenSize());
        }
        window.setLocation(Math.max(0, area.x + (area.width - w.width) / 2), Math.max(0, area.y + (area.height - w.height) / 2));
    }

    /** Links clicked in the (non-editable) pane open in the system's browser. */
    public static void addHyperLinkListener(JEditorPane pane) {
        pane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null && Desktop.isDesktopSupported()) {
                    try {
                        Desktop.getDesktop().browse(e.getURL().toURI());
                    } catch (Exception ex) {
                        showErrorDialog(pane, ex.getMessage(), "Link");
                    }
                }
            }
        });
    }
}
