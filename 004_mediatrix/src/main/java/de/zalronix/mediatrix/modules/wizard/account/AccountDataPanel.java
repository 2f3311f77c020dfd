package de.zalronix.mediatrix.modules.wizard.account;

import javax.swing.JPanel;

/**
 * Page "Kontodaten" of the account wizard; a channel puts its own account fields on it (its
 * IAccountPanelInjection gets this page as parent).
 */
public class AccountDataPanel extends JPanel {

    private static final long serialVersionUID = 1L;
}
