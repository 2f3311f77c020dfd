package de.zalronix.mediatrix.db.updater.utils;

import de.zalronix.mediatrix.db.updater.MediatrixUpdate;
import de.zalronix.mediatrix.db.updater.log.SQLUpdateLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utility class to verify and initialize xml documents
 */
public final class XMLUtil {
    //~ Static/Instance variables ----------------------------------------------------------------

    private static final Logger                   logger          = Logger.getLogger(XMLUtil.class.getName(),
            new SQLUpdateLoggerFactory());
    /**
     * A single factory compiles both schemas; each validation builds its Schema from it again.
     */
    private static final SchemaFactory            SCHEMA_FACTORY  = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    /**
     * getResource returns null when the XSD is not on the class path of MediatrixUpdate's loader.
     */
    private static final URL                      defaultsXSDURL  = MediatrixUpdate.class.getClassLoader()
                                                                      .getResource("de/zalronix/mediatrix/defaults.xsd");
    private static final URL                      MX_XSD_URL      = MediatrixUpdate.class.getClassLoader()
                                                                      .getResource("de/zalronix/mediatrix/MediatrixDB.xsd");
    private static final DocumentBuilderFactory   DOC_FACTORY     = DocumentBuilderFactory.newInstance();

    // external entities and DTDs are not resolved while parsing
    static {
        // All three features share one try, so if one is rejected the features after it are not
        // set. Parsing then goes on with the factory defaults and only a warning is logged.
        try {
            DOC_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
            DOC_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DOC_FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (ParserConfigurationException e) {
            logger.warn("Unable to disable external entities for the xml parser", e);
        }
    }

    //~ Methods ----------------------------------------------------------------------------------

    /**
     * Checks if the content of the given inputstream validates against
     * this XML-Schema: de/zalronix/mediatrix/MediatrixDB.xsd Also performs
     * some additional own validations. <p>
     *
     * @param  is  the inputstream to test
     *
     * @return  whether or not the inputstram meetsall criteria
     */
    public boolean validateDBXML(InputStream is) {
      InputStream is1 = null;
      InputStream is2 = null;
        try {
            // The caller's stream is read to the end and closed here, so it cannot be reused
            // afterwards. Two separate copies are needed because the validator and the parser each
            // consume a whole stream.
            ByteArrayOutputStream boas = inputStreamToByteArrayOutputStream(is);
            is1 = newInputStreamFromBOAS(boas);
            is2 = newInputStreamFromBOAS(boas);
            // Note: the content is read twice, once for the xsd-validation and once for the DOM-Document.
            StreamSource source = new StreamSource(is1);
            // Returns null if parsing fails. It also closes is2.
            Document doc = initializeDocument(is2);

            // Short-circuit order: the custom checks run only after the XSD check passes, and only
            // the first failing check is logged.
            return testXMLagainstXSD(source, MX_XSD_URL) && validateCreateXMLColSizes(doc) && validateIndicesAndPK(doc);
        }
        catch (IOException e) {
            logger.fatal("unable to read the dbcreate.xml from an extension", e);

            return false;
        }
        catch (SAXException e) {
            logger.fatal("invalid dbcreate.xml", e);

            return false;
        }
        catch (Exception e) {
            // Any other exception, including runtime ones, goes to stderr rather than the log and
            // still yields false.
            e.printStackTrace();
            return false;
        }
        finally {
            // is2 was already closed by initializeDocument; closing it again does nothing.
            IOUtils.closeQuietly(is1);
            IOUtils.closeQuietly(is2);
        }
    }

    /**
     * Creates a new ByteArrayOutputStream form the given InputStream.
     *
     * @param  is  the given inpustream
     *
     * @return  a new ByteArrayOutputStream
     *
     * @throws  IOException  if the inputstream could not be read
     */
    private ByteArrayOutputStream inputStreamToByteArrayOutputStream(InputStream is)
        throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[]                buffer = new byte[1024];
        int		      len;

        // read returns -1 only at end of stream; a zero-length read just writes nothing.
        while ((len = is.read(buffer)) > -1) {
            baos.write(buffer, 0, len);
        }

        baos.flush();
        IOUtils.closeQuietly(is);

        return baos;
    }

    /**
     * Creates a new InputStream, according to a given ByteArrayOutputStream.
     *
     * @param  boas  the given ByteArrayOutputStream, contains the XML
     *
     * @return  a new ByteArrayInputStream
     */
    private InputStream newInputStreamFromBOAS(ByteArrayOutputStream boas) {
        // toByteArray returns a fresh copy, so each stream reads its own buffer from position 0.
        return new ByteArrayInputStream(boas.toByteArray());
    }

    /**
     * Checks if the content of an default.xml-file conforms with a XML-Schema (defaults.xsd).
     *
     * @param   is the inputstream with the xml-content
     *
     * @return  whether or not the inputstreams content is valid
     */
    public boolean validateDefaultXML(InputStream is) {
        InputStream is1 = null;
        InputStream is2 = null;
        try {
            ByteArrayOutputStream boas = inputStreamToByteArrayOutputStream(is);
            is1 = newInputStreamFromBOAS(boas);
            is2 = newInputStreamFromBOAS(boas);
            // Note: the content is read twice, once for the xsd-validation and once for the DOM-Document.
            StreamSource source = new StreamSource(is1);
            Document doc = initializeDocument(is2);
            // There is no catch for other exceptions here, so runtime exceptions reach the caller.
            return testXMLagainstXSD(source, defaultsXSDURL) && validateDefaultsXMLContent(doc);
        }
        catch (IOException e) {
            logger.fatal("unable to read the default.xml - file", e);

            return false;
        }
        catch (SAXException e) {
            logger.fatal("invalid default.xml file", e);

            return false;
        }
        finally {
            IOUtils.closeQuietly(is1);
            IOUtils.closeQuietly(is2);
        }
    }

    /**
     * Validates the given xml source against the XML-Schema at the given url.
     * @param xmlSource the xml to validate
     * @param xsdSourceUrl the location of the XML-Schema
     * @return whether or not the xml is valid
     */
    private boolean testXMLagainstXSD(StreamSource xmlSource, URL xsdSourceUrl) throws IOException, SAXException {
        // A missing or unreadable XSD throws from newSchema. That exception goes to the caller,
        // not to the catch below.
        Schema schema = SCHEMA_FACTORY.newSchema(xsdSourceUrl);
        Validator validator = schema.newValidator();
        try {
            // Only violations in the XML itself are turned into false here.
            validator.validate(xmlSource);
            return true;
        }
        catch (SAXException e) {
            logger.fatal("fatal error in validating xml file", e);
            return false;
        }
    }

    /**
     * Checks if the columns of every 'index' are defined in the same table. </br>
     * Also checks if the columns of the primary keys are defined in the same table.
     * @param doc document object of the document
     * @return whether or not all index and primary key columns are defined
     */
    private boolean validateIndicesAndPK(Document doc) {
        // getElementsByTagName matches descendants at any depth, not only direct children.
        final NodeList tables = doc.getElementsByTagName("table");
        Element table;
        for (int i=0; i<tables.getLength(); i++) {
            table = (Element) tables.item(i);
            // Index and primary key columns are checked only against this table's own column
            // names.
            List<String> tableColumns = getColumnNamesFromTable(table);
            if (!checkIndexCols(table, tableColumns)) {
                return false;
            }
            if (!checkPK(table, tableColumns)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks for the primary keys, whether or not the column is defined in the table.
     * @param table the table that is currently validated
     * @param tableColumns the list of columns of the table
     * @return whether or not tests has succeded
     */
    private boolean checkPK(Element table, List<String> tableColumns) {
        final NodeList pks = table.getElementsByTagName("primaryKey");
        Element pk;
        for (int j=0; j < pks.getLength(); j++) {
            pk = (Element) pks.item(j);
            // An absent attribute reads as "", which passes only if some column also has no name.
            String pkCol = pk.getAttribute("column");
            // check whether or not the column is defined
            if (!tableColumns.contains(pkCol)) {
                logger.fatal("Primary key with name \"" + pk.getAttribute("name") + "\", of column \""
                    + pkCol + "\" is not in the definition of the table \"" + table.getAttribute("name")
                    + "\"");
                return false;
            }
        }
        return true;
    }

    /**
     * Checks for the index colums, whether or not they are defined in the table.
     * @param table the table that is currently validated
     * @param tableColumns the associated list of columns of this table
     * @return whether or not the test has succeded
     */
    private boolean checkIndexCols(Element table, List<String> tableColumns) {
        final NodeList indizes = table.getElementsByTagName("index");
        Element index;
        for (int j=0; j < indizes.getLength(); j++) {
            index = (Element) indizes.item(j);
            final NodeList indexCols = index.getElementsByTagName("indexColumn");
            Element column;
            for (int k=0; k< indexCols.getLength(); k++) {
                column = (Element) indexCols.item(k);
                final String colName = column.getAttribute("name");
                /*/ check whether or not the column is defined
                    (if name is not in the list of columnnames of the table it is not valid)*/
                if (!tableColumns.contains(colName)) {
                    logger.fatal("index with name \"" + index.getAttribute("name") + "\", of column \""
                        + colName + "\" is not in the definition of the table \"" + table.getAttribute("name")
                        + "\"");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns a list of columnnames of a given table.
     * @param table the table, where the list shall be created
     * @return the created list of columnnames
     */
    private final List<String> getColumnNamesFromTable(Element table) {
        List<String> colNameList = new ArrayList<>();
        // Duplicate names are kept; only membership matters to the callers.
        final NodeList cols = table.getElementsByTagName("column");
        for (int i=0; i < cols.getLength(); i++) {
            Element col = (Element) cols.item(i);
            colNameList.add(col.getAttribute("name"));
        }
        return colNameList;
    }

    /**
     * Validates, if default value and size fits to the given type of column definition
     * @param   doc the document object of the dbCreate XML-file
     * @return  whether or not the document validates
     */
    private boolean validateCreateXMLColSizes(Document doc) {
        final NodeList tables = doc.getElementsByTagName("table");
        Element table;
        NodeList columns;
        Element column;
        for (int i=0; i < tables.getLength(); i++) {
            table = (Element) tables.item(i);
            columns = table.getElementsByTagName("column");
            for (int j=0; j < columns.getLength(); j++) {
                column = (Element) columns.item(j);
                // An absent size reads as "", which checkSizeAndDefaultValue treats as no size.
                String size = column.getAttribute("size");
                String type = column.getAttribute("type");
                String defaultValue = column.getAttribute("default");

                if (!checkSizeAndDefaultValue(type, size, defaultValue)) {
                    // The exception is never thrown; it only attaches a stack trace to the log
                    // entry.
                    logger.fatal(table.getAttribute("name") + "." + column.getAttribute("name")
                        			 + " contains an invalid size or default value for the type: " + type,
                        			 new com.sun.star.lang.IllegalArgumentException());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks if every row of a table in the defaults.xml has the same number of columns
     * and if all column values are valid.
     *
     * @param doc the document object of the defaults.xml
     * @return whether or not the default.xml content is valid
     */
    private boolean validateDefaultsXMLContent(Document doc) {
        final NodeList tables = doc.getElementsByTagName("table");
        NodeList rows;
        NodeList columns;
        Element table;
        Element row;
        Element column;
        String value;
        String colname;
        // 0 means no row of the current table has been seen yet. A row with zero columns therefore
        // lets the next row set a new expected count. Example: rows with 3, 3 and 2 columns fail
        // at the third row.
        int numberOfCols = 0;

        for (int i=0; i < tables.getLength(); i++) {
            table = (Element) tables.item(i);
            rows = table.getElementsByTagName("row");

            for (int j=0; j < rows.getLength(); j++) {
                row = (Element) rows.item(j);
                columns = row.getElementsByTagName("column");
                // now we have to check if always the same number of columns in every row exist
                if (numberOfCols != columns.getLength() && numberOfCols != 0) {
                    logger.fatal("Missing column, see table: \"" + table.getAttribute("name") + "\"");
                    return false;
                }
                numberOfCols = columns.getLength();
                for (int k= 0; k< columns.getLength(); k++) {
                    column = (Element) columns.item(k);
                    colname = column.getAttribute("name");
                    value = column.getTextContent();
                    if (!checkDefaultXMLAttributValue(value)) {
                        logger.fatal("Not Valid value in default xml - columnname: " + colname
                            + " value: " + value + "\nvalid is a digit, characters with '' or empty"
                            + ", depending on the columntype");
                        return false;
                    }
                }
            }
            // Reset so that each table may have its own column count.
            numberOfCols = 0;
        }
        return true;
    }
    /**
     * Checks if the value begins with a digit, is enclosed in single quotes or is empty.
     * @param textContent the value that shall be checked
     * @return whether or not the test succeeded
     */
    private boolean checkDefaultXMLAttributValue(String textContent) {
        // matches must cover the whole string. "\\d.*" accepts anything that starts with a digit,
        // such as "1abc", but rejects "-1". "." does not match line breaks, so multi-line values
        // fail every pattern.
        if (textContent.matches("\\d.*")) {
            return true;
        }
        else if (textContent.matches("'\\w.*'")) {
            return true;
        }
        else if (textContent.equals("''")) {
            return true;
        }
        else if (textContent.isEmpty()) {
            return true;
        }
        // the value does not fit the requiered structure, but before a violation is detected,
        // the probability of valid default values outside the described structure must be considered.
        else if (textContent.matches("'.*?'")) {
            logger.debug(textContent + " - does not match '\\w.*' but it is still valid");
            return true;
        }
        // all undetected cases are not valid
        else {
            return false;
        }
    }

    /**
     * Initializes the document for the given inputstream. </br>
     * <b>Note:</b> The inputstream will be closed after the initialization of the document.
     *
     * @param  is  the given inputstream to read from
     *
     * @return  the initialized Document
     */
    public static final Document initializeDocument(InputStream is) {
      // Never throws. It returns null on any failure and always closes the stream.
      try {
	final DocumentBuilder newDocumentBuilder = DOC_FACTORY.newDocumentBuilder();
	return newDocumentBuilder.parse(is);
      }
      catch (Exception e) {
	logger.fatal("Unable to parse xml file", e);
      }
      finally {
	IOUtils.closeQuietly(is);
      }
      return null;
    }


    /**
     * Validates if the defaultValue fits to the given type.
     * @param type the string representation of the tpe
     * @param sizeStr the String representation of the size
     * @param defaultValue the defaultvalue of the column
     * @return whether or not the column definition is valid
     */
    private boolean checkSizeAndDefaultValue(String type, String sizeStr, String defaultValue) {
        // hasNoSize is true for an empty or non-numeric size, and size then stays 0. Types are
        // matched case-sensitively, and an unknown type fails.
        int size = 0;
        boolean hasNoSize = false;

        try {
            size = Integer.parseInt(sizeStr);
        }
        catch (NumberFormatException e) {
            hasNoSize = true;
        }
        if (type.equals("INT")) {
            // There is no lower bound, so 0 or a negative size passes.
            return hasNoSize || size <= 10;
        }
        else if (type.equals("LONGINT")) {
            return hasNoSize || (size <= 19 && size >= 11);
        }
        else if (type.equals("STRING")) {
            defaultValue = defaultValue.replaceAll("'", "");
            // && binds tighter than ||, so the default value is checked only when a size is given.
            // After quotes are removed it must be empty or contain non-blank text. Example: size
            // 255 with "' '" fails.
            return hasNoSize || (size >= 255 && size <=2048) && (defaultValue.isEmpty() || !defaultValue.trim().isEmpty());
        }
        else if (type.equals("TEXT")) {
            return (hasNoSize || size >= 2048) && defaultValue.isEmpty();
        }
        else if (type.equals("BOOL")) {
            return hasNoSize || size == 1 || size == 0;
        }
        else if (type.equals("BLOB")) {
            // Size 0 accepts any default value, while a missing size requires an empty default.
            return (!hasNoSize && size == 0) || hasNoSize && defaultValue.isEmpty();
        }
        else if (type.equals("DOUBLE")) {
            return hasNoSize || size >= 22;
        }
        else if (type.equals("DATE")) {
            // Any numeric size, even 0, is rejected.
            return hasNoSize; // no size is allowed
        }
        else if (type.equals("LONGBLOB")) {
            // A missing size counts as 0 and fails, so an explicit size of at least 4000 is
            // required.
            return size >= 4000 && defaultValue.isEmpty();
        }
        else {
            return false;
        }
    }

}
