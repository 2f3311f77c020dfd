package de.zalronix.mediatrix.modules.tools.sff;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes bytes, shorts and ints in little endian order (the byte order of SFF). Unbuffered: every
 * write goes straight to the underlying stream.
 */
public class LittleEndianOut extends FilterOutputStream {

    public LittleEndianOut(OutputStream out) {
        super(out);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void writeShort(int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >>> 8) & 0xff);
    }

    public void writeInt(int value) throws IOException {
        writeShort(value & 0xffff);
        writeShort((value >>> 16) & 0xffff);
    }
}
