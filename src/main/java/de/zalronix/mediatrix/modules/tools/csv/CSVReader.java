package de.zalronix.mediatrix.modules.tools.csv;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a CSV file separated by ';'. Fields in double quotes may hold separators and line breaks;
 * the fields are returned as they stand in the file, csvText removes the quoting.
 */
public class CSVReader {
    private static final char SEPARATOR = ';';
    private static final char QUOTE = '"';

    /**
     * @param filename the CSV file (UTF-8)
     * @param columns number of columns of a record; shorter records are filled up with empty fields
     * @return one list of fields per record, blank lines left out
     */
    public static List<List<String>> readFile(String filename, int columns) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8);
        List<List<String>> records = new ArrayList<List<String>>();
        List<String> record = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == QUOTE) {
                quoted = !quoted;
                field.append(c);
            } else if (c == SEPARATOR && !quoted) {
                record.add(field.toString());
                field.setLength(0);
            } else if ((c == '\n' || c == '\r') && !quoted) {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                endRecord(records, record, field, columns);
                record = new ArrayList<String>();
            } else {
                field.append(c);
            }
        }
        endRecord(records, record, field, columns);
        return records;
    }

    private static void endRecord(List<List<String>> records, List<String> record, StringBuilder field, int columns) {
        record.add(field.toString());
        field.setLength(0);
        if (record.size() == 1 && record.get(0).trim().length() == 0) {
            return;
        }
        while (record.size() < columns) {
            record.add("");
        }
        records.add(record);
    }

    /**
     * @return the field without its enclosing quotes and with doubled quotes made single, trimmed
     */
    public static String csvText(String field) {
        String text = field.trim();
        if (text.length() >= 2 && text.charAt(0) == QUOTE && text.charAt(text.length() - 1) == QUOTE) {
            text = text.substring(1, text.length() - 1).replace("\"\"", "\"");
        }
        return text.trim();
    }
}
