/*
 * Builds an account-settings panel with one label and one combo box for picking a Twitter account
 * entry. init gathers the active social accounts of every subproject in the account's project. For
 * each account it lists one "key[o:mode]" entry per mode, keeps the stored account name
 * selectable, and sorts the list. Choosing a search entry that has no query yet prompts for one
 * and adds a "[q:...]" entry. commit copies the chosen string into the account name. accountTest
 * tests it through ClientTwitter, using the project id that init recorded.
 */
package de.zalronix.mediatrix.twitter;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.extensions.IAccountPanelInjection;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.SubprojectInfo;
import de.zalronix.mediatrix.data.channel.social.SocialAccount;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.twitter.extension.ClientTwitter;
import de.zalronix.mediatrix.util.CursorUtil;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Global Panel for ServerProperties.<br>
 * 
 *  
 */
public class TwitterAccountPanel extends JPanel implements IAccountPanelInjection<Account> {
	/**
	 * Used both to load active accounts in init and to run accountTest.
	 */
	private ClientTwitter ct = new ClientTwitter();
	private JComponent parent = null;
	private JLabel lAccount = new JLabel();
	private JComboBox tAccount = new JComboBox();
	/**
	 * Set by init, so accountTest depends on init having run first.
	 */
	private int projectId = 0;
	private DefaultComboBoxModel dtm;

	/**
	 * Constructor.<br>
	 * 
	 *  
	 */
	public TwitterAccountPanel(JComponent parent) {
		this.parent = parent;
		initComponents();
		initGUI();
	}

	/**
	 * Initialize components.<br>
	 * 
	 *  
	 */
	private void initComponents() {
		// Account
		lAccount.setText("Account");

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		this.add(lAccount, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 5, 0, 0);
		this.add(tAccount, gridBagConstraints);
	}

	/**
	 * Inits all gui elements.<br>
	 * 
	 *  
	 */
	private void initGUI() {
		// Replaces the literal "Account" set in initComponents with the localized text.
		lAccount.setText(Messages.getString("AccountTwitter.TX1")); //$NON-NLS-1$
	}

	/**
	 * Tests account settings.<br>
	 * 
	 *  
	 */
	public void accountTest(String protocoll) {
		// The finally block resets the wait cursor even when testAccount throws.
		CursorUtil.setWait(true, "");

		try {
			// When check fails, the TX3 message is shown and no test runs. A blank test result is
			// replaced by TX2 below.
			String result = check() ? ct.testAccount(projectId, (String)tAccount.getSelectedItem()) : Messages.getString("AccountTwitter.TX3"); //$NON-NLS-1$
			
			if (result.trim().length() == 0) result = Messages.getString("AccountTwitter.TX2"); //$NON-NLS-1$

			JOptionPane.showMessageDialog(parent, result, "Test", JOptionPane.PLAIN_MESSAGE); //$NON-NLS-1$
		} finally {
			CursorUtil.setWait(false, "");
		}
	}

	/**
	 * Commits new accountsettings<br>
	 * 
	 * @param target
	 */
	@Override
	public void commit(Account target) {
		// Twitter accounts need no server or password, so only the selected entry string is kept.
		target.setServer("");
		target.setPassword("");
		target.setAccountName((String)tAccount.getSelectedItem());
	}

	public void setElementsEnabled(boolean on) {
		tAccount.setEnabled(on);
	}

	/**
	 * Checks communication settings.<br>
	 * 
	 *  
	 */
	public boolean check() {
		// Returns false when nothing is selected, when the selection is an empty string, or when
		// the model is empty.
		if (tAccount.getSelectedItem() == null || ((String)tAccount.getSelectedItem()).isEmpty() || tAccount.getModel().getSize() == 0) return false;
		return true;
	}

	/**
	 * Fills gui with current settings depending from properties.<br>
	 * 
	 *  
	 */
	@Override
	public void init(Account account) {
		try {
			projectId = account.getProjectId();

			// A HashMap keyed by account key merges the subprojects. When the same key appears in
			// several subprojects, the one loaded last wins.
			Map<String, SocialAccount> result = new HashMap<String, SocialAccount>();

			List<SubprojectInfo> subprojects = API.getClientAPI().getSubprojectAPI().loadSubprojectInfo(projectId, false);

			for (SubprojectInfo info: subprojects) {
				Map<String, SocialAccount> allAccounts = ct.loadActive(info.getId());
				result.putAll(allAccounts);
			}
			
			boolean account_found = false;
			List<String> parameter = new ArrayList<String>();
			// Every key is crossed with every mode. For example, key "k" yields
			// "k[o:directmessages]", "k[o:mentions]", "k[o:usertimeline]" and "k[o:search]".
			for (String key : result.keySet()) {
				for (String option : TwitterGlobal.getAllModes()) {
					String entry = key + "[o:" + option + "]";  
					parameter.add(entry);
					if (!account_found && entry.equals(account.getAccountName())) {
						account_found = true;
					}
				}
			}
			// A stored name that matches none of the generated entries is added so it can still be
			// selected. This covers a search entry with a query, or an account that is no longer
			// active.
			if (!account_found && !parameter.contains(account.getAccountName())) parameter.add(account.getAccountName());
			
			// Sorting is case-sensitive String order.
			Collections.sort(parameter);
			
			dtm = new DefaultComboBoxModel(parameter.toArray());
			tAccount.setModel(dtm);
			tAccount.setSelectedItem(account.getAccountName());
			tAccount.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					String selected = (String)tAccount.getSelectedItem();
					// Prompts only for a search entry with a non-empty key part and no query yet.
					// For example, "k[o:search]" prompts and "k[o:search][q:x]" does not. That is
					// also why selecting the new entry below does not trigger the prompt again.
					if (selected.indexOf("[o:"+TwitterGlobal.TWITTER_SEARCH)>0 && selected.indexOf("[o:"+TwitterGlobal.TWITTER_SEARCH+"][")<0) {
						String qry = JOptionPane.showInputDialog("Enter Search Token", getSearch(selected));
						// Cancel returns null and leaves the selection alone, as does re-entering
						// the same query. A new entry is appended to the end of the model,
						// unsorted.
						if (qry != null && !qry.equals(getSearch(selected))) {
							// Keeps the text before the first "[" and appends the search mode and
							// query. For example, "k[o:search]" with query "foo" becomes
							// "k[o:search][q:foo]".
							String select = selected.substring(0, selected.indexOf("["))+"[o:"+TwitterGlobal.TWITTER_SEARCH+"][q:"+qry+"]";
							dtm.addElement(select);
							tAccount.setSelectedItem(select);
						}
					}
				}
				
				private String getSearch(String selected) {
					// Captures the text after "[q:" up to the first "]". For example,
					// "k[o:search][q:foo]" gives "foo", and an entry with no query gives "".
					Pattern p = Pattern.compile("\\[q:([^]]*)\\]");
					Matcher m = p.matcher(selected);
					if (m.find()) return m.group(1);
					return "";
				}
				
			});
			tAccount.revalidate();
		} catch (Exception e) {
			// Any failure is logged, and the combo box keeps its previous model.
			Log.exception(e);
		}
	}

	/**
	 * The panel offers one row: position 0 pairs the label with the combo box, and any other
	 * position returns null.
	 */
	public int getComponentsCount() {
		return 1;
	}

	public JComponent getLeftComponent(int position) {
		switch (position) {
		case 0:
			return lAccount;
		default:
			return null;
		}
	}

	public JComponent getRightComponent(int position) {
		switch (position) {
		case 0:
			return tAccount;
		default:
			return null;
		}
	}

}
