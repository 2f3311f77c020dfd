/* Stand-in for the OCR library's views (outside code): a table editor of key/value properties. */
package de.zalronix.ocr.view;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/** Edits properties in a two-column table; rows can be added and removed. */
public class PropertyEditorPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final DefaultTableModel model = new DefaultTableModel(new Object[] { "Key", "Value" }, 0) {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellEditable(int row, int column) {
            return PropertyEditorPanel.this.isEnabled();
        }
    };
    private final JTable table = new JTable(model);
    private final JButton add = new JButton("+");
    private final JButton remove = new JButton("-");

    public PropertyEditorPanel() {
        super(new BorderLayout());
        add(new JScrollPane(table), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(add);
        buttons.add(remove);
        add(buttons, BorderLayout.SOUTH);
        add.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                model.addRow(new Object[] { "", "" });
            }
        });
        remove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int[] rows = table.getSelectedRows();
                for (int i = rows.length - 1; i >= 0; i--) {
                    model.removeRow(table.convertRowIndexToModel(rows[i]));
                }
            }
        });
    }

    /** Shows the given properties, one row each. */
    public PropertyEditorPanel(Properties properties) {
        this();
        for (String key : properties.stringPropertyNames()) {
            model.addRow(new Object[] { key, properties.getProperty(key) });
        }
    }

    /**
     * The properties in the table; rows without a key are left out. With trim, keys and values lose
     * surrounding blanks.
     */
    public Properties getProperties(boolean trim) {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        Properties properties = new Properties();
        for (int row = 0; row < model.getRowCount(); row++) {
            String key = cell(row, 0);
            String value = cell(row, 1);
            if (trim) {
                key = key.trim();
                value = value.trim();
            }
            if (!key.trim().isEmpty()) {
                properties.setProperty(key, value);
            }
        }
        return properties;
    }

    private String cell(int row, int column) {
        Object value = model.getValueAt(row, column);
        return value == null ? "" : value.toString();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        add.setEnabled(enabled);
        remove.setEnabled(enabled);
    }
}
