/*
 * Turns an image into black and white. It is first made gray, then one global threshold is picked
 * from its histogram, and each pixel below that threshold becomes black while the rest become
 * white.
 */
package de.zalronix.mediatrix.modules.tools.sff;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class DitherUtil {
    static final int BWHITE=0xff;
    static final int BBLACK=0x00;

    /** calc threshold with maximum variance
     *
     * @param px int[]
     * @return int
     */
    private static int threshold (int[] px) {
        // Histogram; each entry of px must be 0 to 255, or the increment throws.
        int[] p = new int[256];
        int N = px.length;
        int k, max;
        double smax, sigma;  //sigma squared
        int omega; long mue, muet; //omega
        for (int i=0; i<256; i++) {
            p[i]=0;
        }
        for (int i=0; i < N; i++) {
            p[px[i]]++;
        }
        muet=0;
        for (k=1; k<=256; k++) {
            muet+= (long)k * p[k-1];
        }
        omega=0; mue = 0;
        smax = 0;
        max = 0;
        sigma = 0.0;
        // Value k stands for sample k-1, and sigma is the between-class variance of splitting
        // there; the first strict maximum wins. An empty or full lower class gives 0/0, a NaN that
        // never passes the comparison.
        for (k = 1; k <= 256; k++) {
            omega += p[k-1];
            mue += (long)k * p[k-1];
            sigma = (double)muet * omega / N;
            sigma -= mue;
            sigma *= sigma;
            sigma /= omega * (1.0 - (double)omega / N);
            if (smax < sigma) {
                smax = sigma; max = k - 1;
            }
        }
        // Falls back to 160 when no split beats zero, as in an image of a single gray value. It
        // also does so when the best split is at value 0.
        if(max==0) {
            max = 160;
        }
        return (max);
    }
    /** convert an image to a monochrome image
     *
     * @param image BufferedImage
     * @return BufferedImage
     */
    public static BufferedImage filter(BufferedImage image) {
        int w=image.getWidth();
        int h=image.getHeight();
        int size=w*h;
        BufferedImage src=GrayScaler.filter(image);
        WritableRaster swr=src.getRaster();
        BufferedImage dest=new BufferedImage(w,h,BufferedImage.TYPE_BYTE_BINARY);
        WritableRaster dwr=dest.getRaster();

        int pixel;
        int[] px=null;
        px=swr.getPixels(0,0,w,h,px);
        int th=threshold(px);
        for(int y=0;y<h;y++) {
            for(int x=0;x<w;x++) {
                pixel=swr.getSample(x,y,0);
                pixel= (pixel < th) ? BBLACK : BWHITE;
                dwr.setSample(x,y,0,pixel);
            }
        }
        return dest;
    }
}
