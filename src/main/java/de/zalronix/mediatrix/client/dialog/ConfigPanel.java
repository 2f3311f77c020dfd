/*
 * Builds and runs a tabbed editor for one loaded project or subproject. The static open method
 * asks for a project and then, optionally, one of its subprojects, loads the choice and shows a
 * ConfigPanel in an OK/Cancel dialog. The constructor collects one configuration page from each
 * client extension, adds social channel pages for subprojects and adds a mail account tab for
 * projects. The pages write into the shared object only when store runs after OK, and store then
 * saves the object through the client API.
 */
package de.zalronix.mediatrix.client.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConfigPage;
import de.zalronix.mediatrix.api.interfaces.channel.social.AbstractSocialChannelPage;
import de.zalronix.mediatrix.api.interfaces.channel.social.ICSocialChannel;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.SubprojectInfo;
import de.zalronix.mediatrix.modules.businessrules.DefaultMediatrixClientExtension;
import de.zalronix.mediatrix.modules.wizard.account.AccountDataPanel;

/**
 * Konfiguration eines Projekts oder Teilprojekts: je ein Reiter fuer jede Konfigurationsseite der geladenen
 * Client-Erweiterungen, beim Projekt dazu seine E-Mail-Konten, beim Teilprojekt die Konten-Reiter der sozialen Kanaele.
 */
public class ConfigPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Title of the project's tab of mail accounts. */
    public static final String ACCOUNTS = "E-Mail-Konten";

    /**
     * The Project or Subproject being edited; its runtime type decides which extension page is
     * asked for, whether social pages appear and which API store uses.
     */
    private final Object object;
    private final JTabbedPane tabs = new JTabbedPane();
    /**
     * Extension pages in the order their tabs were added; store copies each one's input into the
     * object.
     */
    private final List<IConfigPage> pages = new ArrayList<IConfigPage>();
    /**
     * Stays empty unless the object is a Subproject, so the cast in store only runs on
     * subprojects.
     */
    private final List<AbstractSocialChannelPage> socialPages = new ArrayList<AbstractSocialChannelPage>();

    /** @param object das geladene Projekt oder Teilprojekt */
    public ConfigPanel(Object object, List<DefaultMediatrixClientExtension> extensions) throws Exception {
        super(new BorderLayout());
        this.object = object;
        for (DefaultMediatrixClientExtension extension : extensions) {
            // Each extension may offer a separate page for subprojects and for projects; a null
            // return means it adds no tab.
            IConfigPage page = object instanceof Subproject ? extension.getSubprojectConfigPage()
                    : extension.getProjectConfigPage();
            if (page != null) {
                // The page is initialised from the object and its elements enabled before it
                // becomes visible as a tab.
                page.init(object);
                page.enableElements();
                tabs.addTab(page.getTabName(), page);
                pages.add(page);
            }
            // Only extensions implementing ICSocialChannel can add a social page, and only when a
            // subproject is edited; it is looked up by the subproject's id.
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
        if (object instanceof Project) {
            // Accounts are loaded into the project first, because accountsPage builds its list
            // from project.getAccounts().
            API.getClientAPI().getProjectAPI().loadAccounts((Project) object);
            tabs.addTab(ACCOUNTS, accountsPage((Project) object));
        }
        add(tabs, BorderLayout.CENTER);
    }

    /** The project's mail accounts; "Neu" and "Bearbeiten" edit one on an AccountDataPanel, OK stores them with the project. */
    private JPanel accountsPage(final Project project) {
        final DefaultListModel<Account> model = new DefaultListModel<Account>();
        for (Account account : project.getAccounts()) {
            model.addElement(account);
        }
        final JList<Account> list = new JList<Account>(model);
        list.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected,
                    boolean focus) {
                // Each list entry is an Account shown as name, then protocol and account name in
                // brackets, for example "Info (IMAP, info)".
                Account account = (Account) value;
                return super.getListCellRendererComponent(l, account.getName() + " (" + account.getProtocol() + ", "
                        + account.getAccountName() + ")", index, selected, focus);
            }
        });
        // One listener serves all three buttons and tells them apart by the action command, which
        // is the button's text.
        ActionListener edit = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean create = "Neu".equals(e.getActionCommand());
                Account account = create ? new Account() : list.getSelectedValue();
                if (account == null) {
                    return;
                }
                if (create) {
                    account.setProjectId(project.getId());
                    account.setActive(true);
                } else if ("L\u00f6schen".equals(e.getActionCommand())) {
                    model.removeElement(account);
                    project.getAccounts().remove(account);
                    return;
                }
                AccountDataPanel panel = new AccountDataPanel(account);
                // A new account is added to the model and to the project only after OK; on Cancel
                // it is dropped. An edited account is changed in place by commit.
                if (JOptionPane.showConfirmDialog(ConfigPanel.this, panel, "E-Mail-Konto",
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
                    panel.commit(account);
                    if (create) {
                        model.addElement(account);
                        project.getAccounts().add(account);
                    }
                    // The model is not told when an existing account's fields change, so a repaint
                    // is needed to show the new text.
                    list.repaint();
                }
            }
        };
        JPanel buttons = new JPanel();
        for (String text : new String[] { "Neu", "Bearbeiten", "L\u00f6schen" }) {
            JButton button = new JButton(text);
            button.addActionListener(edit);
            buttons.add(button);
        }
        JPanel page = new JPanel(new BorderLayout());
        page.add(new JScrollPane(list), BorderLayout.CENTER);
        page.add(buttons, BorderLayout.SOUTH);
        return page;
    }

    public JTabbedPane getTabs() {
        return tabs;
    }

    public Object getObject() {
        return object;
    }

    /** OK: die Seiten uebernehmen ihre Eingaben in das Objekt, dann wird es gespeichert. */
    public boolean store() throws Exception {
        // Extension pages are copied first, then social pages, and only then is the object saved;
        // store returns the API's success flag.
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
        // This placeholder string is the first and preselected choice; choosing it edits the
        // project itself rather than a subproject.
        choices.add("(Projekt)");
        choices.addAll(API.getClientAPI().getSubprojectAPI().loadSubprojectInfo(project.getId()));
        Object choice = JOptionPane.showInputDialog(parent, "Teilprojekt:", "Konfiguration",
                JOptionPane.QUESTION_MESSAGE, null, choices.toArray(), choices.get(0));
        if (choice == null) {
            return;
        }
        // Only a SubprojectInfo choice loads a subproject; the placeholder loads the full project
        // by id.
        Object object = choice instanceof SubprojectInfo
                ? API.getClientAPI().getSubprojectAPI().load(((SubprojectInfo) choice).getId())
                : API.getClientAPI().getProjectAPI().load(project.getId());
        ConfigPanel panel = new ConfigPanel(object, extensions);
        // The title shows the chosen subproject or project. Because of &&, store runs only after
        // OK, and a false result shows the failure message.
        if (JOptionPane.showConfirmDialog(parent, panel, "Konfiguration: " + (object instanceof Subproject ? choice : project), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION && !panel.store()) {
            JOptionPane.showMessageDialog(parent, "Speichern fehlgeschlagen.");
        }
    }
}
