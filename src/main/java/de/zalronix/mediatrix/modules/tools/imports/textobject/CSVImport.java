/*
 * Imports text objects from a CSV file through the server API on the given connection. start reads
 * the rows with CSVReader and, only when there are any, loads the known categories into
 * kategorieUnitKeyID before storing one text object per row. Column 0 becomes the short
 * description and column 1 the long description. getKategorieID matches the key against fixed
 * prefixes and markers and asks addKategorie for each title. addKategorie takes the id from the
 * map or stores a new category and caches its id, so each title is created at most once per run.
 */
package de.zalronix.mediatrix.modules.tools.imports.textobject;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.TextObjectFactory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextCategory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.data.Category;
import de.zalronix.mediatrix.modules.tools.csv.CSVReader;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CSVImport implements IImportTextobject{
	/**
	 * K_BEGIN values are key prefixes, K_INDEX values are markers found anywhere in the key, and
	 * K_TITEL values are the category short descriptions they map to; two spellings of some
	 * prefixes share one title.
	 */
	public static final String K_BEGIN_TO = "TO";
	public static final String K_TITEL_TO = "TAKE ONE (Wertkarte)";
	public static final String K_BEGIN_X_D = "X(D)";
	public static final String K_TITEL_X_D = "Datenanfragen";
	public static final String K_BEGIN_Z_RA = "Z(RA)";
	public static final String K_TITEL_Z_RA =  "spezielle Anfragen zur Rechnung, die in Zusammenarbeit mit Revenue Assurance (Buchhaltungsabteilung) zu l\u00f6sen sind";
	public static final String K_BEGIN_Z__RA = "Z (RA)";
	public static final String K_BEGIN_OFM = "OFM";
	public static final String K_TITEL_OFM =  "Anfragen zu ONE for ME (privates Loyalty Programm)";
	public static final String K_BEGIN_MNP = "MNP";
	public static final String K_TITEL_MNP = "Mobile Number Portability";
	public static final String K_BEGIN_OW = "OW";
	public static final String K_TITEL_OW =  "Anfragen zu ONE Worlds";
	public static final String K_BEGIN_Y_ENGL = "Y(Engl)";
	public static final String K_TITEL_Y_ENGL = "in englischer Sprache";
	public static final String K_BEGIN_Y__ENGL = "Y (Engl.)";
	public static final String K_BEGIN_Z_BEGRUESUNG = "Z(Begr\u00fc\u00dfung)";
	public static final String K_TITEL_Z_BEGRUESUNG = "allgemein";
	public static final String K_BEGIN_Z__BEGRUESUNG = "Z (Begr\u00fcssung)";
	public static final String K_INDEX_A = "(A)";
	public static final String K_TITEL_A = "allgemeiner Anfrage";
	public static final String K_INDEX_O = "(O)";
	public static final String K_TITEL_O = "Anfragen zu K\u00fcndigungsabl\u00e4ufen";
	public static final String K_INDEX_AIO = "AIO";
	public static final String K_TITEL_AIO = "betrifft Anfragen zu ALL IN ONE, etc";
	
	private final String filename;
	
	Connection con;

	/**
	 * Replaced by a new object for each row, so it holds only the row stored last.
	 */
	ITextObject textbaustein = null;

	// Kategorie
	Hashtable<String, Integer> kategorieUnitKeyID = new Hashtable<String, Integer>();

	/**
	 * @param con Database Connection
	 * @param path CSV file to import
	 */
	 public CSVImport(Connection con, String path){
		filename = path;
		this.con = con;
	}

	@Override
	public void start() throws Exception
	{
		// A null or empty result ends the import without touching categories or text objects.
		List<List<String>> parsedLines = CSVReader.readFile(filename, 3);
	
		if (parsedLines != null && !parsedLines.isEmpty())
		{
			// Categories must be loaded before the first row, so that existing ones are reused
			// instead of being created again by addKategorie.
			initKategorie();
			
			for (List<String> line: parsedLines)
			{
				storeTextbaustein(line);
				
			}
		}
	}
	
	
	
	// init category
	private void initKategorie() throws Exception {
		List<ITextCategory> list = API.getServerAPI().getCategoryAPI().getCategoryList(con);
		for (ITextCategory itextCategory : list) {
			String titel = itextCategory.getShortDescription();
			// Only exact matches with a known title are kept and other categories are ignored;
			// when two categories share a title, the later one overwrites the earlier id.
			if (titel.equals(K_TITEL_A)) {
				kategorieUnitKeyID.put(K_TITEL_A, new Integer(itextCategory.getId()));
			}else if(titel.equals(K_TITEL_AIO)){
				kategorieUnitKeyID.put(K_TITEL_AIO, new Integer(itextCategory.getId()));
			}else if(titel.equals(K_TITEL_MNP)){
				kategorieUnitKeyID.put(K_TITEL_MNP, new Integer(itextCategory.getId()));
			}else if(titel.equals(K_TITEL_O)){
				kategorieUnitKeyID.put(K_TITEL_O, new Integer(itextCategory.getId()));
			}else if(titel.equals(K_TITEL_OFM)){
				kategorieUnitKeyID.put(K_TITEL_OFM, new Integer(itextCategory.getId()));
			}else if(titel.equals(K_TITEL_OW)){
				kategorieUnitKeyID.put(K_TITEL_OW, new Integer(itextCategory.getId()));
			}else if(titel.equals(K_TITEL_TO)){
				kategorieUnitKeyID.put(K_TITEL_TO, new Integer(itextCategory.getId()));
			}else if(titel.equals(K_TITEL_X_D)){
				kategorieUnitKeyID.put(K_TITEL_X_D, new Integer(itextCategory.getId()));
			}else if(titel.equals(K_TITEL_Y_ENGL)){
				kategorieUnitKeyID.put(K_TITEL_Y_ENGL, new Integer(itextCategory.getId()));
			}else if(titel.equals(K_TITEL_Z_BEGRUESUNG)){
				kategorieUnitKeyID.put(K_TITEL_Z_BEGRUESUNG, new Integer(itextCategory.getId()));
			}else if(titel.equals(K_TITEL_Z_RA)){
				kategorieUnitKeyID.put(K_TITEL_Z_RA, new Integer(itextCategory.getId()));
			}
		}
	}
	
	// stores the textobject to the DB
	private void storeTextbaustein(List<String> line) throws Exception {
		// Every row needs at least two columns, because get(1) is read without a check.
		String unitKey = CSVReader.csvText(line.get(0));
		String unitText = CSVReader.csvText(line.get(1));
		textbaustein = TextObjectFactory.getTextObject();
		textbaustein.setShortDescription(unitKey);
		textbaustein.setLongDescription(unitText);
		// Computing the ids can store new categories, and this happens before the text object
		// itself is stored.
		textbaustein.setCategoryIds(getKategorieID(unitKey));
		API.getServerAPI().getTextObjectAPI().store(con, textbaustein);
		API.getServerAPI().getTextObjectAPI().setCategoryInTextObject(con,textbaustein, textbaustein.getStatus());
	}

	// add category id to the category id list
	/**
	 * @param v list of category ids
	 * @param key String Kategorienamen
	 * @return the given list
	 */
	private List<Integer> addKategorie(List<Integer> v, String key) throws Exception{
		// A title not found in the map becomes a new category with the title as both short and
		// long description. Its id is read after store and cached, so later rows reuse it.
		Integer id = kategorieUnitKeyID.get(key);
		if (id == null) {
			ITextCategory k = new Category();
			k.setShortDescription(key);
			k.setLongDescription(key);
			API.getServerAPI().getCategoryAPI().store(con, k);
			id = new Integer(k.getId());
			kategorieUnitKeyID.put(key, id);
		} 
		v.add(id);
		return v;
	}

		
	/**
	 * @param titel unit key of the text object
	 * @return category ids matching the unit key
	 */
	private List<Integer> getKategorieID(String titel) throws Exception{
		// At most one prefix category is added, since the first matching prefix ends the chain,
		// while each of the three markers adds its own. For example, "MNP(A)1" gives the MNP title
		// plus allgemeiner Anfrage, "AIO(O)" gives the AIO and (O) titles, and a key with none of
		// them gives an empty list. Matching is case-sensitive.
		List<Integer> list = new ArrayList<Integer>(); 
		// set category by unitID
		if (titel.indexOf(K_BEGIN_MNP) == 0) {
			addKategorie(list, K_TITEL_MNP);
		} else if (titel.indexOf(K_BEGIN_OFM) == 0) {
			addKategorie(list,K_TITEL_OFM);
		} else if (titel.indexOf(K_BEGIN_OW) == 0) {
			addKategorie(list, K_TITEL_OW);
		} else if (titel.indexOf(K_BEGIN_TO) == 0) {
			addKategorie(list, K_TITEL_TO);
		} else if (titel.indexOf(K_BEGIN_X_D) == 0) {
			addKategorie(list, K_TITEL_X_D);
		} else if (titel.indexOf(K_BEGIN_Y__ENGL) == 0) {
			addKategorie(list, K_TITEL_Y_ENGL);
		} else if (titel.indexOf(K_BEGIN_Y_ENGL) == 0) {
			addKategorie(list, K_TITEL_Y_ENGL);
		} else if (titel.indexOf(K_BEGIN_Z__BEGRUESUNG) == 0) {
			addKategorie(list, K_TITEL_Z_BEGRUESUNG);
		} else if (titel.indexOf(K_BEGIN_Z_BEGRUESUNG) == 0) {
			addKategorie(list, K_TITEL_Z_BEGRUESUNG);
		} else if (titel.indexOf(K_BEGIN_Z__RA) == 0) {
			addKategorie(list, K_TITEL_Z_RA);
		} else if (titel.indexOf(K_BEGIN_Z_RA) == 0) {
			addKategorie(list, K_TITEL_Z_RA);
		}

		if (titel.indexOf(K_INDEX_A) >= 0) {
			addKategorie(list, K_TITEL_A);
		}
		if (titel.indexOf(K_INDEX_AIO) >= 0) {
			addKategorie(list, K_TITEL_AIO);
		}
		if (titel.indexOf(K_INDEX_O) >= 0) {
			addKategorie(list, K_TITEL_O);
		}
		return list;
	}

}
