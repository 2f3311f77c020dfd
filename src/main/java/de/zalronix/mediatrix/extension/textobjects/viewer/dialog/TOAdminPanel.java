/*
 * Builds and drives the administration tab of a text-object editor, a Swing form for project,
 * self-service and e-mail flags, state, list position, validity dates, language and keywords. The
 * constructor runs jbInit to build the components, initCalendar to fill the date combos from the
 * text object, then initTab to load projects and rights, and each step uses components or values
 * made by the one before. Some edits write straight into the shared text object dat (project,
 * language, status), while the dates live in two calendars until match copies the whole form back.
 * Release, deactivate and reset change the object's numeric status, store it through the parent
 * TOPanel's self-service panel and lock or unlock the parent's editors.
 */
package de.zalronix.mediatrix.extension.textobjects.viewer.dialog;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.base.tools.laf.LanguageComboBox;
import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextHistory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.client.util.Misc;
import de.zalronix.mediatrix.data.Language;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.extension.textobjects.extension.TextObjectClientExtension;
import de.zalronix.mediatrix.extension.textobjects.interfaces.ITOInternalPanel;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.ERPSUtil;
import de.zalronix.utils.HTMLDetection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TOAdminPanel extends JPanel implements ITOInternalPanel {

    private static final long serialVersionUID = -2555864879425702014L;
    private final ResourceBundle bundle;
    /**
     * Localised state labels shown by initState, plus the IDONLY entry of the position list, which
     * match maps to position -2.
     */
    private final String stateNew, stateCheck, stateVerified, stateDeactivated,IDONLY;
    /**
     * Holds, in this order, a bundle entry at index 0 (position -1), the Integers 1 to 10 at
     * indexes 1 to 10, and IDONLY at index 11.
     */
    private JComboBox comboBoxPosition;
    private JTextArea keywordArea;
    /**
     * Day, month and year combos for the end date. They hold zero-padded strings such as "07",
     * never numbers, and their handlers keep calendarBis in step.
     */
    private JComboBox jComboBisJahr, jComboBisMonat, jComboBisTag;
    private JComboBox jComboVonJahr, jComboVonMonat, jComboVonTag;

	@SuppressWarnings("unchecked")
	private final JComboBox comboBoxProjekte = new JComboBox();
    private final JCheckBox chbSelfservice = new JCheckBox();
    private final JCheckBox emailtextBox = new JCheckBox();
    private JLabel stateOfTextObject;
    private JLabel lbState;
    private JButton btVorschau;
    private JButton btVorschauAktuell;
    /**
     * The text object this tab edits. Most handlers read and write it directly, and release may
     * swap it for the self-service panel's stored copy.
     */
    private ITextObject dat;
    private final BorderLayout borderLayout1 = new BorderLayout();
    private final GridBagLayout gridBagLayout1 = new GridBagLayout();
    private final JPanel panel = new JPanel();
    private final JLabel jLabelTextbausteinProjekt = new JLabel();
    private final boolean comboshow = true;
    /**
     * Start and end of the validity period. initCalendar sets the start to midnight and the end to
     * 23:59:59.999, so the period covers whole days.
     */
    private final GregorianCalendar calendarVon = new GregorianCalendar();
    private final GregorianCalendar calendarBis = new GregorianCalendar();
    private final JPanel panel_1 = new JPanel();
    /**
     * Rights for the selected project, filled by initRechte: whether self-service or e-mail text
     * may be edited (ss_edit, em_edit) or released (wssFreigeben, emFreigeben).
     */
    private boolean ss_edit = false;
    private boolean wssFreigeben = false;
    
    /**
     * Snapshot of the flags and date selections, taken after initTab and initCalendar. The project
     * handler restores it when a project switch removes the self-service release right.
     */
    private boolean temp_selfservice = false;
    private boolean temp_emailtext = false;
    private String temp_of_day = "0";
    private String temp_of_month = "0";
    private String temp_of_year = "0";
    private String temp_until_day = "0";
    private String temp_until_month = "0";
    private String temp_until_year = "0";
    
    private TOPanel parent = null;
    private boolean emFreigeben = false;
    private boolean em_edit = false;
    private JButton jbRelease;
    private JButton deaktivieren;
	private JButton reset;
	private final LanguageComboBox languageSelector;
   
    public TOAdminPanel(ITextObject obj, TOPanel parent) {
        // The bundle and state strings are loaded first because jbInit and initState read them
        // while building the form.
        bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/textobjects/viewer/dialog/Dialog",ERPSUtil.myClassLoader);
        stateNew=bundle.getString("Admin.MX29");
        stateCheck=bundle.getString("Admin.MX30");
        stateVerified=bundle.getString("Admin.MX31");
        stateDeactivated=bundle.getString("Admin.MX32");
        languageSelector = new LanguageComboBox();
        IDONLY=bundle.getString("Admin.MX34"); //$NON-NLS-1$;
    	
    	// dat and parent must be set before init, since jbInit reads dat and the language listener
    	// can already reach parent's editors during construction.
    	dat = obj;
        this.parent = parent;
        init();
        // Names are set after init because most of the named components only exist once jbInit has
        // run.
        initNames();
    }

	private void initNames(){
		setName("textobjectadmin");
		btVorschau.setName("textobject_preview");
		btVorschauAktuell.setName("textobject_currentpreview");
		jbRelease.setName("textobject_enable");
		deaktivieren.setName("textobject_deactivate");
		comboBoxProjekte.setName("textobject_projectsbox");
		comboBoxPosition.setName("textobject_fix");
		chbSelfservice.setName("textobject_selfserviceactive");
		emailtextBox.setName("textobject_emailtextbox");
		languageSelector.setName("textobject_languagebox");
		
		jComboBisJahr.setName("textobject_toyear");
		jComboBisMonat.setName("textobject_tomonth");
		jComboBisTag.setName("textobject_today");
		jComboVonJahr.setName("textobject_fromyear");
		jComboVonMonat.setName("textobject_frommonth");
		jComboVonTag.setName("textobject_fromday");
		keywordArea.setName("textobject_keywords");
	}
    
    /**
     * The order is fixed: jbInit creates the components, initCalendar needs the date combos, and
     * initTab needs the project combo and the reset and deactivate buttons.
     */
    private void init() {
        jbInit();
        initCalendar();
        initTab();
        enableCalender(true);
    }
    
    /**
     * Writes the chosen language id into dat. An id of -1 is stored as well, but the two editors
     * are only re-initialised for a real language.
     */
    private void tbSetLanguage() {
        if(dat != null) {
        	Language language = languageSelector.getSelectedLanguage();
            dat.setLanguage(language.getId());
            if(language.getId() != -1) {
            	parent.getEditorContainer().initLanguage(dat.getLanguage());
            	parent.getSelfServiceEditorPanel().initLanguage(dat.getLanguage());
            }
        }
    }
    
    @Override
    public void refresh() {
        initState();
        initCalendar();
    }
    
    @SuppressWarnings("unchecked")
	private void jbInit() {
        this.setLayout(borderLayout1);
        panel.setLayout(gridBagLayout1);

        // Registered before the initial selection below, so choosing the stored language can
        // already run tbSetLanguage during construction.
        languageSelector.addItemListener(
        		new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if(e.getStateChange() == ItemEvent.SELECTED) tbSetLanguage();
					}
        		});
        languageSelector.setSelectedLanguage(Language.valueOf(dat.getLanguage()));
        
        jLabelTextbausteinProjekt.setText(bundle.getString("Admin.MX1"));
        // Column 0 holds the labels, column 1 the inputs and column 2 the action buttons. Rows 0
        // to 9 run top to bottom, with the keyword area spanning all three columns in row 9.
        panel.add(jLabelTextbausteinProjekt, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(3, 3, 5, 5), 0, 10));
        jLabelTextbausteinProjekt.setLabelFor(comboBoxProjekte);
        comboBoxProjekte.setMaximumSize(new Dimension(10, 0));
        panel.add(comboBoxProjekte, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(3, 8, 5, 5), 5, 0));
        JLabel selfService = new JLabel(bundle.getString("Admin.MX2")); //$NON-NLS-1$);
        selfService.setLabelFor(chbSelfservice);
        panel.add(selfService, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(3, 3, 5, 5), 0, 0));
        panel.add(chbSelfservice, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(3, 3, 5, 5), 0, 0));
        
        JLabel emailtextLabel = new JLabel();
        emailtextLabel.setText(bundle.getString("Admin.MX3")); //$NON-NLS-1$
        GridBagConstraints gbcEmailtextLabel = new GridBagConstraints();
        gbcEmailtextLabel.fill = GridBagConstraints.BOTH;
        gbcEmailtextLabel.anchor = GridBagConstraints.WEST;
        gbcEmailtextLabel.insets = new Insets(3, 3, 5, 5);
        gbcEmailtextLabel.gridy = 2;
        gbcEmailtextLabel.gridx = 0;
        panel.add(emailtextLabel, gbcEmailtextLabel);
        
        GridBagConstraints gbcEmailtextBox = new GridBagConstraints();
        gbcEmailtextBox.fill = GridBagConstraints.BOTH;
        gbcEmailtextBox.weightx = 1;
        gbcEmailtextBox.anchor = GridBagConstraints.WEST;
        gbcEmailtextBox.insets = new Insets(3, 3, 5, 5);
        gbcEmailtextBox.gridy = 2;
        gbcEmailtextBox.gridx = 1;
        panel.add(emailtextBox, gbcEmailtextBox);
        
        lbState=new JLabel();
        lbState.setText(bundle.getString("Admin.MX4"));
        GridBagConstraints gbcState = new GridBagConstraints();
        gbcState.fill = GridBagConstraints.BOTH;
        gbcState.anchor = GridBagConstraints.WEST;
        gbcState.insets = new Insets(3, 3, 5, 5);
        gbcState.gridy = 3;
        gbcState.gridx = 0;
        panel.add(lbState, gbcState);
        
        stateOfTextObject = new JLabel();
        GridBagConstraints gbcStateValue = new GridBagConstraints();
        gbcStateValue.fill = GridBagConstraints.VERTICAL;
        gbcStateValue.weightx = 0;
        gbcStateValue.anchor = GridBagConstraints.WEST;
        gbcStateValue.insets = new Insets(3, 8, 0, 0);
        gbcStateValue.gridy = 3;
        gbcStateValue.gridx = 1;
        panel.add(stateOfTextObject, gbcStateValue);
        
        JLabel positionLabel = new JLabel();
        positionLabel.setText(bundle.getString("Admin.MX5")); //$NON-NLS-1$
        GridBagConstraints gbcPosition = new GridBagConstraints();
        gbcPosition.insets = new Insets(3, 3, 5, 5);
        gbcPosition.anchor = GridBagConstraints.WEST;
        gbcPosition.fill = GridBagConstraints.BOTH;
        gbcPosition.gridy = 5;
        gbcPosition.gridx = 0;
        panel.add(positionLabel, gbcPosition);
        
        // Entry at index 0 stands for "no fixed position" (-1). Indexes 1 to 10 hold the matching
        // Integer, so the selected index equals the position, and IDONLY comes last.
        List<Object> pos = new ArrayList<Object>();
        pos.add(bundle.getString("Admin.MX35"));
        
        for (int i = 1; i <= 10; i++) {
            pos.add(new Integer(i));
        }
        pos.add(IDONLY);
        
        btVorschau = new JButton(bundle.getString("Admin.MX6")); //$NON-NLS-1$
        btVorschau.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                // Opens the preview page for this object's id. The mandant parameter is only
                // appended when API.getMandant() is not null.
                parent.getSelfServicePanel().getPersistence().openURL("/../preview/vorschau.jsp?textobjectid="+dat.getId()+(API.getMandant()!=null?"&mandant="+API.getMandant():"")); //$NON-NLS-1$
            }
        });
        
        btVorschauAktuell = new JButton(bundle.getString("Admin.MX37")); //$NON-NLS-1$
        btVorschauAktuell.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                // Same preview page with aktuell=true added, again with the optional mandant
                // parameter.
                parent.getSelfServicePanel().getPersistence().openURL("/../preview/vorschau.jsp?textobjectid="+dat.getId()+"&aktuell=true"+(API.getMandant()!=null?"&mandant="+API.getMandant():"")); //$NON-NLS-1$
            }
        });
        
        GridBagConstraints gbcPreviewCurrent = new GridBagConstraints();
        gbcPreviewCurrent.insets = new Insets(3, 3, 5, 15);
        gbcPreviewCurrent.fill = GridBagConstraints.BOTH;
        gbcPreviewCurrent.anchor = GridBagConstraints.WEST;
        gbcPreviewCurrent.gridy = 1;
        gbcPreviewCurrent.gridx = 2;
        panel.add(btVorschauAktuell, gbcPreviewCurrent);
        
        GridBagConstraints gbcPreview = new GridBagConstraints();
        gbcPreview.insets = new Insets(3, 3, 5, 15);
        gbcPreview.fill = GridBagConstraints.BOTH;
        gbcPreview.anchor = GridBagConstraints.WEST;
        gbcPreview.gridy = 0;
        gbcPreview.gridx = 2;
        panel.add(btVorschau, gbcPreview);
        
        jbRelease = new JButton(bundle.getString("Admin.MX7")); //$NON-NLS-1$
        jbRelease.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                release();
            }
        });
        
        GridBagConstraints gbcRelease = new GridBagConstraints();
        gbcRelease.insets = new Insets(3, 3, 5, 15);
        gbcRelease.fill = GridBagConstraints.BOTH;
        gbcRelease.anchor = GridBagConstraints.WEST;
        gbcRelease.gridy = 2;
        gbcRelease.gridx = 2;
        panel.add(jbRelease, gbcRelease);
        
        deaktivieren = new JButton(bundle.getString("Admin.MX26")); //$NON-NLS-1$
        deaktivieren.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                deaktivieren();
            }
        });
        
        GridBagConstraints gbcDeactivate = new GridBagConstraints();
        gbcDeactivate.insets = new Insets(3, 3, 5, 15);
        gbcDeactivate.fill = GridBagConstraints.BOTH;
        gbcDeactivate.anchor = GridBagConstraints.WEST;
        gbcDeactivate.gridy = 3;
        gbcDeactivate.gridx = 2;
        panel.add(deaktivieren, gbcDeactivate);
        
        comboBoxPosition = new JComboBox();
        comboBoxPosition.setMaximumSize(new Dimension(10, 0));
        comboBoxPosition.setModel(new DefaultComboBoxModel(pos.toArray()));
        comboBoxPosition.setSelectedIndex(0);
        GridBagConstraints gbcPositionBox = new GridBagConstraints();
        gbcPositionBox.insets = new Insets(3, 8, 5, 5);
        gbcPositionBox.fill = GridBagConstraints.VERTICAL;
        gbcPositionBox.anchor = GridBagConstraints.WEST;
        gbcPositionBox.gridy = 5;
        gbcPositionBox.gridx = 1;
        panel.add(comboBoxPosition, gbcPositionBox);
        
        reset = new JButton(bundle.getString("Admin.MX8")); //$NON-NLS-1$
        reset.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent arg0) {
                resetISText();
            }
		});
        
        GridBagConstraints gbcReset = new GridBagConstraints();
        gbcReset.fill = GridBagConstraints.BOTH;
        gbcReset.insets = new Insets(3, 3, 5, 15);
        gbcReset.gridx = 2;
        gbcReset.gridy = 5;
        panel.add(reset, gbcReset);
        
        JLabel periodLabel = new JLabel();
        periodLabel.setText(bundle.getString("Admin.MX9")); //$NON-NLS-1$
        GridBagConstraints gbcPeriodLabel = new GridBagConstraints();
        gbcPeriodLabel.fill = GridBagConstraints.BOTH;
        gbcPeriodLabel.anchor = GridBagConstraints.WEST;
        gbcPeriodLabel.insets = new Insets(3, 3, 5, 5);
        gbcPeriodLabel.gridy = 6;
        gbcPeriodLabel.gridx = 0;
        panel.add(periodLabel, gbcPeriodLabel);
        
        JLabel languageLabel = new JLabel();
        languageLabel.setText(bundle.getString("Admin.MX38")); //$NON-NLS-1$
        GridBagConstraints gbcLanguageLabel = new GridBagConstraints();
        gbcLanguageLabel.fill = GridBagConstraints.BOTH;
        gbcLanguageLabel.anchor = GridBagConstraints.WEST;
        gbcLanguageLabel.insets = new Insets(3, 3, 5, 5);
        gbcLanguageLabel.gridy = 7;
        gbcLanguageLabel.gridx = 0;
        panel.add(languageLabel, gbcLanguageLabel);
        
        FlowLayout flowLayout = new FlowLayout();
        flowLayout.setAlignment(FlowLayout.LEFT);
        panel_1.setLayout(flowLayout);
        GridBagConstraints gbcPeriodPanel = new GridBagConstraints();
        gbcPeriodPanel.insets = new Insets(3, 3, 5, 5);
        gbcPeriodPanel.anchor = GridBagConstraints.WEST;
        gbcPeriodPanel.ipadx = 0;
        gbcPeriodPanel.fill = GridBagConstraints.BOTH;
        gbcPeriodPanel.gridy = 6;
        gbcPeriodPanel.gridx = 1;
        panel.add(panel_1, gbcPeriodPanel);
        jComboVonTag = new JComboBox();
        jComboVonTag.setMaximumSize(new Dimension(10, 0));
        panel_1.add(jComboVonTag);
        jComboVonMonat = new JComboBox();
        panel_1.add(jComboVonMonat);
        jComboVonJahr = new JComboBox();
        panel_1.add(jComboVonJahr);
        JLabel dashLabel = new JLabel();
        dashLabel.setText("-"); //$NON-NLS-1$
        panel_1.add(dashLabel);
        jComboBisTag = new JComboBox();
        panel_1.add(jComboBisTag);
        jComboBisMonat = new JComboBox();
        panel_1.add(jComboBisMonat);
        jComboBisJahr = new JComboBox();
        panel_1.add(jComboBisJahr);
        // Each date combo forwards to its own handler, which updates calendarVon or calendarBis.
        // Refilling a combo's items can fire these handlers as well.
        jComboVonTag.addActionListener(new ActionListener() {

            @Override
			public void actionPerformed(ActionEvent e) {
                jComboVonTag_actionPerformed(e);
            }
        });
        jComboVonMonat.addActionListener(new ActionListener() {

            @Override
			public void actionPerformed(ActionEvent e) {
                jComboVonMonat_actionPerformed(e);
            }
        });
        jComboVonJahr.addActionListener(new ActionListener() {

            @Override
			public void actionPerformed(ActionEvent e) {
                jComboVonJahr_actionPerformed(e);
            }
        });
        jComboBisTag.addActionListener(new ActionListener() {

            @Override
			public void actionPerformed(ActionEvent e) {
                jComboBisTag_actionPerformed(e);
            }
        });
        jComboBisMonat.addActionListener(new ActionListener() {

            @Override
			public void actionPerformed(ActionEvent e) {
                jComboBisMonat_actionPerformed(e);
            }
        });
        jComboBisJahr.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                jComboBisJahr_actionPerformed(e);
            }
        });
        
        GridBagConstraints gbcLanguageSelector = new GridBagConstraints();
        gbcLanguageSelector.fill = GridBagConstraints.VERTICAL;
        gbcLanguageSelector.weightx = 0;
        gbcLanguageSelector.anchor = GridBagConstraints.WEST;
        gbcLanguageSelector.insets = new Insets(3, 8, 0, 0);
        gbcLanguageSelector.gridx = 1;
        gbcLanguageSelector.gridy = 7;
        panel.add(languageSelector, gbcLanguageSelector);
        
        JLabel keywordsLabel = new JLabel();
        keywordsLabel.setText(bundle.getString("Admin.KEYWORDS")); //$NON-NLS-1$
        GridBagConstraints gbcKeywordsLabel = new GridBagConstraints();
        gbcKeywordsLabel.insets = new Insets(3, 3, 5, 5);
        gbcKeywordsLabel.anchor = GridBagConstraints.WEST;
        gbcKeywordsLabel.fill = GridBagConstraints.BOTH;
        gbcKeywordsLabel.gridy = 8;
        gbcKeywordsLabel.gridx = 0;
        panel.add(keywordsLabel, gbcKeywordsLabel);
        
        JScrollPane keywordScroll = new JScrollPane();
        keywordScroll.getViewport().setBackground(Color.white);
        keywordScroll.setMinimumSize(new Dimension(200,100));
        keywordScroll.setPreferredSize(new Dimension(200,100));
        GridBagConstraints gbcKeywordScroll = new GridBagConstraints();
        gbcKeywordScroll.insets = new Insets(3, 3, 0, 15);
        gbcKeywordScroll.fill = GridBagConstraints.BOTH;
        gbcKeywordScroll.anchor = GridBagConstraints.WEST;
        gbcKeywordScroll.ipadx = 245;
        gbcKeywordScroll.gridy = 9;
        gbcKeywordScroll.gridx = 0;
        gbcKeywordScroll.gridwidth = 3;
        gbcKeywordScroll.weighty = 1;
        gbcKeywordScroll.weightx = 1;
        panel.add(keywordScroll, gbcKeywordScroll);
        
        keywordArea = new JTextArea(3,50);
        keywordArea.setLineWrap(true);
        keywordArea.setWrapStyleWord(true);
        // Keywords are shown as stored. match later copies the area's text back unchanged.
        keywordArea.setText(dat.getKeywords());
        keywordScroll.setViewportView(keywordArea);

        // A position of -1 keeps index 0. -2 selects IDONLY, and any other value selects the equal
        // Integer; values outside 1 to 10 are not in the list, so the selection stays at index 0.
        if (dat.getPosition() != -1) {
            if (dat.getPosition() == -2) {
                comboBoxPosition.setSelectedItem(IDONLY);
            } else {
                comboBoxPosition.setSelectedItem(new Integer(dat.getPosition()));
            }
        }
        
        // Only the NORTH area is used, so the form keeps its preferred height at the top of the
        // tab.
        this.add(panel, BorderLayout.NORTH);
    }

    /**
     * After a Yes confirmation, removes the object through the extension, sets status 0 and lets
     * the parent refresh every tab. No or closing the dialog leaves everything unchanged.
     */
    protected void resetISText() {
        if (JOptionPane.showConfirmDialog(this, bundle.getString("Admin.MX10"), //$NON-NLS-1$
        bundle.getString("Admin.MX11"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION //$NON-NLS-1$
        ) {
            TextObjectClientExtension.removeIS(dat);
            dat.setStatus(0);
            parent.refresh();
        }
    }

    /**
     * Passing true skips the past-start-date prompt in checkValidity. On success the label shows
     * the deactivated state, the status becomes 3 and the object is stored.
     */
    protected void deaktivieren() {
        if (checkValidity(true)) {
            stateOfTextObject.setText("<html><body><i>" + stateDeactivated + "</i></body></html>"); //$NON-NLS-1$
            dat.setStatus(3);
            parent.getSelfServicePanel().storeTextObject(null);
        }
    }

    /**
     * In integration mode the user must confirm with Yes first, and any other answer aborts.
     * Validation then runs before storing, because && skips storeTextObject when checkValidity
     * fails.
     */
    protected void release() {
        if(parent.getSelfServicePanel().isIntegration()) {
        	if(JOptionPane.showConfirmDialog(this, 
        			"<html><body>"+bundle.getString("Admin.MX12")+"<b color=#004400>"+bundle.getString("Admin.MX13")+"</b>"+bundle.getString("Admin.MX14")+"<br><br>"+bundle.getString("Admin.MX15")+"</body></html>", 
        			bundle.getString("Admin.MX16"), 
        			JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
        }

        if (checkValidity(false) && parent.getSelfServicePanel().storeTextObject(null)) {
            Log.debug(bundle.getString("Admin.MX17")+ ( dat.getStatus() == 2));
            stateOfTextObject.setText("<html><body><b>" + stateVerified + "</b></body></html>"); //$NON-NLS-1$
            // If the object was never stored, the copy the self-service panel now holds replaces
            // dat, so the release below works on the stored object.
            if(!dat.isStored()) {
                dat = parent.getSelfServicePanel().getTextObject();
            }
            // The status before release is kept in previousState while release runs, then reset to
            // 0. For example, status 1 gives previousState 1, status 2 during release, and
            // previousState 0 afterwards.
            dat.setPreviousState(dat.getStatus());
            dat.setStatus(2);
            
            parent.getSelfServicePanel().release(dat);
            dat.setPreviousState(0);
            // After a release the parent's fields and editors are locked, and the object is shown
            // again in the self-service panel.
            parent.disableElements();
            parent.getSelfServiceEditorPanel().enableElements(false);
            parent.getEditorContainer().setEditable(false);
            parent.getTfSelfServiceSubject().setEditable(false);
            parent.getTfSubject().setEditable(false);

            
            Log.debug("DISABLED-2"); //$NON-NLS-1$
            parent.getSelfServicePanel().showTextObject(dat);
        }
    }

    /**
     * Returns false when a channel is ticked without its release right, checking e-mail before
     * self-service. Otherwise it copies the form into dat with match, so callers store current
     * values even when a later prompt aborts.
     */
    private boolean checkValidity(boolean deactivate) {
        if(emailtextBox.isSelected() && !emFreigeben) {
            JOptionPane.showMessageDialog(this, bundle.getString("Admin.MX19") //$NON-NLS-1$
            , bundle.getString("Admin.MX20"), JOptionPane.ERROR_MESSAGE, LayoutFactory.getLayout().getIcon("ERROR_MSG")); //$NON-NLS-1$
            return false;
        }
        if(chbSelfservice.isSelected() && !wssFreigeben) {
            JOptionPane.showMessageDialog(this, bundle.getString("Admin.MX21") //$NON-NLS-1$
            , bundle.getString("Admin.MX20"), JOptionPane.ERROR_MESSAGE, LayoutFactory.getLayout().getIcon("ERROR_MSG")); //$NON-NLS-1$
            return false;
        }
        
        match(dat);
        
        // For a release (deactivate false), a start date before today's midnight needs
        // confirmation. Option type 2 gives OK and Cancel, and only Cancel aborts, so closing the
        // window also continues.
        if (!deactivate && dat.getValidFrom() < today()) {
            if (JOptionPane.showConfirmDialog(
            		this,
                    "<html><body><h3>" //$NON-NLS-1$
                    + bundle.getString("Admin.MX22") //$NON-NLS-1$
                    + "<br> " + bundle.getString("Admin.MX23") + "</body></html>" + ""//$NON-NLS-1$
            		, bundle.getString("Admin.MX24"), JOptionPane.CANCEL_OPTION, //$NON-NLS-1$
                    JOptionPane.CANCEL_OPTION, LayoutFactory.getLayout().getIcon("MX_WARNING")) == JOptionPane.CANCEL_OPTION) { //$NON-NLS-1$
                return false;
            }
            // The start is moved to today and the combos are rebuilt from dat. For example, a
            // start of the 3rd checked on the 10th becomes the 10th.
            dat.setValidFrom(today());
            calendarVon.setTimeInMillis(today());
            initCalendar();
            return true;
        }
        return true;
    }

    /**
     * Local midnight of the current day in milliseconds, used as the lower bound for release start
     * dates.
     */
    private long today() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public Calendar getCalendarVon() {
        return calendarVon;
    }

    public Calendar getCalendarBis() {
        return calendarBis;
    }

    /**
     * Epoch milliseconds of the calendars. match stores these values as the object's validity
     * range.
     */
    public long getCalendarVonTime() {
        return calendarVon.getTimeInMillis();
    }

    public long getCalendarBisTime() {
        return calendarBis.getTimeInMillis();
    }
    
	/**
	 * Only the day field changes. The month and year combos keep the rest of calendarVon.
	 */
	void jComboVonTag_actionPerformed(ActionEvent e) {
        String tag = (String)jComboVonTag.getSelectedItem();
        if(tag == null) return;
        calendarVon.set(Calendar.DAY_OF_MONTH,Integer.parseInt(tag));
    }
	
	/**
	 * Only true has an effect: the status becomes 1 and the label shows stateCheck as plain text,
	 * without the bold markup initState uses.
	 */
	public void disableFreigabeStatus(boolean b) {
		if(b) {
			dat.setStatus(1);
			stateOfTextObject.setText(stateCheck);
		}
	}

    /**
     * The old day is read before fillTag, because refilling the day list replaces its selection
     * and fires the day handler.
     */
    void jComboVonMonat_actionPerformed(ActionEvent e) {
        String monat = (String)jComboVonMonat.getSelectedItem();
        if(monat == null) return;
        String tag = (String)jComboVonTag.getSelectedItem();
        if(tag == null) return;
        // The day is set to 1 before the month so a lenient calendar cannot roll over. For
        // example, 31 January changed to month 02 in 2023 would otherwise become 3 March. The
        // maximum is 28, so day 31 is clamped to 28.
        calendarVon.set(Calendar.DAY_OF_MONTH, 1);
        calendarVon.set(Calendar.MONTH, Integer.parseInt(monat)-1);
        int max = calendarVon.getActualMaximum(Calendar.DAY_OF_MONTH);
        fillTag(jComboVonTag, max);
        if (Integer.parseInt(tag) > max) {
            calendarVon.set(Calendar.DAY_OF_MONTH,max);
            setSelectedItem(jComboVonTag, max);
        }
        else {
        	int d = Integer.parseInt(tag);
            setSelectedItem(jComboVonTag, d);
            calendarVon.set(Calendar.DAY_OF_MONTH,d);
        }
        jComboVonTag.repaint();
    }

    /**
     * Changing the year only changes the length of February, so the day list is rebuilt only when
     * the month is "02". For example, 29.02.2024 changed to 2023 gives a maximum of 28 and day 28.
     */
    void jComboVonJahr_actionPerformed(ActionEvent e) {
        String jahre = (String)jComboVonJahr.getSelectedItem();
        if(jahre == null) return;
        calendarVon.set(Calendar.YEAR,Integer.parseInt(jahre));
        String monat = (String)jComboVonMonat.getSelectedItem();
        if(monat == null) return;
        String tag = (String)jComboVonTag.getSelectedItem();
        if(tag == null) return;
        if (monat.equals("02")) { //$NON-NLS-1$
            // The day is set to 1 before the maximum is read, so a 29th in a non-leap year cannot
            // spill into March.
            calendarVon.set(Calendar.DAY_OF_MONTH, 1);
            int max = calendarVon.getActualMaximum(Calendar.DAY_OF_MONTH);
            fillTag(jComboVonTag, max);
            if (Integer.parseInt(tag) > max) {
                calendarVon.set(Calendar.DAY_OF_MONTH, max);
                setSelectedItem(jComboVonTag, max);
            }
            else {
            	int d = Integer.parseInt(tag);
                setSelectedItem(jComboVonTag, d);
                calendarVon.set(Calendar.DAY_OF_MONTH, d);
            }
            jComboVonTag.repaint();
        }
    }

    void jComboBisTag_actionPerformed(ActionEvent e) {
        String tag = (String)jComboBisTag.getSelectedItem();;
        if(tag == null) return;
        calendarBis.set(Calendar.DAY_OF_MONTH, Integer.parseInt(tag));
    }

    /**
     * Same steps as the start-month handler, applied to calendarBis and the end combos: the old
     * day is read first, the day is set to 1, and a day beyond the new month length is clamped.
     */
    void jComboBisMonat_actionPerformed(ActionEvent e) {
        String monat = (String)jComboBisMonat.getSelectedItem();
        if(monat == null) return;
        String tag = (String)jComboBisTag.getSelectedItem();
        if(tag == null) return;
        calendarBis.set(Calendar.DAY_OF_MONTH, 1);
        calendarBis.set(Calendar.MONTH, Integer.parseInt(monat)-1);
        int max = calendarBis.getActualMaximum(Calendar.DAY_OF_MONTH);
        fillTag(jComboBisTag, max);
        if (Integer.parseInt(tag)  > max) {
            calendarBis.set(Calendar.DAY_OF_MONTH, max);
            setSelectedItem(jComboBisTag, max);
        }
        else {
        	int d = Integer.parseInt(tag);
            setSelectedItem(jComboBisTag, d);
            calendarBis.set(Calendar.DAY_OF_MONTH, d);
        }
        jComboBisTag.repaint();
    }

    /**
     * Same as the start-year handler for the end date: the day list is rebuilt and clamped only
     * for February.
     */
    void jComboBisJahr_actionPerformed(ActionEvent e) {
        String jahre = (String)jComboBisJahr.getSelectedItem();
        if(jahre == null) return;
        calendarBis.set(Calendar.YEAR,Integer.parseInt(jahre));
        String monat = (String)jComboBisMonat.getSelectedItem();
        if(monat == null) return;
        String tag = (String)jComboBisTag.getSelectedItem();
        if(tag == null) return;
        if (monat.equals("02")) { //$NON-NLS-1$
            calendarBis.set(Calendar.DAY_OF_MONTH, 1);
            int max = calendarBis.getActualMaximum(Calendar.DAY_OF_MONTH);
            fillTag(jComboBisTag, max);
            if (Integer.parseInt(tag) > max) {
                calendarBis.set(Calendar.DAY_OF_MONTH,max);
                setSelectedItem(jComboBisTag, max);
            }
            else {
            	int d = Integer.parseInt(tag);
                setSelectedItem(jComboBisTag, d);
                calendarBis.set(Calendar.DAY_OF_MONTH, d);
            }
            jComboBisTag.repaint();
        }
    }

    /**
     * Reads the validity range from dat, then rebuilds every date combo. When both dates are 0,
     * the start is now and the end is 1 January 2099.
     */
    private void initCalendar() {

        if (dat.getValidFrom()  == 0 && dat.getValidTo()  == 0) {
            calendarBis.set(2099, Calendar.JANUARY, 1);
            calendarVon.setTime(new Date());
        }
        else {
            calendarBis.setTime(new Date(dat.getValidTo()));
            calendarVon.setTime(new Date(dat.getValidFrom()));
        }
        calendarVon.set(Calendar.HOUR_OF_DAY, 0);
        calendarVon.set(Calendar.MINUTE, 0);
        calendarVon.set(Calendar.SECOND, 0);
        calendarVon.set(Calendar.MILLISECOND, 0);

        calendarBis.set(Calendar.HOUR_OF_DAY, 23);
        calendarBis.set(Calendar.MINUTE, 59);
        calendarBis.set(Calendar.SECOND, 59);
        calendarBis.set(Calendar.MILLISECOND, 999);
        int vonJahr = calendarVon.get(Calendar.YEAR);
        int bisJahr = calendarBis.get(Calendar.YEAR);
        int vonMonat = calendarVon.get(Calendar.MONTH)+1;
        int bisMonat = calendarBis.get(Calendar.MONTH)+1;
        int vonTag = calendarVon.get(Calendar.DAY_OF_MONTH);
        int bisTag = calendarBis.get(Calendar.DAY_OF_MONTH);
        
        // The year lists run from 2000 to 2100, 101 entries. A year outside that range has no
        // matching item, so its selection does not change.
        fillJahr(jComboVonJahr, 2000, 2100);
        fillJahr(jComboBisJahr, 2000, 2100);
        setSelectedItem(jComboVonJahr,  vonJahr);
        setSelectedItem(jComboBisJahr,  bisJahr);
        fillMonat(jComboVonMonat);
        fillMonat(jComboBisMonat);
        setSelectedItem(jComboVonMonat,  vonMonat);
        setSelectedItem(jComboBisMonat,  bisMonat);
        // Days are filled only after year and month are selected, using each calendar's real month
        // length, for example 29 for February 2024.
        fillTag(jComboVonTag, calendarVon.getActualMaximum(Calendar.DAY_OF_MONTH));
        fillTag(jComboBisTag, calendarBis.getActualMaximum(Calendar.DAY_OF_MONTH));
        setSelectedItem(jComboVonTag,vonTag);
        setSelectedItem(jComboBisTag,bisTag);
        
        // remember the dates so they can be restored when the project changes
        temp_of_day = (String)jComboVonTag.getSelectedItem();
        temp_of_month = (String)jComboVonMonat.getSelectedItem();
        temp_of_year = (String)jComboVonJahr.getSelectedItem();
        temp_until_day = (String)jComboBisTag.getSelectedItem();
        temp_until_month = (String)jComboBisMonat.getSelectedItem();
        temp_until_year = (String)jComboBisJahr.getSelectedItem();
        
        // validate makes the panel lay out again after the combo contents changed.
        validate();
    }
    
    /**
     * Items are zero-padded ("01" to "09", then "10" and up) to match setSelectedItem and the "02"
     * test in the year handlers, because selection compares strings.
     */
    private void fillTag(JComboBox combo, int maxTag){
        combo.removeAllItems();
        for(int i=1; i<=maxTag; i++){
            if(i<10) combo.addItem("0"+i); //$NON-NLS-1$
            else combo.addItem(i+""); //$NON-NLS-1$
        }
    }
    
    private void fillJahr(JComboBox combo, int minjahr, int maxjahr){
        combo.removeAllItems();
        for(int i=minjahr; i<=maxjahr; i++){
            combo.addItem(i+""); //$NON-NLS-1$
        }
    }

    private void fillMonat(JComboBox combo){
        combo.removeAllItems();
        for(int i=1; i<=12; i++){
            if(i<10) combo.addItem("0"+i);  //$NON-NLS-1$
            else combo.addItem(i+""); //$NON-NLS-1$
        }
    }
    
    /**
     * Formats the number like the fill methods before selecting. For example, 7 selects "07". A
     * value not in the list leaves the selection as it was.
     */
    private void setSelectedItem(JComboBox combo, int item){
        if(item<10) combo.setSelectedItem("0"+item); //$NON-NLS-1$
        else combo.setSelectedItem(item+""); //$NON-NLS-1$
    }
    
    public void enableCalender(boolean b) {
        jComboVonTag.setEnabled(b);
        jComboVonMonat.setEnabled(b);
        jComboVonJahr.setEnabled(b);
        jComboBisTag.setEnabled(b);
        jComboBisMonat.setEnabled(b);
        jComboBisJahr.setEnabled(b);
    }

    /**
     * Locks the whole form. Reset stays usable only when the self-service panel allows an
     * integration reset, and the state label and its caption are hidden in integration mode.
     */
    public void disableElements() {
        comboBoxProjekte.setEnabled(false);
        chbSelfservice.setEnabled(false);
        emailtextBox.setEnabled(false);
        keywordArea.setEnabled(false);
        comboBoxPosition.setEnabled(false);
        enableCalender(false);
        jbRelease.setEnabled(false);
        deaktivieren.setEnabled(false);
        reset.setEnabled(parent.getSelfServicePanel().integrationReset());
        stateOfTextObject.setVisible(!parent.getSelfServicePanel().isIntegration());
        lbState.setVisible(!parent.getSelfServicePanel().isIntegration());
        
        languageSelector.setEnabled(false);
	}

	public void enableElements() {
        comboBoxProjekte.setEnabled(true);
        // wasReleased loads the history through persistence, so it is read once here and reused
        // for both checkboxes.
        boolean wsf = wasReleased(); 
        // The self-service box is editable if the object was released before and the user may
        // release, if it was never released and the user may edit, or if the user is admin. The
        // e-mail box below follows the same rule.
        chbSelfservice.setEnabled((wsf && wssFreigeben) || (!wsf && ss_edit) || parent.getSelfServicePanel().isAdmin());
        parent.getSelfServicePanel();
        if (parent.getSelfServicePanel().isIntegration()) {
            comboBoxProjekte.setEnabled(false);
            comboBoxPosition.setEnabled(false);
        } else {
            comboBoxPosition.setEnabled(true);
        }
        
        emailtextBox.setEnabled((wsf && emFreigeben) || (!wsf && em_edit) || parent.getSelfServicePanel().isAdmin());
        
        Log.debug("Enable selfServiceBox: "+((wsf && wssFreigeben) || (!wsf && ss_edit) || parent.getSelfServicePanel().isAdmin()));
        Log.debug("Enable emailtextBox: "+((wsf && emFreigeben) || (!wsf && em_edit) || parent.getSelfServicePanel().isAdmin()));
        // For an object released before, the category panel is locked unless at least one ticked
        // channel also has its release right.
        if(wsf) {
            boolean emailok = dat.isEmailText() && emFreigeben;
            boolean wssOk = dat.isSelfService() && wssFreigeben;
            if(!wssOk && !emailok) {
                parent.getCategoryPanel().disableElements();
            }
        }
        // Statuses 0 and 3 re-enable the project combo, even after integration mode disabled it
        // above.
        if(parent.getTextObject().getStatus() == 3 || parent.getTextObject().getStatus() == 0) {
        	comboBoxProjekte.setEnabled(true); 
        }
        keywordArea.setEnabled(true);
        comboBoxPosition.setEnabled(!parent.getSelfServicePanel().isIntegration());
        enableCalender(ss_edit || parent.getSelfServicePanel().isAdmin());
        boolean integration = false;
        
        // Status 2 and status 3 show the same bundle text. Status 4 shows another text and marks
        // the object as integration, which keeps deactivate disabled below.
        if (dat.getStatus() == 2) {
            stateOfTextObject.setText(bundle.getString("Admin.MX27")); //$NON-NLS-1$
        } else if (dat.getStatus() == 3) {
            stateOfTextObject.setText(bundle.getString("Admin.MX27")); //$NON-NLS-1$
        } else if (dat.getStatus() == 4) {
            stateOfTextObject.setText(bundle.getString("Admin.MX28")); //$NON-NLS-1$
            dat.setStatus(4);
            integration = true;
        }
        stateOfTextObject.setVisible(!parent.getSelfServicePanel().isIntegration());
        lbState.setVisible(!parent.getSelfServicePanel().isIntegration());
        
        jbRelease.setEnabled(wssFreigeben || emFreigeben);
        if(integration) {
            deaktivieren.setEnabled(false);
        }
        else {
        deaktivieren.setEnabled(wssFreigeben || emFreigeben);
        }
        // Reset is always disabled when the form is unlocked. Only disableElements and initTab can
        // enable it.
        reset.setEnabled(false);
        
        languageSelector.setEnabled(true);
    }
    
    /**
     * True as soon as any history entry has a release value above 0. An empty history returns
     * false.
     */
    public boolean wasReleased() {
        List<ITextHistory>history = parent.getSelfServicePanel().getPersistence().loadHistory(dat);
        // simple: is one of the entries released
        for (ITextHistory h : history) {
            if (h.getRelease() > 0) return true;
        }
        Log.debug("War schon freigegeben: "+history);
        return false;
    }

    @Override
	public void match(ITextObject lDat) {
        if(lDat != null) {
            ProjectInfo choosen = (ProjectInfo) comboBoxProjekte.getSelectedItem();
            lDat.setProjectId(choosen.getId());
            lDat.setSelfService(chbSelfservice.isSelected());
            lDat.setSelfServiceActive(chbSelfservice.isSelected());
            lDat.setEmailText(emailtextBox.isSelected());
            lDat.setValidFrom(getCalendarVonTime());
            lDat.setValidTo(getCalendarBisTime());
            lDat.setKeywords(keywordArea.getText());
            // Maps the position list to a number: IDONLY gives -2, index 0 gives -1, and any other
            // index gives itself. For example, the item 3 at index 3 gives position 3.
            if (comboBoxPosition.getSelectedItem().equals(IDONLY)) {
                lDat.setPosition(-2);
            } else {
                lDat.setPosition((comboBoxPosition.getSelectedIndex() == 0) ? -1 : comboBoxPosition.getSelectedIndex());
            }
        }
    }

    /**
     * Builds the project list, applies integration-mode button visibility, selects the object's
     * project, adds listeners, loads rights and takes the snapshot for later restoring.
     */
    public void initTab() {
        List<ProjectInfo> projects = new ArrayList<ProjectInfo>();
        ProjectInfo projektFromTextbaustein = null;
        if (dat.getProjectId()  != -1) {
            projektFromTextbaustein = parent.getSelfServicePanel().getPersistence().loadProject(dat.getProjectId());
        }
        List<ProjectInfo> pros = parent.getSelfServicePanel().getPersistence().getProjects(dat);
        
        // The entry with id -1 stands for all projects. It is only offered when the user may view
        // text objects for id -1.
        ProjectInfo def = new ProjectInfo(bundle.getString("Admin.ALL")); //$NON-NLS-1$
        def.setId(-1); //$NON-NLS-1$
        if (parent.getSelfServicePanel().canViewTextObject(def.getId()))
            projects.add(def);
        for (ProjectInfo info : pros) {
            // A project is listed when the user may create text objects in it, or when it is the
            // object's current project, so the current project stays selectable even without
            // create rights.
            if (parent.getSelfServicePanel().canCreateTextObject(info.getId()) || (info.getId() == dat.getProjectId())) {
                projects.add(info);
            }
        }
        
        if(parent.getSelfServicePanel().isIntegration()) {
            reset.setVisible(true);
            deaktivieren.setVisible(false);
            // In integration mode reset is only usable for status 4 and when the self-service
            // panel allows an integration reset.
            if (dat.getStatus() == 4) {
                reset.setEnabled(parent.getSelfServicePanel().integrationReset());
            } else {
                reset.setEnabled(false);
            }
        } else {
            reset.setVisible(false);
            deaktivieren.setVisible(true);
        }
        
        Collections.sort(projects, new Misc.IInfoCompare());
        // The model and selection are set before the listener is added, so the initial selection
        // does not run the project-change handler.
        comboBoxProjekte.setModel(new DefaultComboBoxModel(projects.toArray()));
        
        if (dat.getProjectId()  != -1) {
            if (projektFromTextbaustein == null) {
            } else {
                comboBoxProjekte.setSelectedItem(projektFromTextbaustein);
            }
        } else {
            comboBoxProjekte.setSelectedIndex(0);
        }
        comboBoxProjekte.addActionListener(new ActionListener() {

            @Override
			public void actionPerformed(ActionEvent e) {
                jComboBoxProjekte_actionPerformed(e);
            }
        });
        chbSelfservice.setSelected(dat.isSelfService());
        chbSelfservice.addActionListener(new ActionListener(){
            @Override
			public void actionPerformed(ActionEvent e) {
                jCheckBox_actionPerformed(e);
            }
        });
        
        btVorschau.setEnabled(chbSelfservice.isSelected());
        btVorschauAktuell.setEnabled(chbSelfservice.isSelected());
        emailtextBox.setSelected(dat.isEmailText());
        // A new, unstored object starts with the e-mail text box ticked, whatever the object
        // holds.
        if(!dat.isStored()) emailtextBox.setSelected(true);
        
        emailtextBox.addActionListener(new ActionListener(){
            @Override
			public void actionPerformed(ActionEvent e) {
                emailtext_actionPerformed(e);
            }
		});
        
        // Rights depend on the selected project, so they are loaded only after the selection
        // above.
        initRechte();

        // Snapshot of the checkbox states, restored by the project handler together with the date
        // strings saved in initCalendar.
        temp_selfservice = chbSelfservice.isSelected();
        temp_emailtext = emailtextBox.isSelected();
    }
    
    /**
     * Ticking e-mail text enables and unlocks the parent's e-mail editor and subject. Unticking
     * only disables them and leaves their editable flag as it was.
     */
    protected void emailtext_actionPerformed(ActionEvent e) {
        boolean emactive = emailtextBox.isSelected();
        Log.debug("TO-X:> Email-Text ist jetzt: " + emactive); //$NON-NLS-1$
        if(emactive) {
            parent.getEditorContainer().setEnabled(true);
            parent.getTfSubject().setEnabled(true);
            parent.getEditorContainer().setEditable(true);
            parent.getTfSubject().setEditable(true);
            Log.message("ENABLED-1");
        }
        else {
            parent.getEditorContainer().setEnabled(false);
	    parent.getTfSubject().setEnabled(false);
	    Log.message("DISABLED-1");
        }
    }

    /**
     * Reads the four rights for the selected project id, or -1 for the all-projects entry. In
     * integration mode release and deactivate follow integrationRelease instead, and the status
     * label is refreshed at the end.
     */
    private void initRechte() {
        ProjectInfo obj = (ProjectInfo) comboBoxProjekte.getSelectedItem();
        if (obj.getId() != -1) {
            ss_edit = parent.getSelfServicePanel().canSelfServiceEditTextObject(obj.getId());
            em_edit = parent.getSelfServicePanel().canEmailEditTextObject(obj.getId());
            wssFreigeben = parent.getSelfServicePanel().canSelfServiceReleaseTextObject(obj.getId());
            emFreigeben = parent.getSelfServicePanel().canEmailReleaseTextObject(obj.getId());
        }
        else {
            ss_edit = parent.getSelfServicePanel().canSelfServiceEditTextObject(-1);
            em_edit = parent.getSelfServicePanel().canEmailEditTextObject(-1);
            wssFreigeben = parent.getSelfServicePanel().canSelfServiceReleaseTextObject(-1);
            emFreigeben = parent.getSelfServicePanel().canEmailReleaseTextObject(-1);
        }
        if(parent.getSelfServicePanel().isIntegration()) {
            jbRelease.setEnabled(parent.getSelfServicePanel().integrationRelease());
            deaktivieren.setEnabled(parent.getSelfServicePanel().integrationRelease());
        }
        else {
            jbRelease.setEnabled(wssFreigeben || emFreigeben);
            deaktivieren.setEnabled(wssFreigeben || emFreigeben);
            
        }
        initState();
    }

    private void initState() {
        // Any status other than 1, 2 or 3, including 0 and 4, shows stateNew.
        String statuskor = stateNew;
        switch (dat.getStatus()) {
            case 1:
                statuskor = stateCheck;
                break;
            case 2:
                statuskor = stateVerified;
                break;
            case 3:
                statuskor = stateDeactivated;
                break;
            default:
                break;
        }
        stateOfTextObject.setText("<html><body><b>" + statuskor + "</b></body></html>"); //$NON-NLS-1$
    }
    
    public boolean isSelfSelected() {
        return chbSelfservice.isSelected();
    }
    
	/**
	 * The self-service release right is saved before initRechte recomputes the rights for the
	 * newly chosen project.
	 */
	private void jComboBoxProjekte_actionPerformed(ActionEvent e) {
        boolean temp_freigabe = wssFreigeben;
        ProjectInfo obj = (ProjectInfo) comboBoxProjekte.getSelectedItem();
        initRechte();
        dat.setProjectId(obj.getId());
        // A real project is loaded to switch the editor. For the all-projects entry, the global
        // "editor.plain" flag chooses between an empty project with HTML e-mail off and no
        // project.
        if (obj.getId() != -1) {
            Project pro = API.getClientAPI().getProjectAPI().load(obj.getId());
            parent.changeEditor(pro, this);
        } else {
            if(API.getClientAPI().getServiceCenterAPI().getGlobalBoolean("editor.plain", false)) {
                Project p = new Project();
                p.setHTMLeMailSend(false);
                parent.changeEditor(p, this);
            }
            else {
                parent.changeEditor(null, this);
            }
        }
        parent.getCategoryPanel().initTree();
        chbSelfservice.setEnabled(ss_edit || parent.getSelfServicePanel().isAdmin());
        emailtextBox.setEnabled(em_edit || parent.getSelfServicePanel().isAdmin());
        enableCalender(emFreigeben || wssFreigeben);
        // If the new project removes the self-service release right, the flags and the dates from
        // the snapshot are restored. Selecting the date strings runs the date handlers and resets
        // the calendars.
        if (temp_freigabe && !(wssFreigeben)) {
            chbSelfservice.setSelected(temp_selfservice);
            emailtextBox.setSelected(temp_emailtext);
            jComboVonTag.setSelectedItem(temp_of_day);
            jComboVonMonat.setSelectedItem(temp_of_month);
            jComboVonJahr.setSelectedItem(temp_of_year);
            jComboBisTag.setSelectedItem(temp_until_day);
            jComboBisMonat.setSelectedItem(temp_until_month);
            jComboBisJahr.setSelectedItem(temp_until_year);
        }
        // Runs the checkbox handler so editor editability and the preview buttons follow the
        // restored flags.
        jCheckBox_actionPerformed(e);
	}

    /**
     * When self-service is ticked and its text is empty (null, blank, or blank after removing
     * HTML), the e-mail subject and body are copied in as a starting point.
     */
    private void jCheckBox_actionPerformed(ActionEvent e) {
        if(chbSelfservice.isSelected()) {
            // prefill an empty self-service text from the e-mail text
            if(dat.getSelfServiceLongDescription() == null || dat.getSelfServiceLongDescription().trim().length() == 0 || 
                    HTMLDetection.clearHTML(dat.getSelfServiceLongDescription()).trim().length() == 0) {
                Log.message("Self-Service-Text war noch leer");
                parent.getTfSelfServiceSubject().setText(parent.getTfSubject().getText());
                parent.getSelfServiceEditorPanel().getEditorPane().setText(parent.getEditorContainer().getText());
            }
        }
        parent.getTfSelfServiceSubject().setEditable(chbSelfservice.isSelected());
        parent.getSelfServiceEditorPanel().setEditable(chbSelfservice.isSelected());
	parent.getTfSelfServiceSubject().setEditable(chbSelfservice.isSelected());
	parent.getTfSubject().setEditable(emailtextBox.isSelected());
        // Ticking self-service sets status 1 and reloads the rights, and through initState this
        // also refreshes the state label. Unticking leaves the status unchanged.
        if(chbSelfservice.isSelected()) {
        	dat.setStatus(1); //init Request je nach ausgewählten Checkboxen
        	initRechte();
        }
        btVorschau.setEnabled(chbSelfservice.isSelected());
        btVorschauAktuell.setEnabled(chbSelfservice.isSelected());
    }
    
    @Override
	public void reload(ITextObject to){
    	if (to == null) return;
    	dat.copy(to);
    	refresh();
    }

}
