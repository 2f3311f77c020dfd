/* Stand-in for the client's main library (outside code): shows an exception to the user. */
package de.zalronix.main;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Shows an exception in an error dialog: its message, and its stack trace to scroll through. */
public final class ExceptionHandler {

    private ExceptionHandler() {
    }

    public static void displayException(Component parent, Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        JTextArea traceArea = new JTextArea(trace.toString());
        traceArea.setEditable(false);
        traceArea.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(traceArea);
        scroll.setPreferredSize(new Dimension(600, 250));

        String message = throwable.getLocalizedMessage() != null ? throwable.getLocalizedMessage()
                : throwable.getClass().getName();
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.add(new JLabel(message), BorderLayout.NORTH);
        panel.add(scroll, BorderLayout.CENTER);
        JOptionPane.showMessageDialog(parent, panel, throwable.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
    }
}
