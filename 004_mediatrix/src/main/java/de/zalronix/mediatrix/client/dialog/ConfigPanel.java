package de.zalronix.mediatrix.client.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConfigPage;
import de.zalronix.mediatrix.api.interfaces.channel.social.AbstractSocialChannelPage;
import de.zalronix.mediatrix.api.interfaces.channel.social.ICSocialChannel;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.SubprojectInfo;
import de.zalronix.mediatrix.modules.businessrules.DefaultMediatrixClientExtension;

/**
 * Konfiguration eines Projekts oder Teilprojekts: je ein Reiter fuer jede Konfigurationsseite der geladenen
 * Client-Erweiterungen, beim Teilprojekt dazu die Konten-Reiter der sozialen Kanaele.
 */
public class ConfigPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final Object object;
    private final JTabbedPane tabs = new JTabbedPane();
    private final List<IConfigPage> pages = new ArrayList<IConfigPage>();
    private final List<AbstractSocialChannelPage> socialPages = new ArrayList<AbstractSocialChannelPage>();

    /** @param object das geladene Projekt oder Teilprojekt */
    public ConfigPanel(Object object, List<DefaultMediatrixClientExtension> extensions) throws Exception {
        super(new BorderLayout());
        this.object = object;
        for (DefaultMediatrixClientExtension extension : extensions) {
            IConfigPage page = object instanceof Subproject ? extension.getSubprojectConfigPage()
                    : extension.getProjectConfigPage();
            if (page != null) {
                page.init(object);
                page.enableElements();
                tabs.addTab(page.getTabName(), page);
                pages.add(page);
            }
            if (object instanceof Subproject && extension instanceof ICSocialChannel) {
                Subproject subproject = (Subproject) object;
                AbstractSocialChannelPage socialPage = ((ICSocialChannel) extension)
                        .getSubprojectSocialChannelPage(subproject.getId());
                if (socialPage != null) {
                    socialPage.init(subproject);
                    socialPage.enableElements();
                    tabs.addTab(socialPage.getTabName(), socialPage);
                    socialPages.add(socialPage);
                }
            }
        }
        add(tabs, BorderLayout.CENTER);
    }

    public JTabbedPane getTabs() {
        return tabs;
    }

    public Object getObject() {
        return object;
    }

    /** OK: die Seiten uebernehmen ihre Eingaben in das Objekt, dann wird es gespeichert. */
    public boolean store() throws Exception {
        for (IConfigPage page : pages) {
            page.datatransfer(object);
        }
        for (AbstractSocialChannelPage page : socialPages) {
            page.datatransfer((Subproject) object);
        }
        if (object instanceof Subproject) {
            return API.getClientAPI().getSubprojectAPI().store((Subproject) object);
        }
        return API.getClientAPI().getProjectAPI().store((Project) object);
    }

    /** Menue "Konfiguration": Projekt und wahlweise ein Teilprojekt waehlen, laden und im Dialog bearbeiten. */
    public static void open(Component parent, List<DefaultMediatrixClientExtension> extensions) throws Exception {
        List<ProjectInfo> projects = API.getClientAPI().getProjectAPI().loadProjectInfos();
        ProjectInfo project = (ProjectInfo) JOptionPane.showInputDialog(parent, "Projekt:", "Konfiguration",
                JOptionPane.QUESTION_MESSAGE, null, projects.toArray(), null);
        if (project == null) {
            return;
        }
        List<Object> choices = new ArrayList<Object>();
        choices.add("(Projekt)");
        choices.addAll(API.getClientAPI().getSubprojectAPI().loadSubprojectInfo(project.getId()));
        Object choice = JOptionPane.showInputDialog(parent, "Teilprojekt:", "Konfiguration",
                JOptionPane.QUESTION_MESSAGE, null, choices.toArray(), choices.get(0));
        if (choice == null) {
            return;
        }
        Object object = choice instanceof SubprojectInfo
                ? API.getClientAPI().getSubprojectAPI().load(((SubprojectInfo) choice).getId())
                : API.getClientAPI().getProjectAPI().load(project.getId());
        ConfigPanel panel = new ConfigPanel(object, extensions);
        if (JOptionPane.showConfirmDialog(parent, panel, "Konfiguration: " + (object instanceof Subproject ? choice : project), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION && !panel.store()) {
            JOptionPane.showMessageDialog(parent, "Speichern fehlgeschlagen.");
        }
    }
}
