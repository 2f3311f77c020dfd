/*
 * Registers one existing file and one file given as text with Dump, then writes a dump zip into a
 * temp folder. It reads every entry into a map from entry name to text and checks what each part
 * holds.
 */
package de.zalronix.mediatrix.modules.tools.dump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import org.junit.Test;

/** Dump writes the diagnostic zip: core dump, the caller's stack, the exception and the files given to it. */
public class DumpTest {

    @Test
    public void writesDiagnosticZip() throws Exception {
        File dir = Files.createTempDirectory("dump").toFile();
        File added = new File(dir, "mapping.txt");
        Files.write(added.toPath(), "mapping".getBytes(StandardCharsets.UTF_8));
        // The entry name used for this file is not checked; the final assertion only requires some
        // entry whose text is mapping.
        Dump.addFile("mapping", added.getPath());
        // This content is expected unchanged under userfiles/created.txt.
        Dump.createFile("created.txt", "created");
        File zip = new File(dir, "dump.zip");
        // The message, the caller name and the exception are expected in coredump.txt,
        // dumpcall.txt and exception.txt.
        Dump.dump(zip.getPath(), "DumpTest", "message", new RuntimeException("failed here"));

        Map<String, String> entries = new HashMap<String, String>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // read returns -1 at the end of each entry; with a non-empty buffer it never
                // returns 0, so > 0 stops exactly there.
                for (int n; (n = in.read(buf)) > 0;) {
                    b.write(buf, 0, n);
                }
                entries.put(e.getName(), new String(b.toByteArray(), StandardCharsets.UTF_8));
            }
        }
        // The key set in the message shows which entries the zip held when the check fails.
        assertTrue(entries.keySet().toString(), entries.get("coredump.txt").contains("message"));
        assertTrue(entries.get("exception.txt").contains("failed here"));
        assertTrue(entries.get("dumpcall.txt").contains("DumpTest"));
        assertEquals("created", entries.get("userfiles/created.txt"));
        assertTrue(entries.keySet().toString(), entries.containsValue("mapping"));
    }
}
