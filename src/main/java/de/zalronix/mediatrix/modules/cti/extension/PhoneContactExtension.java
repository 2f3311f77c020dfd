/*
 * Phone-contact module extension: when the current operator holds both the active and the
 * accept-calls permission, it adds one shared phone Action to the start menu, the shortcut bar and
 * the operator menu, and it builds permission checkbox nodes at global, project and queue level.
 * Every data method forwards to one static ISPhoneContact instance, usually a ServerPhoneContact.
 * Most operations exist twice, as an interface method taking the Connection first and as an older
 * or @MXCall variant with the parameters reversed, and both reach the same server call.
 */
package de.zalronix.mediatrix.modules.cti.extension;

import de.zalronix.essentials.gui.JImageButton;
import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObjectInfo;
import de.zalronix.mediatrix.client.dialog.MainMenu;
import de.zalronix.mediatrix.client.dialog.MediaTrixShortCutPanel;
import de.zalronix.mediatrix.client.util.PermissionJCheckBox;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.PermissionProfile;
import de.zalronix.mediatrix.modules.businessrules.DefaultMediatrixExtension;
import de.zalronix.mediatrix.modules.businessrules.MXExtension;
import de.zalronix.mediatrix.modules.chat.FastAccessBar;
import de.zalronix.mediatrix.modules.cti.PhoneContactConfig;
import de.zalronix.mediatrix.modules.cti.PhoneContactSearchCustomer;
import de.zalronix.mediatrix.modules.cti.api.server.impl.ServerPhoneContact;
import de.zalronix.mediatrix.modules.cti.api.server.interfaces.ISPhoneContact;
import de.zalronix.mediatrix.modules.cti.dialog.FormularStore;
import de.zalronix.mediatrix.modules.cti.dialog.PhoneAction;
import de.zalronix.mediatrix.modules.cti.rule.IClientPhone;
import de.zalronix.mediatrix.server.servlet.MXCall;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.tree.DefaultMutableTreeNode;

@MXExtension(prefix = "tko")
public class PhoneContactExtension extends DefaultMediatrixExtension implements ISPhoneContact {

	/**
	 * Permission key for accepting calls; setupActions checks it, and setupProjectRights offers it
	 * per project.
	 */
	public final static String TELEFONKONTAKT_ANNEHMEN = "telefonkontakt_annehmen";

	/**
	 * Project-scoped permission key for assigning forms, used with the "projekt" scope in
	 * setupProjectRights.
	 */
	public final static String TELEFONKONTAKT_ASSIGN_FORMULARE = "telefonkontakt_assfo";

	/**
	 * Queue-scoped variant of the form-assignment permission, used with the "teilprojekt" scope in
	 * setupQueueRights.
	 */
	public final static String TELEFONKONTAKT_ASSIGN_FORMULARE_TP = "telefonkontakt_assfotp";

	/**
	 * Global activation permission with id 0 in setupGlobalRights; setupActions also requires it.
	 */
	public final static String TELEFONKONTAKT_AKTIV = "telefonkontakt_aktiv";

	/**
	 * Static, so every instance of this extension shares one server implementation, and all
	 * delegating methods reach it through getServerAPI.
	 */
	private static ISPhoneContact serverAPI = new ServerPhoneContact();

	public static ISPhoneContact getServerAPI() {
		return serverAPI;
	}

	/**
	 * Alias of loadCustomerFromCaseId with the parameter order reversed.
	 */
	public Customer getKundeFromCaseId(PhoneContactSearchCustomer templ, Connection con) {
		return getServerAPI().loadCustomerFromCaseId(con, templ);
	}

	public void setupActions(MainMenu menu, FastAccessBar tabs, MediaTrixShortCutPanel shortcut) {

		// Each hasAnyPermission call gets a one-element array, so together they need both
		// permissions; if either is missing, no menu entry or button is created.
		if (API.getClientAPI().getConnectionAPI().getCurrentOperator().hasAnyPermission(new String[] { PhoneContactExtension.TELEFONKONTAKT_AKTIV })
				&& API.getClientAPI().getConnectionAPI().getCurrentOperator().hasAnyPermission(new String[] { PhoneContactExtension.TELEFONKONTAKT_ANNEHMEN })) {
			// PHone Action
			Action action = new PhoneAction();
			JMenuItem item = new JMenuItem();
			item.setAction(action);
			// Inserts at itemCount - 2 so the item sits above the last two entries; with 6 items
			// it lands at index 4.
			menu.getStartMenu().add(item, menu.getStartMenu().getItemCount() - 2);

			JImageButton button = new JImageButton();
			button.setBackGroundImagePressed(LayoutFactory.getLayout().getImage("NAVIGATION_BUTTON_PRESSED"));
			button.setForeGroundColorPressed(LayoutFactory.getLayout().getColor("WHITE"));
			button.setActionCommand("telefonkontakt");
			// The button and both menu items share one Action instance, so its name and enabled
			// state stay the same everywhere.
			button.setAction(action);
			Icon ico = LayoutFactory.getLayout().getIcon("PHONE");
			button.setIcon(ico);
			// Spezialfall für den Telefon Icon
			if (ico.getIconWidth() < 40) {
				// Pads the gap so icon width plus gap equals 40 pixels; a 32-pixel icon gets a gap
				// of 8, while icons 40 pixels or wider keep the default gap.
				button.setIconTextGap(40 - ico.getIconWidth());
			}

			button.setRolloverIcon(LayoutFactory.getLayout().getIcon("PHONE_OVER"));
			shortcut.addComponent(button);
			shortcut.setbuttonGUI();
			// Operator Menu
			item = new JMenuItem();
			item.setAction(action);
			menu.getOperatorMenu().add(item, menu.getOperatorMenu().getItemCount() - 2);
		}
	}

	public void setupGlobalRights(DefaultMutableTreeNode node, PermissionProfile profil) {
		DefaultMutableTreeNode tel = new DefaultMutableTreeNode("Telefonkontakt");
		node.add(tel);
		// Global rights use id 0, since they belong to no project or queue.
		tel.add(new DefaultMutableTreeNode(new PermissionJCheckBox("Aktiviert", profil, PhoneContactExtension.TELEFONKONTAKT_AKTIV, 0, true)));
	}

	public void setupProjectRights(DefaultMutableTreeNode node, PermissionProfile profil, int pid) {
		DefaultMutableTreeNode tel = new DefaultMutableTreeNode("Telefonkontakt");
		node.add(tel);
		// Both project rights get the project id pid, so the operator's profile grants them per
		// project.
		tel.add(new DefaultMutableTreeNode(new PermissionJCheckBox("Formulare zuweisen", profil, PhoneContactExtension.TELEFONKONTAKT_ASSIGN_FORMULARE,
				pid, "projekt", true)));
		tel.add(new DefaultMutableTreeNode(new PermissionJCheckBox("Anrufe entgegennehmen", profil, PhoneContactExtension.TELEFONKONTAKT_ANNEHMEN,
				pid, "projekt", true)));
	}

	public void setupQueueRights(DefaultMutableTreeNode node, PermissionProfile profil, int qid) {
		DefaultMutableTreeNode tel = new DefaultMutableTreeNode("Telefonkontakt");
		node.add(tel);
		// Here the id is a queue id and the scope is "teilprojekt", unlike the "projekt" scope of
		// the project rights.
		tel.add(new DefaultMutableTreeNode(new PermissionJCheckBox("Formulare zuweisen", profil, PhoneContactExtension.TELEFONKONTAKT_ASSIGN_FORMULARE_TP,
				qid, "teilprojekt", true)));
	}

	/**
	 * Static, so it guards the whole class across instances, not one extension object.
	 */
	private static boolean registered = false;

	/**
	 * The connection is not used; the first call sets the flag, and every later call returns at
	 * once with no effect.
	 */
	public void register(Connection con) {

		if (registered) {
			return;
		}
		registered = true;
	}

	/**
	 * Builds a new list on each call; its only entry is IClientPhone.
	 */
	public List<Class<?>> getBRules() {
		// Businessrules
		List<Class<?>> ruleClassList = new ArrayList<Class<?>>();
		ruleClassList.add(IClientPhone.class);
		return ruleClassList;
	}

	/**
	 * Loads the PhoneContactConfig
	 * 
	 * @param con
	 *            Connection
	 * @param projectId
	 *            int
	 * @throws java.sql.SQLException
	 * @return PhoneContactConfig
	 */
	@Override
	public PhoneContactConfig loadPhoneContactConfig(Connection con, int projectId) throws SQLException {
		return getServerAPI().loadPhoneContactConfig(con, projectId);
	}

	@Deprecated
	public PhoneContactConfig initProjekt(int projectId, Connection con) throws SQLException {
		return getServerAPI().loadPhoneContactConfig(con, projectId);
	}

	@Deprecated
	public boolean storeConfig(PhoneContactConfig config, Connection con) throws SQLException {
		return getServerAPI().storePhoneContactConfig(con, config);
	}

	@Override
	public boolean storePhoneContactConfig(Connection con, PhoneContactConfig config) throws SQLException {
		return getServerAPI().storePhoneContactConfig(con, config);
	}

	@Override
	public List<ITextObjectInfo> loadFormsInfo(Connection con, int projectId) throws SQLException {
		return getServerAPI().loadFormsInfo(con, projectId);
	}

	@MXCall
	public List<ITextObjectInfo> loadFormsInfo(int projectId, Connection con) throws SQLException {
		return loadFormsInfo(con, projectId);
	}

	@Override
	public List<ITextObject> loadForms(Connection con, int projectId) throws SQLException {
		// The forwarding here runs the other way from loadFormsInfo: the interface overload calls
		// the @MXCall variant, so both end in getServerAPI().loadForms.
		return loadForms(projectId, con);
	}

	@MXCall
	public List<ITextObject> loadForms(int projectId, Connection con) throws SQLException {
		return getServerAPI().loadForms(con, projectId);
	}

	@Deprecated
	public List<ITextObject> getForms(int projectId, Connection con) throws SQLException {
		return getServerAPI().loadForms(con, projectId);
	}

	@Override
	public Customer loadCustomerFromCaseId(Connection con, PhoneContactSearchCustomer templ) {
		return getServerAPI().loadCustomerFromCaseId(con, templ);
	}

	/**
	 * Not deprecated, but it behaves the same as getCustomerFromQuestionId.
	 */
	public Customer getKundeFromFrageId(PhoneContactSearchCustomer templ, Connection con) {
		return getServerAPI().getCustomerFromQuestionId(con, templ);
	}

	/**
	 * Returns a list, unlike the case-id and question-id lookups, which return a single Customer.
	 */
	public List<Customer> getKundeFromPosition(PhoneContactSearchCustomer templ, Connection con) {
		return getServerAPI().getCustomerFromPosition(con, templ);
	}

	@Override
	public Customer getCustomerFromQuestionId(Connection con, PhoneContactSearchCustomer templ) {
		return getServerAPI().getCustomerFromQuestionId(con, templ);
	}

	@Override
	public List<Customer> getCustomerFromPosition(Connection con, PhoneContactSearchCustomer templ) {
		return getServerAPI().getCustomerFromPosition(con, templ);
	}

	@Override
	public List<Customer> getCustomerByCompany(Connection con, PhoneContactSearchCustomer templ) {
		return getServerAPI().getCustomerByCompany(con, templ);
	}

	@Deprecated
	public List<Customer> getKundeFromFirma(PhoneContactSearchCustomer templ, Connection con) {
		return getServerAPI().getCustomerByCompany(con, templ);
	}

	@Deprecated
	public List<Customer> getKundeFromTelefon(Customer templ, Connection con) {
		return getServerAPI().getCustomerByPhone(con, templ);
	}

	@Override
	public List<Customer> getCustomerByPhone(Connection con, Customer templ) {
		return getServerAPI().getCustomerByPhone(con, templ);
	}

	@Deprecated
	public boolean storeFormulare(FormularStore fs, Connection con) {
		return getServerAPI().storeForms(con, fs);
	}

	@Override
	public boolean storeForms(Connection con, FormularStore fs) {
		return getServerAPI().storeForms(con, fs);
	}

	@Override
	public List<Customer> getCustomerByCountry(Connection con, PhoneContactSearchCustomer templ) {
		return getServerAPI().getCustomerByCountry(con, templ);
	}

	@Deprecated
	public List<Customer> getKundeFromLand(PhoneContactSearchCustomer templ, Connection con) {
		return getServerAPI().getCustomerByCountry(con, templ);
	}

	@Override
	public List<Customer> getCustomerFromExtId(Connection con, Customer templ) {
		return getServerAPI().getCustomerFromExtId(con, templ);
	}

	@Deprecated
	public List<Customer> getKundeFromExtId(Customer templ, Connection con) {
		return getServerAPI().getCustomerFromExtId(con, templ);
	}

	@Override
	public List<Customer> searchCustomerAnd(Connection con, Object[] data) {
		return getServerAPI().searchCustomerAnd(con, data);
	}

	/**
	 * Alias of searchCustomerAnd with the connection last.
	 */
	public List<Customer> sucheKundeAnd(Object[] data, Connection con) {
		return getServerAPI().searchCustomerAnd(con, data);
	}

	@Deprecated
	public boolean storeTextIds(Map<Integer, Set<Integer>> textIdHashmap, Connection con) throws SQLException {
		// Goes through storeTextObjectIds rather than the server API directly, so an override of
		// that method also covers this deprecated entry.
		return storeTextObjectIds(con, textIdHashmap);
	}

	@Override
	public boolean storeTextObjectIds(Connection con, Map<Integer, Set<Integer>> textIdHashmap) throws SQLException {
		// Integer keys map to sets of Integer text-object ids; the map goes to the server
		// unchanged, and any SQLException reaches the caller.
		return getServerAPI().storeTextObjectIds(con, textIdHashmap);
	}
}
