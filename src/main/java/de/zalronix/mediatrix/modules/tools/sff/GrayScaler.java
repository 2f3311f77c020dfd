package de.zalronix.mediatrix.modules.tools.sff;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Converts any image to an 8 bit gray image (TYPE_BYTE_GRAY); transparent parts become white.
 */
public class GrayScaler {

    public static BufferedImage filter(BufferedImage image) {
        BufferedImage gray = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = gray.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, gray.getWidth(), gray.getHeight());
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return gray;
    }
}
