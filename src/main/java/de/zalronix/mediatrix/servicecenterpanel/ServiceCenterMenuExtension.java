/*
 * Adds a menu entry that opens the service-center window and defines the view and edit permissions
 * that guard it. isVisible shows the entry to admins and to holders of either permission, and
 * getMenuItem wires the entry to this object. On a click, actionPerformed loads the Spring
 * properties context once, picks a full or read-only service by permission, and shows the result
 * if it is a Window. The menu item stays disabled until that window closes. initPermissionsNode
 * builds the two permission checkboxes, and changePermission keeps them consistent: clearing view
 * clears its siblings, and setting edit sets them.
 */
package de.zalronix.mediatrix.servicecenterpanel;

import de.zalronix.contex.util.ContexExit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IMenuExtension;
import de.zalronix.mediatrix.client.dialog.Start;
import de.zalronix.mediatrix.client.util.PermissionJCheckBox;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Permission;
import de.zalronix.mediatrix.data.PermissionProfile;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.modules.tools.repositoryclassloader.UnitClassLoader;
import de.zalronix.mediatrix.servicecenterpanel.util.MediatrixServiceLocator;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

import javax.swing.JMenuItem;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ServiceCenterMenuExtension implements IMenuExtension, ActionListener {

	/**
	 * Static, so the Spring context is set up at most once across all instances; it is set before
	 * the load, so a failed load is not retried.
	 */
	private static boolean initialzed = false;

	/**
	 * Used as the item's name, label and tooltip alike.
	 */
	private final String SERVICECENTERPANEL_NAME = "ContEx-Designer";

	public static final String P_SC_CTX_DSG_SERVICE_PANEL_VIEW = "ctxdsgservicepanelview";
    /**
     * The edit key also appears as a literal in actionPerformed, so a change here must be repeated
     * there.
     */
    public static final String P_SC_CTX_DSG_SERVICE_PANEL_EDIT = "ctxdsgservicepaneledit";
    
	/**
	 * The single item per instance returned by getMenuItem and toggled between enabled and
	 * disabled by actionPerformed.
	 */
	private final JMenuItem mi = new JMenuItem();

	public ServiceCenterMenuExtension() {

		mi.setName(SERVICECENTERPANEL_NAME);
		mi.setText(SERVICECENTERPANEL_NAME);
		mi.setToolTipText(SERVICECENTERPANEL_NAME);

		ContexExit.dontExitAnything();
	}

	public String getName() {
        return SERVICECENTERPANEL_NAME;
    }

    public boolean isVisible() {
        // Admin alone is enough; otherwise either the edit or the view permission makes the entry
        // visible.
        Operator operator = API.getClientAPI().getConnectionAPI().getCurrentOperator();
        return operator.isAdmin() ||
                operator.hasAnyPermission(new String[]{P_SC_CTX_DSG_SERVICE_PANEL_EDIT}) ||
                            operator.hasAnyPermission(new String[]{P_SC_CTX_DSG_SERVICE_PANEL_VIEW});
    }

    public JMenuItem getMenuItem() {
		// Registers this object again on every call, so the host should fetch the item once, or a
		// click runs actionPerformed several times.
		mi.addActionListener(this);
		return mi;
	}


   
    /**
     * Initialisiert die Berechtigungen zum Anzeigen und Bearbeiten.
     */
	public void initPermissionsNode(DefaultMutableTreeNode node, PermissionProfile profile) {
		
		// Labels come from the message bundle; a missing key shows as the key wrapped in
		// exclamation marks.
		DefaultMutableTreeNode servicePanelRechte = new DefaultMutableTreeNode(Messages.getString("Permission.TX403")); //$NON-NLS-1$
        node.add(servicePanelRechte);
        // Both checkboxes sit under one parent, and changePermission changes every child of that
        // parent.
        servicePanelRechte.add(new DefaultMutableTreeNode(new PermissionJCheckBox(Messages.getString("Permission.TX401"), profile, P_SC_CTX_DSG_SERVICE_PANEL_VIEW, 0, true))); 
        servicePanelRechte.add(new DefaultMutableTreeNode(new PermissionJCheckBox(Messages.getString("Permission.TX402"), profile, P_SC_CTX_DSG_SERVICE_PANEL_EDIT, 0, true))); //$NON-NLS-1$

        // Registers both keys in the global permission list as well as in this tree.
        Permission.addServiceCenterRecht(P_SC_CTX_DSG_SERVICE_PANEL_VIEW);//add to PermissionList
		Permission.addServiceCenterRecht(P_SC_CTX_DSG_SERVICE_PANEL_EDIT);//add to PermissionList
	}

	/**
	 * Ändert die Berechtigung.
	 */
	public void changePermission(TreePath path, String permissionName) {

        // The last path component is the node whose checkbox just changed.
        DefaultMutableTreeNode currentnode = (DefaultMutableTreeNode)path.getLastPathComponent();

        // Only the view and edit keys trigger changes; any other name leaves the tree alone.
        if (permissionName.equals(P_SC_CTX_DSG_SERVICE_PANEL_VIEW))
        {
        	
        	if (currentnode.getUserObject() instanceof PermissionJCheckBox)
    		{
    			PermissionJCheckBox check = (PermissionJCheckBox) currentnode.getUserObject();
    			boolean b = check.isSelected();
    			// Clearing view clears every sibling: with view unchecked, edit is unchecked too,
    			// so edit never remains without view.
    			if (!b)
    			{
    				// without view permission all sibling permissions are removed
    				TreeNode parent = currentnode.getParent();
    				
    				Enumeration e = parent.children();
    				while (e.hasMoreElements()) {
			    		// Each sibling must hold a PermissionJCheckBox, as initPermissionsNode
			    		// creates them, or this cast fails.
			    		DefaultMutableTreeNode tn = (DefaultMutableTreeNode)e.nextElement();
	            		Object o = tn.getUserObject();
	            		PermissionJCheckBox sibblingCheck = (PermissionJCheckBox) o;

	            		sibblingCheck.setSelected(false);
    				}
    			}
    		}
    		
        	
        }
        
        else if (permissionName.equals(P_SC_CTX_DSG_SERVICE_PANEL_EDIT))
        {
        	
        	if (currentnode.getUserObject() instanceof PermissionJCheckBox)
    		{
    			PermissionJCheckBox check = (PermissionJCheckBox) currentnode.getUserObject();
    			boolean b = check.isSelected();
    			// Setting edit selects every sibling, so view comes with it; clearing edit leaves
    			// view as it was.
    			if (b)
    			{
    				// edit permission implies all sibling permissions
    				TreeNode parent = currentnode.getParent();
    				
    				Enumeration e = parent.children();
    				while (e.hasMoreElements()) {
			    		DefaultMutableTreeNode tn = (DefaultMutableTreeNode)e.nextElement();
	            		Object o = tn.getUserObject();
	            		PermissionJCheckBox sibblingCheck = (PermissionJCheckBox) o;

	            		sibblingCheck.setSelected(true);
    				}	
    				
    			}
    		}
    		
        	
        }
 	}


	// Implementierung von ActionListener
	public void actionPerformed(ActionEvent paramActionEvent) {
		try {
			//das Servicecenter wird erzeugt, dazu der Service ueber den ServiceLocator ausgelesen
		    String serviceName = null;
		    
		    // Runs before the service lookup; after the first click it returns at once.
		    initContexProperties();
		    
			// Admins and edit holders get "serviceCenterView"; an operator holding only view gets
			// "serviceCenterViewRead".
			if(!API.getClientAPI().getConnectionAPI().getCurrentOperator().hasAnyPermission(new String[]{"ctxdsgservicepaneledit"}) && !API.getClientAPI().getConnectionAPI().getCurrentOperator().isAdmin()){
			    Log.debug("ServiceCenter View Generation for User WITHOUT Read AUTHORIZATION");
			    serviceName = "serviceCenterViewRead";
			}else {
			    Log.debug("ServiceCenter View Generation for User WITH all Right");
			    serviceName = "serviceCenterView";
			}	
			Object obj = MediatrixServiceLocator.getService(serviceName);
		
			// If the service is not a Window, nothing is shown and the item stays enabled.
			if (obj instanceof Window) {	
				Window win = (Window) obj;
	
				win.setLocationRelativeTo(Start.getInstance());
	
				// windowClosed fires only once the window is disposed, so merely hiding it keeps
				// the item disabled.
				win.addWindowListener(new WindowAdapter() {
					public void windowClosed(WindowEvent e) {
						super.windowClosed(e);
	
						mi.setEnabled(true);
					}
				});
	
				// Disabling stops a second click from opening another window while this one is
				// open.
				mi.setEnabled(false);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			Log.exceptionThrowable(e);
		}
	}

	private static void initContexProperties() {
		if( initialzed ){
			return;
		}
		initialzed = true;

		try {
			// The loader stays set on this thread, the one running actionPerformed, after the
			// method returns.
			Thread.currentThread().setContextClassLoader( UnitClassLoader.getInstance() );
			// The classpath*: prefix lets Spring load every matching resource; the context object
			// is not kept.
			new ClassPathXmlApplicationContext(
				"classpath*:de/zalronix/mediatrix/contexpropertieslocator.xml");
		} catch ( Throwable th ) {
			// The failure goes only to stderr, and because the flag is already set, later clicks
			// do not try again.
			th.printStackTrace( System.err );
		}
	}
}
