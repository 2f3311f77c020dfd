/*
 * Carries one customer lookup request for the phone contact module: a numeric search id, a project
 * id, the chosen search field and a free search text. All four are public fields, and the whole
 * object is sent through the connection API. The nested Search enum names the searchable fields
 * and gives each a numeric id and a display label from a resource bundle. It also maps stored int
 * codes back to constants.
 */
package de.zalronix.mediatrix.modules.cti;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.io.Serializable;
import java.util.ResourceBundle;

public class PhoneContactSearchCustomer implements Serializable {

    private static final long serialVersionUID = -2563765394844305400L;

    public static enum Search {
        /**
         * Overrides toString with a literal, so unlike the other six constants its label never
         * goes through the bundle.
         */
        ID(1, "ID") {
            @Override
            public String toString() {
                return "ID";
            }
        },
        EXTID(2, "Telefonkontakt.EXTID"), 
        CASEID(3, "Telefonkontakt.CASEID"), 
        FRAGEID(4, "Telefonkontakt.FRAGEID"), 
        FIRMA(5, "Telefonkontakt.FIRMA"), 
        LAND(6, "Telefonkontakt.LAND"), 
        POSITION(7, "Telefonkontakt.POSITION");

        private final int id;

        private final String bundleKey;

        /**
         * This is an instance field, not a static one, so each constant fetches the bundle when
         * the enum class is initialized.
         */
        private final ResourceBundle bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/cti/Telefonkontakt", ERPSUtil.myClassLoader);
        
        private Search(final int id, final String bundleKey) {
            this.id = id;
            this.bundleKey = bundleKey;
        }

        @Override
        public String toString() {
            // ResourceBundle.getString throws MissingResourceException if the bundle lacks the
            // key.
            return bundle.getString(this.bundleKey);
        }

        public int getId() {
            return this.id;
        }

        /**
         * The inverse of getId for the codes 1 to 7. Any other value, including 0 or negatives,
         * falls back to ID; for example, forInt(9) returns ID.
         */
        public static Search forInt(int suchfeld) {
            switch (suchfeld) {
            case 1:
                return ID;
            case 2:
                return EXTID;
            case 3:
                return CASEID;
            case 4:
                return FRAGEID;
            case 5:
                return FIRMA;
            case 6:
                return LAND;
            case 7:
                return POSITION;
            default:
                return ID;
            }
        }
    }

    /**
     * Which of these fields a lookup fills depends on the request. The case lookup sets suchid,
     * while the company, country and position lookups set suchtext.
     */
    public int suchid;

    public int projektid;

    public Search suchfeld;

    public String suchtext;
    
}
