/*
 * Lays out text in a hidden window so its wrapped size can be measured and the text painted into
 * any Graphics2D, as SFFCreator does to build a page bitmap.
 */
package de.zalronix.mediatrix.modules.tools.sff;

import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.HeadlessException;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class SFFTextRenderer extends JFrame{
    BorderLayout borderLayout1 = new BorderLayout();
    JScrollPane jScrollPane1 = new JScrollPane();
    JTextArea taText = new JTextArea();

    public SFFTextRenderer(String text) throws HeadlessException {
        super();
        // Showing and then hiding the frame makes its components displayable, so pack and the
        // preferred size use real font metrics. Any failure is logged, not thrown.
        try {
            jbInit();
            taText.setText(text);
            setVisible(true);
            setVisible(false);
            pack();
        }
        catch (Exception e) {
            Log.exception(e,true);
        }
    }
    /**
     * Returns the preferred size of the JTextArea itself, not of the
     * surrounding JScrollPane.
     * @return the size
     */
    public Dimension getNeededSize() {
        return taText.getPreferredSize();
    }
    public void render(Graphics2D g) {
        taText.paint(g);
    }

  private void jbInit() throws Exception {
    getContentPane().setLayout(borderLayout1);
    taText.setFont(new Font("Dialog",Font.PLAIN,24));
    taText.setText("");
    // The 78 columns fix the preferred width, and with word wrap on, the preferred height grows
    // with the number of wrapped lines.
    taText.setColumns(78);
    taText.setLineWrap(true);
    taText.setWrapStyleWord(true);
    getContentPane().add(jScrollPane1, BorderLayout.CENTER);
    jScrollPane1.getViewport().add(taText, null);
  }
}
