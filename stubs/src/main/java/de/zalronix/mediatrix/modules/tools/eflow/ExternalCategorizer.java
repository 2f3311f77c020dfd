package de.zalronix.mediatrix.modules.tools.eflow;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.Message;

import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.modules.tools.logger.Log;

/**
 * Stand-in for the link to the external categorizer / archive host (document pool): that host is
 * not part of this installation, so nothing is handed over and nothing comes back.
 */
public class ExternalCategorizer {

    /**
     * Uebergibt eine neue Frage an den externen Kategorisierer.
     *
     * @return true, wenn der Kategorisierer die Frage uebernommen hat (sie wird dann geparkt);
     *         ohne erreichbaren Kategorisierer false, die Frage laeuft normal weiter
     */
    public static boolean workOne(Customer kunde, Question frage, Project projekt, Message msg) {
        Log.debug("Externer Kategorisierer (" + projekt.getCategorizerType() + ") nicht erreichbar, Frage " + frage.getId()
                + " bleibt in der normalen Verarbeitung");
        return false;
    }

    /**
     * Holt die vom externen Kategorisierer klassifizierten Mails eines Projekts: Email-Id auf die
     * Klassen-Eigenschaften (ClassId, ExterneId, ...). Ohne erreichbaren Kategorisierer leer.
     */
    public Map<Integer, Properties> workTwo(Project projekt, Set<String> classIDs) {
        Log.debug("Externer Kategorisierer nicht erreichbar, keine klassifizierten Mails fuer Projekt " + projekt.getId());
        return Collections.<Integer, Properties> emptyMap();
    }

    /** Meldet dem Kategorisierer, dass der Import abgeschlossen ist; ohne Kategorisierer nichts zu melden. */
    public void workTwoCompleted(Project projekt) {
        Log.debug("Externer Kategorisierer nicht erreichbar, Import fuer Projekt " + projekt.getId() + " ohne Rueckmeldung beendet");
    }

    /** Uebergibt einen abgeschlossenen Vorgang (Aktion, Zielpfad) an das externe Archiv; ohne Archiv-Host entfaellt das. */
    public static void workThree(Project projekt, Customer kunde, Question frage, Answer antwort, Operator mitarbeiter,
            String aktion, String path) {
        Log.debug("Externes Archiv nicht erreichbar, Export (" + aktion + ") der Frage " + (frage == null ? 0 : frage.getId())
                + " entfaellt");
    }
}
