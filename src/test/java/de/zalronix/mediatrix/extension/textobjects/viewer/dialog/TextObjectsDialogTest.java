/*
 * Drives the client's text-module page, SelfServicePanel, inside a real Start window. Each test
 * logs in through ClientServer, builds the Swing parts inside SwingUtilities.invokeAndWait and
 * reaches components by their names or button texts through the recursive helpers named() and
 * button(). createAndRelease then checks on the server what the clicks wrote; the other two tests
 * check the history and category panels. Every test is skipped when there is no display.
 */
package de.zalronix.mediatrix.extension.textobjects.viewer.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.zalronix.mediatrix.api.interfaces.textobjects.ITextHistory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.client.connect.ClientServer;
import de.zalronix.mediatrix.client.connect.ClientTOPersistence;
import de.zalronix.mediatrix.client.connect.MediatrixClientAPI;
import de.zalronix.mediatrix.client.dialog.MainMenu;
import de.zalronix.mediatrix.client.dialog.Start;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.TextObject;
import de.zalronix.mediatrix.extension.textobjects.viewer.SelfServicePanel;
import de.zalronix.mediatrix.extension.textobjects.viewer.TOHistoryPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * The text-modules page as the client's start menu "Textbausteine..." puts it into the main window: a new text
 * module of a project is written and released through the page's buttons.
 */
public class TextObjectsDialogTest {

    private Start start;
    private SelfServicePanel page;

    @After
    public void close() throws Exception {
        // @After runs for skipped tests as well, where this test instance never set start, hence
        // the null check; disposal happens on the EDT.
        SwingUtilities.invokeAndWait(() -> {
            if (start != null) {
                start.dispose();
            }
        });
        ClientServer.logout();
    }

    @Test
    public void createAndRelease() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        MediatrixClientAPI api = ClientServer.login();
        final String name = "toxdialog" + System.nanoTime();
        Project project = new Project();
        project.setName(name);
        // The project must be stored before the page is built, so that the page's project box
        // lists it.
        assertTrue(api.getProjectAPI().store(project));

        // invokeAndWait blocks until the EDT has run every click, so the checks below see what the
        // release stored. An assertion that fails inside the task comes back wrapped in an
        // InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            start = new Start("TextObjectsDialogTest", new MainMenu(null, null), "");
            start.setVisible(true);
            page = new SelfServicePanel(new ClientTOPersistence(), false);
            start.getSplitScreen().setRightComponent(page);
            button(page, "Neu").doClick();
            TOPanel text = page.getTOPanel();
            JComboBox<?> projects = (JComboBox<?>) named(text, "textobject_projectsbox");
            // There is no break, so the last item with the run's unique name wins; if no item
            // matches, the box keeps its current selection.
            for (int i = 0; i < projects.getItemCount(); i++) {
                if (name.equals(((ProjectInfo) projects.getItemAt(i)).getName())) {
                    projects.setSelectedIndex(i);
                }
            }
            text.getTfSubject().setText(name);
            text.getEditorContainer().setText("Guten Tag");
            // release stores the new text module first, then releases it
            ((AbstractButton) named(text, "textobject_enable")).doClick();
        });

        ClientTOPersistence persistence = new ClientTOPersistence();
        // The name is unique to this run, so exactly one text must match it.
        List<ITextObject> found = persistence.getAllTextObjects(-1, name);
        assertEquals(1, found.size());
        ITextObject stored = api.getTextObjectAPI().load(found.get(0).getId());
        // The released text is expected with status 2, the typed body, the e-mail flag set and the
        // new project, and its single history entry must carry a release time above 0.
        assertEquals(2, stored.getStatus());
        assertEquals("Guten Tag", stored.getLongDescription());
        assertTrue(stored.isEmailText());
        assertEquals(name, persistence.loadProject(stored.getProjectId()).getName());
        List<ITextHistory> history = persistence.loadHistory(stored);
        assertEquals(1, history.size());
        assertTrue(history.get(0).getRelease() > 0);
        // Lock holder 0 and an enabled menu show that the release left neither the text nor the
        // navigation locked.
        assertEquals(0, stored.getLockedBy());
        assertFalse("navigation still locked", start.getMainMenu().isMenuDisabled());
    }

    /** The history tabs of two text modules: the first keeps its own views once the second is built. */
    @Test
    public void historyPanelsKeepTheirOwnViews() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ClientServer.login();
        SwingUtilities.invokeAndWait(() -> {
            start = new Start("TextObjectsDialogTest", new MainMenu(null, null), "");
            SelfServicePanel panel = new SelfServicePanel(new ClientTOPersistence(), false);
            TextObject one = new TextObject();
            one.setShortDescription("eins");
            // Both history panels share one SelfServicePanel. Building the second must leave the
            // first panel's subject field in place, still showing the first text's subject.
            TOHistoryPanel first = new TOHistoryPanel(one, panel);
            new TOHistoryPanel(new TextObject(), panel);
            JTextField subject = (JTextField) named(first, "textobjecthistory_currentsubject");
            assertNotNull("first history panel lost its views", subject);
            assertEquals("eins", subject.getText());
        });
    }

    /** The category tree paints a selected row in the look-and-feel's selection colours, an unselected one white. */
    @Test
    public void categoryTreeShowsTheSelectedRow() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ClientServer.login();
        SwingUtilities.invokeAndWait(() -> {
            start = new Start("TextObjectsDialogTest", new MainMenu(null, null), "");
            TOCategoryExtendedPanel panel = new TOCategoryExtendedPanel(new TextObject(),
                    new SelfServicePanel(new ClientTOPersistence(), false));
            JTree tree = (JTree) named(panel, "textobject_categorytree");
            Object root = tree.getModel().getRoot();
            // Renders the root as row 0, first selected with focus and then unselected without
            // focus, and compares the background each time.
            Component cell = tree.getCellRenderer().getTreeCellRendererComponent(tree, root, true, true, false, 0, true);
            assertEquals(UIManager.getColor("Tree.selectionBackground"), cell.getBackground());
            cell = tree.getCellRenderer().getTreeCellRendererComponent(tree, root, false, true, false, 0, false);
            assertEquals(Color.white, cell.getBackground());
        });
    }

    private static Component named(Container container, String name) {
        for (Component c : container.getComponents()) {
            // Depth-first search: the first component whose name equals the given one, with
            // children taken in order. Returns null if no component matches, including when no
            // component has a name.
            Component found = name.equals(c.getName()) ? c : c instanceof Container ? named((Container) c, name) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static AbstractButton button(Container container, String text) {
        for (Component c : container.getComponents()) {
            // Like named(), but matches buttons by their label text, testing each component before
            // searching inside it.
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
            AbstractButton found = c instanceof Container ? button((Container) c, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
