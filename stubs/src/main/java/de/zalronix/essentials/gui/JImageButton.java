/* Stand-in for the essentials library (outside code): a button with its own look while pressed. */
package de.zalronix.essentials.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ButtonModel;
import javax.swing.JButton;

/** A button that, while pressed, paints a background image and uses its own text colour. */
public class JImageButton extends JButton {

    private static final long serialVersionUID = 1L;

    private Image backGroundImagePressed;
    private Color foreGroundColorPressed;
    /** True while the pressed image is the background: the look and feel then paints no background. */
    private boolean paintingOverImage;

    public void setBackGroundImagePressed(Image image) {
        this.backGroundImagePressed = image;
        repaint();
    }

    public void setForeGroundColorPressed(Color color) {
        this.foreGroundColorPressed = color;
        repaint();
    }

    private boolean isPressedNow() {
        ButtonModel model = getModel();
        return model != null && model.isArmed() && model.isPressed();
    }

    @Override
    public Color getForeground() {
        return foreGroundColorPressed != null && isPressedNow() ? foreGroundColorPressed : super.getForeground();
    }

    @Override
    public boolean isOpaque() {
        return !paintingOverImage && super.isOpaque();
    }

    @Override
    public boolean isContentAreaFilled() {
        return !paintingOverImage && super.isContentAreaFilled();
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (backGroundImagePressed != null && isPressedNow()) {
            g.drawImage(backGroundImagePressed, 0, 0, getWidth(), getHeight(), this);
            paintingOverImage = true;
            try {
                super.paintComponent(g);
            } finally {
                paintingOverImage = false;
            }
        } else {
            super.paintComponent(g);
        }
    }
}
