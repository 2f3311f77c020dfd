/*
 * Builds an action that releases several text objects at once with one shared validity period. The
 * constructor locks each given object through the text object API. If one lock fails, it returns
 * the locks it has already taken and throws. When triggered, the action proposes a period derived
 * from the objects and lets the user edit it in a modal ReleaseTimeDialog. It then stamps,
 * releases and redisplays each object, and finally gives back every lock.
 */
package de.zalronix.mediatrix.extension.textobjects.viewer.dialog;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.layout.api.ui.tools.WindowsTool;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.extension.textobjects.viewer.SelfServicePanel;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Freigabe aller ausgewaehlten Textobjekte.
 */
public class MultiReleaseAction extends AbstractAction implements Action{

	private static final long serialVersionUID = 6018792851984634901L;

	private final ResourceBundle bundle;
	/**
	 * Objects whose lock was taken, in input order; releaseTextObjects unlocks exactly these.
	 */
	private final List<ITextObject> textobjectsForRelease;

	private final Component parent;

	private final SelfServicePanel panel;

    public MultiReleaseAction(List<ITextObject> textobjects, Component parent, Point point, SelfServicePanel panel) throws Exception
    {
        super();
        
        try {
			this.bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/textobjects.viewer/dialog/Dialog", ERPSUtil.myClassLoader);
        	
	    	this.textobjectsForRelease=new ArrayList<ITextObject>();
	    	
	    	this.parent = parent;
	    	
	    	this.panel = panel;
	    	
	    	this.putValue(Action.NAME, bundle.getString("MultiFreigebenAction.MX1"));
	        this.putValue(Action.SMALL_ICON, LayoutFactory.getLayout().getIcon("REFRESH"));
	        
	        checkLocks(textobjects);
        }
        catch (Exception e) {
			throw e;
		}
    }
    
    /**
     * Stops at the first object that cannot be locked, so later objects are never tried; the locks
     * already held are returned before the exception, so a failed constructor leaves none of this
     * batch locked.
     */
    private void checkLocks(List<ITextObject> textobjects) throws Exception {
    	ITextObject result=null;
    	for (ITextObject to: textobjects)
    	{
    		boolean lock=API.getClientAPI().getTextObjectAPI().setLock(to);
    		if (!lock) {
    			result=to;
    			break;
    		} else {
    			textobjectsForRelease.add(to);
    		}
    	}
    	
    	if (result!=null) {
			releaseTextObjects();
			
			throw new Exception(bundle.getString("MultiFreigebenAction.MX2")+" (id="+result.getId()+")");
		}
	}

	/**
	 * Also runs at the end of every actionPerformed call, whether the dialog was confirmed or
	 * cancelled.
	 */
	public void releaseTextObjects() {
		for (ITextObject to: textobjectsForRelease) {
			API.getClientAPI().getTextObjectAPI().releaseLock(to);
		}
	}

	@Override
    public void actionPerformed(ActionEvent e)
    {
    	ReleaseTimeDialog fd = new ReleaseTimeDialog(parent, getFromTime(), getToTime());
		fd.pack();
		WindowsTool.centerWindowToParent(fd, parent);

		// The dialog is modal, so this call blocks until Ok or Cancel hides it.
		fd.setVisible(true);
		
		if (fd.isOk()) {
			try{
				for (final ITextObject text : textobjectsForRelease) {
					text.setValidFrom(fd.getFrom());
					text.setValidTo(fd.getTo());
					// In integration mode the prior status is recorded while release runs and
					// reset to 0 afterwards.
					if (panel.isIntegration()) {
						text.setPreviousState(text.getStatus());
					}
					text.setStatus(2);
					panel.release(text);
					if (panel.isIntegration()) {
						text.setPreviousState(0);
					}
					TOPanel toPanel = panel.getTOPanel();
					// Reloads the open detail view only when it shows this same object id.
					if (toPanel != null && toPanel.getTextObject() != null) {
						if (toPanel.getTextObject().getId() == text.getId()) {
							toPanel.getTOPanel(2).reload(text);
						}
					}
				}
			
				panel.getTextObjectTable().refreshTable();
			} finally {
				releaseTextObjects();
			}
		} else {
			releaseTextObjects();
		}
    }

	/**
	 * Latest validTo of the locked objects, but any open-ended object (0) yields 1 January 2099 at
	 * the current time of day. Example: validTo values 100 and 300 give 300. An empty list gives
	 * 0, which makes the dialog fall back to its default date panel.
	 */
	private long getToTime() {
		long time=0;
		for(ITextObject to: textobjectsForRelease){
			if(to.getValidTo()==0){
				Calendar cal = Calendar.getInstance();
				cal.set(2099, Calendar.JANUARY, 1);
				time = cal.getTimeInMillis();
				break;
			}else{
				if(time<to.getValidTo()){
					time = to.getValidTo();
				}
			}
		}
		
		return time;
	}

	/**
	 * Now, if any object has no start (0) or a start already past; otherwise the latest start,
	 * since all starts then lie ahead. Example: starts of tomorrow and next week give next week.
	 * An empty list gives now.
	 */
	private long getFromTime() {
		long time = System.currentTimeMillis();
		for(ITextObject to: textobjectsForRelease){
			if(to.getValidFrom()==0 || to.getValidFrom()<System.currentTimeMillis()){
				time = System.currentTimeMillis();
				break;
			}else{
				if(time<to.getValidFrom()){
					time = to.getValidFrom();
				}
			}
		}
		return time;
	}
}
