/*
 * Swing table model over a list of SocialAccount rows, with ten columns whose edits are written
 * straight into the account objects. Rows can be inserted below a given row, deleted, or swapped
 * with a neighbour. Every read through getData renumbers the positions to the current row indices,
 * so the position column shows each row's index. Listeners get a whole-table change event after
 * setData, insert and delete.
 */
package de.zalronix.mediatrix.facebook;

import de.zalronix.mediatrix.data.channel.social.SocialAccount;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class FacebookTableModel implements TableModel {

    /**
     * Registered listeners; addTableModelListener keeps duplicates out.
     */
    private final List<TableModelListener> listener = new ArrayList<TableModelListener>();
    /**
     * setData adopts the caller's list object itself, so row changes made here also appear in that
     * list.
     */
    private List<SocialAccount> data = new ArrayList<SocialAccount>();

    /**
     * @param data
     */
    public FacebookTableModel(List<SocialAccount> data) {
        setData(data);
    }

    public FacebookTableModel() {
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
     * setze alle geändert
     */
    public void fireChangedAll() {
        // An event built from the source alone tells listeners that all rows may have changed, so
        // the table rereads everything.
        TableModelEvent tme = new TableModelEvent(this);
        for (int i = 0; i < listener.size(); i++) {
            TableModelListener tml = listener.get(i);
            tml.tableChanged(tme);
        }
    }

    /**
     * Swaps the accounts at row and toRow. Only toRow is range-checked, so moving past an end does
     * nothing, for example Down on the last of 3 rows gives toRow 3. The next getData call
     * overwrites the positions set here with the row indices.
     */
    public void verschiebeZeile(int row, int toRow) {
        if (toRow < this.getRowCount() && toRow >= 0) {
            SocialAccount account = getDataAt(row);
            SocialAccount toAccount = getDataAt(toRow);
            account.setPosition((toRow + 1));
            toAccount.setPosition((row + 1));
            setDataAt(account, toRow);
            setDataAt(toAccount, row);
        }
    }

    /**
     * row and column are not used; listeners get the same whole-table event as from
     * fireChangedAll.
     */
    public void fireChanged(int row, int column) {
        TableModelEvent tme = new TableModelEvent(this);
        for (int i = 0; i < listener.size(); i++) {
            TableModelListener tml = listener.get(i);
            tml.tableChanged(tme);
        }
    }

    /**
     * Text in every column but the active flag (column 9), whatever the rows hold.
     */
    public Class getColumnClass(int column) {
        return column == 9 ? Boolean.class : String.class;
    }

    public int getColumnCount() {
        // Matches the ten cases in getColumnName, getValueAt and setValueAt.
        return 10;
    }

    public String getColumnName(int column) {
        switch (column) {
        case 0:
            return Messages.getString("SubprojectFacebook.TX1");
        case 1:
            return Messages.getString("SubprojectFacebook.TX2");
        case 2:
            return Messages.getString("SubprojectFacebook.TX3");
        case 3:
            return Messages.getString("SubprojectFacebook.TX4");
        case 4:
            return Messages.getString("SubprojectFacebook.TX5");
        case 5:
            return Messages.getString("SubprojectFacebook.TX6");
        case 6:
            return Messages.getString("SubprojectFacebook.TX7");
        case 7:
            return Messages.getString("SubprojectFacebook.TX12");
        case 8:
            return Messages.getString("SubprojectFacebook.TX13");
        case 9:
            return Messages.getString("SubprojectFacebook.TX8");
        default:
            return null;
        }
    }

    public int getRowCount() {
        return getData().size();
    }

    public Object getValueAt(int row, int column) {
        SocialAccount channel = getData().get(row);

        switch (column) {
        case 0:
            // The row is read through getData, so the position is the row index padded with
            // spaces, for example " 2 " for the third row.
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
            return channel.getIncoming();
        case 8:
            return channel.getOutgoing();
        case 9:
            // Returned as Boolean, the class getColumnClass gives this column.
            return new Boolean(channel.isActive());
        default:
            return null;
        }
    }

    public SocialAccount getDataAt(int row) {
        // Returns null for an empty list; otherwise List.get throws for a row outside the list.
        if (getData().isEmpty()) {
            return null;
        } else {
            for (SocialAccount data : getData()) {
            }
            return getData().get(row);
        }
    }

    public void setDataAt(SocialAccount chl, int row) {
        getData().set(row, chl);
    }

    public boolean isCellEditable(int row, int column) {
        // The position column comes from row order, so it is the only read-only column.
        if (column == 0) {
            return false;
        } else {
            return true;
        }
    }

    public void setValueAt(Object value, int row, int column) {
        SocialAccount channel = getData().get(row);
        switch (column) {

        case 1:
            channel.setName(value.toString());
            break;
        case 2:
            channel.setLogin(value.toString());
            break;
        case 3:
            channel.setPassword(value.toString());
            break;
        case 4:
            channel.setConsumerkey(value.toString());
            break;
        case 5:
            channel.setConsumersecret(value.toString());
            break;
        case 6:
            channel.setToken(value.toString());
            break;
        case 7:
            channel.setIncoming(value.toString());
            break;
       case 8:
            channel.setOutgoing(value.toString());
          break;        
        case 9:
            // The cast matches the Boolean class reported for column 9; column 0 and unknown
            // columns fall through unchanged, in line with isCellEditable.
            channel.setActive((Boolean) value);
            break;
        default:
            break;
        }
    }

    /**
     * @param data
     */
    public void setData(List<SocialAccount> data) {
        // A null list is ignored, keeping the current rows and firing no event.
        if (data != null) {
            this.data = data;
            fireChangedAll();
        }
    }

    protected int getIndexOfEntry(SocialAccount entry) {
        return getData().indexOf(entry);
    }

    public List<SocialAccount> getData() {
        List<SocialAccount> tmp = new ArrayList<SocialAccount>();
        int pos = 0;
        for (SocialAccount tw : data) {
            // Every call renumbers positions from 0 in list order, including the calls from
            // getRowCount and getValueAt; for example, three rows get 0, 1 and 2.
            tw.setPosition(pos++);
            tmp.add(tw);
        }
        return data;
    }

    /**
     * Appends a new account and bubbles it down to index row + 1. With rows A, B, C and row 0 the
     * result is A, N, B, C. When row is the last index nothing moves and N stays last. Row -1 puts
     * N first.
     */
    public void einfuegen(int row) {
        SocialAccount tmpChannel = new SocialAccount();
        tmpChannel.setPosition(row + 2);
        data.add(tmpChannel);
        for (int z = data.size() - 1; z > row + 1; z--) {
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
     * Removes the given row, or the last row when row is out of range, such as -1 for no
     * selection; on an empty list only the event is fired.
     */
    public void delete(int row) {
        if (row >= 0 && row < data.size()) {
            data.remove(row);
            data = getData();
        } else if (data.size() > 0) {
            data.remove(data.size() - 1);
        }
        fireChangedAll();
    }
}
