package de.zalronix.mediatrix.extension.validation.data;

import java.io.Serializable;

/**
 * Java Bean class to store the configuration for a project
 */
public class ProjectConfigFile extends ConfigFile implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int projectId;

	public int getProjectId()
	{
		return this.projectId;
	}

	public void setProjectId(int projectId)
	{
		this.projectId = projectId;
	}

	/**
	 * The generic object id of a project config file is its project id.
	 */
	@Override
	public void setObjectId(int objectId)
	{
		setProjectId(objectId);
	}

	public void copy(ProjectConfigFile pcfile)
	{
		super.copy(pcfile);
		this.setProjectId(pcfile.getProjectId());
	}
}
