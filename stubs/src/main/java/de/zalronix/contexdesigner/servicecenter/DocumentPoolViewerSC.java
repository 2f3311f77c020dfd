/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contexdesigner.servicecenter;

import de.zalronix.contex.dbo.designer.Designer_documentpool;
import de.zalronix.contex.impl.document.CDocumentContainer;
import de.zalronix.contex.interfaces.document.CDocument;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
 * Modal viewer of a document pool row: the titles of its documents and its process parameters.
 * After it closes, {@link #save} tells whether the operator saved the parameters into the row.
 */
public class DocumentPoolViewerSC extends JDialog {

    private static final long serialVersionUID = 1L;

    public boolean save;

    private final JTextArea txParameterValue = new JTextArea(10, 40);
    private final JButton saveButton = new JButton("Save");

    public DocumentPoolViewerSC(final Designer_documentpool pool, CDocumentContainer<CDocument> container) {
        setModal(true);
        setTitle("Document " + pool.getId());
        DefaultListModel<String> titles = new DefaultListModel<String>();
        if (container != null) {
            for (CDocument document : container) {
                titles.addElement(document.getTitle());
            }
        }
        txParameterValue.setText(pool.getParameter());
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pool.setParameter(txParameterValue.getText());
                save = true;
                dispose();
            }
        });
        JButton close = new JButton("Close");
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(saveButton);
        buttons.add(close);
        setLayout(new BorderLayout());
        add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(new JList<String>(titles)), new JScrollPane(txParameterValue)),
                BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(null);
    }

    public JTextComponent getTxParameterValue() {
        return txParameterValue;
    }

    public void setSaveButtonEnabled(boolean enabled) {
        saveButton.setEnabled(enabled);
    }
}
