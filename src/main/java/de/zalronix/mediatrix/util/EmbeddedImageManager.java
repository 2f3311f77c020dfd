package de.zalronix.mediatrix.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

import de.zalronix.mediatrix.api.interfaces.IEditorContainer;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextDocument;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Question;

/**
 * Verwaltet in HTML-Texten eingebettete Bilder: die Quellen der img-Tags, temporaere Kopien der
 * Bilddateien und die Zuordnung zu Anhaengen bzw. Dokumenten (ueber den Dateinamen).
 */
public class EmbeddedImageManager {

    private static final Pattern IMG_SRC = Pattern.compile("(<img\\b[^>]*?\\bsrc\\s*=\\s*)([\"'])(.*?)\\2",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final String PREFIX = "emb_img_";
    private static final File TMP_DIR = new File(System.getProperty("java.io.tmpdir"), "mxembedded");
    private static final EmbeddedImageManager INSTANCE = new EmbeddedImageManager();

    private final Set<String> imgSet = new LinkedHashSet<String>();
    private final Map<String, byte[]> buffers = new HashMap<String, byte[]>();

    public static EmbeddedImageManager getInstance() {
        return INSTANCE;
    }

    /** @return der Dateiname am Ende eines Pfads oder einer URL, ohne Query */
    public static String getFileName(String path) {
        String p = path;
        int q = p.indexOf('?');
        if (q >= 0) {
            p = p.substring(0, q);
        }
        int slash = Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
        return slash >= 0 ? p.substring(slash + 1) : p;
    }

    /** Wandelt eine file:-URL in einen Pfad; andere Quellen bleiben wie sie sind. */
    private static String toPath(String src) {
        if (src.toLowerCase().startsWith("file:")) {
            try {
                return new File(new URI(src)).getPath();
            } catch (Exception e) {
                return src.substring(5);
            }
        }
        return src;
    }

    /** Sammelt die Quellen der img-Tags (die bisherigen werden verworfen). */
    public void parseImgTags(String html) {
        parseImgTags(html, false, false);
    }

    /**
     * @param append true: zu den bisher gesammelten Quellen hinzufuegen
     * @param onlyEmbedded true: nur eingebettete Bilder (Dateiname beginnt mit emb_img_)
     */
    public void parseImgTags(String html, boolean append, boolean onlyEmbedded) {
        if (!append) {
            imgSet.clear();
        }
        if (html == null) {
            return;
        }
        Matcher m = IMG_SRC.matcher(html);
        while (m.find()) {
            String path = toPath(m.group(3));
            if (!onlyEmbedded || getFileName(path).contains(PREFIX)) {
                imgSet.add(path);
            }
        }
    }

    public Set<String> getImgSet() {
        return imgSet;
    }

    /**
     * Prueft, ob ein gesammeltes Bild zum Dokumentnamen gehoert (gleicher Dateiname oder ein
     * Dateiname, der auf ihn endet); sb bekommt dann den Dateinamen aus dem Tag.
     */
    public boolean checkPathInImgSet(String name, StringBuilder sb) {
        for (String path : imgSet) {
            String fileName = getFileName(path);
            if (fileName.equals(name) || fileName.endsWith(name)) {
                sb.append(fileName);
                return true;
            }
        }
        return false;
    }

    /** Merkt sich die Inhalte der Dokumente unter ihrem Namen. */
    public void addBuffer(List<? extends ITextDocument> documents) {
        for (ITextDocument doc : documents) {
            if (doc.getBuffer() != null) {
                buffers.put(doc.getName(), doc.getBuffer());
            }
        }
    }

    /**
     * Schreibt die gemerkten Bilder in das temporaere Verzeichnis und laesst die img-Tags mit
     * gleichem Dateinamen darauf zeigen.
     * @param useCid true: statt auf die Datei auf "cid:Dateiname" zeigen
     */
    public String checkEmbeddedFiles(String html, boolean useCid) {
        if (html == null) {
            return null;
        }
        Matcher m = IMG_SRC.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = getFileName(toPath(m.group(3)));
            String src = m.group(3);
            byte[] data = buffers.get(name);
            if (data != null) {
                if (useCid) {
                    src = "cid:" + name;
                } else {
                    try {
                        TMP_DIR.mkdirs();
                        File file = new File(TMP_DIR, name);
                        FileUtils.writeByteArrayToFile(file, data);
                        src = file.toURI().toString();
                    } catch (IOException e) {
                        // the tag keeps its old source
                    }
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + m.group(2) + src + m.group(2)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Kopiert eine Bilddatei in das temporaere Verzeichnis, unter einem eindeutigen Namen mit dem
     * Praefix emb_img_; gelingt das nicht, wird die Datei selbst zurueckgegeben.
     */
    public File createTmpFile(File file) {
        try {
            TMP_DIR.mkdirs();
            File copy = new File(TMP_DIR, PREFIX + System.currentTimeMillis() + "_" + file.getName());
            FileUtils.copyFile(file, copy);
            return copy;
        } catch (IOException e) {
            return file;
        }
    }

    /** Loescht die temporaeren Bilddateien. */
    public static void deleteTmp() {
        File[] files = TMP_DIR.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /**
     * Sucht im Text ein img-Tag, dessen Quelle den Dateinamen hat; sb bekommt die Quelle.
     */
    public static boolean checkBodyForPath(String body, String fileName, StringBuilder sb) {
        if (body == null || fileName == null) {
            return false;
        }
        Matcher m = IMG_SRC.matcher(body);
        while (m.find()) {
            if (getFileName(toPath(m.group(3))).equals(fileName)) {
                sb.append(m.group(3));
                return true;
            }
        }
        return false;
    }

    /** @return Id des Anhangs mit dem Dateinamen des Pfads, sonst -1 */
    public static int getAttachmentIdForImagePath(String path, List<Attachment> attachments) {
        String name = getFileName(toPath(path));
        for (Attachment att : attachments) {
            if (name.equals(att.getFilename())) {
                return att.getId();
            }
        }
        return -1;
    }

    /** Ersetzt Verweise "cid:..." auf eingebettete Anhaenge durch deren Dateinamen. */
    public static String replaceImagesInBody(String body, List<Attachment> attachments) {
        if (body == null) {
            return null;
        }
        String result = body;
        for (Attachment att : attachments) {
            String info = att.getEmbeddedInfo();
            if (info != null && !info.isEmpty() && att.getFilename() != null) {
                result = result.replace("cid:" + info, att.getFilename());
            }
        }
        return result;
    }

    /**
     * Uebernimmt den HTML-Text des Editors in die Frage; img-Quellen auf lokale Dateien werden
     * durch den Dateinamen ersetzt (die Dateien sind Anhaenge der Frage und werden beim Versand
     * eingebettet).
     */
    public static void replaceBodyForEmbeddedImage(IEditorContainer editor, Question question) {
        if (!editor.isHtml()) {
            return;
        }
        Matcher m = IMG_SRC.matcher(editor.getText());
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String src = m.group(3);
            String path = toPath(src);
            if (!src.equals(path) || new File(path).isAbsolute()) {
                src = getFileName(path);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + m.group(2) + src + m.group(2)));
        }
        m.appendTail(sb);
        question.setBody(sb.toString());
    }
}
