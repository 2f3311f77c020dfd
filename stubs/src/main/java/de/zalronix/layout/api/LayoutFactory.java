/* Stand-in for the layout library (outside code): named images, icons and colours of the UI. */
package de.zalronix.layout.api;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

/**
 * Gives the layout. Images are read from the class path at {@code /de/zalronix/layout/images/KEY.png}
 * (or {@code .gif}); a key without a file gets a blank 16x16 image.
 */
public final class LayoutFactory {

    private static final ILayout LAYOUT = new ClassPathLayout();

    private LayoutFactory() {
    }

    public static ILayout getLayout() {
        return LAYOUT;
    }

    private static final class ClassPathLayout implements ILayout {

        private static final String IMAGE_PATH = "/de/zalronix/layout/images/";
        private static final String[] SUFFIXES = { ".png", ".gif" };

        private final Map<String, byte[]> resources = new ConcurrentHashMap<String, byte[]>();
        private final Map<String, Color> colors = new HashMap<String, Color>();

        ClassPathLayout() {
            colors.put("WHITE", Color.WHITE);
            colors.put("BLACK", Color.BLACK);
            colors.put("GRAU2", new Color(235, 235, 235));
            colors.put("MARKED", new Color(255, 255, 180));
            colors.put("BACKGROUND", Color.WHITE);
            colors.put("PANEL_BACKGROUND", new Color(238, 238, 238));
            colors.put("SELECTION_BACKGROUND", new Color(184, 207, 229));
            colors.put("SELECTION_FOREGROUND", Color.BLACK);
        }

        public Image getImage(String key) {
            return new ImageIcon(getResource(key)).getImage();
        }

        public Icon getIcon(String key) {
            return new ImageIcon(getResource(key));
        }

        /** A known colour, else the look and feel's colour of that name, else null. */
        public Color getColor(String key) {
            Color color = colors.get(key);
            return color != null ? color : UIManager.getColor(key);
        }

        public byte[] getResource(String key) {
            byte[] data = resources.get(key);
            if (data == null) {
                data = load(key);
                resources.put(key, data);
            }
            return data;
        }

        private byte[] load(String key) {
            try {
                for (String suffix : SUFFIXES) {
                    InputStream in = LayoutFactory.class.getResourceAsStream(IMAGE_PATH + key + suffix);
                    if (in != null) {
                        try {
                            return readAll(in);
                        } finally {
                            in.close();
                        }
                    }
                }
                return blankImage();
            } catch (IOException e) {
                throw new IllegalStateException("cannot read image " + key, e);
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }

        private static byte[] blankImage() throws IOException {
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }
    }
}
