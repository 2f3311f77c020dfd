/*
 * Replaces a table's primary key with Oracle ALTER TABLE statements, working against a copy of the
 * new metadata conformed by OracleConformingRawTableMD. The constructor builds one reusable "ALTER
 * TABLE <table>" prefix and remembers its length. Each statement appends a clause to that prefix,
 * executes it and is cut back to the prefix. When a key change is flagged, the existing key is
 * dropped first, and then the new key, if it has columns, is added as the constraint <table>_PK.
 */
package de.zalronix.mediatrix.db.instance.metadata.update.primary;

import de.zalronix.mediatrix.db.SqlStatementBuilder;
import de.zalronix.mediatrix.db.instance.metadata.InstanceTable;
import de.zalronix.mediatrix.db.instance.metadata.typespecific.OracleConformingRawTableMD;
import de.zalronix.mediatrix.db.metadata.IndexMD;
import de.zalronix.mediatrix.db.metadata.RawTableMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultColumnMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultIndexMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;
import de.zalronix.mediatrix.db.metadata.util.EntityWithColumnsUtils;

import java.sql.SQLException;
import java.util.List;

public class OracleKeyUpdater extends BaseKeyUpdater {

    private final SqlStatementBuilder sqlAlterTable;
    
    /**
     * Length of the bare prefix; resetSqlAlterTable truncates to it so that the next clause starts
     * from "ALTER TABLE <table>" again.
     */
    private final int lengthAlterTable;
    

    public OracleKeyUpdater(InstanceTable instanceTable, DefaultTableMD instanceTableMD, RawTableMD newTableMD) {
        super(instanceTable, instanceTableMD, OracleConformingRawTableMD.of(newTableMD));
        
        sqlAlterTable = database.createStatementBuilder();
        sqlAlterTable.append("ALTER TABLE ").appendName(this.newTableMD);
        lengthAlterTable = sqlAlterTable.length();
    }

    private void resetSqlAlterTable() {
        sqlAlterTable.setLength(lengthAlterTable);
    }

    @Override
    protected boolean executePreparedChanges() {
        final SqlStatementBuilder sql = sqlAlterTable;
        try {
            
            DefaultIndexMD primaryKey = instanceTableMD.getPrimaryKey();
            
            // The drop must come first because a table holds at most one primary key, so adding
            // the new one beside the old one would fail.
            if (changePrimaryKey && EntityWithColumnsUtils.hasColumns(primaryKey)) {
                dropPrimaryKey();
            }
            
            if (changePrimaryKey) {
                IndexMD newPrimaryKey = newTableMD.getPrimaryKey();
                if (EntityWithColumnsUtils.hasColumns(newPrimaryKey)) {
                    List<DefaultColumnMD> transformed = matchColumns(newPrimaryKey.getColumns());
                    
                    sql.append(" ADD CONSTRAINT ");
                    // Example: for a new table named ORDERS the statement ends "ADD CONSTRAINT
                    // ORDERS_PK PRIMARY KEY (...) ENABLE".
                    sql.append(newTableMD.getName().toString()).append("_PK PRIMARY KEY ");
                    sql.appendBracketedNameList(transformed);
                    sql.append(" ENABLE");
                    database.logAndExecuteSQL(sql.toString());

                    replacedPrimaryKeyInDatabase(transformed);
                }
            }            
            
            return true;
        } catch (SQLException e) {
            // An SQLException from dropPrimaryKey also lands here, so the ADD step is skipped and
            // false is returned.
            database.operationFailed("ALTER TABLE failed", e);
            return false;
        }
    }

    private void dropPrimaryKey() throws SQLException {
        try {
            sqlAlterTable.append(" DROP PRIMARY KEY");
            database.logAndExecuteSQL(sqlAlterTable.toString());
            // The instance metadata loses its key columns only after the DROP statement succeeded.
            instanceTableMD.getPrimaryKey().getColumns().clear();
        } finally {
            // Reset even on failure, so " DROP PRIMARY KEY" never stays in the shared prefix when
            // the ADD CONSTRAINT clause is appended.
            resetSqlAlterTable();
        }
    }

}
