package de.zalronix.mediatrix.api.interfaces.textobjects;

import de.zalronix.mediatrix.api.interfaces.IEditorContainer;
import de.zalronix.mediatrix.data.ProjectInfo;

import java.util.List;
import java.util.Map;

/** Where the text module editor loads and stores text modules, categories, documents, history and log. */
public interface ITOPersistence {

    void clearCache();

    void clearHistory(ITextObject textObject);

    ITextObject copyTextObject(ITextObject textObject);

    void deleteCategory(ITextCategory category);

    void deleteTextObject(ITextObject textObject);

    List<ITextCategory> getAllCategories();

    List<ProjectInfo> getAllProjects();

    /** @param categoryId the category, or -1 for all categories; @param filter a search text, "" for all */
    List<ITextObject> getAllTextObjects(int categoryId, String filter);

    IEditorContainer getEditorContainer(ITextObject textObject);

    ITextCategory getNewCategory();

    ITextDocument getNewDocument();

    ITextObject getNewTextObject();

    /** @return category id to the text module's priority in that category */
    Map<Integer, Integer> getPriority(int textObjectId);

    List<ProjectInfo> getProjects(ITextObject textObject);

    boolean hasPermission(String permission, boolean global, int projectId);

    void loadDocument(ITextDocument document, int type, int parentId);

    List<ITextHistory> loadHistory(ITextObject textObject);

    String loadLOG(int textObjectId);

    ProjectInfo loadProject(int projectId);

    ITextCategory loadTextCategory(Integer categoryId);

    ITextObject loadTextObject(int textObjectId);

    boolean lockTextObject(ITextObject textObject);

    void openURL(String url);

    void releaseTextObject(ITextObject textObject);

    void setEditingState(boolean editing);

    void storeCategory(ITextCategory category);

    void storePriority(List<ITextCategory> categories, int textObjectId);

    ITextObject storeTextObject(ITextObject textObject);

    void writeHistory(ITextObject textObject, int type, long time);

    void writeLog(int textObjectId, int action);
}
