/*
 * Dumps the rows of each table in a database instance's metadata into an indented XML file.
 * writeTo builds a DOM tree with databaseToXml and then serializes it with writeXML. databaseToXml
 * queries each table through selectAll, which turns each row into a map from column name to text.
 * The output nests database, then table elements with a name attribute, then row, then column
 * elements whose name attribute holds the column name and whose text holds the value.
 */
package de.zalronix.mediatrix.xml.db.fill;

import de.zalronix.mediatrix.db.SqlStatementBuilder;
import de.zalronix.mediatrix.db.instance.AbstractDatabaseInstance;
import de.zalronix.mediatrix.db.instance.metadata.InstanceMetadata;
import de.zalronix.mediatrix.db.instance.metadata.InstanceTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.dbutils.DbUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public enum DbFillXml {
	;

	public static void writeTo(final File target,
			final AbstractDatabaseInstance dbInstance) throws TransformerException, IOException,
			ParserConfigurationException, SQLException {
		writeXML(databaseToXml(dbInstance), target);
	}

	private static Document databaseToXml(final AbstractDatabaseInstance dbInstance) throws ParserConfigurationException,
			SQLException {
		final Document doc = createNewDocument();
		final Element databaseElement = doc.createElement("database");

		final InstanceMetadata instanceMetadata = dbInstance.getInstanceMetadata();
		// Without metadata the file still gets an empty database root element.
		if (instanceMetadata != null) {
			final List<InstanceTable> tables = instanceMetadata.getTables();
			for (final InstanceTable table : tables) {
				final Element tableElement = doc.createElement("table");
				tableElement.setAttribute("name", table.getName().toString());

				final List<Map<String, String>> data = selectAll(dbInstance, table);
				// Columns inside a row follow HashMap iteration order, not the table's column
				// order.
				for (final Map<String, String> strings : data) {
					final Element rowElement = doc.createElement("row");
					for (final String string : strings.keySet()) {
						final Element colElement = doc.createElement("column");
						colElement.setAttribute("name", string);
						colElement.setTextContent(strings.get(string));
						rowElement.appendChild(colElement);
					}
					tableElement.appendChild(rowElement);
				}
				// Tables with no rows are left out of the output entirely.
				if (!data.isEmpty()) {
					databaseElement.appendChild(tableElement);
				}
			}
		}

		doc.appendChild(databaseElement);
		return doc;
	}

	private static Document createNewDocument() throws ParserConfigurationException {
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		final DocumentBuilder db = dbf.newDocumentBuilder();
		return db.newDocument();
	}

	private static List<Map<String, String>> selectAll(final AbstractDatabaseInstance dbInstance,
			final InstanceTable table) throws SQLException {
		final List<Map<String, String>> data = new ArrayList<>();
		Statement stmt = null;
		ResultSet rs = null;
		// Only the statement and result set are closed here; the connection belongs to the
		// instance and stays open.
		try {
			stmt = dbInstance.getRawConnection().createStatement();
			final SqlStatementBuilder sql = dbInstance.createStatementBuilder();
			// appendName lets the instance's statement builder render the table name in its own
			// way.
			sql.append("SELECT * FROM ").appendName(table);
			rs = stmt.executeQuery(sql.toString());

			final ResultSetMetaData rsmd = rs.getMetaData();
			final int colCount = rsmd.getColumnCount();

			while (rs.next()) {
				final Map<String, String> rowData = new HashMap<>();
				// JDBC columns are 1-based, so with colCount 3 the loop reads columns 1, 2 and 3.
				for (int i = 1; i < colCount + 1; i++) {
					// String values are wrapped in single quotes, so a text column holding abc is
					// stored as 'abc'. SQL NULL is not a String, so like numbers it goes through
					// getString.
					if (rs.getObject(i) instanceof String) {
						rowData.put(rsmd.getColumnName(i), "\'" + rs.getString(i) + "\'");
					} else {
						rowData.put(rsmd.getColumnName(i), rs.getString(i));
					}
				}
				data.add(rowData);
			}
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(stmt);
		}

		return data;
	}

	private static void writeXML(final Document doc, final File file) throws TransformerException, IOException {
		final TransformerFactory tFactory = TransformerFactory.newInstance();
		final Transformer transformer = tFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");

		final DOMSource source = new DOMSource(doc);
		// The file is created or truncated here and is closed in the finally block even when the
		// transform fails.
		final StreamResult result = new StreamResult(new FileOutputStream(file));
		try {
			transformer.transform(source, result);
		} finally {
			result.getOutputStream().close();
		}
	}

}
