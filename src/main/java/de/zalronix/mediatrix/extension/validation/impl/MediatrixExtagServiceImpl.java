/*
 * An EngineInterface whose only working method is analyzeDocument(String, String, CDocument),
 * which forwards the document to the server command "val_analyzeDocument" and returns the result
 * as the tag list. Every other method returns null or does nothing, so callers must route analysis
 * through that overload and handle null results.
 */
package de.zalronix.mediatrix.extension.validation.impl;

import de.zalronix.contex.dba.TransactionException;
import de.zalronix.contex.interfaces.document.CDocument;
import de.zalronix.contex.interfaces.extag.DependencyResult;
import de.zalronix.contex.interfaces.extag.EngineInterface;
import de.zalronix.contex.interfaces.extag.TagMatch;
import de.zalronix.mediatrix.extension.validation.impl.controller.ValidationExtagController;
import de.zalronix.mediatrix.modules.businessrules.DefaultMediatrixClientExtension;
import de.zalronix.validation.annotations.ValidationResource;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Declares this engine as the validation resource "Extag", with its configuration path and editor
 * class.
 */
@ValidationResource(name="Extag", resource="config/extag.cfg", editorClass=ValidationExtagController.class)
public class MediatrixExtagServiceImpl implements EngineInterface {

	public void reboot() throws RemoteException, TransactionException,
			Exception {
	}

	/**
	 * Returns null rather than an empty list, without contacting the server.
	 */
	public ArrayList<TagMatch> analyzeDocument(long mastername, long tree,
			CDocument doc) throws RemoteException, TransactionException,
			Exception {
		return null;
	}

	public ArrayList<TagMatch> analyzeDocument(long master, long tree,
			CDocument doc, long timeout) throws RemoteException,
			TransactionException, Exception {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<TagMatch> analyzeDocument(String mastername,
			String namespace, CDocument doc) throws Exception {
		// The cast is unchecked: a null result passes through, and a result that is not an
		// ArrayList fails here with ClassCastException.
		Object result = DefaultMediatrixClientExtension.callMethod("validation", "val_analyzeDocument",
				new Object[] {mastername, namespace, doc});
		return (ArrayList<TagMatch>) result;
	}

	/**
	 * The timeout variant does not forward to the server; it returns null.
	 */
	public ArrayList<TagMatch> analyzeDocument(String mastername,
			String namespace, CDocument doc, long timeout) throws Exception {
		return null;
	}

	/**
	 * Dependency analysis and type tag creation are not served here; all three methods return
	 * null.
	 */
	public DependencyResult analyzeDependencies(long master, long subcat,
			long channel, long doctype, long category, CDocument doc)
			throws Exception {
		return null;
	}

	public DependencyResult analyzeDependencies(String master,
			String subcategory, String channel, String doctype, String category,
			CDocument doc) throws Exception {
		return null;
	}

	public List<TagMatch> createTypeTagMatches(long master, CDocument doc)
			throws Exception {
		return null;
	}

}
