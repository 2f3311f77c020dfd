/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contexdesigner.servicecenter.view;

import de.zalronix.contex.dbo.designer.Designer_documentpool;
import de.zalronix.contex.servicecenter.interfaces.IDesignerPoolController;
import de.zalronix.contex.servicecenter.interfaces.IDesignerPoolView;
import de.zalronix.contex.servicecenter.interfaces.IRefreshPanelView;
import de.zalronix.layout.api.ui.ContexTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.StringValue;
import org.jdesktop.swingx.renderer.StringValues;

/** The document pool tab: a table of the pool's rows (id, priority, deleted at). */
public class DefaultDesignerPoolView extends JPanel implements IDesignerPoolView {

    private static final long serialVersionUID = 1L;

    protected static final StringValue DATE_TO_STRING = StringValues.DATE_TO_STRING;

    private static final String[] COLUMNS = { "Id", "Priority", "Deleted" };

    protected final IDesignerPoolController controller;

    protected ContexTable table;

    public DefaultDesignerPoolView(IDesignerPoolController controller, IRefreshPanelView refreshView) {
        super(new BorderLayout());
        this.controller = controller;
        if (refreshView instanceof Component) {
            add((Component) refreshView, BorderLayout.NORTH);
        }
        add(new JScrollPane(getTable()), BorderLayout.CENTER);
        refresh();
    }

    /** The table of the rows, built on first use. */
    protected JTable getTable() {
        if (table == null) {
            table = new ContexTable();
            table.setDefaultRenderer(Date.class, new DefaultTableRenderer(DATE_TO_STRING));
        }
        return table;
    }

    /** Every command reloads the table from the model. */
    public void dispatch(String command) {
        refresh();
    }

    private void refresh() {
        DefaultTableModel rows = new DefaultTableModel(COLUMNS, 0) {
            private static final long serialVersionUID = 1L;

            @Override
            public Class<?> getColumnClass(int column) {
                return column == 0 ? Long.class : column == 1 ? Integer.class : Date.class;
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        for (Designer_documentpool pool : controller.getModel().getPools()) {
            rows.addRow(new Object[] { pool.getId(), pool.getPriority(),
                    pool.getDeletedTime() > 0 ? new Date(pool.getDeletedTime()) : null });
        }
        getTable().setModel(rows);
    }
}
