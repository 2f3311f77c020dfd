/*
 * An IVCCategorizer whose only working method is synchronize(long), which asks the server command
 * "val_synchronize" to synchronize the given master. The categorize, categorizeTags and extract
 * variants all return null, and reset and synchronize(master, subcat) do nothing, so callers get
 * no categorization results from this class.
 */
package de.zalronix.mediatrix.extension.validation.impl;

import de.zalronix.contex.data.icat.Category;
import de.zalronix.contex.data.vcat.VCCategorizerResult;
import de.zalronix.contex.data.vcat.VCCategoryResult;
import de.zalronix.contex.interfaces.document.CDocument;
import de.zalronix.contex.interfaces.vcat.IVCCategorizer;
import de.zalronix.mediatrix.modules.businessrules.DefaultMediatrixClientExtension;

import java.rmi.RemoteException;

public class MediatrixVCatServiceImpl implements IVCCategorizer {

	/**
	 * Returns a null array, not an empty one.
	 */
	public Category[] categorize(long master, CDocument doc)
			throws RemoteException, Exception {
		return null;
	}

	public VCCategorizerResult categorizeTags(long master, CDocument doc)
			throws RemoteException, Exception {
		return null;
	}

	public Category[] categorize(String master, CDocument doc)
			throws RemoteException, Exception {
		return null;
	}

	public VCCategorizerResult categorizeTags(String master, CDocument doc)
			throws RemoteException, Exception {
		return null;
	}

	public VCCategoryResult extract(long master, String cat, CDocument doc)
			throws RemoteException, Exception {
		return null;
	}

	public VCCategoryResult extract(String master, String cat, CDocument doc)
			throws RemoteException, Exception {
		return null;
	}

	public VCCategoryResult extract(long master, String cat, CDocument doc,
			boolean flag) throws RemoteException, Exception {
		return null;
	}

	public VCCategoryResult extract(String master, String cat, CDocument doc,
			boolean flag) throws RemoteException, Exception {
		return null;
	}

	public void reset() throws Exception {
	}

	public void reset(long master) throws Exception {
	}

	/**
	 * This overload does nothing; only the single-argument synchronize reaches the server.
	 */
	public void synchronize(long master, long subcat) throws Exception {
	}

	@Override
	public void synchronize(long master) throws Exception {
		// The server's answer is discarded.
		DefaultMediatrixClientExtension.callMethod("validation", "val_synchronize",
				new Object[] {master});
	}

	/**
	 * The flagged variant also returns null without a server call.
	 */
	public VCCategorizerResult categorize(long master, CDocument doc, boolean flag)
			throws Exception {
		return null;
	}



}
