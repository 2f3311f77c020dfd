package de.zalronix.mediatrix.db.instance.metadata.update.rawtable;

import de.zalronix.mediatrix.db.SqlStatementBuilder;
import de.zalronix.mediatrix.db.columntype.ColumnTypeConversion;
import de.zalronix.mediatrix.db.instance.DatabaseInstance;
import de.zalronix.mediatrix.db.instance.metadata.InstanceTable;
import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.KeyMapped;
import de.zalronix.mediatrix.db.metadata.RawTableMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultColumnMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultKeyMapped;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;
import de.zalronix.mediatrix.db.metadata.util.KeyMappedUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Two-phase table update. update() renames the table and collects column additions and
 * modifications (phase 1), then executePreparedChanges applies them (phase 2). Subclasses supply
 * the database-specific SQL.
 */
public class BaseRawTableUpdater {

    protected final DatabaseInstance database;
    protected final InstanceTable instanceTable;
    protected final DefaultTableMD instanceTableMD;
    protected final RawTableMD newTableMD;

    /**
     * Columns to be added by {@link #executePreparedChanges()}, collected in phase 1.
     */
    protected final List<ColumnMD> preparedAddColumns = new ArrayList<>();

    /**
     * Existing columns mapped to their desired new {@link ColumnMD}, to be modified by
     * {@link #executePreparedChanges()}, collected in phase 1.
     */
    protected final Map<DefaultColumnMD, ColumnMD> preparedColumnModifications = new HashMap<>();
    
    public BaseRawTableUpdater(final InstanceTable instanceTable, final DefaultTableMD instanceTableMD,
            final RawTableMD newTableMD) {
        this.database = instanceTable.getDatabaseInstance();
        this.instanceTable = instanceTable;
        this.instanceTableMD = instanceTableMD;
        this.newTableMD = newTableMD;
    }

    /**
     * Renames the table, prepares the column changes (phase 1) and executes them (phase 2).
     * 
     * @return {@code true} on successfully updating the table definition
     */
    public final boolean update() {
        
        // The rename runs first, so every later statement can use newTableMD's name. A failed
        // rename stops the update before any column is touched.
        if (!instanceTable.renameTo(newTableMD.getName())) {
            return false;
        }
        
        DefaultKeyMapped<DefaultColumnMD> columns = instanceTableMD.getColumns();
        // Existing columns are looked up by key. A new column whose key has no existing match is
        // queued for adding.
        for (ColumnMD newColumnMD : newTableMD.getColumns()) {
            DefaultColumnMD existingColumnMD = columns.getByKey(newColumnMD.getKey());
            if (existingColumnMD == null) {                
                preparedAddColumns.add(newColumnMD);
            } else {
                if (!prepareModifyColumn(existingColumnMD, newColumnMD)) {
                    // A failed preparation ends the update before phase 2. By then only the rename
                    // has reached the database.
                    return false;
                }                
            }            
        }
    
        return executePreparedChanges();
    }

    /**
     * Phase 1 of {@link #update()}
     * 
     * @param existingMD
     *            not-{@code null}
     * @param newMD
     *            not-{@code null}
     * @return {@code true} iff preparation was successful.
     */
    private boolean prepareModifyColumn(final DefaultColumnMD existingMD, final ColumnMD newMD) {

        if (!prepareColumnRename(existingMD, newMD.getName())) {
            return false;
        }
        
        // Columns are compared by their rendered SQL descriptions. Identical text records no
        // modification, even if other attributes differ.
        String existingColDesc = getColDesc(existingMD);
        String newColDesc = getColDesc(newMD);        
        if (!newColDesc.equals(existingColDesc)) {
            
            if (!prepareColumnDescChange(existingMD, newMD)) {
                return false;
            }            
        }

        return true;
    }

    /**
     * Phase 1 of {@link #update()}: Prepares modifying the {@link ColumnMD} for a column to achieve
     * a name change of the column. The default implementation does nothing.
     * 
     * @param existingColumnMD
     *            the {@link ColumnMD} for the column as of before
     *            {@link #prepareColumnDescChange(DefaultColumnMD, ColumnMD)}.
     * @param newName
     *            the desired new name of the column
     * @return {@code true} iff preparation was successful.
     */
    protected boolean prepareColumnRename(final DefaultColumnMD existingColumnMD, final EntityName newName) {
        return true;
    }

    /**
     * Phase 1 of {@link #update()}: Prepares modifying the {@link ColumnMD}.
     * <p>
     * The default implementation returns {@code false} unless the column can be converted by
     * ALTER TABLE, and otherwise records the modification.
     * 
     * @param existingColumnMD
     *            the {@link ColumnMD} for the column as of before
     *            {@link #prepareColumnDescChange(DefaultColumnMD, ColumnMD)}.
     * @param newColumnMD
     *            the desired new {@link ColumnMD} for the modified {@link ColumnMD}.
     * @return {@code true} iff preparation was successful.
     */
    protected boolean prepareColumnDescChange(final DefaultColumnMD existingColumnMD,
            final ColumnMD newColumnMD) {

        // Only conversions doable by ALTER TABLE are accepted. Any other conversion kind makes
        // update() fail.
        ColumnTypeConversion requiredModification = database.getTypeConversion(existingColumnMD, newColumnMD);
        if (requiredModification != ColumnTypeConversion.BY_ALTER_TABLE) {
            return false;
        }

        // put replaces silently. Mapping the same object again is accepted, but a second,
        // different target for one column is an internal error.
        ColumnMD prevNewColumnMD = preparedColumnModifications.put(existingColumnMD, newColumnMD);
        if (prevNewColumnMD != null && prevNewColumnMD != newColumnMD) {
            database.operationFailed("Internal error: Tried to modify column \"" + existingColumnMD.getName()
                    + "\" twice", null);
            return false;
        }
        
        return true;
    }

    /**
     * Renders into a fresh builder so two descriptions can be compared as plain strings.
     */
    private final String getColDesc(ColumnMD newColumnMD) {
        SqlStatementBuilder desc = database.createStatementBuilder();
        desc.appendNewColumnDesc(newColumnMD);
        return desc.toString();
    }

    /**
     * @return {@code true} iff {@link #instanceTableMD primary key columns from this instance} are
     *         equal to {@link #newTableMD primary key columns from the new instance}, where the
     *         particular column sequences within each primary key are ignored.
     */
    private final boolean equalPrimaryKeys() {
        KeyMapped<?> existingPKColumns = instanceTableMD.getPrimaryKey().getColumns();
        KeyMapped<?> newPKColumns = newTableMD.getPrimaryKey().getColumns();
        return KeyMappedUtils.hasEqualKeys(existingPKColumns,
                newPKColumns);
    }

    /**
     * Phase 2 of {@link #update()}.
     * 
     * @return {@code true} iff this method supposedly executed the prepared changes successfully.
     */
    protected boolean executePreparedChanges() {
        // Nothing is executed here. The result is true only when phase 1 prepared nothing, so a
        // subclass that does not override this still fails on real changes.
        return preparedAddColumns.isEmpty() && preparedColumnModifications.isEmpty();
    }

    /**
     * Sub-classes must call this method at the end of
     * {@link #executePreparedChanges()} if they actually have
     * {@link #executePreparedChanges() executed} the necessary database modifications.
     * <p>
     * Appends the added columns to {@link #instanceTableMD the instance's} columns.
     * 
     * @param addedColumns
     *            the columns added in the database
     */
    protected final void addedColumnsInDatabase(final Iterable<? extends ColumnMD> addedColumns) {
        DefaultKeyMapped<DefaultColumnMD> existingColumns = instanceTableMD.getColumns();
        for (ColumnMD inputColumn : addedColumns) {
            // Each added column is stored as a new DefaultColumnMD built from the input, not as
            // the input object itself.
            existingColumns.append(new DefaultColumnMD(inputColumn));
        }
    }

    /**
     * Sub-classes must call this method at the end of
     * {@link #executePreparedChanges()} if they actually have
     * {@link #executePreparedChanges() executed} the necessary database modifications.
     * 
     * @param modifications
     *            the existing columns mapped to their new {@link ColumnMD}.
     */
    protected final void modifiedColumnsInDatabase(final Map<DefaultColumnMD, ColumnMD> modifications) {
        for (Map.Entry<DefaultColumnMD, ColumnMD> modification : modifications.entrySet()) {
            DefaultColumnMD existing = modification.getKey();
            // setTo changes the existing object in place, so it stays the same entry in
            // instanceTableMD's columns.
            existing.setTo(modification.getValue());
        }
    }

}
