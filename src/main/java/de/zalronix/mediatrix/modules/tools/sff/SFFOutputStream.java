package de.zalronix.mediatrix.modules.tools.sff;

import java.io.IOException;

/**
 * Writes the records of an SFF page: one gray byte per pixel in, one modified Huffman coded line
 * record per line out (length byte 1..216, or 0 and a little endian short, then the data). Runs of
 * blank lines are written as white skip records (217..253 = 1..37 lines).
 */
public class SFFOutputStream {
    /** gray values below this are black */
    private static final int THRESHOLD = 128;
    private static final int MAXLINEBYTES = 216;
    private static final int WHITESKIP = 216;
    private static final int MAXSKIP = 37;

    private final LittleEndianOut out;
    private final int width;
    private final ModifiedHuffmanOutput coder = new ModifiedHuffmanOutput();

    public SFFOutputStream(LittleEndianOut out, int width) {
        this.out = out;
        this.width = width;
    }

    public void write(byte[] data) throws IOException {
        write(data, 0, data.length);
    }

    /**
     * Writes len/width lines starting at off.
     */
    public void write(byte[] data, int off, int len) throws IOException {
        int blank = 0;
        for (int line = off; line + width <= off + len; line += width) {
            if (isBlank(data, line)) {
                blank++;
                continue;
            }
            writeSkip(blank);
            blank = 0;
            writeLine(data, line);
        }
        writeSkip(blank);
    }

    private boolean isBlank(byte[] data, int start) {
        for (int x = 0; x < width; x++) {
            if ((data[start + x] & 0xff) < THRESHOLD) {
                return false;
            }
        }
        return true;
    }

    private void writeSkip(int lines) throws IOException {
        while (lines > 0) {
            int n = Math.min(lines, MAXSKIP);
            out.write(WHITESKIP + n);
            lines -= n;
        }
    }

    private void writeLine(byte[] data, int start) throws IOException {
        coder.reset();
        boolean black = false;
        int run = 0;
        for (int x = 0; x < width; x++) {
            boolean pixelBlack = (data[start + x] & 0xff) < THRESHOLD;
            if (pixelBlack != black) {
                coder.write(run);
                run = 0;
                black = pixelBlack;
            }
            run++;
        }
        coder.write(run);
        coder.flush();
        byte[] code = coder.toByteArray();
        if (code.length <= MAXLINEBYTES) {
            out.write(code.length);
        } else {
            out.write(0);
            out.writeShort(code.length);
        }
        out.write(code);
    }
}
