/*
 * Hooks a phone-contact module into the client: it adds one shared phone action to the start menu,
 * the operator menu and the shortcut panel, declares the module's global and project permission
 * trees, and wraps server exchange calls for customer lookups and per-project configuration. When
 * a system property is set, register starts a background thread that accepts CALL commands on a
 * loopback socket and runs a PhoneAction on the Swing thread for each. Export collects each
 * project's configuration, and import stores copies under the new project ids. The static
 * clientAPI and the running flag are the only state kept between calls.
 */
package de.zalronix.mediatrix.modules.cti.extension;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.essentials.gui.JImageButton;
import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConfigPage;
import de.zalronix.mediatrix.client.dialog.MainMenu;
import de.zalronix.mediatrix.client.dialog.MediaTrixShortCutPanel;
import de.zalronix.mediatrix.client.dialog.objects.profile.PermissionNameNode;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Permission;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.modules.businessrules.DefaultMediatrixClientExtension;
import de.zalronix.mediatrix.modules.businessrules.MXClientExtension;
import de.zalronix.mediatrix.modules.chat.FastAccessBar;
import de.zalronix.mediatrix.modules.cti.PhoneContactConfig;
import de.zalronix.mediatrix.modules.cti.PhoneContactSearchCustomer;
import de.zalronix.mediatrix.modules.cti.api.client.impl.ClientPhoneContact;
import de.zalronix.mediatrix.modules.cti.api.client.interfaces.IClientPhoneContact;
import de.zalronix.mediatrix.modules.cti.dialog.PhoneAction;
import de.zalronix.mediatrix.modules.cti.panel.PhoneContactProjectPanel;
import de.zalronix.mediatrix.modules.cti.rule.IClientPhone;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

@MXClientExtension(prefix = "tko")
public class PhoneContactClientExtension extends DefaultMediatrixClientExtension {

    /**
     * Project-level permission key; hasProjectPermissionForPhoneContact checks it once per project
     * id.
     */
    public static final String TELEFONKONTAKT_ANNEHMEN = "telefonkontakt_annehmen";

    public static final String TELEFONKONTAKT_ASSIGN_FORMULARE = "telefonkontakt_assfo";

    public static final String TELEFONKONTAKT_ASSIGN_FORMULARE_TP = "telefonkontakt_assfotp";

    /**
     * Global permission key that setupActions requires before adding any control.
     */
    public static final String TELEFONKONTAKT_AKTIV = "telefonkontakt_aktiv";


    /**
     * Single shared instance returned by getClientAPI; export and import go through it instead of
     * this extension object.
     */
    private static IClientPhoneContact clientAPI = new ClientPhoneContact();

    public static IClientPhoneContact getClientAPI() {
	return clientAPI;
    }

    @Override
    public IConfigPage getProjectConfigPage() {
	return new PhoneContactProjectPanel();
    }

    @Override
    public IConfigPage getSubprojectConfigPage() {
	return null;
    }

    @SuppressWarnings("serial")
    @Override
    public void setupActions(MainMenu menu, FastAccessBar tabs, MediaTrixShortCutPanel shortcut) {
	// Two gates: the operator needs the global active permission and, in at least one project,
	// both the take permission and responsibility.
	if (API.getClientAPI().getConnectionAPI().getCurrentOperator()
		.hasAnyPermission(new String[] { TELEFONKONTAKT_AKTIV })) {
	    if (hasProjectPermissionForPhoneContact()) {
		Action action = new PhoneAction();

		JMenuItem item = new JMenuItem();
		item.setAction(action);
		// Inserts before the last two menu entries, so a start menu with 10 items gets the new
		// item at index 8.
		menu.getStartMenu().add(item, menu.getStartMenu().getItemCount() - 2);

		JImageButton button = new JImageButton();
		button.setBackGroundImagePressed(LayoutFactory.getLayout().getImage("NAVIGATION_BUTTON_PRESSED"));
		button.setForeGroundColorPressed(LayoutFactory.getLayout().getColor("WHITE"));
		button.setActionCommand("telefonkontakt");
		button.setAction(action);
		Icon ico = LayoutFactory.getLayout().getIcon("PHONE");
		button.setIcon(ico);
		// Pads narrow icons so that icon plus gap comes to 40 pixels, e.g. a 24 pixel icon gets a
		// 16 pixel gap; icons 40 pixels or wider get no change.
		if (ico.getIconWidth() < 40) {
		    button.setIconTextGap(40 - ico.getIconWidth());
		}
		button.setRolloverIcon(LayoutFactory.getLayout().getIcon("PHONE_OVER"));
		shortcut.addComponent(button);
		shortcut.setbuttonGUI();
		// A new item is needed because a Swing component can sit in only one menu; it shares the
		// same action as the first item and the button.
		item = new JMenuItem();
		item.setAction(action);
		menu.getOperatorMenu().add(item, menu.getOperatorMenu().getItemCount() - 2);
	    }
	}
    }

    /**
     * Controls the accept loop of the listener thread; it is set only after the server socket is
     * bound.
     */
    protected boolean running = false;

    @Override
    public void register() {
	// The listener starts only when this system property exists, whatever its value.
	if (System.getProperty("de.zalronix.cti.listener") != null) {
	    try {
		Thread cti = new Thread("CTI-Listener") {
		    @Override
		    public void run() {
			try {
			    // Port comes from cti.localport and defaults to 8181; a non-numeric value throws,
			    // which the outer catch logs, and the thread ends.
			    int port = new Integer(System.getProperty("cti.localport", "8181"));
			    // Binding to the loopback address accepts connections from this machine only; a
			    // backlog of 0 lets the implementation pick its default.
			    ServerSocket ss = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
			    try {
			    Log.debug("##> CTI Socket bound");

			    running = true;
			    while (running) {
				Socket s = ss.accept();

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
				InputStream is = s.getInputStream();
				byte[] data = new byte[1024];
				// Reads until the sender closes its side, so a client must close or half-close the
				// connection before its command is handled.
				int len = is.read(data);
				while (len > 0) {
				    baos.write(data, 0, len);
				    len = is.read(data);
				}
				is.close();
				} catch (IOException e) {
				    Log.exception(e);
				    // A failed read drops this connection and goes on to the next one; the finally
				    // block still closes the socket.
				    continue;
				} finally {
				s.close();
				}

				// Decoded with the platform default charset.
				String command = new String(baos.toByteArray());

				// CALL[FROM:<Nummer>][TO:<Nummer>]

				Pattern p = Pattern.compile("CALL\\[FROM:([^\\]]+)\\]\\[TO:([^\\]]+)\\]");
				// matches() needs the whole text to fit, so "CALL[FROM:0301234][TO:200]" gives
				// from "0301234" and to "200", while a trailing newline makes the command be
				// ignored without any log entry.
				Matcher matcher = p.matcher(command);
				if (matcher.matches()) {
				    String from = matcher.group(1);
				    String to = matcher.group(2);

				    Log.debug("CALL:");
				    Log.debug("FROM:" + from);
				    Log.debug("TO:" + to);

				    PhoneAction ta = new PhoneAction(from, to);
				    // Hands the action to the event dispatch thread, as Swing work must run there;
				    // the listener goes straight back to accept.
				    SwingUtilities.invokeLater(ta);
				}

			    }
			    } finally {
				// Any exception from accept leaves the loop; the server socket is closed here and
				// the catch below logs the error, so the listener does not restart.
				ss.close();
			    }

			} catch (Exception e) {
			    Log.exception(e);
			}
		    }
		};
		// As a daemon the listener does not keep the JVM alive when the client exits.
		cti.setDaemon(true);
		cti.start();
	    } catch (Exception e) {
		Log.exception(e);
	    }
	}
    }

    /**
     * Returns true at the first project where the operator has the take permission for that
     * project id and is responsible in it; returns false for an empty project list.
     */
    private boolean hasProjectPermissionForPhoneContact() {
	List<ProjectInfo> all_projects = API.getClientAPI().getProjectAPI().loadProjectInfos();

	for (ProjectInfo projectInfo : all_projects) {
	    Permission r = new Permission(TELEFONKONTAKT_ANNEHMEN, true, projectInfo.getId());
	    if (API.getClientAPI().getConnectionAPI().getCurrentOperator().hasPermission(r)
		    && API.getClientAPI().getConnectionAPI().getCurrentOperator()
			    .isResponsibleInProject(projectInfo.getId())) {
		return true;
	    }
	}
	return false;
    }

    @Override
    public List<Class<?>> getBRules() {
	List<Class<?>> ruleClassList = new ArrayList<Class<?>>();
	ruleClassList.add(IClientPhone.class);
	return ruleClassList;
    }

    @Override
    public List<PermissionNameNode> getGlobalPermissionNames() {
	// Both permission methods load the same bundle through the module's class loader, so the
	// labels come from one resource.
	ResourceBundle bundle = MediatrixClientBundle
		.getBundle("de/zalronix/mediatrix/modules/cti/Telefonkontakt", ERPSUtil.myClassLoader);
	String nodeName = bundle.getString("Telefonkontakt.ACTION.Name");
	List<PermissionNameNode> list = new ArrayList<PermissionNameNode>();

	PermissionNameNode node = new PermissionNameNode();
	node.setName(nodeName);

	// Only one global right exists; it is the key that setupActions checks.
	node.addChild(new PermissionNameNode(TELEFONKONTAKT_AKTIV, bundle.getString("Telefonkontakt.ACTION.Active")));

	list.add(node);

	return list;
    }

    @Override
    public List<PermissionNameNode> getProjectPermissionNames() {
	ResourceBundle bundle = MediatrixClientBundle
		.getBundle("de/zalronix/mediatrix/modules/cti/Telefonkontakt", ERPSUtil.myClassLoader);
	String nodeName = bundle.getString("Telefonkontakt.ACTION.Name");

	List<PermissionNameNode> list = new ArrayList<PermissionNameNode>();

	PermissionNameNode node = new PermissionNameNode(nodeName);
	// Project rights tree: a root named after the module with two children, assign and take.
	node.addChild(
		new PermissionNameNode(TELEFONKONTAKT_ASSIGN_FORMULARE, bundle.getString("Telefonkontakt.RIGHT.Assign")));
	node.addChild(new PermissionNameNode(TELEFONKONTAKT_ANNEHMEN, bundle.getString("Telefonkontakt.RIGHT.Take")));

	list.add(node);
	return list;
    }

    public List<Customer> loadCustomerFromCountry(ProjectInfo projekt, String nr) {
	PhoneContactSearchCustomer templ = new PhoneContactSearchCustomer();
	templ.suchfeld = PhoneContactSearchCustomer.Search.FRAGEID;
	templ.suchtext = nr;
	templ.projektid = projekt.getId();
	Object ret = API.getClientAPI().getConnectionAPI().exchange("tko_getKundeFromLand", "tko_getKundeFromLand", 0,
		templ);
	// The reply is cast unchecked; a null reply is returned as is.
	return (List) ret;
    }

    public List<Customer> loadCustomerFromCompany(ProjectInfo projekt, String nr) {
	PhoneContactSearchCustomer templ = new PhoneContactSearchCustomer();
	templ.suchfeld = PhoneContactSearchCustomer.Search.FRAGEID;
	templ.suchtext = nr;
	templ.projektid = projekt.getId();
	Object ret = API.getClientAPI().getConnectionAPI().exchange("tko_getKundeFromFirma", "tko_getKundeFromFirma", 0,
		templ);
	// Unlike the lookups that cast straight away, any reply that is not a List becomes null.
	if (ret instanceof List)
	    return (List) ret;
	else
	    return null;
    }

    public List<Customer> findCustomerAND(String vorname, String name, String email, String nummer, int id, String plz,
	    String ort, String extid) {
	// Values go as one array in this order, with id moved after ort and boxed: vorname, name,
	// email, nummer, plz, ort, id, extid.
	Object ret = API.getClientAPI().getConnectionAPI().exchange("tko_sucheKundeAND", "tko_sucheKundeAnd", 0,
		new Object[] { vorname, name, email, nummer, plz, ort, new Integer(id), extid });
	return (List) ret;
    }

    public List<Customer> loadCustomerFromPosition(ProjectInfo projekt, String trim) {
	PhoneContactSearchCustomer templ = new PhoneContactSearchCustomer();
	templ.suchfeld = PhoneContactSearchCustomer.Search.POSITION;
	templ.suchtext = trim;
	templ.projektid = projekt.getId();
	Object ret = API.getClientAPI().getConnectionAPI().exchange("tko_getKundeFromPosition",
		"tko_getKundeFromPosition", 0, templ);
	return (List) ret;
    }

    public List<Customer> loadCustomerFromExtId(ProjectInfo projekt, String extid) {
	Customer templ = new Customer();
	templ.setExternalId(extid);
	templ.setProjectId(projekt.getId());
	return (List<Customer>) API.getClientAPI().getConnectionAPI().exchange("tko_getKundeFromExtId",
		"tko_getKundeFromExtId", 0, templ);
    }

    public List<Customer> loadCustomerFromPhone(ProjectInfo projekt, String nummer) {
	Customer templ = new Customer();
	// The number is sent in the mobile field of a template customer, together with the project id.
	templ.setMobile(nummer);
	templ.setProjectId(projekt.getId());
	return (List<Customer>) API.getClientAPI().getConnectionAPI().exchange("tko_getKundeFromTelefon",
		"tko_getKundeFromTelefon", 0, templ);
    }

    public List<Customer> loadCustomerFromEmail(ProjectInfo projekt, String email) {
	List<Customer> kunden = new ArrayList<Customer>();
	// Loads matches across all projects and keeps only those of the given project; null from the
	// load gives null, no match gives an empty list.
	List<Customer> v = API.getClientAPI().getCustomerAPI().loadCustomerByEmail(email);
	if (v == null) {
	    return null;
	}
	Iterator<Customer> it = v.iterator();

	Customer k;
	while (it.hasNext()) {
	    k = it.next();
	    if (k.getProjectId() == projekt.getId()) {
		kunden.add(k);
	    }
	}
	return kunden;
    }

    public Customer loadCustomerFromCase(ProjectInfo projekt, int nr) {
	PhoneContactSearchCustomer templ = new PhoneContactSearchCustomer();
	templ.suchfeld = PhoneContactSearchCustomer.Search.FRAGEID;
	templ.suchid = nr;
	templ.projektid = projekt.getId();
	Object ret = API.getClientAPI().getConnectionAPI().exchange("tko_getKundeFromCaseId", "tko_getKundeFromCaseId", 0,
		templ);
	// Any reply that is not a Customer, including null, becomes null.
	if (ret instanceof Customer)
	    return (Customer) ret;
	else
	    return null;
    }

    public void storeTextIds(Map<Integer, List<Integer>> textIds) {
	API.getClientAPI().getConnectionAPI().exchange("tko_storeTextIds", "tko_storeTextIds", 0, textIds);
    }

    public Set<Integer> getTextIds(Integer proId) {
	// Uses the same exchange as getConfig and keeps only the text id set; a null reply throws
	// NullPointerException.
	return ((PhoneContactConfig) API.getClientAPI().getConnectionAPI().exchange("tko_initProjekt",
		"tko_initProjekt", 0, proId)).getTextIds();
    }

    public PhoneContactConfig getConfig(ProjectInfo projekt) {
	return (PhoneContactConfig) API.getClientAPI().getConnectionAPI().exchange("tko_initProjekt", "tko_initProjekt",
		0, projekt.getId());
    }
////////////////EXPORT/IMPORT////////////////////////

    @Override
    public String getImportExportDisplayParameterNameForProject() {
	return "PhoneContact";
    }

    @Override
    public Object exportProject(List<Integer> projectIds) throws Exception {

	List<PhoneContactConfig> configs = new ArrayList<PhoneContactConfig>();

	for (int proId : projectIds) {
	    ProjectInfo pro = API.getClientAPI().getProjectAPI().loadinfo(proId);
	    PhoneContactConfig config = PhoneContactClientExtension.getClientAPI().getConfig(pro);
	    // Projects whose config comes back null are left out, so the list can be shorter than
	    // projectIds.
	    if (config == null)
		continue;
	    configs.add(config);
	}

	return configs;
    }

    @Override
    public void importData(Object result, Map<Integer, Integer> projects, Map<Integer, Integer> subprojects)
	    throws Exception {

	// Anything other than a non-null collection is ignored without error.
	if (result != null && result instanceof Collection) {
	    Collection<PhoneContactConfig> extConfigs = (Collection<PhoneContactConfig>) result;
	    PhoneContactConfig config;
	    for (PhoneContactConfig extconfig : extConfigs) {
		config = new PhoneContactConfig();
		config.copy(extconfig);
		// Maps the exported project id to the id in the target system; an id with no entry in
		// projects throws NullPointerException and stops the import.
		config.setProjektid(projects.get(extconfig.getProjektid()).intValue());
		PhoneContactClientExtension.getClientAPI().storePhoneContactConfig(config);

		// Text ids are stored apart from the config, keyed by the new project id, so each config
		// is followed by its own store call.
		Map<Integer, Set<Integer>> textIdsNewHashMap = new HashMap<Integer, Set<Integer>>();
		textIdsNewHashMap.put(config.getProjektid(), config.getTextIds());
		PhoneContactClientExtension.getClientAPI().storeTextIds(textIdsNewHashMap);
	    }
	}
    }

}
