/*
 * A Swing panel for browsing and maintaining text objects. It shows a category tree on the left
 * and, on the right, a search panel and table above a detail TOPanel, with a button row below.
 * Data comes from an ITOPersistence into the table. Showing, creating or cancelling builds a new
 * TOPanel and swaps it into the lower half of the vertical split. New and Edit lock the object and
 * switch to edit mode, where Ok and Cancel are visible and the table is disabled; Save, Cancel and
 * Delete release the lock and return to show mode. An integration flag routes loading and storing
 * through TextObjectClientExtension, and the permission helpers all ask persistence.hasPermission.
 */
package de.zalronix.mediatrix.extension.textobjects.viewer;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.base.client.UserProfile;
import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITOPersistence;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextDocument;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextPanel;
import de.zalronix.mediatrix.client.connect.ClientTOPersistence;
import de.zalronix.mediatrix.client.dialog.AbstractPageChangeListeningPanel;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.extension.textobjects.TableHeaderRenderer;
import de.zalronix.mediatrix.extension.textobjects.TextObjectTable;
import de.zalronix.mediatrix.extension.textobjects.TextObjectTableCellRenderer;
import de.zalronix.mediatrix.extension.textobjects.TextObjectTableModel;
import de.zalronix.mediatrix.extension.textobjects.extension.TextObjectClientExtension;
import de.zalronix.mediatrix.extension.textobjects.viewer.dialog.TOPanel;
import de.zalronix.mediatrix.extension.textobjects.viewer.dialog.TOSearchPanel;
import de.zalronix.mediatrix.extension.textobjects.viewer.util.Tools;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.ERPSUtil;
import de.zalronix.mediatrix.util.EmbeddedImageManager;
import de.zalronix.mediatrix.util.Utils;
import de.zalronix.utils.HTMLDetection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.plaf.metal.MetalButtonUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The panel is also its own MouseListener, but init registers it only on the table header, so only
 * header clicks reach mouseClicked and trigger sorting.
 */
public class SelfServicePanel extends AbstractPageChangeListeningPanel
        implements ITextPanel, MouseListener {

    /**
     * UserProfile key under which the horizontal split's divider location is saved on every move
     * and read back in init.
     */
    private static final String DIVIDER_1 = "divider1";

    /**
     * UserProfile key for the vertical split's divider location; it is handled the same way as
     * DIVIDER_1.
     */
    private static final String DIVIDER_2 = "divider2";

    private static final long serialVersionUID = 7679723660414820323L;

    /**
     * Every button label, tooltip and message text in this panel is looked up here by a
     * "SelfService." key, except the "TO.DELETE" text in showTextObject.
     */
    private final ResourceBundle bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/textobjects/viewer/Viewer",
            ERPSUtil.myClassLoader);

    private CategoryTreePanel treepanel;

    private TextObjectTable toTable;

    private ITOPersistence persistence;

    /**
     * Set only through setTextObject, which storeTextObject calls after a successful save. It is
     * separate from the object that toPanel currently shows.
     */
    private ITextObject textObject;

    private final JPanel jp_buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));

    private final JButton jb_Cancel = new JButton();

    private final JButton jb_Ok = new JButton();

    private final JButton jb_New = new JButton();

    private final JButton jb_Edit = new JButton();

    private final JButton jb_Delete = new JButton();

    private final JSplitPane js_first = new JSplitPane();

    private final JSplitPane js_second = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

    /**
     * Last known location of the vertical divider. The property listener keeps it current, and
     * setSecondRightComponent reapplies it each time the detail panel is replaced.
     */
    private int secondPaneDivider = 200;

    /**
     * Last known location of the horizontal divider. It is 200 until the split's property listener
     * first records a real location.
     */
    private int firstPaneDivider = 200;

    /**
     * Project id to project name, filled once by initProjectNames from the project list loaded in
     * the constructor. If two projects share an id, the later name overwrites the earlier one.
     */
    private final Hashtable<Integer, String> projectnames = new Hashtable<Integer, String>();

    /**
     * When true, loading, storing and releasing go through TextObjectClientExtension, and New and
     * Delete are hidden. It starts as false.
     */
    private boolean integration = false;

    private List<ProjectInfo> projects = null;

    private TOSearchPanel searchPanel;

    /**
     * Replaced on every show, new, cancel and integration switch. Each replacement reads the
     * selected tab index from the previous panel, so the new panel opens on the same tab. For that
     * reason it must never be null once init has run.
     */
    private TOPanel toPanel = null;

    /**
     * Current sort direction, toggled by repeated clicks on the same header. The initial false
     * means the first click on column 0 sorts ascending.
     */
    private boolean ascending = false;

    /**
     * View (not model) index of the column sorted last, used to decide between toggling the
     * direction and starting ascending.
     */
    private int lastColumnSorted = 0;

    private JScrollPane scrTable;

    /**
     * The order matters. Projects must be set before initProjectNames and init, because init calls
     * canCreateTextObject, which loops over them. createnewtextObject must follow init, because
     * the New button's listener is attached there. initNames also needs init to have created
     * scrTable.
     */
    public SelfServicePanel(ITOPersistence persistence, boolean createAction) {
        this.persistence = persistence;
        setProjects(this.persistence.getAllProjects());
        initProjectNames();
        init();
        createnewtextObject(createAction);
        // Leaves Edit and Delete disabled until a row is shown and enableModus recalculates them.
        disableModus(null);
        initNames();
    }

    private void initNames() {
        // The scroll pane and the table are given the same component name.
        scrTable.setName("tosearchpanel_totable");
        toTable.setName("tosearchpanel_totable");
        jb_Ok.setName("textobject_savebutton");
        jb_Cancel.setName("textobject_cancelbutton");
    }

    private void createnewtextObject(boolean createAction) {
        if (createAction) {
            // doClick runs the same ActionListener as a real click, so an initial create takes
            // exactly the newTextObject path.
            jb_New.doClick();
        }
    }

    private void initProjectNames() {
        for (ProjectInfo pro : projects) {
            projectnames.put(new Integer(pro.getId()), pro.getName());
        }
    }

    public void refreshTextObjectsTable() {
        // Persistence's cache is cleared before the table refresh, so the refresh does not work
        // from what was cached before.
        persistence.clearCache();
        toTable.refreshTable();
    }

    void init() {
        setLayout(new BorderLayout());
        searchPanel = new TOSearchPanel(this);
        toTable = new TextObjectTable(this);
        toTable.setPreferredScrollableViewportSize(new Dimension(500, 70));
        // The table listens to its own mouse events for row handling; header sorting is handled
        // separately by this panel.
        toTable.addMouseListener(toTable);
        toTable.setDefaultRenderer(Object.class, new TextObjectTableCellRenderer());

        // set the Cellrenderer for the Sorting function
        Enumeration<?> e = toTable.getColumnModel().getColumns();
        while (e.hasMoreElements()) {
            TableColumn tc = (TableColumn) e.nextElement();
            tc.setHeaderRenderer(new TableHeaderRenderer());
        }
        // Header clicks are routed to this panel's mouseClicked, which sorts the model.
        toTable.getTableHeader().addMouseListener(this);

        // The first TOPanel is created without an object. It must exist because newTextObject and
        // showTextObject read its selected tab index.
        toPanel = new TOPanel(this);

        scrTable = new JScrollPane(toTable);
        scrTable.getViewport().setBackground(Color.WHITE);

        setBackground(Color.gray);

        js_first.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        // The listener is added before the initial setDividerLocation, so restoring the location
        // also fires it and writes the value straight back to the profile.
        js_first.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("dividerLocation")) {
                    firstPaneDivider = js_first.getDividerLocation();
                    UserProfile.getUserProfile().setNumber(DIVIDER_1, firstPaneDivider);
                }
            }
        });
        // The stored location is read with the current field as the fallback. A stored 0 is
        // treated as unset and replaced by 150.
        int number = UserProfile.getUserProfile().getNumber(DIVIDER_1, firstPaneDivider);
        if (number != 0) {
            js_first.setDividerLocation(number);
        } else {
            js_first.setDividerLocation(150);
        }

        treepanel = new CategoryTreePanel(this);
        // The tree is created after the table because both are built around this panel and the
        // tree is initialised immediately.
        treepanel.initTree();

        js_second.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("dividerLocation")) {
                    secondPaneDivider = js_second.getDividerLocation();
                    UserProfile.getUserProfile().setNumber(DIVIDER_2, secondPaneDivider);
                }
            }
        });

        // The upper half of the vertical split holds the search panel above the scrolling table.
        JPanel jp = new JPanel(new BorderLayout());

        jp.add(searchPanel, BorderLayout.NORTH);
        jp.add(scrTable, BorderLayout.CENTER);
        js_second.setLeftComponent(jp);

        // A blank white placeholder occupies the detail area until an object is shown.
        JPanel comp = getEmptyPanel();

        js_second.setRightComponent(comp);

        number = UserProfile.getUserProfile().getNumber(DIVIDER_2, secondPaneDivider);
        // With a saved location the divider is placed exactly. Without one, a resize weight of .5
        // shares any size change evenly between the two halves.
        if (number != 0) {
            js_second.setDividerLocation(number);
        } else {
            js_second.setResizeWeight(.5);
        }

        js_second.updateUI();

        js_first.setLeftComponent(treepanel);
        js_first.setRightComponent(js_second);

        // Both sides of the horizontal split keep at least 100x100, which limits how far its
        // divider can be dragged.
        Dimension minimumSize = new Dimension(100, 100);
        treepanel.setMinimumSize(minimumSize);
        js_second.setMinimumSize(minimumSize);

        setPreferredSize(new Dimension(500, 300));

        add(js_first, BorderLayout.CENTER);

        // Ok is wired to storeTextObject; the boolean it returns is not used by the button.
        jb_Ok.setText(bundle.getString("SelfService.SAVE"));
        jb_Ok.setToolTipText(bundle.getString("SelfService.SAVE"));
        jb_Ok.setIcon(LayoutFactory.getLayout().getIcon("OK_SMALL"));
        jb_Ok.setRolloverIcon(LayoutFactory.getLayout().getIcon("OK_OVER_SMALL"));
        jb_Ok.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                storeTextObject(e);
            }
        });

        jb_Cancel.setText(bundle.getString("SelfService.CANCEL"));
        jb_Cancel.setToolTipText(bundle.getString("SelfService.CANCEL"));
        jb_Cancel.setIcon(LayoutFactory.getLayout().getIcon("CANCEL_SMALL"));
        jb_Cancel.setRolloverIcon(LayoutFactory.getLayout().getIcon("CANCEL_OVER_SMALL"));
        jb_Cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelTextObject(e);
            }
        });
        // The Cancel button is given the Ok button's height, both as current size and as preferred
        // size, so the two line up in the button row.
        jb_Cancel.setSize(jb_Cancel.getWidth(), jb_Ok.getHeight());
        jb_Cancel
                .setPreferredSize(new Dimension(jb_Cancel.getPreferredSize().width, jb_Ok.getPreferredSize().height));

        jb_New.setText(bundle.getString("SelfService.NEW"));
        jb_New.setToolTipText(bundle.getString("SelfService.NEW"));
        jb_New.setIcon(LayoutFactory.getLayout().getIcon("TEXT_OBJECT_CREATE"));
        jb_New.setRolloverIcon(LayoutFactory.getLayout().getIcon("TEXT_OBJECT_CREATE_OVER"));
        jb_New.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                newTextObject(e);
            }
        });

        jb_Edit.setText(bundle.getString("SelfService.EDIT"));
        jb_Edit.setToolTipText(bundle.getString("SelfService.EDIT"));
        jb_Edit.setIcon(LayoutFactory.getLayout().getIcon("TEXT_OBJECT_EDIT"));
        jb_Edit.setRolloverIcon(LayoutFactory.getLayout().getIcon("TEXT_OBJECT_EDIT_OVER"));
        jb_Edit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editTextObject(e);
            }
        });

        jb_Delete.setText(bundle.getString("SelfService.DELETE"));
        jb_Delete.setToolTipText(bundle.getString("SelfService.DELETE"));
        jb_Delete.setIcon(LayoutFactory.getLayout().getIcon("TEXT_OBJECT_DELETE"));
        jb_Delete.setRolloverIcon(LayoutFactory.getLayout().getIcon("TEXT_OBJECT_DELETE_OVER"));
        jb_Delete.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteTextObject(e);
            }
        });

        // Fixed insertion indices keep the FlowLayout order New, Edit, Delete, Ok, Cancel.
        addButton(jb_New, 0);
        addButton(jb_Edit, 1);
        addButton(jb_Delete, 2);
        addButton(jb_Ok, 3);
        addButton(jb_Cancel, 4);
        // Ok and Cancel appear only in edit mode; editModus shows them and showModus hides them
        // again.
        jb_Ok.setVisible(false);
        jb_Cancel.setVisible(false);

        // New is enabled if the user may create on any project. Delete waits for a selected
        // object.
        jb_New.setEnabled(canCreateTextObject());
        jb_Delete.setEnabled(false);

        // integration is still false here, so New and Delete start out visible.
        jb_New.setVisible(!isIntegration());
        jb_Delete.setVisible(!isIntegration());

        add(jp_buttons, BorderLayout.SOUTH);

        setVisible(true);
    }

    /**
     * Returns a fresh white panel used as an empty detail area.
     */
    private JPanel getEmptyPanel() {
        JPanel comp = new JPanel();
        comp.setBackground(Color.WHITE);
        return comp;
    }

    /**
     * Called when an object is shown. Edit and Delete follow the user's rights for the object's
     * project. In integration mode, New and Delete are hidden and Edit depends only on the global
     * text_is_put right, replacing the project check.
     */
    public void enableModus(ITextObject obj) {
        jb_Edit.setEnabled(canEditTextObject(obj.getProjectId()));
        jb_Delete.setEnabled(canDeleteTextObject(obj.getProjectId()));
        if (integration) {
            jb_New.setVisible(false);
            jb_Delete.setVisible(false);
            jb_Edit.setEnabled(integrationPut());
        }
        searchPanel.edit(false);
    }

    /**
     * The argument is ignored; Edit and Delete are simply disabled.
     */
    public void disableModus(ITextObject itObj) {
        jb_Edit.setEnabled(false);
        jb_Delete.setEnabled(false);
    }

    /**
     * Leaves edit mode. In normal mode Edit ends up disabled, so the callers follow this with
     * enableModus to restore it from the project rights.
     */
    public void showModus(ITextObject itObj) {
        jb_New.setVisible(!integration);
        jb_Edit.setVisible(true);
        jb_Delete.setVisible(!integration);
        jb_Ok.setVisible(false);
        jb_Cancel.setVisible(false);
        jb_Edit.setEnabled(integration && integrationPut());
        toTable.setEnabled(true);
    }

    /**
     * Enters edit mode. The table is disabled so the selection cannot change while the object is
     * open. New and Delete are re-enabled by rights even though they are hidden, so they are ready
     * when showModus makes them visible again.
     */
    public void editModus(ITextObject obj) {
        jb_New.setVisible(false);
        jb_Edit.setVisible(false);
        jb_Delete.setVisible(false);
        jb_Ok.setVisible(true);
        jb_Cancel.setVisible(true);
        toTable.setEnabled(false);
        treepanel.enableElements();
        toPanel.enableElements();
        jb_New.setEnabled(canCreateTextObject());
        jb_Delete.setEnabled(canDeleteTextObject(obj.getProjectId()));
        searchPanel.edit(true);
    }

    private void newTextObject(ActionEvent e) {
        // A new object gets no lock because it is not stored yet. It opens in the tree's current
        // category, on the tab the previous panel had selected.
        ITextObject to = persistence.getNewTextObject();
        toPanel = new TOPanel(to, treepanel.getCategoryID(), this, toPanel.getJTabbedPane().getSelectedIndex());
        toTable.refresh(); // mark to-row as busy
        setSecondRightComponent(toPanel);
        toPanel.editModus();
        persistence.setEditingState(true);
        editModus(to);
        // Reloads all table data and the tree after the new detail panel is in place.
        refreshCategoryTree();
    }

    private void editTextObject(ActionEvent e) {
        if (toPanel != null) {
            ITextObject o = toPanel.getTextObject();
            // Objects with status 3 may only be edited by users holding either the email or the
            // self-service release right for the object's project. Anyone else gets message MX1
            // and nothing changes.
            if (o.getStatus() == 3 && !canEmailReleaseTextObject(o.getProjectId())
                    && !canSelfServiceReleaseTextObject(o.getProjectId())) {
                JOptionPane.showMessageDialog(this, bundle.getString("SelfService.MX1"));
                return;
            }
            // A fresh copy is loaded before editing: the integration text for status 4 in
            // integration mode, otherwise the stored object by id. showTextObject then replaces
            // toPanel with it.
            if (isIntegration() && o.getStatus() == 4) {
                o = TextObjectClientExtension.loadISText(o);
            } else {
                o = persistence.loadTextObject(o.getId());
            }
            showTextObject(o);
            // The lock is taken on the panel's object after the reload. Only when it succeeds is
            // the log written with code 6, the table's lock marker updated, and the object's
            // status set to 1 before edit mode starts.
            boolean lock = persistence.lockTextObject(toPanel.getTextObject());
            if (toPanel != null && lock) {
                persistence.setEditingState(true);
                persistence.writeLog(toPanel.getTextObject().getId(), 6);
                toTable.changeSperre(toPanel.getTextObject());
                toTable.refresh();
                toPanel.editModus();
                toPanel.getTextObject().setStatus(1);
                editModus(toPanel.getTextObject());
            } else {
                // A refused lock shows message MX2 and leaves the panel in show mode.
                JOptionPane.showMessageDialog(this, bundle.getString("SelfService.MX2"));
            }
        }
    }

    /**
     * The arguments -1 and "" are the same pair used throughout this class to fetch every text
     * object. The tree is reloaded with false after the table data has been replaced.
     */
    public void refreshCategoryTree() {
        toTable.setData(persistence.getAllTextObjects(-1, ""));
        toTable.fireChangedAll();
        treepanel.reload(false);
    }

    private void deleteTextObject(ActionEvent e) {
        if (toPanel != null) {
            // Sperre Text
            boolean lock = persistence.lockTextObject(toPanel.getTextObject());
            toTable.changeSperre(toPanel.getTextObject());
            toTable.refresh();
            if (lock) {
                persistence.setEditingState(true);
                persistence.writeLog(toPanel.getTextObject().getId(), 6);
                boolean accept = true;
                // The user confirms the deletion before the link scan runs. A later No in the
                // second dialog can still cancel it, so both answers must be Yes.
                int confirm = JOptionPane.showConfirmDialog(this, bundle.getString("SelfService.MX3"),
                        bundle.getString("SelfService.DELETE"), JOptionPane.YES_NO_OPTION);

                // collect other texts that link to this one
                Vector<ITextObject> tUsed = new Vector<ITextObject>();
                String regexpr = "\"textobj://" + toPanel.getTextObject().getId() + "\"";
                Pattern p = Pattern.compile(regexpr, Pattern.CASE_INSENSITIVE);

                Iterator<ITextObject> iterator = persistence.getAllTextObjects(-1, "").iterator();
                while (iterator.hasNext()) {
                    ITextObject obj = iterator.next();
                    Matcher m = p.matcher(obj.getSelfServiceLongDescription());
                    if (m.find() && obj.getId() != toPanel.getTextObject().getId()) {
                        tUsed.add(obj);
                    }
                }

                // Lists the referencing objects, passing each short description through
                // Utils.setLimit with 30 and "...". The counter is checked after each entry is
                // appended, so at most 10 entries appear, and with exactly 10 the trailing "..."
                // is still added.
                if (tUsed.size() > 0) {
                    int zaeler = 0;
                    String str = "<html>" + bundle.getString("SelfService.MX4") + tUsed.size() + bundle.getString("SelfService.MX5") + " <font color='red'>";
                    Iterator<ITextObject> iterator_count = tUsed.iterator();
                    while (iterator_count.hasNext()) {
                        ITextObject itObj = iterator_count.next();
                        str += "<br>ID: " + itObj.getId() + bundle.getString("SelfService.MX6") + Utils.setLimit(itObj.getShortDescription(), 30, "...");
                        zaeler++;
                        if (zaeler > 9) {
                            str += "<br>...";
                            break;
                        }
                    }
                    str += "</font><br>" + bundle.getString("SelfService.MX7") + "</html>";

                    int r = JOptionPane.showConfirmDialog(this, str, bundle.getString("SelfService.MX8"),
                            JOptionPane.YES_NO_OPTION);
                    if (r == JOptionPane.NO_OPTION) {
                        accept = false;
                    }
                }
                if (confirm == JOptionPane.YES_OPTION && accept) {
                    try {
                        // The id is captured before deleteTextObject so that log code 8 can still
                        // be written for it.
                        int id = toPanel.getTextObject().getId();
                        persistence.deleteTextObject(toPanel.getTextObject());
                        persistence.writeLog(id, 8);
                        TextObjectTableModel tm = (TextObjectTableModel) toTable.getModel();
                        List<ITextObject> v = tm.getData();
                        // The selected row is removed from the model's own list, which the search
                        // panel checks before the list is set back on the model.
                        v.remove(toTable.getSelectedRow());
                        getSearchPanel().checkSelection(v);
                        tm.setData(v);
                        setSecondRightComponent(new TOPanel(this));
                        refreshCategoryTree();
                    } finally {
                        // Runs even if deletion throws, so Edit and Delete never stay enabled for
                        // a deleted object.
                        disableModus(toPanel.getTextObject());
                    }
                } else {
                    showModus(toPanel.getTextObject());
                    enableModus(toPanel.getTextObject());
                }
                // The lock is released on both the delete and the keep paths, and the table's lock
                // marker is refreshed again.
                persistence.releaseTextObject(toPanel.getTextObject());
                toTable.changeSperre(toPanel.getTextObject());
                toTable.refresh();
                refreshCategoryTree();
            } else {
                // A refused lock shows message MX9 and changes nothing else.
                JOptionPane.showMessageDialog(this, bundle.getString("SelfService.MX9"));
            }
        }
    }

    public boolean storeTextObject(ActionEvent e) {
        try {
            // Copies the panel's edits into the object. A null result skips everything and the
            // method still returns true.
            ITextObject itObj = toPanel.matchTextObject(toPanel.getTextObject());
            if (itObj != null) {
                String longDescription = itObj.getLongDescription();

                // Bildverwaltung aktualisieren
                EmbeddedImageManager mnr = new EmbeddedImageManager();
                mnr.parseImgTags(longDescription);
                List<ITextDocument> documents = itObj.getDocuments();
                for (ITextDocument doc : documents) {
                    StringBuilder sb = new StringBuilder();
                    if (doc.getName().startsWith("emb_img_") && !mnr.checkPathInImgSet(doc.getName(), sb)) {
                        doc.markDelete();
                    }
                }

                // Checks uniqueness against every object other than this one. Normal objects need
                // a unique short description; self-service objects need a unique self-service
                // short description. The comparison uses equals, so it is case-sensitive.
                Iterator<ITextObject> iterator = persistence.getAllTextObjects(-1, "").iterator();
                while (iterator.hasNext()) {
                    ITextObject to = iterator.next();
                    if (to.getShortDescription().equals(itObj.getShortDescription()) && to.getId() != itObj.getId()
                            && !itObj.isSelfService()) {
                        JOptionPane.showMessageDialog(this, bundle.getString("SelfService.MX10"));
                        return false;
                    }
                    // self-service short description must be unique
                    if (to.getSelfServiceShortDescription().equals(itObj.getSelfServiceShortDescription())
                            && to.getId() != itObj.getId() && itObj.isSelfService()) {
                        JOptionPane.showMessageDialog(this, bundle.getString("SelfService.MX11"));
                        return false;
                    }
                }

                // Equal dates pass; only a start later than the end is rejected, with message
                // MX23.
                if (itObj.getValidFrom() > itObj.getValidTo()) {
                    JOptionPane.showMessageDialog(this, bundle.getString("SelfService.MX23"));
                    return false;
                }

                // Keywords of 4000 or more characters are not rejected outright: Yes saves them
                // unchanged and No aborts the save.
                if (itObj.getKeywords().length() >= 4000) {
                    int option = JOptionPane.showConfirmDialog(this, bundle.getString("SelfService.MX12"), "?",
                            JOptionPane.YES_NO_OPTION);
                    if (option == JOptionPane.NO_OPTION) {
                        return false;
                    }
                }

                // A new object (id 0) without a project (-1) needs explicit confirmation before it
                // is saved.
                if (itObj.getId() == 0 && itObj.getProjectId() == -1) {
                    int confirm = JOptionPane.showConfirmDialog(this, bundle.getString("SelfService.MX13"),
                            bundle.getString("SelfService.MX14"), JOptionPane.YES_NO_OPTION);
                    if (confirm == JOptionPane.NO_OPTION) {
                        return false;
                    }
                }

                if (checkEmptyFields(itObj)) {
                    return false;
                }

                // preStoreTextObject may rewrite the long description, which is why the plain text
                // is pushed back to the panel afterwards.
                if (!preStoreTextObject(itObj)) {
                    return false;
                }
                toPanel.setPlainText(itObj.getLongDescription());
                // Self-service objects with status 2 must also pass the extension's pre-approval
                // before anything is stored.
                if (itObj.getStatus() == 2 && itObj.isSelfService()
                        && !TextObjectClientExtension.preApproveTextObject(itObj)) {
                    return false;
                }
                try {
                    // Whether the object is new is read before storing, because storing gives it a
                    // stored state.
                    boolean newto = !itObj.isStored();
                    // In integration mode a new object is first stored normally so that it gets an
                    // id, with log code 21, and is then passed to speichereIntegration.
                    if (integration) {
                        if (newto) {
                            itObj = persistence.storeTextObject(itObj);
                            ((ClientTOPersistence) persistence).updateCache(itObj);
                            this.persistence.writeLog(itObj.getId(), 21);
                        }
                        itObj = speichereIntegration(itObj);
                        if (itObj.getStatus() == 2) {
                            release(itObj);
                        }
                    } else {
                        // In normal mode every save writes log code 22, new objects also write 21,
                        // and status 3 also writes 44. History is rewritten with 1 for status 3,
                        // or with 0 for a changed status-2 object.
                        itObj = persistence.storeTextObject(itObj);
                        ((ClientTOPersistence) persistence).updateCache(itObj);
                        if (newto) {
                            this.persistence.writeLog(itObj.getId(), 21);
                        }
                        this.persistence.writeLog(itObj.getId(), 22);
                        if (itObj.getStatus() == 3) {
                            this.persistence.writeLog(itObj.getId(), 44);
                        }
                        if (itObj.getStatus() == 3) {
                            persistence.clearHistory(itObj);
                            persistence.writeHistory(itObj, 1, System
                                    .currentTimeMillis());
                        } else if (itObj.getStatus() == 2 && itObj.isChanged()) {
                            persistence.clearHistory(itObj);
                            persistence.writeHistory(itObj, 0, System
                                    .currentTimeMillis());
                        }
                        persistence.storePriority(toPanel.getCategories(), itObj.getId());
                    }
                    toPanel.refresh();
                    if (itObj.getStatus() == 2 && itObj.isSelfService()) {
                        TextObjectClientExtension.postApproveTextObject(itObj);
                    }
                    TextObjectClientExtension.postStoreTextObject(itObj);
                } finally {
                    persistence.releaseTextObject(itObj);
                    toTable.changeSperre(itObj);
                }
                // Only after a successful save does the panel return to show mode, re-show the
                // object and record it with setTextObject.
                showModus(itObj);
                enableModus(itObj);
                showTextObject(itObj);
                ((ClientTOPersistence) persistence).updateCache(itObj);
                setTextObject(itObj);
                toPanel.closeSpellChecker();
                return true;
            }
        } finally {
            // The outer finally runs on every exit, including each validation return false, so the
            // table and tree are always reloaded.
            if (toPanel.getParent() != null) {
                toPanel.getParent().validate();
            }
            refreshCategoryTree();
        }
        return true;
    }

    /**
     * Whatever storeIntegration returns is forced to status 4 before it is handed back.
     */
    private ITextObject speichereIntegration(ITextObject itObj) {
        itObj = TextObjectClientExtension.storeIntegration(itObj);
        itObj.setStatus(4);
        return itObj;
    }

    /**
     * Extra step for self-service email texts, taken only when the system property checked here is
     * set. The user picks option 0 (MX17) or option 1 (MX18, the default). Closing the dialog
     * returns -1, which aborts the save. Every path that continues ends in the extension's
     * preStoreTextObject.
     */
    private boolean preStoreTextObject(ITextObject itObj) {
        if (System.getProperty("de.huk.ArchivFactoryClass") != null
                && itObj.isSelfService()
                && itObj.isEmailText()) {
            int confirm = JOptionPane.showOptionDialog(
                    this,
                    bundle.getString("SelfService.MX15"),
                    bundle.getString("SelfService.MX16"),
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    new String[]{bundle.getString("SelfService.MX17"),
                                 bundle.getString("SelfService.MX18")},
                    bundle.getString("SelfService.MX18"));
            if (confirm == 0) {
                Log.message("Als Link");
                // The long description becomes MX19 followed by the link template from
                // de.zalronix.selfservice.linktext, with every @DOCID@ replaced by the object's
                // id; for id 42 that is "42".
                String linkText = bundle.getString("SelfService.MX19")
                        + System.getProperty("de.zalronix.selfservice.linktext",
                                             "http://selfservice-host.example/selfservice.do?show=1&docid=@DOCID@");
                linkText = linkText.replaceAll("@DOCID@", "" + itObj.getId());
                itObj.setLongDescription(linkText);
                toPanel.setPlainText(itObj.getLongDescription());
            } else
                if (confirm == 1) {
                Log.message("Als Text");
                itObj
                        .setLongDescription(itObj.getSelfServiceLongDescription());
                if (HTMLDetection.isHTML(itObj.getSelfServiceLongDescription())) {
                    // For HTML texts, @DOCID@ in the link template is replaced by the literal
                    // "$1", because the escaped replacement string is not a group reference. That
                    // template is passed to Tools.htmlToPlain together with the self-service long
                    // description.
                    String lnk = System.getProperty("de.zalronix.selfservice.linktext",
                                                    "http://selfservice-host.example/selfservice.do?show=1&docid=@DOCID@").replaceAll("@DOCID@", "\\$1");
                    itObj.setLongDescription(Tools.htmlToPlain(lnk, itObj
                            .getSelfServiceLongDescription()));
                } else {
                    itObj.setLongDescription(itObj
                            .getSelfServiceLongDescription());
                }
                toPanel.setPlainText(itObj.getLongDescription());
            } else {
                return false;
            }

            return TextObjectClientExtension.preStoreTextObject(itObj);

        } else {
            return TextObjectClientExtension.preStoreTextObject(itObj);
        }
    }

    /**
     * Returns true when the save must stop. Blank means empty after trim. Example: a self-service
     * object with short description "  " and self-service short description "Foo" first gets "Foo"
     * as its short description, then passes the third check, and the method returns false.
     */
    public boolean checkEmptyFields(ITextObject itObj) {
        if (itObj.isSelfService() && itObj.getShortDescription().trim().length() == 0
                && itObj.getSelfServiceShortDescription().trim().length() != 0) {
            itObj.setShortDescription(itObj.getSelfServiceShortDescription());
            toPanel.refresh();
        }
        if (!itObj.isSelfService() && itObj.getShortDescription().trim().length() == 0) {
            JOptionPane.showMessageDialog(this, bundle.getString("SelfService.MX20"));
            return true;
        }
        if (itObj.isSelfService() && itObj.getSelfServiceShortDescription().trim().length() == 0) {
            JOptionPane.showMessageDialog(this, bundle.getString("SelfService.MX21"));
            return true;
        }
        return false;
    }

    private boolean cancelTextObject(ActionEvent e) {
        // Panel edits are matched into a copy, so the changed check never modifies the object the
        // panel holds.
        ITextObject itObj = persistence.copyTextObject(toPanel.getTextObject());
        if (itObj != null) {
            toPanel.matchTextObject(itObj);
            if (itObj.isChanged()) {
                int confirm = JOptionPane.showConfirmDialog(this, bundle.getString("SelfService.MX22"),
                        bundle.getString("SelfService.MX14"), JOptionPane.YES_NO_OPTION);
                // Answering No keeps edit mode and returns false, which queryChangePanel passes on
                // to stop a page change.
                if (confirm == JOptionPane.NO_OPTION) {
                    return false;
                }
            }

            // Only stored objects (id other than 0) were locked. They are released, logged with
            // code 7, and shown again from the panel's object in show mode.
            if (itObj.getId() != 0) {
                persistence.releaseTextObject(toPanel.getTextObject());
                persistence.writeLog(toPanel.getTextObject().getId(), 7);
                toTable.changeSperre(toPanel.getTextObject());
                toPanel = new TOPanel(toPanel.getTextObject(), treepanel
                        .getCategoryID(), this, toPanel.getJTabbedPane().getSelectedIndex());
                setSecondRightComponent(toPanel);
                showModus(toPanel.getTextObject());
                enableModus(toPanel.getTextObject());
            }
            toPanel.closeSpellChecker();
            persistence.setEditingState(false);
            refreshCategoryTree();
        }
        // A new, unsaved object, or a failed copy, leaves an empty detail panel with Edit and
        // Delete disabled.
        if (itObj == null || itObj.getId() == 0) {
            setSecondRightComponent(new TOPanel(this));
            showModus(null);
            disableModus(null);
        }
        toTable.refresh();
        return true;
    }

    private void addButton(JButton but, int pos) {
        jp_buttons.add(but, pos);
    }

    /**
     * Expands or collapses the whole tree by recursing from the root. Each node's children are
     * handled before the node itself.
     */
    public void expandAll(JTree tree, boolean expand) {
        TreeNode root = (TreeNode) tree.getModel().getRoot();

        // Traverse tree from root
        expandAll(tree, new TreePath(root), expand);
    }

    private void expandAll(JTree tree, TreePath parent, boolean expand) {
        // Traverse children
        TreeNode node = (TreeNode) parent.getLastPathComponent();

        if (node.getChildCount() >= 0) {
            for (Enumeration<?> e = node.children(); e.hasMoreElements(); ) {
                TreeNode n = (TreeNode) e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                expandAll(tree, path, expand);
            }
        }

        // Expansion or collapse must be done bottom-up
        if (expand)
            tree.expandPath(parent);
        else
            tree.collapsePath(parent);
    }

    /**
     * Metal button UI whose disabled text is drawn light gray.
     */
    class MyMetalButtonUI extends MetalButtonUI {

        @Override
        public Color getDisabledTextColor() {
            return Color.lightGray;
        }
    }

    /**
     * Replacing the lower component can move the divider, so the last recorded location is set
     * again right after.
     */
    public void setSecondRightComponent(Object obj) {
        js_second.setRightComponent((Component) obj);
        js_second.setDividerLocation(secondPaneDivider);
    }

    public JPanel getLeft() {
        return treepanel;
    }

    /**
     * Builds a new wrapper around the shared split pane and button row. A Swing component has only
     * one parent, so adding them here moves them out of this panel.
     */
    public JPanel getRight() {
        JPanel jp = new JPanel(new BorderLayout());
        jp.add(js_second, BorderLayout.CENTER);
        jp.add(jp_buttons, BorderLayout.SOUTH);
        return jp;
    }

    // MouseListener interface method
    @Override
    public void mouseClicked(MouseEvent e) {
        // change the Sorting order if the header of a column was clicked
        TableColumnModel columnModel = toTable.getColumnModel();
        // The view column under the click is used for the header rectangle and the renderers, and
        // the model column for sorting. Only single clicks inside a real header cell sort the
        // table.
        int viewColumn = columnModel.getColumnIndexAtX(e.getX());
        int column = toTable.convertColumnIndexToModel(viewColumn);
        JTableHeader th = toTable.getTableHeader();
        if (e.getClickCount() == 1 && column != -1
                && th.getHeaderRect(viewColumn).contains(e.getPoint())) {

            // Every renderer's sorted mark is cleared first, so only the clicked column ends up
            // marked.
            Enumeration<?> enu = toTable.getColumnModel().getColumns();
            while (enu.hasMoreElements()) {
                TableColumn tc = (TableColumn) enu.nextElement();
                TableHeaderRenderer renderer = (TableHeaderRenderer) tc
                        .getHeaderRenderer();
                renderer.setSorted(false);
            }

            // switch between asc. and des in cause of the same column is
            // selected as last time // anderenfalls Sortierung auf asc
            if (viewColumn == lastColumnSorted) {
                ascending = !ascending;
            } else {
                TableColumn tc = columnModel.getColumn(lastColumnSorted);
                TableHeaderRenderer renderer = (TableHeaderRenderer) tc
                        .getHeaderRenderer();
                renderer.setSorted(false);
                ascending = true;
            }
            TableColumn tc = columnModel.getColumn(viewColumn);
            TableHeaderRenderer renderer = (TableHeaderRenderer) tc
                    .getHeaderRenderer();
            renderer.setSorted(true);
            renderer.setAscending(ascending);
            lastColumnSorted = viewColumn;

            TextObjectTableModel stm = (TextObjectTableModel) toTable.getModel();

            stm.sort(column, ascending);
        }
    }

    /**
     * Only clicks matter for sorting; the other MouseListener callbacks do nothing.
     */
    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Counts objects that are in the given category, or all objects for id -1, and are visible to
     * the user. Objects with project id 0 or below are counted without a permission check. The
     * category id is also passed to getAllTextObjects.
     */
    public int getNumberTextObjects(int id) {
        List<ITextObject> v = persistence.getAllTextObjects(id, "");
        Iterator<ITextObject> it = v.iterator();
        int cnt = 0;
        while (it.hasNext()) {
            ITextObject t = it.next();
            if ((id == -1 || t.getCategoryIds().contains(id))
                    && (t.getProjectId() <= 0 || canViewTextObject(t.getProjectId()))) {
                cnt++;
            }
        }
        return cnt;

    }

    /**
     * Applies the same filter as getNumberTextObjects, but to the rows currently in the table, so
     * the count follows the active search.
     */
    public int getNumbersearch(int id) {
        List<ITextObject> v = toTable.getData();
        int cnt = 0;
        for (ITextObject iTextObject : v) {
            if ((id == -1 || iTextObject.getCategoryIds().contains(id))
                    && (iTextObject.getProjectId() <= 0 || canViewTextObject(iTextObject.getProjectId()))) {
                cnt++;
            }
        }
        return cnt;

    }

    /**
     * After flipping the mode, the shown object is swapped. Entering integration loads the
     * integration text unless the status is already 4, keeping the current object if that load
     * returns null. Leaving integration reloads status-4 objects via loadObjectPers. The new panel
     * is built with category 0.
     */
    public void toggleIntegration() {
        integration = !integration;
        reloadCurrentText();
        jb_New.setVisible(!integration);
        jb_Delete.setVisible(!integration);
        if (toPanel != null) {
            ITextObject itObj = toPanel.getObj();
            if (itObj != null) {
                if (isIntegration() && itObj.getStatus() != 4) {
                    Log.debug("Integration aber nicht Status 4");
                    ITextObject to = TextObjectClientExtension.loadISText(itObj);
                    if (to != null) {
                        itObj = to;
                    }
                } else {
                    if (!isIntegration()
                            && itObj.getStatus() == 4) {
                        Log.debug("Status 4 aber nicht Integration");
                        itObj = TextObjectClientExtension.loadObjectPers(itObj);
                    }
                }
                toPanel = new TOPanel(itObj, 0, this, toPanel.getJTabbedPane().getSelectedIndex());
                setSecondRightComponent(toPanel);
            }
        }
    }

    public void reloadCurrentText() {
        if (toPanel != null) {
            toPanel.refresh();
        }
    }

    public boolean isIntegration() {
        return integration;
    }

    /**
     * Returns integration texts keyed by id, limited to those the user may view; project id 0 or
     * below is always included. A duplicate id keeps the later text.
     */
    public HashMap<Integer, ITextObject> loadISTexte() {
        HashMap<Integer, ITextObject> map = new HashMap<Integer, ITextObject>();
        List<ITextObject> list = TextObjectClientExtension.loadIS();
        for (ITextObject text : list) {
            if (text.getProjectId() <= 0 || canViewTextObject(text.getProjectId())) {
                map.put(new Integer(text.getId()), text);
            }
        }
        return map;
    }

    /**
     * Does nothing if the flag is unchanged. Entering integration hides New and Delete. Leaving it
     * does not show them here; showModus does that later. The object swap follows the same rules
     * as toggleIntegration.
     */
    public void setIntegration(boolean b) {
        if (b != integration) {
            integration = b;
            reloadCurrentText();
            if (integration) {
                jb_New.setVisible(false);
                jb_Delete.setVisible(false);
            }
            if (toPanel != null) {
                ITextObject itObj = toPanel.getObj();
                if (itObj != null) {
                    if (isIntegration() && itObj.getStatus() != 4) {
                        Log.debug("Integration aber nicht Status 4");
                        ITextObject to = TextObjectClientExtension.loadISText(itObj);
                        if (to != null) {
                            itObj = to;
                        }
                    } else {
                        if (!isIntegration()
                                && itObj.getStatus() == 4) {
                            Log.debug("Status 4 aber nicht Integration");
                            itObj = TextObjectClientExtension.loadObjectPers(itObj);
                        }
                    }
                }
                toPanel = new TOPanel(itObj, 0, this, toPanel.getJTabbedPane().getSelectedIndex());
                setSecondRightComponent(toPanel);
            }
        }
    }

    /**
     * Stops without changes if pre-approval fails. In integration mode the long description is
     * copied from the integration text, which is then removed. The object is stored and its
     * history rewritten with 0. The finally releases the lock, updates the cache and refreshes the
     * table even if storing throws.
     */
    public void release(ITextObject itObj) {
        if (!TextObjectClientExtension.preApproveTextObject(itObj)) {
            return;
        }
        try {
            if (isIntegration()) {
                ITextObject itTmp = TextObjectClientExtension.loadISText(itObj);
                itObj.setLongDescription(itTmp.getLongDescription());
                TextObjectClientExtension.removeIS(itObj);
            }
            persistence.storeTextObject(itObj);
            persistence.clearHistory(itObj);
            persistence.writeHistory(itObj, 0, System.currentTimeMillis());
            TextObjectClientExtension.postApproveTextObject(itObj);
            TextObjectClientExtension.postStoreTextObject(itObj);
        } finally {
            persistence.releaseTextObject(itObj);
            Log.debug("Status nach freigeben: " + itObj.getStatus());
            ((ClientTOPersistence) persistence).updateCache(itObj);
            toTable.refreshTable();
        }
    }

    public void resetObjectPers() {
        // Only the persistence is replaced; the project list and project names loaded in the
        // constructor are kept.
        persistence = new ClientTOPersistence();
    }

    public ITextObject getTextObject() {
        return textObject;
    }

    public void setTextObject(ITextObject textObject) {
        this.textObject = textObject;
    }

    public ITOPersistence getPersistence() {
        return persistence;
    }

    /**
     * True on administrator or global text_anlegen, otherwise on text_anlegen for any listed
     * project. An empty project list with no global right gives false.
     */
    public boolean canCreateTextObject() {
        if (persistence.hasPermission("administrator", true, 0) || persistence.hasPermission("text_anlegen", true, 0))
            return true;

        // check each project, if the user has the TextCreate permission
        for (ProjectInfo pro : projects) {
            if (persistence.hasPermission("text_anlegen", true, pro.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like the other project-level checks below, it passes with the right on the given project,
     * the same right on project 0, or administrator on project 0.
     */
    public boolean canEmailReleaseTextObject(int projectId) {
        return persistence.hasPermission("text_em_freigaben", true, projectId)
                || persistence.hasPermission("text_em_freigaben", true, 0)
                || persistence.hasPermission("administrator", true, 0);
    }

    public boolean canSelfServiceReleaseTextObject(int projectId) {
        return persistence.hasPermission("text_ss_freigeben", true, projectId)
                || persistence.hasPermission("text_ss_freigeben", true, 0)
                || persistence.hasPermission("administrator", true, 0);
    }

    public boolean canEditTextObject(int projectId) {
        return persistence.hasPermission("text_bearbeiten", true, projectId)
                || persistence.hasPermission("text_bearbeiten", true, 0)
                || persistence.hasPermission("administrator", true, 0);
    }

    public boolean canViewTextObject(int projectId) {
        return persistence.hasPermission("text_ansehen", true, projectId)
                || persistence.hasPermission("text_ansehen", true, 0)
                || persistence.hasPermission("administrator", true, 0);
    }

    public boolean canSelfServiceEditTextObject(int projectId) {
        return persistence.hasPermission("text_ss_bearbeiten", true, projectId)
                || persistence.hasPermission("text_ss_bearbeiten", true, 0)
                || persistence.hasPermission("administrator", true, 0);
    }

    public boolean canEmailEditTextObject(int projectId) {
        return persistence.hasPermission("text_em_bearbeiten", true, projectId)
                || persistence.hasPermission("text_em_bearbeiten", true, 0)
                || persistence.hasPermission("administrator", true, 0);
    }

    public boolean canDeleteTextObject(int projectId) {
        return persistence.hasPermission("text_loeschen", true, projectId)
                || persistence.hasPermission("text_loeschen", true, 0)
                || persistence.hasPermission("administrator", true, 0);
    }

    /**
     * Same three checks as the other project-level helpers, in a different order, which does not
     * change the result.
     */
    public boolean canCreateTextObject(int projectId) {
        return persistence.hasPermission("administrator", true, 0)
                || persistence.hasPermission("text_anlegen", true, 0)
                || persistence.hasPermission("text_anlegen", true, projectId);
    }

    public boolean canCreateCategory(int projectId) {
        return persistence.hasPermission("text_kat_anlegen", true, projectId)
                || persistence.hasPermission("text_kat_anlegen", true, 0)
                || persistence.hasPermission("administrator", true, 0);
    }

    public boolean canDeleteCategory(int projectId) {
        return persistence.hasPermission("text_kat_loeschen", true, projectId)
                || persistence.hasPermission("text_kat_loeschen", true, 0)
                || persistence.hasPermission("administrator", true, 0);
    }

    public boolean canExtendCategory(int projectId) {
        return persistence.hasPermission("text_kat_erweitert", true, projectId)
                || persistence.hasPermission("text_kat_erweitert", true, 0)
                || persistence.hasPermission("administrator", true, 0);
    }

    public boolean canEditCategory(int projectId) {
        return persistence.hasPermission("text_kat_bearbeiten", true, projectId)
                || persistence.hasPermission("text_kat_bearbeiten", true, 0)
                || persistence.hasPermission("administrator", true, 0);
    }

    /**
     * These last checks look only at project 0, with no per-project variant.
     */
    public boolean isAdmin() {
        return persistence.hasPermission("administrator", true, 0);
    }

    public boolean integrationVisible() {
        return persistence.hasPermission("text_is", true, 0);
    }

    public boolean integrationPut() {
        return persistence.hasPermission("text_is_put", true, 0);
    }

    public boolean integrationReset() {
        return persistence.hasPermission("text_is_reset", true, 0);
    }

    public boolean integrationRelease() {
        return persistence.hasPermission("text_is_freigeben", true, 0);
    }

    public List<ProjectInfo> getProjects() {
        return projects;
    }

    public void setProjects(List<ProjectInfo> projects) {
        this.projects = projects;
    }

    public TextObjectTable getTextObjectTable() {
        return toTable;
    }

    public CategoryTreePanel getCategoryTreePanel() {
        return treepanel;
    }

    /**
     * Returns false for null. Otherwise the object is reloaded: the integration text for status 1
     * or 4 in integration mode, the stored object by id in all other cases. The buttons are
     * enabled from the passed object, not the reloaded one.
     */
    public boolean showTextObject(ITextObject itObj) {
        if (itObj == null) {
            return false;
        }
        Log.debug("TO-X:> Objekt in der Zeile: " + itObj.getId());
        ITextObject to;
        if (isIntegration()
                && (itObj.getStatus() == 1 || itObj.getStatus() == 4)) {
            to = TextObjectClientExtension.loadISText(itObj);
        } else {
            to = persistence.loadTextObject(itObj.getId());
        }

        if (to != null) {
            toPanel = new TOPanel(to, 0, this, toPanel.getJTabbedPane().getSelectedIndex());
            setSecondRightComponent(toPanel);

            enableModus(itObj);
            if (toPanel.getParent() != null) {
                toPanel.getParent().validate();
            }
            return true;
        }
        // If the reload finds nothing, the object is treated as gone. The user is told, and the
        // cache and table are refreshed so the stale row disappears.
        JOptionPane.showMessageDialog(null, bundle.getString("TO.DELETE"));
        persistence.clearCache();
        toTable.refreshTable();
        return false;
    }

    /**
     * Returns the live table, so changes made by callers are seen here.
     */
    public Hashtable<Integer, String> getProjectNames() {
        return projectnames;
    }

    public TOPanel getTOPanel() {
        return toPanel;
    }

    public TOSearchPanel getSearchPanel() {
        return searchPanel;
    }

    /**
     * Cancel is visible only in edit mode, so outside editing this always allows the change.
     * Inside editing it runs the cancel flow and returns false if the user chooses to keep
     * editing.
     */
    public boolean queryChangePanel(ActionEvent e) {
        return jb_Cancel.isVisible() ? cancelTextObject(e) : true;
    }

}
