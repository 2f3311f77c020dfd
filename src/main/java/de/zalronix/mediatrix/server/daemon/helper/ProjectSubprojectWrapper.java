/*
 * Pairs a required project with an optional subproject and hands the pair to job factories as
 * their config. It is immutable, and it can only be built through Builder, which requires a
 * project.
 */
package de.zalronix.mediatrix.server.daemon.helper;

import com.google.common.base.Objects;

import de.zalronix.essentials.AbstractGenericBuilder;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Subproject;

import javax.annotation.Nonnull;

public class ProjectSubprojectWrapper {
	
	private final Subproject subproject;
	private final Project project;

	private ProjectSubprojectWrapper(Project project, Subproject subproject) {
		this.project = project;
		this.subproject = subproject;
	}
	
	public Project getProject(){
		return project;
	}
	
	public Subproject getSubproject(){
		return subproject;
	}
	
	/**
	 * False for project-only wrappers, as built in project context.
	 */
	public boolean hasSubproject(){
		return subproject != null;
	}

	public static class Builder extends AbstractGenericBuilder<ProjectSubprojectWrapper>{
		private Subproject subproject;
		private Project project;

		
		public Builder(){
			
		}
		
		public Builder withProject(Project project){
			this.project = project;
			return this;
		}
		
		/**
		 * Null is rejected here. Project-only wrappers are made by not calling this method at all.
		 */
		public Builder withSubproject(@Nonnull Subproject subproject){
			if(subproject == null){
				throw new IllegalArgumentException("No Project definied or project is null");
			}
			this.subproject = subproject;
			return this;
		}
		
		
		@Override
		public ProjectSubprojectWrapper build() {
			// The check runs at build time, so withProject may be called in any order or not at
			// all before build.
			if(project == null){
				throw new IllegalArgumentException("No Project definied or project is null");
			}
			return new ProjectSubprojectWrapper(project, subproject);
		}
		
	}
	
	@Override
	public int hashCode() {
		// Both fields take part, consistent with equals. A missing subproject hashes as null.
		return Objects.hashCode(this.project, this.subproject);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class match, so a subclass instance never equals a base instance.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ProjectSubprojectWrapper other = (ProjectSubprojectWrapper) obj;
		return Objects.equal(this.project, other.project) && Objects.equal(this.subproject, other.subproject);
	}

	
	
}
