/*
 * Modal or modeless dialog that edits one text category. setCategory fills the name field, the web
 * title field, the published box and a project combo, and SelfServicePanel permission checks
 * decide which projects are listed and which fields are enabled. The combo can hold a bundle
 * string that stands for the top level, meaning project id 0, alongside ProjectInfo items, so the
 * code tests the selected item's type. OK writes the fields into the category and stores it
 * through the panel's persistence. Cancel or closing the window only records RET_CANCEL.
 * setCategory must run before OK is pressed, because doClose reads dat.
 */
package de.zalronix.mediatrix.extension.textobjects.viewer;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextCategory;
import de.zalronix.mediatrix.data.ProjectInfo;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class CategoryDialog extends javax.swing.JDialog {
	
    private static final long serialVersionUID = -3834159968333814079L;
    // Instance initializers run before the constructor bodies, so the bundle is ready when
    // initComponents reads its labels.
    private final ResourceBundle bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/textobjects/viewer/dialog/Dialog", ERPSUtil.myClassLoader);
	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;
    private JButton  cancelButton;
    private JTextField  ermsname;
    private JLabel  jLabel1;
    private JLabel  jLabel2;
    private JLabel  jLabel3;
    private JLabel  jLabel4;
    private JLabel  jLabel5;
    private JLabel  logoLabel;
    private JButton  okButton;
    private JComboBox  projektliste;
    private JCheckBox  published;
    private JTextField  webtitle;
    // Starts as RET_CANCEL, so a dialog closed any way other than a successful OK reports cancel.
    private int returnStatus = RET_CANCEL;
    // The category being edited; it is null until setCategory is called.
    private ITextCategory dat;
    private final SelfServicePanel panel;
    
	/**
	 * Creates new form CategoryDialog
	 * @param parent
	 * @param modal
	 */

    public CategoryDialog(java.awt.Frame parent, boolean modal, SelfServicePanel panel) {
        // initComponents must run before initGui, because initGui changes logoLabel. pack runs
        // last so the size fits the enlarged heading font.
        super(parent, modal);
        this.panel = panel;
        initComponents();
        initGui(bundle.getString("CategoryDialog.MX1"));
        this.pack();
    }

    /**
     * Creates new form CategoryDialog with custom Logo/Heading
     * @param parent
     * @param modal
     * @param title
     */
    public CategoryDialog(java.awt.Frame parent, boolean modal, String title, SelfServicePanel panel) {
        super(parent, modal);
        this.panel = panel;
        initComponents();
        initGui(title);
        this.pack();
    }

    // Same as the Frame-parent variant, but owned by a Dialog, with the default bundle title.
    public CategoryDialog(java.awt.Dialog parent, boolean modal, SelfServicePanel panel) {
        super(parent, modal);
        this.panel = panel;
        initComponents();
        initGui(bundle.getString("CategoryDialog.MX1"));
        this.pack();
    }

    /**
     * Creates new form CategoryDialog with custom Logo/Heading
     * 
     * @param parent
     * @param modal
     * @param title
     */
    public CategoryDialog(java.awt.Dialog parent, boolean modal, String title, SelfServicePanel panel) {
        super(parent, modal);
        this.panel = panel;
        initComponents();
        initGui(title);
        this.pack();
    }
    
    /**
     * @return the return status of this dialog - one of RET_OK or RET_CANCEL
     */
    public int getReturnStatus() {
        return returnStatus;
    }

	// proj is the full candidate project list. Only projects the panel allows categories to be
	// created in are offered, plus the category's current project.
	public void setCategory(ITextCategory cat, List<ProjectInfo> proj) {
		this.dat = cat;
		this.ermsname.setText(cat.getShortDescription());
		this.webtitle.setText(cat.getWebTitle());
		this.published.setSelected(cat.isPublished());
		
		// A fresh model drops the four initial items set in initComponents, and any entries left
		// from an earlier call.
		this.projektliste.setModel(new DefaultComboBoxModel());
		// A project id of 0 or less means top level, so the top-level string is added and
		// selected. Otherwise a top-level entry is offered only if canCreateCategory allows it for
		// the current project, so the category can be moved up. The instanceof String check keeps
		// the entry from being added twice.
		if (cat.getProjectId() <= 0) {
			this.projektliste.addItem(bundle.getString("CategoryDialog.MX2"));
			this.projektliste.setSelectedItem(bundle.getString("CategoryDialog.MX2"));
		}
		 // autorisiert, oberste ebene editieren
		if (panel.canCreateCategory(dat.getProjectId()) && !(this.projektliste.getSelectedItem() instanceof String)) {
			// Dummy Eintrag für das Verschieben der Kategorie in die erste Ebene
			this.projektliste.addItem(bundle.getString("CategoryDialog.MX2"));
		}
		// The current project is added and selected even without create permission, so the stored
		// value is still shown. Example: proj ids 3 and 5, category in 5, create allowed only in
		// 3, gives the entries 3 and 5 with 5 selected. If the current project is not in proj,
		// DefaultComboBoxModel keeps the first item added as the selection.
		for (ProjectInfo project : proj) {
			if (panel.canCreateCategory(project.getId())) {
				this.projektliste.addItem(project);
				if (project.getId() == cat.getProjectId()) {
					this.projektliste.setSelectedItem(project);
				}
			} else if (project.getId() == cat.getProjectId()) {
				this.projektliste.addItem(project);
				this.projektliste.setSelectedItem(project);
			}
				
		}
		
		// Enablement here follows the stored project. projektlisteActionPerformed re-evaluates it
		// whenever the selection changes later.
		if (panel.canExtendCategory(dat.getProjectId())) {
			this.webtitle.setEnabled(true);
			this.published.setEnabled(true);
		} else {
			this.webtitle.setEnabled(false);
			this.published.setEnabled(false);
		}
		// A category with a non-zero parent id cannot change project, so the combo is locked.
		if (cat.getParentId() != 0) {
			this.projektliste.setEnabled(false);
		}
	}
	
	// The same text is used as the window title and as the heading label. The font grows by
	// integer arithmetic: size 12 gives 12 * 14 / 10 = 16.
	protected void initGui(String wizardTitle) {
		logoLabel.setIcon(LayoutFactory.getLayout().getIcon("ICON"));
		
		this.setTitle(wizardTitle);
		logoLabel.setBackground(Color.decode("#d3dff3"));
		logoLabel.setOpaque(true);
		logoLabel.setText(wizardTitle);
		Font font = logoLabel.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize() * 14 / 10);
		logoLabel.setFont(font);
	}
    
    // Builds the grid layout. Rows 1 to 3 hold labels in column 0 and fields spanning columns 1 to
    // 3. Row 4 holds the published box. Row 5 holds an empty label with weighty 1 that takes spare
    // height. Row 6 holds OK and Cancel in columns 2 and 3, with an empty label in column 1 that
    // takes spare width. The heading spans four columns.
    private void initComponents() {
		okButton = new JButton();
		cancelButton = new JButton();
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		jLabel3 = new JLabel();
		jLabel4 = new JLabel();
		projektliste = new JComboBox();
		ermsname = new JTextField();
		webtitle = new JTextField();
		published = new JCheckBox();
		jLabel5 = new JLabel();
		logoLabel = new JLabel();

		// Closing the window goes through doClose(RET_CANCEL), so it behaves exactly like Cancel,
		// including dispose.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				closeDialog(evt);
			}
		});

		getContentPane().setLayout(new GridBagLayout());

		okButton.setText(bundle.getString("CategoryDialog.MX3"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
		gridBagConstraints.insets = new Insets(4, 4, 4, 4);
		getContentPane().add(okButton, gridBagConstraints);

		cancelButton.setText(bundle.getString("CategoryDialog.MX4"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
		gridBagConstraints.insets = new Insets(4, 4, 4, 4);
		getContentPane().add(cancelButton, gridBagConstraints);

		jLabel1.setText(bundle.getString("CategoryDialog.MX5"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 0, 0);
		getContentPane().add(jLabel1, gridBagConstraints);

		jLabel2.setText(bundle.getString("CategoryDialog.MX6"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 0, 0);
		getContentPane().add(jLabel2, gridBagConstraints);

		jLabel3.setText(bundle.getString("CategoryDialog.MX7"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 0, 0);
		getContentPane().add(jLabel3, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 0, 0);
		getContentPane().add(jLabel4, gridBagConstraints);

		// These four items are replaced in setCategory.
		projektliste.setModel(new DefaultComboBoxModel(new String[] { "Item 1",
				"Item 2", "Item 3", "Item 4" }));
		projektliste.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				projektlisteActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 0, 0);
		getContentPane().add(projektliste, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 0, 0);
		getContentPane().add(ermsname, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 0, 0);
		getContentPane().add(webtitle, gridBagConstraints);

		published.setText(bundle.getString("CategoryDialog.MX8"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 0, 0);
		getContentPane().add(published, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		getContentPane().add(jLabel5, gridBagConstraints);

		logoLabel.setText(bundle.getString("CategoryDialog.MX9"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		getContentPane().add(logoLabel, gridBagConstraints);

		pack();
	}

	// The top-level string maps to project 0, and any other entry is read as a ProjectInfo. Only
	// the enablement of the web title and published fields changes; dat is not touched until OK.
	private void projektlisteActionPerformed(ActionEvent evt) {
		 int pid = 0;
		 if (this.projektliste.getSelectedItem() instanceof String) {
			 pid = 0;
		 } else {
			 pid = ((ProjectInfo) this.projektliste.getSelectedItem()).getId();
		 }
		
		if (panel.canExtendCategory(pid)) {
			this.webtitle.setEnabled(true);
			this.published.setEnabled(true);
		} else {
			this.webtitle.setEnabled(false);
			this.published.setEnabled(false);
		}
	}

	// OK closes only when doClose accepts the input.
	private void okButtonActionPerformed(ActionEvent evt) {
		doClose(RET_OK);
	}

	private void cancelButtonActionPerformed(ActionEvent evt) {
		doClose(RET_CANCEL);
	}

	/** Closes the dialog */
	private void closeDialog(WindowEvent evt) {
		doClose(RET_CANCEL);
	}

	// With RET_OK and a name that is empty after trimming, the method returns early, so the dialog
	// stays open and returnStatus keeps its previous value.
	private void doClose(int retStatus) {
		if (retStatus == RET_OK) {
			if (ermsname.getText().trim().equalsIgnoreCase("")) {
				return;
			}
			// pid stays 0 unless a ProjectInfo is selected, so choosing the top-level entry stores
			// project 0.
			int pid = 0;
			if (projektliste.getSelectedItem() instanceof ProjectInfo) {
				pid = ((ProjectInfo) this.projektliste.getSelectedItem()).getId();
			}
			if ((pid != dat.getProjectId()) && (dat.getChildren().size() > 0)) {
			}
			// The name is stored as typed, untrimmed. The trim above serves only the emptiness
			// check.
			dat.setShortDescription(ermsname.getText());
			dat.setWebTitle(webtitle.getText());
			dat.setProjectId(pid);
			dat.setPublished(published.isSelected());
			// The category is changed in place and stored before the dialog hides, so a caller
			// holding the same object sees the new values.
			panel.getPersistence().storeCategory(dat);
		}
		// Set before hiding, so a modal caller whose setVisible(true) returns reads the final
		// status.
		returnStatus = retStatus;
		setVisible(false);

		dispose();
	}

}
