/*
 * Packs bit codes into bytes, least significant bit first, in an in-memory buffer. buf holds the
 * pending bits and off counts them, so only whole bytes reach toByteArray until flush pads the
 * tail with zeros.
 */
package de.zalronix.mediatrix.modules.tools.sff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitOutputStream {
    private int buf=0;
    private int off=0;
    protected int count=0;
    protected ByteArrayOutputStream out;

    public BitOutputStream() {
   out=new ByteArrayOutputStream();
    }

    public void write(int bit) throws IOException {
       bit = bit & 1;
       write(bit,1);
    }

    /**
     * Callers keep code within its low bitCount bits, because all of code is ORed in. For example,
     * off 5 plus a 4-bit code emits one byte and leaves off at 1.
     */
    public void write(int code, int bitCount) throws IOException {
       bitCount+=off;
       code <<= off;
       buf |= code;

       while (bitCount >= 8) {
        out.write(buf & 0xff);
        buf >>=8;
        bitCount-=8;
       }
       off=bitCount& 0x07;

    }

    public void flush () throws IOException {
       if (off>0) {
           write(0,8);
       }
       buf=0;
       off=0;
       count=0;
       out.flush();

    }

    public void close() throws IOException {
   flush();
   out.close();
    }

    public byte[] toByteArray() throws IOException {
   out.flush();
   return out.toByteArray();
    }

    public void reset() throws IOException {
   buf=0;
   off=0;
   count=0;
   out.reset();
    }
}
