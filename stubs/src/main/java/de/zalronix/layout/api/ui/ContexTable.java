/* Stand-in for the layout library (outside code): the table of the layout. */
package de.zalronix.layout.api.ui;

import org.jdesktop.swingx.JXTable;

/** The layout's table, a SwingX table. */
public class ContexTable extends JXTable {

    private static final long serialVersionUID = 1L;
}
