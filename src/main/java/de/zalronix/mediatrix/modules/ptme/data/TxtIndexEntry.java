/*
 * Serializable record linking a mail to the question and text block used to answer it. Question
 * and text block are fixed at construction, while mail and subproject are set later and stay 0
 * until then.
 */
package de.zalronix.mediatrix.modules.ptme.data;

import java.io.Serializable;

/**
 * Ein Eintrag des Textindex: welche Mail (zu welcher Frage und welchem Teilprojekt) mit welchem
 * Textbaustein beantwortet wurde.
 */
public class TxtIndexEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private int emailID;
    private int frageID;
    private int subprojectID;
    private int bausteinID;

    public TxtIndexEntry(int frageID, int bausteinID) {
        this.frageID = frageID;
        this.bausteinID = bausteinID;
    }

    public int getEmailID() {
        return emailID;
    }

    public void setEmailID(int emailID) {
        this.emailID = emailID;
    }

    public int getFrageID() {
        return frageID;
    }

    public int getSubprojectID() {
        return subprojectID;
    }

    public void setSubprojectID(int subprojectID) {
        this.subprojectID = subprojectID;
    }

    public int getBausteinID() {
        return bausteinID;
    }
}
