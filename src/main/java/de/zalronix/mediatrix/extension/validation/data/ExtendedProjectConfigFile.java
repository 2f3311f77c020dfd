/*
 * Keeps project config file content stored as Base64 in the inherited field while callers read and
 * write plain text. setContent encodes the UTF-8 bytes before passing them to the parent, and
 * getContent decodes them again, so a round trip returns the original string.
 */
package de.zalronix.mediatrix.extension.validation.data;

import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

/**
 * Extended version of ProjectConfigFile which transparently decodes and
 * encodes file content from and to base64.
 */
public class ExtendedProjectConfigFile extends ProjectConfigFile
{
	private static final long serialVersionUID = -5965137610693212036L;


	/* (non-Javadoc)
	 * @see de.zalronix.mediatrix.extension.validation.data.ProjectConfigFile#getContent()
	 */
	@Override
	public String getContent()
	{
		try {
			return new String(Base64.decodeBase64(super.getContent().getBytes("UTF-8")), "UTF-8");
		}
		catch (UnsupportedEncodingException ex) {
			// UTF-8 is a charset every JVM must support, so this fallback to the raw stored text
			// is not expected to run.
			Log.exception(ex);
			return super.getContent();
		}
	}
	
	/* (non-Javadoc)
	 * @see de.zalronix.mediatrix.extension.validation.data.ProjectConfigFile#setContent(java.lang.String)
	 */
	@Override
	public void setContent(String content)
	{
		try {
			// For example, "a=1" is stored as "YT0x".
			content = new String(Base64.encodeBase64(content.getBytes("UTF-8")), "UTF-8");
		}
		catch (UnsupportedEncodingException ex) {
			Log.exception(ex);
		}
		super.setContent(content);
	}
}
