/*
 * Each tab holds one CustomerReferenceData page bound to the same customer. A page is filled from
 * the customer when it is added. OK checks every page first and commits all of them only if each
 * check passes, so a failed check leaves the customer unchanged. The caller adds pages, shows the
 * dialog and reads getResult once it has closed.
 */
package de.zalronix.mediatrix.modules.wizard;

import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.modules.wizard.kunde.CustomerReferenceData;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/** Modal dialog that edits a customer on one or more tabs; OK writes the tabs into the customer. */
public class WizardDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final Customer customer;
    private final JTabbedPane tabs = new JTabbedPane();
    private final List<CustomerReferenceData> pages = new ArrayList<CustomerReferenceData>();
    private final JButton ok = new JButton("OK");
    /**
     * Stays false unless OK succeeds. Closing with the window's close button never sets it.
     */
    private boolean result;

    public WizardDialog(String title, Dialog owner, Customer customer) {
        super(owner, title, true);
        this.customer = customer;
        init();
    }

    public WizardDialog(String title, Frame owner, Customer customer) {
        super(owner, title, true);
        this.customer = customer;
        init();
    }

    private void init() {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(tabs, BorderLayout.CENTER);
        JButton cancel = new JButton("Abbrechen");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Every page is checked before any is committed. The first failing page is brought
                // to the front and the dialog stays open.
                for (CustomerReferenceData page : pages) {
                    if (!page.check()) {
                        tabs.setSelectedComponent(page);
                        JOptionPane.showMessageDialog(WizardDialog.this, "Bitte Name, Firma oder E-Mail-Adresse angeben.",
                                getTitle(), JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                }
                for (CustomerReferenceData page : pages) {
                    page.commit(customer);
                }
                result = true;
                dispose();
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                result = false;
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    /** Adds a page, filled with the customer's data. */
    public void addTab(String title, CustomerReferenceData page) {
        // init runs before the page is shown, so its fields start with the customer's current
        // values.
        page.init(customer);
        pages.add(page);
        tabs.addTab(title, page);
        // The dialog is packed again after each page so it fits the largest tab, then centred over
        // its owner.
        pack();
        setLocationRelativeTo(getOwner());
    }

    /** Editable pages, or a view only (OK then leaves the customer as it is). */
    public void setElementsEnabled(boolean enabled) {
        // Only pages added so far are affected. A page added later stays in its own default state.
        for (CustomerReferenceData page : pages) {
            page.setElementsEnabled(enabled);
        }
        // With OK disabled, the only ways out are Abbrechen or the close button, so getResult
        // stays false.
        ok.setEnabled(enabled);
    }

    /** True if the dialog was closed with OK. */
    public boolean getResult() {
        return result;
    }
}
