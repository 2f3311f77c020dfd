/*
 * Provides a rich-text editing panel: a spell-checking text pane in a scroll pane, beneath a
 * toolbar for bold, italic, underline, font size and color. Toolbar controls apply StyledEditorKit
 * actions to the pane. Each caret move calls correctButtons, which reads the attributes of the
 * character before the caret back into the toolbar. getContentType scans the character attributes
 * to choose plain text or HTML. getText then either strips carriage returns or serializes through
 * StyledParser, and insertText sends HTML input through HTMLParser. Toolbar choices are buffered
 * in optionen and written to the user profile only when the "Standard..." button is pressed; the
 * toolbar can also collapse into a small "..." panel.
 */
package de.zalronix.mediatrix.modules.tools.ixedit;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.base.client.UserProfile;
import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.IPopupExtender;
import de.zalronix.mediatrix.api.interfaces.spellchecker.ISpellChecker;
import de.zalronix.mediatrix.api.interfaces.spellchecker.ISpellCheckerDictionary;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.modules.spellchecker.SpellCheckerTextPane;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.ERPSUtil;
import de.zalronix.utils.HTMLDetection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.undo.UndoManager;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Implements IPopupExtender by forwarding popup-action calls to the inner text pane. Instances
 * come from getInstance because the constructor is private.
 */
public class ExtendedEditor extends JPanel implements IPopupExtender {
    /**
     * Keys under which the default font size, color index, bold, italic, underline and
     * toolbar-collapse choices are stored, both in optionen and in the user profile.
     */
    private static final String T_FONTSIZE = "ees";
    private static final String T_COLOR = "eec";
    private static final String T_SCHRIFTFETT = "eef";
    private static final String T_SCHRIFTITALIC = "eei";
    private static final String T_SCHRIFTUNDERLINE = "eeu";
    private static final String T_UP = "eeup";

    /**
     * Supplies the localized button texts and the title of the color chooser dialog.
     */
    private final ResourceBundle bundle = MediatrixClientBundle.getBundle(
            "de/zalronix/mediatrix/modules/tools/ixedit/Ixedit",
            ERPSUtil.myClassLoader);
    public static final String B_SPELL = "spell";
    /**
     * Static, so shared by every editor instance; jButton4_actionPerformed of any instance
     * overwrites it with that instance's toggle state.
     */
    public static boolean FLOATIT = true;
    /**
     * Bit flags that correctButtons ORs into one value; for example bold plus underline gives 1|4
     * = 5. The 0x10 bit only records that a foreground attribute was found.
     */
    private static final int const_bold = 1;
    private static final int const_italic = 2;
    private static final int const_underline = 4;
    private static final int const_foreground = 0x10;
    LockStyledDocument lsd;
    BorderLayout borderLayout = new BorderLayout();

    Hashtable actions;

    protected UndoManager undo = new UndoManager();

    /**
     * Starts as a NothingChecker so the field is never null; jbInit, called from the constructor,
     * replaces it with a SpellCheckerTextPane.
     */
    private ISpellChecker textPane = new NothingChecker();
    private final JPanel jToolBar1 = new JPanel();

    private final JToggleButton underlineButton = new JToggleButton();

    private final JToggleButton italicButton = new JToggleButton();

    private final JToggleButton boldButton = new JToggleButton();

    /**
     * Color list built by inserting at index 0, so the order ends up black, red, blue, green,
     * yellow, gray, darkGray. The stored color index refers to this order, but later insertions at
     * index 0 shift it.
     */
    private final ColorCombo jComboBox1 = new ColorCombo();

    /**
     * Toggle that decides whether the toolbar collapses (floatit) when the mouse moves into the
     * text.
     */
    private final JToggleButton jButtonUp = new JToggleButton();

    /**
     * Collapsed replacement for the toolbar; it holds only jButton5, the "..." button that brings
     * the toolbar back.
     */
    private final JPanel jPanel1 = new JPanel();

    private final JButton jButton5 = new JButton();

    private final BorderLayout borderLayout1 = new BorderLayout();

    private final JButton jButton1 = new JButton();

    /**
     * Left-aligned flow with no horizontal gap and 1 pixel vertical gap, so the toolbar buttons
     * sit edge to edge.
     */
    private final FlowLayout fl = new FlowLayout(FlowLayout.LEFT, 0, 1);

    private JScrollPane scrollPane;

    private final JButton spellDialog = new JButton();
    private final JButton standardDialog = new JButton();

    /**
     * False after setToolBarVisible(false); showBar then does nothing, and removeBar no longer
     * adds the collapsed panel.
     */
    private boolean showToolbar = true;

    /**
     * Still null while jbInit builds the text pane, so the pane first receives null; setParent
     * forwards a real container later.
     */
    private Container parent = null;
    public static ExtendedEditor getInstance() {
        return new ExtendedEditor();
    }

    /**
     * Field initializers, including ptCombo, optionen and the labels declared further down, all
     * run before this body, so jbInit can use them. Any exception from the setup in the try block
     * is caught, so the formatting actions below are still attached.
     */
    private ExtendedEditor() {
        try {
            jbInit();
            jButton2.setVisible(false);
            jComboBox1.insertItemAt(Color.darkGray, 0);
            jComboBox1.insertItemAt(Color.gray, 0);
            jComboBox1.insertItemAt(Color.yellow, 0);
            jComboBox1.insertItemAt(Color.green, 0);
            jComboBox1.insertItemAt(Color.blue, 0);
            jComboBox1.insertItemAt(Color.red, 0);
            jComboBox1.insertItemAt(Color.black, 0);

            // Items are inserted in reverse at index 0, so the list reads 8pt to 28pt and index n
            // matches the switch below.
            ptCombo.insertItemAt("28pt", 0);
            ptCombo.insertItemAt("24pt", 0);
            ptCombo.insertItemAt("20pt", 0);
            ptCombo.insertItemAt("16pt", 0);
            ptCombo.insertItemAt("14pt", 0);
            ptCombo.insertItemAt("12pt", 0);
            ptCombo.insertItemAt("10pt", 0);
            ptCombo.insertItemAt("8pt", 0);
            // With nofont set, the default comes from the profile's general "fontsize" (fallback
            // 12), otherwise it is 12. The editor's own stored size then takes precedence when
            // present.
            int fontSize = nofont ? UserProfile.getUserProfile().getNumber("fontsize", 12) : 12;
            fontSize = UserProfile.getUserProfile().getNumber(T_FONTSIZE, fontSize);

            // Maps a size to its list index; for example 16 selects index 4. A size not in the
            // list, such as 18, falls back to index 2 (12pt). The selection fires
            // ptCombo_actionPerformed, because jbInit has already attached that listener.
            switch (fontSize) {
            case 8:
                ptCombo.setSelectedIndex(0);
                break;
            case 10:
                ptCombo.setSelectedIndex(1);
                break;
            case 12:
                ptCombo.setSelectedIndex(2);
                break;
            case 14:
                ptCombo.setSelectedIndex(3);
                break;
            case 16:
                ptCombo.setSelectedIndex(4);
                break;
            case 20:
                ptCombo.setSelectedIndex(5);
                break;
            case 24:
                ptCombo.setSelectedIndex(6);
                break;
            case 28:
                ptCombo.setSelectedIndex(7);
                break;
            default:
                ptCombo.setSelectedIndex(2);
                break;
            }

            // Restores the stored color index into the seven-color list built above.
            jComboBox1.setSelectedIndex(UserProfile.getUserProfile().getNumber(T_COLOR));
        } catch (Exception ex) {
        }
        // setAction replaces the button text set in jbInit with the empty name, so only the icon
        // shows. The action listener added in jbInit stays registered, so a click runs both the
        // style toggle and boldButton_actionPerformed.
        Action action = new StyledEditorKit.BoldAction();
        action.putValue(Action.SMALL_ICON, getIcon("bold"));
        action.putValue(Action.NAME, "");
        boldButton.setAction(action);

        action = new StyledEditorKit.ItalicAction();
        action.putValue(Action.SMALL_ICON, getIcon("italic"));
        action.putValue(Action.NAME, "");
        italicButton.setAction(action);

        action = new StyledEditorKit.UnderlineAction();
        action.putValue(Action.SMALL_ICON, getIcon("underline"));
        action.putValue(Action.NAME, "");
        underlineButton.setAction(action);

        jButtonUp.setIcon(getIcon("up"));
        jButton1.setIcon(getIcon("color"));

        spellDialog.setAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
            }
        });
        spellDialog.setIcon(getIcon("spellcheck"));
        spellDialog.setVisible(true);
    }

    /**
     * Exposes the inner pane, typed as ISpellChecker, to callers that need spell-checker access.
     */
    public ISpellChecker getTextPane() {
        return this.textPane;
    }

    public JToggleButton getUpButton() {
        return this.jButtonUp;
    }

    /**
     * Overrides the panel method so key listeners go to the text pane, which is where typing
     * happens, and not to the surrounding panel.
     */
    public void addKeyListener(KeyListener kl) {
        textPane.addKeyListener(kl);
    }

    /**
     * Builds a layout image key from "MX_IXEDIT_" plus the upper-cased name; for example "bold"
     * gives MX_IXEDIT_BOLD. Locale.ENGLISH keeps the case conversion independent of the default
     * locale.
     */
    private ImageIcon getIcon(String name) {
        return new ImageIcon(LayoutFactory.getLayout().getImage(
                "MX_IXEDIT_" + name.toUpperCase(Locale.ENGLISH)));
    }

    /**
     * Creates the text pane and scroll pane, wires every listener, lays out the toolbar, and
     * restores the toggle states from the profile.
     */
    private void jbInit() {
        jToolBar1.setLayout(fl);
        textPane = new SpellCheckerTextPane(parent, 0);
        scrollPane = new JScrollPane((Component) textPane);
        scrollPane.setPreferredSize(new Dimension(400, 200));

        this.setLayout(borderLayout);
        // Must come after the pane is created, because it attaches its document and listeners to
        // whatever textPane currently refers to.
        addTextPaneListeners();

        underlineButton.setMaximumSize(new Dimension(25, 25));
        underlineButton.setMinimumSize(new Dimension(25, 25));
        underlineButton.setPreferredSize(new Dimension(25, 25));
        // Replaced later by the empty action name that the constructor sets through setAction.
        underlineButton.setText(bundle.getString("ExtendedEditor.TX22"));
        underlineButton
                .addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        underlineButton_actionPerformed(e);
                    }
                });

        italicButton.setMaximumSize(new Dimension(25, 25));
        italicButton.setMinimumSize(new Dimension(25, 25));
        italicButton.setPreferredSize(new Dimension(25, 25));
        italicButton.setText(bundle.getString("ExtendedEditor.TX23"));
        italicButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                italicButton_actionPerformed(e);
            }
        });

        boldButton.setMaximumSize(new Dimension(25, 25));
        boldButton.setMinimumSize(new Dimension(25, 25));
        boldButton.setPreferredSize(new Dimension(25, 25));
        boldButton.setText(bundle.getString("ExtendedEditor.TX24"));
        boldButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boldButton_actionPerformed(e);
            }
        });

        jComboBox1.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                jComboBox1_itemStateChanged(e);
            }
        });
        // The color choice is written to optionen when the popup closes, and so is saved only by a
        // later "Standard..." click.
        jComboBox1.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuCanceled(PopupMenuEvent event) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
                optionen.put(T_COLOR, new Integer(jComboBox1.getSelectedIndex()));
            }

            public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
            }
        });

        jButtonUp.setMaximumSize(new Dimension(25, 25));
        jButtonUp.setMinimumSize(new Dimension(25, 25));
        jButtonUp.setPreferredSize(new Dimension(25, 25));
        jButtonUp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton4_actionPerformed(e);
            }
        });

        // Small "..." button shown in the collapsed panel; a click restores the toolbar when the
        // editor is in edit mode.
        jButton5.setMinimumSize(new Dimension(10, 8));
        jButton5.setPreferredSize(new Dimension(10, 8));
        jButton5.setText("...");
        jButton5.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                jButton5_mouseEntered(e);
            }

            public void mouseClicked(MouseEvent e) {
                jButton5_mouseClicked(e);
            }
        });
        jPanel1.setLayout(borderLayout1);
        jPanel1.setMinimumSize(new Dimension(10, 8));

        jButton1.setAlignmentY(0.0F);
        jButton1.setMaximumSize(new Dimension(25, 25));
        jButton1.setMinimumSize(new Dimension(25, 25));
        jButton1.setPreferredSize(new Dimension(25, 25));
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton1_actionPerformed(e);
            }
        });

        // Leaving the toolbar area collapses it, but only when floatit is true (see removeBar).
        jToolBar1.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseExited(MouseEvent e) {
                jToolBar1_mouseExited(e);
            }
        });
        this.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseExited(MouseEvent e) {
                this_mouseExited(e);
            }
        });

        jComboBox1.setMaximumSize(new Dimension(32767, 25));
        jComboBox1.setMinimumSize(new Dimension(100, 25));
        jComboBox1.setPreferredSize(new Dimension(100, 25));

        // Labels holding only spaces act as spacers between the toolbar groups.
        jLabel1.setText("   ");
        jLabel2.setText("   ");
        jLabel3.setText("   ");
        jButton2.setText("Debug");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jButton2_actionPerformed(e);
            }
        });

        ptCombo.setMinimumSize(new Dimension(80, 25));
        ptCombo.setPreferredSize(new Dimension(80, 25));
        ptCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ptCombo_actionPerformed(e);
            }
        });

        spellDialog.setMaximumSize(new Dimension(25, 25));
        spellDialog.setMinimumSize(new Dimension(25, 25));
        spellDialog.setPreferredSize(new Dimension(25, 25));
        standardDialog.setMaximumSize(new Dimension(100, 25));
        standardDialog.setMinimumSize(new Dimension(100, 25));
        standardDialog.setPreferredSize(new Dimension(100, 25));
        standardDialog.setText("Standard...");
        // Writes the buffered toolbar choices in optionen to the user profile as the new defaults.
        standardDialog.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                clicked_StandardDialog();
            }
        });
        jLabel4.setText("   ");
        // The toolbar goes to NORTH and the text to CENTER; the order of the jToolBar1.add calls
        // is the left-to-right order on screen.
        this.add(scrollPane, BorderLayout.CENTER);
        this.add(jToolBar1, BorderLayout.NORTH);
        jToolBar1.add(jButtonUp, null);
        jToolBar1.add(jLabel1, null);
        jToolBar1.add(boldButton, null);
        jToolBar1.add(italicButton, null);
        jToolBar1.add(underlineButton, null);
        jToolBar1.add(jLabel2, null);
        jToolBar1.add(jLabel3, null);
        jToolBar1.add(ptCombo, null);
        jToolBar1.add(jLabel4, null);
        jToolBar1.add(jComboBox1, null);
        jToolBar1.add(jButton1, null);
        jToolBar1.add(jLabel5, null);
        jToolBar1.add(spellDialog, null);
        jToolBar1.add(standardDialog, null);
        jToolBar1.add(jButton2, null);

        jPanel1.add(jButton5, java.awt.BorderLayout.CENTER);
        scrollPane.getViewport().add((Component) textPane, null);
        // A profile check of 1 means on. setSelected only updates the button state and changes no
        // document attributes; the first caret update then overrides it through correctButtons.
        boldButton.setSelected(UserProfile.getUserProfile().getCheck(T_SCHRIFTFETT) == 1);
        italicButton.setSelected(
                UserProfile.getUserProfile().getCheck(T_SCHRIFTITALIC) == 1);
        underlineButton.setSelected(
                UserProfile.getUserProfile().getCheck(T_SCHRIFTUNDERLINE) == 1);
        jButtonUp.setSelected(UserProfile.getUserProfile().getCheck(T_UP) == 1);

    }

    /**
     * Pending default choices keyed by the profile keys: Integer for size and color index, Boolean
     * for the toggles. A key is absent until the user touches the matching control.
     */
    private final Hashtable optionen = new Hashtable();

    /**
     * Writes only the keys present in optionen, so untouched settings keep their profile values;
     * Booleans are stored as 1 or 0.
     */
    private void clicked_StandardDialog() {
        if (optionen.get(T_FONTSIZE) != null) {
            UserProfile.getUserProfile().setNumber(T_FONTSIZE,((Integer) optionen.get(T_FONTSIZE)).intValue());
            Log.message("Font: " + ((Integer) optionen.get(T_FONTSIZE)).intValue());
        }
        if (optionen.get(T_COLOR) != null) {
            UserProfile.getUserProfile().setNumber(T_COLOR, ((Integer) optionen.get(T_COLOR)).intValue());
            Log.message("Color: " + ((Integer) optionen.get(T_COLOR)).intValue());
        }
        if (optionen.get(T_SCHRIFTFETT) != null) {
            UserProfile.getUserProfile().setCheck(T_SCHRIFTFETT, ((Boolean) optionen.get(T_SCHRIFTFETT)).booleanValue() ? 1 : 0);
            Log.message("Fett: " + ((Boolean) optionen.get(T_SCHRIFTFETT)).booleanValue());
        }

        if (optionen.get(T_SCHRIFTITALIC) != null) {
            UserProfile.getUserProfile().setCheck(T_SCHRIFTITALIC, ((Boolean) optionen.get(T_SCHRIFTITALIC)).booleanValue() ? 1 : 0);
            Log.message("Italic: " + ((Boolean) optionen.get(T_SCHRIFTITALIC)).booleanValue());
        }
        if (optionen.get(T_SCHRIFTUNDERLINE) != null) {
            UserProfile.getUserProfile().setCheck(T_SCHRIFTUNDERLINE, ((Boolean) optionen.get(T_SCHRIFTUNDERLINE)).booleanValue() ? 1 : 0);
            Log.message("Underline: " + ((Boolean) optionen.get(T_SCHRIFTUNDERLINE)).booleanValue());
        }
        if (optionen.get(T_UP) != null) {
            UserProfile.getUserProfile().setCheck(T_UP, ((Boolean) optionen.get(T_UP)).booleanValue() ? 1 : 0);
            Log.message("UP: " + ((Boolean) optionen.get(T_UP)).booleanValue());
        }
    }

    private void addTextPaneListeners() {
        // Gives the pane a fresh, empty styled document and moves the caret to 0 before any
        // listener is attached.
        DefaultStyledDocument dsd = new DefaultStyledDocument();
        textPane.setStyledDocument(dsd);
        textPane.setCaretPosition(0);
        textPane.setMargin(new Insets(1, 1, 1, 1));
        textPane.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                textPane_mouseEntered(e);
            }
        });
        textPane.addCaretListener(new javax.swing.event.CaretListener() {
            public void caretUpdate(CaretEvent e) {
                textPane_caretUpdate(e);
            }
        });
        textPane.addInputMethodListener(new java.awt.event.InputMethodListener() {
            public void caretPositionChanged(InputMethodEvent e) {
                textPane_caretPositionChanged(e);
            }

            public void inputMethodTextChanged(InputMethodEvent e) {
            }
        });
        // Clears the text once the listeners are in place, so the caret listener also fires for
        // the empty document.
        textPane.setText("");
    }
    /**
     * Returns "text/html" as soon as any sign of formatting is found, otherwise "text/plain".
     */
    public String getContentType(){
    int l = textPane.getText().length();
     StyledDocument sd = textPane.getStyledDocument();
     // The marker is matched case-insensitively anywhere in the text and forces HTML before any
     // attributes are looked at.
     if (textPane.getText().toLowerCase().indexOf("[mx:html]") >= 0) return "text/html";
   if (sd == null) return "text/plain";
   // Visits every character's element, so the cost grows with text length times the number of
   // attributes per run.
   for (int i=0; i < l; i++) {
     Element el = sd.getCharacterElement(i);
     AttributeSet as = el.getAttributes();

     Enumeration e = as.getAttributeNames();
     while ( e.hasMoreElements()) {
         Object aa = e.nextElement();
         String a = aa.toString();
         // These are the toString names of the StyleConstants keys. Text inserted by insertText
         // carries black and the default size, so it stays plain; making one word red or bold
         // turns the whole result into HTML.
         if (a.equals("bold") || a.equals("underline") || a.equals("italic")){
            // any active text style requires HTML
            if (((Boolean) as.getAttribute(aa)).booleanValue()) return "text/html";
         }else if (a.equals("size")){
                 // Uses the same default-size rule as insertText and correctButtons; the checks
                 // must agree, or plain inserted text would be reported as HTML.
                 int fs = nofont ? UserProfile.getUserProfile().getNumber("fontsize", 12) : 12;
                 if (((Integer) as.getAttribute(aa)).intValue() != fs) return "text/html";
         }else if (a.equals("foreground")){
                 if (!((Color) as.getAttribute(aa)).equals(Color.black))return "text/html";
         }
     }
   }
    return "text/plain";
    }
    /**
     * Output format depends on getContentType, so it changes as soon as any formatting appears in
     * the document.
     */
    public String getText() {
        String t;
        if (getContentType().equals("text/plain") ){
        t = textPane.getText();
        StringBuffer sb = new StringBuffer();
        for (int i=0; i< t.length(); i++){
        // Plain output keeps everything except carriage returns; for example "a\r\nb" becomes
        // "a\nb".
        if (t.charAt(i) != '\r') sb.append( t.charAt(i));
        }
        return sb.toString();
        }
        // StyledParser builds the HTML from the document's attributes together with the raw text.
        StyledParser sp = new StyledParser( textPane.getStyledDocument(),
                                                textPane.getText());
        return (sp.getText());
    }

    /**
     * Plain or non-HTML text gets explicit black and the default size, so getContentType still
     * sees it as default. HTML entities are unescaped first, so "&amp;" becomes "&". HTML input is
     * parsed in at the caret. updateUI in the finally block runs even when parsing throws.
     */
    public void insertText(String text, int caret, boolean plain) {
        try {
            // A true plain flag skips HTML detection, but the entity unescaping below still
            // applies.
            if (plain || ! HTMLDetection.isHTML(text)) {
                    try {
                        SimpleAttributeSet sas = new SimpleAttributeSet();

                        StyleConstants.setForeground(sas, Color.black);
                        // The inserted attributes must match what getContentType treats as
                        // default: black and this size.
                        int fs = nofont ? UserProfile.getUserProfile().getNumber("fontsize", 12) : 12;
                        StyleConstants.setFontSize(sas, fs);
                        textPane.getDocument().insertString(caret, StringEscapeUtils.unescapeHtml( text), sas);
                    } catch (BadLocationException ex) {
                        Log.exception(ex, true);
                    }
            } else {
                // HTMLParser writes the parsed runs straight into the document at the caret
                // offset.
                HTMLParser pa = new HTMLParser(textPane.getStyledDocument(),
                        caret);
                pa.setText(text);
                // Colors used by the parsed HTML; those already in the combo are removed, and the
                // rest are prepended so they can be picked again.
                java.util.HashSet colors = pa.getColorSet();
                for (int i = 0; i < jComboBox1.getItemCount(); i++) {
                    Color n = ((Color) jComboBox1.getItemAt(i));
                    if (colors.contains(n)) {
                        colors.remove(n);
                    }
                }
                for (java.util.Iterator iter = colors.iterator(); iter.hasNext();) {
                    Color item = (Color) iter.next();
                    jComboBox1.insertItemAt(item, 0);
                }
                // Prepending shifts the selected item's index. Recording the new index makes the
                // item listener treat a later event with the same index as a repeat, so the color
                // is not reapplied.
                oldindex = jComboBox1.getSelectedIndex();
            }
        } finally {
            updateUI();
        }
    }

    /**
     * Clears the pane and inserts at offset 0.
     */
    public void setText(String text, boolean plain) {
        textPane.setText("");
        // For non-plain HTML input, clearHTML runs first; insertText then runs its own HTML check
        // on the cleaned text to choose the path.
        insertText(((!plain) && (HTMLDetection.isHTML(text))) ? HTMLDetection.clearHTML(text) : text, 0, plain);
    }

    void textPane_caretPositionChanged(InputMethodEvent e) {

    }

    /**
     * Each caret move resynchronizes the toolbar with the formatting at the new position.
     */
    void textPane_caretUpdate(CaretEvent e) {
        int i = textPane.getCaretPosition();
        correctButtons(i);
    }

    /**
     * Set to false while the combo is changed in code, so jComboBox1_itemStateChanged updates only
     * the combo and does not recolor the text.
     */
    boolean changeColor = true;

    /**
     * Reflects the attributes at one position into the bold, italic and underline toggles and the
     * size and color combos, without applying any formatting.
     */
    private void correctButtons(int i) {
        Log.debug("correctButtons");
        // Reads the character before the position, whose attributes new typing inherits; with the
        // caret at 5 after "Hello" it reads index 4, 'o'. Position 0 reads the first character.
        if (i > 0) {
            i--;
        }
        Element el = textPane.getStyledDocument().getCharacterElement(i);
        AttributeSet as = el.getAttributes();
        Enumeration e = as.getAttributeNames();
        int v = 0;
        boolean gotSize = false;
        while (e.hasMoreElements()) {
            Object attr = e.nextElement();
            // Only attributes whose Boolean value is true set a bit; an explicit false leaves it
            // clear.
            if (attr.toString().equals("bold")) {
                Boolean b = (Boolean) as.getAttribute(attr);
                if (b.booleanValue())
                    v |= const_bold;
            }
            if (attr.toString().equals("italic")) {
                Boolean b = (Boolean) as.getAttribute(attr);
                if (b.booleanValue())
                    v |= const_italic;
            }
            if (attr.toString().equals("underline")) {
                Boolean b = (Boolean) as.getAttribute(attr);
                if (b.booleanValue())
                    v |= const_underline;
            }
            if (attr.toString().equals("foreground")) {
                Color b = (Color) as.getAttribute(attr);

                v |= const_foreground;
                changeColor = false;
                // Selects the matching color in the combo only; changeColor is false around the
                // call, so no ForegroundAction runs.
                jComboBox1.setSelectedColor(b);
                changeColor = true;
            }
            if (attr.toString().equals("size")) {
                int ix = ((Integer) as.getAttribute(attr)).intValue();
                Log.debug("size: " + ix);
                gotSize = true;
                // dontReact makes ptCombo_actionPerformed return at once, so selecting "Npt" does
                // not resize the text.
                dontReact = true;
                ptCombo.setSelectedItem("" + ix + "pt");
                dontReact = false;
            }
            if (attr.toString().equals("font-size")) {
                try {
                    String t = as.getAttribute(attr).toString();
                    int ix = new Integer(t).intValue();
                    gotSize = true;
                    dontReact = true;
                    // This attribute's value is used as a 1-based list index: a value of 3 selects
                    // index 2 (12pt). A non-numeric value is logged and skipped.
                    ptCombo.setSelectedIndex(ix - 1);
                    dontReact = false;
                } catch (Exception ex) {
                    Log.exception(ex);
                }
            }
        }
        // Without a size attribute the combo shows the default size; only 10 to 16 are mapped, so
        // for example 20 shows as 12pt.
        if (!gotSize) {
            // Set without dontReact, so the FontSizeAction still runs; the flag keeps
            // ptCombo_actionPerformed from recording this automatic size in optionen.
            correct = true;
            int fs = nofont ? UserProfile.getUserProfile().getNumber("fontsize", 12) : 12;
            switch (fs) {
            case 10:
                ptCombo.setSelectedItem("10pt");
                break;
            case 12:
                ptCombo.setSelectedItem("12pt");
                break;
            case 14:
                ptCombo.setSelectedItem("14pt");
                break;
            case 16:
                ptCombo.setSelectedItem("16pt");
                break;
            default:
                ptCombo.setSelectedItem("12pt");
                break;
            }
        }
        // A run without a foreground attribute shows as black, the same color insertText gives
        // plain text.
        if ((v & const_foreground) == 0) {
            changeColor = false;
            jComboBox1.setSelectedColor(Color.black);
            changeColor = true;
        }

        boldButton.setSelected((v & const_bold) > 0);
        italicButton.setSelected((v & const_italic) > 0);
        underlineButton.setSelected((v & const_underline) > 0);
    }

    /**
     * Buffers the new state, returns focus to the text, and when a range is selected reloads the
     * toolbar from the selection end.
     */
    void boldButton_actionPerformed(ActionEvent e) {
        optionen.put(T_SCHRIFTFETT, new Boolean(boldButton.isSelected()));
        textPane.requestFocus();
        if (textPane.getSelectionStart() != textPane.getSelectionEnd()) {
            correctButtons(textPane.getSelectionEnd());
        }
    }

    void italicButton_actionPerformed(ActionEvent e) {
        optionen.put(T_SCHRIFTITALIC, new Boolean(italicButton.isSelected()));
        textPane.requestFocus();
        if (textPane.getSelectionStart() != textPane.getSelectionEnd()) {
            correctButtons(textPane.getSelectionEnd());
        }
    }

    void underlineButton_actionPerformed(ActionEvent e) {
        optionen.put(T_SCHRIFTUNDERLINE, new Boolean(underlineButton.isSelected()));
        textPane.requestFocus();
        if (textPane.getSelectionStart() != textPane.getSelectionEnd()) {
            correctButtons(textPane.getSelectionEnd());
        }
    }

    /**
     * Index of the last color applied from the combo; -1 means none yet.
     */
    int oldindex = -1;

    /**
     * Repeated item events for the same index return early, so each color change is applied once.
     */
    void jComboBox1_itemStateChanged(ItemEvent e) {
        if (jComboBox1.getSelectedIndex() >= 0) {
            if (oldindex == jComboBox1.getSelectedIndex())
                return;
            oldindex = jComboBox1.getSelectedIndex();
            // The combo's foreground holds the current color; the color chooser also opens with
            // it.
            jComboBox1.setForeground((Color) jComboBox1.getSelectedItem());
            if (!changeColor)
                return;
            // The event's source is the text pane, so StyledEditorKit applies the color to this
            // pane even if it does not have focus.
            new StyledEditorKit.ForegroundAction("Rot", jComboBox1
                    .getForeground()).actionPerformed(
                    new ActionEvent(textPane, -1, "bla"));
        }
        textPane.requestFocus();
    }

    void smallButton_actionPerformed(ActionEvent e) {
        textPane.requestFocus();
    }

    void middleButton_actionPerformed(ActionEvent e) {
        textPane.requestFocus();
    }

    void bigButton_actionPerformed(ActionEvent e) {
        textPane.requestFocus();
    }

    /**
     * The chooser returns null on cancel, and nothing changes.
     */
    void jButton1_actionPerformed(ActionEvent e) {
        Color c = JColorChooser.showDialog(this, bundle
                .getString("ExtendedEditor.TX53"), jComboBox1.getForeground());
        if (c != null) {
            // The chosen color is prepended, which shifts the indices of all existing entries by
            // one.
            jComboBox1.insertItemAt(c, 0);
            jComboBox1.setSelectedColor(c);
            jComboBox1.setForeground((Color) jComboBox1.getSelectedItem());
            new StyledEditorKit.ForegroundAction("Rot", jComboBox1
                    .getForeground()).actionPerformed(
                    new ActionEvent(textPane, -1, "bla"));
            textPane.requestFocus();
        }
    }

    /**
     * When true, removeBar may collapse the toolbar; setEditable and the up toggle set it.
     */
    boolean floatit = false;

    /**
     * Buffers the toggle state and sets both this instance's floatit and the static FLOATIT from
     * it.
     */
    void jButton4_actionPerformed(ActionEvent e) {
        optionen.put(T_UP, new Boolean(jButtonUp.isSelected()));
        if (jButtonUp.isSelected()) {
            floatit = true;
        } else {
            floatit = false;
        }
        FLOATIT = jButtonUp.isSelected();
    }

    void jButton5_mouseEntered(MouseEvent e) {
    }

    /**
     * Acts only when toolbars are allowed and the bar is collapsed; it swaps the "..." panel for
     * the full toolbar and lays the panel out again.
     */
    private void showBar() {
        if (showToolbar){
            if (barisshown)
                return;
            remove(jPanel1);
            add(jToolBar1, BorderLayout.NORTH);
    
            barisshown = true;
            this.validate();
            this.repaint();
            // Records 0 while the toolbar is shown and 1 while it is collapsed; setToolBarVisible
            // reads this value back.
            UserProfile.getUserProfile().setCheck("extendedEditor.HTML", barisshown?0:1);
        }
    }

    void jToolBar1_mouseExited(MouseEvent e) {
        Point p = e.getPoint();
        // The point is relative to the toolbar, so leaving through any edge of its visible area
        // counts.
        if (!jToolBar1.getVisibleRect().contains(p))
            removeBar();
    }

    /**
     * Tracks whether the full toolbar is currently added; showBar and removeBar use it to avoid
     * adding or removing the bar twice.
     */
    boolean barisshown = true;

    private final JLabel jLabel1 = new JLabel();

    private final JLabel jLabel2 = new JLabel();

    private final JLabel jLabel3 = new JLabel();

    private final JButton jButton2 = new JButton();

    /**
     * Font size list with items of the form "Npt"; ptCombo_actionPerformed parses the number
     * before the 'p'.
     */
    private final JComboBox ptCombo = new JComboBox();

    private final JLabel jLabel4 = new JLabel();

    private final JLabel jLabel5 = new JLabel(" ");

    /**
     * Collapses the toolbar only when floatit is true and the bar is shown; the "..." panel
     * replaces it only while toolbars are allowed.
     */
    public void removeBar() {
        if (floatit) {
            if (!barisshown)
                return;
            barisshown = false;
            remove(jToolBar1);
            if (showToolbar) add(jPanel1, BorderLayout.NORTH);
            jButton5.setBackground(UIManager.getColor("Panel.background"));
            this.validate();
            this.repaint();
            UserProfile.getUserProfile().setCheck("extendedEditor.HTML", barisshown?0:1);
        }
    }

    /**
     * Replacer works on the pane and applies its edits only on commit.
     */
    public void replaceFirst(String fromword, String toword) {
        Replacer r = new Replacer(textPane);
        r.replaceFirst(fromword, toword);
        r.commit();
    }

    public void replaceAll(String fromword, String toword) {
        Replacer r = new Replacer(textPane);
        r.replaceAll(fromword, toword);
        r.commit();
    }

    /**
     * Deletes the range, then inserts the replacement at the same offset through insertText, so
     * HTML replacement text is parsed. The casts require the pane to be a JTextPane.
     */
    public void replace(int from, int to, String replacement) {
        ((JTextPane) textPane).select(from, to);
        ((JTextPane) textPane).replaceSelection("");
        insertText(replacement, from, false);
    }

    /**
     * Moving into the text collapses the toolbar when floatit is set.
     */
    void textPane_mouseEntered(MouseEvent e) {
        removeBar();
    }

    void this_mouseExited(MouseEvent e) {
    }

    void jButton2_actionPerformed(ActionEvent e) {
        String t = getText();
        setText(t, false);
    }

    /**
     * dontReact suppresses ptCombo_actionPerformed entirely during code-driven selection. correct
     * is a one-shot flag: the next size action applies but is not buffered as a user choice, and
     * the handler then clears it.
     */
    boolean dontReact = false;

    boolean correct = false;
    void ptCombo_actionPerformed(ActionEvent e) {
        if (dontReact)
            return;

        String s = (String) ptCombo.getSelectedItem();

        // Parses the digits before the first 'p'; for example "14pt" gives 14.
        int i = Integer.parseInt(s.substring(0, s.indexOf("p")));
        if (!correct) optionen.put(T_FONTSIZE, new Integer(i));
        correct = false;
        // The source is the text pane, so the size applies to its selection or input attributes
        // even when the combo has focus.
        new StyledEditorKit.FontSizeAction(s, i)
                .actionPerformed(new ActionEvent(textPane, -1, "bla"));
        textPane.requestFocus();
    }

    public void requestFocus() {
        textPane.requestFocus();
    }

    /**
     * Follows setEditable; isEditable and isEnabled both report it.
     */
    boolean inEditModus = true;

    /**
     * When true, the default text size comes from the profile's "fontsize" instead of the fixed
     * 12.
     */
    public static boolean nofont = false;

    static {
        try {
            // Read once when the class loads from the global boolean setting; any exception leaves
            // it false.
            nofont = API.getClientAPI().getServiceCenterAPI().getGlobalBoolean("ignorefontsize");
        } catch (Exception ex) {
            nofont = false;
        }
    } public void insert(String str, int i, boolean b) {
        // Same as insertText with the same arguments.
        insertText(str, i, b);
    }

    /**
     * Making the pane editable shows the toolbar and lets the up toggle decide collapsing;
     * read-only forces floatit on and collapses it.
     */
    public void setEditable(boolean b) {
        textPane.setEditable(b);
        inEditModus = b;
        if (b) {
            showBar();
            floatit = jButtonUp.isSelected();
        } else {
            floatit = true;
            removeBar();
        }
    }

    public boolean isEditable() {
        return inEditModus;
    }

    /**
     * Reports the edit mode rather than the component's enabled state, to match setEnabled below.
     */
    public boolean isEnabled() {
        return inEditModus;
    }

    /**
     * Disabling therefore also makes the text read-only and collapses the toolbar.
     */
    public void setEnabled(boolean b) {
        setEditable(b);
    }

    public void setCaretPosition(int i) {
        try {
            int textlength = textPane.getText().length();
            // Clamps to the text length; for example 50 with 10 characters gives 10, and -3 gives
            // 0. Any exception is logged.
            int pos = boundBetween(i, 0, textlength);
            textPane.setCaretPosition(pos);
        } catch (Exception ex) {
            Log.exception(ex);
        }
    }

    /**
     * Takes min first, then max, so a minValue above maxValue wins.
     */
    private static int boundBetween(int value, int minValue, int maxValue){
        return Math.max(Math.min(value, maxValue), minValue);
    }

    /**
     * Popup actions are kept by the inner pane, so this panel and the pane share one list.
     */
    public void addPopupAction(Action a) {
        textPane.addPopupAction(a);
    }

    public void removePopupAction(Action a) {
        textPane.removePopupAction(a);
    }

    public java.util.Vector getPopupActions() {
        return textPane.getPopupActions();
    }

    /**
     * Stand-alone test frame: an editor tab, a source tab and an HTML preview tab.
     */
    public static void main(String[] args) {
        try {

            
            API.getClientAPI().getConnectionAPI().setServletURL("http://localhost:8888/mediatrix/mediatrix");
            API.getClientAPI().getConnectionAPI().setCurrentOperator(new Operator());
            API.getClientAPI().getConnectionAPI().getCurrentOperator().setId(1);
            // Together with nofont set to true, this makes 16 the default size for the editor
            // created below.
            UserProfile.getUserProfile().setNumber("fontsize", 16);
            nofont = true;
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            UIDefaults theDefaults = UIManager.getDefaults();
            Enumeration it = theDefaults.keys();
            while (it.hasMoreElements()) {
                Object key = it.nextElement();
                // Replaces every look-and-feel default font with Arial 13 and logs each key.
                if (key.toString().endsWith(".font")) {
                    theDefaults.put(key, new Font("Arial", Font.PLAIN, 13));
                    Log.message("Font: " + key);
                }
            }

        } catch (Exception ex) {
            Log.exception( ex);
        }
        JFrame fr = new JFrame();
        fr.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Constructed after nofont and the profile size are set, so it starts at 16pt.
        final ExtendedEditor panel = new ExtendedEditor();
        panel.removeBar();
        fr.getContentPane().setLayout(new BorderLayout());
        JTabbedPane jtp = new JTabbedPane();
        jtp.add(panel, "Editor");
        final JTextPane source = new NothingChecker();
        final JEditorPane pv = new JEditorPane("text/html", "");
        jtp.add(source, "Source");
        jtp.add(pv, "Preview");
        // Every tab switch refreshes both the source and the preview views from getText.
        jtp.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                source.setText(panel.getText());
                pv.setText(panel.getText());
            }
        });

        fr.getContentPane().add(jtp, BorderLayout.CENTER);
        fr.pack();
        fr.setVisible(true);
    }

    /**
     * The collapsed bar can be reopened only while the editor is editable.
     */
    void jButton5_mouseClicked(MouseEvent e) {
        if (inEditModus) showBar();
    }

    /**
     * The name is stored on the inner pane, so lookups by component name find the pane.
     */
    public void setName(String name) {
        textPane.setName(name);
    }

    public String getName() {
        return textPane == null ? "" : textPane.getName();
    }

    /**
     * Adds or removes the toolbar directly. initFont(true) also updates the document when the bar
     * is hidden. The collapse state is then restored from the stored profile check, subject to the
     * floatit and showToolbar rules.
     */
    public void setToolBarVisible(boolean visible) {
        if (!visible) {
            barisshown = false;
            remove(jToolBar1);
            if (textPane != null)
                textPane.initFont(true);
        } else {
            barisshown = true;
            add(jToolBar1, BorderLayout.NORTH);
            if (textPane != null)
                textPane.initFont(false);
        }
        this.validate();
        this.repaint();
        showToolbar = visible;
        if (UserProfile.getUserProfile().getCheck("extendedEditor.HTML") == 0){
          removeBar();
        }else showBar();
    }

    /**
     * Returns a new table on each call holding only the spell-check button, under B_SPELL.
     */
    public Hashtable getButtons() {
        Hashtable h = new Hashtable();
        h.put(B_SPELL, spellDialog);
        return h;
    }

    /**
     * Keeps the container and forwards it to the pane, which received null when it was created.
     */
    public void setParent(Container parent) {
        this.parent = parent;
        textPane.setParent( parent);
    }

    // Returns the toolbar control for the given key, or a placeholder object
    public Object getObject(String str) {
        // Lower-cases the key, so "Bold" also matches; an unknown key gets a new placeholder
        // Object, never null.
        str = str.toLowerCase();
        if (str.equals("bold"))
            return boldButton;
        if (str.equals("up"))
            return jButtonUp;
        return new Object();
    }

    public static class NothingChecker extends JTextPane implements ISpellChecker, IPopupExtender {
        public NothingChecker() {
            super();
            setContentType("text/plain");
        } // Kleiner Abschnitt fuer PopupMenus
        protected Vector popupActions = new Vector();

        public void updateAll() {repaint();}
        public void stopChecking() {}
        public boolean getSpellFlag() {return false;}

        public void addPopupAction(Action action){popupActions.add( action);}
        public void removePopupAction(Action action){popupActions.remove( action);}
        public Vector getPopupActions(){return popupActions;}
        public void canAdd(boolean b){}
        public void initFont(boolean includeDocument) {

      }
      public ISpellCheckerDictionary getSystemDictionary(){return null;}
      public ISpellCheckerDictionary getUserDictionary(){return null;}
      public void setParent(Container parent){}
    } public boolean isHtml() {
      return false;
    }

    public JPanel getMainPanel() {
      return this;

    }

    /**
     * Same as setText(content, false).
     */
    public void setText(String content, int cursor) {
        setText( content, false);

    } public void setFloatit(boolean b) {
        if (b) {
            if (!jButtonUp.isSelected()) {
                jButtonUp.doClick();
                removeBar();
            }
        }
    }
}
