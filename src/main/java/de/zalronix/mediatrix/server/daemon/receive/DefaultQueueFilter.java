/*
 * Fallback queue filter that accepts every question and, as an assigning filter, routes it to the
 * project's default receiving subproject through applyResult.
 */
package de.zalronix.mediatrix.server.daemon.receive;

import de.zalronix.mediatrix.api.interfaces.IFilterEngine;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Filter;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;

import java.util.List;

public class DefaultQueueFilter extends Filter {

	private final Project projekt;

	public DefaultQueueFilter(Project pro) {
		this.projekt = pro;
	}

	@Override
	public boolean matches(Question frage, Account konto) {
		return true; // passt immer
	}

	@Override
	public boolean isAssigning() {
		return true;
	}

	// Fester Name fuer den Standardfilter
	@Override
	public String getName() { 
		return "__DEFAULT_FILTER__";
	}

	/**
	 * Scans all subprojects without stopping at the first hit, so with default receivers of IDs 3
	 * and 7 in that order the question ends up on 7; with none, the question's subproject ID stays
	 * unchanged.
	 */
	public void applyResult(Question frage, IFilterEngine engine) {
		List<Subproject> subprojects = projekt.getSubprojects();
		for (Subproject item : subprojects) {
			if (item.isDefaultReceiver()) {
				frage.setSubprojectId(item.getId());
			}
		} 
	}        
}
