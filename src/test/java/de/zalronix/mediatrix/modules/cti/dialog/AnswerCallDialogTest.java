package de.zalronix.mediatrix.modules.cti.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.client.connect.ClientServer;
import de.zalronix.mediatrix.client.dialog.MainMenu;
import de.zalronix.mediatrix.client.dialog.Start;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.modules.cti.extension.PhoneContactClientExtension;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/** The answer-call window opened from the start menu: a caller found by external id, the call's case stored. */
public class AnswerCallDialogTest {

    @Test
    public void findCallerAndStoreCase() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final String tag = "acd" + System.nanoTime();
        // a project (stored by the client, so the server's project list knows it) the administrator may take calls in
        // and is responsible for; both are read at login
        Project project = new Project();
        project.setName(tag);
        assertTrue(ClientServer.login().getProjectAPI().store(project));
        int projectId = 0, subprojectId = ServerSequencer.GetId("teilprojekt");
        for (ProjectInfo info : API.getClientAPI().getProjectAPI().loadProjectInfos()) {
            projectId = tag.equals(info.getName()) ? info.getId() : projectId;
        }
        ClientServer.logout();
        update("INSERT INTO teilprojekt (id, projektid, name) VALUES (?, ?, ?)", subprojectId, projectId, "acdsub");
        update("INSERT INTO zustaendigkeit (mitarbeiterid, teilprojektid, prozent) VALUES (1, ?, 100)", subprojectId);
        update("INSERT INTO rechte (mitarbeiterid, bezeichnung, parameter) VALUES (1, 'telefonkontakt_annehmen', ?)", projectId);
        ClientServer.login();
        final MainMenu menu = new MainMenu(null, null);
        final Start start = new Start("AnswerCallDialogTest", menu, "");
        try {
            Customer customer = new Customer();
            customer.setProjectId(projectId);
            customer.setName(tag);
            customer.setExternalId("ext" + tag);
            assertTrue(API.getClientAPI().getCustomerAPI().store(customer));
            SwingUtilities.invokeAndWait(() -> {
                new PhoneContactClientExtension().setupActions(menu, start.getFastAccessBar(), start.getShortCutPanel());
                start.setVisible(true);
            });
            // the window is modal: its click returns when it closes
            SwingUtilities.invokeLater(() -> menu.getStartMenu().getItem(0).doClick());
            final AnswerCallDialog dialog = shown(AnswerCallDialog.class);
            // the default search field is the external id: typed and Ctrl+S, the result list shows the caller
            final JTextField search = field(dialog, "tfId");
            SwingUtilities.invokeLater(() -> {
                search.setText("ext" + tag);
                search.getActionMap().get("doSomething").actionPerformed(null);
            });
            final JList<?> found = waitFor(() -> (JList<?>) field(dialog, "ergebnis"));
            // Enter on the caller asks for the call's case; the first entry creates a new one
            SwingUtilities.invokeLater(() -> {
                found.setSelectedIndex(0);
                found.getActionMap().get("Enter pressed").actionPerformed(null);
            });
            final JOptionPane casePane = shown(JOptionPane.class);
            SwingUtilities.invokeAndWait(() -> casePane.setValue(JOptionPane.OK_OPTION));
            final JTextField caseField = field(dialog, "caseId");
            int caseId = Integer.parseInt(waitFor(() -> caseField.getText().isEmpty() ? null : caseField.getText()));
            assertEquals(customer.getId(), dialog.getCustomer().getId());
            assertEquals(tag, ((JTextField) field(dialog, "anrufer")).getText());
            try (Connection con = TestUnit.connect();
                    PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM vorgang WHERE id = ? AND geloeschtam = 0")) {
                ps.setInt(1, caseId);
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next() && rs.getInt(1) == 1);
            }
            // without a licence for the telephone channel the form chooser stays locked: the call is not completed here
            assertFalse(((JComboBox<?>) field(dialog, "formularBetreff")).isEnabled());
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(dialog).dispose());
        } finally {
            start.dispose();
            ClientServer.logout();
        }
    }

    /** The first component of a shown window (the phone window's panel, an option pane's dialog). */
    private static <T> T shown(Class<T> type) throws Exception {
        return waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isVisible() && w instanceof RootPaneContainer && type.isInstance(((RootPaneContainer) w).getContentPane().getComponent(0))) {
                    return type.cast(((RootPaneContainer) w).getContentPane().getComponent(0));
                }
            }
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field f = AnswerCallDialog.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    private static <T> T waitFor(Callable<T> probe) throws Exception {
        T value = probe.call();
        for (int i = 0; value == null && i < 100; i++) {
            Thread.sleep(100);
            value = probe.call();
        }
        assertNotNull("not shown in time", value);
        return value;
    }

    private static void update(String sql, Object... params) throws Exception {
        try (Connection con = TestUnit.connect()) {
            TestUnit.execute(con, sql, params);
        }
    }
}
