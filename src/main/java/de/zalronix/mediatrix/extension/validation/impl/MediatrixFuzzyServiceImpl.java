/*
 * An IFuzzyMatcherEngine whose only working method is search(Request), which sends the request to
 * the server command "val_search" and casts the answer to Response. The overloads taking a master
 * or class name return null, and the lifecycle methods (initialize, reload, close, closeAll) do
 * nothing, so the client keeps no matcher state.
 */
package de.zalronix.mediatrix.extension.validation.impl;

import de.zalronix.contex.data.match.Request;
import de.zalronix.contex.data.match.Response;
import de.zalronix.contex.dbo.match.Match_configuration;
import de.zalronix.contex.interfaces.match.IFuzzyMatcherEngine;
import de.zalronix.mediatrix.modules.businessrules.DefaultMediatrixClientExtension;
import de.zalronix.utils.gui.progress.Progressor;

import java.util.Collection;
import java.util.List;

public class MediatrixFuzzyServiceImpl implements IFuzzyMatcherEngine {

	public Response search(Request request) throws Exception {
		
		// A null answer is returned as null; any other non-Response object fails with
		// ClassCastException.
		Object result = DefaultMediatrixClientExtension.callMethod("validation", "val_search",
				new Object[] {request});
		
		return (Response) result;
	}

	/**
	 * Overloads with a master and class name return null without a server call; searches must go
	 * through search(Request).
	 */
	public Response search(String master, String cl, Request request) throws Exception {
		return null;
	}

	public Response search(String master, String cl, Request request, int mode)
			throws Exception {
		return null;
	}

	public Response search(long master, String cl, Request request)
			throws Exception {
		return null;
	}

	public Response search(long master, String cl, Request request, int mode)
			throws Exception {
		return null;
	}

	/**
	 * The lifecycle methods are no-ops; the server side owns matcher setup.
	 */
	public void initialize(long master, String cl, int mode, boolean force)
			throws Exception {
	}

	public void initialize(String master, String cl) throws Exception {
	}

	public void reload(long master, String cl, boolean force) throws Exception {
	}

	public void reload(long master, String cl, boolean force, Progressor log)
			throws Exception {
	}

	public void close(long master, String cl) throws Exception {
	}

	public void closeAll() throws Exception {
	}

	/**
	 * Namespace and candidate lookups return null, not empty collections.
	 */
	public List<Match_configuration> getNameSpaceList(long master)
			throws Exception {
		return null;
	}

	public Collection<String> getCandidates(long master, String cl, String clue)
			throws Exception {
		return null;
	}

	public Collection<String> getCandidates(String master, String cl,
			String clue) throws Exception {
		return null;
	}

	public void initialize(String master, String cl, int mode, boolean force)
			throws Exception {
	}

}
