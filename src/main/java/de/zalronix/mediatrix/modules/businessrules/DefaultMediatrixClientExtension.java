package de.zalronix.mediatrix.modules.businessrules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConfigPage;
import de.zalronix.mediatrix.client.dialog.MainMenu;
import de.zalronix.mediatrix.client.dialog.MediaTrixShortCutPanel;
import de.zalronix.mediatrix.client.dialog.objects.profile.PermissionNameNode;
import de.zalronix.mediatrix.modules.chat.FastAccessBar;

/**
 * Basisklasse der Client-Extensions: jede Erweiterung ueberschreibt nur, was sie braucht; die
 * Vorgaben tun nichts bzw. liefern leere Listen.
 */
public abstract class DefaultMediatrixClientExtension {

    /**
     * Ruft eine Methode der Server-Extension auf; die Argumente werden auf die Parameter der
     * Server-Methode verteilt (flag 1).
     *
     * @param extName Name der Extension (wird als cmd mitgeschickt)
     * @param subcmd Praefix und Methodenname, z.B. "val_search"
     */
    public static Object callMethod(String extName, String subcmd, Object[] args) {
        return API.getClientAPI().getConnectionAPI().exchange(extName, subcmd, 1, args);
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    /** Wird beim Start des Clients einmal aufgerufen. */
    public void register() {
    }

    /** Haengt die Aktionen der Extension in Hauptmenue, Schnellzugriff und Shortcut-Leiste ein. */
    public void setupActions(MainMenu menu, FastAccessBar tabs, MediaTrixShortCutPanel shortcut) {
    }

    public List<Class<?>> getBRules() {
        return new ArrayList<Class<?>>();
    }

    public List<PermissionNameNode> getGlobalPermissionNames() {
        return new ArrayList<PermissionNameNode>();
    }

    public List<PermissionNameNode> getProjectPermissionNames() {
        return new ArrayList<PermissionNameNode>();
    }

    public List<PermissionNameNode> getSubprojectPermissionNames() {
        return new ArrayList<PermissionNameNode>();
    }

    public List<PermissionNameNode> getServiceCenterPermissionNames() {
        return new ArrayList<PermissionNameNode>();
    }

    /** @return die Konfigurationsseite fuer Projekte oder null */
    public IConfigPage getProjectConfigPage() {
        return null;
    }

    public IConfigPage getSubprojectConfigPage() {
        return null;
    }

    public IConfigPage getServiceCenterConfigPage() {
        return null;
    }

    /** @return Name, unter dem die Daten der Extension beim Projekt-Export stehen; null: kein Export */
    public String getImportExportDisplayParameterNameForProject() {
        return null;
    }

    /** @return die Daten der Extension zu den Projekten, fuer den Export */
    public Object exportProject(List<Integer> projectIds) throws Exception {
        return null;
    }

    /**
     * Importiert exportierte Daten; projects und subprojects bilden alte auf neue Ids ab.
     */
    public void importData(Object result, Map<Integer, Integer> projects, Map<Integer, Integer> subprojects)
            throws Exception {
    }
}
