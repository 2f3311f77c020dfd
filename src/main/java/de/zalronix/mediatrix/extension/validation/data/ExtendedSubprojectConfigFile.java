/*
 * Applies the same Base64 wrapping to subproject config files. Content is held encoded in the
 * parent and decoded on read, so callers of getContent and setContent see plain text.
 */
package de.zalronix.mediatrix.extension.validation.data;

import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

public class ExtendedSubprojectConfigFile extends SubprojectConfigFile
{
	private static final long serialVersionUID = 8525544340355198088L;


	@Override
	public String getContent()
	{
		try {
			return new String(Base64.decodeBase64(super.getContent().getBytes("UTF-8")), "UTF-8");
		}
		catch (UnsupportedEncodingException ex) {
			Log.exception(ex);
			return super.getContent();
		}
	}
	
	@Override
	public void setContent(String content)
	{
		try {
			content = new String(Base64.encodeBase64(content.getBytes("UTF-8")), "UTF-8");
		}
		catch (UnsupportedEncodingException ex) {
			Log.exception(ex);
		}
		// If encoding threw, the text given is stored unencoded.
		super.setContent(content);
	}
}
