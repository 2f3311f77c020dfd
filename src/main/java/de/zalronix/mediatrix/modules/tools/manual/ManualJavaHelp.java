/*
 * Context help built on JavaHelp. The constructor's init loads "jhelpset.hs" once, builds a JHelp
 * and the shared MXWindowPresentation, and registers an application-wide AWT mouse listener. While
 * setActive has switched the mode on, that listener pops help up at the pointer for
 * underscore-named components, and a right click fires the shared toggle action. getFlag turns
 * component names into help IDs. getToolTip returns the plain text of a help page, cached per ID.
 */
package de.zalronix.mediatrix.modules.tools.manual;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.mediatrix.api.factories.ClientPropertiesFactory;
import de.zalronix.mediatrix.api.interfaces.IManual;
import de.zalronix.mediatrix.client.dialog.Start;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.utils.HTMLDetection;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.help.HelpSet;
import javax.help.JHelp;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.apache.commons.io.IOUtils;

public class ManualJavaHelp implements IManual 
{

	/**
	 * Cache keyed by normalised flag. Each value is the page text, or the caller's fallback when
	 * no text was found. Entries are never removed, so the first value stored for a flag sticks.
	 */
	private final Map<String, String> entries = new HashMap<String, String>();

	/** flag to see if help is already loaded*/
	private boolean init = false;
	
	/** defined helpset */
	private HelpSet hs = null;
	
	/** activation flag */
	private boolean active = false;

	private MXWindowPresentation windowPresentation;
	
	/** helpcursor display during additional properties activated */
	private Cursor cursor = null;
	
	/** default Cursor */
	private static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	
	/** last checked object */
	private Object lastSource = null;
	
	/** parent Component to manipulate the cursor only for the window, all surpress to false */
	private Window parent = Start.getInstance();

	/**
	 * Used in getContentForFlag to check that an ID exists in the helpset map before its page is
	 * read.
	 */
	private JHelp jHelp;

	/**
	 * getAction hands out this same instance and right clicks fire it, so its label follows the
	 * mode.
	 */
	private final de.zalronix.mediatrix.modules.tools.manual.ManualAction.ManualHelpAction action = new de.zalronix.mediatrix.modules.tools.manual.ManualAction.ManualHelpAction();

	/**
	 * The helpset is loaded right away, and any failure, such as an unfound helpset, propagates to
	 * the caller.
	 */
	public ManualJavaHelp() throws Exception {
		this.init();
	}

	/**
	 * shows the help window for the given flag at the mouse position
	 */
	public String getInfo(String flag, String value) 
	{
		// Does nothing but return value unless the helpset is loaded, the flag is non-null and the
		// mode is active. The popup is hidden first. setCurrentID throws for an unknown ID, in
		// which case the popup stays hidden but is still moved.
		if (hs != null && flag != null && this.active==true) 
		{
			flag = getFlag(flag);

			windowPresentation.setDisplayed(false);

			boolean visible = false;
			try 
			{
				windowPresentation.setCurrentID(flag);
				visible = true;
			}
			catch (Exception e) 
			{
				visible = false;
				Log.message("Key: " + flag +" not defined");
				System.out.println("Key: " + flag +" not found");
			}

			// The help window goes to the pointer, and the presentation is placed 10 pixels right
			// of it. For example, a pointer at (200,300) puts the window at (200,300) and the
			// presentation at (210,300).
			Point location = MouseInfo.getPointerInfo().getLocation();
			if(windowPresentation.getHelpWindow() != null){
				windowPresentation.getHelpWindow().setLocation( location);
			}
			
			location.x +=10;
			windowPresentation.setLocation(location);
			windowPresentation.setDisplayed(visible);
			if(windowPresentation.getHelpWindow() != null){
				windowPresentation.getHelpWindow().setAlwaysOnTop(true);
			}

			Log.debug("::: flag ::: " + flag);

			return value;
		} 
		else 
		{
			return value;
		}
	}

	/**
	 * Without a helpset the caller's value is returned unchanged. Otherwise a cached result wins.
	 * Failing that, page text replaces value only when non-empty, and whichever result is chosen
	 * gets cached.
	 */
	public String getToolTip(String flag, String value)
	{
		if (hs == null)
		{
			return value;
		}
		flag = getFlag(flag);

		if (entries.containsKey(flag))
		{
			return entries.get(flag);
		}

		String contentForFlag = getContentForFlag(flag);
		value = (!contentForFlag.isEmpty()) ? contentForFlag : value;

		if (!entries.containsKey(flag))
		{
			entries.put(flag, value);
		}
		return value;
	}

	private String getFlag(String flag)
	{
		// For any language other than German, "_" plus the language code is appended first, then
		// spaces, commas and hyphens become underscores, pipes are dropped and the result is
		// lower-cased. For example, "Mail Window-Top" under English gives "mail_window_top_en".
		if (!MediatrixClientBundle.getLocale().getLanguage().equals(Locale.GERMANY.getLanguage()))
		{
			flag = flag +"_"+ MediatrixClientBundle.getLocale().getLanguage();
		}
		return flag.replaceAll("[ ,-]", "_")
				   .replaceAll("\ufffd", "ae")
				   .replaceAll("\\|", "")
				   .trim().
				   toLowerCase();
	}

	/**
	 * loads the help page of the flag as plain text, empty if not found
	 */
	private String getContentForFlag(final String flag)
	{
		// setCurrentID fails for an ID that is not in the helpset map. The page itself is then
		// read from the classpath as "/<flag>.html" and stripped of HTML. Any failure in either
		// step yields an empty string.
		try
		{
			System.out.println("flag: " + javax.help.Map.ID.create(flag, hs));
			jHelp.setCurrentID(flag);
			return HTMLDetection.clearHTML(getContent(flag));
		}
		catch (Exception e)
		{
			Log.message("Key not found: " + flag);
			return "";
		}
	}

	private String getContent(final String path) throws IOException
	{
		try (InputStream in = getClass().getResourceAsStream("/" + path + ".html"))
		{
			return IOUtils.toString(in);
		}
	}

	/**
	 * Synchronized and guarded by the init flag, so repeated calls do nothing. The mask covers
	 * press, release, click, enter and exit, but not motion.
	 */
	private synchronized void init() throws Exception
	{
		// only once
		if (!init)
		{
			ClassLoader cl = getClass().getClassLoader();
			String helpset = "jhelpset.hs";

			URL url = HelpSet.findHelpSet(cl, helpset);
			hs = new HelpSet(cl, url);
			jHelp = new JHelp(hs);

			windowPresentation = MXWindowPresentation.getWindowPresentation(hs);

			Toolkit.getDefaultToolkit().addAWTEventListener(new ManualJavaHelp.Listener(), AWTEvent.MOUSE_EVENT_MASK);
			Log.debug("colors fpr cursor: " + Toolkit.getDefaultToolkit().getMaximumCursorColors());
			init=true;
		}
   }

	/**
	* gets true if customized cursor is displayed
	* @return
	*/
	public boolean isActive() 
	{
		return active;
	}

	public String getName()
	{
		return ClientPropertiesFactory.getString("Manual.TX1");
	}

	/**
	 * displays help
	 */
	public void setActive(boolean b) 
	{
		// Deactivating hides the popup and resets the Start window's cursor. initCursor then
		// applies the default cursor to parent as well.
		this.active = b;

		if (!this.active) {
			deactivateManualHelp();
		}
		initCursor();
	}

	/**
	 * inits the helpcursor
	 * 
	 */
	private void initCursor()
	{		
			// While active, a custom cursor is built from the layout image with its hotspot at the
			// top-left corner; otherwise the predefined default is used. Only parent gets the
			// cursor.
			cursor = (active) 
				? Toolkit.getDefaultToolkit().createCustomCursor(LayoutFactory.getLayout().getImage("MX_HELP_CURSOR"), new Point(0, 0), "Cursor")
				: defaultCursor;				
			parent.setCursor(cursor);

	}

	/**
	 * method displays defined helpsets
	 *
	 */
	private class Listener implements AWTEventListener
	{

		/**
		 * Runs for every mouse event in the application, but only while active. Enter and exit
		 * events report no button, so they skip the click branches but still reach the name check
		 * below, which gives help on hover. A left click outside a JEditorPane hides the popup.
		 */
		public void eventDispatched(AWTEvent e) 
		{
			if (e instanceof MouseEvent && active==true) 
			{
				// check for right click
				MouseEvent m = (MouseEvent) e;
				if (m.getButton() == MouseEvent.BUTTON3)
				{	
					action.actionPerformed(new ActionEvent(this, -1, ""));
				} 
				else if (m.getButton() == MouseEvent.BUTTON1)
				{
					if(!(e.getSource() instanceof JEditorPane))
						windowPresentation.setDisplayed(false);
				}

				// check for insstance of JComponent to get getName URL
				Object source = e.getSource();
				// Only JComponents whose name has an underscore after the first character count as
				// targets. "mail_list" qualifies, but "_list" and "list" do not. Help is requested
				// once per newly reached component.
				if (source instanceof JComponent && ((JComponent)source).getName()	!= null && ((JComponent)source).getName().indexOf("_")> 0) 
				{
					String name = ((Component) source).getName();
					if (lastSource != source) 
					{
						lastSource = source;
						getInfo(name, "");
					}
					// name is non-null here, so this only re-asserts the display while the parent
					// is the Start window.
					if(windowPresentation.isDisplayed()==true && parent == Start.getInstance())
					{
						windowPresentation.setDisplayed(name != null);
					}
				}

				// Puts the help cursor back if other code has changed the parent's cursor.
				if(cursor!=null && parent.getCursor()!=cursor)
					initCursor();
			}
		}
		
	}

	/**
	 * method to disable the manual help functionality
	 * disables the listener and removes helpcursor
	 * 
	 */
	private void deactivateManualHelp()
	{
		Start.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		windowPresentation.setDisplayed(false);
		active = false;
	}
	
	/**
	 * to enable the tabbedpanes to display fix pageIDs for the javahelp
	 */
	public void initialize(JComponent comp)
	{
			// Only JTabbedPanes are handled. Moving over a tab asks for help under "<pane
			// name>_<tab component name>", once per tab change through lastSource. Unnamed
			// scroll-pane tabs take the name of their viewport's first component, which must
			// exist.
			if(comp instanceof JTabbedPane){
				final JTabbedPane tp = (JTabbedPane)comp;
				comp.addMouseMotionListener(new MouseMotionListener()
				{
					@Override
					public void mouseMoved(MouseEvent e)
					{
						int indexAtLocation = ((JTabbedPane) comp).indexAtLocation(e.getX(), e.getY());
						if(indexAtLocation >= 0){
							Component source = tp.getComponentAt(indexAtLocation);
							if (lastSource != source) {
								lastSource = source;
								getInfo(((JTabbedPane) comp).getName() + "_"+source.getName(), "");
							}
						}
					}
					
					@Override
					public void mouseDragged(MouseEvent e)
					{
					}
				});
				
				// Add names to JScrollPane so it can find their parents
				for (int i = 0; i < tp.getTabCount(); i++) {
					Object tabComp = tp.getComponentAt(i);
					if (tabComp instanceof JScrollPane) {
						if (((JScrollPane) tabComp).getName() == null) {
							((JScrollPane)tabComp).setName(((JScrollPane)tabComp).getViewport().getComponent(0).getName());
						}
					}
				}
			}
	}

	/**
	 * A null parent falls back to the Start window, and the current cursor is applied to the new
	 * parent immediately.
	 */
	public void setParent(Window parent)
	{
		this.parent = parent != null ? parent : Start.getInstance(); 
		initCursor();
	}

	public Action getAction() {
		return this.action;
	}
}
