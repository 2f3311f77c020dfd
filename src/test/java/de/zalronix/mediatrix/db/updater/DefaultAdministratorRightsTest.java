package de.zalronix.mediatrix.db.updater;

import static org.junit.Assert.assertTrue;

import de.zalronix.base.dbpooling.DBConnectionPoolFactory;
import de.zalronix.mediatrix.TestUnit;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IConnectionPool;
import de.zalronix.mediatrix.data.Operator;

import java.sql.Connection;

import org.junit.Test;

/**
 * The first administrator of a new database holds every right the code asks for by name, so the entries behind
 * them (phone contact, tip editor, PDF export, service centre, text modules) appear for admin.
 */
public class DefaultAdministratorRightsTest {

    private static final String[] CHECKED = { "administrator", "supervisor", "extendedmode", "operatorrecht",
            "telefonkontakt_aktiv", "telefonkontakt_annehmen", "telefonkontakt_assfo", "tip_edit", "PDFExport",
            "ctxdsgservicepanelview", "ctxdsgservicepaneledit", "text_anlegen", "text_ansehen", "text_bearbeiten",
            "text_loeschen", "text_em_bearbeiten", "text_em_freigaben", "text_ss_bearbeiten", "text_ss_freigeben",
            "text_is", "text_is_put", "text_is_reset", "text_is_freigeben", "text_kat_anlegen", "text_kat_bearbeiten",
            "text_kat_loeschen", "text_kat_erweitert" };

    @Test
    public void adminHoldsEveryCheckedRight() throws Exception {
        TestUnit.home();
        IConnectionPool pool = DBConnectionPoolFactory.getPool();
        Connection con = pool.getCon();
        try {
            Operator admin = API.getServerAPI().getOperatorAPI().loadByLoginName(con, "admin");
            for (String right : CHECKED) {
                assertTrue(right, admin.hasAnyPermission(new String[] { right }));
            }
        } finally {
            pool.releaseCon(con);
        }
    }
}
