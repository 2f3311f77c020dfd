/*
 * Subproject-level page: picks the subproject load, store and delete commands and creates
 * SubprojectConfigFile objects.
 */
package de.zalronix.mediatrix.extension.validation.gui;

import de.zalronix.mediatrix.extension.validation.data.ConfigFile;
import de.zalronix.mediatrix.extension.validation.data.SubprojectConfigFile;

/**
 * Page for maintaining validation configuration files. Configuration files on this page
 * are only visible on subproject level. 
 */
public class ValidationSubprojectConfigPage extends ValidationConfigPage {

	private static final long	serialVersionUID	= -7834828087833361890L;

	@Override
	protected String getLoadCommand() {
		return "val_loadSubprojectConfigurations";
	}

	@Override
	protected String getStoreCommand() {
		return "val_storeSubprojectConfigurations";
	}

	@Override
	protected String getDeleteCommand() {
		return "val_deleteSubrojectConfigurations";
	}

	@Override
	protected ConfigFile createConfigFile() {
		return new SubprojectConfigFile();
	}

	@Override
	protected void setObjectIdIntoConfig(ConfigFileRow fr, int objectId) {
		// Each row carries the subproject id resolved in init, whereas the project page passes 0.
		fr.setObjectId(objectId);		
	}
}
