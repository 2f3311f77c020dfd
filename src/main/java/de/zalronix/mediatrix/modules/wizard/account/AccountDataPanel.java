/*
 * A form for one account that lays out the fixed mail fields in a grid and, below them, rows
 * supplied by a social channel when the chosen protocol names one. The constructor fills the
 * fields from the account. It fills the protocol list with the mail protocols plus each e-mail
 * type that has a client channel. Every protocol change rebuilds the channel rows through
 * showChannel, which records the components it adds so the next rebuild can remove them. commit
 * copies the fields into a target account and applies the channel rows last.
 */
package de.zalronix.mediatrix.modules.wizard.account;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import de.zalronix.mediatrix.api.factories.SocialChannelFactory;
import de.zalronix.mediatrix.api.interfaces.channel.social.ICSocialChannel;
import de.zalronix.mediatrix.api.interfaces.extensions.IAccountPanelInjection;
import de.zalronix.mediatrix.data.Account;
import de.zalronix.mediatrix.data.Email;
import de.zalronix.mediatrix.modules.channel.social.ClientBaseSocialChannel;

/**
 * Page "Kontodaten" of the account wizard; a channel puts its own account fields on it (its
 * IAccountPanelInjection gets this page as parent).
 */
public class AccountDataPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JTextField name = new JTextField(20);
    private final JComboBox<String> protocol = new JComboBox<String>();
    private final JTextField server = new JTextField(20);
    private final JTextField accountName = new JTextField(20);
    private final JPasswordField password = new JPasswordField(20);
    /**
     * interval uses a Long model and mailLockRun an Integer model. commit reads both as Number.
     */
    private final JSpinner interval = new JSpinner(new SpinnerNumberModel(Long.valueOf(1), Long.valueOf(0), Long.valueOf(Long.MAX_VALUE), Long.valueOf(1)));
    private final JSpinner mailLockRun = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
    private final JTextField licenseToken = new JTextField(20);
    private final JCheckBox active = new JCheckBox();
    private final JCheckBox answerAccount = new JCheckBox();

    /** The rows of the protocol's channel (null for a mail protocol) and where they start. */
    private IAccountPanelInjection<Account> channelRows;
    private final List<JComponent> channelComponents = new ArrayList<JComponent>();
    /**
     * row is the next free grid row, and addRow advances it.
     */
    private int row;
    /**
     * This is the first row after the fixed fields. showChannel resets row to it, so rebuilt
     * channel rows reuse the same grid positions.
     */
    private final int channelRow;

    private final Account account;

    public AccountDataPanel(Account account) {
        super(new GridBagLayout());
        this.account = account;
        for (String p : new String[] { "pop3", "pop3s", "imap", "imaps" }) {
            protocol.addItem(p);
        }
        // Type numbers are tried from 0 upward until Email.typeExists fails, so any gap ends the
        // scan.
        for (int type = 0; Email.typeExists(type); type++) {
            if (SocialChannelFactory.getCInstance(type) != null) {
                protocol.addItem(Email.getType(type));
            }
        }
        // Being editable, the combo accepts a protocol that is not in the list. getProtocol trims
        // whatever is typed.
        protocol.setEditable(true);
        name.setText(account.getName());
        // A null protocol shows as pop3, so committing without a change stores pop3.
        protocol.setSelectedItem(account.getProtocol() == null ? "pop3" : account.getProtocol());
        server.setText(account.getServer());
        accountName.setText(account.getAccountName());
        password.setText(account.getPassword());
        interval.setValue(Long.valueOf(account.getInterval()));
        mailLockRun.setValue(Integer.valueOf(account.getMailLockRun()));
        licenseToken.setText(account.getLicenseToken());
        active.setSelected(account.isActive());
        answerAccount.setSelected(account.isAnswerAccount());
        addRow(new JLabel("Name"), name);
        addRow(new JLabel("Protokoll"), protocol);
        addRow(new JLabel("Server"), server);
        addRow(new JLabel("Benutzer"), accountName);
        addRow(new JLabel("Kennwort"), password);
        addRow(new JLabel("Intervall"), interval);
        addRow(new JLabel("Mails je Lauf"), mailLockRun);
        addRow(new JLabel("Lizenz-Token"), licenseToken);
        addRow(new JLabel("Aktiv"), active);
        addRow(new JLabel("Antwortkonto"), answerAccount);
        channelRow = row;
        // The listener is added after setSelectedItem, so the initial selection does not fire it.
        // The explicit call below builds the rows once.
        protocol.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showChannel();
            }
        });
        showChannel();
    }

    private void addRow(JComponent left, JComponent right) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 2, 2, 5);
        add(left, c);
        c = new GridBagConstraints();
        c.gridx = 1;
        // Both components share one row number, and the post-increment moves to the next row only
        // after the right component.
        c.gridy = row++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.insets = new Insets(2, 0, 2, 2);
        add(right, c);
    }

    /** @return the client side channel of the protocol ("facebook", "twitter": an e-mail type's name), or null */
    public static ICSocialChannel getChannel(String protocol) {
        for (int type = 0; Email.typeExists(type); type++) {
            // The match ignores case, so a name typed in the combo in any case finds the same
            // type.
            if (Email.getType(type).equalsIgnoreCase(protocol)) {
                return SocialChannelFactory.getCInstance(type);
            }
        }
        return null;
    }

    /** The rows of the chosen protocol's channel below the account's own, with its account test; server and login are the channel's. */
    private void showChannel() {
        for (JComponent component : channelComponents) {
            remove(component);
        }
        channelComponents.clear();
        row = channelRow;
        channelRows = null;
        ICSocialChannel channel = getChannel(getProtocol());
        // Rows appear only for a ClientBaseSocialChannel whose preView accepts this panel.
        // Otherwise channelRows stays null and the mail fields apply.
        if (channel instanceof ClientBaseSocialChannel && channel.preView(this)) {
            channelRows = ((ClientBaseSocialChannel) channel).getAccountPanel(this);
            // The injection is filled from the account given to the constructor, not from edits
            // already made on this page.
            channelRows.init(account);
            for (int i = 0; i < channelRows.getComponentsCount(); i++) {
                channelComponents.add(channelRows.getLeftComponent(i));
                channelComponents.add(channelRows.getRightComponent(i));
                addRow(channelRows.getLeftComponent(i), channelRows.getRightComponent(i));
            }
            JButton test = new JButton("Test");
            test.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    channelRows.accountTest(getProtocol());
                }
            });
            JLabel empty = new JLabel();
            channelComponents.add(empty);
            channelComponents.add(test);
            addRow(empty, test);
        }
        // Server, user and password can be edited only without channel rows, because the channel
        // rows supply those values on commit.
        server.setEnabled(channelRows == null);
        accountName.setEnabled(channelRows == null);
        password.setEnabled(channelRows == null);
        revalidate();
        repaint();
        // the shown page's dialog grows or shrinks with the rows
        Window window = SwingUtilities.getWindowAncestor(this);
        if (window != null) {
            window.pack();
        }
    }

    private String getProtocol() {
        Object selected = protocol.getSelectedItem();
        // Gives an empty string when nothing is selected.
        return selected == null ? "" : selected.toString().trim();
    }

    /** The rows of the protocol's channel, or null for a mail protocol. */
    public IAccountPanelInjection<Account> getChannelRows() {
        return channelRows;
    }

    /** Takes the entries into the account; a channel's rows last (they set server, login and password). */
    public void commit(Account target) {
        target.setName(name.getText().trim());
        target.setProtocol(getProtocol());
        target.setServer(server.getText().trim());
        target.setAccountName(accountName.getText().trim());
        target.setPassword(new String(password.getPassword()));
        target.setInterval(((Number) interval.getValue()).longValue());
        target.setMailLockRun(((Number) mailLockRun.getValue()).intValue());
        // A blank token is stored as null, not as an empty string.
        target.setLicenseToken(licenseToken.getText().trim().isEmpty() ? null : licenseToken.getText().trim());
        target.setActive(active.isSelected());
        target.setAnswerAccount(answerAccount.isSelected());
        if (channelRows != null) {
            channelRows.commit(target);
        }
    }
}
