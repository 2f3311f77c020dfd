package de.zalronix.mediatrix.api.client;

import de.zalronix.mediatrix.api.interfaces.textobjects.ITextCategory;
import java.util.List;

/** Client API: Categories of text modules. */
public interface ICCategory {

    List<ITextCategory> loadCategoryList();
}
