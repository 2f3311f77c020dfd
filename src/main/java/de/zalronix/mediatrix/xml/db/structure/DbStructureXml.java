/*
 * Writes table metadata to a structure XML file by mapping TableMD objects onto the JAXB metadata
 * classes and marshalling the resulting Database. databaseToXml walks the tables. tableToXml
 * copies each table's columns, primary key columns and indexes through the small converters below.
 * Every table, column and index name is lowercased on the way out.
 */
package de.zalronix.mediatrix.xml.db.structure;

import de.zalronix.mediatrix.db.jaxb.metadata.Column;
import de.zalronix.mediatrix.db.jaxb.metadata.ColumnType;
import de.zalronix.mediatrix.db.jaxb.metadata.Database;
import de.zalronix.mediatrix.db.jaxb.metadata.Index;
import de.zalronix.mediatrix.db.jaxb.metadata.IndexColumn;
import de.zalronix.mediatrix.db.jaxb.metadata.PrimaryKey;
import de.zalronix.mediatrix.db.jaxb.metadata.Table;
import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.HasEntityName;
import de.zalronix.mediatrix.db.metadata.IndexMD;
import de.zalronix.mediatrix.db.metadata.TableMD;

import java.io.File;
import java.math.BigInteger;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public enum DbStructureXml {
	;

	public static void writeTo(final File f, final Iterable<? extends TableMD> tables) throws JAXBException {
		final Database database = databaseToXml(tables);

		final JAXBContext ctx = JAXBContext.newInstance(Database.class);
		// A new JAXBContext is built on every call, and the marshaller writes straight to the
		// given file.
		ctx.createMarshaller().marshal(database, f);
	}

	private static Database databaseToXml(final Iterable<? extends TableMD> tables) {
		final Database result = new Database();

		final List<Table> resultTables = result.getTable();
		for(final TableMD table : tables) {
			resultTables.add(tableToXml(table));
		}

		return result;
	}

	private static Table tableToXml(final TableMD table) {
		final Table result = new Table();

		result.setName(nameToXml(table));
		final List<Column> resultColumns = result.getColumn();
		for(final ColumnMD column : table.getColumns()) {
			resultColumns.add(columnToXml(column));
		}

		final List<PrimaryKey> resultPK = result.getPrimaryKey();
		// Each primary key column becomes its own PrimaryKey element holding only the column name.
		for(final ColumnMD column : table.getPrimaryKey().getColumns()) {
			resultPK.add(primaryKeyToXml(column));
		}

		final List<Index> resultIndexes = result.getIndex();
		for(final IndexMD column : table.getIndexes()) {
			resultIndexes.add(indexToXml(column));
		}

		return result;
	}

	private static String nameToXml(final HasEntityName named) {
		return named.getName().toString().toLowerCase();
	}

	private static Column columnToXml(final ColumnMD column) {
		final String size = column.getSize();

		final Column result = new Column();

		result.setName(nameToXml(column));
		// Column types map across enums by constant name, so a type missing from the JAXB
		// ColumnType makes valueOf throw IllegalArgumentException.
		result.setType(ColumnType.valueOf(column.getType().name()));
		// The size must be a plain integer string such as 255, or BigInteger throws
		// NumberFormatException; a null size stays null.
		result.setSize(size == null ? null : new BigInteger(size));
		result.setDefault(column.getDefaultValue());
		// Nullable columns get an empty string and all others the text NOT NULL, which is the form
		// DbStructureXmlReader's NOT_NULL pattern recognises when reading it back.
		result.setNullable(column.isNullable() ? "" : "NOT NULL");

		return result;
	}

	private static PrimaryKey primaryKeyToXml(final ColumnMD column) {
		final PrimaryKey result = new PrimaryKey();
		result.setColumn(nameToXml(column));
		return result;
	}

	private static Index indexToXml(final IndexMD index) {
		final Index result = new Index();

		result.setName(nameToXml(index));

		final List<IndexColumn> resultColumns = result.getIndexColumn();
		for(final ColumnMD column : index.getColumns()) {
			final IndexColumn resultColumn = new IndexColumn();
			resultColumn.setName(nameToXml(column));
			resultColumns.add(resultColumn);
		}

		return result;
	}

}
