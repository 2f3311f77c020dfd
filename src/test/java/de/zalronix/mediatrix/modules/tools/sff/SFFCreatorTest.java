package de.zalronix.mediatrix.modules.tools.sff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;

/** An image becomes an SFF fax file: file header, one 1728x2256 MH page per 2256 rows, end mark. */
public class SFFCreatorTest {

    @Test
    public void writesFaxFileOfTwoPages() throws Exception {
        BufferedImage img = new BufferedImage(400, 3000, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 3000);
        g.setColor(Color.BLACK);
        g.fillRect(10, 10, 100, 2900);
        g.dispose();
        File out = File.createTempFile("fax", ".sff");
        new SFFCreator(out).writeToFile(img);

        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("Sfff", new String(b.array(), 0, 4, "US-ASCII"));
        assertEquals(0x14, b.getShort(10));
        // first page header right after the file header
        assertEquals(0xFE, b.get(0x14) & 0xFF);
        assertEquals(0x10, b.get(0x15));
        assertEquals(1728, b.getShort(0x1A));
        assertEquals(2256, b.getShort(0x1C));
        int len = b.limit();
        assertTrue(len > 0x24 + 2256);
        // the document ends with a page signature of length 0
        assertEquals(0xFE, b.get(len - 2) & 0xFF);
        assertEquals(0, b.get(len - 1));
    }
}
