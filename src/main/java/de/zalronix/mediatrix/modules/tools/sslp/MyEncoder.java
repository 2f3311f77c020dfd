/*
 * Encodes a stream by adding each byte's position to it modulo 256 and decodes by subtracting that
 * position. For example, byte 250 at position 10 encodes to 4 and decodes back to 250. Both
 * methods buffer the whole input in memory and write it out only when the input ends.
 */
package de.zalronix.mediatrix.modules.tools.sslp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MyEncoder implements Encoder {

    @Override
    public void encode(InputStream in, OutputStream out) throws IOException {
        int i;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int index = 0;
        for (;;) {
            i = in.read();
            if (i == -1) {
                byte[] data = bytes.toByteArray();
                out.write(data);
                return;
            }

            i += index;
            i = (i % 256);
            bytes.write(i);
            index++;
        }

    }

    @Override
    public void decode(InputStream in, OutputStream out) throws IOException {
        int i;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int index = 0;
        for (;;) {
            i = in.read();
            if (i == -1) {
                byte[] data = bytes.toByteArray();
                out.write(data);
                return;
            }

            i -= index;
            // A result below zero leaves a negative remainder, for example 4 - 10 gives -6.
            // ByteArrayOutputStream.write keeps only the low eight bits of that, which give 250.
            i = (i % 256);
            bytes.write(i);
            index++;
        }

    }

}
