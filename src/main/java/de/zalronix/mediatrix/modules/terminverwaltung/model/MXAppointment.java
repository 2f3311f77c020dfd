/*
 * A serializable data holder for one appointment: plain fields with getters and setters, two
 * integer id lists named kundenIDs and mitarbeiterIDs, a read-only test derived from geloeschtAm,
 * and equality based only on id. No method checks or links the values, so the object carries
 * exactly what callers set. Because equals and hashCode both use id alone, instances can sit in
 * hash-based sets and maps keyed by that id.
 */
package de.zalronix.mediatrix.modules.terminverwaltung.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Ein Termin (Tabelle termin) mit den beteiligten Kunden und Mitarbeitern.
 */
public class MXAppointment implements Serializable {

    /**
     * Java compares this value when deserializing, so changing it makes previously serialized
     * appointments unreadable.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private int parentId;
    private int mitarbeiterId;
    private int projektId;
    private int teilprojektId;
    private boolean systemTermin;
    private int status;
    private Date erstelltAm;
    private Date start;
    private int dauer;
    private int gesperrtVon;
    private long gesperrtAm;
    /**
     * Zero means unset; any other value, negative ones included, makes isReadOnly return true.
     */
    private long geloeschtAm;
    private String text;
    private int terminTyp;
    private int alarmZeit;
    private String titel;
    /**
     * Both lists start empty, so their getters return null only after a setter has been given
     * null.
     */
    private List<Integer> kundenIDs = new ArrayList<Integer>();
    private List<Integer> mitarbeiterIDs = new ArrayList<Integer>();

    /** Ein geloeschter Termin wird nicht mehr geschrieben. */
    public boolean isReadOnly() {
        // Derived on each call from geloeschtAm, with no field of its own, so setGeloeschtAm(0)
        // makes the appointment writable again.
        return geloeschtAm != 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getMitarbeiterId() {
        return mitarbeiterId;
    }

    public void setMitarbeiterId(int mitarbeiterId) {
        this.mitarbeiterId = mitarbeiterId;
    }

    public int getProjektId() {
        return projektId;
    }

    public void setProjektId(int projektId) {
        this.projektId = projektId;
    }

    public int getTeilprojektId() {
        return teilprojektId;
    }

    public void setTeilprojektId(int teilprojektId) {
        this.teilprojektId = teilprojektId;
    }

    public boolean isSystemTermin() {
        return systemTermin;
    }

    public void setSystemTermin(boolean systemTermin) {
        this.systemTermin = systemTermin;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getErstelltAm() {
        return erstelltAm;
    }

    public void setErstelltAm(Date erstelltAm) {
        this.erstelltAm = erstelltAm;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public int getDauer() {
        return dauer;
    }

    public void setDauer(int dauer) {
        this.dauer = dauer;
    }

    public int getGesperrtVon() {
        return gesperrtVon;
    }

    public void setGesperrtVon(int gesperrtVon) {
        this.gesperrtVon = gesperrtVon;
    }

    public long getGesperrtAm() {
        return gesperrtAm;
    }

    public void setGesperrtAm(long gesperrtAm) {
        this.gesperrtAm = gesperrtAm;
    }

    public long getGeloeschtAm() {
        return geloeschtAm;
    }

    public void setGeloeschtAm(long geloeschtAm) {
        this.geloeschtAm = geloeschtAm;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTerminTyp() {
        return terminTyp;
    }

    public void setTerminTyp(int terminTyp) {
        this.terminTyp = terminTyp;
    }

    public int getAlarmZeit() {
        return alarmZeit;
    }

    public void setAlarmZeit(int alarmZeit) {
        this.alarmZeit = alarmZeit;
    }

    public String getTitel() {
        return titel;
    }

    public void setTitel(String titel) {
        this.titel = titel;
    }

    public List<Integer> getKundenIDs() {
        // Returns the stored list itself, so adding or removing ids through the result changes
        // this appointment.
        return kundenIDs;
    }

    public void setKundenIDs(List<Integer> kundenIDs) {
        // Keeps the caller's list by reference; later changes the caller makes to it show up here.
        this.kundenIDs = kundenIDs;
    }

    public List<Integer> getMitarbeiterIDs() {
        return mitarbeiterIDs;
    }

    public void setMitarbeiterIDs(List<Integer> mitarbeiterIDs) {
        this.mitarbeiterIDs = mitarbeiterIDs;
    }

    /** Ein Termin ist derselbe, wenn seine Id dieselbe ist. */
    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) is false; all other fields are ignored, so
        // two appointments that both still have id 0 compare equal.
        return o instanceof MXAppointment && ((MXAppointment) o).id == id;
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, so equal appointments always share a hash code.
        return id;
    }
}
