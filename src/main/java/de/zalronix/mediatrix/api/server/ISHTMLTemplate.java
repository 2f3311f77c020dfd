package de.zalronix.mediatrix.api.server;

import de.zalronix.mediatrix.data.HTMLTemplate;
import java.sql.Connection;
import java.sql.SQLException;

/** Server API of ServerHTMLTemplate, as its callers use it. */
public interface ISHTMLTemplate {

    HTMLTemplate loadFromSubproject(Connection con, int subprojectId) throws SQLException;
}
