/*
 * Adapts a list of SocialAccount rows to a Swing TableModel with nine columns: a read-only
 * position, seven text fields and an active flag. Every read goes through getData, which renumbers
 * each account's position to its zero-based list index, so the positions shown in column 0 follow
 * list order. Structural edits through setData, einfuegen and delete notify every registered
 * listener with a whole-table event. Cell edits through setValueAt and row swaps through
 * verschiebeZeile write straight into the accounts and fire nothing.
 */
package de.zalronix.mediatrix.twitter;

import de.zalronix.mediatrix.data.channel.social.SocialAccount;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class TwitterTableModel implements TableModel {

    /**
     * Registered listeners; add ignores duplicates, so each listener is told once per event.
     */
    private final List<TableModelListener> listener = new ArrayList<TableModelListener>();
    /**
     * Backing list, held by the reference handed to setData, so later changes made to that list
     * through another reference show up here too.
     */
    private List<SocialAccount> data = new ArrayList<SocialAccount>();

    public TwitterTableModel(List<SocialAccount> data) {
        super();
        setData(data);

    }

    /**
     * Starts with an empty list, so the table has zero rows until setData is called.
     */
    public TwitterTableModel() {

    }

    public void addTableModelListener(TableModelListener tml) {
        if (!listener.contains(tml)) {
            listener.add(tml);
        }
    }

    public void removeTableModelListener(TableModelListener tml) {
        if (listener.contains(tml)) {
            listener.remove(tml);
        }
    }

    /**
     * Sends one TableModelEvent built without a row range, which Swing treats as all data changed,
     * to each listener in registration order.
     */
    public void fireChangedAll() {
        TableModelEvent tme = new TableModelEvent(this);
        for (int i = 0; i < listener.size(); i++) {
            TableModelListener tml = listener.get(i);
            tml.tableChanged(tme);
        }
    }

    /**
     * Swaps the accounts at row and toRow; a toRow outside 0..rowCount-1 leaves the table as is,
     * so moving the last row down does nothing. The positions set here are replaced by the next
     * getData call, which renumbers by index, and no event is fired, so callers must notify
     * listeners themselves.
     */
    public void verschiebeZeile(int row, int toRow) {
        if (toRow < this.getRowCount() && toRow >= 0) {

            SocialAccount account = getDataAt(row);
            SocialAccount toAccount = getDataAt(toRow);

            account.setPosition(toRow + 1);
            toAccount.setPosition(row + 1);

            this.setDataAt(account, toRow);
            this.setDataAt(toAccount, row);
        }
    }

    /**
     * r and c are not used; listeners get the same whole-table event as fireChangedAll.
     */
    public void fireChanged(int r, int c) {
        TableModelEvent tme = new TableModelEvent(this);
        for (int i = 0; i < listener.size(); i++) {
            TableModelListener tml = listener.get(i);
            tml.tableChanged(tme);
        }
    }

    /**
     * Text in every column but the active flag (column 8), whatever the rows hold.
     */
    public Class getColumnClass(int c) {
        return c == 8 ? Boolean.class : String.class;
    }

    /**
     * Must stay in step with the nine cases in getColumnName, getValueAt and setValueAt.
     */
    public int getColumnCount() {
        return 9;
    }

    /**
     * Header texts come from the message keys TX1 to TX9 for columns 0 to 8; any other index gives
     * null.
     */
    public String getColumnName(int i) {
        switch (i) {
        case 0:
            return Messages.getString("SubprojectTwitter.TX1");

        case 1:
            return Messages.getString("SubprojectTwitter.TX2");

        case 2:
            return Messages.getString("SubprojectTwitter.TX3");

        case 3:
            return Messages.getString("SubprojectTwitter.TX4");

        case 4:
            return Messages.getString("SubprojectTwitter.TX5");

        case 5:
            return Messages.getString("SubprojectTwitter.TX6");

        case 6:
            return Messages.getString("SubprojectTwitter.TX7");

        case 7:
            return Messages.getString("SubprojectTwitter.TX8");

        case 8:
            return Messages.getString("SubprojectTwitter.TX9");

        default:
            return null;
        }
    }

    public int getRowCount() {
        return getData().size();
    }

    /**
     * getData renumbers before the lookup, so column 0 of row 2 reads " 2 ", padded with spaces;
     * column 8 is boxed as a Boolean to match getColumnClass.
     */
    public Object getValueAt(int i, int j) {
        SocialAccount channel = getData().get(i);

        switch (j) {
        case 0:
            return " " + new Integer(channel.getPosition()) + " ";

        case 1:
            return channel.getName();

        case 2:
            return channel.getLogin();

        case 3:
            return channel.getPassword();

        case 4:
            return channel.getConsumerkey();

        case 5:
            return channel.getConsumersecret();

        case 6:
            return channel.getToken();

        case 7:
            return channel.getTokenSecret();

        case 8:
            return new Boolean(channel.isActive());

        default:
            return null;
        }
    }

    /**
     * Returns null when there are no rows; otherwise an index out of range throws from List.get.
     */
    public SocialAccount getDataAt(int i) {

        if (getData().isEmpty()) {
            return null;
        }

        for (SocialAccount type : getData()) {
        }

        return getData().get(i);
    }

    public void setDataAt(SocialAccount chl, int i) {
        getData().set(i, chl);
    }

    /**
     * Only the position column is read-only, since its value is derived from the row index.
     */
    public boolean isCellEditable(int i, int j) {
        if (j == 0) {
            return false;
        }
        return true;
    }

    /**
     * Column 0 and unknown columns are ignored; columns 1 to 7 store o.toString(), so o must not
     * be null, and column 8 needs a Boolean or the cast throws.
     */
    public void setValueAt(Object o, int i, int j) {
        SocialAccount account = getData().get(i);

        switch (j) {
        case 1:
            account.setName(o.toString());
            break;

        case 2:
            account.setLogin(o.toString());
            break;

        case 3:
            account.setPassword(o.toString());
            break;

        case 4:
            account.setConsumerkey(o.toString());
            break;

        case 5:
            account.setConsumersecret(o.toString());
            break;

        case 6:
            account.setToken(o.toString());
            break;

        case 7:
            account.setTokenSecret(o.toString());
            break;

        case 8:

            account.setActive(((Boolean) o).booleanValue());
            break;

        default:
            break;
        }
    }

    /**
     * A null list is ignored and fires no event.
     */
    public void setData(List<SocialAccount> data) {
        if (data != null) {
            this.data = data;
            fireChangedAll();
        }
    }

    protected int getIndexOfEntry(SocialAccount l) {
        return getData().indexOf(l);
    }

    /**
     * Side effect: sets every account's position to its list index, 0 for the first row, before
     * the live list is returned.
     */
    public List<SocialAccount> getData() {
        List<SocialAccount> tmp = new ArrayList<SocialAccount>();
        int pos = 0;
        for (SocialAccount tw : this.data) {
            tw.setPosition(pos++);
            tmp.add(tw);
        }
        return this.data;
    }

    /**
     * Appends a new account and moves it back to index row+1 by pairwise swaps. With rows [A,B,C]
     * and row 0, N is added at index 3, swapped to 2 and then to 1, giving [A,N,B,C]. If row+1 is
     * at or past the last index, no swap runs and N stays last. setData then fires a whole-table
     * event.
     */
    public void einfuegen(int row) {
        SocialAccount tmpAccount = new SocialAccount();
        tmpAccount.setPosition(row + 2);
        data.add(tmpAccount);
        // die Positionen der hinzugefuegten Zeilen neu setzen
        for (int z = (data.size() - 1); z > (row + 1); z--) {
            SocialAccount alt = data.get(z - 1);
            SocialAccount neu = data.get(z);
            alt.setPosition(z + 1);
            neu.setPosition(z);
            data.set(z, alt);
            data.set(z - 1, neu);
        }
        setData(data);
    }

    /**
     * A row outside 0..size-1, such as -1, removes the last row instead, and an empty list stays
     * empty; either way listeners get a whole-table event.
     */
    public void delete(int row) {
        if (row >= 0 && row < data.size()) {
            data.remove(row);
            // Reassigning through getData keeps the same list but renumbers the positions after
            // the removal.
            this.data = getData();
        } else {
            // Loeschen der letzten Zeile
            if (data.size() > 0) {
                data.remove(data.size() - 1);
            }
        }
        fireChangedAll();
    }

}
