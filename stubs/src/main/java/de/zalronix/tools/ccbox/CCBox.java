/* Stand-in for the combo-box tools library (outside code): a combo box taking any CCBoxModel. */
package de.zalronix.tools.ccbox;

import javax.swing.JComboBox;

/** A combo box; its model may be a CCBoxModel of any item type. */
@SuppressWarnings({ "rawtypes", "serial" })
public class CCBox<E> extends JComboBox {
}
