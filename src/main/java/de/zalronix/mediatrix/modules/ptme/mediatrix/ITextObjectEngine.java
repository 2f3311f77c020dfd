package de.zalronix.mediatrix.modules.ptme.mediatrix;

import java.sql.Connection;
import java.util.List;

import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;

/**
 * Eine Extension, die zu einer Mail passende Textbausteine vorschlaegt.
 */
public interface ITextObjectEngine {

    /**
     * @param data "Teilprojekt-Id|Text" der Mail
     * @param operatorId der Bearbeiter
     */
    List<ITextObject> getTextObjectsForEmail(Connection con, String data, int operatorId) throws Exception;
}
