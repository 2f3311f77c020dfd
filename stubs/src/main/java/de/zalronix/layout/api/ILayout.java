/* Stand-in for the layout library (outside code): named images, icons and colours of the UI. */
package de.zalronix.layout.api;

import java.awt.Color;
import java.awt.Image;

import javax.swing.Icon;

/** Named images, icons, colours and raw image resources of the UI. */
public interface ILayout {

    Image getImage(String key);

    Icon getIcon(String key);

    Color getColor(String key);

    /** The image file of the key as bytes. */
    byte[] getResource(String key);
}
