/*
 * Table metadata that lets a column be referenced before it is declared. findOrCreateColumn
 * returns the table's column for a name if there is one. Otherwise it reuses or creates an
 * instance and either adds it to the table columns or holds it in preparedColumns. An index that
 * names a column early and the later column definition therefore share one object.
 */
package de.zalronix.mediatrix.xml.db.structure;

import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultColumnMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultKeyMapped;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;

import java.util.HashMap;
import java.util.Map;

class XmlTableMD extends DefaultTableMD {
	private final Map<Object, DefaultColumnMD> preparedColumns = new HashMap<>();

	public XmlTableMD(final EntityName name) {
		super(name);
	}

	public DefaultColumnMD findOrCreateColumn(final String name, final boolean asTableColumn) {

		final EntityName entityName = new EntityName(name);
		final Object key = entityName.getKey();

		final DefaultKeyMapped<DefaultColumnMD> columns = getColumns();

		DefaultColumnMD columnMD = columns.getByKey(key);

		if (columnMD == null) {
			columnMD = this.preparedColumns.get(key);

			if (columnMD == null) {
				columnMD = new DefaultColumnMD(entityName);
			}

			if (asTableColumn) {
				this.preparedColumns.remove(key);
				columns.append(columnMD);
			} else {
				// keep the column so a later table definition reuses the same instance
				this.preparedColumns.put(key, columnMD);
			}
		}

		return columnMD;
	}
}
