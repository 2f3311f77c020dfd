/*
 * Applies prepared column changes to a SQL Server table one statement at a time. Existing columns
 * are modified first and new columns added afterwards. Each modified column runs through these
 * steps in order: rename, drop its default constraint, drop its indexes, alter its type and
 * nullability, then add the new default. Each step updates the instance metadata only after its
 * statement succeeded. The first failing step reports through operationFailed and returns false.
 * Statements already executed stay applied, together with their metadata updates.
 */
package de.zalronix.mediatrix.db.instance.metadata.update.rawtable;

import de.zalronix.mediatrix.db.SqlStatementBuilder;
import de.zalronix.mediatrix.db.instance.MSSQLDatabaseInstance;
import de.zalronix.mediatrix.db.instance.metadata.InstanceTable;
import de.zalronix.mediatrix.db.instance.metadata.update.MSSQLTargetColumnMD;
import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.RawTableMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultColumnMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultIndexMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MSSQLRawTableUpdater extends BaseRawTableUpdater {

    /**
     * addColumns compares its prefix with this constant by reference to tell whether any column
     * clause was appended.
     */
    private static final String ADD_COLUMN = " ADD ";
    
    /**
     * Shared "ALTER TABLE <table>" prefix; every user records its length and restores it in a
     * finally block, so clauses never accumulate across statements.
     */
    private final SqlStatementBuilder sqlAlterTable;

    public MSSQLRawTableUpdater(InstanceTable instanceTable, DefaultTableMD instanceTableMD, RawTableMD newTableMD) {
        super(instanceTable, instanceTableMD, newTableMD);
        
        sqlAlterTable = database.createStatementBuilder();
        sqlAlterTable.append("ALTER TABLE ").appendName(newTableMD);
    }

    @Override
    protected boolean prepareColumnDescChange(DefaultColumnMD existingColumnMD, ColumnMD newColumnMD) {
        // Wrapping here means every value stored in preparedColumnModifications is an
        // MSSQLTargetColumnMD, which modifyColumns relies on when it casts.
        MSSQLTargetColumnMD wrappedColumnMD = new MSSQLTargetColumnMD(database, existingColumnMD, newColumnMD);
        return super.prepareColumnDescChange(existingColumnMD, wrappedColumnMD);
    }

    @Override
    protected boolean executePreparedChanges() {

        if (!modifyColumns()) {
            return false;
        }
        
        if (!addColumns()) {
            return false;
        }

        return true;
    }

    private boolean modifyColumns() {
        
        if (preparedColumnModifications.isEmpty()) {
            return true;
        }

        for (Map.Entry<DefaultColumnMD, ColumnMD> modification: preparedColumnModifications.entrySet()) {
            DefaultColumnMD oldMD = modification.getKey();
            ColumnMD newMD = modification.getValue();
            if (!modifyColumn(oldMD, (MSSQLTargetColumnMD) newMD)) {
                return false;
            }
        }
        
        return true;
    }

    private boolean modifyColumn(DefaultColumnMD existingMD, MSSQLTargetColumnMD newMD) {

        // The rename runs first; it updates existingMD's name, so all later statements for this
        // column use the new name.
        if (!modifyColumnName(existingMD, newMD)) {
            return false;
        }
        
        String existingDefault = existingMD.getDefaultValue();
        String newDefault = newMD.getDefaultValue();
        
        // The default constraint is dropped when it must be renewed or its value changes, before
        // the ALTER COLUMN. SQL Server can refuse to alter a column while a default constraint
        // depends on it.
        if (StringUtils.isNotEmpty(existingDefault)) {
            if (newMD.mustRenewConstraints() || !existingDefault.equals(newDefault)) {
                if (!removeColumnDefault(existingMD)) {
                    return false;
                }
            }
        }
        
        if (newMD.mustRenewConstraints()) {
            if (!dropIndexesForColumn(existingMD)) {
                return false;
            }
        }

        if (!modifyColumnTypeAndNullable(existingMD, newMD)) {
            return false;
        }
        
        // Because removeColumnDefault clears the metadata default, a default that was dropped only
        // for renewal is added again. Example: existing 'A', new 'A', renewal required gives drop
        // then re-add; without renewal nothing is executed.
        return addColumnDefault(existingMD, newDefault);
    }

    private boolean modifyColumnName(DefaultColumnMD existingMD, ColumnMD newMD) {
        
        EntityName oldName = existingMD.getName();
        EntityName newName = newMD.getName();
        if (oldName.equals(newName)) {
            return true;
        }
        
        EntityName tableName = instanceTableMD.getName();
        SqlStatementBuilder sqlRename = database.createStatementBuilder();
        sqlRename.append("EXEC sp_rename '").appendName(tableName).append('.').appendName(oldName)
            .append("','").append(newName.toString()).append("','COLUMN'");
        
        try {
            database.logAndExecuteSQL(sqlRename.toString());
            existingMD.setName(newName);
            return true;
        } catch (SQLException e) {
            String message = String.format("Can't rename column \"%s\" to \"%s\" in table \"%s\"", oldName, newName, tableName);
            database.operationFailed(message, e);
            return false;
        }
    }

    private boolean removeColumnDefault(DefaultColumnMD existingColumnMD) {

        // Precondition: this updater runs only against an MSSQLDatabaseInstance; any other
        // instance type fails this cast with ClassCastException.
        MSSQLDatabaseInstance mssqlInstance = (MSSQLDatabaseInstance) database; 
        mssqlInstance.createProcedureIfNotExists("DropColumnDefaultConstraint");

        final String tableName = instanceTableMD.getName().toString();
        final String columnName = existingColumnMD.getName().toString();

        SqlStatementBuilder sql = mssqlInstance.createStatementBuilder();
        // Table and column are passed as quoted string arguments to the stored procedure ensured
        // just above, not as SQL identifiers.
        sql.append("EXEC DropColumnDefaultConstraint '").append(tableName).append("', '").append(columnName).append("'");
        try {
            database.logAndExecuteSQL(sql.toString());
            existingColumnMD.setDefaultValue(null);
            return true;
        } catch (SQLException e) {
            String message = String.format("Failed to drop default for column \"%s\"", existingColumnMD.getName());
            database.operationFailed(message, e);
            return false;                    
        }
    }

    private boolean addColumnDefault(DefaultColumnMD existingMD, String newDefault) {
        // An empty new default leaves the column without a default. A default equal to the current
        // metadata value means the constraint is still in place.
        if (StringUtils.isEmpty(newDefault) || newDefault.equals(existingMD.getDefaultValue())) {
            return true;
        }
        
        SqlStatementBuilder sql = sqlAlterTable;
        EntityName columnName = existingMD.getName();
        int oldSqlLength = sql.length();
        try {
            String constraintName = defaultConstraintName(columnName);
            sql.append(" ADD CONSTRAINT ").append(constraintName);
            // The default text is appended as written, so it must already be a valid SQL
            // expression, e.g. "0" or "'none'".
            sql.append(" DEFAULT ").append(newDefault).append(" FOR ").appendName(columnName);
            database.logAndExecuteSQL(sql.toString());
            existingMD.setDefaultValue(newDefault);
            return true;
        } catch (SQLException e) {
            String message = String.format("Failed to set default %s for column \"%s\"", newDefault, columnName);
            database.operationFailed(message, e);
            return false;            
        } finally {
            sql.setLength(oldSqlLength);
        }
    }
    
    private String defaultConstraintName(EntityName columnName) {
        SqlStatementBuilder constraintName = database.createStatementBuilder();
        // Constraint name of the form DF__<table>__<column>, with each name written by appendName.
        constraintName.append("DF__").appendName(instanceTableMD)
            .append("__").appendName(columnName);
        return constraintName.toString();
    }

    private boolean dropIndexesForColumn(DefaultColumnMD existingMD) {
        // Drop existing indexes containing the column
        Object columnKey = existingMD.getKey();
        // Matching indexes are collected first and dropped afterwards, because dropping removes
        // them from instanceTableMD.getIndexes(), which cannot be changed while the loop iterates
        // over it.
        List<DefaultIndexMD> indexesToDrop = new LinkedList<>();
        for (DefaultIndexMD indexMD: instanceTableMD.getIndexes()) {
            if (indexMD.getColumns().getByKey(columnKey) != null) {
                indexesToDrop.add(indexMD);
            }
        }
        return dropExistingIndexesForColumn(indexesToDrop, existingMD);
    }

    private boolean dropExistingIndexesForColumn(Iterable<DefaultIndexMD> existingIndexes, DefaultColumnMD column) {
        if (existingIndexes == null) {
            return true;
        }
        
        for (DefaultIndexMD existingIndex: existingIndexes) {
            try {
                sqlDropIndex(existingIndex.getName());
                // Metadata is removed only after the DROP INDEX statement succeeded. On a failure,
                // indexes dropped earlier in this loop stay dropped.
                instanceTableMD.getIndexes().removeByKey(existingIndex.getKey());
            } catch (SQLException e) {
                String msg = String.format("Failed to drop index \"%s\" for column \"%s\"", existingIndex.getName(), column.getName());
                database.operationFailed(msg, e);
                return false;
            }
        }
        
        return true;
    }

    /**
     * Uses SQL Server's form "DROP INDEX <index> ON <table>". It is protected, so a subclass can
     * change how indexes are dropped.
     */
    protected void sqlDropIndex(final EntityName oldName) throws SQLException {
        SqlStatementBuilder sql = database.createStatementBuilder();
        sql.append("DROP INDEX ").appendName(oldName).append(" ON ").appendName(instanceTableMD);
        database.logAndExecuteSQL(sql.toString());
    }
    
    private boolean modifyColumnTypeAndNullable(DefaultColumnMD existingMD, ColumnMD newMD) {

        String newType = database.getDbTypeName(newMD);
        boolean modifyNullable = existingMD.isNullable() != newMD.isNullable();
        // Nothing is executed when nullability is unchanged and both columns map to the same
        // database type name.
        if (!modifyNullable) {
            String oldType = database.getDbTypeName(existingMD);
            if (oldType.equals(newType)) {
                return true;
            }
        }
        
        EntityName columnName = existingMD.getName();
        SqlStatementBuilder sql = sqlAlterTable;
        int oldSqlLength = sql.length();
        try {
            sql.append(" ALTER COLUMN ").appendName(columnName)
                .append(' ')
                .append(newType);
            // Nullability is always stated explicitly, even when only the type changes. Example:
            // INT NULL to INT NOT NULL gives "ALTER TABLE t ALTER COLUMN c INT NOT NULL".
            sql.append(newMD.isNullable()? " NULL": " NOT NULL");
            database.logAndExecuteSQL(sql.toString());
            existingMD.setNullable(newMD.isNullable());
            existingMD.setType(newMD.getType());
            existingMD.setSize(newMD.getSize());            
            return true;
        } catch (SQLException e) {
            String message = String.format("Failed to change type and nullability for column \"%s\"", columnName);
            database.operationFailed(message, e);
            return false;
        } finally {
            sql.setLength(oldSqlLength);
        }
    }

    private boolean addColumns() {
        SqlStatementBuilder sql = sqlAlterTable;
        int oldSqlLength = sql.length();
        try {
            String nextPrefix = ADD_COLUMN;
            for (ColumnMD newColumnMD : preparedAddColumns) {
                sql.append(nextPrefix);
                sql.appendNewColumnDesc(newColumnMD);
                // All new columns go into one statement, e.g. "ALTER TABLE t ADD a INT, b
                // VARCHAR(10)". After the first column the prefix becomes ", ".
                nextPrefix = ", ";
            }
    
            // Nothing is executed when no columns were prepared; the method then returns true
            // without touching metadata.
            if (nextPrefix != ADD_COLUMN) {
                database.logAndExecuteSQL(sql.toString());
                addedColumnsInDatabase(preparedAddColumns);
            }

            return true;
        } catch (SQLException e) {
            SqlStatementBuilder sb = database.createStatementBuilder();
            // The error message lists every prepared column, since the single statement either
            // adds them all or fails as a whole.
            sb.append("Can't add new columns ").appendBracketedNameList(preparedAddColumns);
            database.operationFailed(sb.toString(), e);
            return false;
        } finally {
            sql.setLength(oldSqlLength);
        }
    }

}
