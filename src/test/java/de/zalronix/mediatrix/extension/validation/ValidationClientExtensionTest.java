/*
 * Calls the validation extension from the client side after one login for the class. Every
 * configuration call goes through DefaultMediatrixClientExtension.callMethod with the extension
 * name and a method name from ValidationClientExtension. roundTrip runs store, load, delete and
 * load again, once for a project file and once for a subproject file. Two more tests check the
 * identification service's cache and the properties editor.
 */
package de.zalronix.mediatrix.extension.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.zalronix.base.tools.connect.ServerSequencer;
import de.zalronix.contex.dbo.identification.DocumentDescriptor;
import de.zalronix.mediatrix.client.connect.ClientServer;
import de.zalronix.mediatrix.extension.validation.data.ConfigFile;
import de.zalronix.mediatrix.extension.validation.data.ProjectConfigFile;
import de.zalronix.mediatrix.extension.validation.data.SubprojectConfigFile;
import de.zalronix.mediatrix.extension.validation.gui.DefaultPropertiesEditor;
import de.zalronix.mediatrix.extension.validation.impl.MediatrixClientIdentificationServiceImpl;
import de.zalronix.mediatrix.modules.businessrules.DefaultMediatrixClientExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Validation (val_) from the client over the RPC servlet: the configuration pages' calls and the identification service. */
public class ValidationClientExtensionTest {

    @BeforeClass
    public static void login() throws Exception {
        ClientServer.login();
    }

    @AfterClass
    public static void logout() {
        ClientServer.logout();
    }

    /** A project's and a subproject's configuration files stored, loaded and deleted as the config pages do. */
    @Test
    public void configurations() throws Exception {
        // A fresh id from the projekt sequence, so nothing is stored for it yet and the load finds
        // only this file.
        int projectId = ServerSequencer.GetId("projekt");
        ProjectConfigFile file = new ProjectConfigFile();
        file.setObjectId(projectId);
        file.setType("Extag");
        file.setFilename("extag.cfg");
        file.setContent("valproject" + projectId);
        roundTrip(file, projectId, ValidationClientExtension.VAL_STORE_PROJECT_CONFIGURATION,
                ValidationClientExtension.VAL_LOAD_PROJECT_CONFIGURATION,
                ValidationClientExtension.VAL_DELETE_PROJECT_CONFIGURATION);

        int subprojectId = ServerSequencer.GetId("teilprojekt");
        SubprojectConfigFile subfile = new SubprojectConfigFile();
        subfile.setObjectId(subprojectId);
        subfile.setType("Extag");
        subfile.setFilename("extag.cfg");
        subfile.setContent("valsubproject" + subprojectId);
        roundTrip(subfile, subprojectId, ValidationClientExtension.VAL_STORE_SUBPROJECT_CONFIGURATION,
                ValidationClientExtension.VAL_LOAD_SUBPROJECT_CONFIGURATION,
                ValidationClientExtension.VAL_DELETE_SUBPROJECT_CONFIGURATION);
    }

    @SuppressWarnings("unchecked")
    private static void roundTrip(ConfigFile file, int objectId, String store, String load, String delete) {
        // store takes a list of files; load takes the object id and returns a list, hence the
        // unchecked casts.
        List<ConfigFile> files = new ArrayList<ConfigFile>(Collections.singletonList(file));
        DefaultMediatrixClientExtension.callMethod("validation", store, new Object[] { files });
        List<ConfigFile> loaded = (List<ConfigFile>) DefaultMediatrixClientExtension.callMethod("validation", load,
                new Object[] { objectId });
        // The file must come back alone, with its content and file name unchanged.
        assertEquals(1, loaded.size());
        assertEquals(file.getContent(), loaded.get(0).getContent());
        assertEquals("extag.cfg", loaded.get(0).getFilename());

        // delete takes the object id and a list of types. Extag is the type set on both files, so
        // the next load must come back empty.
        DefaultMediatrixClientExtension.callMethod("validation", delete,
                new Object[] { objectId, new ArrayList<String>(Collections.singletonList("Extag")) });
        loaded = (List<ConfigFile>) DefaultMediatrixClientExtension.callMethod("validation", load,
                new Object[] { objectId });
        assertTrue(loaded.isEmpty());
    }

    /** A category asked for before it is there is asked for again once a descriptor is stored: the client's cache forgets. */
    @Test
    public void storingADescriptorRenewsTheCategoryCache() throws Exception {
        long master = System.nanoTime();
        MediatrixClientIdentificationServiceImpl identification = new MediatrixClientIdentificationServiceImpl();
        // A nanoTime master id is unlikely to match a stored one, so the first lookup finds
        // nothing. After a descriptor is stored under the same master and path, the lookup must
        // return it instead of that earlier empty answer.
        assertNull(identification.getCategoryElementByMasterAndPath(master, "val/path"));
        identification.storeDocumentDescriptor(master, 7L, new DocumentDescriptor(), "val/path");
        assertEquals("val/path", identification.getCategoryElementByMasterAndPath(master, "val/path").getPath());
    }

    /** A properties config file opened in its editor shows its entries and gives them back. */
    @Test
    public void propertiesEditorKeepsTheLoadedEntries() {
        DefaultPropertiesEditor editor = new DefaultPropertiesEditor();
        // One properties line goes in; getText must still contain it, and the assertion message
        // shows the whole text.
        editor.setText("limit=5\n");
        assertTrue(editor.getText(), editor.getText().contains("limit=5"));
    }
}
