/*
 * A configuration tab page that shows a scrollable list of five fixed strings, with its tab title
 * read from a resource bundle. The init method stores the subproject it is given, and
 * enableElements builds a permission scoped to that subproject's id and checks it against the
 * current operator. So init must be called with a Subproject before enableElements. The
 * datatransfer and disableElements methods do nothing.
 */
package de.zalronix.mediatrix.modules.cti.panel;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConfigPage;
import de.zalronix.mediatrix.data.Permission;
import de.zalronix.mediatrix.data.Subproject;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ResourceBundle;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class PhoneContactSubprojectPanel extends IConfigPage {
	private static final long serialVersionUID = -4617699661515229876L;
	/**
	 * The resource bundle from which getTabName reads the localized tab title.
	 */
	private final ResourceBundle bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/cti/Telefonkontakt");
    /**
     * Set only when init receives a Subproject, and null until then.
     */
    private Subproject tp;


    public PhoneContactSubprojectPanel() {
        initComponents();
    }

    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        jList1 = new JList<String>();

        setLayout(new GridBagLayout());

        // The list model serves a fixed array, so getSize returns 5 and getElementAt accepts
        // indices 0 to 4.
        jList1.setModel(new AbstractListModel<String>() {
			private static final long serialVersionUID = 4569964486632604346L;
			String strings[] = {"Item 1", "Item 2", "Item 3", "Item 4", "Item 5"};

			public int getSize() {
				return strings.length;
			}

			public String getElementAt(int i) {
				return strings[i];
			}
        });
        jScrollPane1.setViewportView(jList1);
        // Default GridBagConstraints put the scroll pane in a single cell at its preferred size,
        // without stretching.
        add(jScrollPane1, new GridBagConstraints());
    }                       

    public void datatransfer(Object arg) {
    }

    public void disableElements() {
    }

    public void enableElements() {
        // The permission carries the stored subproject's id, so it reads tp and needs init to have
        // run first.
        final Permission permission = new Permission("telefonkontakt_assfo", true, tp.getId());
        if (API.getClientAPI().getConnectionAPI().getCurrentOperator().hasPermission(permission)) {	
        }
    }

    public String getTabName() {
        return bundle.getString("Telefonkontakt.ACTION.Name");
    }

    public void init(Object o) {
        // Any other argument is ignored, which leaves an earlier subproject in place.
        if (o instanceof Subproject) {
            this.tp = (Subproject) o;
        }
    }

    private JList<String> jList1;
    private JScrollPane jScrollPane1;
}
