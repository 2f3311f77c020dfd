package de.zalronix.mediatrix.api.factories;

import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.mediatrix.api.interfaces.IEditorContainer;
import de.zalronix.mediatrix.client.dialog.Start;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.extension.textobjects.viewer.dialog.TextObjectsDialog;
import de.zalronix.mediatrix.modules.tools.ixedit.CustomExtendedEditor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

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

    /**
     * @return an editor for self-service texts, with its own tool bar (the text-object dialog names its parts):
     * 0 source view (the markup as written), 1 separator, 2 zoom in percent, 3 link to another text module
     */
    public static IEditorContainer getSelfServiceContainer() {
        final CustomExtendedEditor editor = (CustomExtendedEditor) createEditor();
        final JEditorPane pane = editor.getEditorPane();
        JToolBar bar = editor.getToolBar();
        bar.add(new JToggleButton(new AbstractAction("HTML") {
            public void actionPerformed(ActionEvent e) {
                editor.setText(editor.getText(), ((JToggleButton) e.getSource()).isSelected());
            }
        }));
        bar.addSeparator();
        final float size = pane.getFont().getSize2D();
        final JSpinner zoom = new JSpinner(new SpinnerNumberModel(100, 50, 400, 10));
        zoom.setMaximumSize(zoom.getPreferredSize());
        zoom.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                pane.setFont(pane.getFont().deriveFont(size * (Integer) zoom.getValue() / 100));
            }
        });
        bar.add(zoom);
        bar.add(new AbstractAction("Link") {
            public void actionPerformed(ActionEvent e) {
                String link = new TextObjectsDialog(Start.getInstance()).getInputText();
                if (link.length() > 0) {
                    pane.replaceSelection("<a href=\"" + link + "\">" + link + "</a>");
                }
            }
        });
        editor.getMainPanel().add(bar, BorderLayout.SOUTH);
        return editor;
    }

    private static IEditorContainer createEditor() {
        return new CustomExtendedEditor(Locale.getDefault(), null, null, null, null, LayoutFactory.getLayout());
    }
}
