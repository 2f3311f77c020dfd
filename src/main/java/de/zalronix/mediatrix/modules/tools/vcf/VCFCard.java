/*
 * Reads vCard text, joins folded continuation lines into one logical line each, and matches every
 * logical line against fixed patterns for name, email, website, note and four phone types. Matches
 * go into the shared keys table under German field names, with a later match overwriting an
 * earlier one, and all collected entries are logged after the input ends.
 */
package de.zalronix.mediatrix.modules.tools.vcf;

import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VCFCard {
	
	/**
	 * This table is never cleared, so repeated parse calls on one instance add to or overwrite
	 * earlier entries.
	 */
	Hashtable keys = new Hashtable();

	public void parse(String in) throws IOException {
		StringReader sr = new StringReader(in);
		BufferedReader bi = new BufferedReader(sr);
		String line = bi.readLine();
		while (line != null) {
			StringBuffer currentLine = new StringBuffer(line);
			currentLine.append("\n");
			line = bi.readLine();
			// folded continuation lines start with a space or tab
			while (line != null && (line.startsWith(" ") || line.startsWith("\t"))) {
				// Each folded line is trimmed and joined with a newline, so the sample note
				// becomes "note:ERROR IN MEDIATRIX?\nZweite Zeile\nDritte Zeile".
				currentLine.append(line.trim()).append("\n");
				line = bi.readLine();
			}
			parseLine(currentLine.toString().trim());
		}
		bi.close();
		Iterator it = keys.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			Log.message(key + ": " + keys.get(key));
		}
	}

	private void parseLine(String line) {
		parseName(line);
		parseEmail(line);
		parseWebsite(line);
		parseNote(line);
		parseTel(line,"KUNDE_GESCHAEFTS_TEL","WORK");
		parseTel(line,"KUNDE_PRIVAT_TEL","HOME");
		parseTel(line,"KUNDE_MOBIL_TEL","CELL");
		parseTel(line,"KUNDE_FAX","FAX");
	}

	private void parseNote(String line) {
		// Only this pattern uses DOTALL, so (.*) can span the newlines of a folded note, while the
		// other patterns fail on a folded line.
		Pattern name = Pattern.compile("(?msi)^NOTE[^;]*:(.*)$");
		Matcher mname = name.matcher(line);
		if(mname.matches()) {
			keys.put("KUNDE_ANMERKUNG", mname.group(1).trim());
		}
	}

	private void parseName(String line) {
		// For "n:Mustermann;Max", group 1 yields "Mustermann" and group 3 yields all text after
		// the first semicolon, "Max".
		Pattern name = Pattern.compile("(?i)^N:([^;]+)(;(.*))?$");
		Matcher mname = name.matcher(line);
		if(mname.matches()) {
			keys.put("KUNDE_NAME", mname.group(1).trim());
			if(mname.group(3) != null) {
				keys.put("KUNDE_VORNAME", mname.group(3).trim());
			}
		}
	}

	private void parseTel(String line, String key, String type) {
		// The type must follow "TEL;" directly, so "tel;pager:..." matches none of the four calls.
		Pattern name = Pattern.compile("(?i)^TEL;"+type.toUpperCase()+"[^:]*:(.*)$");
		Matcher mname = name.matcher(line);
		if(mname.matches()) {
			keys.put(key, mname.group(1).trim());
		}
	}

	private void parseEmail(String line) {
		// INTERNET must be the last parameter right before the colon.
		Pattern name = Pattern.compile("(?i)^EMAIL[^:]*;INTERNET:(.*)$");
		Matcher mname = name.matcher(line);
		if(mname.matches()) {
			keys.put("KUNDE_EMAIL", mname.group(1).trim());
		}
	}

	private void parseWebsite(String line) {
		Pattern name = Pattern.compile("(?i)^URL[^:]*:(.*)$");
		Matcher mname = name.matcher(line);
		if(mname.matches()) {
			keys.put("KUNDE_WEBSITE", mname.group(1).trim());
		}
	}



	public static void main(String[] args) {

		String vcf =  
		"begin:vcard\n"+
		"fn:Max Mustermann\n" +
		"n:Mustermann;Max\n" +
		"org:Organiation;Abteilung\n" +
		"adr:Adresse-2;;Adresse-1;Stadt;NRW;12345;Deutschland\n" +
		"email;internet:mmu@127.0.0.1\n" +
		"title:Titel\n" +
		"tel;work:+4930 1234567-22\n" +
		"tel;fax:+49 fax\n" +
		"tel;pager:+49 pager\n" +
		"tel;home:+4930 7654321\n" +
		"tel;cell:+49 handy\n" +
		"note:ERROR IN MEDIATRIX?\n Zweite Zeile\n" +
		" Dritte Zeile\n" +
		"x-mozilla-html:TRUE\n" +
		"url:http://website\n" +
		"version:2.1\n" +
		"end:vcard";
		
		VCFCard card = new VCFCard();
		try {
			card.parse(vcf);
		} catch (IOException e) {
			Log.exception(e);
		}
	}

}
