package de.zalronix.mediatrix.client.dialog.objects.customer;

import de.zalronix.mediatrix.data.Customer;
import de.zalronix.mediatrix.modules.wizard.WizardDialog;
import de.zalronix.mediatrix.modules.wizard.kunde.CustomerReferenceData;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

/** Builds the dialog that edits an existing customer. */
public final class CustomerEditDialog {

    private CustomerEditDialog() {
    }

    /** A modal, editable customer dialog over the window; OK writes the entries into the customer. */
    public static WizardDialog createCustomerEditDialog(Window owner, Customer customer) {
        String title = "Kunde bearbeiten";
        WizardDialog wd = owner instanceof Dialog ? new WizardDialog(title, (Dialog) owner, customer)
                : new WizardDialog(title, owner instanceof Frame ? (Frame) owner : null, customer);
        wd.addTab("Stammdaten", new CustomerReferenceData());
        wd.setElementsEnabled(true);
        return wd;
    }
}
