/*
 * Builds and runs Oracle ALTER TABLE statements that bring an existing raw table in line with new
 * metadata. The constructor writes the "ALTER TABLE <name>" prefix into one shared builder and
 * records its length, and each statement appends to that prefix and is cut back to it afterwards.
 * Column renames run at once, one statement per column. Pending added and modified columns are
 * sent together in one statement by executePreparedChanges. SQL failures are passed to the
 * database's operationFailed and reported as false.
 */
package de.zalronix.mediatrix.db.instance.metadata.update.rawtable;

import de.zalronix.mediatrix.db.SqlStatementBuilder;
import de.zalronix.mediatrix.db.instance.metadata.InstanceTable;
import de.zalronix.mediatrix.db.instance.metadata.typespecific.OracleConformingRawTableMD;
import de.zalronix.mediatrix.db.instance.metadata.typespecific.OracleTableMD;
import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.RawTableMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultColumnMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;

import java.sql.SQLException;
import java.util.Map;

public class OracleRawTableUpdater extends BaseRawTableUpdater {

	public OracleRawTableUpdater(final InstanceTable instanceTable, final DefaultTableMD instanceTableMD, final RawTableMD newTableMD) {
		super(instanceTable, instanceTableMD, OracleConformingRawTableMD.of(newTableMD));
  
    sqlAlterTable.append("ALTER TABLE ").appendName(this.newTableMD);
    
    // that's the \\length\\ of the started SQL
    lengthAlterTable = sqlAlterTable.length();
	}


  @Override
	protected boolean prepareColumnRename(final DefaultColumnMD existingColumnMD, final EntityName newName) {

    final EntityName oldName = existingColumnMD.getName();
    // Equal names need no SQL, so this counts as success.
    if (oldName.equals(newName))
      return true;

    try {
      // Produces a statement of the form ALTER TABLE <table> RENAME COLUMN <old> TO <new>.
      sqlAlterTable.append(" RENAME COLUMN ").appendName(oldName).append(" TO ").appendName(newName);
      database.logAndExecuteSQL(sqlAlterTable.toString());
    }
    catch (SQLException e) {
      final String message = String.format("Failed to rename column \"%s\" to \"%s\" in table \"%s\"", oldName, newName, instanceTableMD.getName());
      database.operationFailed(message, e);
      return false;
    }
    finally {
      // Runs on success and on failure, so the next statement again starts right after the table
      // name.
      resetSqlAlterTable();
    }

    // The in-memory name changes only after the database accepted the rename.
    existingColumnMD.setName(newName);
    return true;
  }

  
  /**
	 * Reset the ALTER TABLE statement to the original start.
	 *
	 */
	private void resetSqlAlterTable() {
		sqlAlterTable.setLength(lengthAlterTable);
	}


	@Override
	protected boolean prepareColumnDescChange(final DefaultColumnMD existingColumnMD, final ColumnMD newColumnMD) {

		// default processing
		return super.prepareColumnDescChange(existingColumnMD, newColumnMD);
	}


  
  
  @Override
	protected boolean executePreparedChanges() {
    
    final SqlStatementBuilder sql = sqlAlterTable;
    try {
			// Functional indexes are dropped only when columns are modified; adding columns alone
			// does not trigger it.
			if (!preparedColumnModifications.isEmpty()) {
        // drop functional index
        OracleTableMD.dropFunctionalIndexes(database, instanceTableMD);
      }
      addAndModifyColumns(sql);
      return true;
		}
    catch (SQLException e) {
			// Catches failures from the index drop and from the combined statement alike.
			database.operationFailed("ALTER TABLE failed", e);
      return false;
		}
  }
  
	/**
   * Append all add/modify columns statements to the table
   *
   * @param sql
   * @throws SQLException
   */
	private void addAndModifyColumns(final SqlStatementBuilder sql) throws SQLException {

    // The saved length shows afterwards whether any clause was appended.
    final int prefixLength = sql.length();

    appendAddColumns(sql);
    appendModifyColumns(sql);
    // With no pending adds or modifications, nothing is sent. One add and one modify give ALTER
    // TABLE <table> ADD (<col>) MODIFY (<col>).
    if (sql.length() != prefixLength) {
      database.logAndExecuteSQL(sql.toString());
      sql.setLength(prefixLength);
      modifiedColumnsInDatabase(preparedColumnModifications);
      addedColumnsInDatabase(preparedAddColumns);
    }
	}

  private void appendAddColumns(final SqlStatementBuilder sql) {

    String nextPrefix = PREFIX_ADD_COLUMNS;
  	for (final ColumnMD newColumnMD: preparedAddColumns) {
      sql.append(nextPrefix);
      sql.appendNewColumnDesc(newColumnMD);
      nextPrefix  = ", ";
    }
    // A reference comparison: nextPrefix still holds the constant only when the loop never ran, so
    // ")" closes only a list that was opened.
    if (nextPrefix != PREFIX_ADD_COLUMNS)
      sql.append(")");
  }

  private void appendModifyColumns(final SqlStatementBuilder sql) {

    String nextPrefix = PREFIX_MODIFY_COLUMNS;
    for (final Map.Entry<DefaultColumnMD, ColumnMD> modification: preparedColumnModifications.entrySet()) {
      sql.append(nextPrefix);
      sql.appendColumnModifyDesc(modification.getKey(), modification.getValue());
      nextPrefix  = ", ";
    }
    if (nextPrefix != PREFIX_MODIFY_COLUMNS)
      sql.append(")");
	}


  private static final String PREFIX_ADD_COLUMNS            = " ADD (";
  private static final String PREFIX_MODIFY_COLUMNS         = " MODIFY (";

  /**
   * This initializer runs after the super constructor returns and before the constructor body
   * writes the prefix.
   */
  private final SqlStatementBuilder sqlAlterTable           = database.createStatementBuilder();
  private final int lengthAlterTable;
}
