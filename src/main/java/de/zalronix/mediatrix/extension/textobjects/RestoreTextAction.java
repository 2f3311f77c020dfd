/*
 * A Swing action that takes its long and short descriptions from the viewer resource bundle; when
 * triggered, it writes a bundle message to the log and changes nothing else.
 */
package de.zalronix.mediatrix.extension.textobjects;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextHistory;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class RestoreTextAction extends AbstractAction {

	/**
	 * The bundle is loaded once per action instance through the shared class loader, and both
	 * descriptions use the same key.
	 */
	private final ResourceBundle bundle = MediatrixClientBundle.getBundle(
			"de/zalronix/mediatrix/modules/textobjects/viewer/Viewer",
			ERPSUtil.myClassLoader);
	
	ITextHistory tb;

	public RestoreTextAction(ITextHistory textHistory) {
		this.tb = textHistory;
		super.putValue(Action.LONG_DESCRIPTION, bundle.getString("RestoreTextAction.MX1"));
		super.putValue(Action.SHORT_DESCRIPTION, bundle.getString("RestoreTextAction.MX1"));
	}

	public void actionPerformed(ActionEvent e) {
		Log.message(bundle.getString("RestoreTextAction.MX2"));
	}

}
