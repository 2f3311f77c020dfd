/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.impl.questionflow;

import de.zalronix.contex.interfaces.designer.IFlowEngine;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JViewport;

/**
 * Runs an interactive ("Question Answer") flow: shows the flow's message in the show port and
 * offers a stop button, which hands over to the stop listener.
 */
public class QuestionFlowController {

    private IFlowEngine engine;
    private JViewport showPort;
    private ActionListener stopActionListener;
    private String result;
    private final JTextArea messageArea = new JTextArea();
    private final JPanel controllerPanel = new JPanel();

    public QuestionFlowController() {
        messageArea.setEditable(false);
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);
        JButton stop = new JButton("Stop");
        stop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (stopActionListener != null) {
                    stopActionListener.actionPerformed(e);
                }
            }
        });
        controllerPanel.add(stop);
    }

    public void setStopActionListener(ActionListener stopActionListener) {
        this.stopActionListener = stopActionListener;
    }

    public void setShowPort(JViewport showPort) {
        this.showPort = showPort;
    }

    public JComponent getControllerPanel() {
        return controllerPanel;
    }

    public IFlowEngine getEngine() {
        return engine;
    }

    public void setEngine(IFlowEngine engine) {
        this.engine = engine;
    }

    /** The message the flow ended with, or null. */
    public String getResult() {
        return result;
    }

    /** Runs the flow and shows its message. */
    public void start() throws Exception {
        result = engine.execute().getMessage();
        messageArea.setText(result == null ? "" : result);
        if (showPort != null) {
            showPort.setView(messageArea);
        }
    }
}
