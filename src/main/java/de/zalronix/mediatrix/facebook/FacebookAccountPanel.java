/*
 * Account editor for a Facebook account: a combo box offers the names of active social accounts
 * gathered from every subproject of the account's project, and the chosen name is written back
 * into an Account. The host builds the panel first, then calls init to fill the list and preselect
 * the stored name, and later calls commit to copy the selection into a target. check and
 * accountTest read the same selection; accountTest asks ClientFacebook to test it and shows the
 * reply in a dialog. The label and combo box are also handed out as the single left/right pair at
 * index 0.
 */
package de.zalronix.mediatrix.facebook;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.extensions.IAccountPanelInjection;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.SubprojectInfo;
import de.zalronix.mediatrix.data.channel.social.SocialAccount;
import de.zalronix.mediatrix.facebook.extension.ClientFacebook;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.CursorUtil;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * @see de.zalronix.mediatrix.facebook.extension.ServerFacebook
 */
public class FacebookAccountPanel extends JPanel implements IAccountPanelInjection<Account> {
	

    private ClientFacebook cf = new ClientFacebook();
    /**
     * Component the test result dialog is placed over.
     */
    private JComponent parent = null;
	private JLabel lAccount = new JLabel();
	private JComboBox tAccount = new JComboBox();
	
	/**
	 * Project of the account given to init; it stays 0 until init runs and is what the account
	 * test sends.
	 */
	private int projectId = 0;

	public FacebookAccountPanel(JComponent parent) {
		this.parent = parent;
		initComponents();
		initGUI();
	}
	
	private void initComponents() {
		lAccount.setText("Account");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		add(lAccount, gridBagConstraints);

        List<String> parameter = new ArrayList<String>();
        parameter.add("1");
        parameter.add("2");
        parameter.add("3");            
        
        // These three fixed entries fill the list only until init replaces the whole model.
        tAccount.setModel(new javax.swing.DefaultComboBoxModel(parameter.toArray()));
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 5, 0, 0);
		add(tAccount, gridBagConstraints);
	}
	
    private void initGUI() {
    // Runs after initComponents, so the localized text replaces the plain "Account" label set
    // there.
    lAccount.setText(Messages.getString("AccountFacebook.TX1")); //$NON-NLS-1$        
    }
    
    public void accountTest(String protocoll) {
        CursorUtil.setWait(true, ""); //$NON-NLS-1$
        try {
        	// Only a selection that passes check is sent to the test; otherwise the TX3 text is
        	// shown instead of a server reply.
        	String result = check() ? cf.testAccount(projectId, (String)tAccount.getSelectedItem())
        			: Messages.getString("AccountFacebook.TX3"); //$NON-NLS-1$
            // A blank reply, for example only spaces, is replaced by the TX2 text so the dialog
            // does not show an empty message.
            if (result.trim().length() == 0) {
                result = Messages.getString("AccountFacebook.TX2"); //$NON-NLS-1$
            }
            JOptionPane.showMessageDialog(parent, result, "Test", JOptionPane.CLOSED_OPTION); //$NON-NLS-1$
        }
        finally {
            // Reset in finally, so the wait cursor is cleared even when the test call throws.
            CursorUtil.setWait(false, ""); //$NON-NLS-1$
        }
    }     
    
    @Override
    public void commit(Account target) {
    	// Server and password are overwritten with empty strings; only the account name chosen
    	// here is carried over.
    	target.setServer(""); //$NON-NLS-1$
    	target.setPassword(""); //$NON-NLS-1$
    	target.setAccountName((String)tAccount.getSelectedItem()); 
    } 
    
    public void setElementsEnabled(boolean enabled) {
    	tAccount.setEnabled(enabled);
    }
    
    public boolean check() {
        // The null test comes first, so the cast and isEmpty are not reached when nothing is
        // selected; an empty model also counts as invalid.
        if (tAccount.getSelectedItem() == null || ((String)tAccount.getSelectedItem()).isEmpty() || tAccount.getModel().getSize() == 0) {
            return false;
        } 
        return true;
    }

	/** (non-Javadoc)
	 * @see de.zalronix.mediatrix.api.interfaces.extensions.IAccountPanelInjection#init(java.lang.Object)
	 */
    @Override
    public void init(Account account) {
    	try {
    		projectId = account.getProjectId();
    		// Accounts from all subprojects are merged into one map, so a name used in two
    		// subprojects appears once, with the later subproject's entry kept.
    		Map<String, SocialAccount> result = new HashMap<String, SocialAccount>();
        	List<SubprojectInfo> subprojects = API.getClientAPI().getSubprojectAPI().loadSubprojectInfo(projectId, false);
        	for (SubprojectInfo subprojectInfo: subprojects) {
                Map<String, SocialAccount> allAccounts = cf.loadActive(subprojectInfo.getId());
                result.putAll(allAccounts);
        	}
            
            List<String> parameter = new ArrayList<String>(result.keySet());
            // Natural String order, so the names are listed alphabetically.
            Collections.sort(parameter);
            tAccount.setModel(new javax.swing.DefaultComboBoxModel(parameter.toArray()));
            // The new model preselects its first name; on a non-editable combo box a stored name
            // that is not in the list is rejected, so that first name stays selected.
            tAccount.setSelectedItem(account.getAccountName());
            tAccount.revalidate();
        } catch (Exception e) {
        	// Failures are only logged; because the model is replaced only after every subproject
        	// has loaded, an error leaves the previous list in place.
        	Log.exception(e);
        }
	}

	/** (non-Javadoc)
	 * @see de.zalronix.mediatrix.api.interfaces.extensions.IAccountPanelInjection#getComponentsCount()
	 */
	public int getComponentsCount() {
		// Matches the single index, 0, that getLeftComponent and getRightComponent answer.
		return 1;
	}

	/** (non-Javadoc)
	 * @see de.zalronix.mediatrix.api.interfaces.extensions.IAccountPanelInjection#getLeftComponent(int)
	 */
	public JComponent getLeftComponent(int zIndex) {
        switch (zIndex) {
        case 0:
                return lAccount;
        default:
                return null;
        }
	}

	/** (non-Javadoc)
	 * @see de.zalronix.mediatrix.api.interfaces.extensions.IAccountPanelInjection#getRightComponent(int)
	 */
	public JComponent getRightComponent(int zIndex) {
        switch (zIndex) {
        case 0:
        	return tAccount;
        default:
                return null;
        }
	}
}
