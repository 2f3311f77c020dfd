/*
 * Combines all prepared column changes of a MySQL table into one ALTER TABLE statement: a CHANGE
 * COLUMN clause for each modified column, followed by an ADD COLUMN clause for each new one. If
 * nothing was prepared, no statement is run and true is returned. After the statement succeeds,
 * both the modified and the added columns are written into the instance metadata. A failure leaves
 * the metadata untouched and returns false.
 */
package de.zalronix.mediatrix.db.instance.metadata.update.rawtable;

import de.zalronix.mediatrix.db.SqlStatementBuilder;
import de.zalronix.mediatrix.db.instance.metadata.InstanceTable;
import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.RawTableMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultColumnMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;

import java.sql.SQLException;
import java.util.Map;

public class MySQLRawTableUpdater extends BaseRawTableUpdater {

    /**
     * Compared by reference at the end to detect that no clause was appended, since every clause
     * switches the prefix to ", ".
     */
    private final static String SINGLE_SPACE_AS_INITIAL_PREFIX = " ";

    public MySQLRawTableUpdater(InstanceTable instanceTable, DefaultTableMD instanceTableMD,
            RawTableMD newTableMD) {
        super(instanceTable, instanceTableMD, newTableMD);
    }

    @Override
    protected boolean executePreparedChanges() {
        SqlStatementBuilder sql = database.createStatementBuilder();
        
        // Modify existing ones
        sql.append("ALTER TABLE ").appendName(newTableMD);
        String nextPrefix = SINGLE_SPACE_AS_INITIAL_PREFIX;
        for (Map.Entry<DefaultColumnMD, ColumnMD> modification: preparedColumnModifications.entrySet()) {
            DefaultColumnMD existingMD = modification.getKey();
            ColumnMD newMD = modification.getValue();
            sql.append(nextPrefix);
            sql.append("CHANGE COLUMN ").appendName(existingMD).append(' ')
                .appendColumnModifyDesc(existingMD, newMD);
            nextPrefix = ", ";
        }

        // Add new ones
        for (ColumnMD newColumnMD : preparedAddColumns) {
            // Example with one change and one addition: "ALTER TABLE t CHANGE COLUMN a ..., ADD
            // COLUMN b ...".
            sql.append(nextPrefix).append("ADD COLUMN ").appendNewColumnDesc(newColumnMD);
            nextPrefix = ", ";
        }

        if (nextPrefix == SINGLE_SPACE_AS_INITIAL_PREFIX) {
            return true;
        }

        try {
            database.logAndExecuteSQL(sql.toString());
            modifiedColumnsInDatabase(preparedColumnModifications);
            addedColumnsInDatabase(preparedAddColumns);
            return true;
        } catch (SQLException e) {
            // The failure is reported through operationFailed and false is returned.
            database.operationFailed("ALTER TABLE - trying to recreate table", e);
        }

        return false;
    }    
}
