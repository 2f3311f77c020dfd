package de.zalronix.mediatrix.api.factories.decorators;

import de.zalronix.layout.api.ILayout;
import de.zalronix.mediatrix.api.interfaces.IEditorContainer;
import de.zalronix.mediatrix.api.interfaces.IEditorGUIController;
import de.zalronix.mediatrix.api.interfaces.IPopupExtender;
import de.zalronix.mediatrix.api.interfaces.IPrintListener;
import de.zalronix.mediatrix.api.interfaces.IUserProfil;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.List;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * Base of the editor containers: holds the editor's panel and text pane and does what every editor does the
 * same way; a concrete editor forwards the rest to its own component.
 */
public abstract class DefaultCustomEditorContainer implements IEditorContainer, MouseListener {

    /** The editor component, as handed in by the concrete editor. */
    protected final JPanel mainpanel;

    protected final Locale locale;

    protected final JFrame parent;

    protected final IPrintListener printListener;

    protected final IUserProfil userProfil;

    /** The user's own dictionary file, or null. */
    protected final File dictionary;

    protected final ILayout layout;

    private JEditorPane editor;

    private JToolBar toolBar;

    private IEditorGUIController guiController;

    private int type;

    private int language = -1;

    public DefaultCustomEditorContainer(JPanel mainpanel, Locale locale, JFrame parent, IPrintListener printListener,
            IUserProfil userProfil, File dictionary, ILayout layout) {
        this.mainpanel = mainpanel;
        this.locale = locale;
        this.parent = parent;
        this.printListener = printListener;
        this.userProfil = userProfil;
        this.dictionary = dictionary;
        this.layout = layout;
    }

    /** Sets the text pane of the editor; the container listens to its mouse events. */
    protected void setEditor(JEditorPane editor) {
        if (this.editor != null) {
            this.editor.removeMouseListener(this);
        }
        this.editor = editor;
        editor.addMouseListener(this);
    }

    public JEditorPane getEditorPane() {
        return editor;
    }

    public void addKeyListener(KeyListener listener) {
        editor.addKeyListener(listener);
    }

    /** Adds the action to the editor's context menu, if the editor has one. */
    public void addPopupAction(Action action) {
        if (mainpanel instanceof IPopupExtender) {
            ((IPopupExtender) mainpanel).addPopupAction(action);
        }
    }

    /** The container checks no spelling of its own: there is nothing to check. */
    public void checkWords(boolean recheck) {
    }

    /** @return true: without a spell checker no word is left unchecked */
    public boolean checked() {
        return true;
    }

    public int getCaretPosition() {
        return editor.getCaretPosition();
    }

    /** @return null: the editor's tools are in its tool bar, there is no separate menu panel */
    public JPanel getMenuPanel() {
        return null;
    }

    /** @return the tool bar inside the editor's panel (an empty one if the editor has none) */
    public JToolBar getToolBar() {
        if (toolBar == null) {
            for (Component c : mainpanel.getComponents()) {
                if (c instanceof JToolBar) {
                    toolBar = (JToolBar) c;
                    break;
                }
            }
            if (toolBar == null) {
                toolBar = new JToolBar();
            }
        }
        return toolBar;
    }

    public void requestFocus() {
        editor.requestFocus();
    }

    public void setEnabled(boolean enabled) {
        mainpanel.setEnabled(enabled);
        editor.setEnabled(enabled);
    }

    public void setName(String name) {
        mainpanel.setName(name);
    }

    /** Files dropped on the editor are handed to the controller as attachments. */
    public void setGuiController(IEditorGUIController guiController) {
        this.guiController = guiController;
        if (!(editor.getDropTarget() instanceof FileDropTarget)) {
            editor.setDropTarget(new FileDropTarget(editor.getDropTarget()));
        }
    }

    /** The kind of text edited (e.g. 0 for self-service texts). */
    public void setType(int type) {
        this.type = type;
    }

    /** The language of the edited text, used for spell checking. */
    public void initLanguage(int language) {
        this.language = language;
    }

    /** A double click gives the editor the focus. */
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && editor.isEditable()) {
            editor.requestFocusInWindow();
        }
    }

    /** Takes dropped files and hands each to the GUI controller; other drops go to the text. */
    private final class FileDropTarget extends DropTarget {

        private static final long serialVersionUID = 1L;

        private FileDropTarget(DropTargetListener listener) {
            super(null, DnDConstants.ACTION_COPY_OR_MOVE, listener);
        }

        @Override
        public synchronized void dragEnter(DropTargetDragEvent event) {
            super.dragEnter(event);
            acceptFiles(event);
        }

        @Override
        public synchronized void dragOver(DropTargetDragEvent event) {
            super.dragOver(event);
            acceptFiles(event);
        }

        private void acceptFiles(DropTargetDragEvent event) {
            if (guiController != null && event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                event.acceptDrag(DnDConstants.ACTION_COPY);
            }
        }

        @Override
        public synchronized void drop(DropTargetDropEvent event) {
            if (guiController == null || !event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                super.drop(event);
                return;
            }
            event.acceptDrop(DnDConstants.ACTION_COPY);
            try {
                List<?> files = (List<?>) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                for (Object file : files) {
                    guiController.addAttachment(guiController.manipulateFile((File) file));
                }
                event.dropComplete(true);
            } catch (Exception e) {
                Log.exception(e);
                event.dropComplete(false);
            }
        }
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }
}
