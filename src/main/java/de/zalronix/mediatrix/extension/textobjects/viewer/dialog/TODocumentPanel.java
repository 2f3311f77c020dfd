package de.zalronix.mediatrix.extension.textobjects.viewer.dialog;

import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextDocument;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.client.util.Misc;
import de.zalronix.mediatrix.extension.textobjects.interfaces.ITOInternalPanel;
import de.zalronix.mediatrix.extension.textobjects.viewer.SelfServicePanel;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Anzeige und Pflege der Dokumente eines einzelnen Textobjektes.
 */
public class TODocumentPanel extends JPanel implements ITOInternalPanel {

    /**
     * Layout für das gesamte JPanel.
     */
    private final BorderLayout borderLayout1 = new BorderLayout();
    /**
     * Layout für das Panel mit der Liste der Dokumente und den Buttons.
     */
    private final GridBagLayout gridBagLayout3 = new GridBagLayout();
    /**
     * Panel für die Anzeige der Liste, mit den Buttons.
     */
    private final JPanel jPanel3 = new JPanel();
    /**
     * ScrollPane für die Liste.
     */
    private final JScrollPane jScrollPane3 = new JScrollPane();
    /**
     * Button zum hinzufügen weiterer Dokumente.
     */
    private final JButton jButtonAddAttachment = new JButton();
    /**
     * Button zum löschen von Dokumenten aus der Liste.
     */
    private final JButton jButtonDeleteAttachment = new JButton();
    /**
     * Dummy-Label für die Formatierung.
     */
    private final JLabel jLabelDummy = new JLabel();
    /**
     * Button für die "Speichere als"-Funktion auf die Dokumente.
     */
    private final JButton jButtonStore = new JButton();
    /**
     * ListModel für die Dokumenten-Liste.
     */
    private final DefaultListModel listModel = new DefaultListModel();
    /**
     * Liste der Dokumente, die zu dem gewählten Textobjekt gehören.
     */
    private final JList jList1 = new JList(listModel);
    /**
     * ID des Typs des anzuzeigenden Textobjektes.
     */
    private int typ = 0;
    /**
     * ID des anzuzeigenden Objektes.
     */
    private int parentID = 0;

    private final SelfServicePanel parent;

    /**
     * DocumentsPanel.
     *
     * @param typ ID des Typs des anzuzeigenden Textobjektes.
     */
    public TODocumentPanel(int typ, SelfServicePanel parent) {
    	this.parent = parent;
        // Both typ and parentID are passed to every loadDocument call; parentID stays 0 until
        // setParentID is called.
        this.typ = typ;
        jbInit();
        initNames();
    }

    /**
     * Setzt die Namen der Komponenten.
     */
    private void initNames() {
        setName("textobjectdocument");
        jList1.setName("textobject_documentlist");
        jButtonAddAttachment.setName("textobject_adddocument");
        jButtonDeleteAttachment.setName("textobject_deletedocument");
        jButtonStore.setName("textobject_storedocument");
    }

    /**
     * Setzt die ID des Objekts.
     *
     * @param id der ID des Objekts
     */
    public void setParentID(int id) {
        // Must be set before a document is opened or stored, since loadDocument receives this ID
        // together with typ.
        parentID = id;
    }

    /**
     * Baut die Komponenten auf und verknüpft die Listener.
     */
    void jbInit() {
        setLayout(borderLayout1);
        add(jPanel3, BorderLayout.CENTER);
        jPanel3.setLayout(gridBagLayout3);
        // The list spans rows 0 to 3 of column 0 and takes all extra space; the add, delete and
        // store buttons sit in column 1, rows 0 to 2.
        jPanel3.add(jScrollPane3, new GridBagConstraints(0, 0, 1, 4, 1.0, 1.0
                                  , GridBagConstraints.CENTER,
                                  GridBagConstraints.BOTH,
                                  new Insets(2, 2, 2, 2), 0, 0));
        jPanel3.add(jButtonAddAttachment, new GridBagConstraints(1, 0, 1, 1,
                0.0, 0.0
                , GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        jPanel3.add(jButtonDeleteAttachment, new GridBagConstraints(1, 1, 1, 1,
                0.0, 0.0
                , GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        // The empty label in row 3 has weighty 1.0 and fills vertically, which pushes the three
        // buttons to the top of column 1.
        jPanel3.add(jLabelDummy, new GridBagConstraints(1, 3, 1, 1, 0.0, 1.0
                                 , GridBagConstraints.CENTER,
                                 GridBagConstraints.VERTICAL,
                                 new Insets(0, 0, 0, 0), 0, 0));
        jPanel3.add(jButtonStore, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
                                  , GridBagConstraints.CENTER,
                                  GridBagConstraints.NONE,
                                  new Insets(5, 5, 5, 5), 0, 0));
        jScrollPane3.getViewport().add(jList1, null);
        // Single selection fits the handlers, which only ever read getSelectedValue.
        jList1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jList1.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                jList1_mouseClicked(e);
            }
        });
        jButtonAddAttachment.setIcon(LayoutFactory.getLayout().getIcon("MX_TREEPLUS"));
        jButtonAddAttachment.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                jButtonAddAttachment_actionPerformed(e);
            }
        });
        Misc.fixButtonSize(jButtonAddAttachment);
        jButtonDeleteAttachment.setIcon(LayoutFactory.getLayout().getIcon("TRASHCAN"));
        jButtonDeleteAttachment.setRolloverIcon(LayoutFactory.getLayout().getIcon("TRASHCAN_OVER"));
        jButtonDeleteAttachment.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                jButtonDeleteAttachment_actionPerformed(e);
            }
        });
        Misc.fixButtonSize(jButtonDeleteAttachment);
        jLabelDummy.setText("");
        jButtonStore.setIcon(LayoutFactory.getLayout().getIcon("SAVE_SMALL"));
        jButtonStore.setRolloverIcon(LayoutFactory.getLayout().getIcon("SAVE_SMALL_OVER"));
        jButtonStore.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                jButtonStore_actionPerformed(e);
            }
        });
        Misc.fixButtonSize(jButtonStore);
    }

    /**
     * Datenabgleich zwischen Liste in Controller (Quelle) und Liste in Anzeige (Ziel).
     *
     * @param liste die Liste
     *
     * @return Liste mit den Dokumenten
     */
    public List<ITextDocument> datenabgleich(List<ITextDocument> liste) {
        // Keeps the displayed documents that are not in liste, in display order, then appends all
        // of liste, with equals deciding matches. For example, display [A, B, C] and liste [B, D]
        // give [A, C, B, D].
        List<ITextDocument> liste3 = new Vector(Arrays.asList(listModel.toArray()));
        liste3.removeAll(liste);
        liste3.addAll(liste);
        return liste3;
    }

    /**
     * Getter für listModel.
     *
     * @return das Model
     */
    public DefaultListModel getListModel() {
        return listModel;
    }

    /**
     * Befüllt das Model für die Anzeige.
     *
     * @param liste Liste aller Dokumente des Objektes.
     */
    public void filterDocumentsToView(List<ITextDocument> liste) {
        // Works on a copy of liste, and a null liste throws before the model is touched.
        List<ITextDocument> list3 = new ArrayList(Arrays
                .asList(liste.toArray()));
        List<ITextDocument> list2 = new ArrayList<ITextDocument>();
        for (ITextDocument dat2 : list3) {
            // Documents marked for deletion stay in the source list but are never shown.
            if (!dat2.isDelete()) {
                list2.add(dat2);
            }
        }
        // The model is cleared only after filtering, so an empty liste leaves an empty display.
        listModel.clear();
        for (ITextDocument dat : list2) {
            listModel.addElement(dat);
        }
    }

    /**
     *  Buttons deaktivieren.
     */
    public void disableElements() {
        jButtonAddAttachment.setEnabled(false);
        jButtonDeleteAttachment.setEnabled(false);
        jButtonStore.setEnabled(false);
    }

    /**
     *  Buttons aktivieren.
     */
    public void enableElements() {
        jButtonAddAttachment.setEnabled(true);
        jButtonDeleteAttachment.setEnabled(true);
        jButtonStore.setEnabled(true);
    }

    /**
     * Fügt ein über die Dateiauswahl gewähltes Dokument dem lokalen Listmodel hinzu.
     *
     * @param e Das ActionEvent.
     */
    void jButtonAddAttachment_actionPerformed(ActionEvent e) {
        //neu anhängen
        File file = null;
        JFileChooser chooser = new JFileChooser(); // wir nehmen das Java
        // JFileChooser ohne
        // Dateitypfilterung
        int result = chooser.showOpenDialog(SwingUtilities
                .getWindowAncestor(this));
        // Cancelling or closing the dialog leaves file null, and nothing is added.
        if (result == JFileChooser.APPROVE_OPTION) {
            file = chooser.getSelectedFile();
        }
        if (file == null) {
            return;
        }
        addFile(file);
    }
    
    public void addFile(File file) {
        // Any exception here, including a failed read, is only logged, and the document then never
        // reaches the list model.
        try {
            // lese Inhalte des Dokumentes
            ITextDocument docITextDocument = parent.getPersistence().getNewDocument();
            docITextDocument.setName(file.getName());
            docITextDocument.setPath(file.getAbsolutePath());
            docITextDocument.markNew();
            RandomAccessFile in;
            in = new RandomAccessFile(new File(file.getPath()), "r");
            // The buffer is sized from the file length cast to int, so the whole file must fit in
            // one byte array and is read in one go.
            try {
                docITextDocument.setBuffer(new byte[(int) in.length()]);
                in.readFully(docITextDocument.getBuffer());
            } finally {
                in.close();
            }
            listModel.addElement(docITextDocument);
        } catch (Exception ex) {
            Log.exception(ex);
        }
    }

    /**
     * Löscht die ausgewälten Dokument aus dem lokalen Listmodel.
     *
     * @param e Das ActionEvent.
     */
    void jButtonDeleteAttachment_actionPerformed(ActionEvent e) {
        // löschen der Attachments (on delete)
        Object obj = jList1.getSelectedValue();
        // Only ITextDocument entries are marked for deletion, but every selected entry is removed
        // from the display; filterDocumentsToView also skips marked documents.
        if (obj != null) {
            // nur wenn wir das verwalten ist das auch interessant
            if (obj instanceof ITextDocument) {
                ((ITextDocument) obj).markDelete();
            }
            listModel.removeElement(obj);
        }
    }

    /**
     * Doppelklick startet viewDocument().
     *
     * @param e Das Mouse Event.
     */
    void jList1_mouseClicked(MouseEvent e) {
        // Only a double or further click opens a document, while a single click just selects.
        if (e.getClickCount() > 1) {
            Object obj = jList1.getSelectedValue();
            if (obj != null) {
            	// Content is loaded before viewing, because viewDocument returns at once while the
            	// buffer is null.
            	parent.getPersistence().loadDocument(((ITextDocument) obj), typ, parentID);
                viewDocument(((ITextDocument) obj));
            }
        }
    }

    /**
     * Schreibt das Dokument in eine temporäre Datei, sofern es nicht integriert dargestellt werden kann.
     *
     * @param d das Dokument
     */
    private void viewDocument(ITextDocument d) {
        byte[] buffer = d.getBuffer();
        if (buffer == null) {
            return;
        }
        String filename = d.getName();
        String contentType = "application/binary";
        // The type comes from the name ending, checked case-sensitively and without a dot, so
        // "a.GIF" counts as binary and "a.xhtml" as text/html.
        if (filename.endsWith("gif")) {
            contentType = "image/gif";
        } else if (filename.endsWith("jpg")) {
            contentType = "image/jpg";
        } else if (filename.endsWith("jpeg")) {
            contentType = "image/jpeg";
        } else if (filename.endsWith("html")) {
            contentType = "text/html";
        } else if (filename.endsWith("htm")) {
            contentType = "text/html";
        } else if (filename.endsWith("rtf")) {
            contentType = "text/rtf";
        } else if (filename.endsWith("txt")) {
            contentType = "text/plain";
        } else {
            contentType = "application/binary";
        }
        // Test auf integrierte Darstellung
        if (contentType.startsWith("image/gif") ||
                contentType.startsWith("image/jpg") ||
                contentType.startsWith("image/jpeg") ||
                contentType.indexOf("rtf") >= 0 ||
                contentType.startsWith("text/html") ||
                contentType.startsWith("text/rtf") ||
                contentType.startsWith("text/plain")) {
            // The types above are never written to a temporary file; only the binary case goes on.
            return;
        }
        // Extrahiere die Dateinamensextension
        int p = filename.lastIndexOf(".");
        String Endung = "";
        // p > 0 skips names that start with a dot. For example, "report.pdf" gives the suffix
        // ".pdf", so the temporary file keeps the extension.
        if (p > 0) {
            Endung = filename.substring(p);
        }
        // Erzeuge eine Temp-Datei
        try {
            File outfile = File.createTempFile("Mediatrix", Endung);
            FileOutputStream fo = new FileOutputStream(outfile);
            try {
                fo.write(buffer);
            } finally {
                fo.close();
            }
            // beim Beenden der VM loeschen
            outfile.deleteOnExit();
        } catch (Exception ex) {
            canNotOpen(filename);
        }
    }

    /**
     * Wird aufgerufen, wenn das Dokument nicht geöffnet werden kann.
     *
     * @param name der Name des Dokuments
     */
    private void canNotOpen(String name) {
    }

    /**
     * Wird aufgerufen, wenn das Dokument nicht gespeichert werden kann.
     *
     * @param name Der Name der Datei.
     */
    private void canNotStore(String name) {
        JOptionPane.showMessageDialog(this, name, null, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Speichert das Dokument in die entsprechende Datei.
     *
     * @param e Das ActionEvent
     */
    void jButtonStore_actionPerformed(ActionEvent e) {
        storeDocument();
    }

    /**
     * Speichert das Dokument in die entsprechende Datei.
     */
    private void storeDocument() {
        // speichere das ausgewählte Dokument
        ITextDocument doc = null;
        Object obj = jList1.getSelectedValue();
        if (obj != null) {
            // Lade den Inhalt nach
            doc = (ITextDocument) obj;
            // Content is loaded before the name check, so it happens even when no dialog is shown;
            // documents with a null or empty name are never saved.
            parent.getPersistence().loadDocument(((ITextDocument) obj), typ, parentID);
            // speichere es unter dem Namen ab
            if (doc.getName() != null && !doc.getName().equals("")) {

                File file = null;
                JFileChooser chooser = new JFileChooser(); // wir nehmen das
                // Java
                // JFileChooser
                // ohne
                // Dateitypfilterung
                // vorselektieren des Filenames
                chooser.setSelectedFile(new File(doc.getName()));

                // The dialog is anchored to the parent panel and preselects the document name, and
                // cancelling leaves file null so nothing is written.
                int result = chooser.showSaveDialog(parent);
                if (result == JFileChooser.APPROVE_OPTION) {
                    file = chooser.getSelectedFile();
                }
                if (file != null) {
                    String newfilename = file.getPath();
                    if (newfilename != null && !newfilename.equals("")) {
                        try {
                            // Speichere das File
                            FileOutputStream fo = new FileOutputStream(
                            	new File(newfilename));
                            // An existing file at the chosen path is overwritten, and write errors
                            // go to canNotStore with that path.
                            try {
                                fo.write(doc.getBuffer());
                            } finally {
                                fo.close();
                            }
                        } catch (Exception ex) {
                            Log.exception(ex);
                            canNotStore(newfilename);
                        }
                    }
                }
            }
        }
    }
    
    public void reload(ITextObject o) {    	
    }

	public void refresh() {
	}	

	public void match(ITextObject to) {
	}

}
