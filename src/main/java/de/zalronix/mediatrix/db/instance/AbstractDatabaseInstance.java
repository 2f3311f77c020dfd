/*
 * Base class for database instances: it wraps the type specifics around one JDBC Connection, logs
 * every SQL statement to the SQLUpdate logger and counts it, and executes it only when not in
 * log-only mode. Instance metadata comes from the subclass's readMetadata and is cached until a
 * caller forces a reread. close releases the connection.
 */
package de.zalronix.mediatrix.db.instance;

import com.google.common.base.Function;
import com.google.common.base.Functions;

import de.zalronix.mediatrix.db.instance.metadata.InstanceMetadata;
import de.zalronix.mediatrix.db.typespecific.DatabaseTypeSpecific;
import de.zalronix.mediatrix.db.typespecific.ForwardingDatabaseTypeSpecific;
import de.zalronix.mediatrix.db.updater.log.SQLUpdateLoggerFactory;
import de.zalronix.mediatrix.exception.FatalException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbutils.DbUtils;
import org.apache.log4j.Logger;

public abstract class AbstractDatabaseInstance extends ForwardingDatabaseTypeSpecific implements DatabaseInstance
{
   private static final Logger logger = Logger.getLogger("SQLUpdate", new SQLUpdateLoggerFactory());

   protected final Connection con;
   /**
    * Null in log-only mode; the SQL methods test it to decide whether to run anything.
    */
   private final Statement stmt;

   public static class Parameter
   {
      final Connection con;
      final String user;
      final boolean logOnly;

      public Parameter(Connection con, String user, boolean logOnly)
      {
         this.con = con;
         this.user = user;
         this.logOnly = logOnly;
      }
   }

   private InstanceMetadata metadata = null;
   private int statementCount = 0;

   protected AbstractDatabaseInstance(DatabaseTypeSpecific dbTypeSpecific, Parameter params)
   {
      super(dbTypeSpecific);
      this.con = params.con;
      try
      {
         // Creating the Statement up front makes an SQLException here surface at construction as a
         // FatalException.
         this.stmt = (params.logOnly ? null : params.con.createStatement());
      }
      catch (SQLException e)
      {
         throw new FatalException("Can't create Statement object", e);
      }
   }

   public InstanceMetadata getInstanceMetadata()
   {
      return getInstanceMetadata(false);
   }

   public InstanceMetadata getInstanceMetadata(boolean forceReadFromDB)
   {
      // The first call, or any forced call, reads the metadata; later calls return the cached
      // object.
      if (forceReadFromDB || metadata == null)
      {
         try
         {
            metadata = readMetadata(con);
         }
         catch (SQLException e)
         {
            throw new FatalException("Can't read metadata from database");
         }
      }

      return metadata;
   }

   protected abstract InstanceMetadata readMetadata(Connection con) throws SQLException;

   @Override
   public Function<String, String> nameToDefaultCaseMapper()
   {
      // Names are returned unchanged unless a subclass overrides this.
      return Functions.<String>identity();
   }

   @Override
   public void logAndExecuteSQL(CharSequence sql) throws SQLException
   {
      logger.info(sql);
      // The count rises before execution, so log-only statements and statements that fail are
      // counted too.
      ++statementCount;
      if (stmt != null)
      {
         stmt.executeUpdate(sql.toString());
      }
   }

   @Override
   public PreparedStatement logAndPrepareSQL(CharSequence sql) throws SQLException
   {
      logger.info(sql);
      ++statementCount;
      // Returns null in log-only mode, so callers must allow for a missing statement.
      return (stmt == null ? null : con.prepareStatement(sql.toString()));
   }

   @Override
   public int getStatementCount()
   {
      return statementCount;
   }

   @Override
   public void resetStatementCount()
   {
      statementCount = 0;
   }

   @Override
   public void operationFailed(String message, Exception e)
   {
      logger.warn(message, e);
   }

   public java.sql.Connection getRawConnection()
   {
      return con;
   }

   @Override
   public void close()
   {
      DbUtils.closeQuietly(con);
   }
}
