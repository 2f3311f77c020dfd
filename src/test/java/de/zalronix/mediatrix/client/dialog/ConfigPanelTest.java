package de.zalronix.mediatrix.client.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalronix.MediatrixClient;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.client.connect.ClientServer;
import de.zalronix.mediatrix.client.connect.MediatrixClientAPI;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.modules.businessrules.DefaultMediatrixClientExtension;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/** The configuration window of a project: the extensions' pages as tabs, OK stores the project. */
public class ConfigPanelTest {

    @After
    public void logout() {
        ClientServer.logout();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void projectPagesAndStore() throws Exception {
        // the validation page measures its labels on the visible main window: a display is needed (CI: xvfb-run)
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        MediatrixClientAPI api = ClientServer.login();
        String name = "cfgpanel" + System.nanoTime();
        Project project = new Project();
        project.setName(name);
        assertTrue(api.getProjectAPI().store(project));
        int id = 0;
        for (de.zalronix.mediatrix.data.ProjectInfo info : api.getProjectAPI().loadProjectInfos()) {
            if (name.equals(info.getName())) {
                id = info.getId();
            }
        }
        assertTrue(id > 0);

        java.lang.reflect.Constructor<MediatrixClient> create = MediatrixClient.class
                .getDeclaredConstructor(MediatrixClientAPI.class);
        create.setAccessible(true);
        MediatrixClient client = create.newInstance(api);
        Method load = MediatrixClient.class.getDeclaredMethod("loadExtensions");
        load.setAccessible(true);
        load.invoke(client);
        Field field = MediatrixClient.class.getDeclaredField("extensions");
        field.setAccessible(true);
        // the validation page measures its labels with the graphics of the shown main window
        Start start = new Start("ConfigPanelTest", new MainMenu(null, null), "");
        start.setVisible(true);
        ConfigPanel panel = new ConfigPanel(api.getProjectAPI().load(id),
                (List<DefaultMediatrixClientExtension>) field.get(client));
        List<String> tabs = new ArrayList<String>();
        for (int i = 0; i < panel.getTabs().getTabCount(); i++) {
            tabs.add(panel.getTabs().getTitleAt(i));
        }
        assertTrue(tabs.toString(), tabs.contains(new de.zalronix.mediatrix.extension.validation.gui
                .ValidationProjectConfigPage().getTabName()));

        ((Project) panel.getObject()).setName(name + "x");
        assertTrue(panel.store());
        start.dispose();
        assertEquals(name + "x", API.getClientAPI().getProjectAPI().load(id).getName());
    }
}
