/*
 * Holds the phone contact settings of one project as a serializable bean: a project id, a search
 * field code and its text, an accepted DN string, a set of text ids and a row of boolean switches.
 * Callers fill it through the setters. copy moves all seventeen fields from another instance in
 * one call. toString renders the project id followed by the names of the flags that are set.
 */
package de.zalronix.mediatrix.modules.cti;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class PhoneContactConfig implements Serializable  {

	
	
	/**
	 * Fixed, so that a serialized instance can still be read back as long as the class shape stays
	 * compatible.
	 */
	private static final long serialVersionUID = -7050606425442715531L;
	
	private int projektid;
	private boolean editSubject;
	private boolean forceKeyword;
	private int suchfeld;
	private String suchfeldText;
	private boolean erledigen;
	private boolean vorlegen;
	private String acceptdn;
	private boolean validatenewkunde;
	private boolean showTicket;
	private boolean showCity;
	private boolean showZip;
	private boolean editwvma;
	private boolean editwvtp;
	private boolean showStrasse;
	private boolean showPrivTel;
	/**
	 * Starts as an empty HashSet, so getTextIds returns a non-null set until setTextIds is called
	 * with null.
	 */
	private Set<Integer> textIds = new HashSet<Integer>();
	
	
	@Override
	public String toString(){
	    // A false flag adds an empty string but keeps its separating space. For project 5 with
	    // only erledigen set, the result is "TelefonKontaktConfig: 5 /", three spaces, "erledigen"
	    // and seven trailing spaces. suchfeld, suchfeldText, acceptdn, showStrasse, showPrivTel
	    // and textIds do not appear in the output.
	    return "TelefonKontaktConfig: " + projektid + " / " + (editSubject?"editSubject":"") + " " + (forceKeyword?"forceKeyword":"") + " " + (erledigen?"erledigen":"")+ " " + (vorlegen?"vorlegen":"")+ " " + (validatenewkunde?"validatenewkunde":"") + " " + (showTicket?"showTicket":"") + " " + (showCity?"showCity":"") + " " + (showZip?"showZip":"") + " " + (editwvma?"editwvma":"") + " " + (editwvtp?"editwvtp":"");
	}

	
	public boolean isEditwvma() {
		return editwvma;
	}


	public void setEditwvma(boolean editwvma) {
		this.editwvma = editwvma;
	}


	public boolean isEditwvtp() {
		return editwvtp;
	}


	public void setEditwvtp(boolean editwvtp) {
		this.editwvtp = editwvtp;
	}


	public int getProjektid() {
		return projektid;
	}
	
	
	public void setProjektid(int projektid) {
		this.projektid = projektid;
	}
	
	
	public boolean isEditSubject() {
		return editSubject;
	}
	
	
	public void setEditSubject(boolean editSubject) {
		this.editSubject = editSubject;
	}
	
	
	public boolean isForceKeyword() {
		return forceKeyword;
	}
	
	
	public void setForceKeyword(boolean forceKeyword) {
		this.forceKeyword = forceKeyword;
	}
	
	
	public int getSuchfeld() {
		return suchfeld;
	}
	
	
	public void setSuchfeld(int suchfeld) {
		this.suchfeld = suchfeld;
	}
	
	
	public String getSuchfeldText() {
		return suchfeldText;
	}
	
	
	public void setSuchfeldText(String suchfeldText) {
		this.suchfeldText = suchfeldText;
	}
	
	
	public boolean isErledigen() {
		return erledigen;
	}
	
	
	public void setErledigen(boolean erledigen) {
		this.erledigen = erledigen;
	}
	
	
	public boolean isVorlegen() {
		return vorlegen;
	}
	
	
	public void setVorlegen(boolean vorlegen) {
		this.vorlegen = vorlegen;
	}

	

	/**
	 * Returns true in both branches, so the result depends on neither toDN nor acceptdn.
	 */
	public boolean answersDN(String toDN) {
		if (this.acceptdn == null)
			return true;
		
		return true;
	}
	
	
	public String getAcceptdn() {
		return acceptdn;
	}


	public void setAcceptdn(String acceptdn) {
		this.acceptdn = acceptdn;
	}
	

	public boolean isValidatenewkunde() {
		return validatenewkunde;
	}


	public void setValidatenewkunde(boolean validatenewkunde) {
		this.validatenewkunde = validatenewkunde;
	}


	public boolean isShowTicket() {
		return showTicket;
	}


	public void setShowTicket(boolean showTicket) {
		this.showTicket = showTicket;
	}


	public boolean isShowCity() {
		return showCity;
	}


	public void setShowCity(boolean showCity) {
		this.showCity = showCity;
	}


	public boolean isShowZip() {
		return showZip;
	}


	public void setShowStrasse(boolean showStrasse){
		this.showStrasse = showStrasse;
	}
	public boolean isShowStrasse(){
		return this.showStrasse;
	}
	
	public void setShowPrivTel(boolean showPrivTel){
		this.showPrivTel = showPrivTel;
	}
	
	public boolean isShowPrivTel(){
		return this.showPrivTel;
	}
	
	public void setShowZip(boolean showZip) {
		this.showZip = showZip;
	}


	public Set<Integer> getTextIds() {
		return textIds;
	}


	public void setTextIds(Set<Integer> textIds) {
		this.textIds = textIds;
	}


	/**
	 * Overwrites every field of this instance through its setter. textIds is assigned by
	 * reference, so afterwards both configs share one set and a change made through either is seen
	 * by both. A null argument throws NullPointerException on the first getter call.
	 */
	public void copy(PhoneContactConfig config) {
		this.setAcceptdn(config.getAcceptdn());
		this.setEditSubject(config.isEditSubject());
		this.setEditwvma(config.isEditwvma());
		this.setEditwvtp(config.isEditwvtp());
		this.setErledigen(config.isErledigen());
		this.setForceKeyword(config.isForceKeyword());
		this.setProjektid(config.getProjektid());
		this.setShowCity(config.isShowCity());
		this.setShowPrivTel(config.isShowPrivTel());
		this.setShowStrasse(config.isShowStrasse());
		this.setShowTicket(config.isShowTicket());
		this.setShowZip(config.isShowZip());
		this.setSuchfeld(config.getSuchfeld());
		this.setSuchfeldText(config.getSuchfeldText());
		this.setValidatenewkunde(config.isValidatenewkunde());
		this.setVorlegen(config.isVorlegen());
		this.setTextIds(config.getTextIds());
	}
}
