/*
 * A small Swing window for trying the restart mechanism. main registers an ARSFProvider under the
 * name "ARSFTest" and then shows a frame whose Exit button ends the process. Ending the process
 * closes the provider's socket, which makes a running ARSFThread for that name run its reboot
 * script.
 */
package de.zalronix.mediatrix.modules.tools.arsf;

import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JFrame;

public class ARSFTest extends JFrame {
  JButton jButton1 = new JButton();
  public ARSFTest() {
    try {
      jbInit();
    }
    catch(Exception e) {
      Log.exception(e, true);
    }
  }
  private void jbInit() throws Exception {
    this.jButton1.setText("Exit");
    this.jButton1.addActionListener(new de.zalronix.mediatrix.modules.tools.arsf.ARSFTest_jButton1_actionAdapter(this));
    this.getContentPane().add(jButton1, BorderLayout.CENTER);
  }

  void jButton1_actionPerformed(ActionEvent e) {
    System.exit(0);
  }

  public static void main(String[] args) {
    // Needs an arsf entry named ARSFTest in the config; otherwise it only logs that ARSF is
    // unavailable.
    new ARSFProvider("ARSFTest");
    ARSFTest st = new ARSFTest();
    st.pack();
    st.setVisible(true);
  }
}
