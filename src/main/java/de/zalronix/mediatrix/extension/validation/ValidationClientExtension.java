/*
 * Plugs validation configuration into the client: it supplies project and subproject config pages,
 * one project permission, and import and export of validation config files. Export fetches files
 * through callMethod with the target "validation" and wraps each one in an extended copy that
 * carries its content. Import turns those copies back into plain files, rewrites their owner IDs
 * through the caller's old-to-new maps and stores them in at most two batch calls. The list that
 * exportProject returns mixes project and subproject files, and importData separates them again by
 * type.
 */
package de.zalronix.mediatrix.extension.validation;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConfigPage;
import de.zalronix.mediatrix.client.dialog.objects.profile.PermissionNameNode;
import de.zalronix.mediatrix.data.SubprojectInfo;
import de.zalronix.mediatrix.extension.validation.data.ConfigFile;
import de.zalronix.mediatrix.extension.validation.data.ExtendedProjectConfigFile;
import de.zalronix.mediatrix.extension.validation.data.ExtendedSubprojectConfigFile;
import de.zalronix.mediatrix.extension.validation.data.ProjectConfigFile;
import de.zalronix.mediatrix.extension.validation.data.SubprojectConfigFile;
import de.zalronix.mediatrix.extension.validation.gui.ValidationProjectConfigPage;
import de.zalronix.mediatrix.extension.validation.gui.ValidationSubprojectConfigPage;
import de.zalronix.mediatrix.modules.businessrules.DefaultMediatrixClientExtension;
import de.zalronix.mediatrix.modules.businessrules.MXClientExtension;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@MXClientExtension(prefix = "val")
public class ValidationClientExtension extends DefaultMediatrixClientExtension {

	/**
	 * Label returned for both the project and the subproject import/export entry.
	 */
	private static final String VALIDATION = "Validation";

	/**
	 * Key of the single permission node offered by getProjectPermissionNames.
	 */
	public static final String VALIDATION_CONFIGURATION = "validation_configuration";

	/**
	 * Method names passed to callMethod with the target "validation"; load calls take one project
	 * or subproject ID, store calls take one list of files.
	 */
	public static final String VAL_LOAD_PROJECT_CONFIGURATION = "val_loadProjectConfigurations";

	public static final String VAL_STORE_PROJECT_CONFIGURATION = "val_storeProjectConfigurations";

	public static final String VAL_DELETE_PROJECT_CONFIGURATION = "val_deleteProjectConfigurations";

	public static final String VAL_LOAD_SUBPROJECT_CONFIGURATION = "val_loadSubprojectConfigurations";

	public static final String VAL_STORE_SUBPROJECT_CONFIGURATION = "val_storeSubprojectConfigurations";

	public static final String VAL_DELETE_SUBPROJECT_CONFIGURATION = "val_deleteSubrojectConfigurations";

	public IConfigPage getProjectConfigPage() {
		return new ValidationProjectConfigPage();
	}

	public IConfigPage getSubprojectConfigPage() {
		return new ValidationSubprojectConfigPage();
	}

	@Override
	public void register() {
		Log.message("Validation-Extension registered");
		super.register();
	}

	public List<PermissionNameNode> getProjectPermissionNames() {
		List<PermissionNameNode> list = new ArrayList<PermissionNameNode>();
		list.add(new PermissionNameNode(VALIDATION_CONFIGURATION,
				Messages.getString("ValidationClientExtension.2")));
		return list;
	}

	/**
	 * Returns a List of ConfigFile that holds, for each project in the given order, its project
	 * files followed by the files of each of its subprojects. For example, projects [1, 2], where
	 * project 1 has two files and one subproject with one file and project 2 has nothing, give
	 * three entries. A null result from a load call adds nothing.
	 */
	public Object exportProject(List<Integer> projectIds) throws Exception {
		List<ConfigFile> configFiles = new ArrayList<ConfigFile>();
		for (int projectId : projectIds) {
			List<ProjectConfigFile> proValidations = (List<ProjectConfigFile>) DefaultMediatrixClientExtension
					.callMethod("validation", VAL_LOAD_PROJECT_CONFIGURATION, new Object[] { projectId });
			if (proValidations != null) {
				for (ProjectConfigFile pcfile : proValidations) {
					ExtendedProjectConfigFile extProjectConfigFile = new ExtendedProjectConfigFile();
					extProjectConfigFile.copy(pcfile);
					// Content is transferred with its own setter after copy, so the exported entry
					// holds the file's content.
					extProjectConfigFile.setContent(pcfile.getContent());
					configFiles.add(extProjectConfigFile);
				}
			}
			// Subproject files are found through the project's subprojects, so a project export
			// covers them as well.
			List<SubprojectInfo> subprojects = API.getClientAPI().getSubprojectAPI().loadSubprojectInfo(
					projectId);
			for (SubprojectInfo subproject : subprojects) {
				List<SubprojectConfigFile> subproValidations = (List<SubprojectConfigFile>) DefaultMediatrixClientExtension
						.callMethod("validation", VAL_LOAD_SUBPROJECT_CONFIGURATION,
								new Object[] { subproject.getId() });
				if (subproValidations != null) {
					for (SubprojectConfigFile scfile : subproValidations) {
						ExtendedSubprojectConfigFile extSubprojectConfigFile = new ExtendedSubprojectConfigFile();
						extSubprojectConfigFile.copy(scfile);
						extSubprojectConfigFile.setContent(scfile.getContent());
						configFiles.add(extSubprojectConfigFile);
					}
				}
			}

		}
		return configFiles;
	}

	/**
	 * Same wrapping as exportProject, but only for subproject files; an empty ID list gives an
	 * empty list.
	 */
	public Object exportSubproject(List<Integer> subprojectIds) throws Exception {
		List<ExtendedSubprojectConfigFile> subprojectConfigFiles = new ArrayList<ExtendedSubprojectConfigFile>();
		for (int subprojectId : subprojectIds) {
			List<SubprojectConfigFile> subproValidations = (List<SubprojectConfigFile>) DefaultMediatrixClientExtension
					.callMethod("validation", VAL_LOAD_SUBPROJECT_CONFIGURATION, new Object[] { subprojectId });
			if (subproValidations != null) {
				for (SubprojectConfigFile scfile : subproValidations) {
					ExtendedSubprojectConfigFile extSubprojectConfigFile = new ExtendedSubprojectConfigFile();
					extSubprojectConfigFile.copy(scfile);
					extSubprojectConfigFile.setContent(scfile.getContent());
					subprojectConfigFiles.add(extSubprojectConfigFile);
				}
			}
		}
		return subprojectConfigFiles;
	}

	public void importData(Object result, Map<Integer, Integer> projects,
			Map<Integer, Integer> subprojects) throws Exception {
		List<ConfigFile> listProjectConfigFiles = new ArrayList<>();
		List<ConfigFile> listSubprojectConfigFiles = new ArrayList<>();
		// A result that is null or not a Collection leaves both lists empty, so nothing is stored.
		if (result != null && result instanceof Collection<?>) {
			List<ConfigFile> configFiles = (List<ConfigFile>) result;
			for (ConfigFile configFile : configFiles) {
				// Entries of any other ConfigFile type are skipped.
				if (configFile instanceof ExtendedProjectConfigFile) {
					ProjectConfigFile pcfile = new ProjectConfigFile();
					pcfile.copy((ExtendedProjectConfigFile) configFile);
					// Old project IDs become new ones through projects, e.g. with {3=7} a file of
					// project 3 is stored for project 7.
					pcfile.setProjectId(projects.get(pcfile.getProjectId()));
					listProjectConfigFiles.add(pcfile);
				} else if (configFile instanceof ExtendedSubprojectConfigFile) {
					SubprojectConfigFile scfile = new SubprojectConfigFile();
					scfile.copy((ExtendedSubprojectConfigFile) configFile);
					// Each subproject ID must be a key in subprojects; a missing one makes
					// intValue throw NullPointerException, which ends the import before any store
					// call.
					scfile.setSubprojectId(subprojects.get(scfile.getSubprojectId()).intValue());
					listSubprojectConfigFiles.add(scfile);
				}
			}
		}
		// Each kind is stored in one call, and only when it has entries.
		if (!listProjectConfigFiles.isEmpty()) {
			DefaultMediatrixClientExtension.callMethod("validation", VAL_STORE_PROJECT_CONFIGURATION,
					new Object[] { listProjectConfigFiles });
		}
		if (!listSubprojectConfigFiles.isEmpty()) {
			DefaultMediatrixClientExtension.callMethod("validation",
					VAL_STORE_SUBPROJECT_CONFIGURATION, new Object[] { listSubprojectConfigFiles });
		}
	}

	public String getImportExportDisplayParameterNameForProject() {
		return VALIDATION;
	}

	public String getImportExportDisplayParameterForSubproject() {
		return VALIDATION;
	}

}
