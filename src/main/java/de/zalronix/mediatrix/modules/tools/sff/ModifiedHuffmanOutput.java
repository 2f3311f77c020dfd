/*
 * Encodes alternating white and black runs as Modified Huffman codes into the inherited bit
 * buffer. Each write(int) takes the next run, and the first run after construction or reset is
 * white.
 */
package de.zalronix.mediatrix.modules.tools.sff;

import java.io.IOException;

public class ModifiedHuffmanOutput extends BitOutputStream implements ModHuffmanTable{
    protected int state=0;

    public ModifiedHuffmanOutput () {
   super();
   state=WHITE;
    }

    public void reset () throws IOException {
   super.reset();
   state=WHITE;
    }

    public int getState () {
   return state;
    }

    public void write (int runlen) throws IOException {
   if (state==WHITE) {
       writeWhite(runlen);
       state=BLACK;
   } else {
       writeBlack(runlen);
       state=WHITE;
   }
    }

    private void writeWhite (int runlen) throws IOException {
   int[] rle;
   int makeup;

   // Runs too long for one makeup code are cut by MAXCHUNK with a 12-bit code. A makeup code then
   // covers the multiples of 64 and a terminating code the rest; for example, 200 uses makeup row
   // 2 and terminating row 8.
   while (runlen>MAXCHUNK+63) {
       write(0xf80,12); // makeup code for MAXCHUNK
       runlen-=MAXCHUNK;
   }
   if (runlen>63) {
       makeup=(runlen/64)-1;
       rle=makeUpWhite[makeup];
       write(rle[0],rle[2]);
   }
   rle=termWhite[runlen%64];
   write(rle[0],rle[2]);
    }

    private void writeBlack (int runlen) throws IOException {
   int[] rle;
   int makeup;

   while (runlen>MAXCHUNK+63) {
       write(0xf80,12); // makeup code for MAXCHUNK
       runlen-=MAXCHUNK;
   }
   if (runlen>63) {
       makeup=(runlen/64)-1;
       rle=makeUpBlack[makeup];
       write(rle[0],rle[2]);
   }
   rle=termBlack[runlen%64];
   write(rle[0],rle[2]);
    }
}
