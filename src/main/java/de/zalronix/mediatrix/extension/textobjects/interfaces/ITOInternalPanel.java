/*
 * Declares identifiers 0 to 4 for the category, document, admin, history and log panels, and the
 * reload, refresh and match calls that a text-object panel implements.
 */
package de.zalronix.mediatrix.extension.textobjects.interfaces;

import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;

public interface ITOInternalPanel {
	static final int PANEL_CATEGORY = 0;
	static final int PANEL_DOCUMENT = 1;
	static final int PANEL_ADMIN    = 2;
	static final int PANEL_HISTORY  = 3;
	static final int PANEL_LOG      = 4;
	
	public void reload(ITextObject text);
	public void refresh();
	public void match(ITextObject text);
}
