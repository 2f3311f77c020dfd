package de.zalronix.mediatrix.api.factories;

import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.mediatrix.api.interfaces.IEditorContainer;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.modules.tools.ixedit.CustomExtendedEditor;

import java.util.Locale;

/** Creates the text editors of the client. */
public final class EditorFactory {

    private EditorFactory() {
    }

    /** @return an editor for e-mail texts; with the formatting tool bar if the project sends HTML mail */
    public static IEditorContainer getEditorContainer(Project project) {
        return getEditorContainer(project != null && project.isHTMLeMailSend());
    }

    /** @return an editor, with its formatting tool bar shown when html is true */
    public static IEditorContainer getEditorContainer(boolean html) {
        IEditorContainer editor = createEditor();
        editor.setToolBarVisible(html);
        return editor;
    }

    /** @return an editor for self-service texts */
    public static IEditorContainer getSelfServiceContainer() {
        return createEditor();
    }

    private static IEditorContainer createEditor() {
        return new CustomExtendedEditor(Locale.getDefault(), null, null, null, null, LayoutFactory.getLayout());
    }
}
