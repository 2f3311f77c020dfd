/*
 * Holds one node of the single-mode tree as fixed values: the project, subproject and folder ids
 * with their names, plus spam and external flags. The constructor sets every field once, and the
 * class shows no setters or getters.
 */
package de.zalronix.mediatrix.data;

import java.io.Serializable;

/** Ein Eintrag des Baums der Einzelbearbeitung: Projekt, Teilprojekt und Ordner. */
public class SingleModeTreeEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    private int projectId;
    private String projectName;
    private int subprojectId;
    private String subprojectName;
    private int folderId;
    private String folderName;
    private boolean spam;
    private boolean external;

    /**
     * Takes the values in tree order, first project, then subproject, then folder, and stores them
     * as given without null checks.
     */
    public SingleModeTreeEntry(int projectId, String projectName, int subprojectId, String subprojectName,
            int folderId, String folderName, boolean spam, boolean external) {
        this.projectId = projectId;
        this.projectName = projectName;
        this.subprojectId = subprojectId;
        this.subprojectName = subprojectName;
        this.folderId = folderId;
        this.folderName = folderName;
        this.spam = spam;
        this.external = external;
    }
}
