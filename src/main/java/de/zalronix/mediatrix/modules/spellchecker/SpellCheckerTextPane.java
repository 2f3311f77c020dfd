/*
 * Swing text pane that re-checks its words 500 ms after the last edit and draws a red zigzag under
 * each word found in neither the bundled dictionary nor the per-user file. Both dictionaries are
 * loaded once in the constructor. Each edit restarts a single-shot timer, whose handler clears the
 * pane's own highlights and adds new ones. A right-click builds a fresh menu each time: it offers
 * to add the word under the mouse to the user dictionary, which appends the word to disk and
 * re-checks at once, followed by the registered actions and cut, copy and paste.
 */
package de.zalronix.mediatrix.modules.spellchecker;

import de.zalronix.mediatrix.api.interfaces.IPopupExtender;
import de.zalronix.mediatrix.api.interfaces.spellchecker.ISpellChecker;
import de.zalronix.mediatrix.api.interfaces.spellchecker.ISpellCheckerDictionary;
import de.zalronix.mediatrix.data.Language;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

/**
 * Text pane that underlines unknown words. A word is known when it is in the system dictionary
 * of the language (resource /de/zalronix/mediatrix/modules/spellchecker/&lt;de|en|...&gt;.dic, one
 * word a line) or in the operator's own dictionary (~/.mediatrix/&lt;lang&gt;.user.dic). Without a
 * system dictionary nothing is marked. The context menu offers adding a word and the extra actions.
 */
public class SpellCheckerTextPane extends JTextPane implements ISpellChecker, IPopupExtender {

    private static final long serialVersionUID = 1L;
    /**
     * A word starts with a letter and continues with letters, apostrophes or hyphens, so "E-Mail"
     * and "don't" are one word each, while digits and spaces end a word.
     */
    private static final Pattern WORD = Pattern.compile("\\p{L}[\\p{L}'-]*");

    /** The words of a dictionary, lower case. */
    public static class Dictionary implements ISpellCheckerDictionary {
        /**
         * Stored in lower case with the root locale, the same form contains looks up, so matching
         * ignores case.
         */
        private final Set<String> words = new HashSet<String>();
        /**
         * Null for the system dictionary, so its add never writes a file.
         */
        private final File file;

        Dictionary(File file) {
            this.file = file;
        }

        public boolean contains(String word) {
            return words.contains(word.toLowerCase(Locale.ROOT));
        }

        public boolean isEmpty() {
            return words.isEmpty();
        }

        void read(InputStream in) throws IOException {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                // Lines are trimmed and blank ones skipped, so stray spaces or empty lines in a
                // file do not become words.
                if (!line.trim().isEmpty()) {
                    words.add(line.trim().toLowerCase(Locale.ROOT));
                }
            }
        }

        /** Adds the word and writes it to the dictionary's file. */
        void add(String word) throws IOException {
            // Writes only when the word was new, so adding it twice writes one line; the line
            // keeps the word's original case, which read lower-cases again on the next load.
            if (words.add(word.toLowerCase(Locale.ROOT)) && file != null) {
                // Creates the directory on first use; opening the stream in append mode keeps the
                // earlier entries.
                file.getParentFile().mkdirs();
                Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
                try {
                    w.write(word + "\n");
                } finally {
                    w.close();
                }
            }
        }
    }

    private final Vector<Action> popupActions = new Vector<Action>();
    /**
     * Starts empty and is filled from the bundled resource in loadDictionaries.
     */
    private final Dictionary systemDictionary = new Dictionary(null);
    private final Dictionary userDictionary;
    private final Highlighter.HighlightPainter squiggle = new SquigglePainter();
    /**
     * A single-shot timer restarted by every edit, so the check runs once, 500 ms after typing
     * stops, on the Swing event thread.
     */
    private final Timer checkTimer;
    private Container parent;
    /**
     * False until canAdd(true) is called, so by default the menu offers no adding.
     */
    private boolean canAdd;

    public SpellCheckerTextPane(Container parent, int language) {
        this.parent = parent;
        String lang = Language.getLanguageShort(language);
        userDictionary = new Dictionary(new File(System.getProperty("user.home"), ".mediatrix" + File.separator + lang + ".user.dic"));
        loadDictionaries(lang);
        checkTimer = new Timer(500, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                checkText();
            }
        });
        checkTimer.setRepeats(false);
        final DocumentListener recheck = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                checkTimer.restart();
            }

            public void removeUpdate(DocumentEvent e) {
                checkTimer.restart();
            }

            // Attribute-only changes leave the text unchanged, so they need no re-check.
            public void changedUpdate(DocumentEvent e) {
            }
        };
        getDocument().addDocumentListener(recheck);
        // When a new document is set, the listener is attached to it and a check is scheduled,
        // since the listener added above sits only on the first document.
        addPropertyChangeListener("document", new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                getDocument().addDocumentListener(recheck);
                checkTimer.restart();
            }
        });
        // Both press and release are passed on because platforms differ in which of them is the
        // popup trigger; popup ignores the other one.
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                popup(e);
            }

            public void mouseReleased(MouseEvent e) {
                popup(e);
            }
        });
    }

    private void loadDictionaries(String lang) {
        InputStream in = SpellCheckerTextPane.class.getResourceAsStream("/de/zalronix/mediatrix/modules/spellchecker/" + lang + ".dic");
        try {
            if (in != null) {
                try {
                    systemDictionary.read(in);
                } finally {
                    in.close();
                }
            }
            // The user file is read only when it exists; otherwise the user dictionary starts
            // empty and the first add creates its file.
            if (userDictionary.file.isFile()) {
                InputStream userIn = Files.newInputStream(userDictionary.file.toPath());
                try {
                    userDictionary.read(userIn);
                } finally {
                    userIn.close();
                }
            }
        } catch (IOException ex) {
            // A read error is logged and keeps whatever was read so far, so the pane still works.
            Log.exception(ex);
        }
    }

    private boolean isKnown(String word) {
        // An empty system dictionary counts every word as known, so without a bundled file nothing
        // is marked, even if the user dictionary has words.
        return systemDictionary.isEmpty() || systemDictionary.contains(word) || userDictionary.contains(word);
    }

    /** Marks the unknown words of the text. */
    private void checkText() {
        Highlighter h = getHighlighter();
        // Removes only highlights drawn with this pane's painter, leaving others such as the
        // selection, and does so before the empty-dictionary return so that stale marks never
        // remain.
        for (Highlighter.Highlight hl : h.getHighlights()) {
            if (hl.getPainter() == squiggle) {
                h.removeHighlight(hl);
            }
        }
        if (systemDictionary.isEmpty()) {
            return;
        }
        String text;
        try {
            text = getDocument().getText(0, getDocument().getLength());
        } catch (BadLocationException ex) {
            return;
        }
        // Scans the whole text on each run; the matcher's offsets serve directly as document
        // positions because the text is read from offset 0.
        Matcher m = WORD.matcher(text);
        while (m.find()) {
            if (!isKnown(m.group())) {
                try {
                    h.addHighlight(m.start(), m.end(), squiggle);
                } catch (BadLocationException ex) {
                    Log.exception(ex);
                }
            }
        }
    }

    /** The context menu: adding the unknown word under the mouse, the extra actions, cut/copy/paste. */
    private void popup(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        JPopupMenu menu = new JPopupMenu();
        final String word = wordAt(viewToModel(e.getPoint()));
        // Adding is offered only for an unknown word under the mouse and only when canAdd is set;
        // a click outside any word gives null.
        if (word != null && canAdd && !isKnown(word)) {
            JMenuItem add = new JMenuItem("\"" + word + "\" ins Wörterbuch aufnehmen");
            add.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    try {
                        userDictionary.add(word);
                    } catch (IOException ex) {
                        Log.exception(ex);
                        JOptionPane.showMessageDialog(parent, ex.getMessage(), "Wörterbuch", JOptionPane.ERROR_MESSAGE);
                    }
                    // Re-checks at once so the new word's mark disappears without waiting for an
                    // edit.
                    checkText();
                }
            });
            menu.add(add);
            menu.addSeparator();
        }
        for (Action a : popupActions) {
            menu.add(a);
        }
        if (!popupActions.isEmpty()) {
            menu.addSeparator();
        }
        // The editor kit's actions work on the focused text component; the labels are set after
        // adding the items to replace the actions' own names.
        menu.add(new JMenuItem(new DefaultEditorKit.CutAction())).setText("Ausschneiden");
        menu.add(new JMenuItem(new DefaultEditorKit.CopyAction())).setText("Kopieren");
        menu.add(new JMenuItem(new DefaultEditorKit.PasteAction())).setText("Einfügen");
        menu.show(this, e.getX(), e.getY());
    }

    private String wordAt(int pos) {
        try {
            String text = getDocument().getText(0, getDocument().getLength());
            Matcher m = WORD.matcher(text);
            while (m.find()) {
                // The end bound is inclusive, so a position just after the last letter still
                // selects that word; e.g. position 5 in "Hallo welt" gives "Hallo".
                if (m.start() <= pos && pos <= m.end()) {
                    return m.group();
                }
            }
        } catch (BadLocationException ex) {
            Log.exception(ex);
        }
        return null;
    }

    public void addPopupAction(Action action) {
        popupActions.add(action);
    }

    public void removePopupAction(Action action) {
        popupActions.remove(action);
    }

    /**
     * Returns the live list, so changes made through it affect the next menu.
     */
    public Vector getPopupActions() {
        return popupActions;
    }

    /** Sets the standard text font on the pane and, with includeDocument, on the whole text. */
    public void initFont(boolean includeDocument) {
        Font f = UIManager.getFont("TextPane.font");
        if (f == null) {
            return;
        }
        setFont(f);
        if (includeDocument) {
            MutableAttributeSet attr = new SimpleAttributeSet();
            StyleConstants.setFontFamily(attr, f.getFamily());
            StyleConstants.setFontSize(attr, f.getSize());
            // Passing false merges family and size into the existing attributes, keeping the
            // text's bold, italic or colour.
            getStyledDocument().setCharacterAttributes(0, getDocument().getLength(), attr, false);
        }
    }

    public void canAdd(boolean canAdd) {
        this.canAdd = canAdd;
    }

    public ISpellCheckerDictionary getSystemDictionary() {
        return systemDictionary;
    }

    public ISpellCheckerDictionary getUserDictionary() {
        return userDictionary;
    }

    /** The window the pane's messages are shown over. */
    public void setParent(Container parent) {
        this.parent = parent;
    }

    /** Red wavy line under a range. */
    private static class SquigglePainter extends LayeredHighlighter.LayerPainter {
        /**
         * Left empty because a LayeredHighlighter paints layer painters through paintLayer.
         */
        public void paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent c) {
        }

        public Shape paintLayer(Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c, View view) {
            Rectangle r;
            try {
                // Asks the view for the shape of the range and falls back to its bounding box when
                // the shape is not a rectangle.
                Shape s = view.modelToView(offs0, Position.Bias.Forward, offs1, Position.Bias.Backward, bounds);
                r = s instanceof Rectangle ? (Rectangle) s : s.getBounds();
            } catch (BadLocationException ex) {
                return null;
            }
            g.setColor(Color.red);
            // The zigzag's top line lies 2 pixels above the bottom of the range, so each tooth
            // reaches the bottom edge.
            int y = r.y + r.height - 2;
            // Each step draws one 4-pixel tooth, down and back up; e.g. a range 12 pixels wide at
            // x 0 gets teeth at 0, 4 and 8, since x must stay below 10.
            for (int x = r.x; x < r.x + r.width - 2; x += 4) {
                g.drawLine(x, y, x + 2, y + 2);
                g.drawLine(x + 2, y + 2, x + 4, y);
            }
            // The returned rectangle is the area that was painted.
            return r;
        }
    }
}
