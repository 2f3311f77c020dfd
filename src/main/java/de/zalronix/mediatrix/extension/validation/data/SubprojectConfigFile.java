/*
 * Adds a subproject id to the shared config file bean. copy duplicates the inherited fields and
 * then this id.
 */
package de.zalronix.mediatrix.extension.validation.data;

import java.io.Serializable;

/**
 * Java Bean class to store the configuration for a subproject
 */
public class SubprojectConfigFile extends ConfigFile implements Serializable
{
	private static final long serialVersionUID = 8330929328859022892L;

	
	private int subprojectId;

	
	public int getSubprojectId()
	{
		return this.subprojectId;
	}
	
	public void setSubprojectId(int subprojectId)
	{
		this.subprojectId = subprojectId;
	}
	
	@Override
	public void setObjectId(int objectId)
	{
		// Routes the generic object id into the subproject id, so callers that set it through the
		// base type fill this field.
		setSubprojectId(objectId);
	}
	
	public void copy(SubprojectConfigFile pcfile)
	{
		super.copy(pcfile);
		this.setSubprojectId(pcfile.getSubprojectId());
	}
}
