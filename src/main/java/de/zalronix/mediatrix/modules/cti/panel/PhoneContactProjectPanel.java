/*
 * Swing configuration page for one project's phone contact settings. init(Object) stores the
 * project, loads its saved config and assigned forms, and fills two lists: the assigned text
 * objects and the project's remaining text objects. It also sets a group of option widgets from
 * the config. Clicking an entry in either list moves it to the other; nothing is saved until
 * datatransfer sends the assigned list and the option values to the server in two exchange calls,
 * and only when the operator holds the project permission or is admin. The divider position is
 * kept in the user profile under "telefonDivider", and every method that reads projekt must run
 * after init.
 */
package de.zalronix.mediatrix.modules.cti.panel;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.base.client.UserProfile;
import de.zalronix.mediatrix.api.API;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObject;
import de.zalronix.mediatrix.api.interfaces.textobjects.ITextObjectInfo;
import de.zalronix.mediatrix.client.util.AbstractLicenseConfigPage;
import de.zalronix.mediatrix.client.util.HandleKeywords;
import de.zalronix.mediatrix.data.Permission;
import de.zalronix.mediatrix.data.Project;
import de.zalronix.mediatrix.modules.cti.PhoneContactConfig;
import de.zalronix.mediatrix.modules.cti.PhoneContactSearchCustomer;
import de.zalronix.mediatrix.modules.cti.dialog.FormularStore;
import de.zalronix.mediatrix.modules.cti.extension.PhoneContactClientExtension;
import de.zalronix.mediatrix.modules.tools.logger.Log;
import de.zalronix.mediatrix.util.Utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Passes a fixed channel key to the parent page; all project-dependent work waits for init,
 * because projekt stays null until then.
 */
public class PhoneContactProjectPanel extends AbstractLicenseConfigPage {

    private static final long serialVersionUID = -8387850484313852997L;
    /**
     * Source of every label, titled border and checkbox text on this page, and of the tab name
     * that is also passed to the keyword check.
     */
    private final ResourceBundle bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/cti/Telefonkontakt");
    /**
     * Read only for the message shown when a text object picked from allList cannot be loaded.
     */
    private final ResourceBundle subProjectBundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/client/dialog/objects/subproject/Teilprojekt");
    private JTextField acceptdn;
    /**
     * Text objects of the project not yet assigned; init fills it with every project text object
     * minus those equal to an assigned one.
     */
    private JList<ITextObjectInfo> allList;
    /**
     * Assigned text objects; datatransfer stores them in this list's display order.
     */
    private JList<ITextObjectInfo> selectedList;
    private JCheckBox allowFreeTextSubject;
    private JCheckBox editwvma;
    private JCheckBox editwvtp;
    private JCheckBox erledigen;
    private JCheckBox forceKeyword;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JLabel lbkdnrText;
    private JCheckBox showOrt;
    private JCheckBox showPlz;
    private JCheckBox showStrasse;
    private JCheckBox showTelefonPrivate;
    private JCheckBox showTicket;
    /**
     * Filled in init with six Search values; datatransfer calls getId on the selected item, so a
     * selection must exist when saving.
     */
    private JComboBox<PhoneContactSearchCustomer.Search> suchFeld;
    private JTextField suchfeldText;
    private JCheckBox validateNewKunde;
    private JCheckBox vorlegen;
    private JSplitPane splitpane;

    /**
     * Set only by init when it receives a Project; hasEditRight and datatransfer dereference it,
     * so they need init to have run first.
     */
    protected Project projekt;

    /**
     * initComponents must run before initNames, because initNames calls setName on the widgets
     * that initComponents creates.
     */
    public PhoneContactProjectPanel() {
        super("MEDIATRIX_CHANNEL_TELEPHONE");
        initComponents();
        initNames();
    }

    /**
     * The split pane fills rows 0–1 across both columns; rows 2 to 13 below hold the form widgets,
     * with column 0 on the left and column 1 on the right. The list models set here are JList
     * defaults; init replaces them with DefaultListModel instances, which the click handlers cast
     * to.
     */
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        selectedList = new JList<>();
        jScrollPane2 = new JScrollPane();
        allList = new JList<>();
        allowFreeTextSubject = new JCheckBox();
        lbkdnrText = new JLabel();
        jLabel2 = new JLabel();
        suchfeldText = new JTextField();
        suchFeld = new JComboBox<>();
        forceKeyword = new JCheckBox();
        erledigen = new JCheckBox();
        vorlegen = new JCheckBox();
        validateNewKunde = new JCheckBox();
        jLabel1 = new JLabel();
        acceptdn = new JTextField();
        showTicket = new JCheckBox();
        showOrt = new JCheckBox();
        showPlz = new JCheckBox();
        editwvtp = new JCheckBox();
        editwvma = new JCheckBox();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        showStrasse = new JCheckBox();
        showTelefonPrivate = new JCheckBox();

        setLayout(new GridBagLayout());

        // Any click on the assigned list, including a single click, moves the selected entry back
        // to allList.
        selectedList.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent evt) {
                PhoneContactProjectPanel.this.selectedListMouseClicked(evt);
            }

        });
        // Single selection, so one click moves at most one entry.
        selectedList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        splitpane = new JSplitPane();
        jScrollPane1.setViewportView(selectedList);


        allList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        allList.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent evt) {
                PhoneContactProjectPanel.this.allListMouseClicked(evt);
            }

        });
        jScrollPane2.setViewportView(allList);

        jScrollPane1.setBorder(new TitledBorder(null, bundle.getString("Telefonkontakt.ZUGFORM")));
        jScrollPane2.setBorder(new TitledBorder(null, bundle.getString("Telefonkontakt.TBS")));
        splitpane.setLeftComponent(jScrollPane1);
        splitpane.setRightComponent(jScrollPane2);

        // Applies the stored divider position on the event thread. The panel width is read at that
        // point, after layout, not now.
        setDividerLocation();

        // Every divider move writes the new pixel location to the user profile. setDividerLocation
        // reads it back on the next construction or init.
        splitpane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                UserProfile.getUserProfile().setDivider("telefonDivider", splitpane.getDividerLocation());
            }
        });
        // Weights of 1.0 give the split pane all spare space, so the form rows below keep their
        // preferred heights.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 0, 0);
        add(splitpane, gridBagConstraints);

        // Row 5 pairs this checkbox in column 0 with forceKeyword in column 1.
        allowFreeTextSubject.setText(bundle.getString("Telefonkontakt.FREIBETREFF")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 5, 0, 0);
        add(allowFreeTextSubject, gridBagConstraints);

        // Rows 2 and 3 pair these labels in column 0 with suchfeldText and suchFeld in column 1.
        lbkdnrText.setText(bundle.getString("Telefonkontakt.SUCHFELDB")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(2, 5, 0, 0);
        add(lbkdnrText, gridBagConstraints);

        jLabel2.setText(bundle.getString("Telefonkontakt.SUCHFELDD")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(2, 5, 0, 0);
        add(jLabel2, gridBagConstraints);

        // This bundle default is only a starting value; init overwrites it with the stored config
        // text.
        suchfeldText.setText(bundle.getString("Telefonkontakt.KUNDENNR")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(2, 5, 0, 0);
        add(suchfeldText, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(2, 5, 0, 0);
        add(suchFeld, gridBagConstraints);

        forceKeyword.setText(bundle.getString("Telefonkontakt.SCHLAGERZW")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 5, 0, 0);
        add(forceKeyword, gridBagConstraints);

        // Rows 6 and 7 hold erledigen, vorlegen and validateNewKunde. Row 6 uses a zero top inset,
        // unlike row 7.
        erledigen.setText(bundle.getString("Telefonkontakt.ERLZUL")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 5, 0, 0);
        add(erledigen, gridBagConstraints);

        vorlegen.setText(bundle.getString("Telefonkontakt.WVZUL")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 5, 0, 0);
        add(vorlegen, gridBagConstraints);

        validateNewKunde.setText(bundle.getString("Telefonkontakt.KDVAL")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        add(validateNewKunde, gridBagConstraints);

        // Row 4 pairs this label with the acceptdn text field.
        jLabel1.setText(bundle.getString("Telefonkontakt.ANRANN")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        add(jLabel1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        add(acceptdn, gridBagConstraints);

        // Row 11; the display checkboxes fill rows 9 to 11 under the full-width heading in row 8.
        showTicket.setText(bundle.getString("Telefonkontakt.TIDANZ")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 11;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 5, 0, 0);
        add(showTicket, gridBagConstraints);

        showOrt.setText(bundle.getString("Telefonkontakt.ORTANZ")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 5, 0, 0);
        add(showOrt, gridBagConstraints);

        showPlz.setText(bundle.getString("Telefonkontakt.PLZANZ")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 5, 0, 0);
        add(showPlz, gridBagConstraints);

        // Row 13 holds editwvtp and editwvma under the full-width heading in row 12.
        editwvtp.setText(bundle.getString("Telefonkontakt.TPAEND")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 13;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 5, 0, 0);
        add(editwvtp, gridBagConstraints);

        editwvma.setText(bundle.getString("Telefonkontakt.MITZUW")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 13;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 5, 0, 0);
        add(editwvma, gridBagConstraints);

        // gridwidth 2 lets this heading span both columns above the display options.
        jLabel3.setText(bundle.getString("Telefonkontakt.FELDANZ")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 0, 0);
        add(jLabel3, gridBagConstraints);

        jLabel4.setText(bundle.getString("Telefonkontakt.WIEDERVORLAGE")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 0, 0);
        add(jLabel4, gridBagConstraints);

        showStrasse.setText(bundle.getString("Telefonkontakt.STRNR")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 5, 0, 0);
        add(showStrasse, gridBagConstraints);

        showTelefonPrivate.setText(bundle.getString("Telefonkontakt.TELPRIV")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 5, 0, 0);
        add(showTelefonPrivate, gridBagConstraints);
    }

    /**
     * Reads the stored location now, but checks it against the panel width later, on the event
     * thread, when the width is known. A value from 0 to the width is used as is; anything else
     * centres the divider. Example: with a width of 800, a stored 300 stays 300, while 900 or a
     * negative value gives 800 / 2 = 400. A width of 0 at that point accepts only a stored 0 and
     * otherwise centres at 0.
     */
    private void setDividerLocation() {
        final int dividerLoacation = UserProfile.getUserProfile().getDivider("telefonDivider");
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (dividerLoacation >= 0 && dividerLoacation <= PhoneContactProjectPanel.this.getWidth()) {
                    splitpane.setDividerLocation(dividerLoacation);
                } else {
                    splitpane.setDividerLocation(PhoneContactProjectPanel.this.getWidth() / 2);
                }
            }
        });
    }

    /**
     * Delegates with a dummy event; the event argument is not read.
     */
    private void selectedListMouseClicked(MouseEvent evt) {

        removeButtonActionPerformed(new ActionEvent(new Object(), 0, ""));
    }

    /**
     * Same delegation pattern as the assigned list, in the other direction.
     */
    private void allListMouseClicked(MouseEvent evt) {

        addButtonActionPerformed(new ActionEvent(new Object(), 0, ""));
    }

    /**
     * Moves the selected assigned entry to the end of allList, without sorting it in. The entry is
     * added to allList before it is removed here, so the second getSelectedValue call still sees
     * the same selection.
     */
    private void removeButtonActionPerformed(ActionEvent evt) {


        if (selectedList.getSelectedIndex() >= 0) {

            ((DefaultListModel) allList.getModel()).addElement(selectedList.getSelectedValue());
            ((DefaultListModel) selectedList.getModel()).removeElement(selectedList.getSelectedValue());
        }


    }

    /**
     * Moves the selected available entry to the end of selectedList. Along the way it loads the
     * full text object by id to find out whether it can be loaded.
     */
    private void addButtonActionPerformed(ActionEvent evt) {


        if (allList.getSelectedIndex() >= 0) {
            ITextObjectInfo to = allList.getSelectedValue();
            // When the first load returns an object, that object is marked changed and loaded
            // again; the result of the second load decides whether the message appears.
            ITextObject tb = API.getClientAPI().getTextObjectAPI().load(to.getId());
            if (tb != null) {
                tb.setChanged(true);
                tb = API.getClientAPI().getTextObjectAPI().load(to.getId());
            }
            // The message only informs the user; the entry is still moved to selectedList
            // afterwards, and nothing reaches the server until datatransfer.
            if (tb == null) {
                JOptionPane.showMessageDialog(null,
                        subProjectBundle.getString("TeilprojektDefaults.TX20"), "Information",
                        JOptionPane.INFORMATION_MESSAGE);
            }
            ((DefaultListModel) selectedList.getModel()).addElement(to);
            ((DefaultListModel) allList.getModel()).removeElement(allList.getSelectedValue());
        }


    }

    /**
     * The parameter is not read. Without the edit right the method returns without sending
     * anything. With it, the method sends the forms first and then the config, as two separate
     * exchange calls.
     */
    public void datatransfer(Object o) {

        boolean right = hasEditRight();
        if (right) {
            // Copies the model entries by index, so the stored order is the on-screen order,
            // including entries appended by clicks.
            int s = selectedList.getModel().getSize();
            List<ITextObjectInfo> v = new ArrayList<>();
            for (int i = 0; i < s; i++) {
                v.add(((DefaultListModel<ITextObjectInfo>) selectedList.getModel()).get(i));
            }

            FormularStore fs = new FormularStore();
            // Both the forms and the config are keyed by the project id set in init.
            fs.setProjektid(projekt.getId());
            fs.setTexte(v);
            API.getClientAPI().getConnectionAPI().exchange("tko_storeFormulare", "tko_storeFormulare", 0, fs);

            PhoneContactConfig conf = new PhoneContactConfig();
            conf.setProjektid(projekt.getId());
            conf.setEditSubject(allowFreeTextSubject.isSelected());
            // Runs before forceKeyword is read on the next line, so if the check changes the
            // checkbox, the changed value is what gets stored. It is told whether the project has
            // no keywords.
            HandleKeywords.checkEnforceKeywordInProject(forceKeyword, projekt.getKeywords().isEmpty(), getTabName());
            conf.setForceKeyword(forceKeyword.isSelected());
            // The Search item is stored as its int id, and init turns that id back into an item
            // with forInt.
            conf.setSuchfeld(((PhoneContactSearchCustomer.Search) suchFeld.getSelectedItem()).getId());
            conf.setSuchfeldText(suchfeldText.getText());
            conf.setErledigen(erledigen.isSelected());
            conf.setVorlegen(vorlegen.isSelected());
            conf.setValidatenewkunde(validateNewKunde.isSelected());
            conf.setAcceptdn(acceptdn.getText());
            conf.setShowCity(showOrt.isSelected());
            conf.setShowTicket(showTicket.isSelected());
            conf.setShowZip(showPlz.isSelected());
            conf.setEditwvma(editwvma.isSelected());
            conf.setEditwvtp(editwvtp.isSelected());
            conf.setShowStrasse(showStrasse.isSelected());
            conf.setShowPrivTel(showTelefonPrivate.isSelected());
            // The config object is newly built, so each save sends every option taken from the
            // widgets rather than only the changed ones.
            API.getClientAPI().getConnectionAPI().exchange("tko_storeConfig", "tko_storeConfig", 0, conf);
        }
    }

    /**
     * The permission is scoped to this project's id; admins pass even without it. This needs
     * projekt, so it also depends on init.
     */
    private boolean hasEditRight() {
        Permission re = new Permission("telefonkontakt_assfo", true, projekt.getId());
        return API.getClientAPI().getConnectionAPI().getCurrentOperator().hasPermission(re)
                || API.getClientAPI().getConnectionAPI().getCurrentOperator().isAdmin();
    }

    /**
     * Disables every input, including the split pane divider, so the page becomes read-only; the
     * values shown stay as they are.
     */
    public void disableElements() {
        selectedList.setEnabled(false);
        allList.setEnabled(false);
        forceKeyword.setEnabled(false);
        allowFreeTextSubject.setEnabled(false);
        suchFeld.setEnabled(false);
        suchfeldText.setEnabled(false);
        erledigen.setEnabled(false);
        vorlegen.setEnabled(false);
        validateNewKunde.setEnabled(false);
        acceptdn.setEnabled(false);
        showTicket.setEnabled(false);
        showOrt.setEnabled(false);
        showPlz.setEnabled(false);
        editwvma.setEnabled(false);
        editwvtp.setEnabled(false);
        showStrasse.setEnabled(false);
        showTelefonPrivate.setEnabled(false);
        splitpane.setEnabled(false);

    }

    /**
     * With a valid license, inputs are enabled only for operators with the edit right. Everyone
     * else gets the same read-only state as disableElements.
     */
    public void enableElementsValidLicense() {
        // wenn das Recht da ist freischalten..ansonsten disablen
        if (hasEditRight()) {
            selectedList.setEnabled(true);
            allList.setEnabled(true);
            forceKeyword.setEnabled(true);
            allowFreeTextSubject.setEnabled(true);
            suchFeld.setEnabled(true);
            suchfeldText.setEnabled(true);
            erledigen.setEnabled(true);
            vorlegen.setEnabled(true);
            validateNewKunde.setEnabled(true);
            acceptdn.setEnabled(true);
            showTicket.setEnabled(true);
            showOrt.setEnabled(true);
            showPlz.setEnabled(true);
            editwvma.setEnabled(true);
            editwvtp.setEnabled(true);
            showStrasse.setEnabled(true);
            showTelefonPrivate.setEnabled(true);
            splitpane.setEnabled(true);

        } else {
            disableElements();
        }

    }

    /**
     * Also passed to the keyword check in datatransfer.
     */
    public String getTabName() {

        return bundle.getString("Telefonkontakt.ACTION.Name");
    }

    /**
     * Any argument other than a Project is ignored, and projekt then keeps its previous value. For
     * a Project, the config and the assigned forms come from the phone contact extension, and all
     * text objects come from the general text object API.
     */
    public void init(Object o) {
        if (o instanceof Project) {
            projekt = (Project) o;
            Log.debug("Telefonkontakt Projekt " + ((Project) o).getName());
            PhoneContactConfig config = PhoneContactClientExtension.getClientAPI().getConfig(projekt.toProjectInfo());

            List<ITextObjectInfo> assigned = PhoneContactClientExtension.getClientAPI().getFormsInfo(projekt.toProjectInfo());
            List<ITextObjectInfo> all = API.getClientAPI().getTextObjectAPI().loadProjectTextObjectInfos(projekt.getId());

            // Both lists are sorted before removeAll, and removing keeps the relative order of
            // what is left, so allList shows the sorted remainder.
            Utils.sortTextObjects(assigned);
            Utils.sortTextObjects(all);
            all.removeAll(assigned);

            allList.setModel(listModelFromList(all));
            selectedList.setModel(listModelFromList(assigned));

            // The combo model is rebuilt on every init, always with these six values in this fixed
            // order.
            DefaultComboBoxModel<PhoneContactSearchCustomer.Search> cbm = new DefaultComboBoxModel<>();
            cbm.addElement(PhoneContactSearchCustomer.Search.ID);
            cbm.addElement(PhoneContactSearchCustomer.Search.EXTID);
            cbm.addElement(PhoneContactSearchCustomer.Search.CASEID);
            cbm.addElement(PhoneContactSearchCustomer.Search.FRAGEID);
            cbm.addElement(PhoneContactSearchCustomer.Search.FIRMA);
            cbm.addElement(PhoneContactSearchCustomer.Search.LAND);
            suchFeld.setModel(cbm);

            // Maps the stored int back to a Search value for selection; datatransfer converts it
            // to an int again with getId.
            suchFeld.setSelectedItem(PhoneContactSearchCustomer.Search.forInt(config.getSuchfeld()));
            suchfeldText.setText(config.getSuchfeldText());
            forceKeyword.setSelected(config.isForceKeyword());
            allowFreeTextSubject.setSelected(config.isEditSubject());
            erledigen.setSelected(config.isErledigen());
            vorlegen.setSelected(config.isVorlegen());
            validateNewKunde.setSelected(config.isValidatenewkunde());
            // A null acceptdn appears as empty text, so saving without edits stores an empty
            // string rather than null.
            acceptdn.setText(config.getAcceptdn() == null ? "" : config.getAcceptdn());
            showTicket.setSelected(config.isShowTicket());
            showOrt.setSelected(config.isShowCity());
            showPlz.setSelected(config.isShowZip());
            editwvma.setSelected(config.isEditwvma());
            editwvtp.setSelected(config.isEditwvtp());

            showTelefonPrivate.setSelected(config.isShowPrivTel());
            showStrasse.setSelected(config.isShowStrasse());

            // Reapplies the stored divider position, because the panel width may have changed
            // since construction.
            setDividerLocation();
        }

    }

    /**
     * Keeps the input order, so the sorted order built in init is the order shown on screen.
     */
    private DefaultListModel<ITextObjectInfo> listModelFromList(List<ITextObjectInfo> listOfTextObjects) {
        DefaultListModel<ITextObjectInfo> learnModel = new DefaultListModel<>();
        for (ITextObjectInfo iTextObject : listOfTextObjects) {
            learnModel.addElement(iTextObject);
        }

        return learnModel;
    }

    /**
     * Gives each widget and the panel a fixed, distinct component name. Nothing here reads these
     * names.
     */
    private void initNames() {
        selectedList.setName("project_telcontactassignedforms");
        allList.setName("project_telcontacttextmodule");
        suchfeldText.setName("project_telcontactsearchfieldlabel");
        suchFeld.setName("project_telcontactsearchfielddatafield");
        acceptdn.setName("project_telcontactacceptcalls");
        allowFreeTextSubject.setName("project_telcontactfreesubject");
        editwvma.setName("project_telcontacteditwvma");
        editwvtp.setName("project_telcontacteditwvtp");
        erledigen.setName("project_telcontactcomplete");
        forceKeyword.setName("project_telcontactforcekeyword");
        validateNewKunde.setName("project_telcontactcustomervalidate");
        showOrt.setName("project_telcontactshowlocation");
        showPlz.setName("project_telcontactzipcode");
        showStrasse.setName("project_telcontactstreet");
        showTelefonPrivate.setName("project_telcontacttelprivate");
        showTicket.setName("project_telcontactticket");
        vorlegen.setName("project_telcontactrequeue");
        setName("projecttelefon");

    }

}
