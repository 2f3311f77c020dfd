/*
 * Offers a list of processes in a modal dialog and records whether one was taken. A double click
 * or OK with a selection ends it with result true, Cancel or the window's close button with false;
 * getContexProcess then returns the selected process only when result is true.
 */
package de.zalronix.mediatrix.client.dialog.operate;

import de.zalronix.mediatrix.data.ContexProcess;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/** Modal choice of one of the given processes; a double click or OK takes it. */
public class ContexProcessDlg extends JDialog {

    private static final long serialVersionUID = 1L;

    private final JList list;
    /**
     * Stays false unless close(true) ran, so closing the window reads as cancelled.
     */
    private boolean result;

    public ContexProcessDlg(Window owner, List<ContexProcess> processes) {
        super(owner, "Prozess", ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // toArray gives the list its own array, so later changes to the given list don't show
        // here.
        list = new JList(processes.toArray());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            public Component getListCellRendererComponent(JList l, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // Cells show the process name instead of the object's toString.
                Object shown = value instanceof ContexProcess ? ((ContexProcess) value).getName() : value;
                return super.getListCellRendererComponent(l, shown, index, isSelected, cellHasFocus);
            }
        });
        if (!processes.isEmpty()) {
            // Preselecting the first entry lets OK take a process straight away.
            list.setSelectedIndex(0);
        }
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
                    close(true);
                }
            }
        });
        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // OK without a selection counts as not chosen.
                close(list.getSelectedValue() != null);
            }
        });
        JButton cancel = new JButton("Abbrechen");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close(false);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(new Dimension(350, 300));
    }

    private void close(boolean ok) {
        // result is set before dispose, so it is in place when the modal dialog's showing call
        // returns to the caller.
        result = ok;
        dispose();
    }

    /** True if a process was chosen. */
    public boolean getResult() {
        return result;
    }

    public ContexProcess getContexProcess() {
        return result ? (ContexProcess) list.getSelectedValue() : null;
    }
}
