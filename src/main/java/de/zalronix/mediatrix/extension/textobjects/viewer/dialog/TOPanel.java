/*
 * Builds a tabbed Swing form for viewing and editing one text object, with tabs for the main text,
 * the self-service text, categories, documents, administration, log and history. The four-argument
 * constructor fills the self-service editor, then the tabs and main editor, then component names,
 * and leaves every field read-only. Callers switch the form between editing and viewing with
 * enableElements and disableElements. matchTextObject copies the form back into a text object and
 * sets its changed flag. refresh and reload re-read the object and push it into the child panels.
 * The shared field dat holds the object that all tabs show.
 */
package de.zalronix.mediatrix.extension.textobjects.viewer.dialog;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.EditorFactory;
import de.zalronix.mediatrix.api.factories.ManualFactory;
import de.zalronix.mediatrix.api.interfaces.IEditorContainer;
import de.zalronix.mediatrix.api.interfaces.IEditorGUIController;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextCategory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.data.Document;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.extension.textobjects.extension.TextObjectClientExtension;
import de.zalronix.mediatrix.extension.textobjects.interfaces.ITOInternalPanel;
import de.zalronix.mediatrix.extension.textobjects.viewer.SelfServicePanel;
import de.zalronix.mediatrix.extension.textobjects.viewer.TOHistoryPanel;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.ERPSUtil;
import de.zalronix.mediatrix.util.EmbeddedImageManager;
import de.zalronix.utils.HTMLDetection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public final class TOPanel
        extends JPanel
		implements ITOInternalPanel {

    private static final long serialVersionUID = -1814727597031251255L;

    /**
     * Resolves the localized labels for the tab titles and the HTML mail hint through the
     * project's class loader.
     */
    private final ResourceBundle bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/textobjects/viewer/dialog/Dialog", ERPSUtil.myClassLoader);

    /**
     * Text object shown by every tab; it stays null when the one-argument constructor is used.
     */
    private ITextObject dat = null;

    private final JTextField tfSubject = new JTextField();
    private final JTextField tfSelfServiceSubject = new JTextField();

    /**
     * Main text tab: the subject field goes north and the panel field, holding the hint label and
     * editor, goes in the center.
     */
    private final JPanel toForm = new JPanel(new BorderLayout());
    private final JPanel toSelfServiceForm = new JPanel(new BorderLayout());

    private TOCategoryExtendedPanel categoryPanel = null;
    private TODocumentPanel documentPanel = null;
    private TOAdminPanel adminPanel = null;
    private TOHistoryPanel historyPanel = null;
    private TOLogPanel logPanel = null;

    /**
     * Main editor, made by the parent's persistence layer in init and replaced by
     * init(ITextObject) and changeEditor.
     */
    private IEditorContainer _editorContainer = null;
    private IEditorContainer _editorSelfServiceContainer = null;

    private final SelfServicePanel parent;

    /**
     * Holds the HTML mail hint label above the main editor; refreshEditorPanel rebuilds it after
     * an editor swap.
     */
    private final JPanel panel = new JPanel(new BorderLayout());
    /**
     * Keeps the images referenced by the main text and the documents buffered for them;
     * GuiController also uses it to make temporary files.
     */
    private final EmbeddedImageManager mngr = new EmbeddedImageManager();

    private final JTabbedPane jtp = new JTabbedPane();

    private JPanel selfPanel;

    /**
     * Cached answer of the global HTML mail check: null until first asked, then one of the two
     * constants below.
     */
    private String isAllHTMLeMailSendAllowed = null;
    private final JLabel LabelhintHTMLeMailSendAllowed = new JLabel(bundle.getString("TO.HINT"));
    private static final String ALLHTMLEMAILSEND_ALLOWED = "ALLHTMLEMAILSEND_ALLOWED";
    private static final String ALLHTMLEMAILSEND_NOT_ALLOWED = "ALLHTMLEMAILSEND_NOT_ALLOWED";

    /**
     * Sets only the background and parent: no editors or tabs are built, so methods that touch
     * them cannot be used on this instance.
     */
    public TOPanel(SelfServicePanel parent) {
        setBackground(Color.WHITE);
        this.parent = parent;
    }

    /**
     * Must run after init, because selfPanel and the main editor container exist only from then
     * on.
     */
    private void initNames() {
        jtp.setName("textobjecttab");
        ManualFactory.getManual().initialize(jtp);

        toForm.setName("textobject");
        selfPanel.setName("selfservice");

        _editorContainer.getEditorPane().setName("textobject_editor");
        if (_editorContainer.getToolBar() != null) {
            _editorContainer.getToolBar().setName("textobject_editortoolbar");
        }

        _editorSelfServiceContainer.getEditorPane().setName("textobject_selfserviceeditor");
        _editorSelfServiceContainer.getToolBar().setName("textobject_selfserviceeditortoolbar");
        // Relies on the self-service toolbar's child order: index 2 must be a JSpinner, otherwise
        // the cast throws a ClassCastException.
        _editorSelfServiceContainer.getToolBar().getComponent(0).setName("textobject_selfserviceeditortoolbarsourcecode");
        ((JSpinner) _editorSelfServiceContainer.getToolBar().getComponent(2)).getEditor().getComponent(0).setName("textobject_selfserviceeditortoolbarzoom");
        _editorSelfServiceContainer.getToolBar().getComponent(3).setName("textobject_selfserviceeditortoolbarlink");

        tfSubject.setName("textobject_subject");
        tfSelfServiceSubject.setName("textobject_selfservicesubject");
    }

    public TOPanel(ITextObject itObj, int catId, SelfServicePanel parent, int selectedTab) {
        this.parent = parent;
        dat = itObj;
        // Runs before init so that the category panel built there already sees the given category;
        // a category id of 0 keeps the object's own categories.
        setCategoryId(catId);
        setBackground(Color.WHITE);
        // The self-service editor is built first because init adds toSelfServiceForm, which
        // initEditor fills, to its tab.
        initEditor();
        init(selectedTab);
        initNames();
    }

    private void setCategoryId(int catId) {
        if (catId != 0) {
            List<Integer> list = new ArrayList<Integer>();
            list.add(catId);
            // Replaces any existing category list with a list holding only this id.
            dat.setCategoryIds(list);
        }
    }

    public JTabbedPane getJTabbedPane() {
        return jtp;
    }

    /**
     * Methode um die Elemente der TO-Form zu disablen
     */
    public void disableElements() {
        // Hides both toolbars and blocks every text field, then passes the same request to the
        // child panels that exist.
        _editorContainer.setToolBarVisible(false);
        _editorSelfServiceContainer.setToolBarVisible(false);
        _editorContainer.setEditable(false);
        _editorSelfServiceContainer.setEditable(false);

        getTfSubject().setEditable(false);
        getTfSelfServiceSubject().setEditable(false);

        if (categoryPanel != null) {
            categoryPanel.disableElements();
        }

        if (documentPanel != null) {
            documentPanel.disableElements();
        }

        if (adminPanel != null) {
            adminPanel.disableElements();
        }
    }

    public void setPlainText(String text) {
        _editorContainer.setText(text);
    }

    public void setSelfServiceText(String text) {
        _editorSelfServiceContainer.setDocumentText(text);
    }

    /**
     * die Methode enabled die entsprechenden Elemente der TPanels um eine TO zu editieren
     */

    public void enableElements() {
        // A project id of -1 means no project, so the global setting decides on the toolbar;
        // otherwise the project's own setting does. The toolbar is only ever shown here, never
        // hidden.
        if (dat.getProjectId() != -1) {
            Project pro = API.getClientAPI().getProjectAPI().load(dat.getProjectId());
            if (pro.isHTMLeMailSend()) {
                _editorContainer.setToolBarVisible(true);
            }
        } else {
            if (checkIsAllHTMLeMailSendAllowed()) {
                _editorContainer.setToolBarVisible(true);
            } else {
                LabelhintHTMLeMailSendAllowed.setVisible(true);
            }
        }

        // Made editable at first; the check at the end narrows this to the self-service selection
        // when the parent allows self-service editing for this project.
        _editorSelfServiceContainer.setEditable(true);
        _editorSelfServiceContainer.setToolBarVisible(true);
        // The main text is editable only as enableToText decides from the admin panel's
        // self-service selection.
        _editorContainer.setEditable(enableToText(adminPanel.isSelfSelected()));
        _editorContainer.initLanguage(dat.getLanguage());
        Log.message("TO:> Is editable: " + _editorContainer.isEditable());
        getTfSubject().setEditable(true);
        getTfSelfServiceSubject().setEditable(adminPanel.isSelfSelected());

        if (categoryPanel != null) {
            categoryPanel.enableElements();
        }

        if (documentPanel != null) {
            documentPanel.enableElements();
        }

        if (adminPanel != null) {
            adminPanel.enableElements();
        }

        if (parent.canSelfServiceEditTextObject(dat.getProjectId())) {
            _editorSelfServiceContainer.setEditable(adminPanel.isSelfSelected());
            _editorSelfServiceContainer.initLanguage(dat.getLanguage());
        }

    }

    private boolean enableToText(boolean selfSelected) {
        // When the system property named here is set, the main text is editable exactly when
        // self-service is not selected; otherwise the extension decides.
        if (System.getProperty("de.huk.ArchivFactoryClass") != null) {
            Log.message("TO:> HUK24 active");
            return !selfSelected;
        } else {
            Log.message("TO:> EnableToText default behaviour");
            return TextObjectClientExtension.enableToText(dat, selfSelected);
        }
    }

    /**
     * mehode um das Panel in den Editierzustand zu versetzn
     */
    public void editModus() {
        // Changes the admin panel's state only when the parent permits editing text objects of
        // this project.
        if (parent.canEditTextObject(dat.getProjectId())) {
            adminPanel.disableFreigabeStatus(false);
        }
    }

    /**
     * Methode um die Form der TO zu initialisrren
     */
    public void init(ITextObject itobj) {
        // Rebinds the form to the given object and builds a new main editor for it. Any exception
        // while building is logged and not rethrown, so the subject fields are still filled.
        dat = itobj;

        getTfSubject().setText(dat.getShortDescription());

        try {
            // The new container's main panel appears on screen only after refreshEditorPanel
            // re-adds it.
            _editorContainer = parent.getPersistence().getEditorContainer(itobj);
            _editorContainer.getEditorPane().putClientProperty("legacycomponentname", "[MX]3");
            _editorContainer.setGuiController(new GuiController());
            _editorContainer.setText(dat.getLongDescription());
        } catch (Exception e) {
            Log.exception(e);
        }
        getTfSelfServiceSubject().setText(dat.getSelfServiceShortDescription());
    }

    void init(int selectedTab) {
        setLayout(new BorderLayout());
        getTfSubject().setText(dat.getShortDescription());

        toForm.add(getTfSubject(), BorderLayout.NORTH);

        // The document panel is made before the editor text is set, because its list decides which
        // embedded images are loaded.
        documentPanel = new TODocumentPanel(-30, parent);
        documentPanel.filterDocumentsToView(dat.getDocuments());
        documentPanel.setParentID(dat.getId());// wird hier gebraucht für die zuordnung in der erzeugten Referenztabelle
        _editorContainer = parent.getPersistence().getEditorContainer(dat);
        _editorContainer.setType(0);
        _editorContainer.getEditorPane().putClientProperty("legacycomponentname", "[MX]3");

        String tbText = dat.getLongDescription();
        // Plain text shown in an HTML editor gets its line breaks turned into tags, e.g. "a\nb"
        // becomes "a<br>b". HTML text and non-HTML editors keep the text unchanged.
        if (!HTMLDetection.isHTML(tbText) && _editorContainer.isHtml()) {
            tbText = tbText.replace("\n", "<br>");
        }

        _editorContainer.setGuiController(new GuiController());


        Object[] docs = documentPanel.getListModel().toArray();

        // Collects the image references in the text so that each listed document can be checked
        // against them below.
        mngr.parseImgTags(tbText);
        List<Document> containedDocs = new ArrayList<Document>();
        for (int i = 0; i < docs.length; i++) {
            Document document = (Document) docs[i];
            StringBuilder sb = new StringBuilder();
            // A document is loaded only when its name matches an image reference. A copy is then
            // stored under the file name written into the builder, which serves as the key.
            if (mngr.checkPathInImgSet(document.getName(), sb)) {
                API.getClientAPI().getDocumentAPI().loadDocument(document, -30, dat.getId());
                Document tempDoc = new Document();
                tempDoc.copy(document);
                tempDoc.setName(sb.toString()); // Der Dateiname ist der Key
                containedDocs.add(tempDoc);
            }
        }

        mngr.addBuffer(containedDocs);
        // Shows the text only after the matched documents are buffered, so embedded images can be
        // resolved from them.
        _editorContainer.setText(mngr.checkEmbeddedFiles(tbText, false));

        // Integration HTML eMail !!!

        LabelhintHTMLeMailSendAllowed.setVisible(false);
        panel.add(LabelhintHTMLeMailSendAllowed, BorderLayout.NORTH);
        panel.add(_editorContainer.getMainPanel(), BorderLayout.CENTER);
        // Integration HTML eMail !!!

        toForm.add(panel, BorderLayout.CENTER);

        selfPanel = new JPanel(new BorderLayout());
        selfPanel.add(toSelfServiceForm, BorderLayout.CENTER);
        getTfSelfServiceSubject().setText(dat.getSelfServiceShortDescription());
        selfPanel.add(getTfSelfServiceSubject(), BorderLayout.NORTH);

        jtp.addTab(bundle.getString("TO.TEXT"), toForm);
        jtp.addTab(bundle.getString("TO.SELF"), selfPanel);

        categoryPanel = new TOCategoryExtendedPanel(dat, parent);
        adminPanel = new TOAdminPanel(dat, this);
        JScrollPane sp = new JScrollPane(adminPanel);
        historyPanel = new TOHistoryPanel(dat, parent);

        jtp.addTab(bundle.getString("TO.CAT"), categoryPanel);
        jtp.addTab(bundle.getString("TO.DOC"), documentPanel);
        jtp.addTab(bundle.getString("TO.ADMIN"), sp);

        logPanel = new TOLogPanel(dat, parent);
        jtp.addTab(bundle.getString("TO.LOG"), logPanel);
        jtp.addTab(bundle.getString("TO.HISTORY"), historyPanel);
        // Seven tabs are added, so valid indices are 0 to 6. A negative index falls back to the
        // first tab, while an index above 6 makes setSelectedIndex throw.
        jtp.setSelectedIndex(selectedTab < 0 ? 0 : selectedTab);

        add(jtp, BorderLayout.CENTER);
        // The form always starts read-only; callers must call enableElements to allow editing.
        disableElements();
    }

    /**
     * liefert den übergebenen Bausstein zurück
     *
     * @return ITextObject
     */
    public ITextObject getTextObject() {
        return dat;
    }

    /**
     * Methode um die Form der Baustein zu refreshen
     */
    public void refresh() {
        // An object in status 4 is reloaded when the parent is not in integration mode; any other
        // status is reloaded from the extension in integration mode. If that load returns null,
        // the current object is kept.
        if (dat != null) {
            if (parent.isIntegration() && dat.getStatus() != 4) {
                Log.message("Integration aber nicht Status 4");
                ITextObject to = TextObjectClientExtension.loadISText(dat);
                if (to != null) {
                    dat = to;
                }
            } else if (!parent.isIntegration() && dat.getStatus() == 4) {
                Log.message("Status 4 aber nicht Integration");
                dat = parent.getPersistence().loadTextObject(dat.getId());
            }
            // Child panels are reloaded with the possibly replaced object before init(dat)
            // rebuilds the main editor for it.
            adminPanel.reload(dat);
            getTfSubject().setText(dat.getShortDescription());
            logPanel.reload(dat);
            historyPanel.reload(dat);
            categoryPanel.initTree();
            init(dat);
        }
    }

    /**
     * Methode um ein übergebenen Bausteinobjekt mit den in der Form eingetragenen Daten zu Matchen
     *
     * @param obj
     * @return ITextObject
     */
    public ITextObject matchTextObject(ITextObject obj) {
        // A null argument is returned unchanged, and nothing is read from the form.
        if (obj != null) {
            String newShortDescription = getTfSubject().getText();
            String newLongDescription = _editorContainer.getText();
            String newSelfSericeLongDescription = _editorSelfServiceContainer.getText();
            String newSelfSericeShortDescription = getTfSelfServiceSubject().getText();
            List<Document> newDocuments = new ArrayList<Document>((List) Arrays.asList(documentPanel.getListModel().toArray()));

            // The changed flag is worked out before the setters below overwrite the old values.
            // For documents, old [A,B] and new [A,B] count as unchanged; new [A] passes
            // containsAll but fails the size check; new [A,C] fails containsAll.
            if (!obj.getShortDescription().equals(newShortDescription)
                    || !obj.getLongDescription().equals(newLongDescription)
                    || !obj.getSelfServiceLongDescription().equals(newSelfSericeLongDescription)
                    || !obj.getSelfServiceShortDescription().equals(newSelfSericeShortDescription)
                    || !obj.getDocuments().containsAll(newDocuments)
                    || newDocuments.size() != obj.getDocuments().size()) {
                obj.setChanged(true);
            } else {
                obj.setChanged(false);
            }

            obj.setShortDescription(newShortDescription);
            obj.setLongDescription(newLongDescription);
            obj.setSelfServiceLongDescription(newSelfSericeLongDescription);
            obj.setSelfServiceShortDescription(newSelfSericeShortDescription);
            categoryPanel.match(obj);
            // The document panel reconciles its list with the object's old list, and the result
            // becomes the object's documents.
            obj.setDocuments(documentPanel.datenabgleich(obj.getDocuments()));
            adminPanel.match(obj);
        }

        return obj;
    }

    /**
     * Liste von Categorien dieses TO
     */

    public List<ITextCategory> getCategories() {
        // Returns null while no text object is bound.
        if (dat != null) {
            return categoryPanel.getCategories();
        }

        return null;
    }

    private void initEditor() {
        _editorSelfServiceContainer = EditorFactory.getSelfServiceContainer();
        _editorSelfServiceContainer.setType(0);
        _editorSelfServiceContainer.getEditorPane().putClientProperty("legacycomponentname", "[MX]3");
        // Reads dat, so the object must be set before this runs.
        _editorSelfServiceContainer.setText(dat.getSelfServiceLongDescription());

        if (_editorSelfServiceContainer.getMenuPanel() != null) {
            toSelfServiceForm.add(_editorSelfServiceContainer.getMenuPanel(), BorderLayout.NORTH);
        }
        toSelfServiceForm.add(_editorSelfServiceContainer.getMainPanel(), BorderLayout.CENTER);
    }

    public IEditorContainer getEditorContainer() {
        return _editorContainer;
    }

    public void setEditorContainer(IEditorContainer editor) {
        _editorContainer = editor;
    }

    public IEditorContainer getSelfServiceEditorPanel() {
        return _editorSelfServiceContainer;
    }

    public void setSelfServiceEditorPanel(IEditorContainer editor) {
        _editorSelfServiceContainer = editor;
    }

    public ITextObject getObj() {
        return dat;
    }

    public TOCategoryExtendedPanel getCategoryPanel() {
        return categoryPanel;
    }

    public void refreshEditorPanel() {
        // Both forms are emptied and filled again so that swapped editor containers replace the
        // old ones on screen.
        toSelfServiceForm.removeAll();
        panel.removeAll();

        if (_editorSelfServiceContainer.getMenuPanel() != null) {
            toSelfServiceForm.add(_editorSelfServiceContainer.getMenuPanel(), BorderLayout.NORTH);
        }
        toSelfServiceForm.add(_editorSelfServiceContainer.getMainPanel(), BorderLayout.CENTER);
        panel.add(LabelhintHTMLeMailSendAllowed, BorderLayout.NORTH);
        panel.add(_editorContainer.getMainPanel(), BorderLayout.CENTER);
    }

    /**
     * Index mapping differs from the tab order: 3 is history and 4 is log, while the tab shows the
     * log before the history. Any other index yields null.
     */
    public ITOInternalPanel getTOPanel(int panel) {
        switch (panel) {
            case 0:
                return categoryPanel;
            case 1:
                return documentPanel;
            case 2:
                return adminPanel;
            case 3:
                return historyPanel;
            case 4:
                return logPanel;
        }
        return null;
    }

    public void reload(ITextObject to) {
        // A null object is ignored. Otherwise its data is copied into the existing object, so
        // references held by the child panels stay valid, and the form is refreshed.
        if (to == null) return;
        dat.copy(to);
        refresh();
    }

    public void match(ITextObject to) {}

    public void closeSpellChecker() {

    }

    public JTextField getTfSubject() {
        return tfSubject;
    }

    public JTextField getTfSelfServiceSubject() {
        return tfSelfServiceSubject;
    }

    /**
     * Connects the editor to this form: attachments go to the document tab and file changes go
     * through the embedded image manager.
     */
    private class GuiController implements IEditorGUIController {

        public void addAttachment(File file) {
            documentPanel.addFile(file);
        }

        public File manipulateFile(File file) {
            return mngr.createTmpFile(file);
        }
    }

    public SelfServicePanel getSelfServicePanel() {
        return parent;
    }

    public void changeEditor(Project pro, JPanel panel) {
        // The texts are read before the containers are replaced so that the new editors show the
        // same content.
        String editorText = _editorContainer.getText();
        String sfeditorText = _editorSelfServiceContainer.getText();
        _editorContainer = EditorFactory.getEditorContainer(pro);

        _editorContainer.setToolBarVisible(((pro == null) && checkIsAllHTMLeMailSendAllowed()) || ((pro != null) && pro.isHTMLeMailSend()));
        _editorContainer.setGuiController(new GuiController());

        _editorSelfServiceContainer = EditorFactory.getSelfServiceContainer();
        _editorContainer.setText(editorText);
        _editorSelfServiceContainer.setText(sfeditorText);

        refreshEditorPanel();

        LabelhintHTMLeMailSendAllowed.setVisible(((pro == null) && !checkIsAllHTMLeMailSendAllowed()) || ((pro != null) && !pro.isHTMLeMailSend()));
    }

    private boolean checkIsAllHTMLeMailSendAllowed() {
        // The global setting is queried only on the first call; later calls use the cached
        // constant.
        if (isAllHTMLeMailSendAllowed == null) {
            if (API.getClientAPI().getProjectAPI().isAllHTMLeMailSendAllowed()) {
                isAllHTMLeMailSendAllowed = ALLHTMLEMAILSEND_ALLOWED;
            } else {
                isAllHTMLeMailSendAllowed = ALLHTMLEMAILSEND_NOT_ALLOWED;
            }
        }
        // Works by reference: the field only ever holds one of the two constants or null, and by
        // this point it is never null.
        return isAllHTMLeMailSendAllowed == ALLHTMLEMAILSEND_ALLOWED ? true : false;
    }
}
