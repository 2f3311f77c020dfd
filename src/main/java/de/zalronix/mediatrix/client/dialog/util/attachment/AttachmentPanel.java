/*
 * Holds a question's attachments in a list model that is filled from the question on construction
 * and written back by datenabgleich. Files picked in the chooser are read fully into memory as new
 * attachments. After each pick, checkAttSize compares the total length of all listed attachments
 * with a limit from the service center settings. The panel starts disabled; enableElements turns
 * it on, and the constructor flags further restrict adding and removing.
 */
package de.zalronix.mediatrix.client.dialog.util.attachment;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.ITextObjectDocumentParent;
import de.zalronix.mediatrix.client.util.Misc;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** List of the attachments of a question, with adding (files) and removing; receives the documents of inserted text modules. */
public class AttachmentPanel extends JPanel implements ITextObjectDocumentParent {

    private static final long serialVersionUID = 1L;

    /** Service center setting: largest total size of the attachments in KB. */
    private static final String MAX_SIZE_KEY = "attachment.maxsize";
    /**
     * Passed as the setting's default, and kept when the setting's value is not a number; 10240 KB
     * is 10 MB.
     */
    private static final long DEFAULT_MAX_SIZE_KB = 10240;

    private final DefaultListModel model = new DefaultListModel();
    private final JList list = new JList(model);
    private final JButton add = new JButton("Hinzufügen");
    private final JButton remove = new JButton("Entfernen");
    private final boolean canAdd;
    private final boolean canRemove;

    public AttachmentPanel(Question question, boolean canAdd, boolean canRemove) {
        super(new BorderLayout());
        this.canAdd = canAdd;
        this.canRemove = canRemove;
        if (question != null && question.getAttachments() != null) {
            for (Attachment att : question.getAttachments()) {
                model.addElement(att);
            }
        }
        list.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            public Component getListCellRendererComponent(JList l, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Attachment att = (Attachment) value;
                // Every model element is cast to Attachment. Sizes show as whole KB rounded down
                // but at least 1, e.g. 500 bytes shows 1 KB and 3000 bytes shows 2 KB.
                String text = att.getFilename() + " (" + Math.max(1, att.getLength() / 1024) + " KB)";
                return super.getListCellRendererComponent(l, text, index, isSelected, cellHasFocus);
            }
        });
        add.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                chooser.setMultiSelectionEnabled(true);
                if (chooser.showOpenDialog(AttachmentPanel.this) == JFileChooser.APPROVE_OPTION) {
                    for (File f : chooser.getSelectedFiles()) {
                        addAttachment(f);
                    }
                    // The size is checked once, after all chosen files are added; an oversized
                    // list only produces a warning, and the files stay listed.
                    checkAttSize();
                }
            }
        });
        remove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int[] rows = list.getSelectedIndices();
                // Removes from the highest selected index down, because removing a lower row first
                // would shift the rows above it; e.g. with rows 1 and 3 selected, 3 goes first,
                // then 1.
                for (int i = rows.length - 1; i >= 0; i--) {
                    model.remove(rows[i]);
                }
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(add);
        buttons.add(remove);
        add(new JScrollPane(list), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        // Starts disabled regardless of canAdd and canRemove, until enableElements is called.
        setElementsEnabled(false);
    }

    private void setElementsEnabled(boolean enabled) {
        list.setEnabled(enabled);
        // The flags can only narrow: a button is enabled only when the panel is enabled and its
        // flag allows it.
        add.setEnabled(enabled && canAdd);
        remove.setEnabled(enabled && canRemove);
    }

    public void enableElements() {
        setElementsEnabled(true);
    }

    public void addAttachment(Attachment att) {
        model.addElement(att);
    }

    /** Reads the file into a new attachment. */
    public void addAttachment(File file) {
        try {
            // Reads the whole file at once. If reading fails, nothing is added and an error is
            // shown, and the remaining files of the selection are still processed.
            byte[] data = Files.readAllBytes(file.toPath());
            Attachment att = new Attachment();
            att.setFilename(file.getName());
            att.setClientFilename(file.getAbsolutePath());
            att.setBuffer(data);
            // The length is taken from the bytes actually read; the renderer and checkAttSize
            // depend on it.
            att.setLength(data.length);
            Misc.initContentType(att, file.getName());
            model.addElement(att);
        } catch (IOException ex) {
            Log.exception(ex);
            Misc.showErrorDialog(this, file.getName() + ": " + ex.getMessage(), "Anhang");
        }
    }

    /** Warns when the attachments together are larger than the service center allows. */
    public boolean checkAttSize() {
        long max = DEFAULT_MAX_SIZE_KB;
        try {
            // The setting is read anew on every check; a non-numeric value is logged, and the
            // 10240 KB default stays.
            max = Long.parseLong(API.getClientAPI().getServiceCenterAPI().getGlobalString(MAX_SIZE_KEY, "" + DEFAULT_MAX_SIZE_KB).trim());
        } catch (NumberFormatException ex) {
            Log.exception(ex);
        }
        long total = 0;
        for (int i = 0; i < model.size(); i++) {
            total += ((Attachment) model.get(i)).getLength();
        }
        // The limit is in KB and the total in bytes: a limit of 10240 allows 10485760 bytes, and
        // one byte more triggers the warning.
        if (total > max * 1024) {
            JOptionPane.showMessageDialog(this, "Die Anhänge sind zusammen " + total / 1024 + " KB groß, erlaubt sind " + max + " KB.",
                    "Anhang", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    /** Writes the listed attachments into the question. */
    public void datenabgleich(Question question) {
        List<Attachment> atts = new ArrayList<Attachment>();
        for (int i = 0; i < model.size(); i++) {
            atts.add((Attachment) model.get(i));
        }
        // Replaces the question's whole attachment list with a new list in the model's current
        // order.
        question.setAttachments(atts);
    }
}
