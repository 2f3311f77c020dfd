/*
 * Keeps one shared JavaHelp WindowPresentation: a 350 by 200 window with no navigator view, no
 * toolbar, an undecorated frame and a bevelled content viewer. The first call to
 * getWindowPresentation(hs) creates it. Later calls ignore their helpset and return the same
 * object, and the no-argument getter returns null until then.
 */
package de.zalronix.mediatrix.modules.tools.manual;

import java.awt.Dimension;

import javax.help.HelpSet;
import javax.help.JHelp;
import javax.help.WindowPresentation;
import javax.swing.BorderFactory;
import javax.swing.JFrame;

/*
 * adds some style to the WindowPresentation
 * 
 */
public class MXWindowPresentation extends WindowPresentation 
{
	static MXWindowPresentation instance;
	
	public MXWindowPresentation(HelpSet hs) 
	{
		super(hs);
	}

	/**
	 * returns instance of the presentation
	 * @return
	 */
	public static MXWindowPresentation getWindowPresentation() 
	{
		return instance;
	}
	
	/**
	 * inits the presentation and returns the instance
	 * @param hs
	 * @return
	 */
	public static MXWindowPresentation getWindowPresentation(HelpSet hs) 
	{
		MXWindowPresentation.init(hs);
	
		return instance;
	}
	
	/**
	 * init wrapper
	 * @param hs
	 */
	private static void init(HelpSet hs) 
	{
		// singleton
		if(instance==null)
		{
			// createHelpWindow must run before getHelpWindow is cast. The window is taken to be a
			// JFrame whose first content component is the JHelp. setUndecorated only works while
			// the frame is not yet displayable, which is why it runs here, before anything is
			// shown.
			instance = new MXWindowPresentation(hs);
			instance.setViewDisplayed(false);
			instance.setToolbarDisplayed(false);
			instance.setSize(new Dimension(350,200));
			instance.createHelpWindow();
			JHelp help = (JHelp)((JFrame)instance.getHelpWindow()).getContentPane().getComponent(0);
			help.getContentViewer().setBorder(BorderFactory.createRaisedBevelBorder());
			((JFrame)instance.getHelpWindow()).setUndecorated(true);
		}
	}
	
	public static void main(String[] args) 
	{
		MXWindowPresentation w = getWindowPresentation(null);
		w.setDisplayed(true);
		
	}
}
