package de.zalronix.mediatrix.db.instance;

import com.google.common.base.Function;

import de.zalronix.mediatrix.db.typespecific.DatabaseTypeSpecific;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A concrete database instance: adds SQL execution and statement counting to the database type specifics.
 */
public interface DatabaseInstance extends DatabaseTypeSpecific
{
   Function<String, String> nameToDefaultCaseMapper();

   void logAndExecuteSQL(CharSequence sql) throws SQLException;

   /**
    * The shown implementation returns null when statements are only logged.
    */
   PreparedStatement logAndPrepareSQL(CharSequence sql) throws SQLException;

   /**
    * Counts statements logged since the last reset, whether executed or not.
    */
   int getStatementCount();

   void resetStatementCount();

   void operationFailed(String message, Exception e);

   void close();
}
