/*
 * Swing panel for recording a phone contact. The operator finds or enters a caller, picks project,
 * subproject and a form or subject, writes notes in the embedded editor, and then completes,
 * queues or requeues the resulting question. Construction builds the widgets and toolbar.
 * init(ProjectInfo) then loads the project configuration, subprojects, forms and keywords; it has
 * to run before the commit actions, which read conf and projekt. Each commit action validates the
 * input, fills question through getFrageFromPanel, stores customer, case and question, and
 * finishes through close(0). The project's IClientPhone rule is invoked at fixed points to add
 * tabs and buttons, veto steps or react afterwards. Contex processes chosen from the process
 * button run through a flow engine, either interactively in a side window or at once.
 */
package de.zalronix.mediatrix.modules.cti.dialog;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.base.client.UserProfile;
import de.zalronix.contex.impl.designer.ContexDesignerPanel;
import de.zalronix.contex.impl.designer.state.StateResult;
import de.zalronix.contex.impl.questionflow.QuestionFlowController;
import de.zalronix.contex.interfaces.designer.IFlowEngine;
import de.zalronix.contex.interfaces.designer.IParameterMap;
import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.main.ExceptionHandler;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.factories.EditorFactory;
import de.zalronix.mediatrix.api.interfaces.ICProcess;
import de.zalronix.mediatrix.api.interfaces.IEditorContainer;
import de.zalronix.mediatrix.api.interfaces.IEditorGUIController;
import de.zalronix.mediatrix.api.interfaces.IEditorParent;
import de.zalronix.mediatrix.api.interfaces.IEmail;
import de.zalronix.mediatrix.api.interfaces.IQuestionCreator;
import de.zalronix.mediatrix.api.interfaces.ITextObjectDocumentParent;
import de.zalronix.mediatrix.api.interfaces.textobjects.IActionCodes;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.client.connect.ClientLicenseHolder;
import de.zalronix.mediatrix.client.dialog.PrintConfig;
import de.zalronix.mediatrix.client.dialog.Start;
import de.zalronix.mediatrix.client.dialog.StartAction;
import de.zalronix.mediatrix.client.dialog.objects.customer.CustomerEditDialog;
import de.zalronix.mediatrix.client.dialog.objects.question.QuestionKeywords;
import de.zalronix.mediatrix.client.dialog.operate.CommentHandling;
import de.zalronix.mediatrix.client.dialog.operate.ContexProcessDlg;
import de.zalronix.mediatrix.client.dialog.operate.QuestionForwardBaseDialog;
import de.zalronix.mediatrix.client.dialog.operate.QuestionRequeueDlg;
import de.zalronix.mediatrix.client.dialog.util.MXTagsButton;
import de.zalronix.mediatrix.client.dialog.util.attachment.AttachmentPanel;
import de.zalronix.mediatrix.client.util.ActionCodes;
import de.zalronix.mediatrix.client.util.ClientLicensePanel;
import de.zalronix.mediatrix.client.util.HandleKeywords;
import de.zalronix.mediatrix.client.util.JXSplitButton;
import de.zalronix.mediatrix.client.util.Misc;
import de.zalronix.mediatrix.client.util.ToolBarPanel;
import de.zalronix.mediatrix.data.Answer;
import de.zalronix.mediatrix.data.Attachment;
import de.zalronix.mediatrix.data.Case;
import de.zalronix.mediatrix.data.ContexProcess;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.data.Keyword;
import de.zalronix.mediatrix.data.Language;
import de.zalronix.mediatrix.data.Operator;
import de.zalronix.mediatrix.data.Permission;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.data.Subproject;
import de.zalronix.mediatrix.data.SubprojectInfo;
import de.zalronix.mediatrix.data.TextObject;
import de.zalronix.mediatrix.data.rule.Rule;
import de.zalronix.mediatrix.modules.businessrules.tools.RuleHelper;
import de.zalronix.mediatrix.modules.businessrules.tools.RuleInvoker;
import de.zalronix.mediatrix.modules.contexdesigner.ClusterHaendler;
import de.zalronix.mediatrix.modules.cti.PhoneContactConfig;
import de.zalronix.mediatrix.modules.cti.PhoneContactSearchCustomer;
import de.zalronix.mediatrix.modules.cti.extension.PhoneContactClientExtension;
import de.zalronix.mediatrix.modules.cti.rule.IClientPhone;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.modules.wizard.WizardDialog;
import de.zalronix.mediatrix.modules.wizard.kunde.CustomerReferenceData;
import de.zalronix.mediatrix.util.ERPSUtil;
import de.zalronix.mediatrix.util.EmbeddedImageManager;
import de.zalronix.mediatrix.util.Utils;
import de.zalronix.tools.ccbox.CCBox;
import de.zalronix.tools.ccbox.CCBoxModel;
import de.zalronix.tools.view.WindowsTool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.Beans;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Serves as its own editor GUI controller, key listener for the search fields, action listener for
 * the project combo and window listener for the owner window. It also supplies the question,
 * customer and editor to rules and action codes through IQuestionCreator and IEditorParent.
 */
public class AnswerCallDialog extends ClientLicensePanel implements KeyListener, IQuestionCreator, IEditorParent, WindowListener,
		ActionListener, IActionCodes, IEditorGUIController, ICProcess {

	private static final long serialVersionUID = 7386556009966971725L;
	/**
	 * Replaced in initGui by the same bundle loaded through ERPSUtil.myClassLoader. This
	 * initializer supplies the texts that initComponents reads before that happens, such as the
	 * field labels.
	 */
	private ResourceBundle bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/cti/Telefonkontakt");
	protected Logger log = Logger.getLogger("de.zalronix.TelefonKontakt");
	/**
	 * Built in init() from the service center's date format. Formats the start-time label in
	 * init(ProjectInfo).
	 */
	private SimpleDateFormat formatter;
	/**
	 * The question being built. init sets its language to -1. getFrageFromPanel fills this same
	 * object from the widgets and returns it, and setQuestion can replace it from outside.
	 */
	private Question question = new Question();
	/**
	 * Start of the contact in epoch milliseconds. It is reset by init(ProjectInfo) and feeds the
	 * email date and the working time (now minus startzeit). For example, a start 90000 ms before
	 * a commit gives a working time of 90000.
	 */
	private long startzeit = System.currentTimeMillis();
	/**
	 * Set in init from EditorFactory. Its main panel is the notes tab, and its text becomes the
	 * question body on every commit.
	 */
	private IEditorContainer ee = null;
	private QuestionKeywords schlagworte;
	private ProjectInfo projekt;
	private Case vorgang;
	/**
	 * Loaded per project in init(ProjectInfo). Its flags decide which address fields are visible,
	 * which commit buttons are enabled, whether the subject is editable, whether keywords are
	 * required and how the search field is read.
	 */
	private PhoneContactConfig conf;
	private AttachmentPanel attPanel;
	private JButton editKunde;
	/**
	 * Set by close before it does anything else. formWindowClosing reads it so that closing the
	 * owner window aborts the contact only when no close has run yet.
	 */
	private volatile boolean wasok;
	private JButton erledigen;
	private JButton abschicken;
	private JButton nachverfolgung;
	private JComboBox spracheSelector;
	private JComboBox prio;
	private JButton createCase;
	private JButton suchen;
	private JButton unlock;
	private JXSplitButton btProcess;
	private JTextField anrufer;
	private JTextField caseId;
	private JTabbedPane contentTab;
	private JTextField email;
	private JComboBox formularBetreff;
	private JLabel idLabel;

	private JLabel lProjekt;
	private JLabel lStrasse;
	private JLabel lTelPriv;
	private JLabel lcaseId;
	private JLabel lbDate;
	private JLabel lmail;
	private JLabel lname;
	private JLabel lort;
	private JLabel lplz;
	private JLabel lsubject;
	private JLabel lteilprojekt;
	private JLabel ltelefon;
	private JLabel lticketId;
	private JLabel lvorname;

	private JTextField nummer;
	private JTextField ort;
	private JTextField plz;
	private JComboBox projektAuswahl;
	private JComboBox teilprojektAuswahl;

	private JLabel startzeitLabel;
	private JTextField strasse;
	
	private JTextField telPriv;
	private JTextField tfId;
	private JTextField ticketId;
	private JTextField vorname;
	private ToolBarPanel toolBar = null;
	private List<ProjectInfo> projektListe;
	/**
	 * Activated processes of the current project and subproject, sorted by name. Null until
	 * initProcessen runs with a project and a selected subproject.
	 */
	private List<ContexProcess> prozesse = null;
	/**
	 * Owner window. It receives this panel as window listener, is hidden and disposed by close,
	 * and is the parent of the search, process and wizard dialogs.
	 */
	private final Window win;
	/**
	 * Created empty in init and handed out through getLocalRepository. This class itself stores
	 * nothing in it.
	 */
	private HashMap<String, Object> localRepository;
	/**
	 * Combo reused by createCaseDialog for every case choice. Its preferred size copies the case
	 * id field.
	 */
	private CCBox<String> box = null;
	/**
	 * Current customer. It stays null until found through the search, chosen from a list or
	 * created by checkKundeForSave. close(0) reads its id, so every commit path first passes
	 * checkKunde, which refuses a null customer.
	 */
	private Customer kunde;
	private JList ergebnis;
	private JDialog suchFenster;
	private JScrollPane ergScroll;
	/**
	 * Subprojects allowed in init(ProjectInfo). formularSelected refills the subproject combo from
	 * this list after a {subproject:} action code has narrowed it to a single entry.
	 */
	private final List<SubprojectInfo> subprojectList = new ArrayList<SubprojectInfo>();
	private JButton jButtonMX = null;
	private final JPanel mainPanel = new JPanel();
	/**
	 * Handed to every flow engine that executeProcess runs. getFlowEngine asks it for an engine
	 * keyed by the question id.
	 */
	private final ClusterHaendler ch = new ClusterHaendler();
	/**
	 * Created lazily by showQuestionFlowController and reused for later interactive flows.
	 */
	private QuestionFlowController controller;
	private JDialog processFenster;
	private JScrollPane processScroll;
	private final JButton clearBt = new JButton();
	/**
	 * Set through setContexProcessParameter. Non-null means isCPAktiv, which makes requeue take
	 * its time, subproject, operator, comments and keywords from this map instead of the dialog.
	 */
	private Map contexParam = null;
	/**
	 * Components added by addCustomButtons. They are removed from the toolbar before the next set
	 * is added.
	 */
	private final List<JComponent> additionalToolbarButtons = new ArrayList<JComponent>();
	/**
	 * Tabs added by the last addCustomTabs call, so the next call can remove them.
	 */
	private List<JPanel> additionalPanels = new ArrayList<JPanel>();

	/**
	 * Set at the end of init(). On requeue it is written as the timestamp of the log entry of type
	 * 6.
	 */
	private long acceptedTime = 0;

	/**
	 * Shared by both constructors, and the order of calls matters. ee must exist before initGui
	 * puts its panel into a tab. initComponents creates the widgets that initSuchFunktionen and
	 * initGui configure. initProcessen runs while projekt is still null, so it changes nothing
	 * until a project is set.
	 */
	private void init() {
		
		//Standard Initialisierungen der Sprache
		question.setLanguage(-1);
		
		ee = EditorFactory.getEditorContainer(null);
		ee.setName("[MX]");
		ee.setGuiController(this);
		
		// The PDF export entry is added to the editor popup only for operators holding the
		// PDFExport permission.
		if (API.getClientAPI().getConnectionAPI().getCurrentOperator().hasAnyPermission(new String[] {"PDFExport"}))
			ee.addPopupAction(new ExportPDFAction());
		
		String dateFormat = API.getClientAPI().getServiceCenterAPI().getDateFormat();
				
		formatter = new SimpleDateFormat(dateFormat);

		projektListe = new ArrayList<ProjectInfo>();
		localRepository = new HashMap<String, Object>();
		initComponents();
		initSuchFunktionen();
		initGui();
		initProcessen();
		// Stamped after the whole UI has been built, so it marks when the contact panel became
		// ready, not when the object was created.
		acceptedTime = System.currentTimeMillis();
	}

	
	/**
	 * Exports the current question as PDF. getQuestion first refreshes question from the panel, so
	 * the export reflects unsaved field values.
	 */
	protected class ExportPDFAction extends StartAction {
		private static final long serialVersionUID = -6888674842043534587L;

		public ExportPDFAction() {
			putValue(AbstractAction.NAME, bundle.getString("Telefonkontakt.EXPORT_PDF_SHORT"));
			putValue(AbstractAction.SHORT_DESCRIPTION, bundle.getString("Telefonkontakt.EXPORT_PDF_LONG"));
			putValue(AbstractAction.LONG_DESCRIPTION, bundle.getString("Telefonkontakt.EXPORT_PDF_LONG"));
		}

		public void actionPerformed(ActionEvent e) {
			PrintConfig pg = new PrintConfig();
			Question[] questionsIds = {getQuestion()};
			pg.exportPDFQuestion(questionsIds);
		}
	}
	
	
	

	/**
	 * Rebuilds the process drop-down for the selected subproject. Processes come from
	 * loadProcesses(projectId, subprojectId, 1, true); inactive ones are dropped and the rest
	 * sorted by lower-cased name, so "beta", "Alpha" becomes "Alpha", "beta". The button is shown
	 * only when processes remain and is hidden when no SubprojectInfo is selected. With no project
	 * nothing changes.
	 */
	private void initProcessen() {
		if (projekt != null) {
			Object selectedItem = teilprojektAuswahl.getSelectedItem();
			if (selectedItem instanceof SubprojectInfo) {
				prozesse = API.getClientAPI().getContexProcessAPI().loadProcesses(projekt.getId(), ((SubprojectInfo) selectedItem).getId(), 1, true);
				// Removal goes through the iterator because removing from a list while looping
				// over it any other way throws ConcurrentModificationException.
				Iterator<ContexProcess> iterator = prozesse.iterator();
				while (iterator.hasNext()) {
					ContexProcess cp = iterator.next();
					if (!cp.isActivated()) {
						iterator.remove();
					}
				}
				if (prozesse != null) {
					// Sorting compares lower-cased names, so case does not decide the order.
					// equals only matches the comparator instance itself.
					Collections.sort(prozesse, new Comparator<ContexProcess>() {
						@Override
						public int compare(ContexProcess o1, ContexProcess o2) {
							return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
						}

						@Override
						public boolean equals(Object o) {
							return this == o;
						}
					});
					// One menu entry per process. Each runs its process directly through
					// ProcessExecuteAction, while a click on the button itself opens the chooser
					// in showProcess.
					JPopupMenu menu = new JPopupMenu();
					for (ContexProcess cp : prozesse) {
						if (cp.isActivated()) {
							menu.add(new JMenuItem(new ProcessExecuteAction(cp)));
						}
					}
					btProcess.setDropDownMenu(menu);
				}
				btProcess.setVisible(!prozesse.isEmpty());
			} else {
				btProcess.setVisible(false);
			}
		}
	}

	/**
	 * Builds the tabs and toolbar once initComponents has created the fields. The priority and
	 * language combos are created here, before they are placed on the toolbar. Toolbar order:
	 * complete, insert and requeue; search, unlock and create case; edit customer and MX tags;
	 * language and priority; the licensed process button; clear.
	 */
	private void initGui() {
		bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/cti/Telefonkontakt", ERPSUtil.myClassLoader);
		initPriority();
		initLanguage();

		contentTab.addTab(bundle.getString("Telefonkontakt.NOTIZEN"), ee.getMainPanel());

		ee.setToolBarVisible(true);
		attPanel = new AttachmentPanel(question, true, true);
		attPanel.enableElements();
		contentTab.addTab(bundle.getString("Telefonkontakt.ANHAENGE"), attPanel);
		// At construction projekt is still null, so no rule tabs are added. init(ProjectInfo)
		// calls this again once a project is known.
		addCustomTabs();
		
		ee.setText("");
		ee.setParent(Start.getInstance());
		// On every typed key the question's current language is passed to
		// ActionCodes.insertTextObject. That call can expand text objects while the operator
		// writes notes.
		ee.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				Set<Language> languages = new HashSet<Language>();
				languages.add(Language.valueOf(question.getLanguage()));
				ActionCodes.insertTextObject(e, AnswerCallDialog.this, false, languages);
			}
		});
		WindowsTool.centerWindowToParent(this, getParent());

		erledigen = new JButton("Erledigen");
		erledigen.setText(bundle.getString("Telefonkontakt.ERLEDIGEN"));
		erledigen.setToolTipText(bundle.getString("Telefonkontakt.ERLEDIGEN"));
		erledigen.setIcon(LayoutFactory.getLayout().getIcon("OK"));
		erledigen.setRolloverIcon(LayoutFactory.getLayout().getIcon("OK_OVER"));
		erledigen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				erledigenActionPerformed(e);
			}
		});
		erledigen.setHorizontalTextPosition(SwingConstants.RIGHT);
		toolBar.addButton(erledigen, false);

		abschicken = new JButton("Einspielen");
		abschicken.setText(bundle.getString("Telefonkontakt.EINSTELLEN"));
		abschicken.setToolTipText(bundle.getString("Telefonkontakt.EINSTELLEN"));
		abschicken.setIcon(LayoutFactory.getLayout().getIcon("FORWARD"));
		abschicken.setRolloverIcon(LayoutFactory.getLayout().getIcon("FORWARD_OVER"));
		abschicken.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				abschickenActionPerformed(e);
			}
		});
		abschicken.setHorizontalTextPosition(SwingConstants.RIGHT);
		toolBar.addButton(abschicken, false);

		nachverfolgung = new JButton("Wiedervorlage");
		nachverfolgung.setText(bundle.getString("Telefonkontakt.WIEDERVORLAGE"));
		nachverfolgung.setIcon(LayoutFactory.getLayout().getIcon("REMINDER"));
		nachverfolgung.setRolloverIcon(LayoutFactory.getLayout().getIcon("REMINDER_OVER"));
		nachverfolgung.setToolTipText(bundle.getString("Telefonkontakt.WIEDERVORLAGE"));
		nachverfolgung.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				nachverfolgungActionPerformed(e);
			}
		});
		nachverfolgung.setHorizontalTextPosition(SwingConstants.RIGHT);
		toolBar.addButton(nachverfolgung, false);

		toolBar.addSeparator();
		
		suchen = new JButton("Suchen");
		suchen.setText(bundle.getString("Telefonkontakt.SEARCH"));
		suchen.setIcon(LayoutFactory.getLayout().getIcon("TEL_CONTACT_SEARCH"));
		suchen.setRolloverIcon(LayoutFactory.getLayout().getIcon("TEL_CONTACT_SEARCH_OVER"));
		suchen.setToolTipText(bundle.getString("Telefonkontakt.SUCHEN"));
		suchen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Log.debug("suchen gedrückt");
				doSearch();
			}
		});
		suchen.setHorizontalTextPosition(SwingConstants.RIGHT);
		toolBar.addButton(suchen, false);

		unlock = new JButton("Unlock");
		unlock.setText("Unlock");
		unlock.setIcon(LayoutFactory.getLayout().getIcon("UNLOCK"));
		unlock.setRolloverIcon(LayoutFactory.getLayout().getIcon("UNLOCK_OVER"));
		unlock.setToolTipText(bundle.getString("Telefonkontakt.UNLOCK"));
		unlock.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				unlockActionPerformed(e);
			}
		});
		unlock.setHorizontalTextPosition(SwingConstants.RIGHT);
		toolBar.addButton(unlock, false);

		createCase = new JButton("CreateCase");
		createCase.setText(bundle.getString("Telefonkontakt.CREATE_CASE"));
		createCase.setToolTipText(bundle.getString("Telefonkontakt.CREATE_CASE"));
		createCase.setIcon(LayoutFactory.getLayout().getIcon("IMPORT"));
		createCase.setRolloverIcon(LayoutFactory.getLayout().getIcon("IMPORT_OVER"));
		createCase.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createCasesActionPerformed(e);
			}
		});
		createCase.setHorizontalTextPosition(SwingConstants.RIGHT);
		toolBar.addButton(createCase, false);
		
		toolBar.addSeparator();

		editKunde = new JButton("Kunde bearbeiten");
		editKunde.setText(bundle.getString("Telefonkontakt.EDIT_CUSTOMER"));
		editKunde.setToolTipText(bundle.getString("Telefonkontakt.EDIT_CUSTOMER"));
		editKunde.setIcon(LayoutFactory.getLayout().getIcon("CUSTOMER_EDIT"));
		editKunde.setRolloverIcon(LayoutFactory.getLayout().getIcon("CUSTOMER_EDIT_OVER"));
		editKunde.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editKunde();
			}
		});
		// Disabled until initKunde sets a customer; unlock disables it again.
		editKunde.setEnabled(false);
		toolBar.addButton(editKunde, false);


		jButtonMX = new MXTagsButton(this);
		toolBar.addButton(jButtonMX);

		toolBar.addSeparator();

		Log.debug("Sprache: " + spracheSelector);
		spracheSelector.setBorder(new EmptyBorder(0, 0, 0, 0));
		spracheSelector.setOpaque(true);
		toolBar.addEditComponent(spracheSelector);
		Log.debug("Prio: " + prio);
		prio.setBorder(new EmptyBorder(0, 0, 0, 0));
		prio.setOpaque(true);
		toolBar.addEditComponent(prio);

		// Takes the server lock on the question. close releases it on both the OK and the abort
		// path.
		API.getClientAPI().getQuestionAPI().setLock(question);
		// die Prozessbutton
		btProcess = new JXSplitButton(null, LayoutFactory.getLayout().getIcon("PROCESS"), LayoutFactory.getLayout().getIcon("PROCESS_OVER"), null);
		btProcess.setMinimumSize(new Dimension(40, 24));
		btProcess.setPreferredSize(new Dimension(40, 24));
		btProcess.setBackground(new Color(212, 223, 243));
		btProcess.setContentAreaFilled(true);
		btProcess.setToolTipText(bundle.getString("Telefonkontakt.PROCESS"));
		btProcess.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				showProcess();
			}
		});
		
		// The process button is added only when the contex-process module is licensed. It is still
		// created either way, so initProcessen can toggle its visibility safely.
		if (ClientLicenseHolder.getAvailableModules().contains("MEDIATRIX_CONTEX_PROCESSES")) {
			toolBar.addButton(btProcess, true);
		}
		
		btProcess.setHorizontalTextPosition(SwingConstants.RIGHT);
		// Hidden until initProcessen finds at least one activated process.
		btProcess.setVisible(false);

		toolBar.addSeparator();

		clearBt.setIcon(LayoutFactory.getLayout().getIcon("DESIGNER_UNDO"));
		clearBt.setToolTipText(bundle.getString("Telefonkontakt.CLEAR"));
		clearBt.setRolloverIcon(LayoutFactory.getLayout().getIcon("DESIGNER_UNDO_OVER"));
		clearBt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only clears field text; see reset.
				reset();				
			}
		});		
		toolBar.addButton(clearBt);
		// The case id is filled only by code (case creation, ticket lookup, case dialog), so it is
		// not editable.
		caseId.setEnabled(false);
	
	}

	/**
	 * setzte das Suchfeld und alle anderen Felder auf den Anfangszustand zurück.
	 */
	public void reset() {
		// Only the text of the search and customer fields is cleared. kunde, vorgang, the combo
		// selections and the enabled states stay as they are, so a found customer is still used on
		// commit.
		String txt = "";
		tfId.setText("");
		anrufer.setText("");
		vorname.setText("");
		nummer.setText("");
		email.setText("");
		plz.setText("");
		ort.setText("");
		ticketId.setText("");
		strasse.setText("");
		telPriv.setText("");
		caseId.setText("");
		ticketId.setText("");
	}

	/**
	 * Menu action named after its process. Running it goes straight to executeProcess without the
	 * chooser dialog.
	 */
	protected class ProcessExecuteAction extends AbstractAction {
		private static final long serialVersionUID = -1750987624416483076L;
		private final ContexProcess process;

		public ProcessExecuteAction(ContexProcess process) {
			super(process.getName());
			this.process = process;
		}

		public void actionPerformed(ActionEvent e) {
			executeProcess(process);
		}

	}

	/**
	 * Offers prozesse in a chooser dialog centred on the active window. When the dialog reports a
	 * result, the chosen process runs through executeProcess. Any exception is shown to the
	 * operator.
	 */
	private void showProcess() {
		try {
			ContexProcessDlg jd_ProcessD = new ContexProcessDlg(FocusManager.getCurrentManager().getActiveWindow(), prozesse);
			WindowsTool.centerWindowToParent(jd_ProcessD, FocusManager.getCurrentManager().getActiveWindow());
			jd_ProcessD.setVisible(true);
			if (jd_ProcessD.getResult()) {
				ContexProcess contexProcess = jd_ProcessD.getContexProcess();
				Log.debug("Process: " + contexProcess);
				executeProcess(contexProcess);
			}
		} catch (Exception ex) {
			ExceptionHandler.displayException(Start.getInstance(), ex);
		}
	}

	/**
	 * Runs a question-answer flow interactively. Controller, scroll pane and window are created
	 * once and reused. The controller's stop action passes the flow's result through postProcess
	 * and inserts any non-empty text at the editor caret, then hides the window. With a null
	 * process the window is only prepared, not shown.
	 */
	private void showQuestionFlowController(ContexProcess process) {
		if (controller == null) {
			controller = new QuestionFlowController();
			controller.setStopActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String result = controller.getResult();
					// The project rule may replace the flow's text here. A null or empty result
					// inserts nothing.
					result = postProcess(controller.getEngine().getFlowObject().getOutputMap("outputMap"), result);
					if (result != null && !result.isEmpty()) {
						ee.insert(result, ee.getCaretPosition());
					}
					processFenster.setVisible(false);
				}
			});
		}

		if (processScroll == null) {
			processScroll = new JScrollPane();
			processScroll.setFocusable(false);
		}
		// The controller draws its questions into this viewport, which is set again on every call.
		controller.setShowPort(processScroll.getViewport());
		if (processFenster == null) {
			// The process window is a non-modal child of the owner, so the operator can keep
			// working in the contact panel while a flow runs.
			if (win instanceof JDialog) {
				processFenster = new JDialog((JDialog) win, "Process", false);
			} else if (win instanceof JFrame) {
				processFenster = new JDialog((JFrame) win, "Process", false);
			}
			processFenster.setLayout(new BorderLayout());

			JPanel toolBarPanel = new JPanel();
			GridBagLayout gbl = new GridBagLayout();
			toolBarPanel.setLayout(gbl);

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridy = 0;
			gbc.gridx = 1;
			toolBarPanel.add(controller.getControllerPanel(), gbc);
			gbc.gridx = 0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 10;
			processFenster.add(toolBarPanel, BorderLayout.NORTH);

			processFenster.add(processScroll, BorderLayout.CENTER);
			processFenster.setSize(new Dimension(450, 450));
			processFenster.setFocusable(false);

		}
		Misc.centerWindowToParentAbs(processFenster, this);
		if (process != null) {
			try {
				// The engine is created by class name through Beans.instantiate with this class's
				// loader. It gets the type system bundled as contex.tpx and the flow from the
				// process XML.
				IFlowEngine engine = (IFlowEngine) Beans.instantiate(AnswerCallDialog.class.getClassLoader(), "de.zalronix.contexdesigner.exflow.engine.FlowEngine");
				engine.initTypeSystem(getClass().getResourceAsStream("/de/zalronix/mediatrix/modules/contexdesigner/typesystem/contex.tpx"));
				engine.initFlowObject(42L, new ByteArrayInputStream(process.getXML().getBytes()));
				// A false from the preProcess rule stops the flow before it starts, and the window
				// is not shown.
				if (!preProcess(engine)) {
					return;
				}
				controller.setEngine(engine);
				controller.start();
			} catch (Exception e) {
				Log.exception(e);
				ExceptionHandler.displayException(Start.getInstance(), e);
				return;
			}
			processFenster.setVisible(true);
			requestFocus();
		}
	}

	/**
	 * A flow whose XML declares type "Question Answer" runs interactively in the process window;
	 * any other flow runs at once. The engine comes from the cluster handler for this question's
	 * id, or is newly created. Its type system is cleared, then reloaded from the server when the
	 * system property de.zalronix.tpxload is non-empty, otherwise from the bundled contex.tpx. Errors
	 * are shown to the operator.
	 */
	private void executeProcess(ContexProcess process) {
		try {
			if (process != null) {
				String cpx = process.getXML();
				if (cpx.contains("type=\"Question Answer\"")) {
					showQuestionFlowController(process);
				} else {
					IFlowEngine engine = null;
					engine = getFlowEngine();
					if (engine == null) {
						engine = ContexDesignerPanel.instantiateFlowEngine();
					}
					// An engine handed out by ch may have run before. Its type system is cleared
					// first, so the load below starts from an empty set.
					engine.getTypeSystem().clear();
					engine.setClusterHandler(ch);
					API.getClientAPI().getContexProcessAPI();
					if (System.getProperty("de.zalronix.tpxload", "").length() > 0) {
						String tpx = API.getClientAPI().getContexProcessAPI().loadTPX().getXML();
						engine.initTypeSystem(new ByteArrayInputStream(tpx.getBytes()));
					} else {
						engine.addTypeSystem(getClass().getResourceAsStream("/de/zalronix/mediatrix/modules/contexdesigner/typesystem/contex.tpx"));
					}

					// The flow is loaded before preProcess runs, so the rule can inspect or adjust
					// it through the engine it receives.
					engine.loadFlow(cpx);
					if (!preProcess(engine)) {
						return;
					}
					StateResult sr;
					sr = engine.execute();
					// The flow's output map and result message are passed to the project rule
					// after execution.
					postProcess(engine.getFlowObject().getOutputMap("outputMap"), sr.getMessage());
				}
			}

		} catch (Exception e) {
			ExceptionHandler.displayException(Start.getInstance(), e);
		}

	}

	/**
	 * Lets the project's IClientPhone rule rewrite a flow result. The rule's postProcess receives
	 * this panel, project, customer, question, the flow's output map and the result. A String
	 * return replaces the result; any other return, a failing call or a failed rule load keeps
	 * processresult. For example, a rule returning "Done" makes "Done" the result instead of the
	 * engine's text.
	 */
	private String postProcess(IParameterMap map, String processresult) {
		try {

			Log.debug("TX:> postProcess");
			Rule rule = API.getClientAPI().getRuleAPI().loadActiveRule(projekt, RuleHelper.getLongName(IClientPhone.class));
			try {
				Object result = RuleInvoker.invokeExtensionRule(rule, "postProcess",
						new Object[] { this, projekt, kunde, question, map, processresult }, new Class[] { IQuestionCreator.class, ProjectInfo.class,
								Customer.class, Question.class, IParameterMap.class, String.class });
				if (!(result instanceof String))
					return processresult;
				return (String) result;
			} catch (Throwable ex) {
				Log.exceptionThrowable(ex);
				return processresult;
			}
		} catch (Exception ex) {
			Log.message("TelefonExtention: postProcess");
			Log.exception(ex, true);
			return processresult;
		}
	}

	/**
	 * Asks the project rule whether a flow may start. Only a Boolean false stops it; a non-Boolean
	 * result, a failing rule call or a failed rule load all return true.
	 */
	private boolean preProcess(IFlowEngine flowEngine) {
		try {
			Log.debug("TX:> preProcess");
			Rule rule = API.getClientAPI().getRuleAPI().loadActiveRule(projekt, RuleHelper.getLongName(IClientPhone.class));
			try {
				Object result = RuleInvoker.invokeExtensionRule(rule, "preProcess", new Object[] { this, projekt, kunde, question, flowEngine }, new Class[] {
						IQuestionCreator.class, ProjectInfo.class, Customer.class, Question.class, IFlowEngine.class });
				if (!(result instanceof Boolean))
					return true;
				return ((Boolean) result).booleanValue();
			} catch (Throwable ex) {
				Log.exceptionThrowable(ex);
				return true;
			}
		} catch (Exception ex) {
			Log.exception(ex, true);
			return true;
		}
	}

	protected void unlockActionPerformed(ActionEvent e) {
		unlock();
	}

	/**
	 * Replaces the rule-supplied tabs. The tabs from the previous call are removed from contentTab
	 * first, so repeated init(ProjectInfo) calls do not stack them. Each new tab is titled with
	 * its panel's name.
	 */
	private void addCustomTabs() {
		Log.debug("TEL:> getCustomTabs()");
		Vector<JPanel> tabs = getCustomTabs();
		Log.debug("TEL:> " + (tabs != null ? tabs.size() : "null") + " custom tabs");

		if (additionalPanels != null) {
			for (JPanel panel : additionalPanels) {
				contentTab.remove(panel);
			}
		}

		if (tabs == null) {
			return;
		}

		additionalPanels = tabs;
		for (JPanel panel : tabs) {
			contentTab.add(panel.getName(), panel);
		}
	}

	/**
	 * Asks the project rule's getTelefonTabs(panel, project) for extra tabs. It returns null when
	 * there is no project, no active rule, a result that is not a Vector, or any error.
	 */
	private Vector<JPanel> getCustomTabs() {
		if (projekt != null) {
			try {
				Log.debug("TX:> getCustomTabs");
				Rule rule = API.getClientAPI().getRuleAPI().loadActiveRule(projekt.getId(), RuleHelper.getLongName(IClientPhone.class), 0);
				if (rule == null)
					return null;
				try {
					Object result = RuleInvoker.invokeExtensionRule(rule, "getTelefonTabs", new Object[] { this, projekt }, new Class[] { IQuestionCreator.class,
							ProjectInfo.class });
					Log.debug("TX:> Invocation Result: " + result);
					if (!(result instanceof Vector))
						return null;
					return (Vector) result;
				} catch (Throwable ex) {
					Log.exceptionThrowable(ex);
					return null;
				}
			} catch (Exception ex) {
				Log.message("TelefonExtension: getCustomTabs");
				Log.exception(ex, true);
				return null;
			}
		}
		return null;
	}

	/**
	 * Fills the priority combo with levels 1 to 5 and preselects 1. Choosing a level hides the
	 * toolbar menu.
	 */
	protected void initPriority() {
		prio = new JComboBox();
		prio.removeAllItems();
		prio.addItem(new Integer(1));
		prio.addItem(new Integer(2));
		prio.addItem(new Integer(3));
		prio.addItem(new Integer(4));
		prio.addItem(new Integer(5));
		prio.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					toolBar.getMenu().setVisible(false);
				}
			}
		});
		prio.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Non-negative levels get an icon named after the level, for example 3 gives
				// MX_PRIO_3.
				if (((Number) value).intValue() >= 0) {
					label.setIcon(LayoutFactory.getLayout().getIcon("MX_PRIO_" + ((Number) value).intValue()));
				} else {
					label.setIcon(null);
				}
				// Levels 1 to 5 map to the bundle texts NORMAL, MITTEL, WICHTIG, HOCH and
				// DRINGEND. Any other value shows an empty label.
				switch (((Number) value).intValue()) {
				case 1:
					label.setText(bundle.getString("Telefonkontakt.STATUS.NORMAL"));
					break;
				case 2:
					label.setText(bundle.getString("Telefonkontakt.STATUS.MITTEL"));
					break;
				case 3:
					label.setText(bundle.getString("Telefonkontakt.STATUS.WICHTIG"));
					break;
				case 4:
					label.setText(bundle.getString("Telefonkontakt.STATUS.HOCH"));
					break;
				case 5:
					label.setText(bundle.getString("Telefonkontakt.STATUS.DRINGEND"));
					break;
				default:
					label.setText("");
				}
				return label;
			}
		});
		// Integer equality matches the boxed item added above, so level 1 is the starting
		// priority.
		prio.setSelectedItem(new Integer(1));
	}

	/**
	 * Registers itself as the owner's window listener before init, so closing the owner runs
	 * formWindowClosing and activating it focuses the ID field. The owner must not be null.
	 */
	public AnswerCallDialog(JDialog owner) {
		super("MEDIATRIX_CHANNEL_TELEPHONE", true);
		owner.addWindowListener(this);
		win = owner;
		init();
	}

	public String getIdField() {
		return tfId.getText();
	}

	/**
	 * Same as the dialog constructor, for a frame owner.
	 */
	public AnswerCallDialog(JFrame owner) {
		super("MEDIATRIX_CHANNEL_TELEPHONE", true);
		win = owner;
		owner.addWindowListener(this);
		init();
	}

	/**
	 * Prepares the panel for a new contact in project p and must run before any commit action. It
	 * unlocks and clears the customer fields, resets the start time, reloads rule tabs, rule
	 * buttons and conf, then rebuilds the subproject list, the form list and the keyword tab, and
	 * places the date label. actionPerformed calls it again whenever the project combo changes.
	 */
	public void init(ProjectInfo p) {
		// Neuanlage, alle Felder erneuern
		unlock();
		if (win instanceof JDialog)
			((JDialog) win).setTitle(bundle.getString("Telefonkontakt.TITLE"));
		else if (win instanceof JFrame)
			((JFrame) win).setTitle(bundle.getString("Telefonkontakt.TITLE"));

		startzeit = System.currentTimeMillis();
		projekt = p;
		addCustomTabs();
		addCustomButtons();
		// Configuration is per project, so all visibility and button settings below follow the new
		// project.
		conf = PhoneContactClientExtension.getClientAPI().getConfig(projekt);
		lort.setVisible(conf.isShowCity());
		ort.setVisible(conf.isShowCity());
		lplz.setVisible(conf.isShowZip());
		plz.setVisible(conf.isShowZip());
		ticketId.setVisible(conf.isShowTicket());
		lticketId.setVisible(conf.isShowTicket());

		Log.debug("Mein Projekt ist: " + projekt.getId());
		erledigen.setEnabled(conf.isErledigen());
		nachverfolgung.setEnabled(conf.isVorlegen());
		List<SubprojectInfo> subprojects = null;

		// With the global setting callDialog_loadAllSubprojects every subproject of the project is
		// offered. Otherwise only the operator's responsibilities are offered.
		if (API.getClientAPI().getServiceCenterAPI().getGlobalBoolean("callDialog_loadAllSubprojects", false)) {
			subprojects = API.getClientAPI().getSubprojectAPI().loadSubprojectInfo(p.getId());
		} else {
			Operator operator = API.getClientAPI().getConnectionAPI().getCurrentOperator();
			subprojects = operator.getIResponsibilities();
		}

		Collections.sort(subprojects);

		// A fresh model drops entries from the previous project before the filtered ones are
		// added.
		teilprojektAuswahl.setModel(new DefaultComboBoxModel());

		subprojectList.clear();
		// Only subprojects of this project that the operator may forward to are offered. Names
		// lose their sort-number prefix through Misc, and each kept entry is also recorded in
		// subprojectList for later restores.
		for (SubprojectInfo subpro_info : subprojects) {
			subpro_info.setName(Misc.getSubprojectNameWithoutSortNumber(subpro_info.getName()));
			if (subpro_info != null && subpro_info.getProjectId() == projekt.getId()) {
				subpro_info.setProjectName(API.getClientAPI().getProjectAPI().loadinfo(subpro_info.getProjectId()).getName());
				if (API.getClientAPI().getConnectionAPI().getCurrentOperator().isForwardAllowed(subpro_info)) {
					subprojectList.add(subpro_info);
					teilprojektAuswahl.insertItemAt(subpro_info, teilprojektAuswahl.getItemCount());
				}
			}
		}
		List<ITextObject> tbs = PhoneContactClientExtension.getClientAPI().getForms(projekt);
		// Offered forms are the project's text objects that still load by id. The editable flag
		// then decides whether a free-text subject may be typed instead.
		DefaultComboBoxModel dlm = listModelFromVector(tbs);
		formularBetreff.setModel(dlm);

		formularBetreff.setEditable(conf.isEditSubject());
		// No form is preselected, so the commit actions refuse to save until a form is chosen or a
		// subject typed.
		formularBetreff.setSelectedIndex(-1);
		idLabel.setText(conf.getSuchfeldText());
		// A new keyword panel per project. The loop below removes the first existing keyword tab
		// before the new one is added, so only one keyword tab remains.
		schlagworte = new QuestionKeywords(question, new DefaultMutableTreeNode(), 1);
		schlagworte.initFromProjekt(projekt);
		schlagworte.enableElements();

		startzeitLabel.setText(formatter.format(new Date(startzeit)));
		for (int i = 0; i < contentTab.getComponentCount(); i++) {
			if (contentTab.getComponentAt(i) instanceof QuestionKeywords) {
				contentTab.removeTabAt(i);
				break;
			}
		}
		contentTab.addTab(bundle.getString("Telefonkontakt.SCHLAGWORTE"), schlagworte);
		strasse.setVisible(conf.isShowStrasse());
		telPriv.setVisible(conf.isShowPrivTel());
		lStrasse.setVisible(conf.isShowStrasse());
		lTelPriv.setVisible(conf.isShowPrivTel());
		
		lbDate.setText(bundle.getString("Telefonkontakt.DATUM"));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		// The date sits in columns 2 and 3, on row 5 when the private phone on row 4 is shown;
		// otherwise it takes row 4 itself. Adding a component again moves it, because AWT first
		// removes it from its current parent, so repeated init calls do not duplicate the labels.
		gridBagConstraints.gridy = conf.isShowPrivTel() ? 5 : 4;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(lbDate, gridBagConstraints);

		// The label ends up showing the time of this call, formatted with formatter.
		String dateString = formatter.format(new Date(System.currentTimeMillis()));
		startzeitLabel.setText(dateString);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = conf.isShowPrivTel() ? 5 : 4;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(startzeitLabel, gridBagConstraints);
	}
	
	/**
	 * Removes the components recorded from earlier calls and repaints the toolbar. It then adds
	 * the rule's buttons followed by a separator. When the rule supplies none, nothing new is
	 * added.
	 */
	private void addCustomButtons() {
		Log.debug("TEL:> getCustomButtons()");
		Vector<AbstractButton> tabs = getCustomButtons();
		Log.debug("TEL:> " + (tabs != null ? tabs.size() : "null") + " custom buttons");

		if (additionalToolbarButtons != null) {
			for (JComponent button : additionalToolbarButtons) {
				toolBar.getJPanelMain().remove(button);
			}
			toolBar.repaint();
		}

		if (tabs == null) {
			return;
		}

		// The separator is recorded along with the buttons, so the next call removes it too.
		additionalToolbarButtons.addAll(tabs);
		additionalToolbarButtons.add(toolBar.addSeparator());

		for (AbstractButton button : tabs) {
			toolBar.addButton(button, false);
		}
	}
	
	/**
	 * Asks the project rule's getCustomButtons(panel, project) for extra toolbar buttons. It
	 * returns null when there is no project, no active rule, a result that is not a Vector, or any
	 * error.
	 */
	private Vector<AbstractButton> getCustomButtons() {
		if (projekt != null) {
			try {
				Log.debug("TX:> getCustomButtons");
				Rule rule = API.getClientAPI().getRuleAPI().loadActiveRule(projekt.getId(), RuleHelper.getLongName(IClientPhone.class), 0);
				if (rule == null)
					return null;
				try {
					Object result = RuleInvoker.invokeExtensionRule(rule, "getCustomButtons", new Object[] { this, projekt }, new Class[] { IQuestionCreator.class,
							ProjectInfo.class });
					Log.debug("TX:> Invocation Result: " + result);
					if (!(result instanceof Vector))
						return null;
					return (Vector) result;
				} catch (Throwable ex) {
					Log.exceptionThrowable(ex);
					return null;
				}
			} catch (Exception ex) {
				Log.message("TelefonExtension: getCustomButtons");
				Log.exception(ex, true);
				return null;
			}
		}
		return null;
	}

	/**
	 * Modell für die Auswahlboxen der Betreffzeile
	 * 
	 * @param lrn Vektor
	 * @return Modell für die JComboBox
	 */
	private DefaultComboBoxModel listModelFromVector(List<ITextObject> lrn) {
		// Keeps each given text object only when loading its id returns an object. The given
		// instance, not the reloaded one, goes into the model. An empty list gives an empty model.
		DefaultComboBoxModel learnModel = new DefaultComboBoxModel();
		Iterator<ITextObject> it = lrn.iterator();
		while (it.hasNext()) {
			ITextObject next = it.next();
			ITextObject to = API.getClientAPI().getTextObjectAPI().load(next.getId());
			if (to != null) {
				learnModel.addElement(next);
			}
		}
		return learnModel;
	}

	/**
	 * Creates the widgets and lays them out on a four-column grid, with labels in columns 0 and 2
	 * and fields in 1 and 3. Rows: 1 case and ticket id; 2 search id and email; 3 first name and
	 * name; 4 office and private phone; 5 street and the date; 6 postcode and city; 7 to 9
	 * project, subproject and subject across three columns; 10 the content tabs across all four.
	 */
	private void initComponents() {
		teilprojektAuswahl = new JComboBox();
		email = new JTextField();
		anrufer = new JTextField();
		tfId = new JTextField();
		vorname = new JTextField();
		nummer = new JTextField();
		formularBetreff = new JComboBox();
		contentTab = new JTabbedPane();
		lcaseId = new JLabel();
		lticketId = new JLabel();
		ticketId = new JTextField();
		caseId = new JTextField();
		idLabel = new JLabel();
		lvorname = new JLabel();
		lmail = new JLabel();
		lsubject = new JLabel();
		lname = new JLabel();
		lteilprojekt = new JLabel();
		lbDate = new JLabel();
		startzeitLabel = new JLabel();
		ltelefon = new JLabel();
		
		toolBar = new ToolBarPanel();
		lplz = new JLabel();
		plz = new JTextField();
		lort = new JLabel();
		ort = new JTextField();
		lStrasse = new JLabel();
		lTelPriv = new JLabel();
		strasse = new JTextField();
		telPriv = new JTextField();
		projektAuswahl = new JComboBox();
		// The action command routes project changes to this panel's actionPerformed, which re-runs
		// init(ProjectInfo).
		projektAuswahl.setActionCommand("projektAuswahl");
		projektAuswahl.addActionListener(this);
		lProjekt = new JLabel();
		box = new CCBox<String>();
		box.setPreferredSize(caseId.getPreferredSize());

		mainPanel.setLayout(new GridBagLayout());
		setLayout(new BorderLayout());

		// The toolbar uses its own constraints in the BorderLayout, and mainPanel added without a
		// constraint takes the centre.
		add(toolBar, toolBar.getConstraints());
		add(mainPanel);

		lcaseId.setText(bundle.getString("Telefonkontakt.CASEID"));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(lcaseId, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(caseId, gridBagConstraints);

		idLabel.setText(bundle.getString("Telefonkontakt.KUNDENNR"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(idLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(tfId, gridBagConstraints);

		lvorname.setText(bundle.getString("Telefonkontakt.VORNAME"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(lvorname, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(vorname, gridBagConstraints);

		ltelefon.setText(bundle.getString("Telefonkontakt.TELOFFICE"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(ltelefon, gridBagConstraints);

		// Leaving the office phone field strips everything but digits; see nummerFocusLost.
		nummer.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent evt) {
				nummerFocusLost(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(nummer, gridBagConstraints);

		lStrasse.setText(bundle.getString("Telefonkontakt.STREET"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(lStrasse, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(strasse, gridBagConstraints);

		lplz.setText(bundle.getString("Telefonkontakt.PLZ"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 0, 0);
		mainPanel.add(lplz, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 0, 0);
		mainPanel.add(plz, gridBagConstraints);

		lProjekt.setText(bundle.getString("Telefonkontakt.PROJEKT"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(lProjekt, gridBagConstraints);

		// Empty until setProjektListe supplies the projects.
		projektAuswahl.setModel(new DefaultComboBoxModel(new String[] {}));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(projektAuswahl, gridBagConstraints);

		lteilprojekt.setText(bundle.getString("Telefonkontakt.TEILPROJEKT"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(lteilprojekt, gridBagConstraints);

		teilprojektAuswahl.setLightWeightPopupEnabled(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(teilprojektAuswahl, gridBagConstraints);
		// Each new subproject selection reloads the processes offered for it.
		teilprojektAuswahl.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				if (evt.getStateChange() == ItemEvent.SELECTED) {
					initProcessen();
				}
			}
		});

		lsubject.setText(bundle.getString("Telefonkontakt.FORMSUBJ"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(lsubject, gridBagConstraints);

		formularBetreff.setEditable(true);
		// Placeholder items only; init(ProjectInfo) replaces the model with the project's forms.
		formularBetreff.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		formularBetreff.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				formularBetreffItemStateChanged(evt);
			}
		});
		formularBetreff.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				formularBetreffActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(formularBetreff, gridBagConstraints);

		// The tab pane gets a fixed minimum and preferred size and all extra weight, so it absorbs
		// resizing while the field rows keep their height.
		contentTab.setMinimumSize(new Dimension(700, 200));
		contentTab.setPreferredSize(new Dimension(700, 200));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		mainPanel.add(contentTab, gridBagConstraints);

		lticketId.setText(bundle.getString("Telefonkontakt.TICKETID"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(lticketId, gridBagConstraints);

		// Leaving the ticket field tries to load the customer and case of that ticket.
		ticketId.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent evt) {
				ticketIdFocusLost(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(ticketId, gridBagConstraints);

		lmail.setText(bundle.getString("Telefonkontakt.EMAIL"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(lmail, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(email, gridBagConstraints);

		lname.setText(bundle.getString("Telefonkontakt.NAME"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(lname, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(anrufer, gridBagConstraints);
		
		lTelPriv.setText(bundle.getString("Telefonkontakt.TELPRIV"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(lTelPriv, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(telPriv, gridBagConstraints);
		
		lort.setText(bundle.getString("Telefonkontakt.ORT"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		mainPanel.add(lort, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 0, 0);
		mainPanel.add(ort, gridBagConstraints);
		
	}

	/**
	 * Keeps only digit characters, for example "+49 (30) 1234-5" becomes "493012345". Empty text
	 * stays empty.
	 */
	private void nummerFocusLost(FocusEvent evt) {
		String nr = nummer.getText();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < nr.length(); i++) {
			if (Character.isDigit(nr.charAt(i))) {
				sb.append(nr.charAt(i));
			}
		}
		nummer.setText(sb.toString());
	}

	/**
	 * When no close has run, the contact is aborted with close(1), which marks an already stored
	 * question deleted and drops an unassigned case. Window position and size are then saved under
	 * phonecontact in both cases.
	 */
	private void formWindowClosing(WindowEvent evt) {

		if (!wasok) {
			Log.debug("ABORTING CONTACT");
			close(1);
		}
		UserProfile.getUserProfile().setLocation("phonecontact", evt.getWindow().getLocation());
		UserProfile.getUserProfile().setSize("phonecontact", evt.getWindow().getSize());
	}

	/**
	 * Searches customers of the current project with all non-empty fields combined. At least one
	 * of the seven fields must hold three or more trimmed characters: first name "Al" with number
	 * "12" only shows a hint, while "Ali" starts the search.
	 */
	private void doSearch() {

		ResourceBundle localBundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/client/dialog/util/Util", ERPSUtil.myClassLoader);

		if (vorname.getText().trim().length() < 3 && anrufer.getText().trim().length() < 3 && email.getText().trim().length() < 3
				&& nummer.getText().trim().length() < 3 && plz.getText().trim().length() < 3 && ort.getText().trim().length() < 3
				&& tfId.getText().trim().length() < 3) {
			JOptionPane.showMessageDialog(this, localBundle.getString("NewMailKundeSuchenFrame.TX31"));
			return;
		}
		Log.debug("Suche: " + vorname.getText() + "/" + anrufer.getText() + "/" + email.getText() + "/" + nummer.getText() + "/" + projekt.getId() + "/"
				+ plz.getText() + "/" + ort.getText() + "/" + tfId.getText());

		List<Customer> erg = PhoneContactClientExtension.getClientAPI().findCustomerAND(vorname.getText().trim(), anrufer.getText().trim(),
				email.getText().trim(), nummer.getText().trim(), projekt.getId(), plz.getText().trim(), ort.getText().trim(), tfId.getText().trim());
		showCustomers(erg);
	}

	/**
	 * Runs for ticket numbers of three or more trimmed characters, also through Enter with a null
	 * event. The customer of that ticket is set without the case dialog, the case of the question
	 * with that number becomes vorgang, and the case and ticket fields are disabled. A non-numeric
	 * ticket throws, and the exception is only printed.
	 */
	private void ticketIdFocusLost(FocusEvent evt) {
		if (ticketId.getText() != null && ticketId.getText().trim().length() > 2) {
			try {
				Integer nr = new Integer(ticketId.getText().trim());
				Customer k = PhoneContactClientExtension.getClientAPI().loadCustomerFromTicket(projekt, nr);
				if (k != null) {
					initKunde(k, false);
					
					Question old = API.getClientAPI().getQuestionAPI().load(nr.intValue());
					if (vorgang != null && vorgang.getCustomerId() == 0 && question.getCaseId() != vorgang.getId()) {
						// loesche den neuen Case, da der Kunde vorhanden ist/Zuordnung ueber Frage-ID/Ticket-ID
						API.getClientAPI().getCaseAPI().delete(vorgang);
					}
					// The case comes from the question whose id equals the ticket number.
					vorgang = API.getClientAPI().getCaseAPI().load(old.getCaseId());
					caseId.setText("" + vorgang.getId());
					caseId.setEnabled(false);
					ticketId.setEnabled(false);
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates and stores an empty case only when none is set; an existing vorgang is left alone.
	 * The commit actions call it with null so that a case with an id exists before the question is
	 * built.
	 */
	private void createCasesActionPerformed(ActionEvent evt) {
		if (vorgang == null) {
			vorgang = new Case();
			API.getClientAPI().getCaseAPI().store(vorgang);
			caseId.setText("" + vorgang.getId());
		}
	}

	private static NumberFormat nf = new DecimalFormat("0.000000000");

	/**
	 * Builds an id from two random fractions printed with nine decimals. A comma decimal separator
	 * is turned into x, so in a German locale 0,123456789 reads 0x123456789.
	 */
	private static String generateMessageId() {
		return ("<" + nf.format(new Random().nextDouble()) + "x" + nf.format(new Random().nextDouble()) + "@anywhere.java>").replace(',', 'x');//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Focus goes to the search ID field whenever the owner window becomes active.
	 */
	private void formWindowActivated(WindowEvent evt) {
		tfId.requestFocusInWindow();
	}

	private void formularBetreffActionPerformed(ActionEvent evt) {
	}

	/**
	 * Applies and strips a {priority:N} action code. Only the first code is applied; {priority:4}
	 * selects level 4, while {priority:9} is outside 1 to 5 and leaves the selection as it is.
	 * Every occurrence is removed from the text. A non-numeric value throws NumberFormatException
	 * to the caller.
	 */
	private String actionCodePriority(String text) {
		Pattern p = Pattern.compile("\\{priority:([^\\}]+)\\}");
		Matcher m = p.matcher(text);
		if (m.find()) {
			String teilp = m.group(1);
			Integer pri = new Integer(teilp.trim());
			if (pri > 0 && pri <= 5) {
				prio.setSelectedItem(pri);
			}
		}
		text = text.replaceAll("\\{priority:([^\\}]+)\\}", "");
		return text;
	}

	/**
	 * Applies and strips a {subproject:N} action code. For {subproject:17} subproject 17 is
	 * loaded, the combo is reduced to that single entry and selected, and both project and
	 * subproject combos are locked. Every occurrence is removed from the text; an unknown id
	 * leaves the combos unchanged.
	 */
	private String actionCodeTeilprojekt(String text) {
		Pattern p = Pattern.compile("\\{subproject:([^\\}]+)\\}");
		Matcher m = p.matcher(text);
		if (m.find()) {
			String teilp = m.group(1);
			int tpid = new Integer(teilp.trim());
			Subproject t = API.getClientAPI().getSubprojectAPI().load(tpid);
			if (t != null) {
				teilprojektAuswahl.removeAllItems();
				teilprojektAuswahl.insertItemAt(t.toSubprojectInfo(), 0);
				teilprojektAuswahl.setSelectedIndex(0);
				if (teilprojektAuswahl.getSelectedItem() != null) {
					teilprojektAuswahl.setEnabled(false);
					projektAuswahl.setEnabled(false);
				}
			}
		}
		text = text.replaceAll("\\{subproject:([^\\}]+)\\}", "");
		return text;
	}

	/**
	 * Defers formularSelected with invokeLater, so it runs after the current event has been fully
	 * processed and the combo's selection has settled.
	 */
	private void formularBetreffItemStateChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					formularSelected();
				}
			});
		}
	}

	/**
	 * Reacts to a chosen form. It first restores the full subproject list and re-enables both
	 * combos, undoing an earlier {subproject:} lock, while keeping the previous selection. For a
	 * text object it then inserts the form into the editor and applies the subproject and priority
	 * codes found in the full editor text.
	 */
	private void formularSelected() {
		Object o = formularBetreff.getSelectedItem();
		if (o == null) {
			return;
		}
		Object old = teilprojektAuswahl.getSelectedItem();
		teilprojektAuswahl.setEnabled(true);
		projektAuswahl.setEnabled(true);
		teilprojektAuswahl.removeAllItems();
		for (SubprojectInfo info : subprojectList) {
			teilprojektAuswahl.addItem(info);
		}
		teilprojektAuswahl.setSelectedItem(old);
		Log.debug("Selected Object: " + o.getClass().getName());
		try {
			if (o instanceof TextObject) {// Wenn Textbaustein --> "kopieren"
				TextObject formular = (TextObject) o;
				API.getClientAPI().getTextObjectAPI().refresh(formular);
				Log.debug("Formular: " + formular.getId());
				String text = formular.getLongDescription();
				// The form's text is inserted through ActionCodes. The codes are then resolved on
				// the whole editor content, which now includes it.
				ActionCodes.insertTextObject(this, formular);
				text = actionCodeTeilprojekt(ee.getText());
				text = actionCodePriority(text);
				ee.setText(text);
			}
		} catch (Exception e) {
			Log.exception(e);
		}
	}

	/**
	 * Erledigt die Frage
	 * 
	 * @param evt
	 */
	private int erledigenActionPerformed(ActionEvent evt) {
		// Completes the contact. Validation runs first: rule check, customer search, subproject,
		// optional confirmation, subject. The question is then built with status erledigt,
		// keywords are handled, and customer, question and case are stored before the question is
		// marked completed. Returns 1 on success and 0 as soon as a check, dialog or rule stops
		// it. The finally block refreshes the keyword panel with frage, which is still null when
		// stopping before getFrageFromPanel.
		Question frage = null;

		try {
		// The project rule's checkCustom runs first and can stop the action by returning false.
		if (!checkCustom()) {
			return 0;
		}
		if (!checkKundeForSave())
			return 0;
		log.fine("erledigen gedrückt");
		if (!(teilprojektAuswahl.getSelectedItem() instanceof SubprojectInfo)) {
			Misc.showErrorDialog(this, bundle.getString("Telefonkontakt.ERROR_NO_TP.text"), bundle.getString("Telefonkontakt.ERROR_NO_TP.title"));
			return 0;
		}
		ResourceBundle localBundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/client/dialog/operate/Operate", ERPSUtil.myClassLoader);
		String text1 = localBundle.getString("FrageAntwort.TX68");
		String text2 = localBundle.getString("FrageAntwort.TX69");
		String subject = "";
		if (formularBetreff.getSelectedItem() instanceof String)
			subject = (String) formularBetreff.getSelectedItem();
		else if (formularBetreff.getSelectedItem() instanceof TextObject)
			subject = ((TextObject) formularBetreff.getSelectedItem()).getShortDescription();

		// An operator holding keineerledigenabfrage for the selected subproject skips the
		// confirmation. Otherwise only a return of 1 from the dialog continues. The subject shown
		// in it is cut to 50 characters.
		Permission rbc_permission = new Permission("keineerledigenabfrage", true, ((SubprojectInfo) teilprojektAuswahl.getSelectedItem()).getId());
		if (!API.getClientAPI().getConnectionAPI().getCurrentOperator().hasPermission(rbc_permission)) {
			int Confirm = Misc.ConfirmDialog(this, text1 + " <font color='red'><i>" + Utils.setLimit(subject, 50, "...") + "</i></font>&nbsp;&nbsp;" + text2 + "?");
			if (Confirm != 1)
				return 0;
		}
		// Abfrage weil Betreffzeile leer
		if (formularBetreff.getSelectedItem() == null) {
			// The message depends on whether a free subject could have been typed or a form had to
			// be chosen.
			if (conf.isEditSubject()) {
				Misc.showErrorDialog(this, bundle.getString("Telefonkontakt.ERROR_NO_SUBJECT.text"), bundle.getString("Telefonkontakt.ERROR_NO_SUBJECT.title"));
			} else {
				Misc.showErrorDialog(this, bundle.getString("Telefonkontakt.ERROR_NO_FORM.text"), bundle.getString("Telefonkontakt.ERROR_NO_FORM.title"));
			}

			return 0;
		} else {
			Object sel = formularBetreff.getSelectedItem();
			// An editable combo can hold a typed blank subject, which counts as missing.
			if (sel instanceof String && ((String) sel).trim().equals("")) {
				Misc.showErrorDialog(this, bundle.getString("Telefonkontakt.ERROR_NO_SUBJECT.text"), bundle.getString("Telefonkontakt.ERROR_NO_SUBJECT.title"));
				return 0;
			}
		}
		log.fine("Erledigen");
		
		createCasesActionPerformed(null);
		frage = getFrageFromPanel();
		frage.setStatus("erledigt");

		// Operator keywords are added first. The chooser opens when keywords are required and none
		// are set, or when HandleKeywords.isKeywordForce says so, and cancelling it aborts.
		HandleKeywords.insertOperatorKeywords(frage, 0);
		if (noKeywordsInserted(frage) || HandleKeywords.isKeywordForce(frage, false)) {
			if (!HandleKeywords.insertSelectedKeywords(this, frage, true, 0, null)) {
				return 0;
			}
		}

		// Customer changes are confirmed and stored only after the keyword step.
		if (!checkKunde()) {
			return 0;
		}
		// Its result is not checked here, unlike in abschickenActionPerformed; the editor text is
		// read afterwards as the body.
		Misc.cutMX(true, this);
		frage.setBody(getEditorContainer().getText());

		if (frage.getMessageId() == null || frage.getMessageId().trim().length() == 0) {
			frage.setMessageId(generateMessageId());
		}
		
		// The question is stored before the preCallCommit rule runs, so a veto leaves it stored
		// and the dialog open.
		API.getClientAPI().getQuestionAPI().store(frage);
		if (!preCallErledigen()) {
			return 0;
		}
		
		// Reloaded to log the stored state. The subproject name falls back to the question's own
		// subproject when the selection differs.
		frage = API.getClientAPI().getQuestionAPI().load(frage.getId());
		log.fine("Erledigen gespeichert " + frage);
		SubprojectInfo sub = getSelectedSubprojectInfo();
		if (sub == null || sub.getId() != frage.getSubprojectId()) {
			sub = API.getClientAPI().getSubprojectAPI().loadinfo(frage.getSubprojectId());
		}
		PhoneContactClientExtension.getClientAPI().writeLog(frage, 10, "Anruf erledigt in TP: " + sub.getName() + " (" + sub.getId() + ")");

		executeContexActions();

		// close(0) stores case and question with the case id before the question is marked
		// completed, and only then does the postCallCommit rule run.
		close(0);
		API.getClientAPI().getQuestionAPI().markCompleted(frage);
		
		postCallErledigen();
	} finally {
		schlagworte.refreshPanel(frage);
	}
		return 1;
	}

	/**
	 * Copies the panel fields into kunde and stores it, returning false when there is no customer
	 * or a wizard is cancelled. For a changed existing customer (id above 0) the operator chooses:
	 * Yes overwrites that record, No replaces kunde with a new customer built from the same
	 * fields. When conf requires validation, a new customer (id 0) must pass the wizard;
	 * cancelling restores the earlier copy.
	 */
	private boolean checkKunde() {
		Customer oldCustomer = null;
		if (kunde != null) {
			oldCustomer = new Customer();
			oldCustomer.copy(kunde);
		} else {
			return false;
		}
		matchCustomer();
		// Without a changed existing customer the answer counts as No, which turns any changed
		// customer into a fresh one.
		int showConfirmDialog = (kunde != null && kunde.isChanged() && kunde.getId() > 0) ? JOptionPane.showConfirmDialog(this,
				bundle.getString("Telefonkontakt.UEBERSCHREIBEN"), "Information", JOptionPane.YES_NO_OPTION) : JOptionPane.NO_OPTION;
		if (showConfirmDialog == JOptionPane.NO_OPTION && kunde.isChanged()) {
			kunde = new Customer();
			matchCustomer();
		}
		if (conf.isValidatenewkunde() && kunde.getId() == 0) {

			if (win instanceof Dialog) {
				WizardDialog wd = new WizardDialog(bundle.getString("Telefonkontakt.NEWCUSTOMER"), (Dialog) win, kunde);
				wd.addTab("Stammdaten", new CustomerReferenceData());
				wd.setElementsEnabled(true);
				wd.setVisible(true);
				if (!wd.getResult()) {
					if (oldCustomer != null) {
						kunde.copy(oldCustomer);
					} else {
						kunde = null;
					}
					return false;
				}
			} else {
				WizardDialog wd = new WizardDialog(bundle.getString("Telefonkontakt.NEWCUSTOMER"), (Frame) win, kunde);
				wd.addTab("Stammdaten", new CustomerReferenceData());
				wd.setElementsEnabled(true);
				wd.setVisible(true);
				if (!wd.getResult()) {
					if (oldCustomer != null) {
						kunde.copy(oldCustomer);
					} else {
						kunde = null;
					}
					return false;
				}
			}
		}
		if (kunde != null) {
			API.getClientAPI().getCustomerAPI().store(kunde);
			log.fine("Kunden-ID nach speichern: " + kunde.getId());
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Copies the visible fields into kunde for the current project. The search field is stored as
	 * external id, company or country depending on conf. The office phone is always copied;
	 * private phone, street, city and postcode only when their fields are shown.
	 */
	private void matchCustomer() {
		if (kunde != null) {
			kunde.setName(anrufer.getText());
			kunde.setFirstname(vorname.getText());
			kunde.setEmail(email.getText());
			kunde.setProjectId(projekt.getId());

			if (conf.getSuchfeld() == PhoneContactSearchCustomer.Search.EXTID.getId()) {
				try {
					kunde.setExternalId(tfId.getText());
				} catch (Exception e) {
				}
			} else if (conf.getSuchfeld() == PhoneContactSearchCustomer.Search.FIRMA.getId()) {
				kunde.setCompanyName(tfId.getText());
			} else if (conf.getSuchfeld() == PhoneContactSearchCustomer.Search.LAND.getId()) {
				kunde.setCountry(tfId.getText());
			}
			
			kunde.setPublicPhone(nummer.getText());
			if (conf.isShowPrivTel())
				kunde.setPrivatePhone(telPriv.getText());
			if (conf.isShowStrasse())
				kunde.setStreet(strasse.getText());
			if (conf.isShowCity())
				kunde.setCity(ort.getText());
			if (conf.isShowZip())
				kunde.setPostcode(plz.getText());
		}
	}

	/**
	 * Ensures a customer exists before saving. With none set, at least one of six fields (search
	 * ID not counted) needs three or more trimmed characters. The search then decides: several
	 * matches show the list with an error and return false, one match becomes kunde, no match
	 * creates an empty Customer. An already set customer passes at once.
	 */
	private boolean checkKundeForSave() {
		if (kunde == null) {
			ResourceBundle localBundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/client/dialog/util/Util", ERPSUtil.myClassLoader);
			int minSize = 3;
			if (vorname.getText().trim().length() < minSize && anrufer.getText().trim().length() < minSize && email.getText().trim().length() < minSize
					&& nummer.getText().trim().length() < minSize && plz.getText().trim().length() < minSize && ort.getText().trim().length() < minSize) {
				JOptionPane.showMessageDialog(this, localBundle.getString("NewMailKundeSuchenFrame.TX31"));
				return false;
			}
			List<Customer> erg = PhoneContactClientExtension.getClientAPI().findCustomerAND(vorname.getText().trim(), anrufer.getText().trim(),
					email.getText().trim(), nummer.getText().trim(), projekt.getId(), plz.getText().trim(), ort.getText().trim(), tfId.getText().trim());
			if (erg != null && erg.size() != 0) {
				if (erg.size() > 1) {
					showList(erg);
					JOptionPane.showMessageDialog(this, bundle.getString("Telefonkontakt.MORE_THAN_ONE.Message"), bundle
							.getString("Telefonkontakt.MORE_THAN_ONE.Title"), JOptionPane.ERROR_MESSAGE);
					return false;
				} else if (erg.size() == 1) {
					kunde = erg.get(0);
					return true;
				}
			} else {
				kunde = new Customer();
				return true;
			}

		} else {
			return true;
		}
		return true;
	}

	/**
	 * Runs the project rule's postCallCommit after completion. Failures are only logged.
	 */
	private void postCallErledigen() {
		try {
			Log.debug("TX:> postCallErledigen");
			Rule rule = API.getClientAPI().getRuleAPI().loadActiveRule(projekt, RuleHelper.getLongName(IClientPhone.class));
			try {
				RuleInvoker.invokeExtensionRule(rule, "postCallCommit", new Object[] { this, projekt, kunde, question }, new Class[] { IQuestionCreator.class,
						ProjectInfo.class, Customer.class, Question.class });
			} catch (Throwable ex) {
				Log.exceptionThrowable(ex);
			}
		} catch (Exception ex) {
			Log.message("TelefonExtention: postCallErledigen");
			Log.exception(ex, true);
		}
	}

	/**
	 * Asks the project rule's preCallCommit. Only a Boolean false vetoes; a non-Boolean result or
	 * any failure returns true.
	 */
	private boolean preCallErledigen() {
		try {
			Log.debug("TX:> preCallErledigen");
			Rule rule = API.getClientAPI().getRuleAPI().loadActiveRule(projekt, RuleHelper.getLongName(IClientPhone.class));
			try {
				Object result = RuleInvoker.invokeExtensionRule(rule, "preCallCommit", new Object[] { this, projekt, kunde, question }, new Class[] {
						IQuestionCreator.class, ProjectInfo.class, Customer.class, Question.class });
				if (!(result instanceof Boolean))
					return true;
				return ((Boolean) result).booleanValue();
			} catch (Throwable ex) {
				Log.exceptionThrowable(ex);
				return true;
			}
		} catch (Exception ex) {
			Log.exception(ex, true);
			return true;
		}
	}

	/**
	 * Nimmt die Informationen aus den Panels
	 */
	protected Question getFrageFromPanel() {
		// A subject from the combo is used only when it is a typed String. Any other selection,
		// including a form or none, keeps the question's existing subject.
		String subject = "";
		if (question.getSubject().trim().length() > 0 && !(formularBetreff.getSelectedItem() instanceof String) || !(formularBetreff.getSelectedItem() instanceof String)) {
			subject = question.getSubject();
		} else if (formularBetreff.getSelectedItem() instanceof String) {
			subject = (String) formularBetreff.getSelectedItem();
		} else if (formularBetreff.getSelectedItem() instanceof TextObject) {
			subject = ((TextObject) formularBetreff.getSelectedItem()).getShortDescription();
		}

		Object tp = teilprojektAuswahl.getSelectedItem();

		// An email field containing @ becomes sender and return path. Otherwise the sender is
		// first name and name, trimmed, so "Anna" with an empty name gives "Anna".
		if (email.getText().indexOf("@") != -1) {
			question.setFrom(email.getText());
			question.setReturnPath(email.getText());
		} else {
			question.setFrom((vorname.getText() + " " + anrufer.getText()).trim());

		}

		// An empty recipient is filled with the subproject's sender answer address.
		if (tp != null && tp instanceof SubprojectInfo) {
			if (question.getTo().trim().length() == 0) {
				Subproject subpro = API.getClientAPI().getSubprojectAPI().load(((SubprojectInfo) tp).getId());
				question.setTo(subpro.getSenderAnswerAddress());
			}
			
			// A requeued question that already has a subproject keeps it; any other question takes
			// the selected one.
			if (!question.getStatus().equals("wiedervorlage") || question.getSubprojectId() == 0) {
				question.setSubprojectId(((SubprojectInfo) tp).getId());
			}

		}

		question.setProjectId(projekt.getId());
		question.setEmailDate(startzeit);
		// Size counts subject plus body characters, for example 12 and 300 give 312.
		question.setSize(subject.length() + ee.getText().length());
		question.setPriority((Integer) prio.getSelectedItem());
		question.setLanguage(((Language) spracheSelector.getSelectedItem()).getId());
		question.setWorkingTime(System.currentTimeMillis() - startzeit);
		question.setEscalationStart(System.currentTimeMillis());
		question.setEscalationDate(0);
		question.setType(5);

		question.setSubject(subject);
		question.setBody(ee.getText());

		// Keywords set before the panel sync are kept: old {A, B} with panel {B, C} gives {B, C,
		// A}.
		List<Keyword> oldKeywords = new ArrayList<Keyword>(question.getKeywords());

		schlagworte.datenabgleich(question);

		if(oldKeywords != null && oldKeywords.size()>0){			
			List<Keyword> inserted = new ArrayList<Keyword>();
			inserted.addAll(question.getKeywords());
			
			for(Keyword keyword: oldKeywords){
				if(!inserted.contains(keyword)){
					inserted.add(keyword);
				}
			}			
			question.setKeywords(inserted);
		
		}

		attPanel.datenabgleich(question);
		EmbeddedImageManager.replaceBodyForEmbeddedImage(ee, question);
		// The raw search ID text is stored in extra1.
		question.setExtra1(tfId.getText());
		return question;
	}

	/**
	 * Stellt die Frage in eine Verteilliste
	 * 
	 * @param evt
	 */
	private void abschickenActionPerformed(ActionEvent evt) {
		// Queues the question as new (status neu). The checks match completion, but the customer
		// is stored before the question is built, keywords are asked for only when required and
		// missing, and a failed cutMX stops the action. The finally block refreshes the keyword
		// panel with frage, null when stopped early.
		Question frage = null;
		try {
		if (!checkCustom()) {
			return;
		}
		if (!checkKundeForSave())
			return;

		if (!(teilprojektAuswahl.getSelectedItem() instanceof SubprojectInfo)) {
			Misc.showErrorDialog(this, bundle.getString("Telefonkontakt.ERROR_NO_TP.text"), bundle.getString("Telefonkontakt.ERROR_NO_TP.title"));
			return;
		}
		if (formularBetreff.getSelectedItem() == null) {
			if (conf.isEditSubject()) {
				Misc.showErrorDialog(this, bundle.getString("Telefonkontakt.ERROR_NO_SUBJECT.text"), bundle.getString("Telefonkontakt.ERROR_NO_SUBJECT.title"));
			} else {
				Misc.showErrorDialog(this, bundle.getString("Telefonkontakt.ERROR_NO_FORM.text"), bundle.getString("Telefonkontakt.ERROR_NO_FORM.title"));
			}
			return;
		} else {
			Object sel = formularBetreff.getSelectedItem();
			if (sel instanceof String && ((String) sel).trim().equals("")) {
				Misc.showErrorDialog(this, bundle.getString("Telefonkontakt.ERROR_NO_SUBJECT.text"), bundle.getString("Telefonkontakt.ERROR_NO_SUBJECT.title"));
				return;
			}
		}
		Log.debug("abschicken");
		if (!checkKunde()) {
			return;
		}
		createCasesActionPerformed(null);
		frage = getFrageFromPanel();
		frage.setStatus("neu");
		if (noKeywordsInserted(frage)) {
			if (!HandleKeywords.insertSelectedKeywords(this, frage, false, 0, null)) {
				return;
			}
		}

		if (!Misc.cutMX(true, this)) {
			return;
		}
		frage.setBody(getEditorContainer().getText());

		if (frage.getMessageId() == null || frage.getMessageId().trim().length() == 0) {
			frage.setMessageId(generateMessageId());
		}
		
		// Stored before the preCallInsert rule runs, so a veto leaves the question stored and the
		// dialog open.
		API.getClientAPI().getQuestionAPI().store(frage);
		if (!preCallEinstellen()) {
			return;
		}
		
		frage = API.getClientAPI().getQuestionAPI().load(frage.getId());
		SubprojectInfo sub = getSelectedSubprojectInfo();
		if (sub == null) {
			sub = API.getClientAPI().getSubprojectAPI().loadinfo(frage.getSubprojectId());
		}
		PhoneContactClientExtension.getClientAPI().writeLog(frage, 10, "Anruf eingestellt in TP: " + sub.getName() + " (" + sub.getId() + ")");
		Log.debug("Als neu bearbeiten gespeichert " + frage);
		// close(0) stores case and question before the postCallInsert rule runs.
		close(0);
		postCallEinstellen();
	} finally {
		schlagworte.refreshPanel(frage);
	}
}

	/**
	 * Returns the selected subproject, or null when nothing is selected or the selection is not a
	 * SubprojectInfo.
	 */
	private SubprojectInfo getSelectedSubprojectInfo() {
		SubprojectInfo info = null;
		try {
			info = (SubprojectInfo) teilprojektAuswahl.getSelectedItem();
		} catch (ClassCastException e) {
			info = null;
		}
		return info;
	}

	/**
	 * Runs the project rule's postCallInsert after queueing. Failures are only logged.
	 */
	private void postCallEinstellen() {
		Log.debug("TX:> postCallEinstellen");
		try {
			Rule rule = API.getClientAPI().getRuleAPI().loadActiveRule(projekt, RuleHelper.getLongName(IClientPhone.class));
			try {
				RuleInvoker.invokeExtensionRule(rule, "postCallInsert", new Object[] { this, projekt, kunde, question }, new Class[] { IQuestionCreator.class,
						ProjectInfo.class, Customer.class, Question.class });
			} catch (Throwable ex) {
				Log.exceptionThrowable(ex);
			}
		} catch (Exception ex) {
			Log.message("TelefonExtention: postCallEinstellen");
			Log.exception(ex, true);
		}
	}

	/**
	 * Asks the project rule's preCallInsert. Only a Boolean false vetoes; a non-Boolean result or
	 * any failure returns true.
	 */
	private boolean preCallEinstellen() {
		Log.debug("TX:> preCallEinstellen");
		try {
			Rule rule = API.getClientAPI().getRuleAPI().loadActiveRule(projekt, RuleHelper.getLongName(IClientPhone.class));
			try {
				Object result = RuleInvoker.invokeExtensionRule(rule, "preCallInsert", new Object[] { this, projekt, kunde, question }, new Class[] {
						IQuestionCreator.class, ProjectInfo.class, Customer.class, Question.class });
				if (!(result instanceof Boolean))
					return true;
				return ((Boolean) result).booleanValue();
			} catch (Throwable ex) {
				Log.exceptionThrowable(ex);
				return true;
			}
		} catch (Exception ex) {
			Log.message("TelefonExtention: preCallEinstellen");
			Log.exception(ex, true);
			return true;
		}
	}

	/**
	 * Nachverfolgen der Frage
	 * 
	 * @param evt
	 */
	private boolean nachverfolgungActionPerformed(ActionEvent evt) {
		// Sets the question for requeue (status wiedervorlage) with a requeue time, an operator
		// and comments, taken from the requeue dialog or, with process parameters set, from
		// contexParam. Returns false when a check, dialog or rule stops it. Any other outcome
		// returns true, including a dialog result that is neither OK nor CANCEL, which stores
		// nothing.
		Log.debug("Zur Nachverfolgung gedrückt");
		if (!checkCustom()) {
			return false;
		}
		if (!checkKundeForSave())
			return false;
		if (!(teilprojektAuswahl.getSelectedItem() instanceof SubprojectInfo)) {
			Misc.showErrorDialog(this, bundle.getString("Telefonkontakt.ERROR_NO_TP.text"), bundle.getString("Telefonkontakt.ERROR_NO_TP.title"));
			return false;
		}
		if (formularBetreff.getSelectedItem() == null) {
			if (conf.isEditSubject()) {
				Misc.showErrorDialog(this, bundle.getString("Telefonkontakt.ERROR_NO_SUBJECT.text"), bundle.getString("Telefonkontakt.ERROR_NO_SUBJECT.title"));
			} else {
				Misc.showErrorDialog(this, bundle.getString("Telefonkontakt.ERROR_NO_FORM.text"), bundle.getString("Telefonkontakt.ERROR_NO_FORM.title"));
			}
			return false;
		}
		// The case is created here, before the blank-subject check below.
		createCasesActionPerformed(null);

		Object sel = formularBetreff.getSelectedItem();
		if (sel instanceof String && ((String) sel).trim().equals("")) {
			Misc.showErrorDialog(this, bundle.getString("Telefonkontakt.ERROR_NO_SUBJECT.text"), bundle.getString("Telefonkontakt.ERROR_NO_SUBJECT.title"));
			return false;
		}
		if (!(win instanceof JFrame)) {
			Start.getInstance();
		}
		Question frage = getFrageFromPanel();
		// The requeue dialog is set up for the selected subproject, question type and language.
		// conf decides whether subproject and operator may be changed in it.
		QuestionRequeueDlg fwd = QuestionRequeueDlg.getDialog(FocusManager.getCurrentManager().getActiveWindow(), ((SubprojectInfo) teilprojektAuswahl
				.getSelectedItem()).getId(), frage.getType(), frage.getLanguage());
		fwd.enableTPChange(conf.isEditwvtp());
		fwd.enableMAChange(conf.isEditwvma());
		// With a process parameter map set, the requeue dialog isn't shown and its result counts
		// as OK (proceed). Time, subproject, operator and comments then come from the map, with the
		// dialog's values as defaults.
		int result = !isCPAktiv() ? fwd.getResult() : QuestionForwardBaseDialog.OK;
		if (result == QuestionForwardBaseDialog.CANCEL)
			return false;
		else if (result == QuestionForwardBaseDialog.OK) {
			try {
				GregorianCalendar calendar = fwd.getCalendar();

				// With process parameters the requeue time comes from requeuetime and
				// requeuetimetype; see getTimeFromCP.
				if (isCPAktiv())
					calendar.setTimeInMillis(getTimeFromCP());

				// subprojectid from the map wins, with the dialog's subproject as default. Without
				// process parameters the dialog value is used.
				int subprojectId = (Integer) Misc.getFromHashtable(contexParam, "subprojectid", fwd.getSubprojectId());
				int mitID = 0;
				if (isCPAktiv()) {
					// With requeueself the current operator reserves the question; otherwise the
					// map's customerid, defaulting to the dialog's operator, is used.
					if ((Boolean) Misc.getFromHashtable(contexParam, "requeueself", false)) {
						mitID = API.getClientAPI().getConnectionAPI().getCurrentOperator().getId();
					} else {
						mitID = (Integer) Misc.getFromHashtable(contexParam, "customerid", fwd.getOperatorId());
					}
				} else {
					mitID = fwd.getOperatorId();
				}

				// From the map, comments count as present when the comments text is non-empty.
				boolean kommentare = !isCPAktiv() ? fwd.isComment() : !((String) Misc.getFromHashtable(contexParam, "comments", "")).isEmpty();

				frage.setStatus("wiedervorlage");
				frage.setRequeueTime(calendar.getTimeInMillis());
				frage.setReservedFor(mitID);
				Log.debug("Nachverfolgung gespeichert " + frage);

				// A subproject id of 0 leaves the question's subproject as getFrageFromPanel set
				// it.
				if (subprojectId != 0)
					frage.setSubprojectId(subprojectId);
				CommentHandling.insert(frage, isCPAktiv() ? (String) Misc.getFromHashtable(contexParam, "comments", "") : fwd.getComment(), kommentare);
				HandleKeywords.insertOperatorKeywords(frage, 2);
				if (noKeywordsInserted(frage)) {
					if (!HandleKeywords.insertSelectedKeywords(this, frage, false, 0, null)) {
						return false;
					}
				}
				if (!checkKunde()) {
					return false;
				}
				Misc.cutMX(true, this);
				frage.setBody(getEditorContainer().getText());

				if (frage.getMessageId() == null || frage.getMessageId().trim().length() == 0) {
					frage.setMessageId(generateMessageId());
				}
				
				// Stored before the preCallRequeue rule runs, so a veto leaves the requeued
				// question stored and the dialog open.
				API.getClientAPI().getQuestionAPI().store(frage);
				if (!preCallWiedervorlage()) {
					return false;
				}
				frage = API.getClientAPI().getQuestionAPI().load(frage.getId());
				SubprojectInfo sub = getSelectedSubprojectInfo();
				// The logged subproject falls back to the question's own one when nothing is
				// selected, the question has none, or the two differ while the status is not
				// wiedervorlage.
				if (sub == null || frage.getSubprojectId() == 0
						|| (sub.getId() != frage.getSubprojectId() && !frage.getStatus().equals("wiedervorlage"))) {
					sub = API.getClientAPI().getSubprojectAPI().loadinfo(frage.getSubprojectId());
				}

				PhoneContactClientExtension.getClientAPI().writeLog(frage, 10,
						bundle.getString("Telefonkontakt.LOG") + " " + sub.getName() + " (" + sub.getId() + ")");
				// A type 2 log entry records the target subproject when one was given, otherwise
				// the operator id.
				if (subprojectId != 0) {
					PhoneContactClientExtension.getClientAPI().writeLog(frage, 2, "TP: " + subprojectId);
				} else {
					PhoneContactClientExtension.getClientAPI().writeLog(frage, 2, "" + mitID);
				}
				
				PhoneContactClientExtension.getClientAPI().writeLog(frage, 6, "", acceptedTime);

				executeContexActions();

				close(0);

				if (vorgang != null) {
					// The case is handed to the case cache after close has stored it.
					API.getClientAPI().getCaseAPI().putCaseToCache(vorgang);
				}

				postCallWiedervorlage();
			} finally {
				schlagworte.refreshPanel(frage);
			}
			return true;
		}

		return true;
	}

	/**
	 * True only when the question has no keywords and the project configuration requires them.
	 */
	private boolean noKeywordsInserted(Question frage) {
		return frage.getKeywords().isEmpty() && conf.isForceKeyword();
	}

	/**
	 * Lets the project rule's checkCustom validate or adjust the input. It receives the text
	 * fields themselves, and an empty Subproject when none is selected. Only a Boolean false
	 * blocks; a non-Boolean result or any failure returns true.
	 */
	private boolean checkCustom() {
		Log.debug("CheckCustom: 1");
		try {
			Log.debug("CheckCustom: 2");
			Rule rule = API.getClientAPI().getRuleAPI().loadActiveRule(projekt, RuleHelper.getLongName(IClientPhone.class));
			Log.debug("CheckCustom: 3 " + rule);
			try {
				SubprojectInfo subprojectInfo = (SubprojectInfo) teilprojektAuswahl.getSelectedItem();
				Object result = RuleInvoker.invokeExtensionRule(rule, "checkCustom", new Object[] { this, projekt,
						subprojectInfo != null ? subprojectInfo.toSubproject() : new Subproject(), kunde, question, nummer, vorname, anrufer, plz, ort, email,
						telPriv, strasse }, new Class[] { IQuestionCreator.class, ProjectInfo.class, Subproject.class, Customer.class, Question.class,
						JTextField.class, JTextField.class, JTextField.class, JTextField.class, JTextField.class, JTextField.class, JTextField.class,
						JTextField.class });
				Log.debug("CheckCustom: 4 " + result);
				if (!(result instanceof Boolean))
					return true;
				return ((Boolean) result).booleanValue();
			} catch (Throwable ex) {
				Log.exceptionThrowable(ex);
				return true;
			}
		} catch (Exception ex) {
			Log.message("TelefonExtention: checkCustom");
			Log.exception(ex, true);
			return true;
		}
	}

	/**
	 * Runs the project rule's unlock with the panel, project, subproject, customer, question and
	 * all search and address fields, including the search ID. Failures are only logged.
	 */
	private void br_unlock() {
		Log.debug("unlock: 1");
		try {
			Log.debug("unlock: 2");
			Rule rule = API.getClientAPI().getRuleAPI().loadActiveRule(projekt, IClientPhone.class);
			Log.debug("unlock: 3 " + rule);

			try {
				RuleInvoker.invokeExtensionRule(rule, "unlock", new Object[] { this, projekt, teilprojektAuswahl.getSelectedItem() != null ? ((SubprojectInfo) teilprojektAuswahl
								.getSelectedItem()).toSubproject() : new Subproject(), kunde, question, tfId, nummer, vorname, anrufer, plz, ort, email,
						telPriv, strasse }, new Class[] { IQuestionCreator.class, ProjectInfo.class, Subproject.class, Customer.class, Question.class,
						JTextField.class, JTextField.class, JTextField.class, JTextField.class, JTextField.class, JTextField.class, JTextField.class,
						JTextField.class, JTextField.class });
			} catch (Throwable ex) {
				Log.exceptionThrowable(ex);
			}
		} catch (Exception ex) {
			Log.message("TelefonExtention: unlock");
			Log.exception(ex, true);
		}
	}

	/**
	 * Runs the project rule's postCallRequeue after requeueing. Failures are only logged.
	 */
	private void postCallWiedervorlage() {
		Log.debug("TX:> postCallWiedervorlage");
		try {
			Rule rule = API.getClientAPI().getRuleAPI().loadActiveRule(projekt, IClientPhone.class);
			try {
				RuleInvoker.invokeExtensionRule(rule, "postCallRequeue", new Object[] { this, projekt, kunde, question }, new Class[] { IQuestionCreator.class,
						ProjectInfo.class, Customer.class, Question.class });
			} catch (Throwable ex) {
				Log.exceptionThrowable(ex);
			}
		} catch (Exception ex) {
			Log.message("TelefonExtention: postCallWiedervorlage");
			Log.exception(ex, true);
		}
	}

	/**
	 * Asks the project rule's preCallRequeue. Only a Boolean false vetoes; a non-Boolean result or
	 * any failure returns true.
	 */
	private boolean preCallWiedervorlage() {
		Log.debug("TX:> preCallWiedervorlage");
		try {
			Rule rule = API.getClientAPI().getRuleAPI().loadActiveRule(projekt, RuleHelper.getLongName(IClientPhone.class));
			try {
				Object result = RuleInvoker.invokeExtensionRule(rule, "preCallRequeue", new Object[] { this, projekt, kunde, question }, new Class[] {
						IQuestionCreator.class, ProjectInfo.class, Customer.class, Question.class });
				if (!(result instanceof Boolean))
					return true;
				return ((Boolean) result).booleanValue();
			} catch (Throwable ex) {
				Log.exceptionThrowable(ex);
				Log.exceptionThrowable(ex);
				return true;
			}
		} catch (Exception ex) {
			Log.message("TelefonExtention: preCallWiedervorlage");
			Log.exception(ex, true);
			return true;
		}
	}

	/**
	 * Creates the language combo. Choosing a language switches the editor's language and spell
	 * check and sets the question language.
	 */
	public void initLanguage() {
		spracheSelector = new JComboBox();
		spracheSelector.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					// The spell-check state is saved first and restored after the switch, so it
					// survives the change.
					boolean c = ee.checked();
					int id = ((Language) spracheSelector.getSelectedItem()).getId();
					ee.initLanguage(id);
					ee.checkWords(false);
					question.setLanguage(id);
					ee.checkWords(c);
					toolBar.getMenu().setVisible(false);
				}
			}
		});
		// Misc fills the combo starting from the question's language; its first entry is then
		// removed from the model.
		Misc.initLanguage(spracheSelector, null, question.getLanguage(), Misc.CELLRENDERER.SHORT.toString());
		spracheSelector.setPreferredSize(spracheSelector.getPreferredSize());
		((DefaultComboBoxModel) spracheSelector.getModel()).removeElementAt(0);
	}

	/**
	 * Wires the search shortcuts. Enter in the ID field runs the ID search and Enter in the ticket
	 * field runs the ticket lookup. Enter in name, first name, phone, email, postcode or city runs
	 * doSearch through keyTyped. Ctrl+S runs doSearch in those fields and the ID search in the ID
	 * field.
	 */
	public void initSuchFunktionen() {

		tfId.setBorder(new EtchedBorder(Color.RED, Color.RED));
		tfId.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == '\n') {
					sucheNachID();
				}
			}
		});

		ticketId.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == '\n') {
					ticketIdFocusLost(null);
				}
			}
		});

		anrufer.addKeyListener(this);
		nummer.addKeyListener(this);
		vorname.addKeyListener(this);
		email.addKeyListener(this);

		anrufer.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), "doSomething");
		anrufer.getActionMap().put("doSomething", new AbstractAction() {
			private static final long serialVersionUID = 1287542633965814043L;

			public void actionPerformed(ActionEvent e) {
				doSearch();
			}
		});

		AbstractAction action = new AbstractAction() {
			private static final long serialVersionUID = 5135774812478463383L;

			public void actionPerformed(ActionEvent e) {
				doSearch();
			}
		};

		nummer.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), "doSomething");
		nummer.getActionMap().put("doSomething", action);

		email.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), "doSomething");
		email.getActionMap().put("doSomething", action);

		vorname.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), "doSomething");
		vorname.getActionMap().put("doSomething", action);

		plz.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), "doSomething");
		plz.getActionMap().put("doSomething", action);
		plz.addKeyListener(this);

		ort.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), "doSomething");
		ort.getActionMap().put("doSomething", action);
		ort.addKeyListener(this);

		tfId.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), "doSomething");
		tfId.getActionMap().put("doSomething", new AbstractAction() {
			private static final long serialVersionUID = -3796044867753493215L;

			public void actionPerformed(ActionEvent e) {
				Log.debug("projekt: " + projekt);
				sucheNachID();
			}
		});
	}

	/**
	 * Searches by the ID field in the way conf selects. Empty text does nothing. ID searches only
	 * when the text is an integer, while case and ticket searches use 0 for non-numeric text.
	 * Company, country, position and external id search with the text and show a list. A direct
	 * hit goes to initKunde, which ignores null.
	 */
	protected void sucheNachID() {
		int extid = 0;
		if (tfId.getText().trim().length() == 0)
			return;

		boolean numeric = false;
		try {
			extid = new Integer(tfId.getText());
			numeric = true;
		} catch (Exception ee) {
			extid = 0;
		}
		switch (PhoneContactSearchCustomer.Search.forInt(conf.getSuchfeld())) {
		case ID: {
			if (numeric) {
				Log.debug("Suche nach ID");
				initKunde(API.getClientAPI().getCustomerAPI().load(extid));
			}
		}
			break;
		case EXTID: {
			Log.debug("Suche nach EXTID");
			String externeId = tfId.getText().trim();
			if (externeId.length() == 0) {
				externeId = "0";
			}

			List<Customer> list = PhoneContactClientExtension.getClientAPI().loadCustomerFromExtId(projekt, externeId);
			showCustomers(list);
		}
			break;
		case CASEID: {
			Log.debug("Suche nach CASE-ID");
			initKunde(PhoneContactClientExtension.getClientAPI().loadCustomerFromCase(projekt, extid));
		}
			break;
		case FRAGEID: {
			Log.debug("Suche nach FRAGE-ID");
			initKunde(PhoneContactClientExtension.getClientAPI().loadCustomerFromTicket(projekt, extid));
		}
			break;
		case FIRMA: {
			Log.debug("Suche nach FIRMA");
			List<Customer> list = PhoneContactClientExtension.getClientAPI().loadCustomerFromCompany(projekt, tfId.getText().trim());
			showCustomers(list);
		}
			break;

		case LAND: {
			Log.debug("Suche nach LAND");
			List<Customer> list = PhoneContactClientExtension.getClientAPI().loadCustomerFromCountry(projekt, tfId.getText().trim());
			showCustomers(list);

		}
			break;

		case POSITION: {
			Log.debug("Suche nach Position");
			List<Customer> list = PhoneContactClientExtension.getClientAPI().loadCustomerFromPosition(projekt, tfId.getText().trim());
			showCustomers(list);
		}
			break;

		default:
			return;
		}
	}

	/**
	 * Shows the result window for a non-empty list; a null or empty list gives a not-found
	 * message.
	 */
	private void showCustomers(List<Customer> list) {
		if (list != null && list.size() > 0) {
			showList(list);
		} else {
			Misc.showErrorDialog(this, bundle.getString("Telefonkontakt.NOT_FOUND.text"), bundle.getString("Telefonkontakt.NOT_FOUND.title"));
		}
	}

	public void keyPressed(KeyEvent arg0) {
	}

	public void keyReleased(KeyEvent arg0) {
	}

	/**
	 * Enter in any field or list this panel listens to starts the combined search.
	 */
	public void keyTyped(KeyEvent e) {
		if (e.getKeyChar() == '\n') {
			doSearch();
		}
	}

	/**
	 * Shows customers in a non-modal window beside the panel. The list, scroll pane and window are
	 * created once and reused. A double click or Enter takes the selected customer through
	 * initKunde, with the case dialog, and hides the window. An empty or null list does nothing.
	 */
	private void showList(List<Customer> erg) {
		if (erg == null || erg.size() == 0) {
			return;
		}
		if (ergebnis == null) {
			ergebnis = new JList();
			ergebnis.setFocusable(false);
			ergebnis.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2) {
						initKunde((Customer) ergebnis.getSelectedValue());
						suchFenster.setVisible(false);
					}
				}
			});

			ergebnis.addKeyListener(this);
			ergebnis.setCellRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = -7630730626434507109L;

				public Component getListCellRendererComponent(JList list, Object kund, int index, boolean isSelected, boolean cellHasFocus) {
					JLabel e = (JLabel) super.getListCellRendererComponent(list, kund, index, isSelected, cellHasFocus);
					if (kund instanceof Customer) {
						Customer ku = (Customer) kund;
						e.setText(htmlForKunde(ku));
					}
					return e;
				}
			});

			final KeyStroke EnterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
			ergebnis.getInputMap().put(EnterKey, "Enter pressed");
			ergebnis.getActionMap().put("Enter pressed", new AbstractAction() {
				private static final long serialVersionUID = 7909325072680497805L;

				public void actionPerformed(ActionEvent arg0) {
					initKunde((Customer) ergebnis.getSelectedValue());
					suchFenster.setVisible(false);
				}
			});
		}
		if (ergScroll == null) {
			ergScroll = new JScrollPane(ergebnis);
			ergScroll.setFocusable(false);
		}
		if (suchFenster == null) {
			if (win instanceof JDialog) {
				suchFenster = new JDialog((JDialog) win, bundle.getString("Telefonkontakt.SUCHERGEBNIS"), false);
			} else if (win instanceof JFrame) {
				suchFenster = new JDialog((JFrame) win, bundle.getString("Telefonkontakt.SUCHERGEBNIS"), false);
			}
		}
		suchFenster.setLayout(new BorderLayout());
		suchFenster.add(ergScroll, BorderLayout.CENTER);
		// Width follows the title length at 15 pixels per character, so a 20-character title gives
		// 300 pixels; height matches the panel, placed right next to it.
		suchFenster.setSize(new Dimension(suchFenster.getTitle().length() * 15, getHeight()));
		suchFenster.setLocation(getLocation().x + getWidth(), getLocation().y);
		suchFenster.setFocusable(false);
		if (erg.size() > 0) {
			ergebnis.setListData(erg.toArray());
			suchFenster.setVisible(true);
			requestFocus();
		}
	}

	/**
	 * Asks ch for the next executable engine for this question's id. executeProcess creates a new
	 * engine when this returns null.
	 */
	private IFlowEngine getFlowEngine() {
		Vector<String> v = new Vector<String>();
		v.add(question.getId() + "");
		return ch.loadNextExecutableFlowEngine(v);
	}

	/**
	 * HTML-Darstellung eines Kunden für die Suchergebnisliste
	 * 
	 * @param ku Kunde
	 * @return HTML-Text
	 */
	protected String htmlForKunde(Customer ku) {
		// Builds the HTML entry for one customer. It shows email in bold, then name and first
		// name, then the customer number unless the external id is "0" or "-1", then private,
		// mobile and both business phones, street, postcode and city. Labels come from customer
		// bundle keys, with this panel's bundle texts as defaults.
		return "<html><b>" + ku.getEmail() + "</b>" + "<br>" + "<i>" + ku.getName() + ", " + ku.getFirstname() + "<br>"
				+ (ku.getExternalId().equals("0") || ku.getExternalId().equals("-1") ? "" : Misc.getCustomerBasisBundle("kunde_extid", bundle.getString("Telefonkontakt.KUNDENNUMMER")) + ": " + ku.getExternalId() + "<br>")
				+ Misc.getCustomerBasisBundle("kunde_privat_tel", bundle.getString("Telefonkontakt.PRIVATTELEFON")) + ": " + ku.getPrivatePhone()
				+ "<br>" + Misc.getCustomerBasisBundle("kunde_mobil_tel", bundle.getString("Telefonkontakt.HANDY")) + ": " + ku.getMobile() + "<br>"
				+ Misc.getCustomerBasisBundle("kunde_geschaefts_tel", bundle.getString("Telefonkontakt.GESCHAEFTLICH")) + ": " + ku.getPublicPhone() + "<br>"
				+ Misc.getCustomerBasisBundle("kunde_geschaefts_tel_2", bundle.getString("Telefonkontakt.GESCHAEFTLICH") + " 2") + ": " + ku.getPublicPhone_2()
				+ "<br>" + ku.getStreet() + "<br>" + ku.getPostcode() + " " + ku.getCity() + "</i>" + "</html>";
	}

	/**
	 * Makes the customer fields editable again and clears the case and ticket text. A case without
	 * a customer is deleted, vorgang is cleared, the rule's unlock runs, and the clear button is
	 * enabled. kunde itself stays set.
	 */
	public void unlock() {
		editKunde.setEnabled(false);
		tfId.setEnabled(true);
		anrufer.setEnabled(true);
		vorname.setEnabled(true);
		nummer.setEnabled(true);
		email.setEnabled(true);
		plz.setEnabled(true);
		ort.setEnabled(true);
		ticketId.setEnabled(true);
		teilprojektAuswahl.setEnabled(true);
		projektAuswahl.setEnabled(true);
		strasse.setEnabled(true);
		telPriv.setEnabled(true);
		this.caseId.setText("");
		this.ticketId.setText("");
		if (vorgang != null && vorgang.getCustomerId() == 0) {
			// loesche den neuen Case, da der Kunde entweder bei den Suchroutinen zurueck gesetzt wurde oder
			// nicht vorhanden war
			API.getClientAPI().getCaseAPI().delete(vorgang);
		}
		vorgang = null;
		// Runs after the fields are enabled, so the rule sees and may change the unlocked fields.
		br_unlock();
		clearBt.setEnabled(true);

	}

	/**
	 * Sets the customer and then asks for a case.
	 */
	public void initKunde(Customer k) {
		initKunde(k, true);
	}

	/**
	 * Takes k as the current customer, clears its changed flag, fills all fields and locks them
	 * with black text. The ID field shows the property conf searches by. A null customer changes
	 * nothing. With showCaseDialog the operator then picks or creates a case.
	 */
	public void initKunde(Customer k, boolean showCaseDialog) {
		if (k == null) {
			return;
		}
		editKunde.setEnabled(true);
		kunde = k;
		kunde.setChanged(false);
		switch (PhoneContactSearchCustomer.Search.forInt(conf.getSuchfeld())) {
		case ID:
			tfId.setText("" + k.getId());
			break;
		case EXTID:
			tfId.setText("" + k.getExternalId());
			break;
		case FIRMA:
			tfId.setText(k.getCompanyName());
			break;
		case LAND:
			tfId.setText(k.getCountry());
			break;
		case POSITION:
			tfId.setText(k.getPosition());
			break;

		default:
			break;
		}
		anrufer.setText(k.getName());
		vorname.setText(k.getFirstname());
		nummer.setText(k.getPublicPhone());
		email.setText(k.getEmail());
		ort.setText(k.getCity());
		ort.setEnabled(false);
		plz.setText(k.getPostcode());
		plz.setEnabled(false);
		tfId.setEnabled(false);
		tfId.setForeground(Color.black);
		anrufer.setEnabled(false);
		anrufer.setForeground(Color.black);
		vorname.setEnabled(false);
		vorname.setForeground(Color.black);
		nummer.setEnabled(false);
		nummer.setForeground(Color.black);
		email.setEnabled(false);
		email.setForeground(Color.black);
		strasse.setText(k.getStreet());
		strasse.setEnabled(false);
		strasse.setForeground(Color.black);
		telPriv.setText(k.getPrivatePhone());
		telPriv.setEnabled(false);
		telPriv.setForeground(Color.black);

		// A default subproject is selected. The subproject combo stays enabled only when that
		// subproject is not among its items.
		if (k.getDefaultSubprojectId() > 0) {
			SubprojectInfo tp = API.getClientAPI().getSubprojectAPI().load(k.getDefaultSubprojectId()).toSubprojectInfo();
			teilprojektAuswahl.setSelectedItem(tp);

			teilprojektAuswahl.setEnabled(((DefaultComboBoxModel) teilprojektAuswahl.getModel()).getIndexOf(tp) < 0);
			projektAuswahl.setEnabled(false);
		}

		projektAuswahl.setEnabled(false);
		if (showCaseDialog) {
			createCaseDialog(k);
		}
		ee.requestFocus();
		
		clearBt.setEnabled(false);

	}

	/**
	 * 
	 * Erzeugt einen Dialog um einen Vorgang für den Kunden zu wählen/anzulegen
	 * 
	 * @param k
	 */
	private void createCaseDialog(Customer k) {
		// vorgang Auswahl
		if (k.getCases().isEmpty()) {
			// Cases are loaded only when the customer has none loaded yet.
			API.getClientAPI().getCustomerAPI().loadCases(k, false, false);
		}

		List<Case> cases = new ArrayList<Case>(k.getCases());
		// The customer's default case is left out of the choice.
		cases.remove(API.getClientAPI().getCaseAPI().load(k.getDefaultCaseId()));

		Case newCase = new Case();
		newCase.setId(-1);
		newCase.setTitle(bundle.getString("Telefonkontakt.CREATE_CASE"));
		List<Case> sortedCases = Misc.sortDataAsString(cases);
		// The list starts with a create-case entry with id -1 and a separator line, followed by
		// the remaining cases sorted by their text.
		sortedCases.add(0, newCase);

		Case element = new Case();
		element.setTitle("-------------------------------------------------------------------------------------");
		sortedCases.add(1, element);

		CCBoxModel<Case> ccBoxModel = new CCBoxModel<Case>(sortedCases) {
			public void setSelectedItem(Object anObject) {
				Object selectedObject = super.getSelectedItem();
				// Once something is selected, a new selection is taken only when it differs and
				// its id is not 0. The first selection is always taken.
				if (selectedObject != null && !selectedObject.equals(anObject) && ((Case) anObject).getId() != 0 || (selectedObject == null && anObject != null)) {
					super.setSelectedItem(anObject);
					fireContentsChanged(this, -1, -1);
				}
			}
		};
		box.setModel(ccBoxModel);
		JOptionPane pane = new JOptionPane(box, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, null, null);
		pane.setPreferredSize(new Dimension(450, (int) pane.getPreferredSize().getHeight()));
		JDialog dialog = pane.createDialog(this, bundle.getString("Telefonkontakt.VORGANGFUERKUNDE"));
		dialog.setVisible(true);
		dialog.dispose();
		// On OK the current case is deleted if no customer owns it, then the chosen case becomes
		// vorgang. Cancel keeps the current case.
		if (pane.getValue() != null && pane.getValue().equals(JOptionPane.OK_OPTION)) {
			// wenn Vorgang vorhanden ist, dann loesche ihn erstmal wieder, da
			// dieser doch nicht verwendet wird
			if (vorgang != null && vorgang.getCustomerId() == 0) {
				API.getClientAPI().getCaseAPI().delete(vorgang);
			}
			// neuen Vorgang setzen
			vorgang = (Case) box.getSelectedItem();
			// The create-case entry is turned into a new case: id 0, empty title, stored to get a
			// real id. close later gives it the subject as title.
			if (vorgang.getId() == -1) {
				vorgang.setId(0);
				vorgang.setTitle("");
				API.getClientAPI().getCaseAPI().store(vorgang);
			}
			caseId.setText("" + vorgang.getId());
		}

	}

	/**
	 * Ends the contact; code 0 commits, any other value aborts. On commit the case gets the
	 * subject as title when it is new or untitled, and the customer when it has none. The question
	 * gets the customer's email as sender if its sender lacks @, plus working time, case id and
	 * message id, and is stored. On abort a stored question is marked deleted and a customerless
	 * case is deleted. Both paths release the question lock and close the owner window.
	 */
	public void close(int code) {
		wasok = true;
		if (code == 0) {
			// ok, vorgang ermitteln oder anlegen
			String subject = "";
			if (formularBetreff.getSelectedItem() instanceof String)
				subject = (String) formularBetreff.getSelectedItem();
			else if (formularBetreff.getSelectedItem() instanceof TextObject)
				subject = ((TextObject) formularBetreff.getSelectedItem()).getShortDescription();
			else {
				Log.debug("Was denn jetzt?");
			}

			if (vorgang == null) {
				vorgang = new Case();
				vorgang.setTitle(subject);
			} else {
				if (vorgang.getTitle().trim().length() == 0) {
					vorgang.setTitle(subject);
				}
			}
			// kunde must be set here; every commit path passes checkKunde before calling close(0).
			if (vorgang.getCustomerId() == 0) {
				vorgang.setCustomerId(kunde.getId());
			}
			API.getClientAPI().getCaseAPI().store(vorgang);
			Log.debug("Vorgang: " + vorgang.getId());
			if ((question.getFrom() == null || question.getFrom().indexOf("@") == -1) && kunde.getEmail() != null && kunde.getEmail().indexOf("@") != -1) {
				question.setFrom(kunde.getEmail());
			}
			question.setWorkingTime(System.currentTimeMillis() - startzeit);
			Log.debug("##> Bearbeitungszeit: " + question.getWorkingTime());
			question.setCaseId(vorgang.getId());

			if (question.getMessageId() == null || question.getMessageId().trim().length() == 0) {
				question.setMessageId(generateMessageId());
			}
			
			API.getClientAPI().getQuestionAPI().store(question);
		} else {
			// wenn Frage nicht erstellt wurde oder storniert wurde, aber bereits ge-storet wurde, dann
			// loesche sie wieder.
			if (question.getId() > 0) {
				// Only questions that were already stored (id above 0) are marked deleted and
				// stored again.
				question.setDeletedAt(System.currentTimeMillis());
				
				if (question.getMessageId() == null || question.getMessageId().trim().length() == 0) {
					question.setMessageId(generateMessageId());
				}
								
				API.getClientAPI().getQuestionAPI().store(question);
			}

			if (vorgang != null && vorgang.getCustomerId() == 0) {
				// loesche den neuen Case, da der kunde geloescht ist
				API.getClientAPI().getCaseAPI().delete(vorgang);
			}

		}
		setVisible(false);
		API.getClientAPI().getQuestionAPI().releaseLock(question);
		// The owner is hidden and disposed as a Dialog, otherwise as a Frame.
		if (win instanceof Dialog) {
			((Dialog) win).setVisible(false);
			((Dialog) win).dispose();
		} else {
			((Frame) win).setVisible(false);
			((Frame) win).dispose();
		}
	}

	/**
	 * Sets the case id and rebuilds the question from the panel, so working time, escalation start
	 * and keywords are refreshed on every call.
	 */
	public Question getQuestion() {
		if (vorgang != null) {
			question.setCaseId(vorgang.getId());
		}
		question = getFrageFromPanel();
		return question;
	}

	public Customer getCustomer() {
		return kunde;
	}

	/**
	 * Adds straight to the question; addAttachments and addAttachment(File) go through the
	 * attachment panel instead.
	 */
	public boolean addAttachment(Attachment att) {
		return question.addAttachment(att);
	}

	public int getProjectId() {
		return (projekt != null ? projekt.getId() : 0);
	}

	public void setCaretPosition(int i) {
		ee.setCaretPosition(i);

	}

	/**
	 * Runs the project rule's postInsertTextModule after a text object was inserted. Failures are
	 * only logged.
	 */
	public void postInsertTextModule(TextObject text) {
		try {
			Rule rule = API.getClientAPI().getRuleAPI().loadActiveRule(projekt, IClientPhone.class);
			try {
				RuleInvoker.invokeExtensionRule(rule, "postInsertTextModule", new Object[] { this, projekt, question, text }, new Class[] {
						IQuestionCreator.class, ProjectInfo.class, Question.class, TextObject.class });
			} catch (Throwable ex) {
				Log.exceptionThrowable(ex);
			}
		} catch (Exception ex) {
			log.throwing("AnswerCallDialog", "postTextbausteinHinzufuegen", ex); //$NON-NLS-1$ //$NON-NLS-2$
			Log.exception(ex, true);
		}

	}

	/**
	 * Asks the project rule's preInsertTextModule whether a text object may be inserted. Only a
	 * Boolean false blocks; any other result or failure returns true.
	 */
	public boolean preInsertTextModule(TextObject text) {
		try {
			Rule rule = API.getClientAPI().getRuleAPI().loadActiveRule(projekt, IClientPhone.class);
			try {
				Object result = RuleInvoker.invokeExtensionRule(rule, "preInsertTextModule", new Object[] { this, projekt, question, text }, new Class[] {
						IQuestionCreator.class, ProjectInfo.class, Question.class, TextObject.class });
				if (!(result instanceof Boolean)) {
					return true;
				}
				return ((Boolean) result).booleanValue();
			} catch (Throwable ex) {
				Log.exceptionThrowable(ex);
				return true;
			}
		} catch (Exception ex) {
			Log.message("TelefonExtention: preTextbausteinHinzufuegen");
			Log.exception(ex, true);
			return true;
		}
	}

	/**
	 * Applies priority and then subproject action codes to the editor text, the reverse of the
	 * order in formularSelected, and then lets ActionCodes resolve the remaining variables.
	 */
	public void resolveVariables() {
		String text = ee.getText();
		text = actionCodePriority(text);
		text = actionCodeTeilprojekt(text);
		ee.setText(text);
		ActionCodes.resolveVariables(this);
	}

	/**
	 * Edits the customer under a customer lock. If it changed, it is stored and set again with the
	 * case dialog. Without the lock nothing happens. The field argument is not used.
	 */
	public void showKunde(String field) {
		if (API.getClientAPI().getCustomerAPI().setLock(kunde)) {
			WizardDialog wd = CustomerEditDialog.createCustomerEditDialog(win, kunde);
			wd.setVisible(true);
			if (kunde.isChanged()) {
				API.getClientAPI().getCustomerAPI().store(kunde);
				initKunde(kunde);
			}
			API.getClientAPI().getCustomerAPI().releaseLock(kunde);
		}
	}

	/**
	 * Same as showKunde, but re-sets the customer without asking for a case.
	 */
	public void editKunde() {
		if (API.getClientAPI().getCustomerAPI().setLock(kunde)) {
			WizardDialog wd = CustomerEditDialog.createCustomerEditDialog(win, kunde);
			wd.setVisible(true);
			if (kunde.isChanged()) {
				API.getClientAPI().getCustomerAPI().store(kunde);
				initKunde(kunde, false);
			}
			API.getClientAPI().getCustomerAPI().releaseLock(kunde);
		}
	}

	/**
	 * Looks up customers by the calling number fromDN and shows them for selection; toDN is not
	 * used.
	 */
	public void initKunde(String fromDN, String toDN) {
		showList(PhoneContactClientExtension.getClientAPI().loadCustomerFromPhone(projekt, fromDN));
	}

	public List<ProjectInfo> getProjektListe() {
		return projektListe;
	}

	/**
	 * Stores and sorts the given list and puts it into the project combo. The project row is
	 * hidden when there is exactly one project.
	 */
	@SuppressWarnings("unchecked")
	public void setProjektListe(List<ProjectInfo> projektListe) {
		this.projektListe = projektListe;
		if (projektAuswahl != null) {
			Misc.sortDataAsString(projektListe);
			projektAuswahl.setModel(new DefaultComboBoxModel(projektListe.toArray()));
			if (projektListe.size() == 1) {
				lProjekt.setVisible(false);
				projektAuswahl.setVisible(false);
			} else {
				lProjekt.setVisible(true);
				projektAuswahl.setVisible(true);
			}
		} else {
			lProjekt.setVisible(false);
		}
	}

	/**
	 * A project change sets projekt, re-runs init(ProjectInfo) for it and reloads the processes.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("projektAuswahl")) {
			projekt = (ProjectInfo) projektAuswahl.getSelectedItem();
			Log.debug("Projekt geändert...");
			init(projekt);
			initProcessen();
		}

	}

	/**
	 * Each attachment goes through the panel, then the total size is checked once.
	 */
	public void addAttachments(List<Attachment> atts) {
		for (Attachment att : atts) {
			attPanel.addAttachment(att);
		}
		attPanel.checkAttSize();
	}

	/* überschreibt die bereits vorhandenen Schlagworte direkt am Panel */
	public void addKeywords(List<Keyword> schlw) {
		question.setKeywords(schlw);
		schlagworte.refreshPanel(question);
	}

	/**
	 * Returns a new empty Answer on each call; a phone contact carries no answer.
	 */
	public Answer getAnswer() {
		return new Answer();
	}

	public List<Attachment> getAttachments() {
		return question.getAttachments();
	}

	public String getBCC() {
		return question.getBCC();
	}

	public String getCC() {
		return question.getCC();
	}

	public IEditorContainer getEditorContainer() {
		return ee;
	}

	public Email getEmail() {
		return question;
	}

	public int getQuestionId() {
		return question.getId();
	}

	/**
	 * Returns the constant 3, independent of the question or customer; getQuestionId gives the
	 * question's id.
	 */
	public int getId() {
		return 3;
	}

	public ITextObjectDocumentParent getITextObjectDocumentParent() {
		return attPanel;
	}

	public HashMap<String, Object> getLocalRepository() {
		return localRepository;
	}

	public String getTo() {
		return question.getTo();
	}

	public void insertText(String text) {
	}

	/**
	 * Reports the text area as not enabled; insertText below does nothing.
	 */
	public boolean isTextAreaEnable() {
		return false;
	}

	public void setAnswer(Answer antwort) {

	}

	public boolean setBCC(String bcc) {
		return question.setBCC(bcc);
	}

	public void setButtonEnable(boolean b) {

	}

	public boolean setCC(String cc) {
		return question.setCC(cc);
	}

	public void setQuestion(Question frage) {
		this.question = frage;
	}

	/**
	 * Updates both the email field and the question's sender.
	 */
	public boolean setFrom(String from) {
		email.setText(from);
		return question.setFrom(from);
	}

	/**
	 * Selects the subject in the combo; on an editable combo a String not in the list becomes the
	 * shown value. Also sets it on the question.
	 */
	public boolean setSubject(String subject) {
		formularBetreff.setSelectedItem(subject);
		return question.setSubject(subject);
	}

	public boolean setTo(String to) {
		return question.setTo(to);
	}

	public String getFrom() {
		return question.getFrom();
	}

	public void copy(IEmail iface) {

	}

	public String getBody() {
		return question.getBody();
	}

	public int getEmailId() {
		return question.getEmailId();
	}

	/**
	 * Reads the subject from the combo's current selection rather than the question, giving an
	 * empty string when nothing is selected.
	 */
	public String getSubject() {
		Object selectedItem = formularBetreff.getSelectedItem();
		return selectedItem != null ? selectedItem.toString() : "";
	}

	public void setAttachments(List<Attachment> atts) {
		question.setAttachments(atts);

	}

	public boolean setBody(String text) {
		return question.setBody(text);
	}

	public void setCustomer(Customer kunde) {

	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {

		formWindowClosing(e);
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
		formWindowActivated(e);
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public boolean setEmailId(int id) {
		return true;
	}

	/**
	 * Selects by building a Language with the given id and an empty name; the combo matches it
	 * against its items with equals.
	 */
	public void setLanguage(int language) {
		spracheSelector.setSelectedItem(new Language(language, ""));
	}

	public void addAttachment(File file) {
		attPanel.addAttachment(file);
		attPanel.checkAttSize();
	}

	/**
	 * Returns a temporary file made by EmbeddedImageManager for the given file.
	 */
	public File manipulateFile(File file) {
		return EmbeddedImageManager.getInstance().createTmpFile(file);
	}

	public void resetKeywords() {

	}

	/**
	 * A non-null map switches requeue to process-driven values; see isCPAktiv.
	 */
	public void setContexProcessParameter(Map param) {
		contexParam = param;

	}

	public boolean isCPAktiv() {
		return contexParam != null;
	}

	/**
	 * Only keyword actions are applied; called by complete and requeue before close.
	 */
	public void executeContexActions() {
		setCPKeywords();
	}

	/**
	 * Returns now plus requeuetime in the unit given by requeuetimetype: 0 hours, 1 days, 2
	 * months; any other type adds nothing. Missing values default to 0. For example time 3 with
	 * type 1 gives now plus three days.
	 */
	private long getTimeFromCP() {
		Calendar cal = Calendar.getInstance();
		Integer type = (Integer) Misc.getFromHashtable(contexParam, "requeuetimetype", new Integer(0));
		Integer value = (Integer) Misc.getFromHashtable(contexParam, "requeuetime", new Integer(0));

		switch (type) {
		case 0:// hours
			cal.add(Calendar.HOUR, value);
			break;
		case 1:// days
			cal.add(Calendar.DATE, value);
			break;
		case 2:// months
			cal.add(Calendar.MONTH, value);
			break;

		default:
			break;
		}
		return cal.getTimeInMillis();
	}

	/**
	 * Adds the keyword ids listed in the map's keywords entry, comma-separated like "12,40", to
	 * the question. Ids unknown to the project are skipped. A keyword the question already has
	 * gets its ZCount raised by one, mirrored on the project's keyword object. A non-numeric id
	 * throws NumberFormatException.
	 */
	private void setCPKeywords() {
		// Hastable mit allen Schlagworten des Projekts
		Map<Integer, Keyword> h_schlagw = new Hashtable<Integer, Keyword>();

		Project project = API.getClientAPI().getProjectAPI().load(projekt.getId());
		List<Keyword> v_schlagw = project.getKeywords();
		for (Keyword schlw : v_schlagw) {
			h_schlagw.put(schlw.getId(), schlw);
		}
		if (isCPAktiv() && contexParam.containsKey("keywords")) {
			String schlagworte = (String) contexParam.get("keywords");
			StringTokenizer st = new StringTokenizer(schlagworte, ",", false);
			while (st.hasMoreElements()) {
				String id = (String) st.nextElement();
				if (h_schlagw.containsKey(Integer.parseInt(id))) {
					if (!question.getKeywords().contains(h_schlagw.get(Integer.parseInt(id)))) {
						question.getKeywords().add(h_schlagw.get(Integer.parseInt(id)));
						question.setChanged(true);
						Log.message("schlagwContex: " + h_schlagw.get(Integer.parseInt(id)));
					} else {
						List<Keyword> v_sch = question.getKeywords();
						for (Keyword s : v_sch) {
							if (s.equals(h_schlagw.get(Integer.parseInt(id)))) {
								s.setZCount(s.getZCount() + 1);
								h_schlagw.get(Integer.parseInt(id)).setZCount(s.getZCount());
								break;
							}
						}
					}
				}
			}

		}

	}

	/**
	 * Entry point for callers: runs the requeue action without an event.
	 */
	public boolean executeRequeue() {
		return nachverfolgungActionPerformed(null);
	}

	/**
	 * Entry point for callers: runs the completion action without an event and returns its 1 or 0.
	 */
	public int executeComplete() {
		return erledigenActionPerformed(null);
	}

	/**
	 * Forwarding is not offered from this panel; always returns false.
	 */
	public boolean forward(QuestionForwardBaseDialog dlg) {
		return false;
	}

	public int executeSend() {
		// nicht implementiert!
		return 0;
	}

	public QuestionKeywords getQuestionKeywordPanel() {
		return null;
	}

	/**
	 * Removes every direct JPanel child of mainPanel whose name equals the given name and
	 * repaints. Tabs inside contentTab are not affected.
	 */
	public void removePanel(String name) {
		Component[] c = mainPanel.getComponents();

		for (Component element : c) {
			if (element instanceof JPanel) {
				if (((JPanel) element).getName().equals(name)) {
					mainPanel.remove(element);

					mainPanel.repaint();
				}
			}
		}

	}

	/**
	 * The grid panel with all fields and tabs; the toolbar sits outside it.
	 */
	public JPanel getMainPanel() {
		return mainPanel;
	}

}
