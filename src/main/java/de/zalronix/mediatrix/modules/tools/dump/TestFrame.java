/*
 * Manual demo of the dump tools. It shows a frame with a text area, registers it under the name
 * TestFrame, adds the file named by the second argument and creates four text files. It then
 * writes an archive to the path in the first argument and exits, so it needs at least two
 * arguments.
 */
package de.zalronix.mediatrix.modules.tools.dump;

import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.awt.BorderLayout;
import java.awt.HeadlessException;

import javax.swing.JFrame;
import javax.swing.JTextArea;

public class TestFrame extends JFrame {

        JTextArea jTextArea1 = new JTextArea();

        public TestFrame() throws HeadlessException {
                try
                {
                  jbInit();

                }
                catch ( Exception e )
                {
                  Log.exception(e, true);
                }
        }

        private void jbInit() throws Exception {
                jTextArea1.setText("jTextArea1");
                getContentPane().add(jTextArea1, BorderLayout.CENTER);
        }

        public String dump() {
          return "Dies ist ein Testdump";
        }

        public static void main(String[] s) {
                TestFrame f = new TestFrame();
                Dump.register("TestFrame", f);
                // pack gives the frame a size before the dump, so its content pane can be captured
                // as TestFrame.jpg.
                f.pack();
                f.setVisible(true);

                Dump.addFile( "ptme.txt", s[1] );
                Dump.createFile("test1.txt", "Dies ist test 1");
                Dump.createFile("test2.txt", "Dies ist test 2");
                Dump.createFile("test3.txt", "Dies ist test 3");
                Dump.createFile("test4.txt", "Dies ist test 4");

                Dump.dump( s[0], "TestFrame Caller", "Dies ist ein Test", new RuntimeException("Bla") );

                // Ends the JVM, which the visible frame would otherwise keep running.
                System.exit(0);
        }
}
