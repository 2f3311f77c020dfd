package de.zalronix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.base.tools.encoder.Crypter;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IMenuExtension;
import de.zalronix.mediatrix.client.connect.ClientServer;
import de.zalronix.mediatrix.client.connect.MediatrixClientAPI;
import de.zalronix.mediatrix.client.dialog.MainMenu;
import de.zalronix.mediatrix.client.dialog.MediaTrixShortCutPanel;
import de.zalronix.mediatrix.modules.businessrules.DefaultMediatrixClientExtension;
import de.zalronix.mediatrix.modules.businessrules.MXClientExtension;
import de.zalronix.mediatrix.modules.chat.FastAccessBar;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.swing.JMenu;

import org.junit.After;
import org.junit.Test;

/**
 * The client against the web app over HTTP: login as MediatrixClient does it, the session kept by
 * Ping, the client extensions found, registered and set up in the main menu with their permission checks.
 */
public class MediatrixClientTest {

    @After
    public void logout() {
        ClientServer.logout();
    }

    /** A wrong password gets the server's refusal; admin/admin opens a session that Ping keeps. */
    @Test
    public void login() throws Exception {
        String url = ClientServer.url();
        // the refusal locks the operator for a while: an operator of its own, not admin
        int id = ServerSequencer.GetId("mitarbeiter");
        try (Connection con = TestUnit.connect(); PreparedStatement ps = con.prepareStatement(
                "INSERT INTO mitarbeiter (id, loginname, kennwort, name, email, rolle, aktiv, rechteprofilid,"
                        + " geloeschtam, gesperrtvon, gesperrtam) VALUES (?, ?, ?, ?, '', '', 1, 0, 0, 0, 0)")) {
            ps.setInt(1, id);
            ps.setString(2, "clientop" + id);
            ps.setString(3, Crypter.getDigestString("secret" + id));
            ps.setString(4, "clientop" + id);
            ps.executeUpdate();
        }
        MediatrixClientAPI api = new MediatrixClientAPI(url);
        MediatrixClient client = new MediatrixClient(api);
        String refusal = client.login("clientop" + id, "wrong");
        assertNotNull(refusal);
        assertTrue(refusal, api.getLastLoginPermission().isLoginDenied());
        assertNull(api.getCurrentOperator());

        assertNull(client.login("admin", "admin"));
        API.setClientAPI(api);
        assertEquals(1, api.getCurrentOperator().getId());
        // as the client's ping timer sends it
        Hashtable<?, ?> ping = (Hashtable<?, ?>) api.exchange("Ping", "ping", 1,
                new Object[] { api.getCurrentOperator().getId(), api.getCurrentOperator().getSessionId() });
        assertNotNull(ping);
    }

    /** Every part's client extension and menu extension is loaded; the permitted ones enter the main menu. */
    @Test
    public void extensionsLoaded() throws Exception {
        MediatrixClientAPI api = ClientServer.login();
        MediatrixClient client = new MediatrixClient(api);
        client.loadExtensions();
        Set<String> prefixes = new HashSet<String>();
        for (DefaultMediatrixClientExtension extension : client.extensions) {
            prefixes.add(extension.getClass().getAnnotation(MXClientExtension.class).prefix());
        }
        for (String prefix : new String[] { "tox", "val", "tko", "tips", "facebook_", "twitter_" }) {
            assertTrue(prefixes.toString(), prefixes.contains(prefix));
        }
        Set<String> menus = new HashSet<String>();
        for (IMenuExtension extension : client.menuExtensions) {
            menus.add(extension.getClass().getSimpleName());
        }
        assertTrue(menus.toString(), menus.contains("TipEditorMenuExtension"));
        assertTrue(menus.toString(), menus.contains("ServiceCenterMenuExtension"));

        MainMenu menu = new MainMenu(null, null);
        for (DefaultMediatrixClientExtension extension : client.extensions) {
            extension.setupActions(menu, new FastAccessBar(), new MediaTrixShortCutPanel());
        }
        menu.addMenuExtensions(client.menuExtensions);
        // admin holds every right: the tip editor and the service centre; no phone entry while no project offers
        // phone contact to him
        assertEquals(2, menu.getStartMenu().getItemCount());
        JMenu extras = menu.getMenu(2);
        assertEquals("Extras", extras.getText());
        assertEquals(2, extras.getItemCount());
    }
}
