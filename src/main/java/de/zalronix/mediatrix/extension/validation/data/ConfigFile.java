package de.zalronix.mediatrix.extension.validation.data;

import java.io.Serializable;

/**
 * Java Bean base class of a validation configuration file: resource type, file name and content,
 * bound to a project or subproject by the subclass.
 */
public abstract class ConfigFile implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String type;
	private String filename;
	private String content;

	public String getType()
	{
		return this.type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getFilename()
	{
		return this.filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public String getContent()
	{
		return this.content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	/** Binds the file to its project or subproject. */
	public abstract void setObjectId(int objectId);

	/**
	 * Takes type, file name and content (as the other file returns it, stored unchanged) of another file.
	 */
	public void copy(ConfigFile other)
	{
		this.type = other.getType();
		this.filename = other.getFilename();
		this.content = other.getContent();
	}
}
