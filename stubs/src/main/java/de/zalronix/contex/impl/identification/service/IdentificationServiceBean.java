/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.impl.identification.service;

import de.zalronix.contex.dbo.identification.CategoryElement;
import de.zalronix.contex.dbo.identification.DocumentDescriptor;

import java.io.Serializable;
import java.util.List;

/** The categories of a master and the document descriptors stored for them. */
public interface IdentificationServiceBean extends Serializable {

    List<CategoryElement> getAvailableCategories(long master);

    CategoryElement getCategoryElementByMasterAndPath(long master, String path);

    List<CategoryElement> getAvailableCategoryDescriptors(long master);

    void storeDocumentDescriptor(long master, long subcat, DocumentDescriptor docType, String parentPath);
}
