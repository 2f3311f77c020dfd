/*
 * Fills the box with languages by walking ids up from 0, and reads or sets the selection as a
 * Language.
 */
package de.zalronix.base.tools.laf;

import javax.swing.JComboBox;

import de.zalronix.mediatrix.data.Language;

/**
 * Combo box offering every language the program knows.
 */
public class LanguageComboBox extends JComboBox<Language> {

    private static final long serialVersionUID = 1L;

    public LanguageComboBox() {
        // Stops at the first id that checkLanguage maps to another value, so languages after a gap
        // in the ids are not offered.
        for (int id = 0; Language.checkLanguage(id) == id; id++) {
            addItem(Language.valueOf(id));
        }
    }

    public Language getSelectedLanguage() {
        return (Language) getSelectedItem();
    }

    public void setSelectedLanguage(Language language) {
        setSelectedItem(language);
    }
}
