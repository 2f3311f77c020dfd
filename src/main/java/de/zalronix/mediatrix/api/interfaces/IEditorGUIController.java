package de.zalronix.mediatrix.api.interfaces;

import java.io.File;

/** What an editor container asks of the window around it: take a dropped file as attachment, prepare a file before use. */
public interface IEditorGUIController {

    void addAttachment(File file);

    File manipulateFile(File file);
}
