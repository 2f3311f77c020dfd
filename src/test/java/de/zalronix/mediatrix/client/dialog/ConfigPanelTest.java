/*
 * Drives the configuration window ConfigPanel for projects and subprojects, using the client's
 * real extensions on a logged-in client API, and checks what reaches the server. Each test logs in
 * itself and creates a uniquely named project. It finds the project by name in the project infos
 * because store returns only a boolean; the @After logout undoes the login. Each test shows a
 * Start main window first and is skipped on a headless JVM. The helpers load the extensions by
 * reflection and search component trees depth first for the validation page, for buttons or labels
 * by their text, or for file choosers.
 */
package de.zalronix.mediatrix.client.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.MediatrixClient;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.client.connect.ClientServer;
import de.zalronix.mediatrix.client.connect.MediatrixClientAPI;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.SubprojectInfo;
import de.zalronix.mediatrix.extension.validation.data.ConfigFile;
import de.zalronix.mediatrix.extension.validation.gui.ValidationSubprojectConfigPage;
import de.zalronix.mediatrix.modules.businessrules.DefaultMediatrixClientExtension;
import de.zalronix.mediatrix.modules.wizard.account.AccountDataPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/** The configuration window of a project: the extensions' pages as tabs, OK stores the project. */
public class ConfigPanelTest {

    /**
     * Runs after every test, failed or skipped ones too, so the next test's login starts with the
     * client API cleared.
     */
    @After
    public void logout() {
        ClientServer.logout();
    }

    @Test
    public void projectPagesAndStore() throws Exception {
        // the validation page measures its labels on the visible main window: a display is needed (CI: xvfb-run)
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // login installs this API globally; the panel and the final reload through
        // API.getClientAPI use it.
        MediatrixClientAPI api = ClientServer.login();
        String name = "cfgpanel" + System.nanoTime();
        Project project = new Project();
        project.setName(name);
        assertTrue(api.getProjectAPI().store(project));
        // The id is found by the unique name because store reports only success; if no info
        // matches, id stays 0 and the assertion below fails.
        int id = 0;
        for (de.zalronix.mediatrix.data.ProjectInfo info : api.getProjectAPI().loadProjectInfos()) {
            if (name.equals(info.getName())) {
                id = info.getId();
            }
        }
        assertTrue(id > 0);

        // the validation page measures its labels with the graphics of the shown main window
        Start start = new Start("ConfigPanelTest", new MainMenu(null, null), "");
        start.setVisible(true);
        // The panel gets the loaded project and the extensions' pages; the collected tab titles
        // become the failure message if the validation tab is missing.
        ConfigPanel panel = new ConfigPanel(api.getProjectAPI().load(id), extensions(api));
        List<String> tabs = new ArrayList<String>();
        for (int i = 0; i < panel.getTabs().getTabCount(); i++) {
            tabs.add(panel.getTabs().getTitleAt(i));
        }
        assertTrue(tabs.toString(), tabs.contains(new de.zalronix.mediatrix.extension.validation.gui
                .ValidationProjectConfigPage().getTabName()));

        ((Project) panel.getObject()).setName(name + "x");
        // store must report success; the reload after the window is disposed reads the new name
        // back from the server, not from the panel's object.
        assertTrue(panel.store());
        start.dispose();
        assertEquals(name + "x", API.getClientAPI().getProjectAPI().load(id).getName());
    }

    /** A subproject's validation page: a file loaded through the row's file chooser is stored and shows again. */
    @Test
    @SuppressWarnings("unchecked")
    public void subprojectValidationFileStored() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        MediatrixClientAPI api = ClientServer.login();
        String name = "cfgsub" + System.nanoTime();
        Project project = new Project();
        project.setName(name);
        assertTrue(api.getProjectAPI().store(project));
        Subproject subproject = new Subproject();
        subproject.setName(name);
        // The subproject takes the project's id through the same lookup by name.
        for (de.zalronix.mediatrix.data.ProjectInfo info : api.getProjectAPI().loadProjectInfos()) {
            if (name.equals(info.getName())) {
                subproject.setProjectId(info.getId());
            }
        }
        assertTrue(api.getSubprojectAPI().store(subproject));
        // get(0) relies on the new project holding only the subproject just stored.
        SubprojectInfo info = api.getSubprojectAPI().loadSubprojectInfo(subproject.getProjectId()).get(0);
        // A one-line temporary file for the chooser to select; deleteOnExit removes it when the
        // JVM ends.
        File file = File.createTempFile("extag", ".cfg");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write("mastername=m1\n");
        writer.close();

        List<DefaultMediatrixClientExtension> extensions = extensions(api);
        Start start = new Start("ConfigPanelTest", new MainMenu(null, null), "");
        start.setVisible(true);
        ConfigPanel panel = new ConfigPanel(api.getSubprojectAPI().load(info.getId()), extensions);
        // The click on the validation row's Load button does not return until the chooser closes,
        // so it is queued with invokeLater and the test thread stays free to find the chooser.
        final AbstractButton browse = (AbstractButton) find(page(panel), "Load").get(0);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                browse.doClick();
            }
        });
        // Polls every 100 ms, up to 100 times or about 10 seconds, for a showing window that
        // contains a file chooser; if none appears, chooser stays null and the next line throws.
        JFileChooser chooser = null;
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && !find(window, null).isEmpty()) {
                    chooser = (JFileChooser) find(window, null).get(0);
                }
            }
        }
        chooser.setSelectedFile(file);
        final JFileChooser approve = chooser;
        // approveSelection runs on the event thread like a real approve click; it closes the
        // chooser and lets the waiting click go on.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                approve.approveSelection();
            }
        });
        // An empty task used as a barrier: invokeAndWait returns only after the event thread has
        // run what was queued before it.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // the row has read the file once the click that opened the chooser returns
            }
        });
        // Storing the panel sends the subproject, with the file the row has loaded, to the server.
        assertTrue(panel.store());

        // Reads the configurations through the validation extension's server method, named by
        // string, so the checks see what the server holds rather than the panel's state.
        List<ConfigFile> stored = (List<ConfigFile>) DefaultMediatrixClientExtension.callMethod("validation",
                "val_loadSubprojectConfigurations", new Object[] { info.getId() });
        assertEquals(1, stored.size());
        assertEquals(file.getName(), stored.get(0).getFilename());
        assertEquals("mastername=m1\n", stored.get(0).getContent());
        // A fresh panel on the reloaded subproject must show the file's name exactly once as
        // button or label text.
        panel = new ConfigPanel(api.getSubprojectAPI().load(info.getId()), extensions);
        assertEquals(1, find(page(panel), file.getName()).size());
        start.dispose();
    }

    /**
     * A Facebook account inserted on the subproject's tab, then a mail account with protocol facebook made on the
     * project's account page: the channel's row offers the Facebook account, and OK stores it with the project.
     */
    @Test
    public void accountWithChannelRowsStored() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        MediatrixClientAPI api = ClientServer.login();
        // final so the event-thread task below can read it.
        final String name = "cfgfb" + System.nanoTime();
        Project project = new Project();
        project.setName(name);
        assertTrue(api.getProjectAPI().store(project));
        for (de.zalronix.mediatrix.data.ProjectInfo info : api.getProjectAPI().loadProjectInfos()) {
            if (name.equals(info.getName())) {
                project = api.getProjectAPI().load(info.getId());
            }
        }
        Subproject subproject = new Subproject();
        subproject.setName(name);
        subproject.setProjectId(project.getId());
        assertTrue(api.getSubprojectAPI().store(subproject));
        SubprojectInfo info = api.getSubprojectAPI().loadSubprojectInfo(project.getId()).get(0);
        List<DefaultMediatrixClientExtension> extensions = extensions(api);
        Start start = new Start("ConfigPanelTest", new MainMenu(null, null), "");
        start.setVisible(true);

        ConfigPanel panel = new ConfigPanel(api.getSubprojectAPI().load(info.getId()), extensions);
        // The tab is found by its title; for a missing title indexOfTab gives -1 and
        // getComponentAt then throws.
        Component tab = panel.getTabs().getComponentAt(panel.getTabs().indexOfTab("Facebook"));
        ((AbstractButton) find(tab, "Einf\u00fcgen").get(0)).doClick();
        JTable table = ClientServer.component(tab, JTable.class, 0);
        // Sizes the table and paints it once into an 800 by 100 off-screen image before its model
        // is edited, since the panel is never shown.
        table.setSize(800, 100);
        Graphics graphics = new BufferedImage(800, 100, BufferedImage.TYPE_INT_RGB).getGraphics();
        graphics.setClip(0, 0, 800, 100);
        table.paint(graphics);
        // Writes the name into column 1 and true into column 9 of the row just inserted, the first
        // row; the indexes follow the tab's table model.
        table.getModel().setValueAt(name, 0, 1);
        table.getModel().setValueAt(Boolean.TRUE, 0, 9);
        // The subproject with its new channel account is stored before the project panel is built.
        assertTrue(panel.store());

        // The project panel is built from a reload of the project, made after the subproject
        // store.
        final ConfigPanel projectPanel = new ConfigPanel(api.getProjectAPI().load(project.getId()), extensions);
        // The click opens the account dialog and does not return until that dialog closes, so it
        // is queued on the event thread, as with the file chooser above.
        final AbstractButton create = (AbstractButton) find(projectPanel, "Neu").get(0);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                create.doClick();
            }
        });
        // Polls up to about 10 seconds for a showing window with an AccountDataPanel; the page ==
        // null test keeps the first one found.
        AccountDataPanel page = null;
        for (int i = 0; i < 100 && page == null; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                page = window.isShowing() && page == null ? ClientServer.component(window, AccountDataPanel.class, 0) : page;
            }
        }
        final AccountDataPanel accountPage = page;
        // All edits run in one event-thread task: the name goes into the first text field and the
        // protocol into the first combo box. The channel row's combo, checked to sit directly on
        // the page, then gets the account name, and setting the option pane's value to OK closes
        // the dialog.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ClientServer.component(accountPage, JTextField.class, 0).setText("Facebook " + name);
                ClientServer.component(accountPage, JComboBox.class, 0).setSelectedItem("facebook");
                JComboBox<?> facebookAccounts = (JComboBox<?>) accountPage.getChannelRows().getRightComponent(0);
                assertEquals(accountPage, facebookAccounts.getParent());
                facebookAccounts.setSelectedItem(name);
                ((JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, accountPage))
                        .setValue(JOptionPane.OK_OPTION);
            }
        });
        // A second empty barrier task, so the dialog's close has been handled before the project
        // is stored.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // the dialog has closed and the page committed the account
            }
        });
        assertTrue(projectPanel.store());
        start.dispose();

        // loadAccounts fills the reloaded project's accounts; exactly one is expected, with the
        // protocol and account name chosen in the dialog.
        Project stored = api.getProjectAPI().load(project.getId());
        api.getProjectAPI().loadAccounts(stored);
        assertEquals(1, stored.getAccounts().size());
        assertEquals("facebook", stored.getAccounts().get(0).getProtocol());
        assertEquals(name, stored.getAccounts().get(0).getAccountName());
    }

    /** The client's extensions as the client program loads them. */
    @SuppressWarnings("unchecked")
    private static List<DefaultMediatrixClientExtension> extensions(MediatrixClientAPI api) throws Exception {
        // The constructor, loadExtensions and the extensions field are reached through reflection
        // with setAccessible; a client is built on the given API, its extensions are loaded, and
        // its list is returned.
        java.lang.reflect.Constructor<MediatrixClient> create = MediatrixClient.class
                .getDeclaredConstructor(MediatrixClientAPI.class);
        create.setAccessible(true);
        MediatrixClient client = create.newInstance(api);
        Method load = MediatrixClient.class.getDeclaredMethod("loadExtensions");
        load.setAccessible(true);
        load.invoke(client);
        Field field = MediatrixClient.class.getDeclaredField("extensions");
        field.setAccessible(true);
        return (List<DefaultMediatrixClientExtension>) field.get(client);
    }

    /**
     * Returns the first tab that is a ValidationSubprojectConfigPage, or fails the test with an
     * AssertionError when the panel has none.
     */
    private static Component page(ConfigPanel panel) {
        for (int i = 0; i < panel.getTabs().getTabCount(); i++) {
            if (panel.getTabs().getComponentAt(i) instanceof ValidationSubprojectConfigPage) {
                return panel.getTabs().getComponentAt(i);
            }
        }
        throw new AssertionError("no validation page");
    }

    /** The buttons and labels below component with that text, or (text null) the file choosers. */
    private static List<Component> find(Component component, String text) {
        // Walks depth first, parent before children, so get(0) is the first match in that order;
        // with a text, a button or label matches only on exactly equal text.
        List<Component> found = new ArrayList<Component>();
        if (text == null ? component instanceof JFileChooser
                : component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())
                        || component instanceof JLabel && text.equals(((JLabel) component).getText())) {
            found.add(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                found.addAll(find(child, text));
            }
        }
        return found;
    }
}
