/*
 * Shows a small non-modal dialog for choosing a predefined text entry and writing it into the
 * owning OpenOffice. The constructor loads a resource bundle, fills a combo box with five category
 * names from it and lays out the combo, a list and Add/Cancel buttons. Changing the combo
 * selection rebuilds the list from fillData, which maps each category name to a fixed set of
 * bundle strings. Add with a list selection sends that string to the owner through setOOOText and
 * closes the dialog, while Cancel just closes it.
 */
package de.zalronix.mediatrix.modules.openoffice;

import de.zalronix.base.client.MediatrixClientBundle;
import de.zalronix.layout.api.LayoutFactory;
import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.data.Question;
import de.zalronix.mediatrix.util.ERPSUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

public class OpenOfficeMxTag extends JDialog implements ActionListener {

    /**
     * Holds the category names; fillData compares its selected item with bundle strings to decide
     * which entries to list.
     */
    private final JComboBox mainJCB = new JComboBox();
    private final JList jl = new JList();
    private final JButton btAdd = new JButton();
    private final JButton btcancel = new JButton();
    private final JPanel jplBt = new JPanel();
    private final JLabel jlb = new JLabel();
    private final Customer kunde = null;
    private final Question question = null;
    OpenOffice owner = null;
    JScrollPane scrollpane = null;
    /**
     * Source of every category and list string; fillMainBox and fillData both need it, so it must
     * be loaded before they run.
     */
    private final ResourceBundle bundle;


    /**
     * The frage argument is not stored. The dialog becomes visible at the end of the constructor,
     * so creating it is enough to show it.
     */
    public OpenOfficeMxTag(OpenOffice owner, Question frage) {
        bundle = MediatrixClientBundle.getBundle("de/zalronix/mediatrix/modules/openoffice/Openoffice", ERPSUtil.myClassLoader);
        this.setIconImage(LayoutFactory.getLayout().getImage("ICON"));
        setOwner(owner);
        this.setLocation(owner.getLocation());
        fillMainBox();
        // The listener is attached after fillMainBox, so filling the combo fires no event and the
        // list stays empty until the user changes the category. A selection change fires both a
        // deselect and a select event, so fillList may run twice; each run rebuilds the list from
        // scratch, so the result is the same.
        mainJCB.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                fillList();
            }

        });
        scrollpane = new JScrollPane(jl);
        btAdd.setText("Add");
        btAdd.addActionListener(this);
        btcancel.setText("Cancel");
        btcancel.addActionListener(this);

        this.setTitle("MX-Dialog");
        this.setSize(200, 200);
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.setResizable(false);
        // The JLabel serves only as a GridBagLayout container. Its rows 1, 2 and 5 collapse the
        // empty rows between them, and only the scroll pane has vertical weight, so it takes the
        // extra height.
        jlb.setLayout(new GridBagLayout());
        this.getContentPane().add(jlb, BorderLayout.CENTER);
        jplBt.setLayout(new FlowLayout(FlowLayout.CENTER));
        jplBt.add(btAdd);
        jplBt.add(btcancel);

        jlb.add(mainJCB, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 0, 1), 0, 0));
        jlb.add(scrollpane, new GridBagConstraints(0, 2, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 0, 1), 0, 0));
        jlb.add(jplBt, new GridBagConstraints(0, 5, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 0, 1), 0, 0));

        this.setVisible(true);

    }

    public void actionPerformed(ActionEvent e) {
        // Add without a list selection does nothing and leaves the dialog open. The concatenation
        // turns the selected object into its string form.
        if (e.getSource() == (btAdd) && (jl.getSelectedValue() != null)) {
            String text = "" + jl.getSelectedValue();

            getOwner().setOOOText(text, false);
            dispose();

        }

        if (e.getSource() == btcancel) {
            this.setVisible(false);
            this.dispose();
        }
    }

    public OpenOffice getOwner() {
        return owner;
    }

    public void setOwner(OpenOffice owner) {
        this.owner = owner;
    }

    private void fillMainBox() {
        mainJCB.addItem(bundle.getString("main.MX1"));
        mainJCB.addItem(bundle.getString("main.MX2"));
        mainJCB.addItem(bundle.getString("main.MX3"));
        mainJCB.addItem(bundle.getString("main.MX4"));
        mainJCB.addItem(bundle.getString("main.MX5"));
    }

    private void fillList() {
        jl.setListData(fillData());
        jl.repaint();
    }

    private Vector fillData() {
        Vector listData = new Vector();
        // Each block adds entries only when the selected category equals that bundle string. The
        // first category (main.MX1) matches no block, so it yields an empty list. For example,
        // selecting the main.MX3 text yields the four strings list.MX18 to list.MX21. If two
        // category strings were equal, both matching blocks would add their entries.
        if (mainJCB.getSelectedItem().equals(bundle.getString("main.MX2"))) {
            listData.add(bundle.getString("list.MX1"));
            listData.add(bundle.getString("list.MX2"));
            listData.add(bundle.getString("list.MX3"));
            listData.add(bundle.getString("list.MX4"));
            listData.add(bundle.getString("list.MX5"));
            listData.add(bundle.getString("list.MX6"));
            listData.add(bundle.getString("list.MX7"));
            listData.add(bundle.getString("list.MX8"));
            listData.add(bundle.getString("list.MX9"));
            listData.add(bundle.getString("list.MX10"));
            listData.add(bundle.getString("list.MX11"));
            listData.add(bundle.getString("list.MX12"));
            listData.add(bundle.getString("list.MX13"));
            listData.add(bundle.getString("list.MX14"));
            listData.add(bundle.getString("list.MX15"));
            listData.add(bundle.getString("list.MX16"));
            listData.add(bundle.getString("list.MX17"));
        }
        if (mainJCB.getSelectedItem().equals(bundle.getString("main.MX3"))) {
            listData.add(bundle.getString("list.MX18"));
            listData.add(bundle.getString("list.MX19"));
            listData.add(bundle.getString("list.MX20"));
            listData.add(bundle.getString("list.MX21"));
        }
        if (mainJCB.getSelectedItem().equals(bundle.getString("main.MX4"))) {
            listData.add(bundle.getString("list.MX22"));
        }
        if (mainJCB.getSelectedItem().equals(bundle.getString("main.MX5"))) {
            listData.add(bundle.getString("list.MX23"));
            listData.add(bundle.getString("list.MX24"));
            listData.add(bundle.getString("list.MX25"));
            listData.add(bundle.getString("list.MX26"));
        }
        return listData;
    }


}
