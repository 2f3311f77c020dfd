/*
 * Exports questions as a hand-built PDF file: exportPDFQuestion asks for a target file, toLines
 * turns each question into header lines plus a word-wrapped body, the lines are cut into pages of
 * at most 60, and writePdf assembles the whole PDF in memory before copying it to the file.
 * Nothing is written for an empty array or a cancelled save dialog; write errors are logged and
 * shown to the operator.
 */
package de.zalronix.mediatrix.client.dialog;

import de.zalronix.mediatrix.client.util.Misc;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JFileChooser;

/** Printing and export of questions: writes questions as a PDF file chosen by the operator. */
public class PrintConfig {

    private static final int LINES_PER_PAGE = 60;
    private static final int CHARS_PER_LINE = 95;
    /**
     * Matches the /WinAnsiEncoding named for the font, so each byte written maps to the glyph the
     * reader shows.
     */
    private static final Charset WIN_ANSI = Charset.forName("windows-1252");

    /** Asks for a file and writes the questions into it as PDF, each starting on a new page. */
    public void exportPDFQuestion(Question[] questions) {
        if (questions == null || questions.length == 0) {
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File("Frage_" + questions[0].getId() + ".pdf"));
        if (chooser.showSaveDialog(Start.getInstance()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        List<List<String>> pages = new ArrayList<List<String>>();
        for (Question q : questions) {
            List<String> lines = toLines(q);
            // Pages are sliced per question, so each question starts on a new page; e.g. 130 lines
            // give pages of 60, 60 and 10.
            for (int i = 0; i < lines.size(); i += LINES_PER_PAGE) {
                pages.add(lines.subList(i, Math.min(lines.size(), i + LINES_PER_PAGE)));
            }
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(chooser.getSelectedFile());
            writePdf(pages, out);
        } catch (IOException ex) {
            Log.exception(ex);
            Misc.showErrorDialog(Start.getInstance(), ex.getMessage(), "PDF-Export");
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    Log.exception(ex);
                }
            }
        }
    }

    private List<String> toLines(Question q) {
        List<String> lines = new ArrayList<String>();
        lines.add("Frage-Nr: " + q.getId());
        lines.add("Datum: " + (q.getEmailDate() > 0 ? new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(q.getEmailDate())) : ""));
        lines.add("Von: " + nn(q.getFrom()));
        lines.add("An: " + nn(q.getTo()));
        lines.add("Betreff: " + nn(q.getSubject()));
        lines.add("");
        String body = nn(q.getBody());
        if (q.getContentType() != null && q.getContentType().toLowerCase().contains("html")) {
            // br and closing p tags become newlines before the remaining tags are stripped; &amp;
            // is decoded last so text like &amp;lt; ends up as &lt; rather than <.
            body = body.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</p>", "\n").replaceAll("<[^>]*>", "")
                    .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        }
        // The -1 limit keeps trailing empty strings, so blank lines at the end of the body still
        // produce empty lines.
        for (String para : body.replace("\r", "").split("\n", -1)) {
            String rest = para;
            while (rest.length() > CHARS_PER_LINE) {
                // Breaks at the last space at or before index 95; with no such space, or only one
                // at index 0, the line is cut hard at 95 characters, and trim drops the space the
                // next line would start with.
                int cut = rest.lastIndexOf(' ', CHARS_PER_LINE);
                if (cut <= 0) {
                    cut = CHARS_PER_LINE;
                }
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut).trim();
            }
            lines.add(rest);
        }
        return lines;
    }

    private static String nn(String s) {
        return s == null ? "" : s;
    }

    /** A plain PDF 1.4: one Helvetica text page per entry of pages (A4). */
    private void writePdf(List<List<String>> pages, OutputStream target) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<Integer>();
        int n = pages.size();
        // objects: 1 catalog, 2 pages, 3 font, then per page: page object and content stream
        write(pdf, "%PDF-1.4\n");
        // Each offset is taken just before its object is written, giving the byte position the
        // xref table needs; objects are written in number order, so list index plus one is the
        // object number.
        offsets.add(pdf.size());
        write(pdf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets.add(pdf.size());
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Page i is object 4+2i and its content stream 5+2i; two pages give kids 4 0 R 6 0 R
            // and objects up to 7.
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        write(pdf, "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>\nendobj\n");
        offsets.add(pdf.size());
        write(pdf, "3 0 obj\n<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>\nendobj\n");
        for (int i = 0; i < n; i++) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // Helvetica at 10 points with 12-point leading, starting at x=50, y=800; T* after each
            // line moves down one leading.
            write(content, "BT /F1 10 Tf 12 TL 50 800 Td\n");
            for (String line : pages.get(i)) {
                content.write('(');
                content.write(escape(line));
                write(content, ") Tj T*\n");
            }
            write(content, "ET\n");
            offsets.add(pdf.size());
            write(pdf, (4 + 2 * i) + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>\nendobj\n");
            offsets.add(pdf.size());
            // Length must be the byte count of the stream, which is why the content is built in
            // its own buffer first.
            write(pdf, (5 + 2 * i) + " 0 obj\n<< /Length " + content.size() + " >>\nstream\n");
            content.writeTo(pdf);
            write(pdf, "endstream\nendobj\n");
        }
        int xref = pdf.size();
        // The count includes free entry 0, so n pages give 3+2n+1 entries.
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (Integer off : offsets) {
            write(pdf, String.format("%010d 00000 n \n", off));
        }
        write(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(target);
    }

    private static byte[] escape(String line) {
        // Backslashes are doubled before parentheses are escaped, otherwise the added backslashes
        // would be doubled again.
        String s = line.replace("\t", "    ").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        return s.getBytes(WIN_ANSI);
    }

    private static void write(ByteArrayOutputStream out, String s) throws IOException {
        out.write(s.getBytes(WIN_ANSI));
    }
}
