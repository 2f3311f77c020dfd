/*
 * Declares the client-side business-rule hooks for a TextObject: calls before and after storing
 * and approving it, each returning a raw HashMap, and a check, with an admin flag, that returns
 * whether the object may be enabled.
 */
package de.zalronix.mediatrix.api.interfaces.businessrules.client;

import de.zalronix.mediatrix.api.interfaces.businessrules.client.BRAnnotation;
import de.zalronix.mediatrix.data.TextObject;

import java.util.HashMap;

@BRAnnotation(displayName = "TextObject", isServer = false )
public interface IClientTextObject {

	public HashMap preStoreTextObject(TextObject obj);
	public HashMap postStoreTextObject(TextObject obj);
	public HashMap preApproveTextObject(TextObject obj);
	public HashMap postApproveTextObject(TextObject obj);
	public Boolean enableToText(TextObject obj, boolean admin);
	
}
