/*
 * Database instance for MSSQL: besides wiring MSSQL updaters into InstanceMetadata, it keeps a
 * lowercase set of the stored procedure names in the database and can create missing ones from SQL
 * scripts on the class path. Each metadata read refreshes that set first.
 * createProcedureIfNotExists consults the set, runs the script through logAndExecuteSQL and
 * records the name on success.
 */
package de.zalronix.mediatrix.db.instance;

import de.zalronix.mediatrix.db.instance.metadata.InstanceMetadata;
import de.zalronix.mediatrix.db.instance.metadata.InstanceTable;
import de.zalronix.mediatrix.db.instance.metadata.reader.InstanceMetaDataReader;
import de.zalronix.mediatrix.db.instance.metadata.reader.MSSQLInstanceMetaDataReader;
import de.zalronix.mediatrix.db.instance.metadata.update.indexes.MSSQLIndexUpdater;
import de.zalronix.mediatrix.db.instance.metadata.update.primary.MSSQLKeyUpdater;
import de.zalronix.mediatrix.db.instance.metadata.update.rawtable.MSSQLRawTableUpdater;
import de.zalronix.mediatrix.db.metadata.IndexMD;
import de.zalronix.mediatrix.db.metadata.RawTableMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;
import de.zalronix.mediatrix.db.typespecific.MSSQLSpecific;
import de.zalronix.mediatrix.db.utils.DBUtils;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class MSSQLDatabaseInstance extends AbstractDatabaseInstance
{
   private static final MSSQLSpecific DB_TYPE_SPECIFIC = MSSQLSpecific.INSTANCE;
   // trailing ";<number>" suffix of procedure names
   private static final Pattern PROC_NAME_PATTERN = Pattern.compile(";\\d+$");

   /**
    * Filled only by readStoredProcedures and by successful creations, so before the first metadata
    * read it holds just the procedures created here.
    */
   private final Set<String> storedProcedures = new HashSet<String>();

   private final InstanceMetadata.Context metadataContext = new InstanceMetadata.Context()
   {
      @Override
      public DatabaseInstance getDatabaseInstance()
      {
         return MSSQLDatabaseInstance.this;
      }

      @Override
      public boolean updateRawTableMD(InstanceTable instanceTable, DefaultTableMD instanceTableMD, RawTableMD newRawTableMD)
      {
         return new MSSQLRawTableUpdater(instanceTable, instanceTableMD, newRawTableMD).update();
      }

      @Override
      public boolean updateIndexesMD(DefaultTableMD instanceTableMD, Collection<? extends IndexMD> newIndexes)
      {
         return new MSSQLIndexUpdater(MSSQLDatabaseInstance.this, instanceTableMD, newIndexes).update();
      }

      @Override
      public boolean updatePrimaryMD(InstanceTable instanceTable, DefaultTableMD instanceTableMD, RawTableMD newRawTableMD)
      {
         return new MSSQLKeyUpdater(instanceTable, instanceTableMD, newRawTableMD).update();
      }
   };

   public MSSQLDatabaseInstance(Parameter params)
   {
      super(DB_TYPE_SPECIFIC, params);
   }

   @Override
   protected InstanceMetadata readMetadata(Connection con) throws SQLException
   {
      DatabaseMetaData metaData = con.getMetaData();

      readStoredProcedures(metaData);

      InstanceMetaDataReader reader = new MSSQLInstanceMetaDataReader(DB_TYPE_SPECIFIC, metaData);

      return new InstanceMetadata(metadataContext, reader);
   }

   private void readStoredProcedures(DatabaseMetaData metaData) throws SQLException
   {
      ResultSet rs = metaData.getProcedures(null, null, null);
      try
      {
         // Cleared on every read so the set mirrors the current listing.
         storedProcedures.clear();
         while (rs.next())
         {
            String name = rs.getString("PROCEDURE_NAME");
            // For example "Cleanup;1" becomes "Cleanup" and is stored as "cleanup".
            name = PROC_NAME_PATTERN.matcher(name).replaceFirst("");
            storedProcedures.add(name.toLowerCase());
         }
      }
      finally
      {
         DBUtils.closeAndLog(rs);
      }
   }

   public boolean createProcedureIfNotExists(String name)
   {
      // Lookups ignore case, but the script path below uses the name as given.
      String key = name.toLowerCase();
      if (storedProcedures.contains(key))
      {
         return true;
      }

      String sql = readResource("de/zalronix/mediatrix/storedProcs/mssql/" + name + ".sql");
      if (sql == null)
      {
         return false;
      }

      try
      {
         // In log-only mode nothing runs here, yet the name is still recorded and true returned.
         logAndExecuteSQL(sql);
      }
      catch (SQLException e)
      {
         operationFailed("Error creating stored procedure \"" + name + "\"", e);
         return false;
      }

      // Recorded so later calls skip the script even without a new metadata read.
      storedProcedures.add(key);
      return true;
   }

   /**
    * Returns the whole resource as a string, or null after reporting a missing or unreadable
    * resource through operationFailed; the stream is closed in every case.
    */
   private String readResource(String path)
   {
      InputStream is = getClass().getClassLoader().getResourceAsStream(path);
      if (is == null)
      {
         operationFailed("Resource \"" + path + "\" not found", null);
         return null;
      }

      try
      {
         // IOUtils.toString without a charset decodes with the platform default encoding.
         return IOUtils.toString(is);
      }
      catch (Exception e)
      {
         operationFailed("Error when reading resource \"" + path + "\"", e);
         return null;
      }
      finally
      {
         IOUtils.closeQuietly(is);
      }
   }
}
