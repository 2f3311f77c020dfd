/*
 * Reads structure XML documents, validated against MediatrixDB.xsd, and merges them into one keyed
 * set of table metadata that getXmlTables returns. Each appendXml call unmarshals a Database and
 * applies its table elements first, then its extension-table elements. A later document can
 * therefore add columns, indexes or index columns to tables defined earlier. Every table, column
 * and index name first passes through nameMapper, which is the identity unless a mapper is given.
 * XmlTableMD.findOrCreateColumn lets a table and its indexes share column instances.
 */
package de.zalronix.mediatrix.xml.db.structure;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.Collections2;

import de.zalronix.mediatrix.db.columntype.ColumnType;
import de.zalronix.mediatrix.db.jaxb.metadata.Column;
import de.zalronix.mediatrix.db.jaxb.metadata.Database;
import de.zalronix.mediatrix.db.jaxb.metadata.ExtensionIndex;
import de.zalronix.mediatrix.db.jaxb.metadata.ExtensionIndexColumn;
import de.zalronix.mediatrix.db.jaxb.metadata.ExtensionTable;
import de.zalronix.mediatrix.db.jaxb.metadata.Index;
import de.zalronix.mediatrix.db.jaxb.metadata.IndexColumn;
import de.zalronix.mediatrix.db.jaxb.metadata.PrimaryKey;
import de.zalronix.mediatrix.db.jaxb.metadata.Table;
import de.zalronix.mediatrix.db.metadata.ColumnMD;
import de.zalronix.mediatrix.db.metadata.EntityName;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultColumnMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultIndexMD;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultKeyMapped;
import de.zalronix.mediatrix.db.metadata.impl.def.DefaultTableMD;
import de.zalronix.mediatrix.xml.db.AbstractDbXmlCollector;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBException;
import javax.xml.transform.Source;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

public class DbStructureXmlReader extends AbstractDbXmlCollector<Database> {
	/**
	 * Matches NOT NULL in any letter case with any surrounding or inner whitespace, for example "
	 * not  null ". Any other nullable text means the column may be null.
	 */
	private static final Pattern NOT_NULL = Pattern.compile("\\s*NOT\\s+NULL\\s*", Pattern.CASE_INSENSITIVE);
	/**
	 * Accumulates across all appendXml calls; createOrUpdateXmlTable adds the entries.
	 */
	private final DefaultKeyMapped<DefaultTableMD> xmlTables = new DefaultKeyMapped<>();
	private final Function<String, String> nameMapper;

	public DbStructureXmlReader() throws JAXBException, SAXException {
		this(Functions.<String> identity());
	}

	public DbStructureXmlReader(final Function<String, String> nameMapper) throws JAXBException, SAXException {
		super(Database.class, getSchemaURL());
		this.nameMapper = nameMapper;
	}

	private static URL getSchemaURL() {
		return DbStructureXmlReader.class.getClassLoader().getResource("de/zalronix/mediatrix/MediatrixDB.xsd");
	}

	@Override
	public void appendXml(final Source source) throws JAXBException {
		final Database inputDB = this.unmarshaller.unmarshal(source, Database.class).getValue();
		updateTables(inputDB.getTable());
		updateExtensionTables(inputDB.getExtensionTable());
	}

	private void updateTables(final List<Table> tables) {
		for (final Table inputTable : tables) {
			final String name = this.nameMapper.apply(inputTable.getName());
			final XmlTableMD xmlTable = createOrUpdateXmlTable(name);
			updateTable(xmlTable, inputTable);
		}
	}

	/**
	 * Looks up the table by the key of its mapped name and creates an XmlTableMD the first time,
	 * so a table named in several documents is merged into one object. The cast relies on the
	 * stored table being an XmlTableMD, as the ones created here are.
	 */
	private XmlTableMD createOrUpdateXmlTable(final String name) {
		final EntityName entityName = new EntityName(name);
		XmlTableMD xmlTable = (XmlTableMD) this.xmlTables.getByKey(entityName.getKey());
		if (xmlTable == null) {
			xmlTable = new XmlTableMD(entityName);
			this.xmlTables.append(xmlTable);
		}
		return xmlTable;
	}

	private void updateTable(final XmlTableMD xmlTable, final Table inputTable) {
		// Columns are applied before the primary key and indexes, so references to columns
		// declared in the same table element resolve to those column objects.
		updateColumns(xmlTable, inputTable.getColumn());
		updatePrimaryKey(xmlTable, inputTable.getPrimaryKey());
		updateIndexes(xmlTable, xmlTable.getIndexes(), inputTable.getIndex());
	}

	private void updateColumns(final XmlTableMD xmlTable, final List<Column> inputColumns) {
		for (final Column inputColumn : inputColumns) {
			final String name = this.nameMapper.apply(inputColumn.getName());
			// Passing true puts the column into the table and promotes any instance an index
			// referenced earlier.
			final DefaultColumnMD xmlColumn = xmlTable.findOrCreateColumn(name, true);
			updateColumn(xmlColumn, inputColumn);
		}
	}

	private void updateColumn(final DefaultColumnMD xmlColumn, final Column inputColumn) {
		// Types map by enum constant name; an unknown name makes valueOf throw
		// IllegalArgumentException.
		final ColumnType type = ColumnType.valueOf(inputColumn.getType().name());
		xmlColumn.setType(type);
		// A missing size becomes the empty string, and a size of 255 becomes the string 255.
		xmlColumn.setSize(ObjectUtils.toString(inputColumn.getSize()));
		xmlColumn.setDefaultValue(fixDefaultValue(xmlColumn, inputColumn.getDefault()));
		xmlColumn.setNullable(isNullable(inputColumn));
	}

	/**
	 * For STRING columns, a non-empty default is trimmed and gets single quotes where they are
	 * missing: abc becomes 'abc', " 'x' " becomes 'x' with its quotes, and 'y becomes 'y'. Other
	 * types are only trimmed, and null or empty input is returned unchanged.
	 */
	private String fixDefaultValue(final ColumnMD xmlColumn, String input) {
		if (StringUtils.isNotEmpty(input)) {
			input = input.trim();
			if (xmlColumn.getType() == ColumnType.STRING) {
				if (!input.startsWith("'")) {
					input = "'" + input;
				}
				if (!input.endsWith("'")) {
					input = input + "'";
				}
			}
		}
		return input;
	}

	private boolean isNullable(final Column inputColumn) {
		return !NOT_NULL.matcher(inputColumn.getNullable()).matches();
	}

	private void updatePrimaryKey(final XmlTableMD xmlTable, final Collection<PrimaryKey> columnRefs) {
		// Collections2.transform gives a lazy view, so the name mapper runs while
		// updateIndexToNames iterates it.
		final Collection<String> columnNames = Collections2.transform(columnRefs, new Function<PrimaryKey, String>() {
			@Override
			public String apply(final PrimaryKey input) {
				return DbStructureXmlReader.this.nameMapper.apply(input.getColumn());
			}
		});

		updateIndexToNames(xmlTable, xmlTable.getPrimaryKey(), columnNames);
	}

	private void updateIndex(final XmlTableMD xmlTable, final DefaultIndexMD xmlIndex,
			final Collection<IndexColumn> columnRefs) {
		final Collection<String> columnNames = Collections2.transform(columnRefs, new Function<IndexColumn, String>() {
			@Override
			public String apply(final IndexColumn input) {
				return DbStructureXmlReader.this.nameMapper.apply(input.getName());
			}
		});

		updateIndexToNames(xmlTable, xmlIndex, columnNames);
	}

	private void updateExtensionIndex(final XmlTableMD xmlTable, final DefaultIndexMD xmlIndex,
			final Collection<ExtensionIndexColumn> columnRefs) {

		final Collection<String> columnNames = Collections2.transform(columnRefs,
				new Function<ExtensionIndexColumn, String>() {

					@Override
					public String apply(final ExtensionIndexColumn input) {
						return DbStructureXmlReader.this.nameMapper.apply(input.getName());
					}

				});

		updateIndexToNames(xmlTable, xmlIndex, columnNames);
	}

	private void updateIndexToNames(final XmlTableMD xmlTable, final DefaultIndexMD xmlIndex,
			final Collection<String> columnNames) {
		// An empty reference list leaves the index untouched. Otherwise its columns are cleared
		// and rebuilt, so the last document that lists columns for an index wins.
		if (CollectionUtils.isNotEmpty(columnNames)) {
			final DefaultKeyMapped<DefaultColumnMD> xmlIndexColumns = xmlIndex.getColumns();
			xmlIndexColumns.clear();
			for (final String columnName : columnNames) {
				// Passing false lets an index name a column that no column element has declared
				// yet; a later declaration reuses the same instance.
				final DefaultColumnMD columnMD = xmlTable.findOrCreateColumn(columnName, false);
				xmlIndexColumns.append(columnMD);
			}
		}
	}

	private void updateIndexes(final XmlTableMD xmlTable, final DefaultKeyMapped<DefaultIndexMD> xmlIndexes,
			final List<Index> inputIndexes) {
		for (final Index inputIndex : inputIndexes) {
			final String name = this.nameMapper.apply(inputIndex.getName());
			final DefaultIndexMD xmlIndex = findOrCreateIndex(xmlIndexes, name);
			updateIndex(xmlTable, xmlIndex, inputIndex.getIndexColumn());
		}
	}

	private DefaultIndexMD findOrCreateIndex(final DefaultKeyMapped<DefaultIndexMD> xmlIndexes, final String name) {
		final EntityName entityName = new EntityName(name);
		// Indexes are merged by the key of their mapped name, so a repeated definition updates the
		// same DefaultIndexMD.
		DefaultIndexMD xmlIndex = xmlIndexes.getByKey(entityName.getKey());
		if (xmlIndex == null) {
			xmlIndex = new DefaultIndexMD(entityName);
			xmlIndexes.append(xmlIndex);
		}
		return xmlIndex;
	}

	/**
	 * Extension tables only add or extend indexes. They create the table if needed but add no
	 * table columns; their index columns are only prepared through findOrCreateColumn.
	 */
	private void updateExtensionTables(final List<ExtensionTable> inputTables) {
		for (final ExtensionTable inputTable : inputTables) {
			final String name = this.nameMapper.apply(inputTable.getName());
			final XmlTableMD xmlTable = createOrUpdateXmlTable(name);
			updateExtensionIndexes(xmlTable, inputTable.getExtensionIndex());
		}
	}

	private void updateExtensionIndexes(final XmlTableMD xmlTable, final List<ExtensionIndex> inputIndexes) {
		final DefaultKeyMapped<DefaultIndexMD> xmlIndexes = xmlTable.getIndexes();
		for (final ExtensionIndex inputIndex : inputIndexes) {
			final String name = this.nameMapper.apply(inputIndex.getName());
			final DefaultIndexMD xmlIndex = findOrCreateIndex(xmlIndexes, name);
			updateExtensionIndex(xmlTable, xmlIndex, inputIndex.getExtensionIndexColumn());
		}
	}

	public DefaultKeyMapped<DefaultTableMD> getXmlTables() {
		return this.xmlTables;
	}

}
