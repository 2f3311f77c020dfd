/*
 * Feeds a lowercase vCard string to VCFCard.parse and reads the results from its keys map under
 * KUNDE_ field names. Each tel type, like the email line with its internet parameter, maps to its
 * own key.
 */
package de.zalronix.mediatrix.modules.tools.vcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** A vCard with folded lines gives the customer fields; a pager number fills none. */
public class VCFCardTest {

    @Test
    public void parsesCustomerFields() throws Exception {
        VCFCard card = new VCFCard();
        // The line " zweite" begins with a space, so it continues the note line; the parsed note
        // holds both parts joined by a newline.
        card.parse("begin:vcard\nn:Muster;Erika\nemail;internet:erika@localhost\ntel;work:+49 30 1\n"
                + "tel;cell:+49 170 2\ntel;pager:+49 3\nnote:erste\n zweite\nurl:http://localhost/\nend:vcard");
        assertEquals("Muster", card.keys.get("KUNDE_NAME"));
        assertEquals("Erika", card.keys.get("KUNDE_VORNAME"));
        assertEquals("erika@localhost", card.keys.get("KUNDE_EMAIL"));
        assertEquals("+49 30 1", card.keys.get("KUNDE_GESCHAEFTS_TEL"));
        assertEquals("+49 170 2", card.keys.get("KUNDE_MOBIL_TEL"));
        assertEquals("erste\nzweite", card.keys.get("KUNDE_ANMERKUNG"));
        assertEquals("http://localhost/", card.keys.get("KUNDE_WEBSITE"));
        // containsValue checks that the pager number is stored under no key at all, not just
        // absent from the keys checked above.
        assertFalse(card.keys.containsValue("+49 3"));
    }
}
