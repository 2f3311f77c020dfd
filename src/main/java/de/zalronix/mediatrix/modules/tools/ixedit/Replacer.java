package de.zalronix.mediatrix.modules.tools.ixedit;

import de.zalronix.mediatrix.api.interfaces.spellchecker.ISpellChecker;

import java.util.ArrayList;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

/**
 * Ersetzt in der Mediatrix Textkomponente Wörter durch andere
 * 
 *
 */
public class Replacer {

	/**
	 * 
	 * @param spellChecker
	 */
	public Replacer(ISpellChecker spellChecker) {
		textPane = spellChecker;
		sd = spellChecker.getStyledDocument();
		text = textPane.getText();
		init();
	}

	/**
	 * Builds one list entry per character with its attributes. '\r' does not advance the document
	 * position, so it shares the attributes of the next character.
	 */
	private void init() {
		int element;

		element = 0;

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			Element el = sd.getCharacterElement(element);
			AttributeSet as = el.getAttributes();

			chars.add(new Character(c));
			attributes.add(as);

			if (c != '\r')
				element++;
		}

	}

	/**
	 * Alle Vorkommen des Strings word werden durch withword ersetzt
	 * 
	 * @param word
	 * @param withword
	 */
	public void replaceAll(String word, String withword) {
		// Each pass continues after the previous replacement, so the inserted text is not
		// searched again.
		searchStart = 0;
		while (replaceFirst(word, withword))
			searchStart = lastEnd;
		searchStart = 0;
	}

	/**
	 * Erstes Vorkommen des Wortes word wird durch withword ersetzt Rückgabe
	 * true wenn ein Vorkommen vorhanden war
	 * 
	 * @param word
	 * @param withword
	 * @return
	 */
	public boolean replaceFirst(String word, String withword) {
		if (word.length() == 0)
			return false;
		char[] wd = new char[word.length()];

		for (int i = 0; i < word.length(); i++)
			wd[i] = word.charAt(i);

		int offset;

		offset = 0;

		int start = 0;

		boolean found = false;

		// Naive match over the character list. After a partial match the loop resumes one past its
		// start.
		for (int i = searchStart; i < chars.size(); i++) {
			Character compare = (Character) chars.get(i);

			if (wd[offset] == compare.charValue()) {
				if (offset == 0)
					start = i;

				offset++;

				if (offset >= wd.length) {
					found = true;
					break;
				}

			} else {
				// restart the search one character after the partial match
				if (offset > 0)
					i = start;
				offset = 0;
			}
		}
		if (!found)
			return false;
		
		if ( found ) {
			ArrayList tempchars = new ArrayList();
			ArrayList tempatts = new ArrayList();
			
			// The replacement takes the attributes of the first matched character.
			AttributeSet asSave = (AttributeSet) attributes.get( start );
			
			for ( int i = start + offset; i < chars.size(); i++){
				tempchars.add( chars.get( i ));
				tempatts.add( attributes.get( i ));
			}
			
			ArrayList tempcharsbef = new ArrayList();
			ArrayList tempattsbef = new ArrayList();
			
			for ( int i= 0; i < start; i++){
				tempcharsbef.add( chars.get( i ));
				tempattsbef.add( attributes.get( i ));

			}
			
			for ( int i= 0; i < withword.length(); i++){
				tempcharsbef.add( new Character( withword.charAt( i )));
				tempattsbef.add( asSave );

			}
			
			
			for ( int i = 0; i < tempchars.size(); i++ ){
				tempcharsbef.add( tempchars.get ( i ));
				tempattsbef.add( tempatts.get ( i ));
			}
			chars = tempcharsbef;
			attributes = tempattsbef;
			lastEnd = start + withword.length();
		
		}
		return true;
	}

	/**
	 * Übernehme die ersetzten Veränderungen in die Komponente
	 */
	
	public void commit() {
		// Rebuilds the document from the lists. A BadLocationException stops the remaining inserts
		// without notice.
		textPane.setText("");
		int i;
		
		try{		
			for ( i= 0; i< chars.size(); i++ ){
				AttributeSet as = (AttributeSet) attributes.get ( i );
				sd.insertString(i, chars.get( i ).toString(), as);
			}
		}catch ( BadLocationException ex){
			
		}
	}

	private final StyledDocument sd;

	private final String text;

	ArrayList chars = new ArrayList();
	ArrayList attributes = new ArrayList();
	private final ISpellChecker textPane;

	private int searchStart = 0;

	private int lastEnd = 0;
	
}
