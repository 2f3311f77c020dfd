/*
 * Database instance for HSQL: it reads metadata through an HSQLInstanceMetaDataReader and hands
 * InstanceMetadata a context whose callbacks apply raw table, index and primary key changes. Raw
 * table and key changes use HSQL-specific updaters, while indexes use the base updater. Each
 * callback builds a fresh updater and returns the result of its update().
 */
package de.zalronix.mediatrix.db.instance;

import de.zalronix.mediatrix.db.instance.metadata.InstanceMetadata;
import de.zalronix.mediatrix.db.instance.metadata.InstanceTable;
import de.zalronix.mediatrix.db.instance.metadata.reader.HSQLInstanceMetaDataReader;
import de.zalronix.mediatrix.db.instance.metadata.reader.InstanceMetaDataReader;
import de.zalronix.mediatrix.db.instance.metadata.update.indexes.BaseIndexUpdater;
import de.zalronix.mediatrix.db.instance.metadata.update.primary.HSQLKeyUpdater;
import de.zalronix.mediatrix.db.instance.metadata.update.rawtable.HSQLRawTableUpdater;
import de.zalronix.mediatrix.db.metadata.IndexMD;
import de.zalronix.mediatrix.db.metadata.RawTableMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;
import de.zalronix.mediatrix.db.typespecific.HSQLSpecific;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

public class HSQLDatabaseInstance extends AbstractDatabaseInstance
{
   private static final HSQLSpecific DB_TYPE_SPECIFIC = HSQLSpecific.INSTANCE;

   /**
    * Shared by every InstanceMetadata this instance reads, tying the callbacks back to this
    * instance.
    */
   private final InstanceMetadata.Context metadataContext = new InstanceMetadata.Context()
   {
      @Override
      public DatabaseInstance getDatabaseInstance()
      {
         return HSQLDatabaseInstance.this;
      }

      @Override
      public boolean updateRawTableMD(InstanceTable instanceTable, DefaultTableMD instanceTableMD, RawTableMD newRawTableMD)
      {
         return new HSQLRawTableUpdater(instanceTable, instanceTableMD, newRawTableMD).update();
      }

      @Override
      public boolean updateIndexesMD(DefaultTableMD instanceTableMD, Collection<? extends IndexMD> newIndexes)
      {
         // The index updater needs this instance, while the raw table and key updaters get only
         // the table objects.
         return new BaseIndexUpdater(HSQLDatabaseInstance.this, instanceTableMD, newIndexes).update();
      }

      @Override
      public boolean updatePrimaryMD(InstanceTable instanceTable, DefaultTableMD instanceTableMD, RawTableMD newRawTableMD)
      {
         return new HSQLKeyUpdater(instanceTable, instanceTableMD, newRawTableMD).update();
      }
   };

   public HSQLDatabaseInstance(Parameter params)
   {
      super(DB_TYPE_SPECIFIC, params);
   }

   @Override
   protected InstanceMetadata readMetadata(Connection con) throws SQLException
   {
      // Called through getInstanceMetadata, which caches the result, so a new reader over the
      // connection's JDBC metadata is built only on first or forced reads.
      InstanceMetaDataReader reader = new HSQLInstanceMetaDataReader(DB_TYPE_SPECIFIC, con.getMetaData());

      return new InstanceMetadata(metadataContext, reader);
   }
}
