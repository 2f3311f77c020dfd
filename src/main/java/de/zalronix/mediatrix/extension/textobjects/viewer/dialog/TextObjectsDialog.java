package de.zalronix.mediatrix.extension.textobjects.viewer.dialog;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextDialog;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.client.connect.ClientTOPersistence;
import de.zalronix.mediatrix.extension.textobjects.TextObjectTable;
import de.zalronix.mediatrix.extension.textobjects.viewer.CategoryTree;
import de.zalronix.mediatrix.extension.textobjects.viewer.SelfServicePanel;
import de.zalronix.mediatrix.util.ERPSUtil;
import de.zalronix.tools.view.WindowsTool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class TextObjectsDialog extends JDialog implements ITextDialog {

    private final ResourceBundle bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/textobjects/viewer/dialog/Dialog", ERPSUtil.myClassLoader);
    String text = "";

    // Kategoriebaum
    public CategoryTree tree;

    public TextObjectTable table;
    // SplitPane; links der Baum, rechts die Textobjekte
    public JSplitPane spPane = new JSplitPane();

    List<ITextObject> itobjs = new ArrayList<ITextObject>();
    JList list1;
    /**
     * Static, so the last divider position is shared by every instance of the dialog;
     * setRightComponent restores it.
     */
    static int spPaneDivider = 100;
    private SelfServicePanel parent;

    /**
     * Without a parent, the text objects are loaded through a freshly created ClientTOPersistence.
     */
    public TextObjectsDialog(JFrame frame) {
        this(frame, null);
    }

    /**
     * Size and centring are applied before init, because init ends in the blocking
     * setVisible(true).
     */
    public TextObjectsDialog(JFrame frame, SelfServicePanel parent) {
        super(frame, "", true);
        this.parent = parent;
        this.setIconImage(LayoutFactory.getLayout().getImage("ICON"));
        setTitle(bundle.getString("TextObjectsDialog.TX1"));
        setSize(new Dimension(600, 600));
        if (parent != null) {
            // Both branches call getAllTextObjects with the same arguments; they differ only in
            // the persistence used.
            itobjs = parent.getPersistence().getAllTextObjects(-1, "");
        } else {
            ClientTOPersistence cp = new ClientTOPersistence();
            itobjs = cp.getAllTextObjects(-1, "");
        }

        WindowsTool.centerWindowToParent(this, frame);
        init();

    }

    /**
     * Initialisiert den Dialog
     *
     */
    private void init() {
        setLayout(new BorderLayout());

        tree = new CategoryTree(parent, this);
        tree.initTree();
        // The tree is registered as its own mouse listener.
        tree.addMouseListener(tree);
        JPanel treepanel = new JPanel(new BorderLayout());
        treepanel.add(tree, BorderLayout.CENTER);

        // Textobjekte
        list1 = new JList(itobjs.toArray());
        JScrollPane sp = new JScrollPane();
        sp.getViewport().add(list1);
        sp.getViewport().setBackground(Color.WHITE);
        list1.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                // Takes the selection when the click count is two or more.
                if (e != null & e.getClickCount() >= 2) {
                    ITextObject itObj = (ITextObject) list1.getSelectedValue();
                    setVisible(false);
                    text = "textobj://" + itObj.getId();
                }
            }
        });

        // SplitPane
        spPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        spPane.setLeftComponent(treepanel);
        spPane.setRightComponent(sp);
        // The initial divider is 150, while setRightComponent uses spPaneDivider, which starts at
        // 100 until the listener below records a change.
        spPane.setDividerLocation(150);
        spPane.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                // The listener stores the divider location after every property change of the
                // split pane, not only divider moves.
                spPaneDivider = spPane.getDividerLocation();

            }
        });
        add(spPane, BorderLayout.CENTER);
        // unten: Ok- und Abbrechen-Button
        JPanel unten = new JPanel(new FlowLayout());
        JButton ok = new JButton(bundle.getString("TextObjectsDialog.TX2"));
        ok.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // With nothing selected, OK does nothing and the dialog stays open.
                if (list1.getSelectedValue() != null) {
                    ITextObject itObj = (ITextObject) list1.getSelectedValue();

                    setVisible(false);
                    text = "textobj://" + itObj.getId();
                }
            }
        });
        JButton no = new JButton(bundle.getString("TextObjectsDialog.TX3"));
        no.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Cancel hides the dialog without touching text, so getInputText then returns the
                // earlier value, "" unless a choice was made.
                setVisible(false);
            }
        });
        unten.add(ok);
        unten.add(no);
        add(unten, BorderLayout.SOUTH);

        setVisible(true);
    }

    /**
     * Ohne Funktion
     */
    public void setLeftComponent(Vector tempData) {
    }

    /**
     * Setzt die Liste der Textobjekte
     *
     * @param entries
     */
    public void setRightComponent(List<ITextObject> entries) {
        // Textobjekte aktualisieren
        list1.setListData(entries.toArray());
        // Replaces the list data and wraps the same list in a new scroll pane each call, then
        // moves the divider back to the last recorded position.
        JScrollPane sp = new JScrollPane();
        sp.getViewport().add(list1);
        sp.getViewport().setBackground(Color.WHITE);
        spPane.setRightComponent(sp);
        spPane.setDividerLocation(spPaneDivider);
    }

    /**
     * Liefert den Text
     *
     * @return text
     */
    public String getInputText() {
        return text;
    }

}
