/*
 * Project-level page: picks the project load, store and delete commands and creates
 * ProjectConfigFile objects. Its rows always carry object id 0, while the stored files still get
 * the page's objectId in datatransfer.
 */
package de.zalronix.mediatrix.extension.validation.gui;

import de.zalronix.mediatrix.extension.validation.data.ConfigFile;
import de.zalronix.mediatrix.extension.validation.data.ProjectConfigFile;

public class ValidationProjectConfigPage extends ValidationConfigPage {

	private static final long	serialVersionUID	= -6493601521511599491L;
	
	@Override
	protected String getLoadCommand() {
		return "val_loadProjectConfigurations";
	}

	@Override
	protected String getStoreCommand() {
		return "val_storeProjectConfigurations";
	}

	@Override
	protected ConfigFile createConfigFile() {
		return new ProjectConfigFile();
	}

	@Override
	protected String getDeleteCommand() {
		return "val_deleteProjectConfigurations";
	}

	@Override
	protected void setObjectIdIntoConfig(ConfigFileRow fr, int objectId) {
		fr.setObjectId(0);		
	}
}
