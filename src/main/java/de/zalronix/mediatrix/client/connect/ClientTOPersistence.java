package de.zalronix.mediatrix.client.connect;

import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.EditorFactory;
import de.zalronix.mediatrix.api.interfaces.IEditorContainer;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITOPersistence;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextCategory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextDocument;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextHistory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.client.util.Misc;
import de.zalronix.mediatrix.client.util.Repository;
import de.zalronix.mediatrix.data.Category;
import de.zalronix.mediatrix.data.Document;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Permission;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.TextObject;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.awt.Desktop;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Text module data of the client: everything goes to the server through the client API (core
 * calls "TextObject", "Category", "Common" with the arguments as array). Projects, categories and
 * text modules are kept until clearCache; updateCache puts a changed text module into the cache.
 */
public class ClientTOPersistence implements ITOPersistence {

    /** flag of exchange: the payload is the argument array. */
    private static final int ARGS = 1;
    /** Repository key of the server's servlet URL (the client's first argument). */
    private static final String SERVLET_URL = "servletURL";

    private List<ProjectInfo> projects;
    private List<ITextCategory> categories;
    /** Loaded lists of text modules by project id and filter. */
    private final Map<String, List<ITextObject>> textObjectLists = new HashMap<String, List<ITextObject>>();
    /** Loaded text modules by id. */
    private final Map<Integer, ITextObject> textObjects = new HashMap<Integer, ITextObject>();

    private Object call(String api, String method, Object... args) {
        return API.getClientAPI().getConnectionAPI().exchange(api, method, ARGS, args);
    }

    private Operator operator() {
        return API.getClientAPI().getConnectionAPI().getCurrentOperator();
    }

    public synchronized void clearCache() {
        projects = null;
        categories = null;
        textObjectLists.clear();
        textObjects.clear();
    }

    /**
     * Puts the (stored) text module into the cache in place of its old state; a module that is in
     * no loaded list yet makes the lists load anew.
     */
    public synchronized void updateCache(ITextObject textObject) {
        if (textObject == null) {
            return;
        }
        textObjects.put(Integer.valueOf(textObject.getId()), textObject);
        boolean found = false;
        for (List<ITextObject> list : textObjectLists.values()) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId() == textObject.getId()) {
                    list.set(i, textObject);
                    found = true;
                }
            }
        }
        if (!found) {
            textObjectLists.clear();
        }
    }

    public void clearHistory(ITextObject textObject) {
        call("TextObject", "clearHistory", textObject);
    }

    /** A copy of the text module, not stored: the dialog compares the panel's edits with it. */
    public ITextObject copyTextObject(ITextObject textObject) {
        TextObject copy = new TextObject();
        copy.copy(textObject);
        return copy;
    }

    public void deleteCategory(ITextCategory category) {
        call("Category", "delete", category);
        clearCache();
    }

    public void deleteTextObject(ITextObject textObject) {
        call("TextObject", "delete", textObject);
    }

    public synchronized List<ITextCategory> getAllCategories() {
        if (categories == null) {
            categories = API.getClientAPI().getCategoryAPI().loadCategoryList();
        }
        return categories;
    }

    public synchronized List<ProjectInfo> getAllProjects() {
        if (projects == null) {
            projects = API.getClientAPI().getProjectAPI().loadProjectInfos();
        }
        return projects;
    }

    /**
     * The text modules of the category (-1: all) in every project and state, also elapsed ones, whose name or
     * text contains the filter, with their texts and categories (the dialog searches, checks and stores them). Each call gives a
     * list of its own: the dialog's filters remove entries from it.
     */
    @SuppressWarnings("unchecked")
    public synchronized List<ITextObject> getAllTextObjects(int categoryId, String filter) {
        String key = categoryId + "|" + (filter == null ? "" : filter);
        List<ITextObject> cached = textObjectLists.get(key);
        if (cached != null) {
            return new ArrayList<ITextObject>(cached);
        }
        List<Object> param = new ArrayList<Object>(Arrays.asList(new Object[] { Integer.valueOf(categoryId), filter == null ? "" : filter,
                Boolean.TRUE, Integer.valueOf(-2), Integer.valueOf(-1), Boolean.TRUE }));
        List<ITextObject> result = (List<ITextObject>) call("TextObject", "getTextObjects", param);
        result = result == null ? new ArrayList<ITextObject>() : new ArrayList<ITextObject>(result);
        for (ITextObject text : result) {
            // the list comes without the categories of its texts (the table and the tree count them)
            text.setCategoryIds(((ITextObject) call("TextObject", "loadCategory", text)).getCategoryIds());
        }
        textObjectLists.put(key, result);
        return new ArrayList<ITextObject>(result);
    }

    /** An editor set up for the project of the text module. */
    public IEditorContainer getEditorContainer(ITextObject textObject) {
        Project project = textObject != null && textObject.getProjectId() > 0
                ? API.getClientAPI().getProjectAPI().load(textObject.getProjectId()) : null;
        return EditorFactory.getEditorContainer(project);
    }

    /** A new category: empty descriptions, which the server's store trims. */
    public ITextCategory getNewCategory() {
        Category category = new Category();
        category.setShortDescription("");
        category.setLongDescription("");
        return category;
    }

    public ITextDocument getNewDocument() {
        return new Document();
    }

    /** A new text module, of no project yet (-1, "all projects"), as the dialog's panels read it. */
    public ITextObject getNewTextObject() {
        TextObject textObject = new TextObject();
        textObject.setProjectId(-1);
        return textObject;
    }

    @SuppressWarnings("unchecked")
    public Map<Integer, Integer> getPriority(int textObjectId) {
        return (Map<Integer, Integer>) call("TextObject", "getPriority", Integer.valueOf(textObjectId));
    }

    /** The projects a text module can be assigned to: all projects (the caller checks the rights). */
    public List<ProjectInfo> getProjects(ITextObject textObject) {
        return getAllProjects();
    }

    public boolean hasPermission(String permission, boolean granted, int projectId) {
        Operator op = operator();
        return op != null && op.hasPermission(new Permission(permission, granted, projectId));
    }

    public void loadDocument(ITextDocument document, int type, int parentId) {
        API.getClientAPI().getDocumentAPI().loadDocument(document, type, parentId);
    }

    @SuppressWarnings("unchecked")
    public List<ITextHistory> loadHistory(ITextObject textObject) {
        List<ITextHistory> result = (List<ITextHistory>) call("TextObject", "loadHistory", textObject);
        return result == null ? new ArrayList<ITextHistory>() : result;
    }

    /** The log of the text module; its entries are kept under the negative text module id. */
    public String loadLOG(int textObjectId) {
        Operator op = operator();
        return (String) call("Common", "loadLog", Integer.valueOf(op == null ? 0 : op.getId()), Integer.valueOf(-textObjectId));
    }

    public ProjectInfo loadProject(int projectId) {
        return API.getClientAPI().getProjectAPI().loadinfo(projectId);
    }

    public ITextCategory loadTextCategory(Integer categoryId) {
        return (ITextCategory) call("Category", "loadWithId", categoryId);
    }

    public synchronized ITextObject loadTextObject(int textObjectId) {
        ITextObject to = textObjects.get(Integer.valueOf(textObjectId));
        if (to == null) {
            to = API.getClientAPI().getTextObjectAPI().load(textObjectId);
            if (to != null) {
                textObjects.put(Integer.valueOf(textObjectId), to);
            }
        }
        return to;
    }

    public boolean lockTextObject(ITextObject textObject) {
        return API.getClientAPI().getTextObjectAPI().setLock(textObject);
    }

    /** Opens a page of the server (path relative to the servlet URL) in the browser. */
    public void openURL(String url) {
        Object base = Repository.getObject(SERVLET_URL);
        if (base == null) {
            Misc.showErrorDialog(null, "Die Adresse des Servers ist nicht bekannt.", "Vorschau");
            return;
        }
        try {
            Desktop.getDesktop().browse(new URI(base + url).normalize());
        } catch (Exception ex) {
            Log.exception(ex);
            Misc.showErrorDialog(null, ex.getMessage(), "Vorschau");
        }
    }

    /** Gives the text module's lock back: its editing is over (saved, released or deleted). */
    public void releaseTextObject(ITextObject textObject) {
        API.getClientAPI().getTextObjectAPI().releaseLock(textObject);
        setEditingState(false);
    }

    /** While a text module is edited (until cancel or its lock is given back) the operator cannot leave the page. */
    public void setEditingState(boolean editing) {
        if (editing) {
            Misc.enableModalDialog(true);
        } else {
            Misc.disableModalDialog();
        }
    }

    /** Stores the category; a new one gets the id the server gave it. */
    public void storeCategory(ITextCategory category) {
        ITextCategory stored = (ITextCategory) call("Category", "store", category);
        if (stored != null) {
            category.setId(stored.getId());
        }
        clearCache();
    }

    public void storePriority(List<ITextCategory> categories, int textObjectId) {
        call("TextObject", "storePriority", categories, Integer.valueOf(textObjectId));
    }

    public ITextObject storeTextObject(ITextObject textObject) {
        return (ITextObject) call("TextObject", "store", textObject);
    }

    /** Records the current state of the text module as a new version (type: active flag, time: release). */
    public void writeHistory(ITextObject textObject, int type, long time) {
        Operator op = operator();
        call("TextObject", "writeHistory", textObject, null, Integer.valueOf(op == null ? 0 : op.getId()), Integer.valueOf(type),
                Long.valueOf(time));
    }

    /** Writes an action of the operator on the text module to the log (under the negative id, apart from questions). */
    public void writeLog(int textObjectId, int action) {
        Operator op = operator();
        call("Common", "writeLog", Integer.valueOf(op == null ? 0 : op.getId()), Integer.valueOf(-textObjectId), Integer.valueOf(0),
                Integer.valueOf(action), "", Boolean.TRUE);
    }
}
