/*
 * Builds the filter bar for a text-object view and removes from a given list the text objects that
 * fail its filters. The bar has a type combo, a status combo, a project combo, a free-text field,
 * an OR/AND choice and a refresh button. Each of these calls refresh, which has the parent's table
 * reload and highlights every active filter; the table side is expected to call checkSelection
 * with its list. A stage switch toggles the parent between integration and the other stage and
 * recolours the panel to match.
 */
package de.zalronix.mediatrix.extension.textobjects.viewer.dialog;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.mediatrix.api.factories.ManualFactory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.client.util.Misc;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.extension.textobjects.viewer.SelfServicePanel;
import de.zalronix.mediatrix.util.ERPSUtil;
import de.zalronix.utils.HTMLDetection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class TOSearchPanel extends JPanel {
	private static final long serialVersionUID = 1433302479335034681L;
	private final ResourceBundle bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/textobjects/viewer/dialog/Dialog", ERPSUtil.myClassLoader);

	/** Konstanten um die anzuzeigende Textobjektart einzugrenzen */
	private static final int TYPE_ALL = 0;
	/**
	 * Type ids stored in the type combo's entries; checkSelection compares the selected entry's id
	 * against them, and TYPE_ALL disables the type filter.
	 */
	private static final int TYPE_SELFSERVICE = 1;
	private static final int TYPE_SELFEMAIL = 2;
	private static final int TYPE_EMAIL = 3;

	

	private JTextField tfSearchText;

	private JComboBox comboBoxProjekte;
	private JComboBox cbStatus;
	private JComboBox cbType;
	private SelfServicePanel parent = null;
	private JComboBox andOrBox;
	private JLabel stageLabel;
	private JButton switchIntegration;

	/**
	 * Created at field initialisation, so it already exists when getPnRefresh sets its icon and
	 * listener and when initNames names it.
	 */
	final JButton btRefresh = new JButton();

	private JPanel jp;


	/**
	 * Runs init before initNames, because initNames names components that init and getPnRefresh
	 * create; parent must be non-null, since init queries it straight away.
	 */
	public TOSearchPanel(SelfServicePanel parent) {
		super();
		this.parent = parent;
		init();
		initNames();
	}



	/**
	 * Initialisiert das Panel
	 */
	private void init() {
		
		// Lays out one GridBag row of the three combos, the stage label and the switch, with a
		// second row of the search field and the OR/AND and refresh group. It then fills the combo
		// models, attaches the listeners and colours the panel by the parent's current stage.
		setOpaque(true);
		setLayout(new BorderLayout());
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] {0, 7, 7, 7, 7, 7};

		jp = new JPanel(new GridBagLayout());
		
		jp.setPreferredSize(new Dimension(900, 70));
		cbType = new JComboBox<ComboBoxEntry>();
		GridBagConstraints gbc_cbType = new GridBagConstraints();
		gbc_cbType.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbType.insets = new Insets(0, 5, 0, 5);
		gbc_cbType.gridx = 0;
		gbc_cbType.gridy = 0;
		jp.add(cbType, gbc_cbType);

		cbStatus = new JComboBox<ComboBoxEntry>();
		GridBagConstraints gbc_cbStatus = new GridBagConstraints();
		gbc_cbStatus.insets = new Insets(0, 0, 0, 5);
		gbc_cbStatus.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbStatus.gridx = 1;
		gbc_cbStatus.gridy = 0;
		jp.add(cbStatus, gbc_cbStatus);

		comboBoxProjekte = new JComboBox<ProjectInfo>();
		GridBagConstraints gbc_projekte = new GridBagConstraints();
		gbc_projekte.fill = GridBagConstraints.HORIZONTAL;
		gbc_projekte.insets = new Insets(0, 5, 0, 5);
		gbc_projekte.gridx = 2;
		gbc_projekte.gridy = 0;
		jp.add(comboBoxProjekte, gbc_projekte);

		stageLabel = new JLabel(bundle.getString("SearchPanel.MX1"));
		stageLabel.setFont(new Font("Tahoma", Font.BOLD, UIManager.getFont("defaultFont").getSize()));
		GridBagConstraints gbc_stageLabel = new GridBagConstraints();
		gbc_stageLabel.anchor = GridBagConstraints.NORTHEAST;
		gbc_stageLabel.insets = new Insets(5, 0, 5, 0);
		gbc_stageLabel.gridx = 3;
		gbc_stageLabel.gridy = 0;
		
		jp.add(stageLabel, gbc_stageLabel);

		// The switch caption follows the stage at construction (MX11 in integration, MX2
		// otherwise), matching what toggleIS sets after each toggle.
		switchIntegration = new JButton(bundle.getString(parent.isIntegration() ? "SearchPanel.MX11" : "SearchPanel.MX2"));
		switchIntegration.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				toggleIS();

			}
		});

		GridBagConstraints gbc_switchIntegration = new GridBagConstraints();
		gbc_switchIntegration.insets = new Insets(0, 10, 5, 20);
		gbc_switchIntegration.gridx = 4;
		gbc_switchIntegration.gridy = 0;
		jp.add(switchIntegration, gbc_switchIntegration);

		tfSearchText = new JTextField();
		tfSearchText.setText("");
		tfSearchText.setColumns(20);
		GridBagConstraints gbc_searchText = new GridBagConstraints();
		// The search field spans columns 0 to 3 beneath the combos and the label, and its weight
		// gives it most of the extra width.
		gbc_searchText.weightx = 0.9;
		gbc_searchText.fill = GridBagConstraints.HORIZONTAL;
		gbc_searchText.insets = new Insets(0, 5, 0, 5);
		gbc_searchText.gridy = 1;
		gbc_searchText.gridx = 0;
		gbc_searchText.gridwidth = 4;
		jp.add(tfSearchText, gbc_searchText);
		tfSearchText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {

				refresh();

			}
		});

		// getPnRefresh also creates andOrBox, which checkSelection and initNames rely on.
		JPanel pnRefresh = this.getPnRefresh();
		GridBagConstraints gbc_rfBt = new GridBagConstraints();
		gbc_rfBt.fill = GridBagConstraints.HORIZONTAL;
		gbc_rfBt.insets = new Insets(5, 5, 5, 20);
		gbc_rfBt.gridx = 4;
		gbc_rfBt.gridy = 1;
		jp.add(pnRefresh, gbc_rfBt);

		add(jp, BorderLayout.CENTER);

		List<ComboBoxEntry> types = new ArrayList<ComboBoxEntry>();
		types.add(new ComboBoxEntry(TYPE_ALL, bundle.getString("SearchPanel.MX3")));
		types.add(new ComboBoxEntry(TYPE_SELFSERVICE, bundle.getString("SearchPanel.MX4")));
		types.add(new ComboBoxEntry(TYPE_SELFEMAIL, bundle.getString("SearchPanel.MX5")));
		types.add(new ComboBoxEntry(TYPE_EMAIL, bundle.getString("SearchPanel.MX6")));

		// The list is reordered before it becomes the model, so filters always read the id from
		// the selected object and never from its index.
		Misc.sortDataAsString(types);
		cbType.setModel(new DefaultComboBoxModel<Object>(types.toArray()));

		List<ComboBoxEntry> status = new ArrayList<ComboBoxEntry>();
		// Status id -1 means any status: refresh and checkSelection skip the status filter for it,
		// and the ids 0, 1 and 2 are compared with ITextObject.getStatus().
		status.add(new ComboBoxEntry(-1, bundle.getString("SearchPanel.MX7")));
		status.add(new ComboBoxEntry(0, bundle.getString("Admin.NEW")));
		status.add(new ComboBoxEntry(1, bundle.getString("Admin.CHECK")));
		status.add(new ComboBoxEntry(2, bundle.getString("Admin.VERFIED")));

		Misc.sortDataAsString(status);
		cbStatus.setModel(new DefaultComboBoxModel<Object>(status.toArray()));

		List<ProjectInfo> projekte = new ArrayList<ProjectInfo>();
		projekte.add(new ProjectInfo(bundle.getString("SearchPanel.MX8")));

		// Only projects for which parent.canViewTextObject accepts the id are offered, after the
		// leading label-only entry.
		for (ProjectInfo info : parent.getProjects()) {
			if (parent.canViewTextObject(info.getId()))
				projekte.add(info);
		}

		Misc.sortDataAsString(projekte);
		comboBoxProjekte.setModel(new DefaultComboBoxModel<Object>(projekte.toArray()));

		// Listeners are attached only after all three models are set; refresh casts the selected
		// item of every combo, so it needs every model in place.
		cbType.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				refresh();

			}
		});

		cbStatus.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				refresh();

			}
		});

		comboBoxProjekte.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				refresh();

			}
		});

		tfSearchText.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					refresh();

				}
				if (tfSearchText.getText().toLowerCase().trim().length() != 0) {
					tfSearchText.setBackground(Color.YELLOW);
				} else {
					tfSearchText.setBackground(Color.WHITE);
				}

			}
		});

		cbType.setBackground(Color.LIGHT_GRAY);
		cbStatus.setBackground(Color.LIGHT_GRAY);
		comboBoxProjekte.setBackground(Color.LIGHT_GRAY);

		// nur anzeigen wenn erlaubt
		if (parent.integrationVisible()) {
			if (parent.isIntegration()) {
				stageLabel.setText(bundle.getString("SearchPanel.MX9"));

				setBackground(Color.decode("#ff8800"));
				jp.setBackground(Color.decode("#ff8800"));

			} else {
				stageLabel.setText(bundle.getString("SearchPanel.MX10"));

				setBackground(Color.decode("#66bb66"));
				jp.setBackground(Color.decode("#66bb66"));

			}
		} else {
			stageLabel.setVisible(false);
			switchIntegration.setVisible(false);
		}

		if (parent.isIntegration()) {
			stageLabel.setText(bundle.getString("SearchPanel.MX9"));

			setBackground(Color.decode("#ff8800"));
			jp.setBackground(Color.decode("#ff8800"));

		} else {
			stageLabel.setText(bundle.getString("SearchPanel.MX10"));

			setBackground(Color.decode("#66bb66"));
			jp.setBackground(Color.decode("#66bb66"));

		}

	}


	/**
	 * Builds the OR/AND combo and the refresh button into a transparent sub-panel; changing the
	 * OR/AND item also calls refresh.
	 */
	private JPanel getPnRefresh() {

		andOrBox = new JComboBox();
		andOrBox.setBackground(Color.WHITE);
		andOrBox.addItem("OR");
		andOrBox.addItem("AND");
		andOrBox.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				refresh();

			}
		});

		btRefresh.setIcon(LayoutFactory.getLayout().getIcon("REFRESH"));
		btRefresh.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				refresh();
				// Besides the regular refresh, the button asks the parent to refresh its
				// text-object table as well.
				parent.refreshTextObjectsTable();

			}
		});

		JPanel pnRefresh = new JPanel(new GridBagLayout());
		pnRefresh.setOpaque(false);
		// The combo sits in column 0 with weight 1.0, anchored west, so it takes the spare width;
		// the button stays at its preferred size on the east side.
		pnRefresh.add(andOrBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		pnRefresh.add(btRefresh, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		return pnRefresh;
	}

	
	/**
	 * Toggles the stage first, then resets the parent's object persistence, reloads the category
	 * tree and the table. The texts and background are set only after that, so they reflect the
	 * new state read back from parent.isIntegration().
	 */
	protected void toggleIS() {
		parent.toggleIntegration();
		parent.resetObjectPers();
		parent.refreshCategoryTree();
		parent.getTextObjectTable().refreshTable();
		if (parent.isIntegration()) {
			switchIntegration.setText(bundle.getString("SearchPanel.MX11"));
			stageLabel.setText(bundle.getString("SearchPanel.MX9"));

			setBackground(Color.decode("#ff8800"));
			jp.setBackground(Color.decode("#ff8800"));

		} else {
			switchIntegration.setText(bundle.getString("SearchPanel.MX2"));
			stageLabel.setText(bundle.getString("SearchPanel.MX10"));

			setBackground(Color.decode("#66bb66"));
			jp.setBackground(Color.decode("#66bb66"));
		}

	}

	
	/**
	 * Aktualisiert die Tabelle und markiert aktive Filter
	 */
	private void refresh() {
		// Each combo turns yellow when its selection is not the "all" value (TYPE_ALL, -1 or
		// project id 0), and the field turns yellow when its trimmed text is not empty. The casts
		// assume every combo has a selected item, which init's non-empty models provide.
		parent.getTextObjectTable().refreshTable();
		cbType.setBackground(((ComboBoxEntry) cbType.getSelectedItem()).getId() != TYPE_ALL ? Color.YELLOW : Color.LIGHT_GRAY);
		cbStatus.setBackground(((ComboBoxEntry) cbStatus.getSelectedItem()).getId() != -1 ? Color.YELLOW : Color.LIGHT_GRAY);
		comboBoxProjekte.setBackground(((ProjectInfo) comboBoxProjekte.getSelectedItem()).getId() != 0 ? Color.YELLOW : Color.LIGHT_GRAY);
		tfSearchText.setBackground(tfSearchText.getText().toLowerCase().trim().length() != 0 ? Color.YELLOW : Color.WHITE);
		cbType.repaint();
		// Repaints the containing component so the reloaded table and the changed highlights are
		// drawn together.
		this.getParent().repaint();

	}

	/**
	 * Setzt das Panel in Edit Modus
	 */
	public void edit(boolean b) {
		// While b is true the stage switch is disabled, so the stage cannot change in edit mode;
		// the label and background are set again from the current stage either way.
		switchIntegration.setEnabled(!b);

		if (parent.isIntegration()) {
			stageLabel.setText(bundle.getString("SearchPanel.MX9"));
			setBackground(Color.decode("#ff8800"));
			jp.setBackground(Color.decode("#ff8800"));

		} else {
			stageLabel.setText(bundle.getString("SearchPanel.MX10"));
			setBackground(Color.decode("#66bb66"));
			jp.setBackground(Color.decode("#66bb66"));

		}
	}

	/**
	 * Entfernt alle Textobjekte aus der Liste, die die Selektion nicht erfuellen
	 * 
	 * @param textobjects
	 */
	public void checkSelection(List<ITextObject> textobjects) {

		// Reads every filter once and then removes, in place through the iterator, each object
		// failing any active filter; the caller's list must support Iterator.remove. Filters
		// combine with AND: an object stays only if checked survives every &=.
		final int typeId = ((ComboBoxEntry) cbType.getSelectedItem()).getId();
		final int statusId = ((ComboBoxEntry) cbStatus.getSelectedItem()).getId();
		final int projectId = ((ProjectInfo) comboBoxProjekte.getSelectedItem()).getId();
		final String freitext = tfSearchText.getText().toLowerCase().trim();
		// The text is lower-cased and trimmed before splitting, so "  Foo  Bar " becomes the words
		// "foo" and "bar". An empty text gives one empty word, but the freitext length check below
		// skips the text filter then.
		final String[] splittedTxt = freitext.split("\\s+");
		String word = "";
		// The combo holds the plain strings "OR" and "AND"; anything but "AND" means OR mode.
		final boolean andCondition = andOrBox.getSelectedItem().equals("AND");

		for (Iterator<ITextObject> iterator = textobjects.iterator(); iterator.hasNext();) {
			final ITextObject to = iterator.next();

			boolean checked = true;

			if (typeId != TYPE_ALL) {
				// For example, a self-service object that is also an email text passes only
				// TYPE_SELFEMAIL (or TYPE_ALL). An object that is neither passes only TYPE_ALL.
				switch (typeId) {
				case TYPE_SELFSERVICE:
					checked &= (to.isSelfService() && !to.isEmailText());
					break;
				case TYPE_SELFEMAIL:
					checked &= (to.isSelfService() && to.isEmailText());
					break;
				case TYPE_EMAIL:
					checked &= (to.isEmailText() && !to.isSelfService());
					break;
				default:
					break;
				}

			}

			if (statusId != -1) {
				checked &= to.getStatus() == ((ComboBoxEntry) cbStatus.getSelectedItem()).getId();
			}

			if (projectId != 0) {
				checked &= to.getProjectId() == ((ProjectInfo) comboBoxProjekte.getSelectedItem()).getId();
			}

			if (freitext.length() > 0) { //suche in den Beschreibungen nach freitext. entferne html

				// HTML is stripped first, so markup tags do not produce matches; the short
				// description is searched as it is.
				String langbez = to.getLongDescription();

				if(HTMLDetection.isHTML(langbez)) {
					langbez = HTMLDetection.clearHTML(langbez);
				}

				String sslangbez = to.getSelfServiceLongDescription();

				if(HTMLDetection.isHTML(sslangbez)) {
					sslangbez = HTMLDetection.clearHTML(sslangbez);
				}

				
				boolean found = false;

				// Stops early: in OR mode at the first matching word, in AND mode at the first
				// missing word. found then holds the result. Example: for "foo bar" where
				// only "foo" occurs, OR keeps the object and AND removes it.
				for (int i = 0; i < splittedTxt.length; i++) {

					word = splittedTxt[i];

					// The match is a case-insensitive substring test across short, long and
					// self-service long description, so the word "ail" matches "Email".
					found = to.getShortDescription().toLowerCase().indexOf(word) >= 0 || langbez.toLowerCase().indexOf(word) >= 0 || sslangbez.toLowerCase().indexOf(word) >= 0;

					if(!andCondition ? found : !found) {
						break;
					}
				}

				checked &= found;

			}

			if (!checked) {
				iterator.remove();
			}
		}

	}

	/*******************************************************************************
	 * interne Klasse um ComboBoxEntries zu erzeugen
	 *******************************************************************************/
	class ComboBoxEntry {

		/**
		 * id is the filter value checked by refresh and checkSelection; term is the caption, and
		 * toString returns it so the combo displays it.
		 */
		private final int id;
		private final String term;

		public ComboBoxEntry(int id, String term) {
			this.id = id;
			this.term = term;
		}

		public int getId() {
			return id;
		}

		public String getTerm() {
			return term;
		}

		@Override
		public String toString() {
			return term;
		}

	}

/**
 * Sets fixed component names, readable through getName(); it must run after init, because every
 * named component is created there.
 */
public void initNames(){
	ManualFactory.getManual().initialize(null);
	andOrBox.setName("tosearchpanel_andorbox");
	switchIntegration.setName("tosearchpanel_switchIntegration");
	tfSearchText.setName("tosearchpanel_searchtext");
	cbStatus.setName("tosearchpanel_statebox");
	cbType.setName("tosearchpanel_typebox");
	comboBoxProjekte.setName("tosearchpanel_projectbox");
	btRefresh.setName("tosearchpanel_refreshbutton");

}

}
